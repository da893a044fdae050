// Stand-in for androidx.media3.exoplayer.offline.Download, written for this project.
package androidx.media3.exoplayer.offline;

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
    public final long startTimeMs;
    /** Total bytes, or C.LENGTH_UNSET while unknown. */
    public final long contentLength;
    /** Non-zero while the app holds the download back (see DownloadManager.setStopReason). */
    public final int stopReason;
    private final long bytesDownloaded;
    private final float percentDownloaded;

    Download(DownloadRequest request, int state, long startTimeMs, long contentLength, int stopReason,
             long bytesDownloaded, float percentDownloaded) {
        this.request = request;
        this.state = state;
        this.startTimeMs = startTimeMs;
        this.contentLength = contentLength;
        this.stopReason = stopReason;
        this.bytesDownloaded = bytesDownloaded;
        this.percentDownloaded = percentDownloaded;
    }

    public long getBytesDownloaded() { return bytesDownloaded; }

    /** 0..100, or C.PERCENTAGE_UNSET while it can't be told. */
    public float getPercentDownloaded() { return percentDownloaded; }
}
