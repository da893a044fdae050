// Stand-in for androidx.media3.common.MediaItem, written for this project.
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    public final String mediaId;
    /** Null when the item was built without a URI. */
    public final LocalConfiguration localConfiguration;

    private MediaItem(String mediaId, LocalConfiguration localConfiguration) {
        this.mediaId = mediaId;
        this.localConfiguration = localConfiguration;
    }

    public static final class LocalConfiguration {
        public final Uri uri;
        public final String mimeType;

        LocalConfiguration(Uri uri, String mimeType) {
            this.uri = uri;
            this.mimeType = mimeType;
        }
    }

    public static final class Builder {
        private String mediaId;
        private Uri uri;
        private String mimeType;

        public Builder() {}

        public Builder setUri(String uri) { this.uri = uri == null ? null : Uri.parse(uri); return this; }
        public Builder setUri(Uri uri) { this.uri = uri; return this; }
        public Builder setMediaId(String mediaId) { this.mediaId = mediaId; return this; }
        public Builder setMimeType(String mimeType) { this.mimeType = mimeType; return this; }

        public MediaItem build() {
            // Without a media id this stub falls back to the URI's text; the library's MediaItem
            // uses an empty id then.
            return new MediaItem(mediaId != null ? mediaId : uri != null ? uri.toString() : "",
                    uri == null ? null : new LocalConfiguration(uri, mimeType));
        }
    }
}
