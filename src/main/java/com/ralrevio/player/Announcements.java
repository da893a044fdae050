/*
 * Fetches a JSON list of announcements in the background, filters it, and records seen ids, the
 * raw list and the newest new message in a private preferences file named after the channel; it
 * then posts a system notification for that newest message. check runs poll on the Updates.io
 * executor, then returns to the UI thread to show the stored latest message in a dialog.
 * showLatest and inbox read only what poll stored, so before any successful poll showLatest shows
 * nothing and inbox shows its empty message. The static showing flag stops a second dialog from
 * stacking, and the "displayed" key stops an acknowledged id from reappearing unless forced.
 */
package com.ralrevio.player;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Announcements {
    /**
     * Serves both as the notification channel id and as the name of the preferences file.
     */
    static final String CHANNEL = "announcements";
    /**
     * Also used as the request code of the PendingIntent that reopens the activity.
     */
    static final int NOTIFICATION_ID = 3104;
    /**
     * Set when showLatest opens its dialog and cleared only by that dialog's dismiss listener;
     * both happen on the UI thread.
     */
    static boolean showing;

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(CHANNEL, Activity.MODE_PRIVATE);
    }

    /**
     * Any exception from the fetch or parsing is swallowed, so a failed poll changes nothing and
     * shows no dialog. The activity state is checked again on the UI thread because the fetch can
     * finish after the activity has closed.
     */
    public static void check(Activity a) {
        Updates.io.execute(() -> {
            try {
                poll(a);
                a.runOnUiThread(() -> {
                    if (!a.isFinishing() && !a.isDestroyed()) showLatest(a, false);
                });
            } catch (Exception ignored) {}
        });
    }

    public static void poll(Context context) throws Exception {
        JSONArray messages = new JSONObject(Core.fetch("https://www.nimbus.example/api/announcements"))
                .optJSONArray("messages");
        if (messages == null) return;
        // The set returned by getStringSet must not be modified, so a copy is edited and written
        // back.
        Set<String> seen = new HashSet<>(prefs(context).getStringSet("seen", new HashSet<>()));
        JSONObject newest = null;
        long now = System.currentTimeMillis();
        // At most the first 30 entries are examined, so later entries are never notified or marked
        // seen.
        for (int i = 0; i < Math.min(30, messages.length()); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message == null) continue;
            String id = message.optString("id");
            String title = message.optString("title");
            String body = message.optString("body");
            // An entry passes only if its id has 1–80 chars, its title 1–100, its body 1–2000, its
            // expiresAt is not past and its id is unseen. A missing expiresAt defaults to 0 and is
            // always rejected. newest ends as the last passing entry: if entries 2 and 5 pass,
            // entry 5 is stored and notified.
            if (id.isEmpty() || id.length() > 80 || title.isEmpty() || title.length() > 100
                    || body.isEmpty() || body.length() > 2000
                    || message.optLong("expiresAt", 0) < now || seen.contains(id)) continue;
            seen.add(id);
            newest = message;
        }
        // The whole raw array is kept as the inbox, including entries rejected above; inbox later
        // filters it only by expiry.
        prefs(context).edit().putStringSet("seen", seen)
                .putString("inbox", messages.toString()).apply();
        // latest is replaced only when a new message passed, so an old stored message stays until
        // something newer arrives.
        if (newest != null) {
            prefs(context).edit().putString("latest", newest.toString()).apply();
            notify(context, newest);
        }
    }

    /**
     * Returns silently on Android 13 and later when notification permission is missing. The
     * channel is created through reflection. Where the channel class does not exist, Class.forName
     * throws, the catch ends the call, and no notification is posted.
     */
    static void notify(Context context, JSONObject message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Object channel = Class.forName("android.app.NotificationChannel")
                    .getConstructor(String.class, CharSequence.class, int.class)
                    .newInstance(CHANNEL, "nimbus", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager.class.getMethod("createNotificationChannel", Class.forName("android.app.NotificationChannel"))
                    .invoke(manager, channel);
            Notification.Builder builder = Notification.Builder.class
                    .getConstructor(Context.class, String.class).newInstance(context, CHANNEL);
            // CLEAR_TOP with SINGLE_TOP delivers the extra to an existing MainActivity instead of
            // stacking a new one. FLAG_UPDATE_CURRENT refreshes the extras of the reused
            // PendingIntent.
            PendingIntent open = PendingIntent.getActivity(context, NOTIFICATION_ID,
                    new Intent(context, MainActivity.class).putExtra("show_announcements", true)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setSmallIcon(R.drawable.ic_update).setContentTitle(message.optString("title"))
                    .setContentText(message.optString("body"))
                    .setStyle(new Notification.BigTextStyle().bigText(message.optString("body")))
                    .setContentIntent(open).setAutoCancel(true);
            // The fixed id NOTIFICATION_ID means a newer announcement replaces the previous notification.
            manager.notify(NOTIFICATION_ID, builder.build());
        } catch (Exception ignored) {}
    }

    /**
     * Returns without a dialog when one is already open, nothing is stored, the id was already
     * acknowledged (unless force) or the message has expired. Only the close button writes the id
     * to "displayed". Dismissing any other way leaves it unrecorded, so the same message shows
     * again on the next check.
     */
    public static void showLatest(Activity a, boolean force) {
        try {
            JSONObject message = new JSONObject(prefs(a).getString("latest", "{}"));
            String id = message.optString("id");
            if (showing || id.isEmpty() || (!force && id.equals(prefs(a).getString("displayed", ""))) || message.optLong("expiresAt") < System.currentTimeMillis()) return;
            showing = true;
            new Ui.DialogBuilder(a).setTitle(message.optString("title")).setMessage(message.optString("body"))
                    .setOnDismissListener(dialog -> showing = false)
                    .setPositiveButton(Lang.get("close"), (dialog, which) -> prefs(a).edit().putString("displayed", id).apply())
                    .show();
        } catch (Exception ignored) {}
    }

    /**
     * titles and bodies are parallel lists filled at the same index, so the tapped row's index
     * picks its body for the detail dialog. Entries without a future expiresAt are skipped.
     */
    public static void inbox(Activity a) {
        try {
            JSONArray messages = new JSONArray(prefs(a).getString("inbox", "[]"));
            List<String> titles = new ArrayList<>();
            List<String> bodies = new ArrayList<>();
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.optJSONObject(i);
                if (message == null) continue;
                if (message.optLong("expiresAt") > System.currentTimeMillis()) {
                    titles.add(message.optString("title")); bodies.add(message.optString("body"));
                }
            }
            if (titles.isEmpty()) {
                new Ui.DialogBuilder(a).setMessage(Lang.extra("لا توجد تنبيهات حاليًا", "No announcements yet"))
                        .setPositiveButton(Lang.get("close"), null).show();
                return;
            }
            new Ui.DialogBuilder(a).setTitle(Lang.extra("تنبيهات nimbus", "Orion TV announcements"))
                    .setItems(titles.toArray(new String[0]), (d, which) -> new Ui.DialogBuilder(a)
                            .setTitle(titles.get(which)).setMessage(bodies.get(which))
                            .setPositiveButton(Lang.get("close"), null).show())
                    .show();
        } catch (Exception ignored) {}
    }
}
