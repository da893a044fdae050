/*
 * Records the projected screen, and optionally this app's media playback, into one MP4 on the
 * output descriptor. start configures an AVC encoder whose input surface backs a virtual display,
 * sets up AAC playback capture when allowed, and launches a video drain thread plus, with audio, a
 * capture thread. Both threads feed the inner Mux, which holds writers until every expected track
 * has a format. stop sets the shared stopping flag, lets the threads drain, releases codecs and
 * closes the muxer; a recorded failure makes stop report the file as unsaved.
 */
package com.ralrevio.player;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/** Encodes the projected screen and playback audio as one MP4 file. */
final class ProjectionRecorder {
    private static final int RATE = 48_000;
    private static final int CHANNELS = 2;
    /**
     * Bytes per PCM frame: two channels of 16-bit samples.
     */
    private static final int FRAME_BYTES = 4;
    private final MediaProjection projection;
    private final CaptureStore.Output output;
    private final Consumer<Throwable> onError;
    /**
     * stopping tells both worker threads to finish and mutes their errors; reported lets onError
     * fire at most once across both threads.
     */
    private final AtomicBoolean stopping = new AtomicBoolean();
    private final AtomicBoolean reported = new AtomicBoolean();
    private Mux sink;
    private MediaCodec video;
    private MediaCodec audio;
    private Surface surface;
    private VirtualDisplay display;
    private AudioRecord input;
    private Thread videoThread;
    private Thread audioThread;
    private int width;
    private int height;
    private boolean audioEnabled;
    /**
     * Read by Mux writers, so a failure on one thread stops the other from waiting.
     */
    private volatile Throwable failure;
    private volatile boolean audioSignal;

    ProjectionRecorder(MediaProjection projection, CaptureStore.Output output,
                       Consumer<Throwable> onError) {
        this.projection = projection;
        this.output = output;
        this.onError = onError;
    }

    void start(Context context, int requestedWidth, int requestedHeight, int density,
               boolean includePlaybackAudio) throws IOException {
        // Any setup exception reaches the outer catch, which records it, runs stop to release
        // whatever exists so far, and rethrows it as an IOException.
        try {
        int[] limits = {1280, 960, 640};
        IOException lastError = null;
        // Tries sizes fitted to 1280, 960 and 640 in turn and keeps the first that configures and
        // starts; each failed attempt releases its codec and surface first.
        for (int limit : limits) {
            int[] encoded = CaptureSizing.fit(requestedWidth, requestedHeight, limit);
            width = encoded[0];
            height = encoded[1];
            try {
                video = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                format.setInteger(MediaFormat.KEY_BIT_RATE, CaptureSizing.videoBitrate(width, height));
                format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
                video.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                surface = video.createInputSurface();
                video.start();
                lastError = null;
                break;
            } catch (Exception error) {
                releaseVideo();
                lastError = new IOException("Screen video encoder unavailable", error);
            }
        }
        if (lastError != null || video == null) {
            throw lastError == null ? new IOException("No screen encoder") : lastError;
        }
        // Audio is optional: without Android 10, the permission or a working setup, recording
        // continues video-only.
        if (includePlaybackAudio && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            try {
                prepareAudio(context); audioEnabled = true;
            } catch (Exception ignored) {
                releaseAudio(); audioEnabled = false;
            }
        }
        // Mux must know whether to expect audio, since it starts the muxer only once every
        // expected track has a format.
        sink = new Mux(output, audioEnabled);
        display = projection.createVirtualDisplay("RALREVIO recording", width, height, density,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
        if (display == null) throw new IOException("Screen projection unavailable");
        videoThread = new Thread(this::drainVideo, "ralrevio-record-video");
        videoThread.start();
        if (audioEnabled) {
            audioThread = new Thread(this::captureAudio, "ralrevio-record-audio");
            audioThread.start();
        }
        } catch (Exception error) {
            failure = error;
            stop();
            if (error instanceof IOException) throw (IOException) error;
            throw new IOException("Recording setup failed", error);
        }
    }

    private void prepareAudio(Context context) throws IOException {
        if (context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED)
            throw new IOException("Playback audio permission unavailable");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            throw new IOException("Playback audio requires Android 10");
        int mask = AudioFormat.CHANNEL_IN_LEFT | AudioFormat.CHANNEL_IN_RIGHT;
        int minimum = AudioRecord.getMinBufferSize(RATE, mask, AudioFormat.ENCODING_PCM_16BIT);
        if (minimum <= 0) throw new IOException("Playback audio format unavailable");
        // Captures only this app's own media-usage playback.
        AudioPlaybackCaptureConfiguration capture = new AudioPlaybackCaptureConfiguration.Builder(projection)
                .addMatchingUid(android.os.Process.myUid()).addMatchingUsage(AudioAttributes.USAGE_MEDIA).build();
        input = new AudioRecord.Builder()
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(RATE)
                        .setChannelMask(mask).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(Math.max(minimum * 4, RATE / 5 * FRAME_BYTES))
                .setAudioPlaybackCaptureConfig(capture).build();
        if (input.getState() != AudioRecord.STATE_INITIALIZED)
            throw new IOException("Playback audio unavailable");
        audio = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, RATE, CHANNELS);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128_000);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16_384);
        audio.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        audio.start();
        input.startRecording();
        // A capture that fails to start may not throw, so the recording state is checked here.
        if (input.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
            throw new IOException("Playback audio denied");
    }

    boolean hasAudio() { return audioEnabled; }

    /**
     * True once the capture thread sees a sampled PCM value with magnitude above 4.
     */
    boolean hasAudioSignal() { return audioSignal; }

    private void drainVideo() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // After stopping is seen, draining continues for at most 3 seconds waiting for end of
        // stream, under stop's 4-second join.
        long firstPts = -1, lastPts = -1, drainDeadline = Long.MAX_VALUE;
        try {
            while (true) {
                if (stopping.get() && drainDeadline == Long.MAX_VALUE)
                    drainDeadline = System.nanoTime() + 3_000_000_000L;
                if (System.nanoTime() > drainDeadline) break;
                int index = video.dequeueOutputBuffer(info, 10_000);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) sink.addTrack(false, video.getOutputFormat());
                else if (index >= 0) try {
                    // Config buffers are skipped because the track format carries that data. Times
                    // are rebased to the first frame and forced to rise: 5,000,000 and 5,033,333
                    // become 0 and 33,333, and a repeated time becomes the previous plus 1.
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        if (firstPts < 0) firstPts = info.presentationTimeUs;
                        info.presentationTimeUs = Math.max(lastPts + 1,
                                info.presentationTimeUs - firstPts);
                        lastPts = info.presentationTimeUs;
                        ByteBuffer buffer = video.getOutputBuffer(index);
                        if (buffer != null) sink.write(false, buffer, info);
                    }
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                } finally {
                    // Released in finally so a failed write still returns the buffer to the codec.
                    video.releaseOutputBuffer(index, false);
                }
            }
        } catch (Throwable error) { if (!stopping.get()) fail(error); }
    }

    private void captureAudio() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long written = 0, drainDeadline = Long.MAX_VALUE;
        boolean endSent = false, endReceived = false;
        // Each pass feeds at most one input buffer, then drains all ready output, until end of
        // stream arrives or the drain deadline passes.
        while (!endReceived) try {
            if (stopping.get() && drainDeadline == Long.MAX_VALUE)
                drainDeadline = System.nanoTime() + 3_000_000_000L;
            if (System.nanoTime() > drainDeadline) break;
            if (!endSent) {
                int index = audio.dequeueInputBuffer(10_000);
                if (index >= 0) {
                    ByteBuffer buffer = audio.getInputBuffer(index);
                    if (buffer == null) throw new IOException("Audio buffer unavailable");
                    buffer.clear();
                    int read = 0;
                    while (!stopping.get() && read == 0) {
                        // Reads whole frames only: with 16,383 bytes free it asks for 16,380. The
                        // non-blocking read retries every 5 ms until data arrives or stopping is
                        // set.
                        int whole = buffer.remaining() - buffer.remaining() % FRAME_BYTES;
                        read = input.read(buffer, whole, AudioRecord.READ_NON_BLOCKING);
                        if (read < 0) throw new IOException("Playback audio read failed");
                        if (read == 0) Thread.sleep(5);
                    }
                    if (read > 0) {
                        // Checks the first 16-bit value of every 16 bytes, one sample per four
                        // frames; the duplicate leaves the buffer's position and order untouched.
                        if (!audioSignal) {
                            ByteBuffer shorts = buffer.duplicate().order(ByteOrder.nativeOrder());
                            for (int offset = 0; offset + 1 < read; offset += 16)
                                if (Math.abs(shorts.getShort(offset)) > 4) { audioSignal = true; break; }
                        }
                        // Timestamps count queued frames, so after 4,800 frames the next buffer is
                        // at 100,000 µs whatever the wall-clock gaps.
                        audio.queueInputBuffer(index, 0, read,
                                1_000_000L * written / RATE, 0);
                        written += read / FRAME_BYTES;
                    } else {
                        // Reached only when stopping was set before data arrived, so an empty
                        // end-of-stream buffer is queued.
                        audio.queueInputBuffer(index, 0, 0,
                                1_000_000L * written / RATE,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        endSent = true;
                    }
                }
            }
            // Drain encoded output until the encoder has nothing ready.
            while (true) {
                int index = audio.dequeueOutputBuffer(info, 1_000);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) break;
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) sink.addTrack(true, audio.getOutputFormat());
                else if (index >= 0) try {
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        ByteBuffer buffer = audio.getOutputBuffer(index);
                        if (buffer != null) sink.write(true, buffer, info);
                    }
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) { endReceived = true; break; }
                } finally { audio.releaseOutputBuffer(index, false); }
            }
        } catch (Throwable error) {
            if (!stopping.get()) fail(error);
            return;
        }
    }

    /**
     * Storing the failure first lets Mux writers and stop see it even after another thread already
     * reported.
     */
    private void fail(Throwable error) {
        failure = error;
        if (reported.compareAndSet(false, true)) onError.accept(error);
    }

    /**
     * Releasing the display stops new frames, signalling end of input makes the video encoder emit
     * end of stream, and the 4-second joins outlast the 3-second drain deadlines. Releasing codecs
     * can unblock a thread still inside a codec call, hence the short second joins before the
     * muxer closes. Also runs from start's catch with only some fields set, hence the null checks.
     */
    boolean stop() {
        stopping.set(true);
        if (display != null) { try { display.release(); } catch (RuntimeException ignored) {} display = null; }
        if (video != null) { try { video.signalEndOfInputStream(); } catch (RuntimeException ignored) {} }
        join(videoThread, 4_000);
        join(audioThread, 4_000);
        releaseVideo();
        releaseAudio();
        join(videoThread, 500);
        join(audioThread, 500);
        boolean saved = false;
        if (sink != null) { saved = sink.close(); sink = null; }
        // True only if the muxer started, took a video sample, stopped cleanly and no failure was
        // recorded.
        return saved && failure == null;
    }

    private static void join(Thread thread, long milliseconds) {
        // Skips joining itself and restores the interrupt flag rather than losing it.
        if (thread == null || thread == Thread.currentThread()) return;
        try { thread.join(milliseconds); } catch (InterruptedException error) { Thread.currentThread().interrupt(); }
    }

    private void releaseVideo() {
        if (video != null) {
            try { video.stop(); } catch (RuntimeException ignored) {}
            try { video.release(); } catch (RuntimeException ignored) {}
            video = null;
        }
        if (surface != null) { surface.release(); surface = null; }
    }

    private void releaseAudio() {
        if (input != null) {
            try { input.stop(); } catch (RuntimeException ignored) {}
            input.release();
            input = null;
        }
        if (audio != null) {
            try { audio.stop(); } catch (RuntimeException ignored) {}
            try { audio.release(); } catch (RuntimeException ignored) {}
            audio = null;
        }
    }

    /**
     * Shared by both worker threads; all methods synchronize on this instance, and write waits on
     * its monitor until addTrack starts the muxer.
     */
    private final class Mux {
        private final MediaMuxer muxer;
        private final boolean expectAudio;
        private int videoTrack = -1, audioTrack = -1, videoSamples;
        private boolean started, closed;
        Mux(CaptureStore.Output output, boolean expectAudio) throws IOException {
            this.expectAudio = expectAudio;
            muxer = new MediaMuxer(output.descriptor.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        }
        synchronized void addTrack(boolean isAudio, MediaFormat format) throws IOException {
            // MediaMuxer cannot add tracks once started, so a late or repeated format change ends
            // the recording.
            if (closed || started) throw new IOException("Recording format changed");
            if (isAudio) audioTrack = muxer.addTrack(format); else videoTrack = muxer.addTrack(format);
            // Starts once video has a track and, if audio is expected, audio too; notifyAll wakes
            // waiting writers.
            if (videoTrack >= 0 && (!expectAudio || audioTrack >= 0)) {
                muxer.start();
                started = true;
                notifyAll();
            }
        }
        synchronized void write(boolean isAudio, ByteBuffer buffer,
                                MediaCodec.BufferInfo info) throws IOException, InterruptedException {
            // Waits up to 5 seconds in 100 ms steps, releasing the monitor so addTrack can run,
            // and gives up early on close or a recorded failure.
            long deadline = System.nanoTime() + 5_000_000_000L;
            while (!started && !closed && failure == null && System.nanoTime() < deadline) wait(100);
            if (!started || closed || failure != null) throw new IOException("Recording tracks unavailable");
            // Limits the buffer to this sample's window before the muxer reads it.
            buffer.position(info.offset); buffer.limit(info.offset + info.size);
            muxer.writeSampleData(isAudio ? audioTrack : videoTrack, buffer, info);
            if (!isAudio) videoSamples++;
        }
        /**
         * A second close returns false; notifyAll wakes writers still waiting so they fail instead
         * of sitting out their deadline.
         */
        synchronized boolean close() {
            if (closed) return false;
            closed = true;
            notifyAll();
            boolean enough = started && videoSamples > 0;
            // A muxer that fails to stop counts as unsaved.
            if (started) try { muxer.stop(); } catch (RuntimeException ignored) { enough = false; }
            try { muxer.release(); } catch (RuntimeException ignored) {}
            return enough;
        }
    }
}
