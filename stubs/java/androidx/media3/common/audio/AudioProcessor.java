// Stand-in for androidx.media3.common.audio.AudioProcessor, written for this project.
package androidx.media3.common.audio;

import java.nio.ByteBuffer;

/**
 * Transforms PCM audio: configure with the input format, flush to apply it, then queueInput and
 * take getOutput. A processor that answers AudioFormat.NOT_SET to configure is inactive.
 */
public interface AudioProcessor {
    ByteBuffer EMPTY_BUFFER = ByteBuffer.allocateDirect(0);

    AudioFormat configure(AudioFormat inputAudioFormat);

    void flush();

    void queueInput(ByteBuffer inputBuffer);

    ByteBuffer getOutput();

    final class AudioFormat {
        public static final AudioFormat NOT_SET = new AudioFormat(-1, -1, -1);

        public final int sampleRate;
        public final int channelCount;
        public final int encoding;
        /** -1 unless the encoding is 16-bit PCM. */
        public final int bytesPerFrame;

        public AudioFormat(int sampleRate, int channelCount, int encoding) {
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.encoding = encoding;
            this.bytesPerFrame = encoding == androidx.media3.common.C.ENCODING_PCM_16BIT ? 2 * channelCount : -1;
        }
    }
}
