package com.ralrevio.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import stubs.Servers;

/** Test helper: drives the app as a user does, through the windows it shows, against the stand-in servers. */
final class Drive {
    private Drive() {}

    static Context context() {
        Servers.start();
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity and follows it to the activity it opens. */
    static Activity launch() {
        Context c = context();
        Intent launcher = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        return follow(splash, MainActivity.class);
    }

    /** Starts the next activity that {@code from} asked for, which must be of the given class. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started from " + from, next != null);
        assertTrue("started " + next.getComponent(), next.getComponent().getClassName().equals(type.getName()));
        ActivityController<T> c = Robolectric.buildActivity(type, next);
        return c.setup().get();
    }

    /** Runs the main looper, letting background threads work, until the condition holds or 20 s pass. */
    static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Advances the main looper's clock, running what falls due. */
    static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Every window's root view, top-most last. */
    static List<View> roots() {
        List<View> out = new ArrayList<>();
        WindowManagerGlobal g = WindowManagerGlobal.getInstance();
        for (String name : g.getViewRootNames()) {
            View v = g.getRootView(name);
            if (v != null && v.isAttachedToWindow()) out.add(v);
        }
        return out;
    }

    static void collect(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The visible views of every window, top-most window first. */
    static List<View> views() {
        List<View> out = new ArrayList<>();
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) collect(roots.get(i), out);
        return out;
    }

    /** The texts on screen, one per line. */
    static String texts() {
        StringBuilder b = new StringBuilder();
        for (View v : views())
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) b.append(((TextView) v).getText()).append('\n');
        return b.toString();
    }

    static boolean shows(String text) {
        return texts().contains(text);
    }

    /** The visible view whose text or description contains {@code text}, in the top-most window that has one. */
    static View find(String text) {
        for (View v : views()) {
            CharSequence t = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
            if (t != null && t.toString().contains(text)) return v;
        }
        return null;
    }

    /** Clicks the view showing {@code text} (or its nearest clickable parent), then runs the looper. */
    static void click(String text) {
        until("a view showing " + text, () -> find(text) != null);
        View v = find(text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        assertTrue(text + " is not clickable", v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
