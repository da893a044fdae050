/*
 * Tests offline downloads through the media3 DownloadManager that OfflineDownloads provides.
 * options() long-presses a catalog card and picks an entry in the option dialog, and
 * BackgroundTest.press confirms the prompt. stored and finished read the manager's index to wait
 * for a state; finished needs exactly one download, so each test expects a single entry.
 * Downloaded bytes are read back through OfflineDownloads.playbackDataSource to check what is
 * served offline, and later steps hide, pause, resume and delete through the library and settings.
 */
package com.ralrevio.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadCursor;
import androidx.media3.exoplayer.offline.DownloadManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Movies downloaded from the item options, played offline from the library, paused and resumed, hidden, deleted. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /** The downloads that the manager's index holds. */
    static List<Download> stored(DownloadManager manager) {
        List<Download> all = new ArrayList<>();
        // Reads the persisted index rather than getCurrentDownloads, so completed and failed
        // downloads are included too. The cursor is closed by try-with-resources.
        try (DownloadCursor cursor = manager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) all.add(cursor.getDownload());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return all;
    }

    static boolean finished(DownloadManager manager, int state) {
        List<Download> all = stored(manager);
        // Exactly one download, and in the given state.
        return all.size() == 1 && all.get(0).state == state;
    }

    static byte[] read(InputStream in) throws IOException {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    /** All the bytes that the factory's source gives for the URI. */
    static byte[] read(DataSource.Factory factory, Uri uri) throws IOException {
        DataSource source = factory.createDataSource();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            source.open(new DataSpec(uri));
            byte[] buffer = new byte[8192];
            // Reads until the source reports C.RESULT_END_OF_INPUT. The finally block closes the
            // source even when open or read throws.
            for (int n; (n = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; ) out.write(buffer, 0, n);
        } finally {
            source.close();
        }
        return out.toByteArray();
    }

    /** Long-presses the catalog card of {@code name} and picks {@code option}. */
    static void options(MainActivity main, String name, String option) {
        Drive.until(name, () -> {
            // The grid or its adapter may not exist yet while the catalog loads, so each poll
            // checks both before scanning.
            for (int i = 0; main.grid != null && main.grid.getAdapter() != null && i < main.grid.getCount(); i++)
                if (((Core.Item) main.grid.getItemAtPosition(i)).name.equals(name)) {
                    main.grid.getOnItemLongClickListener().onItemLongClick(main.grid, null, i, i);
                    return true;
                }
            return false;
        });
        // Picks the option in the latest alert dialog, which the long press has just shown.
        BackgroundTest.tapRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), option);
    }

    @Test public void movieDownloadsPlaysOfflineFromTheLibraryAndGoesWhenHiddenAndDeleted() throws Exception {
        MainActivity main = BackgroundTest.signIn();
        App app = (App) main.getApplication();
        main.findViewById(R.id.home_card_movie).performClick();
        options(main, "Moon Kids", "Download to watch offline");
        BackgroundTest.press(DialogInterface.BUTTON_POSITIVE);
        DownloadManager manager = OfflineDownloads.manager(main);
        Drive.until("the download", () -> finished(manager, Download.STATE_COMPLETED));
        Download done = stored(manager).get(0);
        String id = done.request.id;
        // The offline source serves the whole file, 64 × 1024 = 65536 bytes.
        assertEquals(64 * 1024, read(OfflineDownloads.playbackDataSource(main, id), done.request.uri).length);

        main.findViewById(R.id.main_back).performClick();
        Drive.click("Downloads");
        BackgroundTest.tapRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), "Moon Kids\nReady offline");
        BackgroundTest.press(DialogInterface.BUTTON_POSITIVE);
        // peek leaves the intent queued so that Drive.follow can still start the player from it.
        Intent play = shadowOf(main).peekNextStartedActivity();
        assertEquals(id, play.getStringExtra("offline_download_id"));
        assertEquals(app.scope, play.getStringExtra("offline_original_scope"));
        PlayerActivity player = Drive.follow(main, PlayerActivity.class);
        Drive.until("offline playback", () -> Drive.shows("Playing downloaded copy offline"));

        main.findViewById(R.id.home_card_movie).performClick();
        options(main, "Moon Kids", "Hide item");
        try {
            // Once the title is hidden, completedItem must throw, so a download of a hidden title
            // cannot play.
            OfflineDownloads.completedItem(main, id);
            fail("a hidden title still plays offline");
        } catch (Exception expected) { }
        Drive.until("the player to stop", player::isFinishing);

        Drive.click("Settings");
        // The settings request intent is kept so its result can be delivered back to MainActivity
        // afterwards.
        Intent request = shadowOf(main).peekNextStartedActivity();
        SettingsActivity settings = Drive.follow(main, SettingsActivity.class);
        Drive.click("Delete data");
        // Hands the settings result back to MainActivity, whose prompt is then confirmed.
        // Afterwards both the index and the offline_downloads folder must be empty.
        shadowOf(main).receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        BackgroundTest.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(stored(manager).isEmpty());
        assertEquals(0, new File(main.getFilesDir(), "offline_downloads").list().length);
    }

    @Test public void hlsTitlePausedFromTheNotificationResumesFromTheLibraryAndKeepsEverySegment() throws Exception {
        MainActivity main = BackgroundTest.signIn();
        main.findViewById(R.id.home_card_movie).performClick();
        options(main, "Harbor Lights", "Download to watch offline");
        DownloadManager manager = OfflineDownloads.manager(main);
        RalrevioDownloadService service = Robolectric.setupService(RalrevioDownloadService.class);
        // The notification is built before the download starts; its first action's pending intent
        // is later replayed into the service.
        Notification progress = service.getForegroundNotification(manager.getCurrentDownloads(), 0);
        // Its 540 segments take a while: the notification's Pause comes long before the end.
        BackgroundTest.press(DialogInterface.BUTTON_POSITIVE);
        // getSavedIntent recovers the intent inside the notification action, and onStartCommand
        // runs it as if it had been tapped.
        service.onStartCommand(shadowOf(progress.actions[0].actionIntent).getSavedIntent(), 0, 1);
        Download paused = stored(manager).get(0);
        // The real sleep lets the download threads run. The unchanged byte count then shows that
        // nothing advanced while paused.
        Thread.sleep(500);
        Drive.later(10);
        // In the index, a paused download shows as STATE_QUEUED.
        assertEquals(Download.STATE_QUEUED, stored(manager).get(0).state);
        assertEquals(paused.getBytesDownloaded(), stored(manager).get(0).getBytesDownloaded());

        main.findViewById(R.id.main_back).performClick();
        Drive.click("Downloads");
        // The library lists the paused title as Waiting, and confirming resumes it.
        BackgroundTest.tapRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), "Harbor Lights\nWaiting");
        BackgroundTest.press(DialogInterface.BUTTON_POSITIVE);
        Drive.until("the download", () -> finished(manager, Download.STATE_COMPLETED));

        Download done = stored(manager).get(0);
        DataSource.Factory offline = OfflineDownloads.playbackDataSource(main, done.request.id);
        String playlist = new String(read(offline, done.request.uri), "UTF-8");
        // The stored playlist must end with the last segment, 539, followed by the end tag.
        assertTrue(playlist, playlist.endsWith("204.ts?seg=539\n#EXT-X-ENDLIST\n"));
        Uri last = Uri.parse(done.request.uri.toString().replace("204.m3u8", "204.ts?seg=539"));
        // The last segment served offline must match the server's bytes exactly.
        assertArrayEquals(read(new URL(last.toString()).openStream()), read(offline, last));
        try {
            // A URI that was never downloaded must fail with an IOException rather than be fetched
            // from the network.
            read(offline, Uri.parse(done.request.uri.toString().replace("204.m3u8", "203.mp4")));
            fail("a title that was not downloaded is served offline");
        } catch (IOException expected) { }
    }

    @Test public void liveHlsPlaylistIsRefused() {
        MainActivity main = BackgroundTest.signIn();
        // A movie entry whose address is a live channel's HLS playlist (no #EXT-X-ENDLIST).
        Core.Item item = new Core.Item("live-hls", "Live HLS", "", "http://provider.example:2052/live/demo/demo123/101.m3u8", "movie", "");
        OfflineDownloads.enqueue(main, item);
        BackgroundTest.press(DialogInterface.BUTTON_POSITIVE);
        Drive.until("the refusal", () -> finished(OfflineDownloads.manager(main), Download.STATE_FAILED));
        Drive.later(10);
        // The failure reaches the user as a toast built from the refusal reason.
        assertEquals("Download failed: Live streams cannot be downloaded", ShadowToast.getTextOfLatestToast());
    }
}
