// Stand-in for androidx.media3.exoplayer.audio.DefaultAudioSink, written for this project.
package androidx.media3.exoplayer.audio;

import androidx.media3.common.audio.AudioProcessor;

/** Holds the output settings and the processors audio would pass through. */
public final class DefaultAudioSink implements AudioSink {
    /**
     * Unlike media3's DefaultAudioSink, which keeps these private and applies them to an
     * AudioTrack, this stub only stores them as public fields.
     */
    public final boolean enableFloatOutput;
    public final boolean enableAudioTrackPlaybackParams;
    public final AudioProcessor[] audioProcessors;

    private DefaultAudioSink(Builder builder) {
        enableFloatOutput = builder.enableFloatOutput;
        enableAudioTrackPlaybackParams = builder.enableAudioTrackPlaybackParams;
        audioProcessors = builder.audioProcessors.clone();
    }

    public static final class Builder {
        private boolean enableFloatOutput;
        private boolean enableAudioTrackPlaybackParams;
        private AudioProcessor[] audioProcessors = new AudioProcessor[0];

        public Builder() {}

        public Builder setEnableFloatOutput(boolean enable) { enableFloatOutput = enable; return this; }
        public Builder setEnableAudioTrackPlaybackParams(boolean enable) { enableAudioTrackPlaybackParams = enable; return this; }
        public Builder setAudioProcessors(AudioProcessor[] processors) { audioProcessors = processors; return this; }
        public DefaultAudioSink build() { return new DefaultAudioSink(this); }
    }
}
