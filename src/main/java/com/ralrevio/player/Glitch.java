/*
 * Plays short glitch pulses over an activity's window and manages a separate opaque loading
 * overlay. enter, leave, screen and panel all go through show, which uses the root view's
 * ui_glitch_effect tag as the one slot for that window's current request. A running Effect or a
 * waiting Pending absorbs new requests. A root that is not yet sized or attached gets a Pending,
 * which later calls show again. Otherwise an Effect shakes and clips a content view and draws a
 * Split logo in the root overlay for DURATION ms. The loading overlay is tracked under its own
 * ui_glitch_loading tag, and Split draws nothing while that tag holds a LoadingView.
 */
package com.ralrevio.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

/**
 * Short RGB-split glitch effects drawn with the app logo, plus an opaque
 * loading overlay. Effects are skipped entirely under reduced motion.
 */
public final class Glitch {

    /** Length of one glitch pulse in milliseconds. */
    private static final long DURATION = 220L;

    private Glitch() {}

    /** App-level or system reduced-motion preference. */
    public static boolean reduced(Context context) {
        // The app's own "reduced_motion" preference wins first. After that, only a system animator
        // scale of exactly 0 counts as reduced; the default 1f means a missing setting counts as
        // motion on, and any exception reads as not reduced.
        if (context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                .getBoolean("reduced_motion", false)) return true;
        try {
            return Settings.Global.getFloat(context.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
        } catch (Exception ignored) { return false; }
    }

    /** Whole-screen pulse on arrival. */
    public static void enter(Activity activity) { screen(activity); }

    /** Starts the pulse, then runs the navigation supplied by the caller. */
    public static void leave(Activity activity, Runnable navigate) {
        screen(activity);
        // navigate runs at once, right after the pulse is started and not after DURATION, so the
        // pulse plays on this window while the navigation happens.
        navigate.run();
    }

    /** Whole-screen pulse installed at the decor root. */
    public static void screen(Activity activity) {
        show(activity, activity.getWindow().getDecorView(), true);
    }

    /** Pulse limited to one view's area. */
    public static void panel(Activity activity, View content) {
        if (content != null) show(activity, content, false);
    }

    /**
     * A root that is not yet laid out or attached gets a pending effect that
     * starts once it is; a running effect or pending one absorbs new requests.
     */
    private static void show(Activity activity, View content, boolean full) {
        // All state is keyed on the content's root view, so panel and screen requests in one
        // window share one effect.
        View root = content.getRootView();
        if (activity.isFinishing() || activity.isDestroyed()
                || reduced(activity)) {
            // Under reduced motion, or for a closing activity, any effect already running or
            // waiting on this root is stopped as well.
            cancel(root);
            return;
        }
        Object current = root.getTag(R.id.ui_glitch_effect);
        if (current instanceof Effect) {
            ((Effect) current).include(content, full);
            return;
        }
        // A Pending keeps its first content and only widens to full screen, so a panel request
        // that arrives while it waits is dropped.
        if (current instanceof Pending) {
            ((Pending) current).include(content, full);
            return;
        }
        if (root.getWidth() < 1 || root.getHeight() < 1
                || !root.isAttachedToWindow()) {
            Pending pending = new Pending(activity, root, content, full);
            root.setTag(R.id.ui_glitch_effect, pending);
            pending.start();
            return;
        }
        // A root that is laid out and attached but not shown gets nothing, and nothing is stored
        // on it.
        if (root.isShown()) new Effect(activity, root, content, full).start();
    }

    /** Stops any running or pending effect and removes the loading overlay. */
    public static void cancel(Activity activity) {
        View root = activity.getWindow().getDecorView();
        cancel(root);
        // The loading overlay is found only through the decor view's tag, so an overlay whose tag
        // was already cleared is left in place.
        Object loading = root.getTag(R.id.ui_glitch_loading);
        if (loading instanceof View) {
            dismiss(activity, (View) loading);
        }
    }

    private static void cancel(View root) {
        Object current = root.getTag(R.id.ui_glitch_effect);
        if (current instanceof Effect) {
            ((Effect) current).close();
        } else if (current instanceof Pending) {
            ((Pending) current).close();
        }
    }

    /** Adds the opaque loading overlay to the decor view, or reuses the attached one. */
    public static View loading(Activity activity) {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        Object current = root.getTag(R.id.ui_glitch_loading);
        // Reused only while the tagged overlay is still a child of the decor view; a detached one
        // is replaced by a new overlay.
        if (current instanceof LoadingView
                && ((LoadingView) current).getParent() == root) {
            return (View) current;
        }
        LoadingView loading = new LoadingView(activity);
        root.addView(loading, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT, Gravity.FILL));
        root.setTag(R.id.ui_glitch_loading, loading);
        return loading;
    }

    /** Fully removes a loading overlay and clears the decor view's tag for it. */
    public static void dismiss(Activity activity, View loading) {
        if (loading == null) return;
        // Stops the frame loop before removal, so no callback is still queued on the removed view.
        if (loading instanceof LoadingView) ((LoadingView) loading).close();
        if (loading.getParent() instanceof ViewGroup) {
            ((ViewGroup) loading.getParent()).removeView(loading);
        }
        View root = activity.getWindow().getDecorView();
        // The tag is cleared only if it still points at this view, so dismissing an older overlay
        // leaves a newer one tracked.
        if (root.getTag(R.id.ui_glitch_loading) == loading) {
            root.setTag(R.id.ui_glitch_loading, null);
        }
    }

    /**
     * A deferred request that waits for the root to have a size and a window. Three triggers run
     * the check: a layout change, an attach (via post) and one initial post. run then calls show
     * again and normally starts the Effect.
     */
    private static final class Pending
            implements View.OnLayoutChangeListener,
                       View.OnAttachStateChangeListener,
                       Runnable {
        final Activity activity;
        final View root;
        View content;
        boolean full;
        boolean closed;

        Pending(Activity activity, View root, View content, boolean full) {
            this.activity = activity;
            this.root = root;
            this.content = content;
            this.full = full;
        }

        void start() {
            root.addOnLayoutChangeListener(this);
            root.addOnAttachStateChangeListener(this);
            // The initial post covers a root that gets sized and attached with no later layout
            // change reaching this listener.
            root.post(this);
        }

        void include(View requested, boolean fullScreen) {
            // A full-screen request widens the pending effect to the whole root.
            if (fullScreen) {
                content = root;
                full = true;
            }
        }

        @Override public void run() {
            if (closed || root.getWidth() < 1 || root.getHeight() < 1
                    || !root.isAttachedToWindow()) return;
            // close must run before show, because it clears the tag; if the tag still held this
            // Pending, show would only call include again and never start an Effect.
            close();
            Glitch.show(activity, content, full);
        }

        void close() {
            if (closed) return;
            closed = true;
            root.removeCallbacks(this);
            root.removeOnLayoutChangeListener(this);
            root.removeOnAttachStateChangeListener(this);
            if (root.getTag(R.id.ui_glitch_effect) == this) {
                root.setTag(R.id.ui_glitch_effect, null);
            }
        }

        @Override public void onLayoutChange(View v, int l, int t, int r,
                int b, int ol, int ot, int or, int ob) { run(); }

        @Override public void onViewAttachedToWindow(View v) {
            // Posted rather than run directly, because the root may still have zero size at attach
            // time.
            root.post(this);
        }

        /**
         * Detaching abandons the request for good, since closed is never reset.
         */
        @Override public void onViewDetachedFromWindow(View v) { close(); }
    }

    /** Opaque full-screen logo with the app name and loading text. */
    static final class LoadingView extends View {
        final GlitchLogo logo;
        final boolean animate;
        /**
         * The logo burst timing is measured from when the overlay was created.
         */
        final long began = SystemClock.uptimeMillis();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF logoBounds = new RectF();
        /**
         * Clearing framePosted lets the next onDraw queue another frame; invalidate followed by
         * onDraw followed by postDelayed forms the animation loop.
         */
        final Runnable frame = () -> {
            framePosted = false;
            if (!this.closed && isAttachedToWindow()) invalidate();
        };
        boolean framePosted;
        boolean closed;

        LoadingView(Activity activity) {
            super(activity);
            logo = new GlitchLogo(Logo.get(activity));
            // Read once, so a change to the reduced-motion setting does not affect an overlay that
            // already exists.
            animate = !reduced(activity);
            paint.setTypeface(Ui.font(activity));
            setClickable(false);
            setFocusable(false);
            setFocusableInTouchMode(false);
            setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            setContentDescription("Demo TV — "
                + Lang.extra("جاري التحميل", "Loading"));
        }

        @Override protected void onDraw(Canvas canvas) {
            if (closed) return;
            // The background fills the whole view; logo and text are centred
            // within the area left by the system bars and the cutout.
            int top = 0, bottom = 0;
            WindowInsets insets = getRootWindowInsets();
            if (insets != null) {
                top = insets.getSystemWindowInsetTop();
                bottom = insets.getSystemWindowInsetBottom();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        && insets.getDisplayCutout() != null) {
                    top = Math.max(top, insets.getDisplayCutout()
                        .getSafeInsetTop());
                }
            }
            // Turns the bottom inset into the y of the safe area's bottom edge, never above top,
            // so safeH is never negative. Example: height 2000, insets 80 and 120 give top 80,
            // bottom 1880, safeH 1800, and the logo centre at 80 + 1800 * 0.43 = 854.
            top = Math.min(getHeight(), top);
            bottom = Math.max(top, getHeight() - bottom);
            paint.setColor(0xFF080C15);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

            float safeH = bottom - top;
            float size = Math.min(Math.min(getWidth(), safeH),
                Ui.dp(getContext(), 112f));
            float y = top + safeH * 0.43f;
            logoBounds.set((getWidth() - size) / 2f, y - size / 2f,
                (getWidth() + size) / 2f, y + size / 2f);
            long elapsed = SystemClock.uptimeMillis() - began;
            // Without animation the amount is 0, so GlitchLogo draws the plain bitmap.
            float amount = animate ? GlitchLogo.burst(elapsed) : 0f;
            logo.draw(canvas, logoBounds, elapsed, amount, 255);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(Color.WHITE);
            paint.setTextSize(Ui.dp(getContext(), 21f));
            canvas.drawText("Demo TV", getWidth() / 2f,
                logoBounds.bottom + Ui.dp(getContext(), 34f), paint);
            paint.setColor(0xFFB6C2D2);
            paint.setTextSize(Ui.dp(getContext(), 14f));
            canvas.drawText(Lang.extra("جاري التحميل…", "Loading…"), getWidth() / 2f,
                logoBounds.bottom + Ui.dp(getContext(), 65f), paint);
            // framePosted stops extra onDraw calls, such as those from layout, from stacking
            // several frame callbacks.
            if (animate && isAttachedToWindow() && !framePosted) {
                // Redraw at about 30 fps.
                framePosted = true;
                postDelayed(frame, 33L);
            }
        }

        void close() {
            closed = true;
            framePosted = false;
            removeCallbacks(frame);
        }

        @Override protected void onDetachedFromWindow() {
            // closed is never reset, so an overlay that is detached and reattached draws nothing.
            close();
            super.onDetachedFromWindow();
        }
    }

    /**
     * One pulse on a root. It moves and clips one bound content view and shows the Split drawable
     * in the root overlay. run reschedules itself about every 33 ms until DURATION, then close
     * restores the view and removes the drawable.
     */
    private static final class Effect
            implements View.OnAttachStateChangeListener,
                       Runnable {
        final View root;
        View content;
        final float density;
        final long began = SystemClock.uptimeMillis();
        final Split drawable;
        final int[] rootXY = new int[2];
        final int[] contentXY = new int[2];
        final Rect contentBounds = new Rect();
        /**
         * The bound view's translation and clip from before the pulse; restoreContent puts these
         * back.
         */
        float originalX, originalY;
        Rect originalClip;
        boolean full;
        boolean closed;
        // Horizontal shake offsets in dp, one step per 30 ms.
        static final int[] OFFSETS = {0, 7, -9, 5, -3, 4, -1, 0};

        Effect(Activity activity, View root, View content, boolean full) {
            this.root = root;
            density = root.getResources().getDisplayMetrics().density;
            // Split is given the same start time, so the overlay logo fades in step with the
            // shake.
            drawable = new Split(activity, root, began);
            include(content, full);
        }

        void include(View requested, boolean fullScreen) {
            if (closed) return;
            // Overlay bounds grow to cover every included view, measured in
            // root coordinates; a full-screen request covers the whole root.
            Rect bounds = drawable.getBounds();
            // Asking for the root itself counts as a full-screen request.
            if (fullScreen || requested == root) {
                bounds.set(0, 0, root.getWidth(), root.getHeight());
                if (!full) {
                    full = true;
                    // The first full-screen request binds the window's android.R.id.content, or
                    // else the root's first child, so the shake moves the page rather than the
                    // decor view.
                    View androidContent = root.findViewById(android.R.id.content);
                    if (androidContent == null && root instanceof ViewGroup
                            && ((ViewGroup) root).getChildCount() > 0) {
                        androidContent = ((ViewGroup) root).getChildAt(0);
                    }
                    bindContent(androidContent != null ? androidContent : requested);
                }
            } else {
                // Positions are compared in screen coordinates and clamped to the root. Example:
                // root at (0,0) and a 400x200 panel at (100,300) give (100,300,500,500).
                // Rect.union adopts this rect when the bounds are still empty.
                root.getLocationOnScreen(rootXY);
                requested.getLocationOnScreen(contentXY);
                int left = Math.max(0, contentXY[0] - rootXY[0]);
                int top = Math.max(0, contentXY[1] - rootXY[1]);
                int right = Math.min(root.getWidth(),
                    contentXY[0] - rootXY[0] + requested.getWidth());
                int bottom = Math.min(root.getHeight(),
                    contentXY[1] - rootXY[1] + requested.getHeight());
                bounds.union(left, top, right, bottom);
                // Only the first panel is shaken; later panels only widen the area the logo is
                // centred in.
                if (content == null) bindContent(requested);
            }
            drawable.setBounds(bounds);
            root.invalidate();
        }

        void bindContent(View view) {
            // The previous view is restored before new originals are captured, so at most one view
            // carries the offset.
            restoreContent();
            content = view;
            if (content != null) {
                originalX = content.getTranslationX();
                originalY = content.getTranslationY();
                originalClip = content.getClipBounds();
            }
        }

        void restoreContent() {
            if (content != null) {
                content.setTranslationX(originalX);
                content.setTranslationY(originalY);
                content.setClipBounds(originalClip);
            }
        }

        void start() {
            // The tag is set before the first frame, so any show call during the pulse finds this
            // Effect and merges into it.
            root.setTag(R.id.ui_glitch_effect, this);
            root.addOnAttachStateChangeListener(this);
            root.getOverlay().add(drawable);
            run();
        }

        @Override public void run() {
            if (closed) return;
            long elapsed = SystemClock.uptimeMillis() - began;
            // A detached root also ends the pulse, because posted callbacks would no longer run.
            if (elapsed >= DURATION || !root.isAttachedToWindow()) {
                close();
                return;
            }
            // Rises from 0 to a peak of 1 at 110 ms and falls back to 0 at 220 ms.
            float amount = (float) Math.sin(Math.PI * elapsed / DURATION);
            if (content != null) {
                int index = Math.min(OFFSETS.length - 1, (int) (elapsed / 30));
                int offset = OFFSETS[index];
                content.setTranslationX(originalX + offset * density * amount);
                // The vertical offset alternates between +1 dp and -1 dp, scaled by amount, on
                // even and odd steps.
                content.setTranslationY(originalY + (index % 2 == 0
                    ? density * amount : -density * amount));
                if (content.getWidth() > 4 && content.getHeight() > 4) {
                    // Narrow the content's clip horizontally with the pulse.
                    int inset = (int) (Math.min(
                        2f * density, content.getWidth() * 0.005f) * amount);
                    // Without an original clip, the whole view rect is narrowed; otherwise the
                    // existing clip is narrowed.
                    if (originalClip == null) {
                        contentBounds.set(inset, 0,
                            content.getWidth() - inset,
                            content.getHeight());
                    } else {
                        contentBounds.set(originalClip);
                        contentBounds.inset(inset, 0);
                    }
                    content.setClipBounds(contentBounds);
                }
            }
            drawable.invalidateSelf();
            // The last delay is shortened so one tick lands exactly at DURATION and closes the
            // pulse. Example: at 200 ms the delay is 20 ms.
            root.postDelayed(this,
                Math.min(33L, DURATION - elapsed));
        }

        void close() {
            if (closed) return;
            closed = true;
            root.removeCallbacks(this);
            root.removeOnAttachStateChangeListener(this);
            restoreContent();
            content = null;
            root.getOverlay().remove(drawable);
            if (root.getTag(R.id.ui_glitch_effect) == this) {
                root.setTag(R.id.ui_glitch_effect, null);
            }
        }

        @Override public void onViewDetachedFromWindow(View view) { close(); }

        @Override public void onViewAttachedToWindow(View view) {}
    }

    /** Overlay that draws the glitched logo centred in the affected area. */
    private static final class Split extends Drawable {
        final GlitchLogo logo;
        final View root;
        final long began;
        final RectF logoBounds = new RectF();
        final float density;

        Split(Activity activity, View root, long began) {
            logo = new GlitchLogo(Logo.get(activity));
            density = activity.getResources().getDisplayMetrics().density;
            this.root = root;
            this.began = began;
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            long elapsed = SystemClock.uptimeMillis() - began;
            // Draws nothing while a loading overlay is tagged on the root, so the pulse logo never
            // shows over the loading screen.
            if (bounds.isEmpty() || elapsed >= DURATION
                    || root.getTag(R.id.ui_glitch_loading) instanceof LoadingView) {
                return;
            }
            float amount = (float) Math.sin(Math.PI
                * Math.max(0, elapsed) / DURATION);
            // The logo takes 55% of the smaller side of the area, capped at 112 dp.
            float size = Math.min(Math.min(bounds.width(), bounds.height())
                * 0.55f, 112f * density);
            float cx = bounds.exactCenterX();
            float cy = bounds.exactCenterY();
            logoBounds.set(cx - size / 2f, cy - size / 2f,
                cx + size / 2f, cy + size / 2f);
            int restore = canvas.save();
            // Clipping keeps shifted slices from spilling outside the affected area.
            canvas.clipRect(bounds);
            // Opacity follows the pulse and peaks at 180 of 255.
            logo.draw(canvas, logoBounds, elapsed, amount,
                (int) (180 * amount));
            canvas.restoreToCount(restore);
        }

        /**
         * Alpha and colour filter are ignored; the fade comes only from amount.
         */
        @Override public void setAlpha(int alpha) {}

        @Override public void setColorFilter(ColorFilter filter) {}

        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
