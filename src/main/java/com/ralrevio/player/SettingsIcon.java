/*
 * Draws small line-art icons as an Android Drawable, with the icon picked by a string key fixed at
 * construction. draw fits a 48-unit design grid into the largest square centred in the bounds and
 * scales the canvas to it. It then sets up the one shared Paint for round-capped strokes and
 * dispatches on the key to helper methods, each drawing lines, arcs and paths with that Paint.
 * Because every helper uses the same Paint, fill switches it to FILL only for one shape and then
 * back to STROKE. Alpha and the colour filter kept by the setters are applied on every draw, and a
 * key with no case gets the help glyph.
 */
package com.ralrevio.player;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class SettingsIcon extends Drawable {
    private final String key;
    /**
     * One Paint is reused by every helper and reconfigured at the start of each draw, so its
     * settings never carry over from earlier calls.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ColorFilter filter;
    /**
     * Kept in 0..255 by setAlpha and applied to the Paint on each draw; 0 makes draw skip all
     * work.
     */
    private int alpha = 255;

    /**
     * A null key becomes "help", which has no case of its own, so it reaches the default branch
     * like any other unknown key.
     */
    public SettingsIcon(String key) { this.key = key == null ? "help" : key; }

    public String key() { return key; }

    @Override
    public void draw(Canvas c) {
        Rect b = getBounds();
        // Returns before save, so there is no saved state to restore on this path.
        if (b.isEmpty() || alpha == 0) return;
        int save = c.save();
        // Example: bounds 100x60 at the origin give size 60, a translate to (20, 0) and a scale of
        // 1.25, so the 48-unit grid fills a 60-pixel square centred horizontally.
        float size = Math.min(b.width(), b.height());
        c.translate(b.exactCenterX() - size / 2f, b.exactCenterY() - size / 2f);
        float scale = size / 48f;
        c.scale(scale, scale);
        paint.setColor(Ui.accent);
        paint.setAlpha(alpha);
        paint.setColorFilter(filter);
        // Stroke width is set in grid units and is scaled with the canvas, so at scale 1.25
        // strokes are about 3.1 pixels wide.
        paint.setStrokeWidth(2.5f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // STROKE is the default style for every case; only shapes passed to fill are drawn solid.
        paint.setStyle(Paint.Style.STROKE);
        switch (key) {
            case "profiles": people(c, false); box(c, 29, 27, 44, 42, 3); line(c, 33, 32, 40, 32); line(c, 33, 37, 39, 37); break;
            case "parental": c.drawCircle(17, 11, 6, paint); arc(c, 5, 19, 29, 43, 180, 180); c.drawCircle(34, 24, 4, paint); arc(c, 26, 30, 43, 47, 180, 180); break;
            // The loop draws three dots, at x = 17, 24 and 31.
            case "pin": lock(c); for (int i = 17; i <= 31; i += 7) c.drawCircle(i, 31, 1, paint); break;
            case "data": arrow(c, 14, 6, 14, 34); line(c, 7, 41, 41, 41); line(c, 25, 35, 25, 27); line(c, 32, 35, 32, 20); line(c, 39, 35, 39, 12); break;
            case "layout": box(c, 4, 9, 44, 39, 4); line(c, 16, 9, 16, 39); line(c, 32, 9, 32, 39); break;
            case "motion": wave(c, 11); wave(c, 23); wave(c, 35); arrow(c, 35, 8, 43, 8); break;
            case "reduced": c.drawCircle(24, 24, 18, paint); line(c, 18, 15, 18, 33); line(c, 30, 15, 30, 33); break;
            case "theme": c.drawCircle(24, 24, 17, paint); fill(c, () -> c.drawArc(7, 7, 41, 41, 90, 180, true, paint)); line(c, 24, 7, 24, 41); break;
            case "palette": palette(c); break;
            // x is declared inside the loop so each lambda captures its own value; the four bars
            // start at x = 11, 19, 27 and 35.
            case "buffer": box(c, 5, 10, 43, 38, 4); for (int i = 0; i < 4; i++) { int x = 11 + i * 8; fill(c, () -> c.drawRect(x, 18, x + 4, 31, paint)); } break;
            case "timer": c.drawCircle(24, 27, 16, paint); line(c, 19, 4, 29, 4); line(c, 24, 4, 24, 11); line(c, 35, 11, 39, 7); line(c, 24, 16, 24, 27); line(c, 24, 27, 31, 31); break;
            case "restore": cloud(c); arrow(c, 24, 21, 24, 40); break;
            case "aspect": corners(c, 5, 10, 43, 38); arrow(c, 13, 24, 35, 24); arrow(c, 35, 24, 13, 24); break;
            case "sort": arrow(c, 14, 7, 14, 40); arrow(c, 34, 40, 34, 7); break;
            // Eight ticks step by PI/4 (45 degrees), each running from radius 20 to 22, just
            // outside the radius-15 circle.
            case "contrast": c.drawCircle(24, 24, 15, paint); fill(c, () -> c.drawArc(9, 9, 39, 39, -90, 180, true, paint)); for (int i = 0; i < 8; i++) { double angle = Math.PI * i / 4; line(c, (float) (24 + Math.cos(angle) * 20), (float) (24 + Math.sin(angle) * 20), (float) (24 + Math.cos(angle) * 22), (float) (24 + Math.sin(angle) * 22)); } break;
            case "notifications": bell(c); break;
            case "backup": cloud(c); arrow(c, 24, 39, 24, 21); break;
            case "update": circularArrow(c, 6, 7, 42, 43, 40, 280); arrow(c, 24, 36, 24, 15); break;
            case "delete": box(c, 12, 12, 36, 43, 3); line(c, 8, 11, 40, 11); line(c, 18, 5, 30, 5); line(c, 20, 20, 20, 35); line(c, 28, 20, 28, 35); break;
            case "close": line(c, 12, 12, 36, 36); line(c, 36, 12, 12, 36); break;
            case "language": c.drawCircle(24, 24, 19, paint); c.drawOval(16, 5, 32, 43, paint); line(c, 5, 24, 43, 24); arc(c, 6, 7, 42, 25, 15, 150); arc(c, 6, 23, 42, 41, 195, 150); break;
            case "text": line(c, 5, 12, 29, 12); line(c, 17, 12, 17, 39); line(c, 10, 39, 24, 39); line(c, 36, 11, 36, 39); chevron(c, 32, 15, 36, 11, 40, 15); chevron(c, 32, 35, 36, 39, 40, 35); break;
            case "network": arc(c, 3, 7, 45, 49, 220, 100); arc(c, 10, 17, 38, 45, 220, 100); arc(c, 18, 29, 30, 41, 220, 100); fill(c, () -> c.drawCircle(24, 40, 2, paint)); break;
            case "decoder": box(c, 11, 11, 37, 37, 3); box(c, 17, 17, 31, 31, 2); for (int i = 16; i <= 32; i += 8) { line(c, i, 4, i, 11); line(c, i, 37, i, 44); line(c, 4, i, 11, i); line(c, 37, i, 44, i); } break;
            case "voice": box(c, 17, 4, 31, 31, 7); arc(c, 11, 13, 37, 39, 0, 180); line(c, 11, 20, 11, 26); line(c, 37, 20, 37, 26); line(c, 24, 39, 24, 44); line(c, 16, 44, 32, 44); break;
            case "refresh": circularArrow(c, 7, 7, 41, 41, 45, 285); break;
            // Three rows at y = 14, 24 and 34, each a check mark followed by a line.
            case "setup": box(c, 7, 5, 41, 43, 4); for (int y = 14; y <= 34; y += 10) { chevron(c, 12, y, 15, y + 3, 19, y - 3); line(c, 25, y, 35, y);} break;
            case "remote": box(c, 13, 3, 35, 45, 7); c.drawCircle(24, 19, 7, paint); c.drawCircle(24, 19, 1.2f, paint); line(c, 24, 9, 24, 12); line(c, 24, 26, 24, 29); line(c, 14, 19, 17, 19); line(c, 31, 19, 34, 19); line(c, 19, 36, 21, 36); line(c, 27, 36, 29, 36); break;
            case "favorite": heart(c, false); break;
            case "favorite_active": heart(c, true); break;
            case "watchlist": star(c, false); break;
            case "watchlist_active": star(c, true); break;
            case "demo": box(c, 5, 8, 43, 40, 5); triangle(c, 19, 15, 19, 33, 32, 24); break;
            case "account": box(c, 5, 9, 43, 39, 4); c.drawCircle(16, 20, 4, paint); arc(c, 8, 25, 24, 36, 190, 160); line(c, 29, 18, 37, 18); line(c, 29, 25, 37, 25); line(c, 29, 32, 34, 32); break;
            // The nested loops draw a 2x2 grid of 14-unit boxes with corners at x and y of 7 and
            // 27.
            case "categories": for (int y = 7; y <= 27; y += 20) for (int x = 7; x <= 27; x += 20) box(c, x, y, x + 14, y + 14, 3); break;
            case "accounts": people(c, true); break;
            case "tools": wrench(c); break;
            case "filter": sliders(c); break;
            case "guide": box(c, 5, 8, 43, 40, 4); line(c, 5, 18, 43, 18); line(c, 17, 18, 17, 40); line(c, 28, 18, 28, 40); line(c, 5, 29, 43, 29); line(c, 14, 4, 14, 11); line(c, 34, 4, 34, 11); break;
            case "start": monitor(c); triangle(c, 20, 13, 20, 29, 32, 21); break;
            case "hidden": eye(c); line(c, 5, 5, 43, 43); break;
            case "support": arc(c, 7, 5, 41, 39, 180, 180); box(c, 5, 22, 13, 35, 3); box(c, 35, 22, 43, 35, 3); line(c, 39, 35, 39, 39); line(c, 39, 39, 27, 42); line(c, 23, 42, 28, 42); break;
            case "qr": finder(c, 5, 5); finder(c, 29, 5); finder(c, 5, 29); box(c, 30, 30, 35, 35, 0); line(c, 41, 29, 41, 36); line(c, 29, 41, 36, 41); line(c, 40, 41, 43, 41); break;
            case "privacy": shield(c); line(c, 24, 14, 24, 27); c.drawCircle(24, 33, 1, paint); break;
            case "screensaver": monitor(c); c.drawCircle(24, 21, 9, paint); line(c, 24, 15, 24, 21); line(c, 24, 21, 29, 24); break;
            case "history": circularArrow(c, 8, 7, 42, 41, -100, 300); line(c, 25, 14, 25, 25); line(c, 25, 25, 33, 29); break;
            case "seek": chevron(c, 6, 14, 18, 24, 6, 34); chevron(c, 23, 14, 35, 24, 23, 34); line(c, 42, 12, 42, 36); break;
            case "next": triangle(c, 11, 9, 11, 39, 33, 24); line(c, 39, 9, 39, 39); break;
            case "next_channel": arrow(c, 24, 8, 24, 40); break;
            case "previous_channel": arrow(c, 24, 40, 24, 8); break;
            default: help(c); break;
        }
        // Undoes the translate and scale applied after save, so the caller's canvas matrix is left
        // unchanged.
        c.restoreToCount(save);
    }

    private void line(Canvas c, float x1, float y1, float x2, float y2) { c.drawLine(x1, y1, x2, y2, paint); }
    private void box(Canvas c, float l, float t, float r, float b, float radius) { c.drawRoundRect(l, t, r, b, radius, radius, paint); }
    /**
     * Each corner stroke is a quarter of the shorter side; for (5, 10, 43, 38) that is min(38, 28)
     * * 0.25 = 7 units.
     */
    private void corners(Canvas c, float l, float t, float r, float b) { float s = Math.min(r - l, b - t) * .25f; line(c, l, t + s, l, t); line(c, l, t, l + s, t); line(c, r - s, t, r, t); line(c, r, t, r, t + s); line(c, l, b - s, l, b); line(c, l, b, l + s, b); line(c, r - s, b, r, b); line(c, r, b, r, b - s); }
    /**
     * Angles are in degrees, clockwise from the positive x axis; useCenter is false, so only the
     * open curve is stroked.
     */
    private void arc(Canvas c, float l, float t, float r, float b, float s, float e) { c.drawArc(l, t, r, b, s, e, false, paint); }
    /**
     * The three points form an open polyline; unlike triangle, the path is not closed.
     */
    private void chevron(Canvas c, float x1, float y1, float x2, float y2, float x3, float y3) { Path p = new Path(); p.moveTo(x1, y1); p.lineTo(x2, y2); p.lineTo(x3, y3); c.drawPath(p, paint); }
    private void triangle(Canvas c, float x1, float y1, float x2, float y2, float x3, float y3) { Path p = new Path(); p.moveTo(x1, y1); p.lineTo(x2, y2); p.lineTo(x3, y3); p.close(); c.drawPath(p, paint); }
    /**
     * The head sits 6 units back from the tip, with wings 5 units to each side of the shaft.
     * Example: (14,6) to (14,34) gives a unit vector (0,1), a head base at (14,28) and wings at
     * (9,28) and (19,28). For a zero-length arrow the line is still drawn but the head is skipped,
     * which avoids dividing by zero.
     */
    private void arrow(Canvas c, float x1, float y1, float x2, float y2) { line(c, x1, y1, x2, y2); float dx = x2 - x1, dy = y2 - y1, len = (float) Math.hypot(dx, dy); if (len == 0) return; float ux = dx / len, uy = dy / len, hx = x2 - ux * 6, hy = y2 - uy * 6; chevron(c, hx - uy * 5, hy + ux * 5, x2, y2, hx + uy * 5, hy - ux * 5); }
    /**
     * The tip lies on the ellipse at angle start + sweep. The direction of travel is the
     * derivative (-rx sin, ry cos), flipped for a negative sweep. Example: refresh ends at 330
     * degrees with radius 17 about (24,24), so the tip is near (38.7, 15.5). The head then uses
     * the same 6-back, 5-wide geometry as arrow.
     */
    private void circularArrow(Canvas c, float l, float t, float r, float b, float start, float sweep) { arc(c, l, t, r, b, start, sweep); double end = Math.toRadians(start + sweep); float cx = (l + r) / 2, cy = (t + b) / 2, rx = (r - l) / 2, ry = (b - t) / 2; float tx = cx + (float) Math.cos(end) * rx, ty = cy + (float) Math.sin(end) * ry; float vx = -rx * (float) Math.sin(end), vy = ry * (float) Math.cos(end), len = (float) Math.hypot(vx, vy), sign = sweep >= 0 ? 1 : -1; float ux = vx / len * sign, uy = vy / len * sign; float hx = tx - ux * 6, hy = ty - uy * 6; chevron(c, hx - uy * 5, hy + ux * 5, tx, ty, hx + uy * 5, hy - ux * 5); }
    /**
     * Four cubic curves trace both lobes down to the point at (24,41). The flag chooses a solid or
     * an outlined heart, which is how favorite and favorite_active differ.
     */
    private void heart(Canvas c, boolean fill) { Path p = new Path(); p.moveTo(24, 41); p.cubicTo(18, 36, 5, 27, 5, 16); p.cubicTo(5, 5, 19, 3, 24, 13); p.cubicTo(29, 3, 43, 5, 43, 16); p.cubicTo(43, 27, 30, 36, 24, 41); p.close(); if (fill) fill(c, () -> c.drawPath(p, paint)); else c.drawPath(p, paint); }
    /**
     * Ten vertices, 36 degrees apart and starting straight up at -90 degrees, alternate between
     * outer radius 20 and inner radius 9 to make a five-pointed star.
     */
    private void star(Canvas c, boolean fill) { Path p = new Path(); for (int i = 0; i < 10; i++) { double a = Math.toRadians(-90 + i * 36); float r = i % 2 == 0 ? 20 : 9, x = 24 + (float) Math.cos(a) * r, y = 24 + (float) Math.sin(a) * r; if (i == 0) p.moveTo(x, y); else p.lineTo(x, y); } p.close(); if (fill) fill(c, () -> c.drawPath(p, paint)); else c.drawPath(p, paint); }
    /**
     * Knobs sit at x = 16, 32 and 22 on rows y = 10, 24 and 38. Each line stops 5 units from the
     * knob centre, leaving a 1-unit gap outside the radius-4 circle.
     */
    private void sliders(Canvas c) { for (int i = 0; i < 3; i++) { int x = i == 0 ? 16 : i == 1 ? 32 : 22; float y = 10 + i * 14; line(c, 5, y, x - 5, y); line(c, x + 5, y, 43, y); c.drawCircle(x, y, 4, paint); } }
    /**
     * Restoring STROKE is needed because the Paint is shared; without it every later shape in the
     * same draw would be filled.
     */
    private void fill(Canvas c, Runnable r) { paint.setStyle(Paint.Style.FILL); r.run(); paint.setStyle(Paint.Style.STROKE); }
    /**
     * A 14-unit outer square with a 4-unit solid-looking inner square, inset by 5 on each side.
     */
    private void finder(Canvas c, float x, float y) { box(c, x, y, x + 14, y + 14, 1); box(c, x + 5, y + 5, x + 9, y + 9, 0); }
    private void monitor(Canvas c) { box(c, 4, 5, 44, 35, 4); line(c, 24, 35, 24, 42); line(c, 15, 43, 33, 43); }
    private void lock(Canvas c) { box(c, 10, 20, 38, 43, 4); arc(c, 15, 4, 33, 35, 180, 180); line(c, 15, 19, 15, 14); line(c, 33, 19, 33, 14); }
    private void shield(Canvas c) { Path p = new Path(); p.moveTo(24, 4); p.lineTo(41, 11); p.lineTo(38, 28); p.quadTo(35, 39, 24, 45); p.quadTo(13, 39, 10, 28); p.lineTo(7, 11); p.close(); c.drawPath(p, paint); }
    private void eye(Canvas c) { Path p = new Path(); p.moveTo(3, 24); p.quadTo(24, 2, 45, 24); p.quadTo(24, 46, 3, 24); p.close(); c.drawPath(p, paint); c.drawCircle(24, 24, 7, paint); }
    /**
     * The path is left open, so no edge is stroked along the bottom between (36,33) and the start
     * at (13,33).
     */
    private void cloud(Canvas c) { Path p = new Path(); p.moveTo(13, 33); p.cubicTo(0, 33, 0, 17, 12, 17); p.cubicTo(13, 3, 34, 3, 36, 17); p.cubicTo(48, 17, 48, 33, 36, 33); c.drawPath(p, paint); }
    private void bell(Canvas c) { Path p = new Path(); p.moveTo(8, 35); p.lineTo(12, 29); p.lineTo(12, 19); p.cubicTo(12, 4, 36, 4, 36, 19); p.lineTo(36, 29); p.lineTo(40, 35); p.close(); c.drawPath(p, paint); arc(c, 18, 34, 30, 46, 0, 180); }
    /**
     * Fallback glyph for any key without a case: a circle, a curved stroke and a dot of radius 1.
     */
    private void help(Canvas c) { c.drawCircle(24, 24, 19, paint); Path p = new Path(); p.moveTo(17, 16); p.cubicTo(17, 6, 34, 8, 32, 18); p.cubicTo(31, 23, 24, 23, 24, 29); c.drawPath(p, paint); c.drawCircle(24, 36, 1, paint); }
    /**
     * Both variants draw one head and shoulders; group adds two partial arcs behind them for a
     * second figure.
     */
    private void people(Canvas c, boolean group) { c.drawCircle(21, 13, 7, paint); arc(c, 7, 23, 35, 48, 180, 180); if (group) { arc(c, 26, 6, 42, 21, -70, 210); arc(c, 32, 26, 46, 43, -90, 90); } }
    private void wave(Canvas c, float y) { Path p = new Path(); p.moveTo(5, y); p.cubicTo(13, y - 7, 19, y + 7, 27, y); p.cubicTo(33, y - 5, 37, y - 5, 43, y); c.drawPath(p, paint); }
    /**
     * The outline is closed back to its start at (24,4), and the four dots are radius-2 circles
     * drawn in the current stroke style.
     */
    private void palette(Canvas c) { Path p = new Path(); p.moveTo(24, 4); p.cubicTo(1, 4, -2, 33, 15, 41); p.cubicTo(26, 47, 31, 39, 26, 34); p.cubicTo(22, 29, 31, 27, 37, 29); p.cubicTo(49, 31, 47, 7, 24, 4); p.close(); c.drawPath(p, paint); int[][] dots = {{15, 13}, {30, 12}, {10, 25}, {37, 21}}; for (int[] d : dots) c.drawCircle(d[0], d[1], 2, paint); }
    private void wrench(Canvas c) { Path p = new Path(); p.moveTo(32, 4); p.cubicTo(17, 2, 14, 14, 20, 22); p.lineTo(5, 37); p.lineTo(11, 43); p.lineTo(27, 27); p.cubicTo(41, 31, 48, 17, 42, 10); p.lineTo(33, 18); p.lineTo(27, 12); p.lineTo(35, 4); c.drawPath(p, paint); }
    /**
     * Values are clamped to 0..255; for example, 300 becomes 255 and -5 becomes 0. invalidateSelf
     * then asks the callback to redraw.
     */
    @Override public void setAlpha(int value) { alpha = Math.max(0, Math.min(255, value)); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter value) { filter = value; invalidateSelf(); }
    /**
     * Reports TRANSLUCENT because only the strokes are painted, leaving the rest of the bounds
     * transparent, and antialiased edges are partly covered.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    /**
     * The intrinsic size equals the design grid, so drawing at intrinsic bounds gives a scale of
     * exactly 1.
     */
    @Override public int getIntrinsicWidth() { return 48; }
    @Override public int getIntrinsicHeight() { return 48; }
}
