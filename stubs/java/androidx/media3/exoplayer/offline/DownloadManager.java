// Stand-in for androidx.media3.exoplayer.offline.DownloadManager, written for this project.
package androidx.media3.exoplayer.offline;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads each request's URI through the upstream DataSource.Factory, one at a time on a
 * background thread, into the file directory/&lt;request id&gt; (so an id must be a plain file
 * name). The index of requests, states and stop reasons is kept in directory/index.json, so
 * downloads outlive a restart; one that was running starts again from the beginning. Listeners
 * hear of each state change on the main looper.
 */
public final class DownloadManager {
    public interface Listener {
        default void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {}
    }

    private final File directory;
    private final DataSource.Factory upstreamFactory;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Download> downloads = new LinkedHashMap<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "download-manager");
        thread.setDaemon(true);
        return thread;
    });
    private boolean paused;
    private Task running;

    public DownloadManager(File directory, DataSource.Factory upstreamFactory) {
        this.directory = directory;
        this.upstreamFactory = upstreamFactory;
        directory.mkdirs();
        synchronized (this) {
            load();
            startNext();
        }
    }

    public void addListener(Listener listener) { listeners.add(listener); }

    public void removeListener(Listener listener) { listeners.remove(listener); }

    public synchronized Download getDownload(String id) { return downloads.get(id); }

    /** Every download in the index, in the order they were added. */
    public synchronized List<Download> getDownloads() { return new ArrayList<>(downloads.values()); }

    /** True when nothing is being downloaded. */
    public synchronized boolean isIdle() { return running == null; }

    /**
     * A new id is queued (stopped if it carries a stop reason). A queued, running or completed one
     * keeps its state and only takes the new request; a failed or stopped one starts over.
     */
    public synchronized void addDownload(DownloadRequest request) {
        Download known = downloads.get(request.id);
        if (known != null && (known.state == Download.STATE_QUEUED
                || known.state == Download.STATE_DOWNLOADING || known.state == Download.STATE_COMPLETED)) {
            downloads.put(request.id, new Download(request, known.state, known.stopReason,
                    known.contentLength, known.getBytesDownloaded()));
            save();
            return;
        }
        int stopReason = known == null ? Download.STOP_REASON_NONE : known.stopReason;
        change(new Download(request, stopReason == Download.STOP_REASON_NONE ? Download.STATE_QUEUED
                : Download.STATE_STOPPED, stopReason, C.LENGTH_UNSET, 0), null);
        startNext();
    }

    /** Forgets the download and deletes its file; a running one is abandoned. */
    public synchronized void removeDownload(String id) {
        cancel(id);
        downloads.remove(id);
        new File(directory, id).delete();
        new File(directory, id + ".part").delete();
        save();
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
            if (state == download.state && stopReason == download.stopReason) continue;
            boolean restarts = state == Download.STATE_QUEUED || state == Download.STATE_STOPPED;
            change(new Download(download.request, state, stopReason, download.contentLength,
                    restarts ? 0 : download.getBytesDownloaded()), null);
        }
        startNext();
    }

    /** Holds every download back (a running one goes back to the queue) until resumeDownloads. */
    public synchronized void pauseDownloads() {
        paused = true;
        if (running == null) return;
        Download download = downloads.get(running.id);
        cancel(running.id);
        change(new Download(download.request, Download.STATE_QUEUED, download.stopReason,
                download.contentLength, 0), null);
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
            running = new Task(download.request.id, download.request.uri);
            change(new Download(download.request, Download.STATE_DOWNLOADING, download.stopReason,
                    C.LENGTH_UNSET, 0), null);
            worker.execute(running);
            return;
        }
    }

    private void change(Download download, Exception finalException) {
        downloads.put(download.request.id, download);
        save();
        main.post(() -> {
            for (Listener listener : listeners) listener.onDownloadChanged(this, download, finalException);
        });
    }

    private synchronized void progress(Task task, long length, long done) {
        if (task.cancelled) return;
        Download download = downloads.get(task.id);
        downloads.put(task.id, new Download(download.request, Download.STATE_DOWNLOADING,
                download.stopReason, length, done));
    }

    private synchronized void finish(Task task, File part, long done, Exception failure) {
        if (task.cancelled) {
            part.delete();
            return;
        }
        running = null;
        Download download = downloads.get(task.id);
        if (failure == null && part.renameTo(new File(directory, task.id))) {
            change(new Download(download.request, Download.STATE_COMPLETED, download.stopReason, done, done), null);
        } else {
            part.delete();
            change(new Download(download.request, Download.STATE_FAILED, download.stopReason,
                    download.contentLength, download.getBytesDownloaded()),
                    failure != null ? failure : new IOException("Cannot store the download"));
        }
        startNext();
    }

    private final class Task implements Runnable {
        final String id;
        final Uri uri;
        volatile boolean cancelled;

        Task(String id, Uri uri) {
            this.id = id;
            this.uri = uri;
        }

        @Override public void run() {
            File part = new File(directory, id + ".part");
            DataSource source = null;
            long done = 0;
            Exception failure = null;
            try (OutputStream out = new FileOutputStream(part)) {
                source = upstreamFactory.createDataSource();
                long length = source.open(new DataSpec(uri));
                progress(this, length, 0);
                byte[] buffer = new byte[64 * 1024];
                int read;
                while (!cancelled && (read = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                    out.write(buffer, 0, read);
                    done += read;
                    progress(this, length, done);
                }
            } catch (Exception e) {
                failure = e;
            } finally {
                try {
                    if (source != null) source.close();
                } catch (IOException ignored) {
                }
            }
            finish(this, part, done, failure);
        }
    }

    private void load() {
        File index = new File(directory, "index.json");
        if (!index.isFile()) return;
        try {
            JSONArray entries = new JSONArray(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                DownloadRequest request = new DownloadRequest.Builder(entry.getString("id"),
                        Uri.parse(entry.getString("uri")))
                        .setData(Base64.decode(entry.getString("data"), Base64.NO_WRAP)).build();
                int state = entry.getInt("state");
                // A download cut off by the end of the process starts over.
                if (state == Download.STATE_DOWNLOADING) state = Download.STATE_QUEUED;
                long bytes = state == Download.STATE_QUEUED ? 0 : entry.getLong("bytes");
                downloads.put(request.id, new Download(request, state, entry.getInt("stopReason"),
                        entry.getLong("length"), bytes));
            }
        } catch (Exception unreadable) {
            // An unreadable index leaves the manager empty; the next change writes a new one.
        }
    }

    private void save() {
        try {
            JSONArray entries = new JSONArray();
            for (Download download : downloads.values()) {
                entries.put(new JSONObject().put("id", download.request.id)
                        .put("uri", download.request.uri.toString())
                        .put("data", Base64.encodeToString(download.request.data, Base64.NO_WRAP))
                        .put("state", download.state).put("stopReason", download.stopReason)
                        .put("length", download.contentLength).put("bytes", download.getBytesDownloaded()));
            }
            File temporary = new File(directory, "index.json.tmp");
            Files.write(temporary.toPath(), entries.toString().getBytes(StandardCharsets.UTF_8));
            if (!temporary.renameTo(new File(directory, "index.json"))) throw new IOException("index not saved");
        } catch (Exception unwritable) {
            // The downloads go on from memory; the index is written again at the next change.
        }
    }
}
