// Stand-in for androidx.media3.exoplayer.DefaultLoadControl, written for this project.
package androidx.media3.exoplayer;

/** How much media a player buffers, in milliseconds. */
public final class DefaultLoadControl {
    public final int minBufferMs;
    public final int maxBufferMs;
    public final int bufferForPlaybackMs;
    public final int bufferForPlaybackAfterRebufferMs;

    private DefaultLoadControl(Builder builder) {
        minBufferMs = builder.minBufferMs;
        maxBufferMs = builder.maxBufferMs;
        bufferForPlaybackMs = builder.bufferForPlaybackMs;
        bufferForPlaybackAfterRebufferMs = builder.bufferForPlaybackAfterRebufferMs;
    }

    public static final class Builder {
        private int minBufferMs = 50000;
        private int maxBufferMs = 50000;
        private int bufferForPlaybackMs = 2500;
        private int bufferForPlaybackAfterRebufferMs = 5000;

        public Builder() {}

        /**
         * No argument is checked here, while media3 throws IllegalArgumentException for
         * out-of-order durations such as minBufferMs above maxBufferMs.
         */
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                                            int bufferForPlaybackAfterRebufferMs) {
            this.minBufferMs = minBufferMs;
            this.maxBufferMs = maxBufferMs;
            this.bufferForPlaybackMs = bufferForPlaybackMs;
            this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
            return this;
        }

        public DefaultLoadControl build() { return new DefaultLoadControl(this); }
    }
}
