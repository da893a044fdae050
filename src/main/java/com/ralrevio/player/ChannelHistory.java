/*
 * Keeps a most-recent-first list of up to LIMIT item ids for each profile and scope, stored as a
 * JSON array string in the private "preferences" file. Reading and recording happen only while
 * privacy mode is off and the given profile is the active one. record moves an id to the front,
 * drops its older copy and trims the list to LIMIT. decode discards bad, duplicate or excess
 * entries on every read.
 */
package com.ralrevio.player;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/** Watching history per profile and scope, kept in the app's private preferences. */
final class ChannelHistory {
    static final int LIMIT = 60;
    private ChannelHistory() {}

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    private static String profilePrefix(String profile) {
        // All scopes of one profile share this prefix, which lets clearProfile find every history
        // key of that profile with startsWith.
        return "receiver_history_" + Core.hash(profile).substring(0, 12) + "_";
    }

    private static String key(String scope, String profile) {
        return profilePrefix(profile)
                + Core.hash(scope).substring(0, 12);
    }

    private static boolean allowed(SharedPreferences preferences, String profile) {
        return !preferences.getBoolean("privacy_mode", false)
                && profile.equals(preferences.getString("active_profile", "Default"));
    }

    static List<String> read(Context context, String scope, String profile) {
        SharedPreferences preferences = preferences(context);
        if (!allowed(preferences, profile)) return Collections.emptyList();
        return decode(preferences.getString(key(scope, profile), "[]"));
    }

    /**
     * For example, with stored [b, a, c], recording a gives [a, b, c], while recording b leaves
     * the list untouched because b is already first. The class-wide lock keeps two record calls
     * from each merging into the same old list.
     */
    static synchronized void record(
            Context context, String scope, String profile, String id) {
        SharedPreferences preferences = preferences(context);
        if (!allowed(preferences, profile) || !valid(id)) return;
        List<String> current = decode(
                preferences.getString(key(scope, profile), "[]"));
        if (!current.isEmpty() && id.equals(current.get(0))) return;
        JSONArray updated = new JSONArray().put(id);
        for (String value : current) {
            if (!id.equals(value) && updated.length() < LIMIT) updated.put(value);
        }
        // Checked again just before writing, so a change of privacy mode or active profile made
        // during the merge prevents the write.
        if (allowed(preferences, profile)) {
            preferences.edit()
                    .putString(key(scope, profile), updated.toString()).apply();
        }
    }

    static void clear(Context context, String scope, String profile) {
        preferences(context).edit().remove(key(scope, profile)).apply();
    }

    static void clearProfile(Context context, String profile) {
        SharedPreferences preferences = preferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        String prefix = profilePrefix(profile);
        for (String name : preferences.getAll().keySet()) {
            if (name.startsWith(prefix)) editor.remove(name);
        }
        editor.apply();
    }

    private static boolean valid(String id) {
        return id != null && !id.isEmpty() && id.length() <= 256
                && !id.contains("://") && id.indexOf('\n') < 0
                && id.indexOf('\r') < 0;
    }

    private static List<String> decode(String json) {
        // Text over 18,000 characters, or JSON that fails to parse, yields an empty list.
        // Otherwise invalid ids and repeats are skipped, and at most LIMIT ids are kept in stored
        // order.
        if (json == null || json.length() > 18_000) return Collections.emptyList();
        List<String> ids = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length() && ids.size() < LIMIT; i++) {
                String id = array.optString(i, "");
                if (valid(id) && !ids.contains(id)) ids.add(id);
            }
        } catch (Exception ignored) {}
        return Collections.unmodifiableList(ids);
    }
}
