// Stand-in for androidx.media3.exoplayer.offline.DownloadRequest, written for this project.
package androidx.media3.exoplayer.offline;

import android.net.Uri;

/** What to download: an id chosen by the app, the URI to fetch and the app's own data. */
public final class DownloadRequest {
    public final String id;
    public final Uri uri;
    public final byte[] data;

    private DownloadRequest(String id, Uri uri, byte[] data) {
        this.id = id;
        this.uri = uri;
        this.data = data;
    }

    public static final class Builder {
        private final String id;
        private final Uri uri;
        private byte[] data = new byte[0];

        public Builder(String id, Uri uri) {
            this.id = id;
            this.uri = uri;
        }

        public Builder setData(byte[] data) { this.data = data == null ? new byte[0] : data; return this; }

        public DownloadRequest build() { return new DownloadRequest(id, uri, data); }
    }
}
