package com.ralrevio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 17: a movie downloaded from the item options, played offline from the library, hidden, deleted. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    static boolean finished(DownloadManager manager, int state) {
        List<Download> all = manager.getDownloads();
        return all.size() == 1 && all.get(0).state == state;
    }

    /** Long-presses the catalog card of {@code name} and picks {@code option}. */
    static void options(MainActivity main, String name, String option) {
        Drive.until(name, () -> {
            for (int i = 0; main.grid != null && main.grid.getAdapter() != null && i < main.grid.getCount(); i++)
                if (((Core.Item) main.grid.getItemAtPosition(i)).name.equals(name)) {
                    main.grid.getOnItemLongClickListener().onItemLongClick(main.grid, null, i, i);
                    return true;
                }
            return false;
        });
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
        String id = manager.getDownloads().get(0).request.id;
        assertEquals(64 * 1024, new File(main.getFilesDir(), "offline_downloads/" + id).length());

        main.findViewById(R.id.main_back).performClick();
        Drive.click("Downloads");
        BackgroundTest.tapRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), "Moon Kids\nReady offline");
        BackgroundTest.press(DialogInterface.BUTTON_POSITIVE);
        Intent play = shadowOf(main).peekNextStartedActivity();
        assertEquals(id, play.getStringExtra("offline_download_id"));
        assertEquals(app.scope, play.getStringExtra("offline_original_scope"));
        PlayerActivity player = Drive.follow(main, PlayerActivity.class);
        Drive.until("offline playback", () -> Drive.shows("Playing downloaded copy offline"));

        main.findViewById(R.id.home_card_movie).performClick();
        options(main, "Moon Kids", "Hide item");
        try {
            OfflineDownloads.completedItem(main, id);
            fail("a hidden title still plays offline");
        } catch (Exception expected) { }
        Drive.until("the player to stop", player::isFinishing);

        Drive.click("Settings");
        Intent request = shadowOf(main).peekNextStartedActivity();
        SettingsActivity settings = Drive.follow(main, SettingsActivity.class);
        Drive.click("Delete data");
        shadowOf(main).receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        BackgroundTest.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(manager.getDownloads().isEmpty());
        String[] left = new File(main.getFilesDir(), "offline_downloads").list((dir, name) -> !name.startsWith("index.json"));
        assertEquals(0, left.length);
    }

    @Test public void liveHlsPlaylistIsRefused() {
        MainActivity main = BackgroundTest.signIn();
        // A movie entry whose address is a live channel's HLS playlist (no #EXT-X-ENDLIST).
        Core.Item item = new Core.Item("live-hls", "Live HLS", "", "http://provider.example:2052/live/demo/demo123/101.m3u8", "movie", "");
        OfflineDownloads.enqueue(main, item);
        BackgroundTest.press(DialogInterface.BUTTON_POSITIVE);
        Drive.until("the refusal", () -> finished(OfflineDownloads.manager(main), Download.STATE_FAILED));
        Drive.later(10);
        assertEquals("Download failed: Live streams cannot be downloaded", ShadowToast.getTextOfLatestToast());
    }
}
