/*
 * Exercises each sign-in path of MainActivity's login form with Robolectric. Every test launches
 * the app past the first-run wizard, sets the mode spinner, fills the server, user, password,
 * playlist or MAC fields, presses Connect and waits for home or an error. The helpers are meant to
 * run in that order: mode, fields, connect, then home. signIn returns the App object, whose
 * account, items, cache and playing fields the assertions read. StartupTest reuses loginScreen,
 * signIn and home, so their waits and spinner positions are shared.
 */
package com.ralrevio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The login screen's modes, driven as a user does: mode spinner, fields, Connect, then the home screen. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    static final String SERVER = "http://provider.example:2052";
    /**
     * Stalker portal address; in mode 3 the same address has to be recognised as Stalker.
     */
    static final String PORTAL = SERVER + "/stalker_portal/c/";

    /** The first-run wizard was done earlier, with English chosen. */
    @Before public void wizardSeen() {
        // Setting these before each launch keeps the wizard from covering the form and makes the
        // English texts match.
        Drive.context().getSharedPreferences("preferences", 0).edit().putBoolean("setup_complete", true)
                .putString("language", "en").commit();
    }

    /** Launches the app and waits for its login form. */
    static MainActivity loginScreen() {
        MainActivity main = (MainActivity) Drive.launch();
        Drive.until("the login form", () -> main.findViewById(R.id.login_connect) != null);
        return main;
    }

    /** Chooses the spinner's mode (0 provider, 1 Xtream, 2 M3U, 3 auto, 4 Stalker). */
    static void mode(MainActivity main, int position) {
        main.loginMode.setSelection(position);
        // Lets queued work run after the selection so the form can switch its fields before the
        // position is checked.
        Drive.later(50);
        assertEquals(position, main.loginMode.getSelectedItemPosition());
    }

    static void connect(MainActivity main) {
        main.findViewById(R.id.login_connect).performClick();
    }

    static void home(MainActivity main) {
        Drive.until("the home screen", () -> main.findViewById(R.id.home_card_live) != null);
    }

    /** Signs in with server (or null to keep it), user and password in the given mode; waits for home. */
    static App signIn(MainActivity main, int position, String server, String user, String password) {
        mode(main, position);
        // A null server keeps what is already in the field, which the provider test relies on.
        if (server != null) main.server.setText(server);
        main.user.setText(user);
        main.pass.setText(password);
        connect(main);
        home(main);
        return (App) main.getApplication();
    }

    /**
     * Provider mode ignores the typed server and signs in to SERVER, and the spaces around the
     * user name are dropped.
     */
    @Test public void providerModeUsesTheFixedHost() {
        MainActivity main = loginScreen();
        // The server is typed under Xtream mode first, to show that it is not carried into
        // provider mode.
        mode(main, 1);
        main.server.setText("http://iptv-provider.example:2052");
        App app = signIn(main, 0, null, " demo ", "demo123");
        assertEquals("provider", app.account.mode);
        assertEquals(SERVER, app.account.server);
        assertEquals("demo", app.account.user);
        assertEquals("Active", app.account.status);
        assertTrue(Drive.shows("Live"));
    }

    @Test public void m3uUrlSplitsThePlaylist() {
        MainActivity main = loginScreen();
        mode(main, 2);
        // The playlist URL carries the credentials in its query; the account name is taken from
        // its host.
        main.playlistUrl.setText(SERVER + "/get.php?username=demo&password=demo123&type=m3u_plus");
        connect(main);
        home(main);
        App app = (App) main.getApplication();
        assertEquals("m3u", app.account.mode);
        assertTrue(app.account.name.startsWith("M3U • provider.example"));
        assertTrue(!app.items.isEmpty());
        // Only live entries stay in items, while movies and series go to the cache lists.
        for (Core.Item item : app.items) assertEquals("live", item.kind);
        assertTrue(!app.cache.get("movie").isEmpty());
        assertTrue(!app.cache.get("series").isEmpty());
    }

    @Test public void m3uLocalFileFromTheDocumentPicker() {
        MainActivity main = loginScreen();
        mode(main, 2);
        // Drive.click finds the button by its visible text.
        Drive.click("M3U file");
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // The document picker is started for result with code 14, and the test answers that start
        // below.
        assertEquals(14, pick.requestCode);
        Uri file = Uri.parse("content://com.example.files/document/list.m3u");
        // Registers the file's contents with the content resolver, so opening the picked URI reads
        // this one-channel playlist.
        shadowOf(main.getApplicationContext().getContentResolver()).registerInputStream(file, new ByteArrayInputStream(
                ("#EXTM3U\n#EXTINF:-1 tvg-id=\"a\" group-title=\"Local\",Home Camera\n" + SERVER + "/live/demo/demo123/101.ts\n")
                        .getBytes(StandardCharsets.UTF_8)));
        // Answers the picker with RESULT_OK and the document URI, which becomes the account's
        // server.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(file));
        home(main);
        App app = (App) main.getApplication();
        assertEquals("m3u-file", app.account.mode);
        assertEquals(file.toString(), app.account.server);
        assertEquals("Home Camera", app.items.get(0).name);
    }

    @Test public void stalkerPrefillsTheDeviceMac() {
        MainActivity main = loginScreen();
        mode(main, 4);
        String mac = main.macAddress.getText().toString();
        assertEquals(DeviceIdentity.mac(main), mac);
        // The prefilled MAC is the device identity: the 00:1A:79 prefix followed by three
        // upper-case hex pairs.
        assertTrue(mac.matches("00:1A:79(:[0-9A-F]{2}){3}"));
        main.server.setText(PORTAL);
        main.macAddress.setText("00:1a:79:00:00:01");
        connect(main);
        home(main);
        App app = (App) main.getApplication();
        assertEquals("stalker", app.account.mode);
        // The lower-case MAC typed above is stored in upper case as the account user.
        assertEquals("00:1A:79:00:00:01", app.account.user);
        // A Stalker account gets no movie card on home.
        assertNull(main.findViewById(R.id.home_card_movie));
    }

    /**
     * Mode 3 has to pick Stalker from the portal address and MAC alone.
     */
    @Test public void autoDetectFindsTheStalkerPortal() {
        MainActivity main = loginScreen();
        mode(main, 3);
        main.server.setText(PORTAL);
        main.macAddress.setText("00:1A:79:00:00:01");
        connect(main);
        home(main);
        assertEquals("stalker", ((App) main.getApplication()).account.mode);
    }

    /**
     * Both failures leave the login form in place and no account set.
     */
    @Test public void wrongPasswordAndEmptyM3uGiveTheAppsMessages() {
        MainActivity main = loginScreen();
        mode(main, 1);
        main.server.setText(SERVER);
        main.user.setText("demo");
        main.pass.setText("wrong");
        connect(main);
        Drive.until("the failure message", () -> Drive.shows("Connection failed"));
        // The failure dialog also holds an Arabic line, checked by a fragment of its text.
        assertTrue(Drive.shows("غير صحيحة"));
        assertNull(((App) main.getApplication()).account);
        Drive.click("Close");
        mode(main, 2);
        connect(main);
        // M3U mode with neither a URL nor a file is refused with this message.
        Drive.until("the M3U message", () -> Drive.shows("Enter an M3U URL or choose a local file."));
        assertTrue(main.findViewById(R.id.login_connect) != null);
    }

    @Test public void demoModePlaysTheDemoTitle() {
        MainActivity main = loginScreen();
        Drive.click("Try without a subscription");
        home(main);
        main.findViewById(R.id.home_card_movie).performClick();
        GridView grid = main.findViewById(R.id.catalog_grid);
        Drive.until("the demo title", () -> grid.getChildCount() == 1);
        assertTrue(Drive.shows("Local demo clip"));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        TitleDetailsActivity details = Drive.follow(main, TitleDetailsActivity.class);
        Drive.click("Watch now");
        // The details screen's result is handed to MainActivity by hand, and MainActivity then
        // starts the player.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(asked.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        Drive.until("the player", () -> shadowOf(main).peekNextStartedActivity() != null);
        PlayerActivity player = Drive.follow(main, PlayerActivity.class);
        App app = (App) player.getApplication();
        // The demo plays a clip packaged in the app's raw resources, without an account.
        assertEquals("android.resource://com.ralrevio.player/raw/demo", app.playing.url);
        assertNull(app.account);
        Drive.until("the demo clip playing", () -> Drive.shows("Ready"));
    }
}
