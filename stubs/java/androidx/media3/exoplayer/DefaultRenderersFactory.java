// Stand-in for androidx.media3.exoplayer.DefaultRenderersFactory, written for this project.
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

/** Decoder settings of a player; the stand-in player builds its audio sink from it and decodes nothing. */
public class DefaultRenderersFactory {
    private boolean enableDecoderFallback;
    private MediaCodecSelector mediaCodecSelector = MediaCodecSelector.DEFAULT;

    public DefaultRenderersFactory(Context context) {}

    public DefaultRenderersFactory setEnableDecoderFallback(boolean enable) {
        enableDecoderFallback = enable;
        return this;
    }

    public DefaultRenderersFactory setMediaCodecSelector(MediaCodecSelector selector) {
        mediaCodecSelector = selector;
        return this;
    }

    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput,
                                       boolean enableAudioTrackPlaybackParams) {
        return new DefaultAudioSink.Builder().setEnableFloatOutput(enableFloatOutput)
                .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams).build();
    }
}
