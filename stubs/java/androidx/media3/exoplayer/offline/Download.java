// Stand-in for androidx.media3.exoplayer.offline.Download, written for this project.
package androidx.media3.exoplayer.offline;

import androidx.media3.common.C;

/** A snapshot of one download's state, as DownloadManager reports it. */
public final class Download {
    public static final int STATE_QUEUED = 0;
    public static final int STATE_STOPPED = 1;
    public static final int STATE_DOWNLOADING = 2;
    public static final int STATE_COMPLETED = 3;
    public static final int STATE_FAILED = 4;
    public static final int STOP_REASON_NONE = 0;

    public final DownloadRequest request;
    public final int state;
    /** Non-zero while the app holds the download back (see DownloadManager.setStopReason). */
    public final int stopReason;
    /** Total bytes, or C.LENGTH_UNSET while unknown. */
    public final long contentLength;
    private final long bytesDownloaded;

    Download(DownloadRequest request, int state, int stopReason, long contentLength, long bytesDownloaded) {
        this.request = request;
        this.state = state;
        this.stopReason = stopReason;
        this.contentLength = contentLength;
        this.bytesDownloaded = bytesDownloaded;
    }

    public long getBytesDownloaded() { return bytesDownloaded; }

    /** 0..100, or -1 when the total is unknown. */
    public float getPercentDownloaded() {
        if (state == STATE_COMPLETED) return 100f;
        return contentLength == C.LENGTH_UNSET || contentLength <= 0 ? -1f : bytesDownloaded * 100f / contentLength;
    }
}
