// Stand-in for androidx.core.content.FileProvider, written for this project.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves files read-only as content://<authority>/<name>/<relative path>, for the roots that the
 * provider's meta-data android.support.FILE_PROVIDER_PATHS declares
 * (<paths><cache-path name=".." path=".."/>...</paths>).
 */
public class FileProvider extends ContentProvider {
    private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";
    private static final Map<String, Map<String, File>> ROOTS_BY_AUTHORITY = new HashMap<>();

    private Map<String, File> roots;

    public static Uri getUriForFile(Context context, String authority, File file) {
        Map<String, File> roots = roots(context, authority);
        String path;
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        Map.Entry<String, File> best = null;
        for (Map.Entry<String, File> root : roots.entrySet()) {
            String rootPath = root.getValue().getPath();
            if ((path.equals(rootPath) || path.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/"))
                    && (best == null || rootPath.length() > best.getValue().getPath().length())) best = root;
        }
        if (best == null) throw new IllegalArgumentException("Failed to find configured root that contains " + path);
        String rootPath = best.getValue().getPath();
        String relative = path.substring(Math.min(path.length(), rootPath.endsWith("/") ? rootPath.length() : rootPath.length() + 1));
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(best.getKey()) + "/" + Uri.encode(relative, "/")).build();
    }

    private static synchronized Map<String, File> roots(Context context, String authority) {
        Map<String, File> roots = ROOTS_BY_AUTHORITY.get(authority);
        if (roots == null) {
            ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
            if (info == null) throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
            try {
                roots = parseRoots(context, info);
            } catch (Exception e) {
                throw new IllegalArgumentException("Failed to parse " + META_DATA_FILE_PROVIDER_PATHS + " meta-data", e);
            }
            ROOTS_BY_AUTHORITY.put(authority, roots);
        }
        return roots;
    }

    private static Map<String, File> parseRoots(Context context, ProviderInfo info) throws Exception {
        XmlResourceParser parser = info.loadXmlMetaData(context.getPackageManager(), META_DATA_FILE_PROVIDER_PATHS);
        if (parser == null) throw new IllegalArgumentException("Missing " + META_DATA_FILE_PROVIDER_PATHS + " meta-data");
        Map<String, File> roots = new HashMap<>();
        for (int type; (type = parser.next()) != XmlPullParser.END_DOCUMENT; ) {
            if (type != XmlPullParser.START_TAG) continue;
            String name = parser.getAttributeValue(null, "name");
            String path = parser.getAttributeValue(null, "path");
            File base;
            switch (parser.getName()) {
                case "root-path": base = new File("/"); break;
                case "files-path": base = context.getFilesDir(); break;
                case "cache-path": base = context.getCacheDir(); break;
                case "external-path": base = android.os.Environment.getExternalStorageDirectory(); break;
                case "external-files-path": base = context.getExternalFilesDir(null); break;
                case "external-cache-path": base = context.getExternalCacheDir(); break;
                // An external-media-path entry, which the library's FileProvider maps to an
                // external media directory, gives no root in this stub.
                default: base = null;
            }
            if (base != null && name != null && !name.isEmpty())
                roots.put(name, (path == null ? base : new File(base, path)).getCanonicalFile());
        }
        parser.close();
        return roots;
    }

    @Override public boolean onCreate() { return true; }

    @Override public void attachInfo(Context context, ProviderInfo info) {
        // The library's FileProvider throws a SecurityException here when the provider is exported
        // or does not grant URI permissions; this stub checks neither.
        super.attachInfo(context, info);
        roots = roots(context, info.authority.split(";")[0]);
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        String path = uri.getEncodedPath();
        int slash = path == null ? -1 : path.indexOf('/', 1);
        File root = slash < 0 ? null : roots.get(Uri.decode(path.substring(1, slash)));
        if (root == null) throw new IllegalArgumentException("Unable to find configured root for " + uri);
        try {
            File file = new File(root, Uri.decode(path.substring(slash + 1))).getCanonicalFile();
            if (!file.getPath().startsWith(root.getPath() + "/") && !file.equals(root))
                throw new SecurityException("Resolved path jumped beyond configured root");
            return file;
        } catch (IOException e) {
            throw new FileNotFoundException("Failed to resolve canonical path for " + uri);
        }
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = fileFor(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override public String getType(Uri uri) {
        try {
            String name = fileFor(uri).getName();
            int dot = name.lastIndexOf('.');
            String type = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
            return type != null ? type : "application/octet-stream";
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /** Read-only: any mode other than "r" is refused. */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The library's FileProvider also opens files for writing, in modes such as "w" or "rw";
        // this stub refuses every mode but "r".
        if (!"r".equals(mode)) throw new SecurityException("Read-only provider: mode " + mode);
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The library's FileProvider deletes the file and returns 1, or 0 when deletion fails;
        // this stub always throws.
        throw new UnsupportedOperationException("Read-only provider");
    }
}
