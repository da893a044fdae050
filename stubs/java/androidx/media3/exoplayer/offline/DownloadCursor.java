// Stand-in for androidx.media3.exoplayer.offline.DownloadCursor, written for this project.
package androidx.media3.exoplayer.offline;

import java.io.Closeable;

/** Walks a query's downloads: moveToNext, then getDownload; close when done. */
public interface DownloadCursor extends Closeable {
    Download getDownload();

    boolean moveToNext();

    @Override void close();
}
