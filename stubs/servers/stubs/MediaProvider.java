/*
 * Stand-in for the device's MediaStore provider (authority "media"), which Robolectric does not have: CaptureStore
 * inserts a pending row, writes it through openFile, publishes it with update (IS_PENDING 0) or deletes it. Each row
 * is a file under the app's cache folder; rows keep the values they were given. A test registers it with
 * Robolectric.setupContentProvider(MediaProvider.class, "media").
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MediaProvider extends ContentProvider {
  private final Map<Uri, ContentValues> rows = new ConcurrentHashMap<>();
  private long next;

  @Override public boolean onCreate() { return true; }

  @Override public synchronized Uri insert(Uri collection, ContentValues values) {
    Uri row = ContentUris.withAppendedId(collection, ++next); rows.put(row, new ContentValues(values)); return row;
  }

  /** The row's bytes. */
  public File file(Uri row) { return new File(getContext().getCacheDir(), "media-" + row.getPathSegments().get(1) + "-" + ContentUris.parseId(row)); }

  @Override public ParcelFileDescriptor openFile(Uri row, String mode) throws FileNotFoundException {
    if (!rows.containsKey(row)) throw new FileNotFoundException(row.toString());
    return ParcelFileDescriptor.open(file(row), ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
  }

  @Override public int update(Uri row, ContentValues values, String where, String[] args) {
    ContentValues old = rows.get(row); if (old == null) return 0; old.putAll(values); return 1;
  }

  @Override public int delete(Uri row, String where, String[] args) { file(row).delete(); return rows.remove(row) == null ? 0 : 1; }

  @Override public String getType(Uri row) { ContentValues v = rows.get(row); return v == null ? null : v.getAsString(MediaStore.MediaColumns.MIME_TYPE); }

  /** The values a row holds now, or null once deleted. */
  public ContentValues row(Uri row) { return rows.get(row); }

  @Override public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) { return null; }
}
