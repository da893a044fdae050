/*
 * Records one catalog-open timing run in private preferences. begin erases the previous run and
 * returns its start time as a token. first and finish write only while that token still matches
 * the stored start, so calls from an older run are ignored. report formats whatever was stored.
 */
package com.ralrevio.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.Arrays;

/** Device-only catalog render timings; only coarse durations and classification are kept. */
final class CatalogTimings {
    private static final String PREF = "catalog_timings";

    private CatalogTimings() {}
    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREF, Context.MODE_PRIVATE); }
    static long begin(Context c, String kind) {
        long now = SystemClock.elapsedRealtime();
        // clear() drops first, count and total from the last run, so report shows -1 ms or 0 rows
        // until those are written again.
        prefs(c).edit().clear().putLong("started", now)
            .putString("kind", Arrays.asList("live", "movie", "series").contains(kind) ? kind : "unknown")
            .putLong("first", -1).putString("state", "opening").apply();
        return now;
    }
    static void first(Context c, long token, int count) {
        SharedPreferences prefs = prefs(c);
        // first is reset to -1 by begin, so only the first call after begin records a value.
        if (token >= 0 && prefs.getLong("started", -1) == token && prefs.getLong("first", -1) < 0)
            prefs.edit()
                 .putLong("first", Math.max(0, SystemClock.elapsedRealtime() - token))
                 .putInt("count", Math.max(0, Math.min(100000, count)))
                 .putString("state", "items_visible").apply();
    }
    static void finish(Context c, long token, String state) {
        SharedPreferences prefs = prefs(c);
        // Repeated calls overwrite total and state each time.
        if (token >= 0 && prefs.getLong("started", -1) == token)
            prefs.edit().putLong("total", Math.max(0, SystemClock.elapsedRealtime() - token))
                 .putString("state", Arrays.asList("ready", "timeout", "error").contains(state) ? state : "error").apply();
    }
    static String report(Context c) {
        SharedPreferences prefs = prefs(c);
        // Returns an empty string when begin has never run.
        if (!prefs.contains("started")) return "";
        String kind = prefs.getString("kind", "unknown"), state = prefs.getString("state", "opening");
        return "Catalog: " + (Arrays.asList("live", "movie", "series", "unknown").contains(kind) ? kind : "unknown")
            + " \u00b7 " + (Arrays.asList("opening", "items_visible", "ready", "timeout", "error").contains(state) ? state : "error")
            + "\nFirst items: " + prefs.getLong("first", -1) + " ms \u00b7 Rows: " + prefs.getInt("count", 0)
            + "\nTotal: " + prefs.getLong("total", -1) + " ms";
    }
}
