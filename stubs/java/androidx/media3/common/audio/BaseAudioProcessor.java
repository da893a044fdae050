// Stand-in for androidx.media3.common.audio.BaseAudioProcessor, written for this project.
package androidx.media3.common.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Keeps the formats and the output buffer; subclasses decide onConfigure and write queueInput. */
public abstract class BaseAudioProcessor implements AudioProcessor {
    protected AudioFormat inputAudioFormat = AudioFormat.NOT_SET;
    private AudioFormat pendingInputAudioFormat = AudioFormat.NOT_SET;
    private ByteBuffer buffer = EMPTY_BUFFER;
    private ByteBuffer outputBuffer = EMPTY_BUFFER;

    @Override public final AudioFormat configure(AudioFormat inputAudioFormat) {
        pendingInputAudioFormat = inputAudioFormat;
        return onConfigure(inputAudioFormat);
    }

    @Override public final void flush() {
        outputBuffer = EMPTY_BUFFER;
        inputAudioFormat = pendingInputAudioFormat;
        onFlush();
    }

    /** Returns what queueInput wrote since the last call. */
    @Override public ByteBuffer getOutput() {
        ByteBuffer output = outputBuffer;
        outputBuffer = EMPTY_BUFFER;
        return output;
    }

    protected AudioFormat onConfigure(AudioFormat inputAudioFormat) { return AudioFormat.NOT_SET; }

    protected void onFlush() {}

    /** A cleared buffer of at least size bytes that becomes the next output. */
    protected final ByteBuffer replaceOutputBuffer(int size) {
        if (buffer.capacity() < size) buffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        else buffer.clear();
        outputBuffer = buffer;
        return buffer;
    }
}
