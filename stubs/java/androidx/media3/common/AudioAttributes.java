// Stand-in for androidx.media3.common.AudioAttributes, written for this project.
package androidx.media3.common;

/**
 * The library's class also carries flags, capture policy and spatialization behavior; this stub
 * keeps only usage and content type.
 */
public final class AudioAttributes {
    public final int usage;
    public final int contentType;

    private AudioAttributes(int usage, int contentType) {
        this.usage = usage;
        this.contentType = contentType;
    }

    public static final class Builder {
        private int usage = C.USAGE_MEDIA;
        private int contentType;

        public Builder() {}

        public Builder setUsage(int usage) { this.usage = usage; return this; }
        public Builder setContentType(int contentType) { this.contentType = contentType; return this; }
        public AudioAttributes build() { return new AudioAttributes(usage, contentType); }
    }
}
