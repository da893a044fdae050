// Stand-in for androidx.media3.exoplayer.offline.DownloadManager, written for this project.
package androidx.media3.exoplayer.offline;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.database.DatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheSpan;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Downloads one request at a time, on a thread of its own, into the cache through the upstream
 * DataSource.Factory: the request's URI and, where that is an HLS playlist (#EXTM3U), every URI it
 * lists (variant playlists, then their segments), each under its own URI as the cache key. What
 * the cache holds already is not fetched again. Progress counts bytes for a single resource and
 * resources for a playlist. The downloads are kept in a DefaultDownloadIndex in the database, so
 * they outlive a restart; one that was running is queued again. Listeners hear of each change on
 * the main looper. The executor that media3 spreads a download's parts over is not used: the parts
 * are fetched one after another.
 */
public final class DownloadManager {
    public interface Listener {
        default void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {}
    }

    private static final int MAX_PLAYLIST_BYTES = 4 * 1024 * 1024;
    private final Cache cache;
    private final DataSource.Factory upstreamFactory;
    private final DefaultDownloadIndex index;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Download> downloads = new LinkedHashMap<>();
    private boolean paused;
    private Task running;
    private long indexedAt;

    public DownloadManager(Context context, DatabaseProvider databaseProvider, Cache cache,
                           DataSource.Factory upstreamFactory, Executor executor) {
        this.cache = cache;
        this.upstreamFactory = upstreamFactory;
        index = new DefaultDownloadIndex(databaseProvider);
        try (DownloadCursor stored = index.getDownloads()) {
            while (stored.moveToNext()) {
                Download download = stored.getDownload();
                downloads.put(download.request.id, download.state == Download.STATE_DOWNLOADING
                        ? with(download, Download.STATE_QUEUED, download.stopReason) : download);
            }
        } catch (IOException unreadable) {
            // An unreadable index leaves the manager empty.
        }
        synchronized (this) {
            startNext();
        }
    }

    public void addListener(Listener listener) { listeners.add(listener); }

    public void removeListener(Listener listener) { listeners.remove(listener); }

    public DownloadIndex getDownloadIndex() { return index; }

    /** The downloads that are neither completed nor failed. */
    public synchronized List<Download> getCurrentDownloads() {
        List<Download> current = new ArrayList<>();
        for (Download download : downloads.values())
            if (download.state != Download.STATE_COMPLETED && download.state != Download.STATE_FAILED) current.add(download);
        return current;
    }

    /** True when nothing is being downloaded. */
    public synchronized boolean isIdle() { return running == null; }

    /** Queues the request; a download with its id starts over with it, and its stop reason is cleared. */
    public synchronized void addDownload(DownloadRequest request) {
        cancel(request.id);
        change(new Download(request, Download.STATE_QUEUED, System.currentTimeMillis(), C.LENGTH_UNSET,
                Download.STOP_REASON_NONE, 0, C.PERCENTAGE_UNSET), null);
        startNext();
    }

    /** Forgets the download and removes what it cached; a running one is abandoned. */
    public synchronized void removeDownload(String id) {
        Download download = downloads.remove(id);
        if (download == null) return;
        cancel(id);
        List<Uri> parts = new ArrayList<>();
        parts.add(download.request.uri);
        for (int i = 0; i < parts.size(); i++) {
            String key = parts.get(i).toString();
            NavigableSet<CacheSpan> cached = cache.getCachedSpans(key);
            try {
                if (!cached.isEmpty()) parts.addAll(listed(parts.get(i), cached.first().file));
            } catch (IOException unreadable) {
                // What an unreadable playlist lists stays in the cache.
            }
            cache.removeResource(key);
        }
        try {
            index.removeDownload(id);
        } catch (IOException unwritable) {
            // The index keeps it; it is forgotten here all the same.
        }
        startNext();
    }

    public synchronized void removeAllDownloads() {
        for (String id : new ArrayList<>(downloads.keySet())) removeDownload(id);
    }

    /**
     * Sets the stop reason of one download, or of all when id is null. A non-zero reason stops a
     * queued or running download; STOP_REASON_NONE queues a stopped one again.
     */
    public synchronized void setStopReason(String id, int stopReason) {
        for (Download download : new ArrayList<>(downloads.values())) {
            if (id != null && !id.equals(download.request.id)) continue;
            int state = download.state;
            if (stopReason != Download.STOP_REASON_NONE
                    && (state == Download.STATE_QUEUED || state == Download.STATE_DOWNLOADING)) {
                cancel(download.request.id);
                state = Download.STATE_STOPPED;
            } else if (stopReason == Download.STOP_REASON_NONE && state == Download.STATE_STOPPED) {
                state = Download.STATE_QUEUED;
            }
            if (state != download.state || stopReason != download.stopReason) change(with(download, state, stopReason), null);
        }
        startNext();
    }

    /** Holds every download back (a running one goes back to the queue) until resumeDownloads. */
    public synchronized void pauseDownloads() {
        paused = true;
        if (running == null) return;
        Download download = downloads.get(running.id);
        cancel(running.id);
        change(with(download, Download.STATE_QUEUED, download.stopReason), null);
    }

    public synchronized void resumeDownloads() {
        paused = false;
        startNext();
    }

    private void cancel(String id) {
        if (running != null && running.id.equals(id)) {
            running.cancelled = true;
            running = null;
        }
    }

    private void startNext() {
        if (running != null || paused) return;
        for (Download download : downloads.values()) {
            if (download.state != Download.STATE_QUEUED) continue;
            change(with(download, Download.STATE_DOWNLOADING, download.stopReason), null);
            running = new Task(download.request.id, download.request.uri);
            running.start();
            return;
        }
    }

    private static Download with(Download download, int state, int stopReason) {
        return new Download(download.request, state, download.startTimeMs, download.contentLength, stopReason,
                download.getBytesDownloaded(), download.getPercentDownloaded());
    }

    private void change(Download download, Exception finalException) {
        downloads.put(download.request.id, download);
        store(download);
        main.post(() -> {
            for (Listener listener : listeners) listener.onDownloadChanged(this, download, finalException);
        });
    }

    private void store(Download download) {
        try {
            index.putDownload(download);
            indexedAt = System.currentTimeMillis();
        } catch (IOException unwritable) {
            // The download goes on from memory; the index is written again at the next change.
        }
    }

    /** Progress is written to the index at most once a second. */
    private synchronized void progress(Task task, long contentLength, long bytes, float percent) {
        if (task.cancelled) return;
        Download download = downloads.get(task.id);
        download = new Download(download.request, Download.STATE_DOWNLOADING, download.startTimeMs, contentLength,
                download.stopReason, bytes, percent);
        downloads.put(task.id, download);
        if (System.currentTimeMillis() - indexedAt >= 1000) store(download);
    }

    private synchronized void finish(Task task, long bytes, Exception failure) {
        if (task.cancelled) return;
        running = null;
        Download download = downloads.get(task.id);
        change(failure == null
                ? new Download(download.request, Download.STATE_COMPLETED, download.startTimeMs, bytes,
                download.stopReason, bytes, 100f)
                : with(download, Download.STATE_FAILED, download.stopReason), failure);
        startNext();
    }

    /** The URIs that an HLS playlist in this file lists, resolved against its own URI; none for other content. */
    private static List<Uri> listed(Uri uri, File file) throws IOException {
        List<Uri> parts = new ArrayList<>();
        if (file.length() > MAX_PLAYLIST_BYTES) return parts;
        // The first bytes tell a playlist from media, so a segment is not read again whole.
        byte[] head = new byte[64];
        int length;
        try (InputStream in = new FileInputStream(file)) {
            length = in.readNBytes(head, 0, head.length);
        }
        if (!new String(head, 0, length, StandardCharsets.UTF_8).replace("\uFEFF", "").startsWith("#EXTM3U")) return parts;
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("\uFEFF", "");
        try {
            URI base = URI.create(uri.toString());
            for (String line : text.split("\r?\n"))
                if (!line.trim().isEmpty() && !line.trim().startsWith("#"))
                    parts.add(Uri.parse(base.resolve(line.trim()).toString()));
        } catch (IllegalArgumentException malformed) {
            throw new IOException("Cannot resolve the playlist's entries: " + uri, malformed);
        }
        return parts;
    }

    private final class Task extends Thread {
        final String id;
        final Uri uri;
        volatile boolean cancelled;

        Task(String id, Uri uri) {
            super("download-manager");
            setDaemon(true);
            this.id = id;
            this.uri = uri;
        }

        @Override public void run() {
            List<Uri> parts = new ArrayList<>();
            parts.add(uri);
            long bytes = 0;
            Exception failure = null;
            try {
                for (int i = 0; i < parts.size() && !cancelled; i++) {
                    File file = fetch(parts.get(i), bytes, parts.size() == 1);
                    if (file == null) break;
                    bytes += file.length();
                    parts.addAll(listed(parts.get(i), file));
                    progress(this, parts.size() == 1 ? bytes : C.LENGTH_UNSET, bytes, (i + 1) * 100f / parts.size());
                }
            } catch (Exception e) {
                failure = e;
            }
            finish(this, bytes, failure);
        }

        /** The part's file in the cache, fetched first unless the cache has it; null once cancelled. */
        private File fetch(Uri part, long before, boolean countBytes) throws IOException {
            String key = part.toString();
            NavigableSet<CacheSpan> cached = cache.getCachedSpans(key);
            if (!cached.isEmpty()) return cached.first().file;
            DataSource source = upstreamFactory.createDataSource();
            File file = null;
            try {
                long length = source.open(new DataSpec(part));
                file = cache.startFile(key, 0, length);
                long done = 0;
                try (OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while (!cancelled && (read = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                        out.write(buffer, 0, read);
                        done += read;
                        if (countBytes) progress(this, length, before + done,
                                length > 0 ? done * 100f / length : C.PERCENTAGE_UNSET);
                    }
                }
                // Committed under the manager's lock, so a removal never leaves a part behind.
                synchronized (DownloadManager.this) {
                    if (cancelled) return null;
                    cache.commitFile(file, done);
                    file = null;
                }
                return cache.getCachedSpans(key).first().file;
            } finally {
                if (file != null) file.delete();
                source.close();
            }
        }
    }
}
