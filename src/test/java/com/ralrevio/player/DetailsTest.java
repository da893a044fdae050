/*
 * Tests the title details screen reached from the catalog. details() clicks a home card, taps a
 * title, follows the TitleDetailsActivity that starts and waits for the provider-supplied text.
 * play() presses Play, checks that the screen finished with RESULT_OK, and delivers that result to
 * MainActivity through the shadow, which then starts playback or shows a series' seasons. The
 * tests check the detail texts, the trailer intent, and what PlayerActivity reports through
 * remoteState.
 */
package com.ralrevio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A title's details, its Play and trailer; a series' seasons and episodes. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
    static final String SERVER = "http://provider.example:2052";

    /** Signs in on the login screen as the Xtream stand-in user demo/demo123 and waits for home. */
    static MainActivity signIn() {
        Drive.context().getSharedPreferences("preferences", 0).edit().putString("language", "en")
                .putBoolean("setup_complete", true).commit();
        MainActivity main = (MainActivity) Drive.launch();
        Drive.until("the login form", () -> main.findViewById(R.id.login_connect) != null);
        main.loginMode.setSelection(1);
        Drive.later(10);
        main.server.setText(SERVER);
        main.user.setText("demo");
        main.pass.setText("demo123");
        main.findViewById(R.id.login_connect).performClick();
        Drive.until("the home screen", () -> main.findViewById(R.id.home_cards) != null);
        return main;
    }

    /** Taps the list or grid row (catalog card, dialog item, channel) that shows {@code text}, also one scrolled out of view. */
    static void tap(String text) {
        // Any row the helper finds is clicked, including one that exists only in the adapter and
        // has no laid-out view.
        row(text, false);
    }

    static void row(String text, boolean longPress) {
        // until only reports success, so find runs again to get the match it saw.
        Drive.until("a row showing " + text, () -> find(text) != null);
        Object[] row = find(text);
        AdapterView<?> list = (AdapterView<?>) row[0];
        int at = (Integer) row[2];
        // A long press calls the listener directly, with the row view (or null), the position and
        // the adapter's id for it. A short press goes through performItemClick.
        if (longPress) list.getOnItemLongClickListener().onItemLongClick(list, (View) row[1], at, list.getItemIdAtPosition(at));
        else list.performItemClick((View) row[1], at, list.getItemIdAtPosition(at));
        // Runs all posted main-thread work so that the click's effects are visible to the caller.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** {list, row view or null, position} of the row showing or holding {@code text}, top-most window first. */
    static Object[] find(String text) {
        // First looks for a laid-out view showing the text, then climbs its parents until reaching
        // the row view whose parent is an AdapterView.
        View v = Drive.find(text);
        while (v != null && !(v.getParent() instanceof AdapterView)) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        // getPositionForView turns that row view into its adapter position.
        if (v != null) return new Object[]{v.getParent(), v, ((AdapterView<?>) v.getParent()).getPositionForView(v)};
        // Fallback for rows that are not laid out: scans each adapter's items by String.valueOf,
        // and returns a null view with the index.
        for (View w : Drive.views())
            if (w instanceof AdapterView && ((AdapterView<?>) w).getAdapter() != null)
                for (int i = 0; i < ((AdapterView<?>) w).getAdapter().getCount(); i++)
                    if (String.valueOf(((AdapterView<?>) w).getAdapter().getItem(i)).contains(text)) return new Object[]{w, null, i};
        return null;
    }

    /** Opens the details of a catalog title from the given home card. */
    static TitleDetailsActivity details(MainActivity main, String card, String title) {
        Drive.click(card);
        tap(title);
        // Tapping a title starts TitleDetailsActivity, which Drive.follow builds and sets up.
        TitleDetailsActivity details = Drive.follow(main, TitleDetailsActivity.class);
        Drive.until("the provider's details", () -> Drive.shows("Details supplied by your subscription provider"));
        return details;
    }

    /** Presses the details screen's Play and hands its result back to MainActivity, as the system does. */
    static void play(MainActivity main, TitleDetailsActivity details) {
        details.findViewById(R.id.title_details_play).performClick();
        // Play must finish the details screen with RESULT_OK, which the next line hands back to
        // MainActivity.
        assertTrue(details.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        // The details activity's own intent is the one MainActivity started, so receiveResult can
        // match it to that request.
        shadowOf(main).receiveResult(details.getIntent(), Activity.RESULT_OK, shadowOf(details).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test public void movieDetailsTrailerAndPlay() throws Exception {
        MainActivity main = signIn();
        TitleDetailsActivity details = details(main, "Movies", "الطريق الطويل");
        assertEquals("الطريق الطويل", text(details, R.id.title_details_name));
        String summary = text(details, R.id.title_details_summary);
        // The summary joins the year, the rating and a duration, all checked in a single string.
        assertTrue(summary, summary.contains("2019") && summary.contains("Rating: 7.4") && summary.contains("Duration: "));
        assertTrue(text(details, R.id.title_details_story).contains("رحلة عائلة عبر الصحراء"));
        String credits = text(details, R.id.title_details_credits);
        assertTrue(credits, credits.contains("Cast: سامي يوسف") && credits.contains("Director: كريم نور"));

        View trailer = details.findViewById(R.id.title_details_trailer);
        assertTrue(trailer.isEnabled());
        trailer.performClick();
        // The trailer opens an ACTION_VIEW intent for the trailer address rather than playing
        // in-app.
        Intent view = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", view.getDataString());

        play(main, details);
        PlayerActivity player = Drive.follow(main, PlayerActivity.class);
        Drive.until("the movie plays", () -> PlayerTest.playing(player));
        // remoteState reports the id of the item being played.
        assertEquals("movie:201", player.remoteState().getString("itemId"));
    }

    @Test public void movieWithoutTrailerHasTheButtonOff() {
        MainActivity main = signIn();
        TitleDetailsActivity details = details(main, "Movies", "Desert Wind");
        assertTrue(text(details, R.id.title_details_credits).contains("Huda Amin"));
        // A title with no trailer still shows the button, but disabled.
        assertFalse(details.findViewById(R.id.title_details_trailer).isEnabled());
    }

    @Test public void seriesSeasonsAndEpisodes() throws Exception {
        MainActivity main = signIn();
        TitleDetailsActivity details = details(main, "Series", "Signal Lost");
        // For a series the Play button is relabelled and leads to the season list instead of the
        // player.
        assertEquals("Seasons and episodes", text(details, R.id.title_details_play));
        play(main, details);
        Drive.until("the seasons", () -> Drive.shows("الموسم 2 · 2"));
        assertTrue(Drive.shows("الموسم 1 · 2"));
        // Tapping a season row lists its episodes, and tapping an episode starts the player.
        tap("الموسم 2 · 2");
        tap("Signal Lost S02E01");
        PlayerActivity player = Drive.follow(main, PlayerActivity.class);
        Drive.until("the episode plays", () -> PlayerTest.playing(player));
        assertEquals("Signal Lost S02E01", player.remoteState().getString("currentTitle"));
        // Starting one episode leaves four entries in the App playlist, not just the one tapped.
        assertEquals(4, ((App) main.getApplication()).playlist.size());
    }
}
