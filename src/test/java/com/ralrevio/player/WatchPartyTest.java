/*
 * Robolectric test of the player's "Watch together" room, checked from outside through the room's
 * HTTP state endpoint. playing() signs in, clears activities started at launch, opens the Live
 * card and waits for PlayerActivity to play. room() fetches the room state with the id and token
 * taken from the share link. The test creates a room and checks its title and playing flag against
 * the player. It then sends a play/pause key press and waits for the room to show a pause, and
 * finally ends the session and waits for the endpoint to answer 410.
 */
package com.ralrevio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player's "Watch together" room on the watch-party stand-in, seen as the friend's page sees it. */
@RunWith(RobolectricTestRunner.class)
public class WatchPartyTest {
    /** Signs in and tunes the first channel from the home screen's Live card. */
    static PlayerActivity playing() {
        MainActivity main = SettingsTest.signedIn();
        // Each getNextStartedActivity call removes one queued intent, so the loop empties the
        // queue and the wait below sees only the player's start.
        while (shadowOf(main).getNextStartedActivity() != null) {} // the notification permission request at start
        main.findViewById(R.id.home_card_live).performClick();
        PairingTest.tick("the player", () -> shadowOf(main).peekNextStartedActivity() != null);
        PlayerActivity player = Drive.follow(main, PlayerActivity.class);
        PairingTest.tick("playback", () -> PlayerTest.playing(player));
        return player;
    }

    /** The room's state as a guest's page reads it, or {"status": code} when refused. */
    static JSONObject room(String id, String token) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://www.streamer.example/api/watch/rooms/" + id + "/state?token=" + token).openConnection();
            int code = c.getResponseCode();
            // Any status but 200 yields {"status": code}, which lets the test wait for a 410 once
            // the room ends; a 200 body gives 0 from optInt("status").
            if (code != 200) return new JSONObject().put("status", code);
            try (InputStream in = c.getInputStream()) { return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)); }
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    @Test public void roomFromThePlayingChannelFollowsItAndEnds() throws Exception {
        PlayerActivity player = playing();
        Drive.click("Watch together");
        Drive.until("the offer", () -> Drive.shows("Create and share"));
        PairingTest.press(DialogInterface.BUTTON_POSITIVE);
        PairingTest.tick("the share sheet", () -> shadowOf(player).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The id has 36 characters of hex digits and dashes and the token 64 hex digits, both
        // carried after the # of the shared page link.
        Matcher link = Pattern.compile("https://www\\.streamer\\.example/watch\\.html#id=([0-9a-f-]{36})&token=([0-9a-f]{64})").matcher(send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), link.find());
        String id = link.group(1), token = link.group(2);
        JSONObject room = room(id, token);
        assertEquals(player.remoteState().optString("currentTitle"), room.getJSONObject("media").optString("title"));
        assertTrue(room.optBoolean("playing"));

        // Heartbeats carry a pause (the remote's play/pause key) to the room.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // The default of true keeps a reply without "playing", such as a refusal, from counting as
        // paused.
        PairingTest.tick("the paused heartbeat", () -> !room(id, token).optBoolean("playing", true));

        Drive.click("Watch together");
        Drive.until("the session dialog", () -> Drive.shows("End session"));
        PairingTest.press(DialogInterface.BUTTON_NEUTRAL);
        PairingTest.tick("the room to end", () -> room(id, token).optInt("status") == 410);
    }
}
