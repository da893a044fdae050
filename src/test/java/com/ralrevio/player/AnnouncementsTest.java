/*
 * Checks how announcements reach the user. On the login screen the newest live message shows once
 * as a dialog and as a notification, the minute poll does not show it again, and tapping the
 * notification brings it back. After sign-in the Notifications inbox lists the live messages and
 * leaves out the expired one.
 */
package com.ralrevio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import java.util.concurrent.ThreadPoolExecutor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

/** The announcement server's messages as start-up dialog, notification, 60 s poll and home inbox. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementsTest {
    /**
     * Titles the announcement data is expected to contain: the newest live message, an older live
     * one and an expired one.
     */
    static final String NEWEST = "Maintenance on Saturday", OLDER = "Welcome to version 3.9", EXPIRED = "Spring offer ended";

    @Test public void newestShowsOnceIsNotifiedAndTheInboxListsTheLiveOnes() throws Exception {
        Application app = (Application) Drive.context();
        // Grants the notification permission so the announcement can be posted as a notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.getSharedPreferences("preferences", 0).edit().putBoolean("setup_complete", true).putString("language", "en").commit();
        MainActivity main = SignInTest.loginScreen();
        Drive.until("the newest announcement", () -> Drive.shows(NEWEST));
        assertFalse(Drive.shows(EXPIRED));
        Notification note = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(Announcements.NOTIFICATION_ID);
        assertEquals(NEWEST, note.extras.getString(Notification.EXTRA_TITLE));
        Drive.click("Close");
        assertFalse(Drive.shows(NEWEST));

        // The 60 s poll finds nothing new and does not show the message again.
        SharedPreferences store = Announcements.prefs(app);
        // Removing "inbox" lets the test see when the next poll has run: it counts as done once
        // "inbox" is written again and Updates.io has no active task.
        store.edit().remove("inbox").commit();
        Drive.later(60_000);
        Drive.until("the next poll", () -> store.contains("inbox") && ((ThreadPoolExecutor) Updates.io).getActiveCount() == 0);
        assertFalse(Drive.shows(NEWEST));

        // Tapping the notification brings MainActivity back with the message.
        note.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Delivers the tap's intent to the running activity through onNewIntent, as happens when
        // an existing activity is brought back.
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(main, tap);
        Drive.until("the tapped message", () -> Drive.shows(NEWEST));
        Drive.click("Close");

        SignInTest.signIn(main, 1, SignInTest.SERVER, "demo", "demo123");
        Drive.click("Notifications");
        Drive.until("the inbox", () -> Drive.shows(OLDER) && Drive.shows(NEWEST));
        assertFalse(Drive.shows(EXPIRED));
        // Picking the older message opens its body, which is checked by one of its phrases.
        CatalogTest.pick(OLDER);
        assertTrue(Drive.shows("the phone remote can move your settings"));
    }
}
