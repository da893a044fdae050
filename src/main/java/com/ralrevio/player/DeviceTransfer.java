/*
 * Exports and imports an allowed subset of the "preferences" SharedPreferences as a JSON document,
 * which can also carry a playback item to resume on another device. snapshot builds the document
 * and runs it through validate. importWithConsent runs the same validate before it asks the user.
 * Both use safeKey and the three key sets to decide which keys may travel and what type each value
 * must have. resumeWithConsent checks the playback part with validatePlayback and requires the
 * same subscription scope. resolvePlayback then finds the item in memory or fetches it on a
 * background executor, and launch starts the player.
 */
package com.ralrevio.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeviceTransfer {
    /**
     * validate rejects a document whose "format" differs from this exact string, including one
     * where the field is missing.
     */
    static final String FORMAT = "RALREVIO-SETTINGS-1";
    /**
     * Upper bound of 65536 bytes on the UTF-8 size of the whole serialized document; validate
     * checks this before anything else.
     */
    static final int MAX_BYTES = 64 * 1024;
    /**
     * Keys whose values must be JSON booleans on import; the import writes them with putBoolean.
     */
    private static final Set<String> BOOLEAN_KEYS = new HashSet<>(Arrays.asList(
            "fill", "auto_next", "reduced_motion", "high_contrast", "data_saver",
            "auto_categories", "privacy_mode", "parental_enabled",
            "dedupe_movies", "deduplicate_channels", "profiles_migrated_v1"));
    /**
     * Keys whose values must be JSON numbers; validate keeps all of them except "accent" within 0
     * to 168, and the import stores them with putInt, which drops any fraction.
     */
    private static final Set<String> INTEGER_KEYS = new HashSet<>(Arrays.asList(
            "accent", "screensaver_minutes", "buffer_mode", "seek_step_seconds",
            "catalog_refresh_hours"));
    /**
     * Keys carried as strings; validate caps each at 160 characters, and several of them accept
     * only a fixed set of values.
     */
    private static final Set<String> STRING_KEYS = new HashSet<>(Arrays.asList(
            "language", "theme", "background_speed", "home_order", "start_screen",
            "screensaver_mode", "decoder_mode", "aspect_mode", "last_section",
            "active_profile"));

    private DeviceTransfer() {}

    /**
     * A key may travel only if it is in one of the three sets, is "text_scale" or "profiles", or
     * is a per-profile collection such as "profile_0123456789ab_favorites": twelve lowercase hex
     * digits followed by favorites, watchlist or hidden_items. Export skips any other key, and
     * validate rejects a whole import that contains one.
     */
    static boolean safeKey(String key) {
        return (BOOLEAN_KEYS.contains(key) || INTEGER_KEYS.contains(key)
                || STRING_KEYS.contains(key)
                || key.equals("text_scale")
                || key.equals("profiles")
                || key.matches("profile_[a-f0-9]{12}_"
                + "(favorites|watchlist|hidden_items)"));
    }

    /**
     * Copies each allowed entry of the "preferences" store into the document. String sets become
     * JSON arrays of strings; strings, booleans and numbers go in unchanged; values of any other
     * type are dropped. The playback object is added only when it is non-null and privacy_mode is
     * off. The result passes through validate before it is returned, so a stored value outside the
     * import rules, such as buffer_mode 3, makes export throw instead of producing a file that
     * import would refuse.
     */
    static JSONObject snapshot(Activity activity, JSONObject playback) throws Exception {
        JSONObject values = new JSONObject();
        SharedPreferences prefs = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (!safeKey(entry.getKey())) continue;
            Object value = entry.getValue();
            if (value instanceof Set<?>) {
                JSONArray items = new JSONArray();
                // String.valueOf keeps every element a string, which validate requires for
                // collection entries.
                for (Object item : (Set<?>) value) items.put(String.valueOf(item));
                values.put(entry.getKey(), items);
            } else if (value instanceof String || value instanceof Boolean || value instanceof Number) {
                values.put(entry.getKey(), value);
            }
        }
        JSONObject result = new JSONObject()
                .put("format", FORMAT)
                .put("createdAt", System.currentTimeMillis())
                .put("preferences", values);
        if (playback != null && !prefs.getBoolean("privacy_mode", false)) result.put("playback", playback);
        validate(result);
        return result;
    }

    /**
     * Throws IllegalArgumentException at the first violation and returns normally only when the
     * whole document is acceptable. The checks run in this order: serialized size, format marker,
     * allowed top-level fields, a preferences object with at most 160 keys, each preference by its
     * type, then the playback object.
     */
    static void validate(JSONObject root) throws Exception {
        if (root.toString().getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw new IllegalArgumentException("Transfer is too large");
        }
        // optString yields "" when format is absent, and "" also fails this comparison.
        if (!FORMAT.equals(root.optString("format"))) throw new IllegalArgumentException("Unsupported transfer format");
        Iterator<String> rootKeys = root.keys();
        while (rootKeys.hasNext()) {
            String key = rootKeys.next();
            // Only these four top-level names are allowed; createdAt may be present, but its value
            // is not checked here.
            if (!key.equals("format") && !key.equals("createdAt") && !key.equals("preferences")
                    && !key.equals("playback")) {
                throw new IllegalArgumentException("Unexpected transfer field");
            }
        }
        JSONObject values = root.optJSONObject("preferences");
        // A missing or non-object preferences field is rejected, but an empty object passes.
        if (values == null || values.length() > 160) throw new IllegalArgumentException("Invalid settings");
        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // safeKey runs before the type branches, so the branches below only ever see allowed
            // keys.
            if (!safeKey(key)) throw new IllegalArgumentException("This setting cannot be imported");
            Object value = values.get(key);
            if (BOOLEAN_KEYS.contains(key)) {
                if (!(value instanceof Boolean)) throw new IllegalArgumentException("Invalid boolean setting");
            } else if (INTEGER_KEYS.contains(key)) {
                if (!(value instanceof Number)) throw new IllegalArgumentException("Invalid number setting");
                long number = ((Number) value).longValue();
                // accent only has to be a Number. Every other integer key must be 0 to 168
                // inclusive, so 169 or -1 is rejected, and because longValue truncates first,
                // 168.5 counts as 168 and passes.
                if (!key.equals("accent") && (number < 0 || number > 168)) {
                    throw new IllegalArgumentException("Setting out of range");
                }
                // buffer_mode is further limited to 0, 1 or 2.
                if (key.equals("buffer_mode") && number > 2) {
                    throw new IllegalArgumentException("Invalid buffer setting");
                }
            } else if (key.equals("text_scale")) {
                // text_scale must be a number from 0.75 to 2.0 inclusive.
                if (!(value instanceof Number) || ((Number) value).doubleValue() < 0.75
                        || ((Number) value).doubleValue() > 2.0) {
                    throw new IllegalArgumentException("Invalid text scale");
                }
            } else if (key.equals("profiles") || key.startsWith("profile_")) {
                if (!(value instanceof JSONArray)) throw new IllegalArgumentException("Invalid collection setting");
                JSONArray items = (JSONArray) value;
                // A profiles list may hold at most 20 names; a per-profile collection may hold at
                // most 600 entries.
                if (items.length() > (key.equals("profiles") ? 20 : 600)) {
                    throw new IllegalArgumentException("Too many entries");
                }
                for (int i = 0; i < items.length(); i++) {
                    Object item = items.get(i);
                    if (!(item instanceof String)) throw new IllegalArgumentException("Invalid collection entry");
                    String text = (String) item;
                    if (key.equals("profiles")) {
                        // Each profile name must contain a non-blank character and be at most 24
                        // characters long.
                        if (text.trim().isEmpty() || text.length() > 24) {
                            throw new IllegalArgumentException("Invalid profile");
                        }
                    } else if (!text.matches("[a-f0-9]{64}")) {
                        throw new IllegalArgumentException("Invalid favorite key");
                    }
                }
            } else if (value instanceof String) {
                String text = (String) value;
                // Every string setting is capped at 160 characters before the key-specific checks
                // below run.
                if (text.length() > 160) throw new IllegalArgumentException("Invalid text setting");
                // active_profile follows the same rule as the names in profiles: non-blank and at
                // most 24 characters.
                if (key.equals("active_profile")
                        && (text.trim().isEmpty() || text.length() > 24)) {
                    throw new IllegalArgumentException("Invalid active profile");
                }
                // Each enumerated key must match one of its listed values exactly, including case;
                // last_section is held only to the length cap.
                if (key.equals("theme") && !Arrays.asList("dark", "light", "sport", "cinema").contains(text)) {
                    throw new IllegalArgumentException("Invalid theme");
                }
                if (key.equals("background_speed")
                        && !Arrays.asList("standard", "fast", "off").contains(text)) {
                    throw new IllegalArgumentException("Invalid background speed");
                }
                if (key.equals("start_screen")
                        && !Arrays.asList("home", "live", "movie", "series", "last_section", "last_channel").contains(text)) {
                    throw new IllegalArgumentException("Invalid start screen");
                }
                if (key.equals("screensaver_mode") && !Arrays.asList("off", "clock", "black").contains(text)) {
                    throw new IllegalArgumentException("Invalid screensaver");
                }
                if (key.equals("decoder_mode") && !Arrays.asList("auto", "hardware", "software").contains(text)) {
                    throw new IllegalArgumentException("Invalid decoder");
                }
                if (key.equals("aspect_mode") && !Arrays.asList("fit", "fill", "zoom", "original").contains(text)) {
                    throw new IllegalArgumentException("Invalid aspect mode");
                }
                // language must be 2 to 12 letters, underscores or hyphens, so "en" and "pt-BR"
                // pass and "e" fails.
                if (key.equals("language") && !text.matches("[A-Za-z_-]{2,12}")) {
                    throw new IllegalArgumentException("Invalid language");
                }
                if (key.equals("home_order")) {
                    // The comma-separated list is compared as a set. "series,live,movie" passes,
                    // and duplicates collapse, so "live,live,movie,series" still yields three
                    // distinct names and passes, while "live,movie" fails the size check.
                    HashSet<String> order = new HashSet<>(Arrays.asList(text.split(",")));
                    if (order.size() != 3 || !order.containsAll(Arrays.asList("live", "movie", "series"))) {
                        throw new IllegalArgumentException("Invalid home order");
                    }
                }
            } else {
                // A string key whose value is not a string, such as theme set to 1, ends up here.
                throw new IllegalArgumentException("Invalid text setting");
            }
        }
        JSONObject playback = root.optJSONObject("playback");
        if (playback != null) validatePlayback(playback);
    }

    /**
     * Accepts only the six listed fields. kind must be live, movie or episode; itemId and scope
     * must be non-empty and at most 200 characters; name may be at most 300. A missing string
     * reads as "" through optString, so an absent itemId or scope fails while an absent name
     * passes.
     */
    static void validatePlayback(JSONObject playback) throws Exception {
        Iterator<String> keys = playback.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!Arrays.asList("itemId", "kind", "name", "scope", "positionMs", "durationMs").contains(key)) {
                throw new IllegalArgumentException("Unexpected playback field");
            }
        }
        String kind = playback.optString("kind");
        if (!Arrays.asList("live", "movie", "episode").contains(kind)
                || playback.optString("itemId").length() > 200 || playback.optString("itemId").isEmpty()
                || playback.optString("scope").length() > 200 || playback.optString("scope").isEmpty()
                || playback.optString("name").length() > 300) {
            throw new IllegalArgumentException("Invalid playback item");
        }
        // A missing position or duration reads as 0; both must lie between 0 and seven days, which
        // is 604,800,000 ms.
        long position = playback.optLong("positionMs", 0);
        long duration = playback.optLong("durationMs", 0);
        if (position < 0 || duration < 0 || position > 7L * 24 * 60 * 60 * 1000
                || duration > 7L * 24 * 60 * 60 * 1000) {
            throw new IllegalArgumentException("Invalid playback position");
        }
    }

    /**
     * Validates the document first; on failure it shows a toast and opens no dialog. After the
     * user accepts, every preference is written through one editor and committed with a single
     * apply call.
     */
    static void importWithConsent(Activity activity, JSONObject root) {
        try {
            validate(root);
        } catch (Exception e) {
            Toast.makeText(activity,
                    Lang.extra("ملف النقل غير صالح أو يحتوي إعدادات غير مسموحة.",
                            "The transfer is invalid or contains unsupported settings."),
                    Toast.LENGTH_LONG).show();
            return;
        }
        new Ui.DialogBuilder(activity)
                .setTitle(Lang.extra("استيراد إعدادات من الجوال؟",
                        "Import settings from your phone?"))
                .setMessage(Lang.extra("سيتم نقل المفضلة وقائمة المشاهدة وإعدادات العرض الموجودة في الملف. لن تُنقل الاشتراكات أو كلمات المرور أو رمز القفل. قد تحتاج إعادة فتح الصفحة لتطبيق المظهر.",
                        "This imports the file's favorites, watchlist and display preferences. Subscriptions, passwords and PINs are excluded. Reopen the screen to apply appearance changes."))
                .setNegativeButton(Lang.get("cancel"), null)
                .setPositiveButton(Lang.extra("استيراد", "Import"), (dialog, which) -> {
                    // Runs only when the positive button is pressed; the casts below rely on the
                    // type checks that validate made before the dialog opened.
                    try {
                        JSONObject values = root.getJSONObject("preferences");
                        SharedPreferences prefs = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        Iterator<String> keys = values.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // The value's type picks the setter: arrays become string sets and
                            // booleans use putBoolean. text_scale uses putFloat, and it is tested
                            // before the general Number case so it keeps its fraction. Other
                            // numbers use putInt and strings use putString.
                            Object value = values.get(key);
                            if (value instanceof JSONArray) {
                                Set<String> set = new HashSet<>();
                                // Only profiles is merged with the names already stored; a
                                // per-profile collection replaces its stored set entirely.
                                // "Default" is then added, so the stored profiles set always
                                // contains it after import.
                                if (key.equals("profiles")) {
                                    set.addAll(prefs.getStringSet(key, new HashSet<>()));
                                }
                                JSONArray array = (JSONArray) value;
                                for (int i = 0; i < array.length(); i++) set.add(array.getString(i));
                                if (key.equals("profiles")) set.add("Default");
                                editor.putStringSet(key, set);
                            } else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
                            else if (key.equals("text_scale")) editor.putFloat(key, ((Number) value).floatValue());
                            else if (value instanceof Number) editor.putInt(key, ((Number) value).intValue());
                            else if (value instanceof String) editor.putString(key, (String) value);
                        }
                        // ProfilePreferences receives the same editor before apply, so whatever it
                        // stages is committed together with the imported values.
                        ProfilePreferences.stageImportedSettings(prefs, editor, values);
                        // apply writes to disk asynchronously, but the in-memory preferences show
                        // the changes at once.
                        editor.apply();
                        // When the imported settings turn privacy_mode on, RecentStore.clear runs
                        // for this device.
                        if (values.optBoolean("privacy_mode", false)) {
                            RecentStore.clear(activity);
                        }
                        Ui.init(activity);
                        Toast.makeText(activity, Lang.extra("تم استيراد الإعدادات والمفضلة.",
                                "Settings and favorites imported."), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        // Any failure while writing, including one from stageImportedSettings,
                        // ends in this toast; if it happens before apply, none of the edits are
                        // saved.
                        Toast.makeText(activity, Lang.extra("تعذر استيراد الإعدادات.",
                                "Settings could not be imported."), Toast.LENGTH_LONG).show();
                    }
                })
                .show();
    }

    /**
     * Returns silently if the playback object fails validation. Otherwise it requires an account
     * whose scope equals the transferred scope, then asks the user before resolving and playing
     * the item.
     */
    static void resumeWithConsent(Activity activity, JSONObject playback) {
        try {
            validatePlayback(playback);
        } catch (Exception e) {
            return;
        }
        App app = (App) activity.getApplication();
        if (app.account == null || !playback.optString("scope").equals(app.scope)) {
            Toast.makeText(activity, Lang.extra("افتح الاشتراك نفسه أولًا على هذا الجهاز لنقل المشاهدة.",
                    "Open the same subscription on this device before transferring playback."),
                    Toast.LENGTH_LONG).show();
            return;
        }
        new Ui.DialogBuilder(activity)
                .setTitle(Lang.extra("متابعة المشاهدة على هذا الجهاز؟",
                        "Continue playback on this device?"))
                .setMessage(playback.optString("name", Lang.extra("المحتوى المحدد", "Selected content")))
                .setNegativeButton(Lang.get("cancel"), null)
                .setPositiveButton(Lang.extra("تشغيل", "Play"),
                        (dialog, which) -> resolvePlayback(activity, playback))
                .show();
    }

    /**
     * Looks in memory first: app.items, every cached list and the current playlist, matching on
     * both id and kind. The first match launches at once. Otherwise, when an account is present,
     * the item is resolved on DevicePairing.IO and the result is posted back to the UI thread.
     */
    private static void resolvePlayback(Activity activity, JSONObject playback) {
        App app = (App) activity.getApplication();
        String id = playback.optString("itemId");
        String kind = playback.optString("kind");
        // Captured now so that launch can drop the result if the active scope has changed by the
        // time the lookup finishes.
        String scopeAtRequest = playback.optString("scope");
        List<Core.Item> loaded = new ArrayList<>(app.items);
        for (List<Core.Item> values : app.cache.values()) loaded.addAll(values);
        loaded.addAll(app.playlist);
        for (Core.Item item : loaded) {
            if (id.equals(item.id) && kind.equals(item.kind)) {
                launch(activity, playback, item, scopeAtRequest);
                return;
            }
        }
        Core.Account account = app.account;
        // Without an account the request ends silently.
        if (account == null) return;
        DevicePairing.IO.execute(() -> {
            try {
                Core.Item found = null;
                // Only ids of the form kind:token, such as "movie:123", on provider or xtream
                // accounts are looked up remotely; anything else leaves found null and leads to
                // the not-found toast.
                if (id.matches("(?:live|movie|episode):[A-Za-z0-9_-]+")
                        && (account.mode.equals("provider") || account.mode.equals("xtream"))) {
                    // For "movie:123" this gives streamId "123".
                    String streamId = id.substring(id.indexOf(':') + 1);
                    // The episode kind maps to the series stream type.
                    String streamType = kind.equals("live") ? "live" : kind.equals("movie") ? "movie" : "series";
                    if (kind.equals("episode")) {
                        // Episodes are not searched in a catalog; the item is built directly from
                        // Core.stream for the series type with extension "mp4", using the
                        // transferred name.
                        found = new Core.Item(id, playback.optString("name"), "",
                                Core.stream(account, streamType, streamId, "mp4"), kind, "");
                    } else {
                        // Live and movie items are found by scanning the catalog of that kind for
                        // the matching id.
                        for (Core.Item item : Core.catalog(account, kind)) {
                            if (id.equals(item.id)) { found = item; break; }
                        }
                    }
                }
                Core.Item resolved = found;
                activity.runOnUiThread(() -> {
                    // Nothing is shown or launched once the activity is being torn down.
                    if (activity.isDestroyed() || activity.isFinishing()) return;
                    if (resolved == null) {
                        Toast.makeText(activity, Lang.extra("هذا المحتوى غير موجود في مكتبة الاشتراك الحالية.",
                                "This content was not found in the current subscription library."),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    launch(activity, playback, resolved, scopeAtRequest);
                });
            } catch (Exception e) {
                // Exceptions thrown while resolving, including from the Core calls, end here with
                // a toast on the UI thread.
                activity.runOnUiThread(() -> {
                    if (activity.isDestroyed() || activity.isFinishing()) return;
                    Toast.makeText(activity, Lang.extra("تعذر العثور على المحتوى لنقل المشاهدة.",
                            "The content could not be resolved for transfer."),
                            Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Does nothing if the active scope differs from the one recorded when the request began. A
     * live item gets the whole live list as its playlist, taken from the cache or falling back to
     * app.items; other kinds play alone. The transferred position reaches PlayerActivity as
     * resume_position_ms.
     */
    private static void launch(Activity activity, JSONObject playback, Core.Item found, String scopeAtRequest) {
        App app = (App) activity.getApplication();
        if (!scopeAtRequest.equals(app.scope)) return;
        app.playing = found;
        if (found.kind.equals("live")) {
            app.playlist = new ArrayList<>(app.cache.getOrDefault("live", app.items));
        } else {
            app.playlist = new ArrayList<>(Arrays.asList(found));
        }
        activity.startActivity(new Intent(activity, PlayerActivity.class)
                .putExtra("resume_position_ms", playback.optLong("positionMs", 0)));
    }
}
