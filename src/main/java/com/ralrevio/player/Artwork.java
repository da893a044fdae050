/*
 * Drawable that draws one of three icons chosen by kind: "live", "movie", or anything else. Each
 * sits on a 240×150 design space that is scaled uniformly to fit the bounds and centered. A radial
 * glow in the theme tint is painted behind each icon. Alpha and color filters are ignored and the
 * opacity is always reported as translucent.
 */
package com.ralrevio.player;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class Artwork extends Drawable {
    /**
     * Shared by every draw call; each branch sets style and color before use so state does not
     * carry over.
     */
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final String kind;

    public Artwork(String kind) { this.kind = kind; }

    @Override public void setAlpha(int a) {}

    @Override public void setColorFilter(ColorFilter c) {}

    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

    void line(Canvas c, float x, float y, float ex, float ey) { c.drawLine(x, y, ex, ey, paint); }

    @Override public void draw(Canvas c) {
        int save = c.save();
        Rect bounds = getBounds();
        // Example: bounds 480×150 give min(2, 1) = 1, and the translation offsets x by 240 − 120 =
        // 120 so the 240-wide design is centered.
        float scale = Math.min(bounds.width() / 240f, bounds.height() / 150f);
        c.translate(bounds.centerX() - scale * 120, bounds.centerY() - scale * 75);
        c.scale(scale, scale);
        paint.setStyle(Paint.Style.FILL);
        // A new gradient is made each draw, from a tint at (125, 75) fading to transparent over
        // radius 110; the shader is cleared afterwards so the strokes stay solid.
        paint.setShader(new RadialGradient(125, 75, 110, new int[]{Ui.tint(65), Color.TRANSPARENT}, null, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, 240, 150, paint);
        paint.setShader(null); paint.setStrokeWidth(2.5f); paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND); paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Ui.accent);
        if (kind.equals("live")) {
            c.drawRoundRect(60, 36, 180, 112, 14, 14, paint);
            Path p = new Path(); p.moveTo(108, 57); p.lineTo(108, 91); p.lineTo(139, 74); p.close();
            paint.setStyle(Paint.Style.FILL); c.drawPath(p, paint); paint.setStyle(Paint.Style.STROKE);
            // Two side arcs flank the screen outline around the filled play triangle, and a light
            // line is drawn under it.
            c.drawArc(36, 40, 74, 108, 115, 130, false, paint); c.drawArc(166, 40, 204, 108, -65, 130, false, paint);
            paint.setColor(0xffe9f3ff); line(c, 98, 124, 142, 124);
        } else if (kind.equals("movie")) {
            // The clapper and arrow are rotated −9° about the design center; restoreToCount undoes
            // only that rotation.
            int rotated = c.save();
            c.rotate(-9, 120, 75);
            c.drawRoundRect(59, 30, 181, 121, 10, 10, paint);
            line(c, 59, 51, 181, 51);
            for (int index = 0; index < 5; index++) line(c, 68 + index * 23, 30, 82 + index * 23, 50);
            paint.setColor(Color.WHITE);
            Path arrow = new Path(); arrow.moveTo(108, 68); arrow.lineTo(108, 103); arrow.lineTo(139, 85); arrow.close();
            c.drawPath(arrow, paint); c.restoreToCount(rotated);
        } else {
            // Three offset cards: the back two outlined in lighter tints, the front one filled
            // with the accent and a dark play triangle.
            paint.setColor(Ui.tint(90));
            c.drawRoundRect(48, 26, 167, 104, 12, 12, paint);
            paint.setColor(Ui.tint(150));
            c.drawRoundRect(61, 35, 180, 113, 12, 12, paint);
            paint.setColor(Ui.accent); paint.setStyle(Paint.Style.FILL);
            c.drawRoundRect(74, 44, 193, 122, 12, 12, paint);
            paint.setColor(0xff0b111a);
            Path p = new Path(); p.moveTo(120, 62); p.lineTo(120, 103); p.lineTo(151, 82); p.close();
            c.drawPath(p, paint);
        }
        paint.setStyle(Paint.Style.FILL); c.restoreToCount(save);
    }
}
