/*
 * On a television configuration, the test decodes the pairing link from the QR bitmap on the login
 * screen. The Phone helper then uses that link to send credentials and remote commands, and the
 * TV's reactions are checked: sign-in, focus moves, search, play/pause, settings export and
 * import, and playback hand-over. tick polls like Drive.until but also moves the main looper's
 * clock, which the delayed polls and heartbeats need to fire. state polls the state the TV uploads
 * until it carries a given key. @Before marks setup done in English without touch mode.
 */
package com.ralrevio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;
import stubs.Phone;

/** On a TV: QR pairing with the phone's part, then the phone remote, settings transfer and playback hand-over. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class PairingTest {
    /** Like Drive.until, but the main looper's clock moves on too, so delayed posts (polls, heartbeats) fall due. */
    static void tick(String what, BooleanSupplier condition) {
        // A wall-clock limit of 20 seconds, checked on every round, so a condition that never
        // holds fails with its description.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Moves the looper clock 100 ms per round, so a 5-second poll falls due after about 50
            // rounds.
            Drive.later(100);
            // A short real sleep gives other threads time to run between rounds.
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** A TV: English chosen in the wizard earlier, D-pad input (no touch mode). */
    @Before public void tv() {
        // Out of touch mode, views take focus as under a D-pad, which the arrow command below
        // relies on.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        // setup_complete skips the first-run wizard; commit writes synchronously, before any
        // activity reads the file.
        Drive.context().getSharedPreferences("preferences", 0).edit().putBoolean("setup_complete", true).putString("language", "en").commit();
    }

    /** The pairing lives in process memory; later tests start unpaired. */
    @After public void unpair() {
        // Without this, the next test would start already connected.
        DeviceRemote.disconnect();
    }

    /** Opens the login screen's QR dialog and reads the link its code holds, as the phone's camera does. */
    static String qr(MainActivity main) throws Exception {
        main.qrButton.performClick();
        tick("the QR code", () -> Drive.shows("Waiting for subscription details from your phone"));
        ImageView image = null;
        // The first ImageView holding a bitmap is taken as the QR code.
        for (View v : Drive.views()) if (image == null && v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) image = (ImageView) v;
        Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Pixels come out as ARGB ints, the form RGBLuminanceSource takes; QRCodeReader throws if
        // it finds no code.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    static JSONObject state(String link, String key) {
        // A one-slot array, so the lambda can store the last state it read.
        JSONObject[] s = {null};
        tick("the TV's state with " + key, () -> {
            // Phone.state throws checked exceptions, which the lambda cannot pass on, so they are
            // wrapped.
            try { s[0] = Phone.state(link); } catch (Exception e) { throw new RuntimeException(e); }
            // A null state or one without the key keeps tick waiting.
            return s[0] != null && s[0].has(key);
        });
        return s[0];
    }

    /** Presses a button of the top-most dialog. */
    static void press(int which) {
        // Clicks the button on the top-most dialog that SettingsTest.top returns.
        SettingsTest.top().getButton(which).performClick();
        Drive.later(10);
    }

    @Test public void phoneSignsInThenDrivesTheTv() throws Exception {
        MainActivity main = SignInTest.loginScreen();
        String link = qr(main);
        // The link must hold an id of 22 characters and a token and key of 43 characters each, all
        // letters, digits, underscores or dashes.
        assertTrue(link, link.matches("https://pairing\\.example/pair\\.html#id=[\\w-]{22}&token=[\\w-]{43}&key=[\\w-]{43}"));
        Drive.click("Copy link");
        assertEquals(link, ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());

        // The phone side sends Xtream credentials for the test server through the pairing.
        Phone.pair(link, "{\"type\":\"xtream\",\"server\":\"" + SignInTest.SERVER + "\",\"username\":\"demo\",\"password\":\"demo123\"}");
        // Sign-in is done once the home screen shows and an account is set.
        tick("the paired sign-in", () -> "home".equals(main.screen) && main.app.account != null);
        assertEquals("xtream", main.app.account.mode);
        assertEquals("demo", main.app.account.user);
        assertEquals("Active", main.app.account.status);
        assertTrue(DeviceRemote.isConnected());

        // Remote: the arrows move the TV's focus, search opens the catalog.
        tick("a focused home card", () -> main.getWindow().getDecorView().findFocus() != null);
        View focused = main.getWindow().getDecorView().findFocus();
        Phone.command(link, "right", "");
        tick("the focus to move", () -> main.getWindow().getDecorView().findFocus() != focused);
        Phone.command(link, "search", "Desert");
        tick("the search", () -> "catalog".equals(main.screen) && "Desert".equals(main.query));
        Phone.command(link, "home", "");
        tick("the home screen", () -> "home".equals(main.screen));

        // The notification permission request is drained, so peekNextStartedActivity below sees
        // the player.
        while (shadowOf(main).getNextStartedActivity() != null) {} // the notification permission request at start
        main.findViewById(R.id.home_card_live).performClick();
        tick("the player", () -> shadowOf(main).peekNextStartedActivity() != null);
        PlayerActivity player = Drive.follow(main, PlayerActivity.class);
        tick("playback", () -> PlayerTest.playing(player));
        Phone.command(link, "play_pause", "");
        tick("the pause", () -> !PlayerTest.playing(player));
        Phone.command(link, "play_pause", "");
        tick("playback again", () -> PlayerTest.playing(player));

        // The uploaded state carries the title, the playback and, after export_settings, the settings.
        Phone.command(link, "export_settings", "");
        JSONObject state = state(link, "settingsSnapshot");
        assertEquals(main.app.playing.name, state.getString("currentTitle"));
        assertEquals("live", state.getJSONObject("playback").getString("kind"));
        JSONObject settings = state.getJSONObject("settingsSnapshot");
        assertEquals("en", settings.getJSONObject("preferences").getString("language"));

        // The exported snapshot is changed before it is sent back, so the import has a visible
        // effect on the theme.
        settings.getJSONObject("preferences").put("theme", "light");
        Phone.command(link, "import_settings", settings);
        tick("the import question", () -> Drive.shows("Import settings from your phone?"));
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming the dialog writes the imported theme to the preferences.
        assertEquals("light", SettingsTest.prefs().getString("theme", ""));

        // The playback object from the uploaded state goes back as the hand-over request.
        Phone.command(link, "resume_playback", state.getJSONObject("playback"));
        tick("the hand-over question", () -> Drive.shows("Continue playback on this device?"));
        press(DialogInterface.BUTTON_POSITIVE);
        Intent resumed = shadowOf(player).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), resumed.getComponent().getClassName());
        // The position from the uploaded state reaches the new player as resume_position_ms; -1
        // means the extra is missing.
        assertEquals(state.getJSONObject("playback").getLong("positionMs"), resumed.getLongExtra("resume_position_ms", -1));
    }

    @Test public void expiredLinkSaysSo() throws Exception {
        // With stubs.pairingMs set to 1, the QR code expires during the wait; finally clears the
        // property so later tests run with the default.
        System.setProperty("stubs.pairingMs", "1");
        try {
            MainActivity main = SignInTest.loginScreen();
            main.qrButton.performClick();
            tick("the expiry", () -> Drive.shows("This code expired"));
        } finally { System.clearProperty("stubs.pairingMs"); }
    }
}
