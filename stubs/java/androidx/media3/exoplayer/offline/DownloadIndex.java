// Stand-in for androidx.media3.exoplayer.offline.DownloadIndex, written for this project.
package androidx.media3.exoplayer.offline;

import java.io.IOException;

/** The stored downloads. */
public interface DownloadIndex {
    /** The download with this id, or null. */
    Download getDownload(String id) throws IOException;

    /** The downloads in any of the given states (all when none is given), oldest first. */
    DownloadCursor getDownloads(int... states) throws IOException;
}
