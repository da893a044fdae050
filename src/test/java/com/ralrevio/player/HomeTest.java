/*
 * Checks the home screen and where each of its entries leads. The order of the three cards follows
 * the comma list passed to signIn, and any kind left out comes last. The screen also holds twelve
 * actions and an expiry label. The tests lean on CatalogTest helpers for sign-in, the listed
 * titles and the last started intent. opens clicks an action, waits for its text and dismisses
 * every shown dialog, so each check starts on a bare home screen. back returns from a catalog view
 * and asserts the home screen. The last two tests repeat the layout checks with television and
 * landscape qualifiers.
 */
package com.ralrevio.player;

import static com.ralrevio.player.CatalogTest.listed;
import static com.ralrevio.player.CatalogTest.pick;
import static com.ralrevio.player.CatalogTest.signIn;
import static com.ralrevio.player.CatalogTest.started;
import static com.ralrevio.player.CatalogTest.tool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Home screen and what it reaches: continue watching, last channel, recently added, local picks. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /** The card ids in order, the number of actions and the expiry label. */
    static void assertHome(MainActivity main, int... cards) {
        // The cards are compared by view id in child order, so a swapped card fails even when all
        // three are present.
        ViewGroup row = main.findViewById(R.id.home_cards);
        List<Integer> ids = new ArrayList<>(), expected = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) ids.add(row.getChildAt(i).getId());
        for (int id : cards) expected.add(id);
        assertEquals(expected, ids);
        // Twelve actions on every layout here, phone or television.
        assertEquals(12, ((ViewGroup) main.findViewById(R.id.home_actions)).getChildCount());
        // demo's subscription on the stand-in ends in 30 days.
        assertTrue(((TextView) main.findViewById(R.id.home_subscription_expiry)).getText().toString()
                .matches("Subscription expiry: \\d{4}/\\d\\d/\\d\\d • Days remaining: 30"));
    }

    /** Clicks a home action and checks the dialog it opens, then closes it. */
    static void opens(String action, String shown) {
        Drive.click(action);
        Drive.until(action + " to show " + shown, () -> Drive.shows(shown));
        // Every dialog shown so far is dismissed, including ones from earlier actions, so the next
        // click lands on the home screen.
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        // Lets the posted dismissal work run before the next action.
        Drive.later(10);
    }

    static void back(MainActivity main) {
        // Returns through the toolbar's back button; each catalog view must lead straight back to
        // home.
        tool(main, R.id.main_back);
        assertEquals("home", main.screen);
    }

    @Test public void cardsFollowHomeOrderAndActionsOpenWhatTheyName() {
        // With "movie,live" the cards come out movie, live, series; the kind missing from the list
        // goes last, as the other tests also show.
        MainActivity main = signIn("movie,live");
        assertHome(main, R.id.home_card_movie, R.id.home_card_live, R.id.home_card_series);
        // Notifications reads the stored inbox, so the announcements fetch must have saved it
        // first.
        Drive.until("announcements", () -> main.getSharedPreferences("announcements", 0).contains("inbox"));
        opens("Notifications", "Welcome to version 3.9");
        opens("My account", "Username: demo");
        opens("Accounts", "✓ demo • Xtream");
        opens("Downloads", "No downloads yet");
        opens("Continue watching", "No saved movies or episodes to continue yet.");
        opens("Last channel", "No last channel saved for this subscription.");
        opens("By Karim", "Developed by Karim");
        Drive.click("Program guide");
        // Program guide leaves the screen as it is and starts EpgActivity instead.
        assertEquals(EpgActivity.class.getName(), started(main).getComponent().getClassName());
        Drive.click("Favorites");
        assertEquals("catalog", main.screen);
        assertTrue(main.favoritesOnly);
        back(main);
        Drive.click("Watchlist");
        assertTrue(main.watchlistOnly && main.screen.equals("catalog"));
        back(main);
        Drive.click("Recently added");
        assertEquals(Arrays.asList("الطريق الطويل"), listed(main));
        assertTrue(main.heading.getText().toString().startsWith("Recently added"));
        back(main);
        // Refresh reloads the live list from the source.
        List<Core.Item> before = main.app.items;
        Drive.click("Refresh");
        // A new list holding six live items means Refresh fetched again instead of reusing the
        // cache.
        Drive.until("the reloaded list", () -> main.app.items != before && main.app.items.size() == 6);
        assertEquals("home", main.screen);
    }

    @Test public void continueWatchingLastChannelAndLocalPicks() {
        MainActivity main = signIn("series,live,movie");
        Drive.click("Movies");
        listed(main);
        // The third shown movie, recorded below as part-watched.
        Core.Item moon = main.shown.get(2);
        // Records 65,000 ms of 4,980,000 ms, which Continue watching prints as "01:05 / 1:23:00"
        // (1 min 5 s of 83 min).
        RecentStore.record(main, moon, main.app.scope, 65_000, 4_980_000);
        back(main);
        // Picks from viewing metadata: the watched title's category comes first.
        Drive.click("Local recommendations");
        // The recorded title's category leads the picks, then the other titles.
        assertEquals(Arrays.asList("Moon Kids", "Harbor Lights", "الطريق الطويل", "Desert Wind"), listed(main));
        back(main);
        // The player remembers the channel it tunes, for Last channel.
        Drive.click("Live TV");
        // The player is built from the started intent, not followed, so the test can end its
        // lifecycle itself below.
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, started(main)).setup();
        // The player saves the tuned channel in the "player" preferences, and Last channel reads
        // it from there.
        Drive.until("the player to tune", () -> main.getSharedPreferences("player", 0).contains("current_channel_id"));
        player.pause().stop().destroy();
        // Drains the intents the player queued, so started(main) below returns the one from
        // Continue watching.
        while (shadowOf(main).getNextStartedActivity() != null) { } // what the player itself asked for
        back(main);
        Drive.click("Continue watching");
        pick("Moon Kids • 01:05 / 1:23:00");
        assertEquals(PlayerActivity.class.getName(), started(main).getComponent().getClassName());
        assertEquals("Moon Kids", main.app.playing.name);
        Drive.click("Last channel");
        assertEquals(PlayerActivity.class.getName(), started(main).getComponent().getClassName());
        // live:101 is the channel the player tuned first, saved above.
        assertEquals("live:101", main.app.playing.id);
    }

    @Config(qualifiers = "w960dp-h540dp-land-television")
    @Test public void televisionHome() {
        MainActivity main = signIn("live,series");
        assertHome(main, R.id.home_card_live, R.id.home_card_series, R.id.home_card_movie);
        GridLayout actions = main.findViewById(R.id.home_actions);
        // On a television the twelve actions sit in six columns, two rows.
        assertEquals(6, actions.getColumnCount());
        // The eleventh action carries the short label "Local picks" on this layout.
        assertEquals("Local picks", ((Button) actions.getChildAt(10)).getText().toString());
        Drive.click("Local picks");
        // Local picks opens the catalog filtered to recommendations.
        assertTrue(main.recommendOnly && main.screen.equals("catalog"));
    }

    @Config(qualifiers = "land")
    @Test public void landscapePhoneHome() {
        MainActivity main = signIn("series,movie");
        // Landscape phones load a layout that has the home_landscape view.
        assertTrue(main.findViewById(R.id.home_landscape) != null);
        assertHome(main, R.id.home_card_series, R.id.home_card_movie, R.id.home_card_live);
        main.findViewById(R.id.home_card_movie).performClick();
        // The movie card lists the same titles CatalogTest expects from the movie catalog.
        assertEquals(CatalogTest.MOVIES, listed(main));
    }
}
