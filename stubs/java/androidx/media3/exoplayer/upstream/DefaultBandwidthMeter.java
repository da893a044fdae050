// Stand-in for androidx.media3.exoplayer.upstream.DefaultBandwidthMeter, written for this project.
package androidx.media3.exoplayer.upstream;

import android.content.Context;

/** Throughput of the player's loads so far: all bytes over all loading time. */
public final class DefaultBandwidthMeter {
    private static DefaultBandwidthMeter instance;
    private long bytes;
    private long elapsedMs;

    private DefaultBandwidthMeter() {}

    public static synchronized DefaultBandwidthMeter getSingletonInstance(Context context) {
        if (instance == null) instance = new DefaultBandwidthMeter();
        return instance;
    }

    /** Bits per second, 0 before anything was loaded. */
    public synchronized long getBitrateEstimate() {
        return elapsedMs <= 0 ? 0 : bytes * 8000L / elapsedMs;
    }

    /** Called by the ExoPlayer stand-in after each load. */
    public synchronized void onTransfer(long transferredBytes, long transferMs) {
        bytes += transferredBytes;
        elapsedMs += Math.max(1, transferMs);
    }
}
