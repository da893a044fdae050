package com.ralrevio.player;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Checks the vendor's release description, tells the user about a newer release and hands an
 * accepted one to AppUpdateDownload. It also schedules UpdateJob, which polls in the background.
 */
public final class Updates {
    static final String CHANNEL = "updates";
    static final String RELEASE_URL = "https://www.player-vendor.example/downloads/android.json";
    /**
     * Notification id, its PendingIntent request code and the permission request code. Announcements
     * uses 3104.
     */
    static final int NOTIFICATION_ID = 3105;
    /**
     * EpgStore's refresh job is 3602 and the download scheduler's is 6402.
     */
    static final int JOB_ID = 3603;
    static final long INTERVAL_MS = 6 * 60 * 60 * 1000L;

    /**
     * Shared by the update check, UpdateJob, Announcements and AppUpdateDownload, whose download can
     * hold one thread for up to three minutes, so there are two threads.
     */
    public static final ExecutorService io = Executors.newFixedThreadPool(2, runnable -> {
        Thread t = new Thread(runnable, "updates-io");
        t.setDaemon(true);
        return t;
    });

    private Updates() {}

    /** One release as the vendor describes it; AppUpdateDownload checks every field again. */
    static final class Release {
        String url, sha256, name;
        long code, bytes;
    }

    static String text(String arabic, String english) {
        return Lang.extra(arabic, english);
    }

    static boolean alive(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    /** Reads the release description; a missing field throws, so no partial release is returned. */
    static Release fetch() throws Exception {
        JSONObject object = new JSONObject(Core.fetch(RELEASE_URL));
        Release release = new Release();
        release.url = object.getString("url");
        release.sha256 = object.getString("sha256");
        release.code = object.getLong("code");
        release.name = object.getString("name");
        release.bytes = object.getLong("bytes");
        return release;
    }

    static void notify(Context context, Release release) {
        if (release == null || release.code <= BuildConfig.VERSION_CODE) return;
        // On API 33+ nothing is posted without the notification permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        // Each release is announced once; the next scheduled runs stay quiet for the same code.
        SharedPreferences prefs = context.getSharedPreferences(CHANNEL, Context.MODE_PRIVATE);
        if (prefs.getLong("notified_code", 0) == release.code) return;
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Object channel = Class.forName("android.app.NotificationChannel")
                    .getConstructor(String.class, CharSequence.class, int.class)
                    .newInstance(CHANNEL, text("تحديثات التطبيق", "App updates"), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager.class.getMethod("createNotificationChannel", Class.forName("android.app.NotificationChannel"))
                    .invoke(manager, channel);
            Notification.Builder builder = Notification.Builder.class
                    .getConstructor(Context.class, String.class).newInstance(context, CHANNEL);
            // MainActivity reads check_updates at start and in onNewIntent and then checks with
            // the user's consent.
            PendingIntent open = PendingIntent.getActivity(context, NOTIFICATION_ID,
                    new Intent(context, MainActivity.class).putExtra("check_updates", true)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setSmallIcon(R.drawable.ic_update)
                    .setContentTitle(text("يتوفر تحديث", "Update available") + " · " + release.name)
                    .setContentText(text("اضغط لتنزيل التحديث وتثبيته.", "Tap to download and install the update."))
                    .setContentIntent(open).setAutoCancel(true);
            manager.notify(NOTIFICATION_ID, builder.build());
            prefs.edit().putLong("notified_code", release.code).apply();
        } catch (Exception ignored) {}
    }

    /**
     * userAsked also reports "up to date" and failures; the automatic check at start stays quiet
     * unless a newer release exists.
     */
    public static void check(Activity activity, boolean userAsked) {
        io.execute(() -> {
            Release release;
            try {
                release = fetch();
            } catch (Exception e) {
                if (userAsked) activity.runOnUiThread(() -> {
                    if (alive(activity)) info(activity, text("تعذر التحقق من التحديثات. تحقق من الاتصال وأعد المحاولة.",
                            "Updates could not be checked. Check the connection and try again."));
                });
                return;
            }
            activity.runOnUiThread(() -> {
                if (!alive(activity)) return;
                if (release.code <= BuildConfig.VERSION_CODE) {
                    if (userAsked) info(activity, text("التطبيق محدّث", "The app is up to date")
                            + " (" + BuildConfig.VERSION_NAME + ").");
                    return;
                }
                new Ui.DialogBuilder(activity)
                        .setTitle(text("يتوفر تحديث", "Update available") + " · " + release.name)
                        .setMessage(text("الإصدار ", "Version ") + release.name
                                + (release.bytes > 0 ? String.format(Locale.ROOT, " (%.1f MB)", release.bytes / 1048576.0) : "")
                                + text(" جاهز للتنزيل داخل التطبيق. هل تريد تنزيله الآن؟",
                                " is ready to download inside the app. Download it now?"))
                        .setPositiveButton(text("تنزيل التحديث", "Download update"),
                                (dialog, which) -> AppUpdateDownload.start(activity, release))
                        .setNegativeButton(text("لاحقًا", "Later"), null)
                        .show();
            });
        });
    }

    public static void setup(Activity activity) {
        try {
            JobScheduler scheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            boolean pending = false;
            for (JobInfo job : scheduler.getAllPendingJobs()) if (job.getId() == JOB_ID) pending = true;
            // A pending job keeps its schedule; scheduling it again would restart its period.
            if (!pending) scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(activity, UpdateJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true)
                    .setPeriodic(INTERVAL_MS).build());
        } catch (Exception ignored) {}
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_ID);
        }
    }

    public static void notificationSettings(Activity activity) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
        } catch (Exception ignored) {
            info(activity, text("إعدادات الإشعارات غير متاحة على هذا الجهاز.",
                    "Notification settings are unavailable on this device."));
        }
    }

    public static void info(Activity activity, String message) {
        new Ui.DialogBuilder(activity).setMessage(message)
                .setPositiveButton(Lang.get("close"), null).show();
    }
}
