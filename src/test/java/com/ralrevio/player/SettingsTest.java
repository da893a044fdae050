/*
 * Drives the Settings screen with Robolectric the way a user would. Each test reaches the home
 * screen, opens SettingsActivity from MainActivity's header and taps tiles found by view tag. It
 * then answers the dialogs those taps raise and checks SharedPreferences, the static Ui and Lang
 * state, and what MainActivity does with the action handed back. The helpers form one path: start
 * and signIn reach home, settings opens the activity, click and pick drive tiles and dialog lists,
 * and back delivers the finished activity's result. Every dialog helper works on the newest dialog
 * still showing, so a dialog opened over another is the one read and pressed.
 */
package com.ralrevio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Settings screen (phone grid, TV board), its editors and the actions it hands back to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Server address typed into the login form; the stream URL recorded in the privacy check is
     * built from it with the same user and password that signedIn uses.
     */
    static final String SERVER = "http://provider.example:2052";

    // ---- helpers shared with AccountsTest ----

    static SharedPreferences prefs() {
        // Opens the same preferences file the app writes in private mode, so the tests can seed
        // values before launch and read back what the editors stored.
        return Drive.context().getSharedPreferences("preferences", 0);
    }

    static void idle() {
        // Runs the tasks already due on the main looper, so click handlers and posted UI updates
        // finish before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the app in English and closes the two start-up notices (announcement, update offer). */
    static MainActivity start() {
        // English makes the texts matched below predictable, and a finished setup keeps the
        // first-run wizard from opening over the login form.
        prefs().edit().putString("language", "en").putBoolean("setup_complete", true).commit();
        MainActivity main = (MainActivity) Drive.launch();
        // Waits until at least two dialogs show at once; a leftover notice would otherwise be the
        // one top() returns.
        Drive.until("the start-up notices", () -> ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count() >= 2);
        // Closes every recorded dialog so that later top() calls find only dialogs the test opens
        // itself.
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        idle();
        // The notification permission request of the start is not of interest here.
        while (shadowOf(main).getNextStartedActivityForResult() != null) shadowOf(main).getNextStartedActivity();
        return main;
    }

    /** Signs in on the login screen with the Xtream stand-in. */
    static void signIn(MainActivity main, String mode, String user, String pass) {
        // Spinner position 1 is Xtream; any other mode string selects position 0, the provider
        // mode.
        main.loginMode.setSelection(mode.equals("xtream") ? 1 : 0);
        main.server.setText(SERVER);
        main.user.setText(user);
        main.pass.setText(pass);
        main.findViewById(R.id.login_connect).performClick();
        // Also matching the account's user keeps an earlier sign-in with another user from ending
        // the wait too soon.
        Drive.until("the home screen for " + user, () -> "home".equals(main.screen) && main.app.account != null && main.app.account.user.equals(user));
    }

    static MainActivity signedIn() {
        MainActivity main = start();
        signIn(main, "xtream", "demo", "demo123");
        return main;
    }

    /** Opens Settings from the header's button, as SettingsActivity for result. */
    static SettingsActivity settings(MainActivity main) {
        main.findViewById(R.id.main_settings).performClick();
        SettingsActivity s = Drive.follow(main, SettingsActivity.class);
        // Checks and consumes the for-result start, so later nextStarted calls see only what the
        // test itself triggers.
        assertEquals(110, shadowOf(main).getNextStartedActivityForResult().requestCode);
        return s;
    }

    static View tile(Activity s, String tag) {
        // Searches the whole window by tag, so the same lookup works on the phone grid and on the
        // TV board.
        View v = s.getWindow().getDecorView().findViewWithTag(tag);
        assertNotNull("tile " + tag, v);
        return v;
    }

    static void click(Activity s, String tag) {
        tile(s, tag).performClick();
        idle();
    }

    /** Delivers Settings' result to MainActivity as the framework does; returns the action handed back. */
    static String back(MainActivity main, SettingsActivity s) {
        // A tile that hands an action back must have finished Settings before its result is read.
        assertTrue(s.isFinishing());
        Intent data = shadowOf(s).getResultIntent();
        // The request intent names SettingsActivity so Robolectric can match it to the earlier
        // for-result start and pass its request code to MainActivity.
        shadowOf(main).receiveResult(new Intent(main, SettingsActivity.class), shadowOf(s).getResultCode(), data);
        idle();
        // Returns the settings_action extra, for example "colors" for the palette tile; a result
        // without an intent makes this line throw.
        return data.getStringExtra("settings_action");
    }

    /**
     * One round trip of open, tap and deliver; it only suits tiles that finish Settings, as back
     * asserts.
     */
    static String act(MainActivity main, String tag) {
        SettingsActivity s = settings(main);
        click(s, tag);
        return back(main, s);
    }

    /** The top-most showing dialog. */
    static AlertDialog top() {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        // Scans from newest to oldest and returns the first dialog still showing, or null; the
        // cast fails if that dialog is not an AlertDialog.
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).isShowing()) return (AlertDialog) all.get(i);
        return null;
    }

    /**
     * Joins the text of every TextView in the top dialog, buttons included, one per line, so
     * titles and messages can be searched with contains; it throws when no dialog is showing.
     */
    static String said() {
        List<View> views = new ArrayList<>();
        Drive.collect(top().getWindow().getDecorView(), views);
        StringBuilder b = new StringBuilder();
        for (View v : views) if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        return b.toString();
    }

    /**
     * Gives the index of the first list entry whose string form contains the text, or -1 when
     * there is no dialog, no list or no match.
     */
    static int row(String text) {
        AlertDialog d = top();
        ListView list = d == null ? null : d.getListView();
        if (list != null) for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (String.valueOf(list.getAdapter().getItem(i)).contains(text)) return i;
        return -1;
    }

    /** Taps the list entry of the top dialog that shows {@code text}. */
    static void pick(String text) {
        // Retries until the entry appears; on timeout it adds the dialog's whole text, or "no
        // dialog", to the failure message.
        try { Drive.until("a dialog entry " + text, () -> row(text) >= 0); }
        catch (AssertionError e) { throw new AssertionError(e.getMessage() + " in " + (top() == null ? "no dialog" : said())); }
        int p = row(text);
        // Fires the list's item-click listener for that row with no row view, passing the position
        // as both position and id.
        top().getListView().performItemClick(null, p, p);
        idle();
    }

    static void press(int which) {
        // performClick returns true whenever a listener ran, so this also passes when the handler
        // keeps the dialog open, as it does for invalid input.
        assertTrue(top().getButton(which).performClick());
        idle();
    }

    static void ok() {
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Returns the EditText at that index in the order Drive.collect visits the top dialog's views;
     * an index past the last field throws.
     */
    static EditText field(int index) {
        List<View> views = new ArrayList<>();
        Drive.collect(top().getWindow().getDecorView(), views);
        List<EditText> fields = new ArrayList<>();
        for (View v : views) if (v instanceof EditText) fields.add((EditText) v);
        return fields.get(index);
    }

    /**
     * Reads the tile's value line, for example "On" for the reduced tile once it is enabled, or ""
     * when the tile has no such line.
     */
    static String status(Activity s, String tag) {
        TextView v = tile(s, tag).findViewById(R.id.tv_settings_tile_value);
        return v == null ? "" : v.getText().toString();
    }

    static Intent nextStarted(Activity a) {
        // Pops the intent, so two calls return two different starts.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing started from " + a, next);
        return next;
    }

    // ---- tests ----

    @Test public void phoneGridEditorsWriteTheirKeys() {
        MainActivity main = signedIn();
        SettingsActivity s = settings(main);
        View root = s.getWindow().getDecorView();
        // The scroll tag marks the phone layout; the TV test asserts it is absent.
        assertNotNull(root.findViewWithTag("phone-settings-scroll"));
        int[] rows = {5, 11, 9, 8, 9}; // the sign-out tile ends the last grid while signed in
        // Each count is the number of tiles in one section, so adding or removing a tile changes
        // these numbers.
        for (int i = 0; i < rows.length; i++)
            assertEquals(rows[i], ((ViewGroup) root.findViewWithTag("phone-settings-grid-" + i)).getChildCount());
        assertTrue(((TextView) s.findViewById(R.id.tv_settings_footer)).getText().toString().contains("3.9.4"));
        // Title size before the text-scale change, kept to compare with the size after 130% is
        // chosen.
        float size = ((TextView) tile(s, "text").findViewById(R.id.tv_settings_tile_title)).getTextSize();

        // Each dialog choice stores its preference as soon as it is picked, with no confirm press,
        // so the reads below follow directly.
        click(s, "theme"); pick("Light");
        click(s, "text"); pick("130%");
        click(s, "reduced");
        click(s, "screensaver"); pick("Clock");
        click(s, "timer"); pick("1 minutes");
        click(s, "seek"); pick("30 seconds");
        SharedPreferences p = prefs();
        assertEquals("light", p.getString("theme", ""));
        assertEquals(1.3f, p.getFloat("text_scale", 0), 1e-4);
        assertTrue(p.getBoolean("reduced_motion", false));
        assertEquals("clock", p.getString("screensaver_mode", ""));
        assertEquals(1, p.getInt("screensaver_minutes", 0));
        assertEquals(30, p.getInt("seek_step_seconds", 0));
        // Statuses and the rebuilt page follow the stored values.
        assertEquals("Light", status(s, "theme"));
        assertEquals("On", status(s, "reduced"));
        assertEquals("Clock", status(s, "screensaver"));
        // The light theme also changes the shared Ui.foreground colour used by code in the same
        // process.
        assertEquals(0xFF111C2D, Ui.foreground);
        assertTrue(Glitch.reduced(s));
        // New size divided by old size must be 1.3 within 0.02, so the rebuilt tiles carry the
        // stored text scale.
        assertEquals(1.3f, ((TextView) tile(s, "text").findViewById(R.id.tv_settings_tile_title)).getTextSize() / size, 0.02);

        // Privacy mode clears the watch history when it is turned on.
        RecentStore.record(s, new Core.Item("m1", "Desert Wind", "Movies", SERVER + "/movie/demo/demo123/201.mp4", "movie", ""), main.app.scope, 5000, 60000);
        // The history holds one entry before privacy is turned on, so the empty list afterwards
        // shows the clearing.
        assertEquals(1, RecentStore.list(s).size());
        click(s, "privacy");
        assertTrue(p.getBoolean("privacy_mode", false));
        assertTrue(RecentStore.list(s).isEmpty());

        // Accent colour: a malformed value keeps the dialog open, #RRGGBB is stored and applied.
        s.finish();
        // The palette tile hands back "colors", and MainActivity then opens the accent dialog with
        // its hex field.
        assertEquals("colors", act(main, "palette"));
        EditText hex = field(0);
        // "#12" does not fit #RRGGBB, so the OK press only sets an error on the field.
        hex.setText("#12");
        ok();
        assertNotNull(hex.getError());
        hex.setText("#FF3366");
        ok();
        // The stored int carries full alpha: "#FF3366" becomes 0xFFFF3366.
        assertEquals(0xFFFF3366, p.getInt("accent", 0));
        assertEquals(0xFFFF3366, Ui.accent);
    }

    /**
     * The land-television qualifiers make Settings build the tabbed board instead of the phone
     * grid.
     */
    @Config(qualifiers = "land-television")
    @Test public void tvBoardTabsTilesAndLanguage() {
        MainActivity main = signedIn();
        SettingsActivity s = settings(main);
        assertNull(s.getWindow().getDecorView().findViewWithTag("phone-settings-scroll"));
        ViewGroup tabs = s.findViewById(R.id.tv_settings_tabs);
        assertEquals(5, tabs.getChildCount());
        ViewGroup grid = s.findViewById(R.id.tv_settings_grid);
        // At start the board shows the first tab's five tiles, with the accounts category title.
        assertEquals(5, grid.getChildCount());
        assertEquals("Saved subscriptions", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_settings_tile_title)).getText().toString());
        assertEquals("Subscriptions and accounts", ((TextView) s.findViewById(R.id.tv_settings_category_title)).getText().toString());

        tabs.getChildAt(4).performClick(); idle();
        // The last tab holds nine tiles, the sign-out tile among them while signed in.
        assertEquals(9, ((ViewGroup) s.findViewById(R.id.tv_settings_grid)).getChildCount());
        assertNotNull(tile(s, "logout"));
        // The tabs and grid are looked up again after each switch because the page is rebuilt on a
        // tab change.
        tabs = s.findViewById(R.id.tv_settings_tabs);
        tabs.getChildAt(1).performClick(); idle();
        grid = s.findViewById(R.id.tv_settings_grid);
        // This tab holds eleven tiles, the same count as the second phone grid.
        assertEquals(11, grid.getChildCount());
        assertEquals("Off", status(s, "reduced"));
        click(s, "reduced");
        assertTrue(prefs().getBoolean("reduced_motion", false));
        assertEquals("On", status(s, "reduced"));
        // D-pad right moves the focus to the neighbouring tile.
        View reduced = tile(s, "reduced");
        assertTrue(reduced.requestFocus());
        // The key goes through the activity's dispatch; true means it was handled rather than
        // ignored.
        assertTrue(s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        assertTrue(tile(s, "text").isFocused());

        click(s, "language");
        // The language tile finishes Settings, and MainActivity shows the language list itself.
        assertEquals("language", back(main, s));
        pick("العربية");
        // Picking that entry stores "ar" and switches Lang to right-to-left.
        assertEquals("ar", prefs().getString("language", ""));
        assertTrue(Lang.rtl());
        // MainActivity's header text changes at once, without a relaunch.
        assertEquals("الإعدادات", ((TextView) main.findViewById(R.id.main_settings)).getText().toString());
        // A fresh Settings instance opens in the new language, with its tiles laid out right to
        // left.
        s = settings(main);
        assertEquals("الاشتراكات المحفوظة", ((TextView) tile(s, "accounts").findViewById(R.id.tv_settings_tile_title)).getText().toString());
        assertEquals(View.LAYOUT_DIRECTION_RTL, tile(s, "accounts").getLayoutDirection());
    }

    /**
     * Sets a PIN, the parental filter and a hidden item under the Default profile, then checks
     * that a new profile starts without them and that switching back restores them.
     */
    @Test public void profilesPinParentalAndHiddenItems() {
        MainActivity main = signedIn();
        SharedPreferences p = prefs();
        assertEquals("pin", act(main, "pin"));
        EditText pin = field(0);
        pin.setText("12");
        ok();
        assertNotNull(pin.getError());
        // A two-digit PIN is refused and nothing is written.
        assertFalse(p.contains("pin_hash"));
        pin.setText("2468");
        ok();
        // The expected value is Core.hash of the stored salt, a colon and the PIN, for example
        // salt + ":2468".
        assertEquals(Core.hash(p.getString("pin_salt", "") + ":2468"), p.getString("pin_hash", ""));

        assertEquals("parental", act(main, "parental"));
        ok(); // Enable
        assertTrue(p.getBoolean("parental_enabled", false));
        // The live list now leaves out the adult category.
        main.findViewById(R.id.home_card_live).performClick();
        // Waits for a known channel in the live catalog, so the absence check on the
        // adult-category channel runs on a loaded list.
        Drive.until("the live list", () -> "catalog".equals(main.screen) && shown(main, "Cartoon Land") >= 0);
        assertEquals(-1, shown(main, "Night Cinema"));

        // Hide a channel from its options, then bring it back from Settings.
        int at = shown(main, "Cartoon Land");
        // Calls the grid's long-click listener directly to open the channel's options menu.
        main.grid.getOnItemLongClickListener().onItemLongClick(main.grid, null, at, at);
        pick("Hide item");
        // The key comes from profileKey, which keeps one hidden set per profile; the Kids checks
        // below rely on this.
        String hidden = main.profileKey("hidden_items");
        assertEquals(1, p.getStringSet(hidden, null).size());
        Drive.until("the channel hidden", () -> shown(main, "Cartoon Land") < 0);
        assertEquals("hidden", act(main, "hidden"));
        // Picking the entry in the hidden list brings it back and empties the stored set.
        pick("Cartoon Land");
        assertTrue(p.getStringSet(hidden, null).isEmpty());
        Drive.until("the channel back", () -> shown(main, "Cartoon Land") >= 0);

        // A new local profile starts from its own settings; switching back restores Default's.
        assertEquals("profiles", act(main, "profiles"));
        press(AlertDialog.BUTTON_POSITIVE); // Add profile
        field(0).setText("Kids");
        ok();
        assertEquals("Kids", p.getString("active_profile", ""));
        assertTrue(p.getStringSet("profiles", null).contains("Kids"));
        // Kids starts with parental control off and no hidden items, although Default has both.
        assertFalse(p.getBoolean("parental_enabled", false));
        assertTrue(main.hiddenItems.isEmpty());
        act(main, "profiles");
        pick("Default");
        assertEquals("Default", main.profile);
        // Switching back reloads Default's stored parental flag.
        assertTrue(p.getBoolean("parental_enabled", false));
    }

    /**
     * Position of the first Core.Item in MainActivity's adapter whose name equals the text
     * exactly, or -1 when there is no adapter or no match; entries of other types are skipped.
     */
    static int shown(MainActivity main, String name) {
        if (main.adapter == null) return -1;
        for (int i = 0; i < main.adapter.getCount(); i++) {
            Object item = main.adapter.getItem(i);
            if (item instanceof Core.Item && name.equals(((Core.Item) item).name)) return i;
        }
        return -1;
    }

    @Test public void myAccountShowsTheExpiryAndAboutLinksToWhatsApp() {
        MainActivity main = signedIn();
        assertEquals("account", act(main, "account"));
        // The account action only finishes Settings, and MainActivity then loads and shows the
        // details, hence the wait.
        Drive.until("my account", () -> top() != null && said().contains("My account"));
        // said() is passed as the assertion message so a failure shows the dialog's text.
        assertTrue(said(), said().contains("Days remaining: 30"));
        assertTrue(said().contains("Username: demo"));
        top().dismiss();
        // The programming button on home opens the about dialog with the version.
        main.findViewById(R.id.home_programming).performClick(); idle();
        assertTrue(said().contains("Version 3.9.4"));
        ok(); // WhatsApp
        assertEquals("https://wa.me/966500000000", nextStarted(main).getDataString());
    }

    /**
     * Starts signed out because the contact and M3U steps use the login screen.
     */
    @Test public void contactTroubleshootHelpAndSupport() {
        MainActivity main = start();
        // Subscription contact from the login screen hands its link to WhatsApp.
        main.findViewById(R.id.login_subscribe).performClick(); idle();
        assertTrue(said().contains("0500000000"));
        ok(); // Message on WhatsApp
        Intent wa = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, wa.getAction());
        assertEquals("https://wa.me/966500000000", wa.getDataString());

        // A refused playlist leaves an error that the troubleshooting assistant reads.
        main.loginMode.setSelection(2);
        main.playlistUrl.setText(SERVER + "/get.php?username=demo&password=wrong&type=m3u_plus");
        main.findViewById(R.id.login_connect).performClick();
        Drive.until("the error", () -> top() != null && said().contains("Connection failed"));
        top().dismiss();
        // The tools tile returns "troubleshoot", and the assistant explains the error left by the
        // failed sign-in.
        assertEquals("troubleshoot", act(main, "tools"));
        assertTrue(said(), said().contains("rejected credentials"));
        ok(); // Test connection
        assertEquals(NetworkDiagnosticsActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        // The help action opens a topic list, and picking a topic shows its advice.
        assertEquals("help", act(main, "help"));
        pick("Playback issues");
        assertTrue(said().contains("Try HLS / TS for live streams"));
        top().dismiss();

        // Support feedback: an empty message keeps the form open; the text goes to WhatsApp.
        SettingsActivity s = settings(main);
        click(s, "support");
        EditText message = top().findViewById(R.id.support_message);
        // With an empty message the positive button only sets an error, and the form stays open.
        ok();
        assertNotNull(message.getError());
        assertTrue(top().isShowing());
        message.setText("Freezes when opening Movies");
        ((EditText) top().findViewById(R.id.support_name)).setText("Sara");
        ok();
        // The share is started from Settings itself, not from MainActivity.
        Intent share = nextStarted(s);
        assertEquals(Intent.ACTION_VIEW, share.getAction());
        // getQueryParameter decodes the text, so the checks match the plain message.
        String text = Uri.parse(share.getDataString()).getQueryParameter("text");
        assertTrue(share.getDataString().startsWith("https://wa.me/966500000000?text="));
        // The message must carry the name line, the typed text and the app version with its build
        // number.
        assertTrue(text, text.contains("Name: Sara") && text.contains("Freezes when opening Movies") && text.contains("3.9.4 (29)"));
    }
}
