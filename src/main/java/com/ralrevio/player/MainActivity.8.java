package com.ralrevio.player;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Catalog screen controller. Background results are applied only while loadGeneration, app.scope,
 * app.account and often profile still match what was captured when the work began, so stale loads
 * never overwrite newer state.
 */
public class MainActivity extends Activity {
    App app;
    long catalogBegan;
    Core.Cancellation catalogCancellation;
    Future<?> catalogLoadTask;
    SharedPreferences prefs;
    Future<?> receiverTask;
    TextView status, heading;
    List<Core.Item> shown = new ArrayList<>();
    String profile = "Default";
    boolean busy = false, favoritesOnly = false;
    String screen = "login", group = "", query = "", loginPass = "";
    boolean appLocked = false;
    /**
     * Single worker with an unbounded queue, so submitted scans run one at a time in order.
     * Priority 4 is just below Thread.NORM_PRIORITY (5), keeping the scan behind the UI thread.
     */
    final ThreadPoolExecutor catalogCpu = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), task -> {
        Thread thread = new Thread(task, "kestrel-catalog");
        thread.setPriority(4);
        return thread;
    });
    /**
     * Bumped on every login so results still in flight from an earlier account or load compare
     * unequal and are dropped.
     */
    int loadGeneration = 0;
    boolean catalogLoading = false;
    boolean catalogPartial = false;
    boolean receiverRequested = false;

    void loginUnchecked(Core.Account account, boolean remember) {
        // One-element arrays carry results from the background lambda to the UI-thread callback.
        List<Core.Item>[] loadedHolder = new List[1];
        Map<String, List<Core.Item>>[] partitionedHolder = new Map[1];
        boolean[] privateCheckpoint = new boolean[1];
        var scopeAtStart = Vault.keyOf(account);
        execute(() -> {
            // M3U playlists are split locally. "all_m3u" keeps the full list and the live
            // partition becomes the visible items.
            if (account.mode.equals("m3u") || account.mode.equals("m3u-file")) {
                var loaded = Core.m3u(account, getApplicationContext());
                partitionedHolder[0] = partitionCatalog(loaded);
                partitionedHolder[0].put("all_m3u", loaded);
                loadedHolder[0] = partitionedHolder[0].get("live");
            } else {
                Core.authenticate(account, new Core.Cancellation().withTimeoutMillis(15_000));
                // Provider accounts show the cached preview first and fall back to the full cached
                // list. privateCheckpoint records that the full list was found, so it goes into
                // app.cache rather than the preview map.
                loadedHolder[0] = CatalogCache.readPreview(getApplicationContext(), scopeAtStart, "live");
                if (loadedHolder[0] == null) {
                    loadedHolder[0] = CatalogCache.read(getApplicationContext(), scopeAtStart, "live");
                    privateCheckpoint[0] = loadedHolder[0] != null;
                }
                if (loadedHolder[0] == null) loadedHolder[0] = Collections.emptyList();
            }
            // Interrupt checks come before saving the account and before writing the cache, so a
            // cancelled login persists nothing.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            if (remember) Vault.save(getApplicationContext(), account);
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            // Only the M3U path has a freshly parsed list worth writing. Provider data here came
            // from the cache itself.
            if (partitionedHolder[0] != null) app.io.execute(() -> CatalogCache.write(
                    getApplicationContext(), scopeAtStart, "live", loadedHolder[0]));
        }, () -> {
            // Invalidates any in-flight catalog load before the new account's state is installed.
            loadGeneration++; catalogLoading = false; releaseCatalogSelection();
            app.account = account; app.playing = null; app.playlist = Collections.emptyList();
            app.items = loadedHolder[0];
            app.cache.clear(); app.catalogPreviews.clear();
            if (partitionedHolder[0] != null) app.cache.putAll(partitionedHolder[0]);
            else if (privateCheckpoint[0]) app.cache.put("live", loadedHolder[0]);
            else if (!loadedHolder[0].isEmpty()) app.catalogPreviews.put("live", loadedHolder[0]);
            app.kind = "live"; app.scope = scopeAtStart;
            prefs.edit().putBoolean("signed_out", false)
                    .putLong("catalog_checked_at", System.currentTimeMillis()).apply();
            catalogSnapshot("live", loadedHolder[0]);
            app.source = account.mode.equals("m3u") || account.mode.equals("m3u-file") ? "M3U"
                    : account.mode.equals("provider") ? "Halden" : account.mode.equals("stalker") ? "Stalker" : "Xtream";
            query = ""; group = ""; favoritesOnly = false; loginPass = ""; hideKeyboard();
            screen = "home"; rebuild(); app.catalogWarmup.start(account, scopeAtStart, false); applyStartScreen();
        });
    }

    void openReceiver() {
        if (busy || appLocked) return;
        openCatalog("live", false);
        // Set after openCatalog. Publishes it posts from background threads run later on the UI
        // thread, see this flag and call launchReceiver once items exist.
        receiverRequested = true;
        var live = app.cache.get("live");
        if (live == null) live = app.catalogPreviews.get("live");
        if (live != null && !live.isEmpty()) {
            launchReceiver(live);
        } else if (app.account == null) {
            receiverRequested = false;
            message(x("لا توجد قنوات في الوضع التجريبي. أضف اشتراكك لمشاهدة البث المباشر.", "No channels are included in demo mode. Add your subscription to watch live TV."));
        }
    }

    void launchReceiver(List<Core.Item> live) {
        // One launch per request: the flag is consumed before the scan starts, so repeated
        // publishes do not start several players.
        if (!receiverRequested) return;
        receiverRequested = false;
        var scope = app.scope;
        var profileAtStart = profile;
        var accountAtStart = app.account;
        var generationAtStart = loadGeneration;
        // The preferences snapshot is taken on the UI thread so the background scan reads a fixed
        // copy.
        var snapshot = ChannelPrefs.snapshot(this, scope);
        cancelRender();
        // The visible-channel scan runs off the UI thread; the result is applied only if nothing changed meanwhile.
        receiverTask = catalogCpu.submit(() -> {
            var firstVisibleLive = ChannelPrefs.firstVisible(snapshot, live);
            if (Thread.currentThread().isInterrupted()) return;
            runOnUiThread(() -> {
                if (!isDestroyed() && generationAtStart == loadGeneration && scope.equals(app.scope)
                        && app.account == accountAtStart && profileAtStart.equals(profile)
                        && !appLocked && screen.equals("catalog") && "live".equals(app.kind)) {
                    // Cleared only when the result is applied. A stale result leaves receiverTask
                    // as it was.
                    receiverTask = null;
                    if (firstVisibleLive == null) {
                        message(x("لا توجد قنوات متاحة ضمن إعدادات هذا الملف الشخصي.", "No channels are available for this profile's settings."));
                        return;
                    }
                    app.playing = firstVisibleLive; app.playlist = live;
                    hideKeyboard();
                    Glitch.leave(this, () -> {
                        startActivity(new Intent(this, PlayerActivity.class));
                        overridePendingTransition(0, 0);
                    });
                }
            });
        });
    }

    void openCatalog(String kind, boolean refresh) {
        prefs.edit().putString("last_section", kind).apply();
        cancelCatalogLoad();
        var generation = loadGeneration;
        // 7 s timeout for this load. It is kept in catalogCancellation so the next openCatalog can
        // cancel it.
        var cancellation = catalogCancellation = new Core.Cancellation().withTimeoutMillis(7_000);
        var scope = app.scope; var account = app.account;
        app.catalogWarmup.prioritize(account, scope); catalogBegan = CatalogTimings.begin(this, kind);
        screen = "catalog"; app.kind = kind; var m3uCached = app.cache.get(kind);
        var preview = app.catalogPreviews.get(kind);
        // Despite the name, m3uCached is the complete cached list for any kind. Previews are
        // truncated lists and only stand in until it arrives.
        app.items = m3uCached != null ? m3uCached
                : preview != null ? preview : Collections.emptyList();
        catalogPartial = m3uCached == null;
        // A load starts only with an account and when the list is missing or a refresh was asked
        // for.
        catalogLoading = account != null && (refresh || m3uCached == null); rebuild();
        if (account != null && (refresh || m3uCached == null)) {
            var isM3u = "m3u".equals(account.mode) || "m3u-file".equals(account.mode);
            var allM3uForOpen = app.cache.get("all_m3u");
            try {
                catalogLoadTask = app.catalogIo.submit(() -> {
                    try {
                        if (m3uCached == null) {
                            var privatePreview = preview != null ? null : CatalogCache.readPreview(getApplicationContext(), scope, kind);
                            if (privatePreview != null && !privatePreview.isEmpty())
                                publishPartialCatalog(kind, scope, account, generation, privatePreview);
                            var cached = CatalogCache.read(getApplicationContext(), scope, kind);
                            if (cached != null) {
                                publishCatalog(kind, scope, account, generation, cached, true);
                                // A complete cached list ends a normal open. A refresh goes on to
                                // fetch from the source.
                                if (!refresh) return;
                            }
                        }
                        // Only the first non-empty batch writes a preview, and it also extends the
                        // cancellation to 90 000 ms of background completion so the download can
                        // finish.
                        final var previewFence = new boolean[1];
                        var partialBatch = (Core.CatalogBatch) items -> {
                            // M3U batches hold every kind, so each batch is filtered down to the
                            // requested one.
                            if (isM3u) items = partitionCatalog(items).get(kind);
                            if (items != null && !items.isEmpty()) {
                                publishPartialCatalog(kind, scope, account, generation, items);
                                if (!previewFence[0]) {
                                    previewFence[0] = true;
                                    cancellation.allowBackgroundCompletion(90_000);
                                    CatalogCache.writePreview(getApplicationContext(), scope, kind, items);
                                }
                            }
                        };
                        if (isM3u) {
                            // A normal open reuses the already parsed "all_m3u" list. Only a
                            // refresh downloads again.
                            var loadedAll = !refresh && allM3uForOpen != null ? allM3uForOpen
                                    : Core.m3u(account, getApplicationContext(), cancellation, null, partialBatch);
                            var partitioned = partitionCatalog(loadedAll);
                            runOnUiThread(() -> {
                                // The full and partitioned lists are cached only if no newer load
                                // or login happened meanwhile.
                                if (!isDestroyed() && app.account == account && scope.equals(app.scope) && generation == loadGeneration) {
                                    app.cache.put("all_m3u", loadedAll);
                                    app.cache.putAll(partitioned);
                                }
                            });
                            publishCatalog(kind, scope, account, generation, partitioned.get(kind), true);
                            for (var item : partitioned.entrySet()) {
                                // Every partition is written so other sections open from cache.
                                // Writing stops as soon as the task is interrupted.
                                if (Thread.currentThread().isInterrupted())
                                    return;
                                CatalogCache.writePreview(getApplicationContext(), scope, item.getKey(), item.getValue());
                                CatalogCache.write(getApplicationContext(), scope, item.getKey(), item.getValue());
                            }
                        } else {
                            var items = Core.catalog(account, kind, cancellation, null, partialBatch);
                            publishCatalog(kind, scope, account, generation, items, true);
                            CatalogCache.writePreview(getApplicationContext(), scope, kind, items);
                            CatalogCache.write(getApplicationContext(), scope, kind, items);
                        }
                    } catch (Exception error) {
                        // A deliberate cancel (a newer open or login) reports nothing. Timeouts
                        // and errors show a retry message.
                        if (cancellation.isCancelled()) return;
                        runOnUiThread(() -> {
                            if (!isDestroyed() && generation == loadGeneration && scope.equals(app.scope) && app.account == account) {
                                catalogLoading = false;
                                CatalogTimings.finish(this, catalogBegan, cancellation.isTimedOut() ? "timeout" : "error");
                                syncLoadingOverlay(); if (status != null) {
                                    // 0 is View.VISIBLE and 8 is View.GONE. The error text shows
                                    // only when nothing is listed.
                                    status.setVisibility(shown.isEmpty() ? 0 : 8);
                                    status.setText(x(cancellation.isTimedOut() ? "تأخر المصدر. اضغط تحديث لإعادة المحاولة." : "تعذر تحميل القائمة. اضغط تحديث لإعادة المحاولة.", cancellation.isTimedOut()
                                            ? "The source took too long. Tap refresh to retry."
                                            : "Could not load the list. Tap refresh to retry."));
                                }
                                if (heading != null && !app.items.isEmpty()) heading.setText(t(kind) + " / " + app.items.size()
                                        + " · " + x("قائمة جزئية، تحديث لإكمالها", "Partial list; refresh to complete"));
                            }
                        });
                    }
                });
            } catch (RejectedExecutionException rejected) {
                // The executor refused the task, so the loading state is reset at once and the
                // user is asked to retry.
                catalogLoading = false; syncLoadingOverlay(); if (status != null) status.setText(x("حاول مجددًا بعد لحظة.", "Try again shortly."));
            }
        }
    }

    void publishPartialCatalog(String kind, String scope, Core.Account account, int generation,
                               List<Core.Item> items) {
        runOnUiThread(() -> {
            if (!isDestroyed() && generation == loadGeneration && app.account == account
                    && scope.equals(app.scope) && screen.equals("catalog") && kind.equals(app.kind)
                    && !app.cache.containsKey(kind)) {
                // The stored preview is capped at the first 128 items. The screen still gets the
                // whole batch.
                app.catalogPreviews.put(kind, Collections.unmodifiableList(new ArrayList<>(
                        items.subList(0, Math.min(128, items.size())))));
                app.items = items;
                catalogPartial = true;
                catalogLoading = true;
                if (receiverRequested) launchReceiver(items);
                render();
            }
        });
    }

    /**
     * Returns unmodifiable "live", "movie" and "series" lists, each possibly empty. Items of any
     * other kind are dropped.
     */
    static Map<String, List<Core.Item>> partitionCatalog(List<Core.Item> items) {
        var result = new HashMap<String, List<Core.Item>>();
        for (var kind : new String[] {"live", "movie", "series"}) result.put(kind, new ArrayList<>());
        var index = 0;
        for (var item : items) {
            CatalogWorker.check(index++);
            var target = result.get(item.kind); if (target != null) target.add(item);
        }
        for (var kind : new String[] {"live", "movie", "series"})
            result.put(kind, Collections.unmodifiableList(result.get(kind)));
        return result;
    }

    /**
     * Builds episodes for one M3U series group. Null items are skipped, and a null group matches
     * only a null seriesGroup. Each match is copied with kind "episode", so the source items stay
     * unchanged.
     */
    static List<Core.Item> m3uEpisodes(List<Core.Item> synthetic, String seriesGroup) {
        List<Core.Item> episodes = new ArrayList<>();
        var scanned = 0;
        for (var item : synthetic) {
            CatalogWorker.check(scanned++);
            if (item != null && Objects.equals(item.group, seriesGroup)) {
                var copy = new Core.Item(item.id, item.name, item.group, item.url, "episode", item.logo);
                copy.plot = item.plot; copy.year = item.year; copy.cast = item.cast;
                copy.rating = item.rating; copy.duration = item.duration; copy.added = item.added;
                copy.genre = item.genre; copy.language = item.language; copy.director = item.director;
                copy.epgId = item.epgId; copy.previewUrl = item.previewUrl;
                copy.catchupSource = item.catchupSource; copy.epgUrl = item.epgUrl;
                copy.catchupDays = item.catchupDays;
                copy.season = item.season; copy.episode = item.episode;
                copy.durationSeconds = item.durationSeconds;
                copy.alternateUrls.addAll(item.alternateUrls);
                episodes.add(copy);
            }
        }
        return Collections.unmodifiableList(episodes);
    }

    void publishCatalog(String kind, String scope, Core.Account account, int generation,
                        List<Core.Item> loaded, boolean complete) {
        runOnUiThread(() -> {
            // The complete list is cached whenever account and scope still match, even after the
            // generation moved on. Only the on-screen update also needs the generation, screen and
            // kind to match.
            if (isDestroyed() || app.account != account || !scope.equals(app.scope)) return;
            app.cache.put(kind, loaded); app.catalogPreviews.remove(kind); app.catalogWarmup.available(account, scope, kind);
            if (generation == loadGeneration && screen.equals("catalog") && kind.equals(app.kind)) {
                app.items = loaded; catalogPartial = false; catalogLoading = !complete;
                if (receiverRequested && !loaded.isEmpty()) launchReceiver(loaded);
                if (complete) {
                    prefs.edit().putLong("catalog_checked_at", System.currentTimeMillis()).apply();
                    catalogSnapshot(kind, loaded);
                }
                render();
            }
        });
    }

    void openResolved(Core.Item item) {
        if (busy) return; hideKeyboard();
        if (item.kind.equals("series") && app.account != null && (app.account.mode.equals("m3u") || app.account.mode.equals("m3u-file"))) {
            // M3U series have no episode endpoint. Episodes are rebuilt from the cached series
            // list, or from the current items when that is absent.
            var synthetic = app.cache.getOrDefault("series", app.items);
            var seriesGroup = item.group; var profileAtStart = profile; var scopeAtStart = app.scope;
            var accountAtStart = app.account; List<Core.Item>[] episodes = new List[1];
            execute(() -> episodes[0] = m3uEpisodes(synthetic, seriesGroup), () -> {
                    if (!profileAtStart.equals(profile) || !scopeAtStart.equals(app.scope) || app.account != accountAtStart) return;
                    if (episodes[0].isEmpty()) { message(t("empty")); return; }
                    chooseSeason(item, episodes[0]);
                });
        } else if (item.kind.equals("series")) {
            var cached = TitleDetails.cachedEpisodes(app.scope, item);
            if (cached != null) {
                // A cached empty list is a known "no episodes" answer, so no fetch is made.
                if (cached.isEmpty()) message(t("empty"));
                else chooseSeason(item, cached);
                return;
            }
            var accountAtStart = app.account; var scopeAtStart = app.scope;
            var profileAtStart = profile; List<Core.Item>[] episodes = new List[1];
            execute(() -> episodes[0] = Core.episodes(accountAtStart, item), () -> {
                    if (app.account != accountAtStart || !scopeAtStart.equals(app.scope) || !profileAtStart.equals(profile)) return;
                    if (episodes[0].isEmpty()) message(t("empty")); else chooseSeason(item, episodes[0]);
                });
        } else {
            // Episodes keep the playlist set when the season was chosen. Live plays within the
            // whole live list, and anything else plays alone.
            app.playing = item; if (!item.kind.equals("episode")) app.playlist = item.kind.equals("live") ? app.cache.getOrDefault("live", app.items) : Collections.singletonList(item);
            Glitch.leave(this, () -> { startActivity(new Intent(this, PlayerActivity.class));
            overridePendingTransition(0, 0); });
        }
    }

    void showDetails(Core.Item item) {
        if (item.kind.equals("movie") || item.kind.equals("series")) {
            hideKeyboard(); TitleDetailsActivity.open(this, item);
        } else {
            message(x("القناة / المحتوى: ", "Channel / content: ") + item.name + "\n" + x("التصنيف: ", "Category: ") + item.group);
        }
    }

    void showEpg(Core.Item item) {
        EpgActivity.open(this, item);
    }

    long parseAdded(String raw) {
        try {
            // Null parses as "0" and unparsable text returns 0.
            long value = Long.parseLong(raw == null ? "0" : raw.trim());
            // Values above 1e11 are taken as milliseconds and turned into seconds, e.g. 1 700 000
            // 000 000 -> 1 700 000 000.
            return value > 100_000_000_000L ? value / 1000 : value;
        } catch (Exception ignored) {
            return 0L;
        }
    }

    boolean searchMatches(Core.Item item, String rawQuery) {
        return SmartLibrary.matches(item, rawQuery);
    }

    /**
     * True when a can become b by at most one insert, delete or replace, including when a equals
     * b. For example, "cat" and "cart" give true, while "cat" and "dog" give false.
     */
    boolean distanceOne(String a, String b) {
        if (Math.abs(a.length() - b.length()) > 1) return false;
        int i = 0, j = 0, difference = 0;
        while (i < a.length() && j < b.length()) {
            if (a.charAt(i) != b.charAt(j)) {
                if (++difference > 1) return false;
                // When lengths differ, a mismatch is an insertion, so only the longer string
                // advances.
                if (a.length() > b.length()) i++;
                else if (b.length() > a.length()) j++;
                else {
                    i++;
                    j++;
                }
            } else {
                i++;
                j++;
            }
        }
        // Leftover characters count as edits, e.g. "abc" against "abcd" leaves one, so the result
        // is true.
        return difference + (a.length() - i) + (b.length() - j) <= 1;
    }

}
