/*
 * Loads artwork URLs into image views. A load shows a placeholder, then tries the memory cache,
 * then joins a fetch already running for the same URL, and otherwise queues a job on a two-thread
 * pool. That job reuses a recent disk copy or downloads it over HTTP with manually followed
 * redirects, then downsamples it. Results reach views on the main thread, and only views whose tag
 * still equals the URL. A generation counter that clear increments marks in-flight work as stale,
 * so its results are neither cached nor shown. Failures block retries of that URL for 30 seconds.
 */
package com.ralrevio.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Loads artwork into image views through bounded memory and disk caches. */
public final class Images {

    /**
     * The memory cache is bounded by bitmap bytes (6 MiB), not by entry count. A 480×480 ARGB_8888
     * bitmap takes 921,600 bytes, so about six of that size fit.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(6 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * Maps each URL to the time in milliseconds before which it is not retried, keeping at most
     * 256 entries.
     */
    private static final LruCache<String, Long> failed = new LruCache<>(256);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each request captures this value at creation, and a mismatch later means clear has run and
     * the work is stale.
     */
    private static final AtomicInteger generation = new AtomicInteger();
    /**
     * Holds one entry per URL being fetched, gathering every view that wants the same result.
     */
    private static final ConcurrentHashMap<String, Pending> pending = new ConcurrentHashMap<>();
    /**
     * Records every cache directory used, so that clear can empty each one.
     */
    private static final Set<File> directories = ConcurrentHashMap.newKeySet();
    /**
     * The pool has two fixed threads and 48 queue slots. When both are full, AbortPolicy throws
     * RejectedExecutionException, which both callers catch.
     */
    private static final ThreadPoolExecutor pool = new ThreadPoolExecutor(
            2, 2, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(48), runnable -> {
        Thread thread = new Thread(runnable, "ralrevio-artwork");
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    }, new ThreadPoolExecutor.AbortPolicy());

    private Images() {}

    public static void clear() {
        // Incrementing first lets running jobs notice staleness at their next generation check.
        generation.incrementAndGet();
        cache.evictAll();
        failed.evictAll();
        // Jobs that are queued but not started are dropped, and their pending entries go too, so
        // later loads submit fresh requests.
        pool.getQueue().clear();
        pending.clear();
        try {
            // File deletion runs on a pool thread rather than the caller's, and it also removes
            // any temporary download files.
            pool.execute(() -> {
                for (File directory : directories) {
                    File[] files = directory.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            //noinspection ResultOfMethodCallIgnored
                            file.delete();
                        }
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
            // The new generation is already protecting callbacks against stale work.
        }
    }

    public static void load(ImageView view, String rawUrl, String scaleMode) {
        // The tag is set before any early return, so a late result for an earlier URL fails the
        // tag check. Null and blank URLs become "" and get only the placeholder.
        String url = rawUrl == null ? "" : rawUrl.trim();
        view.setTag(url);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImageDrawable(new Artwork(scaleMode));
        if (url.isEmpty()) {
            return;
        }
        Long retryAfter = failed.get(url);
        // A recent failure blocks retries. A failure at time t makes loads at t+10 s return the
        // placeholder, while a load at t+31 s tries again.
        if (retryAfter != null && retryAfter > System.currentTimeMillis()) {
            return;
        }
        Bitmap cached = cache.get(url);
        if (cached != null) {
            show(view, cached, scaleMode);
            return;
        }
        // This is the fast path. The putIfAbsent below settles races where two callers both miss
        // here.
        Pending existing = pending.get(url);
        if (existing != null) {
            existing.add(view);
            return;
        }
        Pending created = new Pending(generation.get());
        created.add(view);
        // A caller that loses the race adds its view to the winning request and discards its own.
        if ((existing = pending.putIfAbsent(url, created)) != null) {
            existing.add(view);
            return;
        }
        // The job holds the application context, not the view's, so it does not keep the activity
        // alive.
        Context app = view.getContext().getApplicationContext();
        try {
            pool.execute(() -> {
                Bitmap decoded = null;
                try {
                    File dir = new File(app.getCacheDir(), "artwork-v2");
                    directories.add(dir);
                    decoded = readArtwork(url, dir, created.generation);
                } catch (Exception ignored) {
                    // A failed fetch leaves the placeholder artwork in place.
                }
                // Only current-generation results touch the caches. A null result or any exception
                // stores a retry time 30 s ahead.
                if (created.generation == generation.get()) {
                    if (decoded != null) {
                        cache.put(url, decoded);
                    } else {
                        failed.put(url, System.currentTimeMillis() + 30_000);
                    }
                }
                // The two-argument remove deletes only this request's entry, never a newer one for
                // the same URL created after clear.
                pending.remove(url, created);
                Bitmap result = decoded;
                mainHandler.post(() -> {
                    // The generation is checked again on the main thread, because clear may run
                    // between the post and its execution.
                    if (created.generation != generation.get() || result == null) {
                        return;
                    }
                    for (WeakReference<ImageView> reference : created.listeners()) {
                        ImageView target = reference.get();
                        // Views recycled for another URL in the meantime are skipped.
                        if (target != null && url.equals(target.getTag())) {
                            show(target, result, scaleMode);
                        }
                    }
                });
            });
        } catch (RejectedExecutionException ignored) {
            // When the queue is full, the entry is removed so the next load for this URL can
            // resubmit. Waiting views keep the placeholder.
            pending.remove(url, created);
        }
    }

    private static void show(ImageView view, Bitmap bitmap, String mode) {
        // "live" shows the whole image letterboxed; every other mode crops to fill the view.
        view.setScaleType("live".equals(mode)
                ? ImageView.ScaleType.FIT_CENTER
                : ImageView.ScaleType.CENTER_CROP);
        view.setImageBitmap(bitmap);
    }

    private static Bitmap readArtwork(String url, File cacheDir, int requestGeneration) throws Exception {
        // Any unsuccessful path returns null. The generation is checked before the disk, on every
        // redirect hop and after every buffer read.
        if (requestGeneration != generation.get()) {
            return null;
        }
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            return null;
        }
        // A cache file named from the URL's hash is reused without network access while it is
        // under 12 hours old. A copy that no longer decodes is deleted and fetched again.
        File file = new File(cacheDir, Core.hash(url) + ".img");
        if (file.isFile() && System.currentTimeMillis() - file.lastModified() < 12L * 60 * 60 * 1000) {
            Bitmap bitmap = decode(file);
            if (bitmap != null) {
                return bitmap;
            }
            file.delete();
        }
        HttpURLConnection connection = null;
        File temporary = null;
        try {
            URI uri = Core.url(url);
            // At most five requests are made. If every one is a redirect, the method returns null.
            for (int redirect = 0; redirect < 5; redirect++) {
                if (requestGeneration != generation.get()) {
                    return null;
                }
                connection = (HttpURLConnection) uri.toURL().openConnection();
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(6000);
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("User-Agent", "RALREVIO/3.7.0");
                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    String location = connection.getHeaderField("Location");
                    connection.disconnect();
                    connection = null;
                    if (location == null) return null;
                    // A relative Location value is resolved against the current URI before the
                    // next hop.
                    uri = Core.url(uri.resolve(location).toString());
                    continue;
                }
                // Non-200 responses and declared lengths over 5 MiB are rejected. An unknown
                // length of -1 passes here and is limited while streaming.
                if (status != HttpURLConnection.HTTP_OK
                        || connection.getContentLengthLong() > 5L * 1024 * 1024) {
                    return null;
                }
                // The temporary file sits in the cache directory itself, so the rename below stays
                // within one directory.
                temporary = File.createTempFile("art-", ".tmp", cacheDir);
                long total = 0;
                try (InputStream input = connection.getInputStream();
                     OutputStream output = new BufferedOutputStream(new FileOutputStream(temporary))) {
                    byte[] buffer = new byte[16 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        if (requestGeneration != generation.get()) {
                            return null;
                        }
                        total += read;
                        // The body is cut off beyond 5,242,880 bytes actually read. The finally
                        // block deletes the partial temporary file.
                        if (total > 5L * 1024 * 1024) {
                            return null;
                        }
                        output.write(buffer, 0, read);
                    }
                }
                Bitmap bitmap = decode(temporary);
                if (bitmap == null) {
                    return null;
                }
                // A stale request still returns its bitmap but writes nothing to disk, and its
                // caller discards it anyway.
                if (requestGeneration == generation.get()) {
                    // If the rename fails, the temporary copy is deleted and the bitmap is still
                    // returned. After a successful rename, the delete in finally finds no file.
                    if (!temporary.renameTo(file)) {
                        //noinspection ResultOfMethodCallIgnored
                        temporary.delete();
                    }
                    prune(cacheDir);
                }
                return bitmap;
            }
            return null;
        } finally {
            if (connection != null) connection.disconnect();
            if (temporary != null) {
                //noinspection ResultOfMethodCallIgnored
                temporary.delete();
            }
        }
    }

    /**
     * The first pass reads only the dimensions. Data that is not an image yields sizes below 1 and
     * returns null.
     */
    private static Bitmap decode(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        int largest = Math.max(bounds.outWidth, bounds.outHeight);
        // The sample size doubles until the largest side divided by it is at most 480. For a 2000
        // px side: 2000 gives 2, 1000 gives 4, 500 gives 8, and 250 stops, so about 250 px are
        // decoded.
        while (largest / options.inSampleSize > 480) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    /**
     * The oldest files by modification time are deleted until the total is at most 20 MiB and the
     * count at most 96. A failed delete leaves both totals unchanged, so the loop moves on to the
     * next file.
     */
    private static void prune(File dir) {
        File[] files = dir.listFiles((parent, name) -> name.endsWith(".img"));
        if (files == null) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = 0;
        for (File file : files) total += file.length();
        int count = files.length;
        for (File file : files) {
            if (total <= 20L * 1024 * 1024 && count <= 96) break;
            long length = file.length();
            if (file.delete()) {
                total -= length;
                count--;
            }
        }
    }

    /**
     * Holds the views waiting on one URL's fetch, together with the generation current when the
     * fetch was created.
     */
    private static final class Pending {
        final int generation;
        final List<WeakReference<ImageView>> views = new ArrayList<>();
        Pending(int generation) { this.generation = generation; }
        /**
         * Weak references keep views collectable while a fetch runs, and cleared ones are dropped
         * here. A view already listed is ignored, and past 32 entries further views are silently
         * left unnotified.
         */
        synchronized void add(ImageView view) {
            Iterator<WeakReference<ImageView>> iterator = views.iterator();
            while (iterator.hasNext()) {
                ImageView current = iterator.next().get();
                if (current == null) {
                    iterator.remove();
                } else if (current == view) {
                    return;
                }
            }
            if (views.size() < 32) views.add(new WeakReference<>(view));
        }
        synchronized List<WeakReference<ImageView>> listeners() {
            // Returns a copy, so the main thread iterates without holding the lock while add may
            // still run.
            return new ArrayList<>(views);
        }
    }
}
