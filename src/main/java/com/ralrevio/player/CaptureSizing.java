/*
 * Computes even capture dimensions that fit within a longest side, and a video bitrate derived
 * from the pixel count.
 */
package com.ralrevio.player;

final class CaptureSizing {
    /**
     * The image is only ever scaled down. For example, fit(4000, 3000, 1000) gives 1000x750, and
     * fit(1001, 500, 2000) gives 1000x500 after clearing the odd bit.
     */
    static int[] fit(int width, int height, int maxSide) {
        if (width <= 0 || height <= 0 || maxSide < 2) throw new IllegalArgumentException("Invalid capture size");
        double scale = Math.min(1.0, maxSide / (double) Math.max(width, height));
        return new int[]{
                Math.max(2, ((int) (width * scale)) & ~1),
                Math.max(2, ((int) (height * scale)) & ~1)};
    }

    static int videoBitrate(int width, int height) {
        // Uses 4 bits per pixel, clamped to 1–5 Mbps, so 1280x720 gives 3,686,400.
        long value = (long) width * height * 4L;
        return (int) Math.max(1_000_000L, Math.min(5_000_000L, value));
    }

    private CaptureSizing() {}
}
