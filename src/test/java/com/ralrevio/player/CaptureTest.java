/*
 * Checks the player's screenshot and screen recording under native graphics. The tests start
 * playback through WatchPartyTest, tap the video until the wanted control appears, then follow the
 * dialogs and started intents. Screenshots are checked against rows and files in a MediaProvider
 * registered under the "media" authority. For recording, the test answers the consent request
 * itself and then runs ScreenRecordingService directly with the start intent the activity sent.
 */
package com.ralrevio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import androidx.media3.ui.PlayerView;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import stubs.MediaProvider;

/** The player's screenshot and screen recording. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CaptureTest.SharedDup.class)
public class CaptureTest {
    /** On a device ParcelFileDescriptor.dup(fd) shares the file; Robolectric's copies it. This opens the same file again. */
    @Implements(ParcelFileDescriptor.class)
    public static class SharedDup extends ShadowParcelFileDescriptor {
        @Implementation protected static ParcelFileDescriptor dup(FileDescriptor fd) throws IOException {
            // Reads the descriptor's integer through reflection and opens /proc/self/fd/N
            // read-write, so the new descriptor points at the same file.
            return ParcelFileDescriptor.open(new File("/proc/self/fd/" + ReflectionHelpers.getField(fd, "fd")), ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    /** Taps the video until the player's controls, with {@code text} among them, show. */
    static void control(String text) {
        // Taps at most 20 times, letting queued work run for 10 ms after each tap, until a view
        // with the text is found.
        for (int i = 0; i < 20 && Drive.find(text) == null; i++) {
            for (View v : Drive.views())
                if (v instanceof PlayerView) {
                    long t = SystemClock.uptimeMillis();
                    // An ACTION_UP at (10, 10) on the PlayerView counts as a tap that shows the
                    // controls.
                    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
                    break;
                }
            Drive.later(10);
        }
        Drive.click(text);
    }

    /** Loads the native graphics on the main thread: a first load on a worker thread (artwork decoding) can abort the JVM. */
    @Before public void graphics() {
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).recycle();
    }

    @Test public void screenshotIsSavedAsJpegAndOffered() throws Exception {
        // Registers the provider under the "media" authority, so the app's MediaStore inserts land
        // in it and can be inspected.
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        PlayerActivity player = WatchPartyTest.playing();
        control("Screenshot");
        Drive.until("the saved screenshot", () -> Drive.shows("Screenshot saved"));
        PairingTest.press(DialogInterface.BUTTON_POSITIVE);
        Intent view = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpeg", view.getType());
        // IS_PENDING 0 shows that the saved item was marked finished after its bytes were written.
        assertEquals(Integer.valueOf(0), media.row(view.getData()).getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals("Pictures/RALREVIO", media.row(view.getData()).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        byte[] jpeg = Files.readAllBytes(media.file(view.getData()).toPath());
        // A JPEG begins with the start-of-image marker 0xFF 0xD8; the size check rules out an
        // empty or stub file.
        assertTrue(jpeg.length > 100 && (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);

        control("Screenshot");
        Drive.until("the second screenshot", () -> Drive.shows("Screenshot saved"));
        PairingTest.press(DialogInterface.BUTTON_NEUTRAL);
        // The neutral button starts an activity whose EXTRA_INTENT holds the ACTION_SEND intent
        // for sharing.
        Intent share = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The second screenshot must be a new item with its own file, not the first one again.
        assertTrue(stream + " after " + view.getData(), !stream.equals(view.getData()) && media.file(stream).length() > 100);
    }

    /** Robolectric has no media-projection service: the consent's result carries no projection, so the service stops unsaved there. */
    @Test public void recordingStartsTheServiceAfterConsent() throws Exception {
        PlayerActivity player = WatchPartyTest.playing();
        Application app = player.getApplication();
        Intent consent = ((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();
        // Registers the consent component so the activity-for-result request resolves.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(consent.getComponent()); // the system's consent screen
        control("Record screen");
        PairingTest.press(DialogInterface.BUTTON_POSITIVE);
        // Choosing "Video only" must make the start intent carry audio=false.
        CatalogTest.pick("Video only");
        ShadowActivity.IntentForResult asked = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(3731, asked.requestCode);
        assertEquals(consent.getComponent(), asked.intent.getComponent());
        // Answers the consent with RESULT_OK and an empty data intent.
        shadowOf(player).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.ralrevio.player.capture.START", start.getAction());
        assertEquals(Activity.RESULT_OK, start.getIntExtra("resultCode", 0));
        assertFalse(start.getBooleanExtra("audio", true));
        assertTrue(PlaybackCapture.recordingLabel(player).startsWith("Stop recording"));

        // Builds the service with the start intent and runs create and onStartCommand, as the
        // system would.
        ScreenRecordingService service = Robolectric.buildService(ScreenRecordingService.class, start).create().startCommand(0, 1).get();
        assertEquals(3733, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, service.getForegroundServiceType());
        // Waits until the service has stopped itself and also left the foreground.
        Drive.until("the service to stop", () -> shadowOf(service).isStoppedBySelf() && shadowOf(service).isForegroundStopped());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Recording stopped and could not be saved."));
        assertFalse(PlaybackCapture.isRecording(player));
    }
}
