package com.ralrevio.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadCursor;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Offline copies of movies and episodes: the quality choice, the one DownloadManager that
 * RalrevioDownloadService runs, the downloads library, and what PlayerActivity needs to play a
 * completed copy from the download cache without the network. Each download carries its
 * DownloadMetadata, encrypted, as request data; its id is derived from profile, scope and item id.
 */
final class OfflineDownloads {
    private static DownloadManager manager;
    private static SimpleCache cache;
    private static Context owner;

    private OfflineDownloads() {}

    static String localize(String arabic, String english) { return Lang.extra(arabic, english); }

    static synchronized DownloadManager manager(Context context) {
        Context app = context.getApplicationContext();
        if (manager == null || owner != app) {
            owner = app;
            StandaloneDatabaseProvider database = new StandaloneDatabaseProvider(app);
            cache = new SimpleCache(new File(app.getFilesDir(), "offline_downloads"), new NoOpCacheEvictor(), database);
            // The guard refuses protected and live manifests with DownloadPolicy's messages.
            manager = new DownloadManager(app, database, cache,
                    () -> new DownloadGuardDataSource(StreamPlayback.dataSources(app).createDataSource()), Runnable::run);
            manager.addListener(new DownloadManager.Listener() {
                @Override public void onDownloadChanged(DownloadManager dm, Download d, Exception e) {
                    if (d.state == Download.STATE_FAILED && e != null)
                        Toast.makeText(app, localize("تعذر التحميل: ", "Download failed: ")
                                + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()), Toast.LENGTH_LONG).show();
                }
            });
        }
        return manager;
    }

    static void enqueue(Activity activity, Core.Item item) {
        enqueueEpisodes(activity, Collections.singletonList(item));
    }

    static void enqueueEpisodes(Activity activity, List<Core.Item> items) {
        List<Core.Item> allowed = new ArrayList<>();
        for (Core.Item item : items) if (item != null && DownloadPolicy.downloadable(item.kind)) allowed.add(item);
        if (allowed.isEmpty()) {
            message(activity, localize("يمكن تحميل الأفلام والحلقات فقط", "Only movies and episodes can be downloaded"));
            return;
        }
        RadioGroup choices = new RadioGroup(activity);
        choices.setPadding(Ui.dp(activity, 20), Ui.dp(activity, 8), Ui.dp(activity, 20), 0);
        int[] ids = {R.id.download_quality_best, R.id.download_quality_1080, R.id.download_quality_720};
        String[] labels = {localize("أفضل جودة متاحة", "Best available"), "1080p", "720p"};
        for (int i = 0; i < ids.length; i++) {
            RadioButton choice = new RadioButton(activity);
            choice.setId(ids[i]);
            choice.setText(labels[i]);
            choice.setTypeface(Ui.font(activity));
            choice.setTextColor(Ui.foregroundFor(activity));
            choices.addView(choice);
        }
        choices.check(R.id.download_quality_720);
        new Ui.DialogBuilder(activity).setTitle(localize("جودة التحميل", "Download quality")).setView(choices)
                .setPositiveButton(localize("تحميل", "Download"), (dialog, which) -> {
                    int checked = choices.getCheckedRadioButtonId();
                    start(activity, allowed, checked == R.id.download_quality_best ? Integer.MAX_VALUE
                            : checked == R.id.download_quality_1080 ? 1080 : 720);
                })
                .setNegativeButton(Lang.get("cancel"), null).show();
    }

    private static void start(Activity activity, List<Core.Item> items, int maxHeight) {
        App app = (App) activity.getApplication();
        String profile = profile(activity), scope = app.scope == null ? "" : app.scope;
        List<DownloadRequest> requests = new ArrayList<>();
        try {
            String account = app.account == null ? "" : Vault.keyOf(app.account);
            for (Core.Item item : items) {
                byte[] data = new DownloadMetadata(item, profile, scope, account, maxHeight).encrypted();
                String id = Core.hash(profile + "\n" + scope + "\n" + item.id).substring(0, 32);
                requests.add(new DownloadRequest.Builder(id, Uri.parse(item.url)).setData(data).build());
            }
        } catch (Exception failure) {
            message(activity, localize("تعذر بدء التحميل", "The download could not be started"));
            return;
        }
        DownloadManager downloads = manager(activity);
        for (DownloadRequest request : requests) downloads.addDownload(request);
        resume(activity);
        message(activity, localize("بدأ التحميل؛ تابعه من التحميلات.", "Download started; follow it in Downloads."));
    }

    /** Lifts a pause or a stop reason left by RalrevioDownloadService.onTimeout and runs the queue. */
    private static void resume(Context context) {
        DownloadManager downloads = manager(context);
        downloads.resumeDownloads();
        downloads.setStopReason(null, Download.STOP_REASON_NONE);
        DownloadService.startForeground(context, RalrevioDownloadService.class);
    }

    static void open(Activity activity) {
        List<String> ids = new ArrayList<>();
        List<DownloadMetadata> details = new ArrayList<>();
        for (Download download : stored(activity)) {
            try {
                DownloadMetadata metadata = DownloadMetadata.decrypt(download.request.data);
                if (!allowed(activity, metadata)) continue;
                ids.add(download.request.id);
                details.add(metadata);
            } catch (IOException unreadable) {
                // Metadata that can no longer be unlocked is left out; removeAll still deletes it.
            }
        }
        String title = localize("التحميلات", "Downloads");
        if (ids.isEmpty()) {
            new Ui.DialogBuilder(activity).setTitle(title).setMessage(localize("لا توجد تحميلات بعد", "No downloads yet"))
                    .setPositiveButton(Lang.get("close"), null).show();
            return;
        }
        String[] rows = new String[ids.size()];
        Runnable refresh = () -> {
            for (int i = 0; i < rows.length; i++)
                rows[i] = details.get(i).item.name + "\n" + state(stored(activity, ids.get(i)));
        };
        refresh.run();
        AlertDialog dialog = new Ui.DialogBuilder(activity).setTitle(title)
                .setItems(rows, (d, which) -> choose(activity, ids.get(which), details.get(which)))
                .setNegativeButton(Lang.get("close"), null).create();
        // The list adapter reads the rows array itself, so rewriting it shows the new progress.
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable tick = new Runnable() {
            @Override public void run() {
                if (!dialog.isShowing()) return;
                refresh.run();
                if (dialog.getListView().getAdapter() instanceof BaseAdapter)
                    ((BaseAdapter) dialog.getListView().getAdapter()).notifyDataSetChanged();
                handler.postDelayed(this, 1000);
            }
        };
        dialog.setOnDismissListener(d -> handler.removeCallbacks(tick));
        dialog.show();
        handler.postDelayed(tick, 1000);
    }

    private static void choose(Activity activity, String id, DownloadMetadata metadata) {
        Download download = stored(activity, id);
        if (download == null) return;
        Ui.DialogBuilder builder = new Ui.DialogBuilder(activity);
        builder.setTitle(metadata.item.name).setMessage(state(download));
        if (download.state == Download.STATE_COMPLETED)
            builder.setPositiveButton(Lang.get("play"), (d, which) -> activity.startActivity(
                    new Intent(activity, PlayerActivity.class).putExtra("offline_download_id", id)
                            .putExtra("offline_original_scope", metadata.scope)));
        else if (download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED)
            builder.setPositiveButton(Lang.get("retry"), (d, which) -> {
                manager(activity).addDownload(download.request);
                resume(activity);
                open(activity);
            });
        else if (download.state == Download.STATE_QUEUED)
            // A queue paused from the progress notification goes on from here.
            builder.setPositiveButton(localize("استئناف", "Resume"), (d, which) -> {
                resume(activity);
                open(activity);
            });
        builder.setNeutralButton(localize("حذف", "Remove"), (d, which) -> {
            manager(activity).removeDownload(id);
            open(activity);
        }).setNegativeButton(Lang.get("back"), (d, which) -> open(activity)).show();
    }

    private static String state(Download download) {
        if (download == null) return localize("حُذف", "Removed");
        switch (download.state) {
            case Download.STATE_COMPLETED: return localize("جاهز للمشاهدة دون إنترنت", "Ready offline");
            case Download.STATE_FAILED: return localize("تعذر التحميل", "Failed");
            case Download.STATE_STOPPED: return localize("متوقف", "Stopped");
            case Download.STATE_DOWNLOADING:
                float percent = download.getPercentDownloaded();
                return localize("جارٍ التحميل", "Downloading") + (percent < 0 ? "…" : String.format(Locale.ROOT, " %d%%", (int) percent));
            default: return localize("في الانتظار", "Waiting");
        }
    }

    static Core.Item completedItem(Context context, String id) throws Exception {
        return completed(context, id).item;
    }

    static MediaItem completedMediaItem(Context context, String id) throws Exception {
        return StreamPlayback.mediaItem(completed(context, id).item.url);
    }

    /** Reads only the download cache: each URI gets its own stored bytes, and anything not downloaded fails. */
    static DataSource.Factory playbackDataSource(Context context, String id) throws Exception {
        completed(context, id);
        return new CacheDataSource.Factory().setCache(cache);
    }

    static void removeAll(Context context) {
        manager(context).removeAllDownloads();
    }

    /** Throws unless the download is complete, on disk, and open to the active profile. */
    private static DownloadMetadata completed(Context context, String id) throws IOException {
        Download download = stored(context, id);
        if (download == null || download.state != Download.STATE_COMPLETED
                || cache.getCachedSpans(download.request.uri.toString()).isEmpty())
            throw new IOException("Download unavailable");
        DownloadMetadata metadata = DownloadMetadata.decrypt(download.request.data);
        if (!allowed(context, metadata)) throw new IOException("Download hidden or unavailable for this profile");
        return metadata;
    }

    /** Same profile, not hidden and not held back by the parental filter. */
    private static boolean allowed(Context context, DownloadMetadata metadata) {
        return metadata.profile.equals(profile(context)) && !ChannelPrefs.visible(
                ChannelPrefs.snapshot(context, metadata.scope), Collections.singletonList(metadata.item)).isEmpty();
    }

    private static String profile(Context context) {
        return context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("active_profile", "Default");
    }

    /** The downloads in the index, oldest first; none when it can't be read. */
    private static List<Download> stored(Context context) {
        List<Download> all = new ArrayList<>();
        try (DownloadCursor cursor = manager(context).getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) all.add(cursor.getDownload());
        } catch (IOException unreadable) {
            // An unreadable index shows as no downloads.
        }
        return all;
    }

    private static Download stored(Context context, String id) {
        try {
            return manager(context).getDownloadIndex().getDownload(id);
        } catch (IOException unreadable) {
            return null;
        }
    }

    private static void message(Activity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}
