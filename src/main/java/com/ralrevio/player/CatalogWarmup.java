package com.ralrevio.player;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads catalogs for one account and scope in the background. Cached rows are
 * published first, then fresh rows are loaded, published and written back to
 * the cache, as long as the session is still current.
 */
final class CatalogWarmup {
    interface Backend {
        List<Core.Item> read(String scopeKey, String kind);
        List<Core.Item> load(Core.Account account, String kind, Core.Cancellation cancellation) throws Exception;
        void write(String scopeKey, String kind, List<Core.Item> items);
    }

    /** Claim handed to foreground code; await only checks for cancellation and returns null. */
    static final class Claim implements AutoCloseable {
        List<Core.Item> await(Core.Cancellation cancellation) throws Exception {
            cancellation.check();
            return null;
        }
        @Override public void close() {}
    }

    private final App app;
    private final Backend backend;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * There is one worker thread, so a new session's run starts only after the previous run
     * returns.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ralrevio-catalog-warmup");
        // Slightly below normal priority.
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    });
    private volatile Session session;

    CatalogWarmup(App app) {
        this(app, new Backend() {
            public List<Core.Item> read(String scope, String kind) { return CatalogCache.read(app, scope, kind); }
            public List<Core.Item> load(Core.Account account, String kind, Core.Cancellation cancellation) throws Exception {
                return Core.catalog(account, kind, cancellation, null);
            }
            public void write(String scope, String kind, List<Core.Item> items) { CatalogCache.write(app, scope, kind, items); }
        });
    }

    /** Uses the given backend instead of the catalog cache and API. */
    CatalogWarmup(App app, Backend backend) {
        this.app = app;
        this.backend = backend;
    }

    void start(Core.Account account, String scopeKey, boolean refreshLive) {
        if (account == null || scopeKey == null || scopeKey.isEmpty()) {
            stop();
            return;
        }
        Session current = session;
        // The account is compared by reference, so an equal but distinct account object restarts
        // the session, and so does a session that a foreground claim cancelled.
        if (current != null && !current.stopped && current.account == account && current.scopeKey.equals(scopeKey)) return;
        stop();
        // Playlist modes get no warmup, and the old session has already been stopped.
        if ("m3u".equals(account.mode) || "m3u-file".equals(account.mode)) return;

        // Stalker accounts warm only the live catalog.
        List<String> kinds = "stalker".equals(account.mode)
            ? Collections.singletonList("live")
            : Arrays.asList("live", "movie", "series");
        Set<String> immediate = new HashSet<>();
        // Kinds the app already holds count as ready and skip both passes, except live when
        // refreshLive is set.
        for (String kind : kinds) if (app.cache.containsKey(kind)) immediate.add(kind);
        Session next = new Session(account, scopeKey, kinds, immediate, refreshLive);
        session = next;
        next.task = worker.submit(next);
    }

    void stop() {
        Session old = session;
        session = null;
        if (old != null) old.cancel();
    }

    /** Mark catalogs already served by the foreground path without repeating work. */
    void available(Core.Account account, String scopeKey, String kind) {
        Session current = session;
        if (current != null && current.matches(account, scopeKey)) current.ready.add(kind);
    }

    /** A foreground request cancels the matching background session. */
    void prioritize(Core.Account account, String scopeKey) {
        Session current = session;
        if (current != null && current.matches(account, scopeKey)) current.cancel();
    }

    /** Cancels matching background work and returns a claim for the caller. */
    Claim claim(Core.Account account, String scopeKey, String kind, boolean freshLive) {
        prioritize(account, scopeKey);
        return new Claim();
    }

    private final class Session implements Runnable {
        final Core.Account account;
        final String scopeKey;
        final List<String> kinds;
        final Set<String> ready;
        final boolean refreshLive;
        final Core.Cancellation cancellation = new Core.Cancellation();
        volatile boolean stopped;
        volatile Future<?> task;

        Session(Core.Account account, String scopeKey, List<String> kinds, Set<String> immediate, boolean refreshLive) {
            this.account = account;
            this.scopeKey = scopeKey;
            this.kinds = kinds;
            this.ready = ConcurrentHashMap.newKeySet();
            this.ready.addAll(immediate);
            this.refreshLive = refreshLive;
        }

        boolean matches(Core.Account candidate, String candidateScope) {
            return account == candidate && scopeKey.equals(candidateScope);
        }

        boolean active() {
            // A session stops being active as soon as start or stop replaces it, even before its
            // cancel has run.
            return session == this && !stopped && !cancellation.isCancelled();
        }

        synchronized void cancel() {
            // Repeat calls return at once. cancel(true) interrupts the worker thread if this run
            // is underway.
            if (stopped) return;
            stopped = true;
            Future<?> current = task;
            if (current != null) current.cancel(true);
            // The cancellation signal is sent from its own thread so the caller is not blocked.
            new Thread(cancellation::cancel, "catalog-warmup-cancel").start();
        }

        /**
         * With onlyIfAbsent, cached rows never replace a catalog the app already holds.
         */
        private void publish(String kind, List<Core.Item> items, boolean onlyIfAbsent) {
            main.post(() -> {
                // This is checked again on the main thread because the session, or the app's
                // account and scope, may change between posting and running.
                if (session == this && !stopped && app.account == account && scopeKey.equals(app.scope)
                        && (!onlyIfAbsent || !app.cache.containsKey(kind)))
                    app.cache.put(kind, items);
            });
        }

        @Override public void run() {
            try {
                // The first pass publishes cached rows so every kind shows early, and the second
                // pass loads fresh rows.
                for (String kind : kinds) {
                    if (!active()) return;
                    if (ready.contains(kind)) continue;
                    List<Core.Item> rows = backend.read(scopeKey, kind);
                    if (rows != null) { ready.add(kind); publish(kind, rows, true); }
                }
                for (String kind : kinds) {
                    if (!active()) return;
                    // Ready kinds are skipped, except live when refreshLive asks for a fresh copy.
                    if (ready.contains(kind) && (!refreshLive || !"live".equals(kind))) continue;
                    try {
                        List<Core.Item> fetched = backend.load(account, kind, cancellation);
                        // A load that returns after cancellation is dropped and neither published
                        // nor written.
                        if (!active()) return;
                        ready.add(kind);
                        publish(kind, fetched, false);
                        // The write comes after the post, so the screen update does not wait for
                        // it.
                        if (active()) backend.write(scopeKey, kind, fetched);
                    } catch (Exception ignored) {
                        // Best-effort warmup; a failed kind is skipped.
                        if (!active()) return;
                    }
                }
            } catch (Exception ignored) {}
        }
    }
}
