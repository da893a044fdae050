/*
 * Creates a destination for a new photo or video and later publishes or discards it. On Q and
 * later it inserts a pending MediaStore row and opens it read-write. On older versions it creates
 * a file in app-specific storage and builds a content URI that CaptureProvider serves. Callers
 * write through Output.stream(), then call commit() or abort(), and the finished flag makes
 * whichever runs first the only effective one.
 */
package com.ralrevio.player;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

final class CaptureStore {
    /**
     * On Q and later, file is null and uri is a MediaStore row; otherwise file is set and uri
     * points at CaptureProvider.
     */
    static final class Output {
        final Context context;
        final Uri uri;
        final ParcelFileDescriptor descriptor;
        final File file;
        final String mime;
        /**
         * Holds the relative MediaStore path on Q and later, and the absolute file path otherwise.
         */
        final String location;
        /**
         * Set only when commit succeeds or abort runs; after that, both methods return
         * immediately.
         */
        private boolean finished;

        Output(Context context, Uri uri, ParcelFileDescriptor descriptor, File file, String mime, String location) {
            this.context = context;
            this.uri = uri;
            this.descriptor = descriptor;
            this.file = file;
            this.mime = mime;
            this.location = location;
        }

        OutputStream stream() throws IOException {
            // A file-backed output writes through its own truncating stream instead of the held
            // descriptor.
            if (file != null) return new FileOutputStream(file);
            // The descriptor is duplicated, so closing the returned stream leaves the held
            // descriptor open for commit's getStatSize.
            return new ParcelFileDescriptor.AutoCloseOutputStream(
                    ParcelFileDescriptor.dup(descriptor.getFileDescriptor()));
        }

        synchronized void commit() throws IOException {
            if (finished) return;
            // The size is read while the descriptor is still open. An empty capture throws with
            // finished still false, so a later abort can still delete it.
            long length = file != null ? file.length() : descriptor.getStatSize();
            if (length <= 0) throw new IOException("Empty capture");
            descriptor.close();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues update = new ContentValues();
                // Clearing IS_PENDING publishes the row. If no row is updated, an exception is
                // thrown and finished stays false.
                update.put(MediaStore.MediaColumns.IS_PENDING, 0);
                if (context.getContentResolver().update(uri, update, null, null) < 1) {
                    throw new IOException("Capture was not published");
                }
            } else if (file != null) {
                // Registers the file with the media scanner without waiting, since the callback is
                // null.
                MediaScannerConnection.scanFile(context,
                        new String[]{file.getAbsolutePath()}, new String[]{mime}, null);
            }
            finished = true;
        }

        synchronized void abort() {
            if (finished) return;
            // The flag is set first, so a later commit or abort does nothing even if the cleanup
            // below fails.
            finished = true;
            try { descriptor.close(); } catch (IOException ignored) {}
            if (file == null) {
                try { context.getContentResolver().delete(uri, null, null); }
                catch (RuntimeException ignored) {}
            } else {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }

    /**
     * The name is RALREVIO_, a yyyyMMdd_HHmmss timestamp, an underscore, and the first eight hex
     * characters of a random UUID (stopping before its first hyphen), so captures taken in the
     * same second still differ and the name fits CaptureProvider's pattern.
     */
    static Output create(Context context, boolean video) throws IOException {
        // The application context is kept, because the Output can outlive the caller.
        Context app = context.getApplicationContext();
        String name = "RALREVIO_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())
                + "_" + UUID.randomUUID().toString().substring(0, 8) + (video ? ".mp4" : ".jpg");
        String type = video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
        String mime = video ? "video/mp4" : "image/jpeg";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, type + "/RALREVIO");
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            // An unpublished pending entry expires after a day.
            values.put(MediaStore.MediaColumns.DATE_EXPIRES, System.currentTimeMillis() / 1000L + 24 * 3600L);
            Uri collection = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Uri uri = app.getContentResolver().insert(collection, values);
            if (uri == null) throw new IOException("MediaStore insert failed");
            try {
                ParcelFileDescriptor descriptor = app.getContentResolver().openFileDescriptor(uri, "rw");
                if (descriptor == null) throw new IOException("Capture file unavailable");
                return new Output(app, uri, descriptor, null, mime, type + "/RALREVIO");
            } catch (IOException | RuntimeException failure) {
                // The inserted row is removed so that no pending entry is left behind, and the
                // original failure is then rethrown.
                try { app.getContentResolver().delete(uri, null, null); } catch (RuntimeException ignored) {}
                throw failure;
            }
        }
        File directory = app.getExternalFilesDir(type);
        // Uses the same fallback to internal storage as CaptureProvider.resolve.
        File folder = new File(directory != null ? directory : new File(app.getFilesDir(), type), "RALREVIO");
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Capture folder unavailable");
        File output = new File(folder, name);
        // Opening with MODE_CREATE creates the file, so commit can read its length through the
        // descriptor.
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(output,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE);
        Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(app.getPackageName() + ".captures").appendPath(video ? "movies" : "pictures")
                .appendPath(name).build();
        return new Output(app, uri, descriptor, output, mime, output.getAbsolutePath());
    }

    private CaptureStore() {}
}
