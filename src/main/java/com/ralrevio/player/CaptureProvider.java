/*
 * Serves read-only access to saved captures through content URIs with two path segments, a folder
 * (movies or pictures) and a file name, which are the URIs that CaptureStore builds on devices
 * older than Q. openFile and query both go through resolve(), which checks the folder, the name
 * pattern and the canonical location before handing out the file. getType only looks at the first
 * segment, and every write operation throws.
 */
package com.ralrevio.player;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public final class CaptureProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Nothing is prepared here, because each call resolves its file from the context.
        return true;
    }

    /**
     * For example, movies/RALREVIO_clip_1.mp4 resolves, but movies/RALREVIO_clip.jpg fails because
     * the extension must match the folder.
     */
    private File resolve(Uri uri) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        // Exactly two segments are required, so nested paths such as movies/a/b are rejected here.
        if (getContext() == null || segments.size() != 2) throw new FileNotFoundException("Invalid capture");
        boolean movie = "movies".equals(segments.get(0));
        if (!movie && !"pictures".equals(segments.get(0))) throw new FileNotFoundException("Invalid capture folder");
        String name = segments.get(1);
        // Before the extension, only letters, digits, underscores and hyphens are allowed, so no
        // dot or separator can reach the path.
        if (!name.matches("RALREVIO_[A-Za-z0-9_-]+\\.(" + (movie ? "mp4" : "jpg") + ")")) {
            throw new FileNotFoundException("Invalid capture name");
        }
        String type = movie ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
        File root = getContext().getExternalFilesDir(type);
        // This falls back to internal storage the same way CaptureStore.create does, so both sides
        // agree on the folder.
        if (root == null) root = new File(getContext().getFilesDir(), type);
        root = new File(root, "RALREVIO");
        try {
            // Canonicalizing resolves symlinks, so a name that points outside the folder ends up
            // with a different parent and is rejected. The isFile check also rejects directories
            // and missing files.
            File candidate = new File(root, name).getCanonicalFile();
            if (!candidate.getParentFile().equals(root.getCanonicalFile()) || !candidate.isFile()) {
                throw new FileNotFoundException("Capture unavailable");
            }
            return candidate;
        } catch (IOException e) {
            throw new FileNotFoundException("Capture unavailable");
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted, and the mode is checked before the URI is resolved.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Returns a one-row cursor describing the capture, or null when resolve rejects the URI.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        try {
            File file = resolve(uri);
            // With no projection given, the cursor defaults to the display name and the size.
            if (projection == null) projection = new String[]{
                    android.provider.OpenableColumns.DISPLAY_NAME,
                    android.provider.OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(projection, 1);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; ++i) {
                // Columns other than these two are left null in the row.
                if (android.provider.OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = file.getName();
                else if (android.provider.OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        // The name is not validated here, so any URI that is not a two-segment movies path,
        // invalid ones included, is reported as image/jpeg.
        return uri.getPathSegments().size() == 2 && "movies".equals(uri.getPathSegments().get(0))
                ? "video/mp4" : "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("Read only"); }

    @Override
    public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException("Read only"); }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("Read only");
    }
}
