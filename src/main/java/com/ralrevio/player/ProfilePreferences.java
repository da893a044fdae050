/*
 * Keeps a fixed set of personal keys in the shared "preferences" file in step with per-profile
 * copies stored under a prefix derived from the profile name. The constructor seeds the active
 * profile's copy once from the current flat values, then registers as a change listener. Edits to
 * a personal key are copied into the active profile's slot, and a change of active_profile
 * rewrites the flat keys from the new profile's slot.
 */
package com.ralrevio.player;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Keeps personal preferences complete for each named local profile. */
public final class ProfilePreferences implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Flat keys that belong to a profile; any other key in the file is shared by all profiles.
     * This set drives seeding, switching, backup filtering and import alike.
     */
    private static final Set<String> PERSONAL = new HashSet<>(Arrays.asList(
            "accent", "language", "fill", "auto_next", "parental_enabled", "privacy_mode",
            "theme", "background_speed", "reduced_motion", "text_scale", "high_contrast",
            "home_order", "start_screen", "screensaver_mode", "screensaver_minutes",
            "decoder_mode", "aspect_mode", "buffer_mode", "seek_step_seconds",
            "data_saver", "auto_categories", "catalog_refresh_hours", "subtitle_size",
            "subtitle_color", "subtitle_background", "subtitle_position", "subtitle_bottom",
            "audio_delay_ms", "epg_timezone", "dedupe_movies", "dedupe_channels",
            "deduplicate_channels", "last_section"));

    private final SharedPreferences preferences;
    /**
     * Set while a profile switch writes the flat keys, so callbacks delivered during that write
     * are not copied back into a profile slot.
     */
    private boolean restoring;
    private String profile;

    public ProfilePreferences(Context context) {
        preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        profile = preferences.getString("active_profile", "Default");
        String base = prefix(profile);
        // Seeding happens only the first time a profile is seen; the initialized marker keeps
        // later launches from overwriting its slot with flat values.
        if (!preferences.getBoolean(base + "initialized", false)) {
            SharedPreferences.Editor editor = preferences.edit();
            Map<String, ?> all = preferences.getAll();
            for (String key : PERSONAL) if (all.containsKey(key)) put(editor, base + key, all.get(key));
            editor.putBoolean(base + "initialized", true).apply();
        }
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    private static String prefix(String profile) {
        // 'profile_settings_' plus the first 16 characters of Core.hash(profile) plus '_'.
        return "profile_settings_" + Core.hash(profile).substring(0, 16) + "_";
    }

    /**
     * Accepts a flat personal key, or 'profile_settings_' + 16 lowercase hex characters + '_' + a
     * personal key or 'initialized'; 'profile_settings_0123456789abcdef_theme' passes, uppercase
     * hex or a non-personal suffix does not.
     */
    public static boolean backupKey(String key) {
        if (PERSONAL.contains(key)) return true;
        if (!key.startsWith("profile_settings_")) return false;
        String remainder = key.substring("profile_settings_".length());
        return remainder.length() > 17 && remainder.charAt(16) == '_'
                && remainder.substring(0, 16).matches("[0-9a-f]{16}")
                && (PERSONAL.contains(remainder.substring(17)) || remainder.substring(17).equals("initialized"));
    }

    /**
     * Matches the three float-valued keys both flat and behind any prefix.
     */
    public static boolean floatKey(String key) {
        return key.equals("text_scale") || key.endsWith("_text_scale")
                || key.equals("subtitle_size") || key.endsWith("_subtitle_size")
                || key.equals("subtitle_bottom") || key.endsWith("_subtitle_bottom");
    }

    @Override public void onSharedPreferenceChanged(SharedPreferences source, String key) {
        if (restoring || key == null) return;
        if (key.equals("active_profile")) {
            String next = source.getString("active_profile", "Default");
            if (next.equals(profile)) return;
            profile = next;
            // Keys missing from the new profile's slot are removed from the flat set, so values
            // from the previous profile do not carry over.
            Map<String, ?> all = source.getAll();
            String base = prefix(profile);
            restoring = true;
            try {
                SharedPreferences.Editor editor = source.edit();
                for (String personal : PERSONAL) {
                    if (all.containsKey(base + personal)) put(editor, personal, all.get(base + personal));
                    else editor.remove(personal);
                }
                editor.putBoolean(base + "initialized", true).apply();
            } finally { restoring = false; }
        } else if (PERSONAL.contains(key)) {
            Object value = source.getAll().get(key);
            SharedPreferences.Editor editor = source.edit();
            String active = source.getString("active_profile", "Default");
            // A removed flat key also removes the active profile's copy.
            if (value == null) editor.remove(prefix(active) + key);
            else put(editor, prefix(active) + key, value);
            editor.apply();
        }
    }

    /**
     * Writes backup values into the slot of the backup's active_profile, falling back to the
     * stored one; the caller applies the editor. Numbers become floats for the three float keys
     * and ints otherwise, so 1.9 for seek_step_seconds is stored as 1.
     */
    public static void stageImportedSettings(SharedPreferences preferences,
                                             SharedPreferences.Editor editor,
                                             JSONObject backup) throws JSONException {
        String profile = backup.optString("active_profile",
                preferences.getString("active_profile", "Default"));
        String base = prefix(profile);
        for (String key : PERSONAL) {
            if (!backup.has(key)) continue;
            Object value = backup.get(key);
            if (!(value instanceof Number)) put(editor, base + key, value);
            else if (key.equals("text_scale") || key.equals("subtitle_size")
                    || key.equals("subtitle_bottom")) editor.putFloat(base + key, ((Number) value).floatValue());
            else editor.putInt(base + key, ((Number) value).intValue());
        }
        editor.putBoolean(base + "initialized", true);
    }

    /**
     * Values of any other type, such as string sets, are skipped without error.
     */
    private static void put(SharedPreferences.Editor editor, String key, Object value) {
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Float) editor.putFloat(key, (Float) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else if (value instanceof String) editor.putString(key, (String) value);
    }
}
