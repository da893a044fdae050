/*
 * Draws a logo bitmap into given bounds, either plainly or, when amount is at least 0.01, as 11
 * horizontal bands. Each band is drawn three times, as a red copy shifted right, a cyan copy
 * shifted left and an untinted copy on top. All three copies share a displacement for that band
 * that changes every 34 ms. burst supplies a looping strength for callers that animate without a
 * fixed end, such as the loading screen.
 */
package com.ralrevio.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;

/** Draws a logo bitmap, optionally split into shifted red/cyan slices. */
final class GlitchLogo {
    private static final int SLICES = 11;
    private final Bitmap bitmap;
    private final Paint white = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint red = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint cyan = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF shifted = new RectF();

    GlitchLogo(Bitmap bitmap) {
        this.bitmap = bitmap;
        // SRC_IN replaces every pixel's colour with the tint but keeps the bitmap's alpha, so each
        // copy is a solid-coloured silhouette.
        red.setColorFilter(new PorterDuffColorFilter(0xFFFF164D,
            PorterDuff.Mode.SRC_IN));
        cyan.setColorFilter(new PorterDuffColorFilter(0xFF00EDDA,
            PorterDuff.Mode.SRC_IN));
    }

    /** Looping glitch strength: a burst and a short plateau every 1.4 s. */
    static float burst(long elapsed) {
        // floorMod keeps the phase between 0 and 1399, even for a negative elapsed time.
        long phase = Math.floorMod(elapsed, 1400L);
        if (phase < 250L) {
            // From 0.45 it rises to 1.0 at 125 ms, then falls back toward 0.45 by 250 ms.
            return 0.45f + 0.55f * (float) Math.sin(Math.PI * phase / 250L);
        }
        if (phase >= 620L && phase < 760L) return 0.6f;
        return 0f;
    }

    void draw(Canvas canvas, RectF bounds, long elapsed, float amount,
            int alpha) {
        if (bitmap == null || bitmap.isRecycled() || bounds.isEmpty()
                || alpha <= 0) return;
        amount = Math.max(0f, Math.min(1f, amount));
        white.setAlpha(alpha);
        if (amount < 0.01f) {
            canvas.drawBitmap(bitmap, null, bounds, white);
            return;
        }
        // The slice pattern changes every 34 ms.
        int step = (int) (elapsed / 34L);
        // The colour split is 2.5% of the width, and at least 1 px, scaled by amount. Example: a
        // 336 px logo gives 8.4 px at full strength.
        float channelOffset = Math.max(1f, bounds.width() * 0.025f)
            * amount;
        red.setAlpha((int) (alpha * 0.85f));
        cyan.setAlpha((int) (alpha * 0.88f));
        for (int i = 0; i < SLICES; i++) {
            int mix = step * 17 + i * 13;
            // mix & 31 gives 0 to 31, and % 9 - 4 maps that to -4 to 4, times 1.6% of the width.
            // Example: step 0 and slice 2 give mix 26, then 26 % 9 - 4 = 4.
            float displacement = ((mix & 31) % 9 - 4)
                * bounds.width() * 0.016f * amount;
            float top = bounds.top + bounds.height() * i / SLICES;
            float bottom = bounds.top + bounds.height() * (i + 1) / SLICES;
            int restore = canvas.save();
            // The clip is widened by four colour offsets on each side so the shifted copies are
            // not cut off at the logo's edges.
            canvas.clipRect(bounds.left - channelOffset * 4f, top,
                bounds.right + channelOffset * 4f, bottom);
            shifted.set(bounds);
            shifted.offset(displacement + channelOffset, 0f);
            canvas.drawBitmap(bitmap, null, shifted, red);
            shifted.set(bounds);
            shifted.offset(displacement - channelOffset, 0f);
            canvas.drawBitmap(bitmap, null, shifted, cyan);
            shifted.set(bounds);
            shifted.offset(displacement, 0f);
            // The untinted copy is drawn last, so only the red and cyan edges show around it.
            canvas.drawBitmap(bitmap, null, shifted, white);
            canvas.restoreToCount(restore);
        }
    }
}
