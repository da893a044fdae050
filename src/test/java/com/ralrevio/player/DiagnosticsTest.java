/*
 * Tests the network diagnostics screen reached from settings. open() requires SettingsTest.act to
 * report "diagnostics" for the network entry, then follows the activity it started. The first test
 * signs in with a server login and runs the subscription test, the download-speed check and the
 * device status in turn. The second signs in with an M3U playlist address and checks the item
 * count the test reports, then points the account at another port to check the error text and
 * advice.
 */
package com.ralrevio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings' network diagnostics against the Xtream, M3U and speed-test stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    static NetworkDiagnosticsActivity open(MainActivity main) {
        assertEquals("diagnostics", SettingsTest.act(main, "network"));
        return Drive.follow(main, NetworkDiagnosticsActivity.class);
    }

    @Test public void statusXtreamTestAndDownloadSpeed() {
        NetworkDiagnosticsActivity d = open(SettingsTest.signedIn());
        assertTrue(Drive.shows("Connection: "));
        Drive.click("Test subscription connection");
        Drive.until("the provider's answer", () -> Drive.shows("The provider accepted the subscription and returned an active status."));
        assertTrue(Drive.shows("Response time: "));
        Drive.click("Approximate download speed");
        Drive.until("the speed", () -> Drive.shows(" Mbps"));
        // Drive.texts() is the failure message, so a mismatch prints everything on screen. The
        // speed check reports the size it fetched, 1024 KB.
        assertTrue(Drive.texts(), Drive.shows("1024 KB · "));
        Drive.click("Device network status");
        // Device status replaces the speed result rather than adding to it.
        assertTrue(Drive.shows("Connection: ") && !Drive.shows("Mbps"));
    }

    @Test public void m3uPlaylistThenTheServerDown() {
        MainActivity main = SettingsTest.start();
        SignInTest.mode(main, 2);
        main.playlistUrl.setText(SignInTest.SERVER + "/playlist/demo/demo123.m3u");
        SignInTest.connect(main);
        SignInTest.home(main);
        open(main);
        Drive.click("Test subscription connection");
        // The reported count must equal the size of the playlist cached under all_m3u.
        Drive.until("the playlist", () -> Drive.shows("Subscription playlist loaded: " + main.app.cache.get("all_m3u").size() + " items."));
        // The provider stops answering: nothing listens on its port any more.
        main.app.account.server = "http://provider.example:2053/playlist/demo/demo123.m3u";
        Drive.click("Test subscription connection");
        Drive.until("the error", () -> Drive.shows("ConnectException"));
        assertTrue(Drive.shows("Check the network and subscription, then try the source on another device."));
    }
}
