/*
 * Exercises PlayerActivity on movies, episodes and live channels from the Xtream server that
 * DetailsTest uses. The checks read the player's remoteState JSON through playing and state. They
 * wait with Drive.until or move time on with Drive.later. open builds a player directly, after
 * setting App.account, scope, playing and playlist as sign-in and openResolved would. live instead
 * starts from the signed-in home screen and uses Drive.follow. Options go through the Player
 * options dialog, and the stored choices are read back from the "preferences" file.
 */
package com.ralrevio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** PlayerActivity (with a series' auto-next) over the media3 stand-in and the IPTV stand-in's streams. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    static final String SERVER = DetailsTest.SERVER;

    static boolean playing(PlayerActivity player) {
        // Any JSON error becomes an AssertionError, so a missing key fails the test at once.
        try { return player.remoteState().getBoolean("isPlaying"); } catch (Exception e) { throw new AssertionError(e); }
    }

    static String state(PlayerActivity player, String key) {
        // Values are compared as text, so a duration reads as "3000000".
        try { return player.remoteState().get(key).toString(); } catch (Exception e) { throw new AssertionError(e); }
    }

    static SharedPreferences prefs() {
        return Drive.context().getSharedPreferences("preferences", 0);
    }

    /** A movie or episode as Core builds it from the Xtream stand-in, in the given container. */
    static Core.Item title(String kind, String id, String name, String ext) {
        // Movies sit under /movie/ and everything else under /series/.
        String path = kind.equals("movie") ? "/movie/" : "/series/";
        // title("episode", "3101", …, "m3u8") gives id "episode:3101" and a URL ending in /series/
        // plus the account's path and 3101.m3u8.
        return new Core.Item(kind + ":" + id, name, "", SERVER + path + "demo/demo123/" + id + "." + ext, kind, "");
    }

    /**
     * Opens the player as MainActivity.openResolved does: the signed-in account and scope, App.playing and
     * App.playlist, then PlayerActivity; without an account, the Xtream account that login builds for demo.
     */
    static ActivityController<PlayerActivity> open(Core.Item item, List<Core.Item> playlist, Intent intent) {
        // Labels below are matched in English, so the language is set before the player is built.
        prefs().edit().putString("language", "en").commit();
        App app = (App) Drive.context();
        // A test that signed in first keeps its account; only a bare context gets the demo Xtream
        // account.
        if (app.account == null) {
            Core.Account account = new Core.Account(SERVER, "demo", "demo123");
            account.mode = "xtream";
            app.account = account;
            app.scope = Vault.keyOf(account);
        }
        app.playing = item;
        app.playlist = playlist;
        // setup() runs create, start and resume, so playback begins without further lifecycle
        // calls.
        return Robolectric.buildActivity(PlayerActivity.class, intent != null ? intent : new Intent(app, PlayerActivity.class)).setup();
    }

    static PlayerActivity play(Core.Item item, List<Core.Item> playlist, Intent intent) {
        PlayerActivity player = open(item, playlist, intent).get();
        // Returns only once the player reports isPlaying.
        Drive.until("playback of " + item.name, () -> playing(player));
        return player;
    }

    static PlayerActivity live(boolean parental) {
        // The parental setting is stored before sign-in, so the session starts with it.
        prefs().edit().putBoolean("parental_enabled", parental).commit();
        MainActivity main = DetailsTest.signIn();
        Drive.click("Live TV");
        Drive.until("the player to start", () -> shadowOf(main).peekNextStartedActivity() != null);
        PlayerActivity player = Drive.follow(main, PlayerActivity.class);
        Drive.until("the first channel plays", () -> playing(player));
        // Live TV always starts on channel 101 here.
        assertEquals("live:101", state(player, "itemId"));
        return player;
    }

    static void key(PlayerActivity player, int code) {
        // Both key events are sent, then the main looper runs what they posted.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tuned(PlayerActivity player, String id) {
        // A channel counts as tuned only once its id shows and it is playing.
        Drive.until("channel " + id, () -> id.equals(state(player, "itemId")) && playing(player));
    }

    /** The channel names the channel list shows, in order. */
    static List<String> rows(PlayerActivity player) {
        Adapter adapter = ((ListView) player.findViewById(R.id.receiver_channels)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof Core.Item) names.add(((Core.Item) adapter.getItem(i)).name);
        return names;
    }

    /** Chooses a row of the Player options dialog, then (if given) a row of the dialog it opens. */
    static void option(String label, String choice) {
        Drive.click("Player options");
        DetailsTest.tap(label);
        // A null choice stops after the first row, for options that open a message instead of a
        // list.
        if (choice != null) DetailsTest.tap(choice);
    }

    @Test public void aStreamPlaysAndTheEpisodeEndTunesTheNext() {
        Core.Item first = title("episode", "3101", "Signal Lost S01E01", "m3u8");
        Core.Item second = title("episode", "3102", "Signal Lost S01E02", "m3u8");
        // The resume point is 1,000 ms before the 3,000,000 ms end, so the episode ends within the
        // 1.5 s advanced below.
        Intent intent = new Intent(Drive.context(), PlayerActivity.class).putExtra("resume_position_ms", 3_000_000L - 1000);
        PlayerActivity player = play(first, Arrays.asList(first, second), intent);
        assertEquals("3000000", state(player, "durationMs"));
        Drive.later(1500);
        Drive.until("the next episode", () -> "episode:3102".equals(state(player, "itemId")) && playing(player));
        // The next episode starts near its beginning rather than at the previous resume point.
        assertTrue(Long.parseLong(state(player, "positionMs")) < 60_000);
        Drive.until("the ended episode in history", () -> !RecentStore.listForProfile(player, "Default").isEmpty());
        RecentStore.Entry ended = RecentStore.listForProfile(player, "Default").get(0);
        assertEquals("episode:3101", ended.item.id);
        // An ended episode is kept in history at position 0 with its full 3,000,000 ms duration.
        assertEquals(0, ended.positionMs);
        assertEquals(3_000_000, ended.durationMs);
    }

    @Test public void notFoundMovesToTheAlternateUrl() {
        Core.Item movie = title("movie", "999", "Missing copy", "mp4");
        // The 999.mp4 copy is not found, so the player must fall back to this address.
        movie.alternateUrls.add(SERVER + "/movie/demo/demo123/204.m3u8");
        PlayerActivity player = play(movie, Collections.singletonList(movie), null);
        // 5,400,000 ms is the length of the fallback title, proving it is the one playing.
        assertEquals("5400000", state(player, "durationMs"));
        // last_error keeps the failure of the first address.
        assertTrue(prefs().getString("last_error", ""), prefs().getString("last_error", "").startsWith("Media3 2004 / HTTP 404"));
    }

    @Test public void rejectedLiveStreamTriesBothFormatsThenChecksTheAccount() throws Exception {
        Core.Account expired = new Core.Account(SERVER, "expired", "expired123");
        expired.mode = "xtream";
        App app = (App) Drive.context();
        app.account = expired;
        app.scope = Vault.keyOf(expired);
        // Core.stream builds the m3u8 address for the expired account, which the server rejects.
        Core.Item channel = new Core.Item("live:101", "الخبر الإخبارية", "أخبار", Core.stream(expired, "live", "101", "m3u8"), "live", "");
        open(channel, Collections.singletonList(channel), null);
        // After both formats fail, the player checks the account and shows the provider's refusal.
        Drive.until("the account check", () -> Drive.shows("The provider did not accept the subscription during verification"));
        assertTrue(prefs().getString("last_error", "").startsWith("Media3 2004 / HTTP 401"));
    }

    @Test public void liveChannelUpDownNumberAndLast() {
        PlayerActivity player = live(true);
        // From 101, channel up tunes 105 and channel down returns to 101.
        key(player, KeyEvent.KEYCODE_CHANNEL_UP);
        tuned(player, "live:105");
        key(player, KeyEvent.KEYCODE_CHANNEL_DOWN);
        tuned(player, "live:101");
        // Last channel switches back to the previous channel, 105.
        Drive.click("Last channel");
        tuned(player, "live:105");
        key(player, KeyEvent.KEYCODE_4);
        // The 1.2 s wait lets the typed digit 4 take effect, tuning channel 104.
        Drive.later(1200);
        tuned(player, "live:104");
        assertEquals("live:104", player.getSharedPreferences("player", 0).getString("current_channel_id", ""));
        // Live playback shows no speed label.
        assertFalse(Drive.shows("1x"));
        option("Playback speed", null);
        assertTrue(Drive.shows("Live playback uses its original speed"));
    }

    @Test public void channelListSearchAndActions() {
        PlayerActivity player = live(false);
        Drive.click("OK / Channels");
        Drive.until("the channel list", () -> Drive.shows("Goal TV") && Drive.shows("Cartoon Land"));
        DetailsTest.row("Goal TV", true);
        DetailsTest.tap("Move up");
        // The moved channel must sit at index 2 with Sport One HD right after it.
        Drive.until("Goal TV moved above Sport One", () -> rows(player).indexOf("Goal TV") == 2 && rows(player).indexOf("Sport One HD") == 3);
        ((EditText) player.findViewById(R.id.receiver_search)).setText("goal");
        // Gives the search filter time to apply before the wait.
        Drive.later(200);
        Drive.until("the search result", () -> Drive.shows("Goal TV") && !Drive.shows("Cartoon Land"));
        DetailsTest.row("Goal TV", true);
        DetailsTest.tap("Add favourite");
        // Favourites show with a heart before the name.
        Drive.until("the favourite mark", () -> Drive.shows("♥ Goal TV"));
        DetailsTest.row("Goal TV", true);
        DetailsTest.tap("Hide channel");
        // Hiding the only search match leaves the filtered list empty.
        Drive.until("the hidden channel gone", () -> Drive.shows("No channels in this list"));
        ((EditText) player.findViewById(R.id.receiver_search)).setText("cartoon");
        Drive.later(200);
        DetailsTest.tap("Cartoon Land");
        // Tapping Cartoon Land tunes live:105.
        tuned(player, "live:105");
    }

    @Test public void optionsStoreTheirPreferences() {
        Core.Item movie = title("movie", "204", "Harbor Lights", "m3u8");
        PlayerActivity player = play(movie, Collections.singletonList(movie), null);
        SharedPreferences p = prefs();
        option("Picture aspect", "Zoom");
        assertEquals("zoom", p.getString("aspect_mode", ""));
        option("Playback speed", "1.5x");
        // Speed is stored per profile, under a key ending in the first 16 characters of
        // Core.hash("Default").
        assertEquals(1.5f, p.getFloat("vod_playback_speed_" + Core.hash("Default").substring(0, 16), 1f), 0);
        assertTrue(Drive.shows("Playback speed: 1.5x"));
        long before = Long.parseLong(state(player, "positionMs"));
        Drive.later(2000);
        // At 1.5x, 2,000 ms of clock moves the position by 3,000 ms, within 150 ms.
        assertEquals(3000, Long.parseLong(state(player, "positionMs")) - before, 150);
        option("Delay early audio", "300 ms");
        option("Decoder", "Software only");
        option("Buffer", "More stable / more memory");
        option("Data saver / quality", "Data saver: up to 480p / 1 Mbps");
        option("Seek step", "30s");
        assertEquals(300, p.getInt("audio_delay_ms", 0));
        assertEquals("software", p.getString("decoder_mode", ""));
        // "More stable / more memory" is stored as buffer mode 2.
        assertEquals(2, p.getInt("buffer_mode", 0));
        assertTrue(p.getBoolean("data_saver", false));
        // Decoder and buffer changes rebuild the engine, so playback must start again before
        // seeking.
        Drive.until("playback on the rebuilt engine", () -> playing(player));
        long at = Long.parseLong(state(player, "positionMs"));
        Drive.click("+");
        // With the seek step at 30s, one "+" moves 30,000 ms, within 1,000 ms.
        assertEquals(30_000, Long.parseLong(state(player, "positionMs")) - at, 1000);
        option("Playback diagnostics", null);
        assertTrue(Drive.shows("Decoder: software"));
        option("Test stream connection", null);
        Drive.until("the connection test", () -> Drive.shows("Connection succeeded"));
        Drive.click("Sleep timer");
        DetailsTest.tap("15 minutes");
        // Moves the clock the full 15 minutes, so the sleep timer fires and pauses playback.
        Drive.later(15 * 60_000);
        assertFalse(playing(player));
        assertTrue(Drive.shows("Sleep timer paused playback"));
    }

    @Test public void continueWatchingResumesThePosition() {
        MainActivity main = DetailsTest.signIn();
        Core.Item movie = title("movie", "204", "Harbor Lights", "m3u8");
        ActivityController<PlayerActivity> first = open(movie, Collections.singletonList(movie), null);
        Drive.until("playback", () -> playing(first.get()));
        // A seek to 600 s, which history must hold once the player is destroyed.
        first.get().handleRemote("seek", "600");
        // Ending the lifecycle is what writes the position to history.
        first.pause().stop().destroy();
        Drive.until("the position in history", () -> !RecentStore.listForProfile(main, "Default").isEmpty());
        Drive.click("Continue watching");
        DetailsTest.tap("Harbor Lights");
        Drive.until("the player to start", () -> shadowOf(main).peekNextStartedActivity() != null);
        PlayerActivity player = Drive.follow(main, PlayerActivity.class);
        Drive.until("playback", () -> playing(player));
        long resumed = Long.parseLong(state(player, "positionMs"));
        // Resumed between 600,000 and 610,000 ms, allowing for playback after the seek.
        assertTrue(String.valueOf(resumed), resumed >= 600_000 && resumed < 610_000);
    }

    @Test public void seekingForwardBeforeTheDurationIsKnown() {
        Core.Item movie = title("movie", "203", "Moon Kids", "mp4");
        PlayerActivity player = play(movie, Collections.singletonList(movie), null);
        long at = Long.parseLong(state(player, "positionMs"));
        Drive.click("+");
        // Without a known duration, "+" still moves the default 10,000 ms step, within 1,000 ms.
        assertEquals(10_000, Long.parseLong(state(player, "positionMs")) - at, 1000);
    }
}
