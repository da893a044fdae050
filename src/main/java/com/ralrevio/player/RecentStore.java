/*
 * Keeps a per-profile history of recently watched items as one encrypted JSON array string in the
 * "recent_watch" SharedPreferences file. recordForProfile builds a new entry and puts it first,
 * then carries over older entries up to the cap while dropping any with the same key, and finally
 * encrypts and stores the array. listForProfile decrypts that array and turns it into Entry
 * objects sorted newest first. clear and clearAll raise version counters under COMMIT_LOCK, so a
 * record already in progress notices and discards its write. Methods without a profile argument
 * use the "active_profile" preference, or "Default" when it is unset.
 */
package com.ralrevio.player;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RecentStore {
    private static final String PREF = "recent_watch";
    private static final String DATA = "encrypted_entries_v1";
    /**
     * The cap includes the entry being recorded, so at most 39 older entries are kept alongside
     * it.
     */
    private static final int MAX_ITEMS = 40;
    private static final Object COMMIT_LOCK = new Object();
    /**
     * One counter per storage key, raised by clear. recordForProfile reads it before building and
     * checks it again before writing.
     */
    private static final ConcurrentHashMap<String, AtomicLong> CLEAR_VERSIONS = new ConcurrentHashMap<>();
    private static final AtomicLong CLEAR_ALL_VERSION = new AtomicLong();

    private RecentStore() {}

    private static String dataKey(Context context) {
        return dataKey(context, context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("active_profile", "Default"));
    }

    private static String dataKey(Context context, String profile) {
        // The key is scoped per profile by the first 16 characters of Core.hash(profile), so the
        // hash must be at least 16 characters long.
        String key = DATA + "_" + Core.hash(profile).substring(0, 16);
        SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // Migrate entries stored under the legacy unscoped key to the default profile.
        if ("Default".equals(profile) && !prefs.contains(key) && prefs.contains(DATA)) {
            // apply updates the in-memory preferences at once, so the read that follows already
            // sees the moved value.
            prefs.edit().putString(key, prefs.getString(DATA, null)).remove(DATA).apply();
        }
        return key;
    }

    public static final class Entry {
        public final Core.Item item;
        public final String scope;
        public final int positionMs;
        public final int durationMs;
        public final long watchedAt;
        Entry(Core.Item item, String scope, int positionMs, int durationMs, long watchedAt) {
            this.item = item; this.scope = scope; this.positionMs = positionMs; this.durationMs = durationMs; this.watchedAt = watchedAt;
        }
    }

    private static JSONArray read(Context context) {
        return read(context, context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("active_profile", "Default"));
    }

    private static JSONArray read(Context context, String profile) {
        String raw = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(dataKey(context, profile), null);
        if (raw == null) return new JSONArray();
        // Missing data, a decrypt failure or a JSON error all yield an empty array, so unreadable
        // history is treated as empty and the next record overwrites it.
        try { return new JSONArray(Vault.decrypt(raw)); } catch (Exception exception) { return new JSONArray(); }
    }

    /**
     * Privacy mode on the active profile turns historyAllowed off, which makes the call do
     * nothing.
     */
    public static synchronized void record(Context context, Core.Item item, String scope, int positionMs, int durationMs) {
        SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        recordForProfile(context, item, scope, positionMs, durationMs, prefs.getString("active_profile", "Default"), !prefs.getBoolean("privacy_mode", false));
    }

    public static synchronized void recordForProfile(Context context, Core.Item item, String scope, int positionMs, int durationMs, String profile, boolean historyAllowed) {
        // Live items and items without a URL are never stored.
        if (item == null || item.url == null || item.url.isEmpty() || "live".equals(item.kind)) return;
        if (profile == null || profile.isEmpty() || !historyAllowed) return;
        SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // The active profile uses the global "privacy_mode" flag, while any other profile uses its
        // own hashed per-profile flag.
        String privacyKey = profile.equals(prefs.getString("active_profile", "Default")) ? "privacy_mode" : "profile_settings_" + Core.hash(profile).substring(0, 16) + "_privacy_mode";
        if (prefs.getBoolean(privacyKey, false)) return;
        String key = dataKey(context, profile);
        AtomicLong entryVersion = CLEAR_VERSIONS.computeIfAbsent(key, ignored -> new AtomicLong());
        // The versions are captured before reading, so a clear that runs between this point and
        // the write is detected.
        long versionAtRead = entryVersion.get();
        long allVersionAtRead = CLEAR_ALL_VERSION.get();
        try {
            // With a null scope, kind "movie" and id "42" the key is "|movie|42". Older entries
            // with the same key are dropped below, so each title appears only once.
            String entryKey = (scope == null ? "" : scope) + "|" + item.kind + "|" + item.id;
            JSONArray old = read(context, profile), items = new JSONArray();
            JSONObject first = new JSONObject();
            first.put("key", entryKey); first.put("scope", scope == null ? "" : scope); first.put("id", item.id);
            first.put("name", item.name == null ? "" : item.name); first.put("group", item.group == null ? "" : item.group);
            first.put("url", item.url); first.put("kind", item.kind); first.put("logo", item.logo == null ? "" : item.logo);
            // Titles watched to within the last 8 seconds restart from the beginning.
            first.put("position", durationMs > 0 && positionMs >= durationMs - 8_000 ? 0 : Math.max(0, positionMs));
            first.put("duration", Math.max(0, durationMs)); first.put("time", System.currentTimeMillis());
            items.put(first);
            // The loop stops once the array holds MAX_ITEMS entries, so older entries beyond the
            // cap are discarded.
            for (int index = 0; index < old.length() && items.length() < MAX_ITEMS; index++) {
                JSONObject object = old.optJSONObject(index);
                if (object != null && !entryKey.equals(object.optString("key"))) items.put(object);
            }
            // Encryption runs before COMMIT_LOCK is taken, so the lock covers only the version
            // check and the write.
            String encrypted = Vault.encrypt(items.toString());
            // clear and clearAll take the same lock, so no clear can slip in between the check and
            // putString.
            synchronized (COMMIT_LOCK) {
                // Skip the write if the history was cleared while this entry was being built.
                if (entryVersion.get() != versionAtRead || CLEAR_ALL_VERSION.get() != allVersionAtRead) return;
                context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(key, encrypted).apply();
            }
        } catch (Exception ignored) {}
    }

    public static synchronized List<Entry> list(Context context) {
        return listForProfile(context, context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("active_profile", "Default"));
    }

    public static synchronized List<Entry> listForProfile(Context context, String profile) {
        JSONArray old = read(context, profile);
        List<Entry> values = new ArrayList<>();
        for (int index = 0; index < old.length(); index++) {
            JSONObject value = old.optJSONObject(index);
            if (value == null) continue;
            try {
                Core.Item item = new Core.Item(value.optString("id"), value.optString("name"),
                        value.optString("group"), value.optString("url"), value.optString("kind"), value.optString("logo"));
                // Missing numeric fields become 0 through optInt and optLong.
                values.add(new Entry(item, value.optString("scope"), value.optInt("position"), value.optInt("duration"), value.optLong("time")));
            } catch (Exception ignored) {}
        }
        // Entries are sorted by watchedAt in descending order, so the result is newest first
        // whatever order is stored.
        Collections.sort(values, (left, right) -> Long.compare(right.watchedAt, left.watchedAt));
        return values;
    }

    /**
     * clear is not synchronized on the class, so it can run during a record. It relies on the
     * version bump instead.
     */
    public static void clear(Context context) {
        String key = dataKey(context);
        synchronized (COMMIT_LOCK) {
            CLEAR_VERSIONS.computeIfAbsent(key, ignored -> new AtomicLong()).incrementAndGet();
            context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove(key).apply();
        }
    }

    public static void clearAll(Context context) {
        synchronized (COMMIT_LOCK) {
            CLEAR_ALL_VERSION.incrementAndGet();
            // This removes every key in the file, including all profiles and the legacy unscoped
            // key.
            context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().apply();
        }
    }
}
