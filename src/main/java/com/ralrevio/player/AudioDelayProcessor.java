/*
 * Media3 audio processor that delays audio by writing silence ahead of the first buffer after each
 * flush. The delay is clamped to 0–1500 ms. When it is 0 or the input is not 16-bit PCM,
 * onConfigure returns NOT_SET, leaving the processor inactive. onFlush computes the silence length
 * and queueInput emits it before the next input, then passes buffers unchanged.
 */
package com.ralrevio.player;

import androidx.media3.common.C;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class AudioDelayProcessor extends BaseAudioProcessor {
    private final int delayMs;
    private int silenceBytes;

    public AudioDelayProcessor(int delayMs) {
        this.delayMs = Math.max(0, Math.min(1500, delayMs));
    }

    @Override protected AudioFormat onConfigure(AudioFormat inputAudioFormat) {
        return delayMs <= 0 || inputAudioFormat.encoding != C.ENCODING_PCM_16BIT
                ? AudioFormat.NOT_SET : inputAudioFormat;
    }

    /**
     * Frames are computed first so the silence is a whole number of frames, with long arithmetic
     * against overflow. Example: 48000 Hz stereo 16-bit (4 bytes per frame) at 250 ms gives 12000
     * frames, or 48000 bytes.
     */
    @Override protected void onFlush() {
        silenceBytes = inputAudioFormat.sampleRate > 0
                ? (int) ((long) inputAudioFormat.sampleRate * delayMs / 1000L)
                * inputAudioFormat.bytesPerFrame : 0;
    }

    @Override public void queueInput(ByteBuffer src) {
        if (!src.hasRemaining()) return;
        // Zero bytes are silence in signed 16-bit PCM. The counter reaches 0 here, so later
        // buffers get no padding until the next flush.
        ByteBuffer out = replaceOutputBuffer(silenceBytes + src.remaining());
        while (silenceBytes > 0) {
            out.put((byte) 0);
            silenceBytes--;
        }
        out.put(src);
        // Called through Buffer so the method reference also resolves on older runtimes.
        ((Buffer) out).flip();
    }
}
