/*
 * Arms a main-thread timer for one activity and, when it fires, adds a full-screen black view on
 * top of the window's decor view, optionally with a clock and date that refresh every second. The
 * controller lives as a tag on the decor view, which is how attach, detach and poke find it. A
 * dynamic proxy wraps the window's callback, so touch, key, generic-motion and focus events
 * restart the countdown, and the input that dismisses a showing overlay never reaches the
 * activity. Closing the controller restores the window's earlier callback and clears the tag.
 */
package com.ralrevio.player;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Date;

/**
 * Covers an activity with a black or clock overlay once no input has arrived for the configured
 * number of minutes; the first input after that only dismisses the overlay.
 */
public final class IdleScreensaver {

    private IdleScreensaver() {}

    public static void attach(Activity activity) {
        // PlayerActivity instances never get a screensaver, and neither do activities that are
        // finishing or destroyed.
        if (activity instanceof PlayerActivity || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Any controller already tagged on this decor is closed before the mode is read. Repeated
        // calls therefore never stack proxies, and switching the preference to off removes the
        // running one.
        detach(activity);
        SharedPreferences prefs = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String mode = prefs.getString("screensaver_mode", "off");
        // Any mode other than "clock" or "black", including the default "off", leaves the activity
        // without a controller.
        if (!"clock".equals(mode) && !"black".equals(mode)) {
            return;
        }
        // The stored minutes are clamped to 1..60. For example, 0 becomes 60,000 ms, 90 becomes
        // 3,600,000 ms, and the default 5 gives 300,000 ms.
        int minutes = Math.max(1, Math.min(60, prefs.getInt("screensaver_minutes", 5)));
        Controller controller = new Controller(activity, mode, minutes * 60_000L);
        // The tag must be set before start, because close clears it only while it still points at
        // that same controller.
        activity.getWindow().getDecorView().setTag(R.id.ui_screensaver, controller);
        controller.start();
    }

    public static void detach(Activity activity) {
        // Does nothing when no controller is tagged on this activity's decor.
        Object value = activity.getWindow().getDecorView().getTag(R.id.ui_screensaver);
        if (value instanceof Controller) {
            ((Controller) value).close();
        }
    }

    public static void poke(Activity activity) {
        // Hides any showing overlay and restarts the full countdown for callers outside the
        // proxied input path. It is a no-op when no controller is attached or the controller is
        // closed.
        Object value = activity.getWindow().getDecorView().getTag(R.id.ui_screensaver);
        if (value instanceof Controller) {
            ((Controller) value).reset();
        }
    }

    /**
     * The overlay field is non-null exactly while the screensaver is showing, and the proxy reads
     * it to decide whether to consume input.
     */
    private static final class Controller implements View.OnAttachStateChangeListener {

        final Activity activity;
        final Window window;
        final ViewGroup decor;
        final String mode;
        final long delay;
        /**
         * Posts go to the main looper, so show, hide and the clock updates all touch views on the
         * UI thread.
         */
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable idle = this::show;
        /**
         * Reposts itself every second only while both overlay and clock exist, so it stops on its
         * own once hide nulls them.
         */
        final Runnable clockTick = new Runnable() {
            @Override
            public void run() {
                if (overlay == null || clock == null) {
                    return;
                }
                Date now = new Date();
                clock.setText(DateFormat.getTimeFormat(activity).format(now));
                // The date view exists only in clock mode, created together with the clock view.
                if (date != null) {
                    date.setText(DateFormat.getLongDateFormat(activity).format(now));
                }
                handler.postDelayed(this, 1000L);
            }
        };
        /**
         * Captured at construction. Each call the proxy does not consume is forwarded to this
         * callback.
         */
        final Window.Callback original;
        Window.Callback callback;
        FrameLayout overlay;
        TextView clock;
        TextView date;
        View previousFocus;
        /**
         * Starts true so the reset at the end of start schedules the timer before any focus event
         * has arrived.
         */
        boolean focused = true;
        boolean closed;
        /**
         * Stays true from an ACTION_DOWN that found the overlay showing until that gesture's UP or
         * CANCEL, so the whole dismissing gesture is swallowed.
         */
        boolean suppressTouch;
        /**
         * Holds the key code whose press dismissed the overlay, or -1 when there is none.
         */
        int suppressKey = -1;

        Controller(Activity activity, String mode, long delay) {
            this.activity = activity;
            this.mode = mode;
            this.delay = delay;
            window = activity.getWindow();
            decor = (ViewGroup) window.getDecorView();
            original = window.getCallback();
        }

        void start() {
            // Wraps the window callback so every input restarts the idle timer and input that
            // dismisses the overlay is swallowed.
            callback = (Window.Callback) Proxy.newProxyInstance(
                    Window.Callback.class.getClassLoader(),
                    new Class[]{Window.Callback.class},
                    (proxy, method, args) -> {
                        // Dispatch is by method name. Every other Window.Callback method passes
                        // straight through to the original callback.
                        String name = method.getName();
                        if ("dispatchTouchEvent".equals(name)
                                && args != null && args[0] instanceof MotionEvent) {
                            MotionEvent event = (MotionEvent) args[0];
                            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                                // This must be read before reset, because reset hides the overlay.
                                // Touching a showing screensaver works like this: DOWN sets the
                                // flag, hides the overlay and is consumed; each MOVE is consumed;
                                // UP clears the flag and is consumed as well.
                                suppressTouch = overlay != null;
                                reset();
                            }
                            if (suppressTouch) {
                                if (event.getActionMasked() == MotionEvent.ACTION_UP
                                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                                    suppressTouch = false;
                                }
                                return true;
                            }
                        } else if ("dispatchKeyEvent".equals(name)
                                && args != null && args[0] instanceof KeyEvent) {
                            KeyEvent event = (KeyEvent) args[0];
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                if (overlay != null) {
                                    // For example, pressing the centre key on a showing
                                    // screensaver records its code and hides the overlay. The
                                    // DOWN, any repeats and the matching UP are all consumed, and
                                    // the UP resets the field to -1, so the activity never sees
                                    // the click.
                                    suppressKey = event.getKeyCode();
                                }
                                reset();
                            }
                            if (suppressKey == event.getKeyCode()) {
                                if (event.getAction() == KeyEvent.ACTION_UP) {
                                    suppressKey = -1;
                                }
                                return true;
                            }
                        } else if ("dispatchGenericMotionEvent".equals(name)) {
                            // No gesture is tracked here, so only the one event that dismissed the
                            // overlay is consumed.
                            boolean wasVisible = overlay != null;
                            reset();
                            if (wasVisible) {
                                return true;
                            }
                        } else if ("onWindowFocusChanged".equals(name) && args != null) {
                            // Losing focus cancels the countdown so nothing appears while another
                            // window has focus. Regaining focus restarts the full delay.
                            focused = Boolean.TRUE.equals(args[0]);
                            if (focused) {
                                reset();
                            } else {
                                handler.removeCallbacks(idle);
                            }
                        }
                        // Unwrapping the reflective exception lets errors from the original
                        // callback propagate as if no proxy stood in between.
                        try {
                            return method.invoke(original, args);
                        } catch (InvocationTargetException error) {
                            throw error.getCause();
                        }
                    });
            window.setCallback(callback);
            // Detaching the decor closes this controller; an attach after start restarts the
            // countdown.
            decor.addOnAttachStateChangeListener(this);
            reset();
        }

        /**
         * Every input hides a showing overlay. While focused it also schedules the full delay
         * afresh, and while unfocused it only cancels the timer. It does nothing after close.
         */
        void reset() {
            if (closed) {
                return;
            }
            hide();
            handler.removeCallbacks(idle);
            if (focused) {
                handler.postDelayed(idle, delay);
            }
        }

        /**
         * The text size is in scaled pixels, the unit setTextSize uses by default.
         */
        private TextView label(String text, float size, int color) {
            TextView view = new TextView(activity);
            view.setTypeface(Ui.font(activity));
            view.setText(text);
            view.setTextColor(color);
            view.setTextSize(size);
            view.setGravity(Gravity.CENTER);
            return view;
        }

        void show() {
            // The timer can fire after the situation has changed, so this bails out and leaves
            // overlay null when the controller is closed, unfocused, the activity is going away,
            // or the decor is detached.
            if (closed || !focused || activity.isFinishing() || activity.isDestroyed()
                    || !decor.isAttachedToWindow()) {
                return;
            }
            // The current focus is remembered so hide can hand focus back to the same view.
            previousFocus = activity.getCurrentFocus();
            overlay = new FrameLayout(activity);
            overlay.setBackgroundColor(Color.BLACK);
            // The overlay takes focus so that keyboard focus leaves the controls it covers while
            // the screensaver shows.
            overlay.setFocusable(true);
            overlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            overlay.setContentDescription(Lang.extra("شاشة توقف؛ اضغط أي زر للعودة",
                    "Screen saver; press any key to return"));
            // In black mode only the bare black frame is added. The clock and date stay null, so
            // clockTick is never started.
            if ("clock".equals(mode)) {
                LinearLayout column = new LinearLayout(activity);
                column.setOrientation(LinearLayout.VERTICAL);
                column.setGravity(Gravity.CENTER);
                clock = label("", 66f, Color.WHITE);
                date = label("", 18f, 0xffc1cddd);
                column.addView(clock);
                column.addView(date);
                TextView hint = label(Lang.extra("اضغط أي زر للعودة", "Press any key to return"), 12f, 0xff7c8a9c);
                hint.setPadding(0, Ui.dp(activity, 28f), 0, 0);
                column.addView(hint);
                overlay.addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
            // It is added as the decor's last child, so it draws above the activity content.
            decor.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            overlay.requestFocus();
            if (clock != null) {
                // The first tick fills in the text immediately and schedules every later update.
                clockTick.run();
            }
        }

        void hide() {
            // Pending clock updates are cancelled even when no overlay is showing, which makes
            // this harmless to call from every reset.
            handler.removeCallbacks(clockTick);
            if (overlay != null) {
                if (overlay.getParent() instanceof ViewGroup) {
                    ((ViewGroup) overlay.getParent()).removeView(overlay);
                }
                overlay = null;
                clock = null;
                date = null;
                // Focus is restored only to a view that is still attached.
                if (previousFocus != null && previousFocus.isAttachedToWindow()) {
                    previousFocus.requestFocus();
                }
                previousFocus = null;
            }
        }

        /**
         * Idempotent. Once closed is set, reset and show do nothing.
         */
        void close() {
            if (closed) {
                return;
            }
            closed = true;
            // The handler belongs to this controller alone, so this clears exactly its pending
            // idle and clock posts.
            handler.removeCallbacksAndMessages(null);
            hide();
            // The original callback is restored only while the proxy is still installed, so a
            // callback that something else set later is not overwritten.
            if (window.getCallback() == callback) {
                window.setCallback(original);
            }
            decor.removeOnAttachStateChangeListener(this);
            // A controller installed later under the same tag is left in place.
            if (decor.getTag(R.id.ui_screensaver) == this) {
                decor.setTag(R.id.ui_screensaver, null);
            }
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            // Restarts the countdown when the decor becomes attached after start. A detach closes
            // the controller and removes this listener, so this does not fire afterwards.
            reset();
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            // Losing the window tears everything down, restoring the callback and clearing the
            // tag.
            close();
        }
    }
}
