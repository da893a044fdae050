/*
 * Application-wide state: the account, a PIN-unlock flag, two bounded background executors, the
 * current catalog lists, a per-kind cache with an item budget, the playlist and playing item, and
 * the current source, kind and scope. onCreate prepares profile preferences and EpgStore. It then
 * hooks activity lifecycle events so each resumed activity gets content protection and
 * DeviceRemote.resume, and pausing, stopping or destroying undoes them. The cache reads the live
 * kind field through a supplier, so trimming skips the entry for the kind currently selected.
 */
package com.ralrevio.player;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Shared catalog + current selection. */
public class App extends Application {
    public Core.Account account;
    /**
     * volatile so a change made on one thread is seen by reads on others.
     */
    public volatile boolean pinUnlocked;
    /**
     * Two threads with a 64-slot queue; AbortPolicy makes a submission beyond 2 running plus 64
     * waiting throw RejectedExecutionException to the caller.
     */
    public final ExecutorService io = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(64), runnable -> { Thread t = new Thread(runnable, "nimbus-io"); t.setPriority(Thread.NORM_PRIORITY - 1); return t; },
            new ThreadPoolExecutor.AbortPolicy());
    /**
     * A single thread runs catalog tasks one at a time; with 4 already queued, the next submit is
     * rejected.
     */
    public final ThreadPoolExecutor catalogIo = new ThreadPoolExecutor(1, 1, 30L,
            TimeUnit.SECONDS, new LinkedBlockingQueue<>(4),
            runnable -> { Thread t = new Thread(runnable, "nimbus-catalog-io"); t.setPriority(Thread.NORM_PRIORITY - 1); return t; },
            new ThreadPoolExecutor.AbortPolicy());
    CatalogWarmup catalogWarmup = new CatalogWarmup(this);
    public List<Core.Item> items = new ArrayList<>();
    /**
     * The budget of 60000 counts items summed over cached lists, not entries.
     */
    public final Map<String, List<Core.Item>> cache = new CatalogMemoryCache(60000, () -> this.kind);
    public final Map<String, List<Core.Item>> catalogPreviews = new HashMap<>();
    private ProfilePreferences profilePreferences;
    public List<Core.Item> playlist = new ArrayList<>();
    public Core.Item playing;
    /**
     * scope feeds key() through Core.itemKey; kind is what the cache's supplier reads while
     * trimming.
     */
    public String source = "", kind = "live", scope = "m3u";
    @Override public void onCreate() {
        super.onCreate();
        profilePreferences = new ProfilePreferences(this);
        EpgStore.init(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity a) {
                Ui.protectActivityContent(a);
                DeviceRemote.resume(a);
                // Glitch.enter is skipped only for SplashActivity; stop and destroy both cancel
                // it.
                if (!(a instanceof SplashActivity)) Glitch.enter(a);
            }
            @Override public void onActivityPaused(Activity a) { DeviceRemote.pause(a); }
            @Override public void onActivityStopped(Activity a) { Glitch.cancel(a); }
            @Override public void onActivityDestroyed(Activity a) {
                DeviceRemote.pause(a);
                Glitch.cancel(a);
            }
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
        });
    }
    /** Key of the item within the current source scope. */
    public String key(Core.Item item) { return Core.itemKey(scope, item); }

    /**
     * Built in access order (third super argument true), so get and put move a key to the end and
     * iteration starts at the least recently used key.
     */
    static final class CatalogMemoryCache extends LinkedHashMap<String, List<Core.Item>> {
        private final long itemBudget;
        private final java.util.function.Supplier<String> currentKind;

        /**
         * The supplier returns null, so trimming always protects the most recently inserted key
         * instead.
         */
        CatalogMemoryCache(long itemBudget) { this(itemBudget, () -> null); }

        CatalogMemoryCache(long itemBudget, java.util.function.Supplier<String> currentKind) {
            super(4, 0.75f, true);
            if (itemBudget < 1) throw new IllegalArgumentException("itemBudget");
            this.itemBudget = itemBudget;
            this.currentKind = currentKind;
        }

        @Override public List<Core.Item> put(String kind, List<Core.Item> items) {
            List<Core.Item> previous = super.put(kind, items);
            trim(kind);
            return previous;
        }

        /**
         * all_m3u is inserted first so the other keys become more recent. Only the last inserted
         * key is protected; an empty map trims with null.
         */
        @Override public void putAll(Map<? extends String, ? extends List<Core.Item>> map) {
            if (map.containsKey("all_m3u")) super.put("all_m3u", map.get("all_m3u"));
            String last = null;
            for (Map.Entry<? extends String, ? extends List<Core.Item>> entry : map.entrySet()) {
                if ("all_m3u".equals(entry.getKey())) continue;
                super.put(entry.getKey(), entry.getValue());
                last = entry.getKey();
            }
            trim(last);
        }

        /**
         * Returns a stored null when the key exists rather than the fallback; the get counts as an
         * access and reorders the key.
         */
        @Override public List<Core.Item> getOrDefault(Object key, List<Core.Item> fallback) {
            List<Core.Item> value = get(key);
            return value != null || containsKey(key) ? value : fallback;
        }

        private boolean sharedM3u() { return super.containsKey("all_m3u"); }

        private static boolean partition(String key) {
            return "live".equals(key) || "movie".equals(key) || "series".equals(key);
        }

        /**
         * With all_m3u present, the live, movie and series entries are not counted. The identity
         * set counts a list stored under several keys once: all_m3u with 5000 items and another
         * key holding that same list count as 5000.
         */
        long retainedItemCount() {
            boolean shared = sharedM3u();
            long total = 0;
            Set<List<Core.Item>> lists = java.util.Collections
                    .newSetFromMap(new java.util.IdentityHashMap<>());
            for (Map.Entry<String, List<Core.Item>> entry : super.entrySet()) {
                if (shared && partition(entry.getKey())) continue;
                List<Core.Item> value = entry.getValue();
                if (value != null && lists.add(value)) total += value.size();
            }
            return total;
        }

        /**
         * Removes the least recently used eligible key until the count fits the budget or one
         * entry is left. A key is ineligible if it is the protected one or, while all_m3u exists,
         * all_m3u or a partition key. Example: budget 60000, A with 40000 items (oldest) and B
         * with 30000, B protected: 70000 is over budget, A is removed, leaving 30000. If nothing
         * is eligible, the loop stops even when over budget.
         */
        private void trim(String newest) {
            boolean shared = sharedM3u();
            String retain = currentKind.get();
            if (!super.containsKey(retain)) retain = newest;
            while (retainedItemCount() > itemBudget && size() > 1) {
                String oldest = null;
                Iterator<String> keys = super.keySet().iterator();
                while (keys.hasNext()) {
                    oldest = keys.next();
                    if ((!shared || !("all_m3u".equals(oldest) || partition(oldest)))
                            && !Objects.equals(retain, oldest)) break;
                    oldest = null;
                }
                if (oldest == null) break;
                super.remove(oldest);
            }
        }
    }

}
