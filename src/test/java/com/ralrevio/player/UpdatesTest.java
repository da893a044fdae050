/*
 * Robolectric tests of the update flow, driven through the Drive and BackgroundTest helpers. The
 * first test serves two release.json bodies in turn: the settings check first reports the app up
 * to date at 3.9.4, then offers 3.9.5, whose download brings the progress bar to 100 yet ends in
 * "Installation did not start" with no install intent started. The second runs UpdateJob once by
 * hand and checks three things: that it posts an update notification and an announcement, that
 * MainActivity keeps UpdateJob pending as a periodic, persisted job, and that the update
 * notification's tap reopens the offer.
 */
package com.ralrevio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The update check from settings, UpdateJob and its notification, the refused install. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * Runs after each test and sets the stubs.data system property back to BackgroundTest.DATA, so
     * a value changed during one test does not reach the next.
     */
    @After public void restore() { System.setProperty("stubs.data", BackgroundTest.DATA); }

    @Test public void settingsCheckSaysUpToDateOrOffersTheNewerReleaseWhoseInstallIsRefused() throws Exception {
        BackgroundTest.serve("release.json", "{\"code\": 29, \"name\": \"3.9.4\"}");
        MainActivity main = BackgroundTest.start();
        Drive.click("Settings");
        SettingsActivity settings = Drive.follow(main, SettingsActivity.class);
        Drive.click("App update");
        Drive.until("up to date", () -> Drive.shows("The app is up to date (3.9.4)."));
        BackgroundTest.press(DialogInterface.BUTTON_POSITIVE);
        // The same check now sees code 30 and name 3.9.5, so it offers the newer release instead
        // of reporting up to date.
        BackgroundTest.serve("release.json", "{\"code\": 30, \"name\": \"3.9.5\"}");
        Drive.click("App update");
        Drive.until("the offer", () -> Drive.shows("Update available · 3.9.5"));
        Drive.click("Download update");
        ProgressBar bar = null;
        // Keeps the last ProgressBar whose context is the settings activity, so a bar in another
        // window is not taken; if none is found, bar stays null and the assertion below fails with
        // a NullPointerException.
        for (View v : Drive.views()) if (v instanceof ProgressBar && v.getContext() == settings) bar = (ProgressBar) v;
        // The stand-in serves bytes that match the description but are no package signed with
        // the vendor's certificate, so AppUpdateDownload refuses them and starts no installer.
        Drive.until("the refusal", () -> Drive.shows("Installation did not start"));
        assertEquals(100, bar.getProgress());
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertTrue(next == null || !Intent.ACTION_INSTALL_PACKAGE.equals(next.getAction()));
    }

    @Test public void jobPostsTheNotificationsAndItsTapReopensTheOffer() {
        shadowOf((android.app.Application) Drive.context()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        UpdateJob job = Robolectric.setupService(UpdateJob.class);
        job.onStartJob(null);
        Drive.until("the job's end", () -> shadowOf(job).getIsJobFinished());
        Notification update = null, announcement = null;
        for (Notification n : shadowOf(job.getSystemService(NotificationManager.class)).getAllNotifications()) {
            String title = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
            // The update notification is recognised by its version suffix and the announcement by
            // its exact title; if several match, the last one wins.
            if (title.endsWith(" · 3.9.5")) update = n;
            if (title.equals("Maintenance on Saturday")) announcement = n;
        }
        assertNotNull(announcement);
        assertNotNull(update);
        // getSavedIntent reads the intent inside the notification's PendingIntent without sending
        // it, so it can be delivered later through onNewIntent.
        Intent tap = shadowOf(update.contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("check_updates", false));

        MainActivity main = BackgroundTest.start();
        JobInfo pending = null;
        for (JobInfo info : main.getSystemService(JobScheduler.class).getAllPendingJobs())
            if (info.getService().getClassName().equals(UpdateJob.class.getName())) pending = info;
        assertNotNull(pending);
        assertTrue(pending.isPeriodic() && pending.isPersisted());
        Drive.click("Later");
        main.onNewIntent(tap);
        Drive.until("the offer", () -> Drive.find("Download update") != null);
    }
}
