/*
 * Checks the once-a-minute work in MainActivity and the idle screensaver by advancing the clock
 * with Drive.later. The announcement test rewrites the data file the servers read through serve,
 * which points the stubs.data system property at a temporary copy of the data directory; the
 * @After method sets the property back to the value saved at class load, so other tests see the
 * original data. The catalog refresh is made due by back-dating catalog_checked_at instead of
 * waiting an hour.
 */
package com.ralrevio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.AdapterView;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The minute poll in MainActivity (announcements, catalog refresh) and the idle screensaver. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * The data directory as configured at class load, kept so serve can tell whether it already
     * made a copy and restore can reset the property.
     */
    static final String DATA = System.getProperty("stubs.data");

    @After public void restore() { System.setProperty("stubs.data", DATA); }

    /** Starts the app in English with the first-run wizard done. */
    static MainActivity start() {
        Drive.context().getSharedPreferences("preferences", 0).edit()
                .putString("language", "en").putBoolean("setup_complete", true).apply();
        return (MainActivity) Drive.launch();
    }

    /** Signs in on the login screen with the Xtream stand-in's demo account. */
    static MainActivity signIn() {
        MainActivity main = start();
        Drive.until("the login form", () -> main.loginMode != null);
        // Also calls the listener directly so the form switches to mode 1 now instead of when the
        // spinner reports the selection.
        main.loginMode.setSelection(1);
        main.loginMode.getOnItemSelectedListener().onItemSelected(main.loginMode, null, 1, 1);
        main.server.setText("http://provider.example:2052");
        main.user.setText("demo");
        main.pass.setText("demo123");
        Drive.click("Connect");
        Drive.until("the home screen", () -> main.findViewById(R.id.home_card_live) != null);
        assertEquals("xtream", ((App) main.getApplication()).account.mode);
        return main;
    }

    /** Serves {@code json} as the stand-ins' data file {@code name} (a copy of the data; the test's @After restores it). */
    static void serve(String name, String json) throws IOException {
        Drive.context();
        Path dir = Path.of(System.getProperty("stubs.data"));
        // Only the first serve in a test copies the data; later calls write into the same
        // temporary directory because the property no longer equals DATA.
        if (dir.equals(Path.of(DATA))) {
            dir = Files.createTempDirectory("stubs-data");
            for (File f : new File(DATA).listFiles()) Files.copy(f.toPath(), dir.resolve(f.getName()));
            System.setProperty("stubs.data", dir.toString());
        }
        Files.writeString(dir.resolve(name), json);
    }

    /** Presses a button of the newest dialog once it shows. */
    static void press(int which) {
        Drive.until("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // Runs queued work for 10 ms so the button's effect is visible to the next step.
        Drive.later(10);
    }

    /** Taps the row showing {@code text} in a list (a dialog's or a screen's). */
    static void tapRow(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getCount(); i++)
            if (String.valueOf(list.getItemAtPosition(i)).contains(text)) {
                // Clicks with a null view, using the position as the item id.
                list.performItemClick(null, i, i);
                Drive.later(10);
                return;
            }
        // Fails the test when no row's text contains the phrase.
        throw new AssertionError("no row " + text);
    }

    @Test public void minutePollFetchesNewAnnouncementsAndRefreshesTheCatalogWhenDue() throws Exception {
        MainActivity main = signIn();
        App app = (App) main.getApplication();
        SharedPreferences prefs = main.getSharedPreferences("preferences", 0);
        // Sets the catalog refresh interval to one hour.
        prefs.edit().putInt("catalog_refresh_hours", 1).apply();
        // Remembers the last catalog check so the test can tell whether a refresh happened.
        long checked = prefs.getLong("catalog_checked_at", 0);
        Drive.until("the start-up check", () -> main.getSharedPreferences("announcements", 0)
                .getString("latest", "").contains("maintenance-weekend"));
        // Replaces the announcements with one new message, so the next poll finds something new.
        serve("announcements.json", "{\"messages\":[{\"id\":\"evening\",\"title\":\"Evening news\","
                + "\"body\":\"Tonight's schedule changed.\",\"expiresInMinutes\":60}]}");
        Drive.later(60_000);
        Drive.until("the new announcement", () -> main.getSharedPreferences("announcements", 0)
                .getString("latest", "").contains("evening"));
        // Signed in a minute ago: the hourly refresh is not due yet.
        assertEquals(checked, prefs.getLong("catalog_checked_at", 0));
        assertTrue(app.items.isEmpty());
        // Back-dates the last check by two hours (2 × 3,600,000 ms), past the one-hour interval,
        // so the next minute poll refreshes the catalog.
        prefs.edit().putLong("catalog_checked_at", System.currentTimeMillis() - 2 * 3_600_000L).apply();
        Drive.later(60_000);
        Drive.until("the refreshed live list", () -> !app.items.isEmpty());
        assertTrue(prefs.getLong("catalog_checked_at", 0) > checked);
        Drive.click("Notifications");
        Drive.until("the inbox", () -> Drive.shows("Evening news"));
    }

    @Test public void screensaverCoversTheIdleScreenAfterItsMinutes() {
        Drive.context().getSharedPreferences("preferences", 0).edit()
                .putString("screensaver_mode", "clock").putInt("screensaver_minutes", 1).apply();
        MainActivity main = start();
        // With one screensaver minute, nothing covers the screen at 50 s; it is shown after 65 s.
        Drive.later(50_000);
        assertFalse(Drive.shows("Press any key to return"));
        Drive.later(15_000);
        assertTrue(Drive.shows("Press any key to return"));
        // A D-pad centre press on the window dismisses the screensaver.
        main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertFalse(Drive.shows("Press any key to return"));
    }
}
