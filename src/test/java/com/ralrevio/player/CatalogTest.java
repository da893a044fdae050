/*
 * Exercises MainActivity's catalog screen under Robolectric. Each test signs in through the login
 * form, opens a home card, then drives toolbar buttons, long-press option dialogs, the search
 * field and recognizer results, and checks which titles the grid shows. Every helper follows one
 * pattern: act on a view, then run the main looper with Drive.later or Drive.until so that posted
 * work and background loads finish before the next step. listed is the point where the tests
 * synchronize: it returns only after the activity's catalog fields show a finished render for the
 * current item source.
 */
package com.ralrevio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Catalog screen: lists, categories, search, sort, favorites, filters, paging, refresh, disk cache, live start. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    /** Signs in on the login screen as demo on the Xtream stand-in; the home cards follow homeOrder. */
    static MainActivity signIn(String homeOrder) {
        // Seeds the preferences before launch: English text, setup marked complete, and
        // home_order, which sets the order of the home cards.
        Drive.context().getSharedPreferences("preferences", 0).edit().putString("language", "en")
                .putBoolean("setup_complete", true).putString("home_order", homeOrder).commit();
        MainActivity main = (MainActivity) Drive.launch();
        // Drive.until runs the looper and polls for up to 20 s; the connect button exists only
        // after MainActivity has built the login form.
        Drive.until("the login form", () -> main.findViewById(R.id.login_connect) != null);
        // Selection 1 of the login-mode spinner is the mode used with a server, user and password.
        // The 10 ms advance lets the spinner's selection callback run before the fields are
        // filled.
        main.loginMode.setSelection(1);
        Drive.later(10);
        main.server.setText("http://provider.example:2052");
        main.user.setText("demo");
        main.pass.setText("demo123");
        main.findViewById(R.id.login_connect).performClick();
        Drive.until("the home screen", () -> main.findViewById(R.id.home_cards) != null);
        // The empty loop drains every queued activity start, however many there are, so a later
        // started() call sees only starts that the test itself caused.
        while (shadowOf(main).getNextStartedActivity() != null) { } // the start-up permission request
        return main;
    }

    /** Clicks the row showing {@code text} in the top-most list or grid (a dialog's items or the catalog). */
    static void pick(String text) {
        // A lambda cannot assign locals, so the array carries the match out of it: slot 0 holds
        // the AdapterView and slot 1 the boxed position.
        Object[] found = new Object[2];
        Drive.until("a row showing " + text, () -> {
            // Drive.views lists the top-most window first, so a dialog's list is searched before
            // the catalog grid behind it.
            for (View v : Drive.views())
                if (v instanceof AdapterView)
                    for (int i = 0; i < ((AdapterView<?>) v).getCount(); i++) {
                        Object row = ((AdapterView<?>) v).getItemAtPosition(i);
                        // A Core.Item row is matched by its name and any other row by
                        // String.valueOf. Because the match uses contains, "Movies" would also
                        // match "Family Movies".
                        if (!(row instanceof Core.Item ? ((Core.Item) row).name : String.valueOf(row)).contains(text)) continue;
                        found[0] = v; found[1] = i;
                        return true;
                    }
            return false;
        });
        ((AdapterView<?>) found[0]).performItemClick(null, (int) found[1], (int) found[1]);
        Drive.later(10);
    }

    /** Long-presses the catalog card of that title. */
    static void hold(MainActivity main, String name) {
        // Scans the adapter rather than the laid-out grid, so a card scrolled out of view is still
        // found. The listener is called directly with the index as both position and id.
        for (int i = 0; i < main.adapter.getCount(); i++)
            if (((Core.Item) main.adapter.getItem(i)).name.equals(name)) {
                main.grid.getOnItemLongClickListener().onItemLongClick(main.grid, null, i, i);
                Drive.later(10);
                return;
            }
        throw new AssertionError(name + " is not listed");
    }

    /** Moves a channel through its options and waits for the list to show it at {@code index}. */
    static void move(MainActivity main, String name, String action, int index) {
        // Each call moves the channel one step. until then waits for the saved reorder to render,
        // for example index 2 after one move up from 3.
        hold(main, name);
        pick(action);
        Drive.until(name + " at " + index, () -> listed(main).indexOf(name) == index);
    }

    /**
     * Clicks a toolbar button by id, then lets 10 ms of posted work run.
     */
    static void tool(MainActivity main, int id) {
        main.findViewById(id).performClick();
        Drive.later(10);
    }

    /** The titles the catalog lists once the render for the current selection and any load have finished. */
    static List<String> listed(MainActivity main) {
        // The 200 ms advance lets delayed catalog work fall due. The condition then needs four
        // things: no load running, no render task pending, a result built from the current
        // app.items, and that result's rows being the very list shown (compared by reference).
        // This way a result left over from an earlier query or kind does not pass.
        Drive.later(200);
        Drive.until("the list", () -> !main.catalogLoading && main.catalogTask == null && main.catalogResult != null
                && main.catalogResult.request.source == main.app.items && main.catalogResult.rows == main.shown);
        List<String> names = new ArrayList<>();
        for (Core.Item item : main.shown) names.add(item.name);
        return names;
    }

    /**
     * Waits for the next activity start from that activity and returns its intent; the one-slot
     * array carries it out of the lambda.
     */
    static Intent started(Activity from) {
        Intent[] next = new Intent[1];
        Drive.until("an activity start", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * The movie catalog in source order, which is what the list shows with no category, query,
     * sort or filter applied.
     */
    static final List<String> MOVIES = Arrays.asList("الطريق الطويل", "Desert Wind", "Moon Kids", "Harbor Lights");

    @Test public void moviesCategoriesSearchVoiceAndSort() {
        MainActivity main = signIn("series,live,movie");
        Drive.click("Movies");
        assertEquals(MOVIES, listed(main));
        // The categories button opens a picker dialog, and pick finds its row in that top-most
        // window.
        tool(main, R.id.catalog_categories);
        pick("Family Movies");
        assertEquals(Arrays.asList("Moon Kids", "Harbor Lights"), listed(main));
        tool(main, R.id.catalog_categories);
        pick("All Movies");
        // A word of the story (metadata), a one-letter typo of a title word, and a blank query.
        main.search.setText("lighthouse");
        assertEquals(Arrays.asList("Harbor Lights"), listed(main));
        // An Arabic word that is not in any title matches only through the story metadata.
        main.search.setText("الصحراء");
        assertEquals(Arrays.asList("الطريق الطويل"), listed(main));
        main.search.setText("Dessert");
        assertEquals(Arrays.asList("Desert Wind"), listed(main));
        // A query of only spaces counts as blank, so the full list returns.
        main.search.setText("   ");
        assertEquals(MOVIES, listed(main));
        // Voice search: the recognizer's answer becomes the query; one naming another kind switches catalogs.
        tool(main, R.id.catalog_voice);
        // The voice button starts a speech recognizer intent. receiveResult hands a fake
        // recognition back, as if the user had spoken.
        Intent speech = started(main);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        shadowOf(main).receiveResult(speech, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("rocket"))));
        assertEquals(Arrays.asList("Moon Kids"), listed(main));
        // A result whose first word names another kind switches app.kind to series. The list then
        // holds only Signal Lost.
        shadowOf(main).receiveResult(speech, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("series signal"))));
        assertEquals("series", main.app.kind);
        assertEquals(Arrays.asList("Signal Lost"), listed(main));
        Drive.click("Movies");
        // Each press of the sort button moves to the next of three orders, and the three asserted
        // lists differ from one another.
        tool(main, R.id.catalog_sort);
        assertEquals(Arrays.asList("Desert Wind", "Harbor Lights", "Moon Kids", "الطريق الطويل"), listed(main));
        tool(main, R.id.catalog_sort);
        assertEquals(Arrays.asList("الطريق الطويل", "Moon Kids", "Harbor Lights", "Desert Wind"), listed(main));
        tool(main, R.id.catalog_sort);
        assertEquals(Arrays.asList("الطريق الطويل", "Moon Kids", "Desert Wind", "Harbor Lights"), listed(main));
    }

    @Test public void itemOptionsFavoritesWatchlistHideAndDetails() {
        MainActivity main = signIn("series,live,movie");
        Drive.click("Movies");
        listed(main);
        hold(main, "Desert Wind");
        pick("Add to favorites");
        // A favorite is shown with a heart before its title.
        assertTrue(Drive.shows("♥ Desert Wind"));
        // The favorite button toggles a favorites-only filter. The second press turns it off, so
        // the later steps see the full list.
        tool(main, R.id.catalog_favorite);
        assertEquals(Arrays.asList("Desert Wind"), listed(main));
        tool(main, R.id.catalog_favorite);
        hold(main, "Moon Kids");
        pick("Add to watchlist");
        tool(main, R.id.catalog_watchlist);
        assertEquals(Arrays.asList("Moon Kids"), listed(main));
        tool(main, R.id.catalog_watchlist);
        hold(main, "Harbor Lights");
        pick("Hide item");
        // A hidden title leaves the listing, and the rest keep their source order.
        assertEquals(Arrays.asList("الطريق الطويل", "Desert Wind", "Moon Kids"), listed(main));
        hold(main, "Moon Kids");
        pick("Remove from watchlist");
        tool(main, R.id.catalog_watchlist);
        // With its only entry removed, the watchlist filter gives an empty list rather than
        // falling back to everything.
        assertEquals(Arrays.asList(), listed(main));
        tool(main, R.id.catalog_watchlist);
        hold(main, "Desert Wind");
        pick("Content details");
        Intent details = started(main);
        assertEquals(TitleDetailsActivity.class.getName(), details.getComponent().getClassName());
    }

    @Test public void advancedFiltersSaveAndClear() {
        MainActivity main = signIn("series,live,movie");
        Drive.click("Movies");
        listed(main);
        tool(main, R.id.catalog_filter);
        // On the movie catalog the filter button opens a dialog of spinners. The first one lists
        // years, and "2021" is chosen by its adapter position, which leaves Desert Wind.
        spinners().get(0).setSelection(((android.widget.ArrayAdapter<String>) spinners().get(0).getAdapter()).getPosition("2021"));
        Drive.click("Save");
        assertEquals(Arrays.asList("Desert Wind"), listed(main));
        tool(main, R.id.catalog_filter);
        // With the year back at its first entry, only the fourth spinner's fifth entry narrows the
        // list, here to Moon Kids.
        spinners().get(0).setSelection(0);
        spinners().get(3).setSelection(4);
        Drive.click("Save");
        assertEquals(Arrays.asList("Moon Kids"), listed(main));
        tool(main, R.id.catalog_filter);
        // Clear filters drops every saved filter and restores the source-order list.
        Drive.click("Clear filters");
        assertEquals(MOVIES, listed(main));
    }

    /**
     * Visible spinners, top-most window first, so a dialog's spinners come before any on the
     * activity.
     */
    static List<Spinner> spinners() {
        List<Spinner> out = new ArrayList<>();
        for (View v : Drive.views()) if (v instanceof Spinner) out.add((Spinner) v);
        return out;
    }

    @Test public void liveCardTunesFirstVisibleChannelAndLiveOptions() {
        MainActivity main = signIn("series,live,movie");
        Drive.click("Live TV");
        // The Live TV card starts the player straight away on the first channel, live:101.
        assertEquals(PlayerActivity.class.getName(), started(main).getComponent().getClassName());
        assertEquals("live:101", main.app.playing.id);
        // The list left behind the player is complete: its channel categories open.
        tool(main, R.id.catalog_filter);
        pick("Sports");
        assertEquals(Arrays.asList("Sport One HD", "Goal TV"), listed(main));
        tool(main, R.id.catalog_filter);
        pick("All Live TV");
        hold(main, "الخبر الإخبارية");
        pick("Hide item");
        // After the hide, the five remaining channels list Night Cinema at index 4. Four single
        // moves up take it to 0, and each step waits for its index.
        for (int i = 3; i >= 0; i--) move(main, "Night Cinema", "Move channel up", i);
        // Sport One HD sits at index 2 and one move down puts it at 3, giving the order asserted
        // next.
        move(main, "Sport One HD", "Move channel down", 3);
        assertEquals(Arrays.asList("Night Cinema", "World News 24", "Goal TV", "Sport One HD", "Cartoon Land"), listed(main));
        hold(main, "World News 24");
        pick("Program guide");
        Intent guide = started(main);
        assertEquals(EpgActivity.class.getName(), guide.getComponent().getClassName());
        // The guide receives the channel's item id in the epg_channel extra.
        assertEquals("live:102", guide.getStringExtra("epg_channel"));
        // Hidden (first in source order) and parental-blocked (first in the custom order) channels are skipped.
        main.prefs.edit().putBoolean("parental_enabled", true).commit();
        tool(main, R.id.main_back);
        Drive.click("Live TV");
        assertEquals(PlayerActivity.class.getName(), started(main).getComponent().getClassName());
        assertEquals("World News 24", main.app.playing.name);
    }

    /**
     * The landscape qualifier gives a layout wide enough for the catalog to split into pages.
     */
    @Config(qualifiers = "land")
    @Test public void pagingOnWidePhone() {
        MainActivity main = signIn("series,live,movie");
        Drive.click("Live TV");
        started(main);
        List<String> all = listed(main);
        // The page size is computed after layout, so the test waits until it is set and smaller
        // than the list.
        Drive.until("pages", () -> main.catalogPageSize > 0 && main.catalogPageSize < all.size());
        int size = main.catalogPageSize;
        // The page count is a ceiling division: for example, 7 channels with a page size of 3 give
        // (7 + 2) / 3 = 3 pages.
        assertTrue(main.catalogPageLabel.getText().toString().startsWith("Page 1 / " + (all.size() + size - 1) / size));
        tool(main, R.id.catalog_page_next);
        assertTrue(main.catalogPageLabel.getText().toString().startsWith("Page 2 /"));
        // Page 2 starts at the item with index size of the full list.
        assertEquals(all.get(size), ((Core.Item) main.adapter.getItem(0)).name);
        tool(main, R.id.catalog_page_previous);
        assertEquals(all.get(0), ((Core.Item) main.adapter.getItem(0)).name);
        // The rail's category list pages too.
        String first = main.categoryAdapter.getItem(0);
        tool(main, R.id.category_page_next);
        assertTrue(!main.categoryAdapter.getItem(0).equals(first));
    }

    @Test public void refreshAndDiskCacheAfterRestartWithoutNetwork() throws Exception {
        MainActivity main = signIn("series,live,movie");
        Drive.click("Movies");
        assertEquals(MOVIES, listed(main));
        // Refresh swaps in a new list object, so a change of reference shows that a reload
        // finished.
        List<Core.Item> loaded = main.app.items;
        tool(main, R.id.catalog_refresh);
        Drive.until("the reloaded list", () -> main.app.items != loaded);
        assertEquals(MOVIES, listed(main));
        // The cache file lives in the no-backup files directory, under catalog-v1, named by
        // Core.hash of the scope joined with "|movie".
        File file = new File(new File(main.getNoBackupFilesDir(), "catalog-v1"), Core.hash(main.app.scope + "|movie") + ".bin");
        Drive.until("the cache file", file::exists);
        // ISO-8859-1 maps each byte to one char, so a title stored as plain text would show up.
        // Its absence means the file does not hold the title in that form.
        assertTrue(!new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("Desert Wind"));
        // Restart: the lists in memory are gone and the account's server no longer answers.
        main.finish();
        main.app.catalogWarmup.stop();
        main.app.cache.clear();
        main.app.catalogPreviews.clear();
        main.app.items = new ArrayList<>();
        main.app.account.server = "http://provider.example:9";
        // The account stays in the App, so the relaunch goes straight to home without the login
        // form.
        MainActivity again = (MainActivity) Drive.launch();
        Drive.until("home", () -> again.findViewById(R.id.home_cards) != null);
        again.findViewById(R.id.home_card_movie).performClick();
        assertEquals(MOVIES, listed(again));
        tool(again, R.id.catalog_refresh);
        // A failed refresh reports in the status line and keeps the list loaded from disk.
        Drive.until("the refresh to fail", () -> String.valueOf(again.status.getText()).contains("Could not load the list"));
        assertEquals(MOVIES, listed(again));
    }
}
