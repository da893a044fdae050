/*
 * Checks that a plain launch reaches the login form and that the last Spinner on screen, the
 * sign-in mode choice, offers five entries.
 */
package com.ralrevio.player;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Spinner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void launcherOpensTheLoginScreen() {
        Activity main = Drive.launch();
        Drive.until("the login form", () -> main.findViewById(R.id.login_connect) != null);
        assertTrue(main.findViewById(R.id.login_form) instanceof android.view.ViewGroup);
        Spinner mode = null;
        // Keeps the last Spinner met among the views on screen.
        for (android.view.View v : Drive.views()) if (v instanceof Spinner) mode = (Spinner) v;
        assertNotNull(mode);
        assertTrue(mode.getAdapter().getCount() == 5);
    }
}
