/*
 * Checks what happens at launch across simulated restarts. restart finishes the activity and
 * clears the account, items and cache held by App, so the next launch can work only from stored
 * preferences. The tests show a saved Xtream sign-in coming back by itself, a stored PIN locking
 * the app and holding back the first-run wizard until it is unlocked, and the wizard appearing on
 * the first launch only.
 */
package com.ralrevio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** What the app does on start: auto sign-in from the saved subscription, the PIN gate, the first-run wizard. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    SharedPreferences prefs;

    @Before public void english() {
        prefs = Drive.context().getSharedPreferences("preferences", 0);
        // Only the language is set here; each test decides on setup_complete, so the wizard runs
        // unless a test marks setup done.
        prefs.edit().putString("language", "en").commit();
    }

    /** What a new process would have: nothing in memory, only what was stored. */
    static void restart(MainActivity old) {
        old.finish();
        // The App object outlives the finished activity in the test process, so its in-memory
        // fields are cleared here.
        App app = (App) old.getApplication();
        app.account = null;
        app.items = new ArrayList<>();
        app.cache.clear();
    }

    /** The first-run wizard's dialog (update and announcement dialogs from the stand-in servers may be over it). */
    static AlertDialog wizard() {
        // Searches every recorded dialog, not only the newest, because other dialogs may be
        // showing over the wizard.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            List<View> views = new ArrayList<>();
            Drive.collect(d.getWindow().getDecorView(), views);
            for (View v : views) if (v instanceof TextView && ((TextView) v).getText().toString().startsWith("Welcome to")) return (AlertDialog) d;
        }
        // The failure lists every visible text, to show what was on screen instead.
        throw new AssertionError("no wizard in\n" + Drive.texts());
    }

    @Test public void savedXtreamSubscriptionSignsInByItselfOnTheNextStart() {
        prefs.edit().putBoolean("setup_complete", true).commit();
        MainActivity first = SignInTest.loginScreen();
        App app = SignInTest.signIn(first, 1, SignInTest.SERVER, "demo", "demo123");
        assertEquals("xtream", app.account.mode);
        restart(first);
        MainActivity next = (MainActivity) Drive.launch();
        SignInTest.home(next);
        // app is the same object cleared by restart, so these values must have been rebuilt from
        // the saved subscription.
        assertEquals("xtream", app.account.mode);
        assertEquals("demo", app.account.user);
        assertEquals(SignInTest.SERVER, app.account.server);
    }

    @Test public void pinComesFirstAndAWrongPinKeepsTheAppLocked() {
        // Stores a salt and the hash for PIN 2468, built as salt, colon, PIN.
        prefs.edit().putString("pin_salt", "c2FsdA==").putString("pin_hash", Core.hash("c2FsdA==:2468")).commit();
        MainActivity main = (MainActivity) Drive.launch();
        Drive.until("the PIN dialog", () -> Drive.shows("Unlock كريم TV"));
        assertTrue(main.isAppLocked());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<View> views = new ArrayList<>();
        Drive.collect(dialog.getWindow().getDecorView(), views);
        EditText pin = (EditText) views.stream().filter(v -> v instanceof EditText).findFirst().get();
        pin.setText("1111");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A wrong PIN leaves the dialog open and the app locked, with an error on the field.
        assertTrue(main.isAppLocked() && dialog.isShowing());
        assertEquals("Incorrect PIN", String.valueOf(pin.getError()));
        // The locked app still consumes a D-pad press rather than passing it on.
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        Drive.later(1000);
        assertFalse("no wizard while locked", Drive.shows("Welcome to"));
        pin.setText("2468");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(main.isAppLocked());
        assertTrue(((App) main.getApplication()).pinUnlocked);
        Drive.later(500);
        // After unlocking, the wizard appears because setup_complete was never set.
        assertTrue(wizard().isShowing());
    }

    @Test public void firstRunWizardAppearsOnce() {
        MainActivity first = (MainActivity) Drive.launch();
        Drive.later(500);
        // Skipping the wizard with its negative button still marks setup as complete.
        wizard().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Drive.later(100);
        assertTrue(prefs.getBoolean("setup_complete", false));
        restart(first);
        Drive.launch();
        Drive.later(1000);
        assertFalse(Drive.shows("Welcome to"));
    }
}
