/*
 * Drives the program guide in two flows, both started from a signed-in session. The first opens
 * the guide from the live player and checks the refetched list. In that list exactly one row is
 * "On now" and the row before it is a catch-up row. The second sets an XMLTV address, opens one
 * channel's guide and switches its guide id, then runs EpgRefreshJob by hand and waits for the
 * stored update time to grow. rows and the tests poll the screen with Drive.until instead of
 * waiting a fixed time.
 */
package com.ralrevio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The program guide of a channel, its feed and mapping, now/next in the player, EpgRefreshJob. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    /**
     * Address typed into the XMLTV dialog; the settings row then shows only its host, and the
     * second test waits for that label.
     */
    static final String FEED = "http://provider.example:2052/xmltv.php?username=demo&password=demo123";

    /** The rows of the guide screen once they have loaded. */
    static List<String> rows(EpgActivity guide, String what) {
        // Filled inside the polled block and returned afterwards, so the caller gets the rows from
        // the poll that matched.
        List<String> out = new ArrayList<>();
        Drive.until(what, () -> {
            // Cleared on every attempt, so a retry never keeps rows from an earlier, half-loaded
            // read.
            out.clear();
            for (View v : Drive.views())
                if (v instanceof ListView && v.getContext() == guide)
                    for (int i = 0; i < ((ListView) v).getCount(); i++) out.add(String.valueOf(((ListView) v).getItemAtPosition(i)));
            // The wait ends only once some row contains the wanted text; lists without it make
            // Drive.until try again.
            return out.stream().anyMatch(r -> r.contains(what));
        });
        return out;
    }

    @Test public void xtreamGuideComesFromTheDataTableAndThePlayerShowsNowNext() {
        MainActivity main = BackgroundTest.signIn();
        main.findViewById(R.id.home_card_live).performClick();
        // Drive.follow needs a queued intent, so the test waits until the live card has asked for
        // the player.
        Drive.until("the player", () -> shadowOf(main).peekNextStartedActivity() != null);
        PlayerActivity player = Drive.follow(main, PlayerActivity.class);
        Drive.until("now and next", () -> Drive.shows("Now: ") && Drive.shows("Next: "));
        Drive.click("Program guide");
        EpgActivity guide = Drive.follow(player, EpgActivity.class);
        // The first load must finish before Refresh is clicked, so the rows read afterwards come
        // from the refetch.
        rows(guide, "On now");
        Drive.click("Refresh");
        Drive.until("the refetched guide", () -> Drive.shows("Last updated: "));
        List<String> rows = rows(guide, "On now");
        int now = -1;
        // The assert inside the loop fails on a second "On now" row, so exactly one row may be
        // current; now ends as its index.
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).contains("On now")) { assertEquals(-1, now); now = i; }
        // get_short_epg lists only what has not ended; the full table also has the archive's past rows.
        assertTrue(now > 0);
        assertTrue(rows.get(now - 1).contains("Catch-up"));
    }

    @Test public void xmltvFeedAndMappingChooseTheRowsAndTheJobRefreshesThem() {
        MainActivity main = BackgroundTest.signIn();
        App app = (App) main.getApplication();
        // The guide's channel list is built from the cached live list, so the test waits for that
        // cache entry first.
        Drive.until("the live list", () -> app.cache.containsKey("live"));
        Drive.click("Program guide");
        EpgActivity settings = Drive.follow(main, EpgActivity.class);
        Drive.click("XMLTV guide address");
        EditText input = null;
        // Takes the first EditText on screen, the dialog's address field; if none shows, input
        // stays null and setText fails.
        for (View v : Drive.views()) if (v instanceof EditText && input == null) input = (EditText) v;
        input.setText(FEED);
        BackgroundTest.press(DialogInterface.BUTTON_POSITIVE);
        Drive.until("the feed", () -> Drive.shows("XMLTV guide address · provider.example"));
        ListView channels = null;
        // The last ListView owned by the settings activity wins; that is the channel list tapped
        // next.
        for (View v : Drive.views()) if (v instanceof ListView && v.getContext() == settings) channels = (ListView) v;
        BackgroundTest.tapRow(channels, "World News 24");
        EpgActivity guide = Drive.follow(settings, EpgActivity.class);
        List<String> rows = rows(guide, "World Headlines");
        assertTrue(rows.stream().anyMatch(r -> r.contains("On now")));
        // "Match Day Live" belongs to another guide id, so its absence shows the mapping picks the
        // rows.
        assertFalse(rows.stream().anyMatch(r -> r.contains("Match Day Live")));
        Drive.click("Guide id · worldnews24.en");
        BackgroundTest.tapRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), "sportone.hd");
        rows = rows(guide, "Match Day Live");
        // After the switch to sportone.hd, the old channel's programme must be gone, not merely
        // joined by the new one.
        assertFalse(rows.stream().anyMatch(r -> r.contains("World Headlines")));
        assertTrue(Drive.shows("Guide id · sportone.hd"));
        // The fetch remembered its source; the background job fetches it again.
        Core.Item channel = null;
        for (Core.Item item : app.cache.get("live")) if (item.name.equals("World News 24")) channel = item;
        // The fetch time stored for this channel; the job must push it above this value.
        long before = EpgStore.updatedAt(app.account, channel);
        assertTrue(before > 0);
        // The feed setup must have scheduled EpgRefreshJob with JobScheduler.
        assertTrue(main.getSystemService(JobScheduler.class).getAllPendingJobs().stream()
                .anyMatch(j -> j.getService().getClassName().equals(EpgRefreshJob.class.getName())));
        EpgRefreshJob job = Robolectric.setupService(EpgRefreshJob.class);
        // The job is started directly with null parameters rather than through the scheduler.
        job.onStartJob(null);
        // A final copy for the lambda below, because channel is reassigned in the loop above.
        Core.Item refreshed = channel;
        Drive.until("the refresh", () -> shadowOf(job).getIsJobFinished() && EpgStore.updatedAt(app.account, refreshed) > before);
    }
}
