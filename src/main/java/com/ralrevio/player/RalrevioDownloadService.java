/*
 * Media3 download service that runs downloads from OfflineDownloads' manager. It uses foreground
 * notification id 6401, progress updates every 1000 ms, and a named channel without a description.
 * A PlatformScheduler job with id 6402 lets the service restart when download requirements are
 * met. A listener, added in onCreate and removed in onDestroy, posts a localized completed or
 * failed notification that opens MainActivity with the downloads flag. The foreground notification
 * is the helper's progress notification with a pause action appended.
 */
package com.ralrevio.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadNotificationHelper;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.PlatformScheduler;
import androidx.media3.exoplayer.scheduler.Scheduler;

import java.util.List;

public final class RalrevioDownloadService extends DownloadService {

    public static final String CHANNEL = "ralrevio_downloads";
    /**
     * Ignores every state but completed and failed. The id is 6500 plus the request-id hash masked
     * to 0–16383, so ids stay within 6500–22883. Example: a hash of 0x12345 gives 0x2345 = 9029,
     * so the id is 15529. A retry of the same request reuses its id, so a completion replaces the
     * earlier failure.
     */
    private final DownloadManager.Listener completionListener = new DownloadManager.Listener() {
        @Override public void onDownloadChanged(DownloadManager dm, Download d, Exception e) {
            if (d.state != Download.STATE_COMPLETED && d.state != Download.STATE_FAILED) return;
            DownloadNotificationHelper helper = new DownloadNotificationHelper(RalrevioDownloadService.this, CHANNEL);
            String arabic = d.state == Download.STATE_COMPLETED
                    ? "اكتمل التحميل؛ متاح الآن دون إنترنت." : "تعذر التحميل. افتح التحميلات لإعادة المحاولة.";
            String english = d.state == Download.STATE_COMPLETED
                    ? "Download complete; ready offline." : "Download failed. Open downloads to retry.";
            String text = OfflineDownloads.localize(arabic, english);
            Notification notification = d.state == Download.STATE_COMPLETED
                    ? helper.buildDownloadCompletedNotification(RalrevioDownloadService.this,
                    R.drawable.ic_update, libraryIntent(), text)
                    : helper.buildDownloadFailedNotification(RalrevioDownloadService.this,
                    R.drawable.ic_update, libraryIntent(), text);
            // A SecurityException, such as one caused by a missing notification permission, drops
            // the notification without affecting the download.
            try {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                        .notify(6500 + (d.request.id.hashCode() & 0x3fff), notification);
            } catch (SecurityException ignored) {}
        }
    };

    public RalrevioDownloadService() {
        super(6401, 1000L, CHANNEL, R.string.download_channel_name, 0);
    }

    @Override protected DownloadManager getDownloadManager() {
        return OfflineDownloads.manager(this);
    }

    @Override protected Scheduler getScheduler() {
        return new PlatformScheduler(this, 6402);
    }

    @Override public void onCreate() {
        super.onCreate();
        getDownloadManager().addListener(completionListener);
    }

    @Override public void onDestroy() {
        getDownloadManager().removeListener(completionListener);
        super.onDestroy();
    }

    /**
     * One request code is shared by all of these notifications; FLAG_UPDATE_CURRENT keeps the
     * single PendingIntent's extras current.
     */
    private PendingIntent libraryIntent() {
        return PendingIntent.getActivity(this, 6401,
                new Intent(this, MainActivity.class).putExtra("open_downloads", true),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override protected Notification getForegroundNotification(List<Download> downloads,
                                                               int notMetRequirements) {
        Notification base = new DownloadNotificationHelper(this, CHANNEL)
                .buildProgressNotification(this, R.drawable.ic_update, libraryIntent(),
                        OfflineDownloads.localize("تحميل المحتوى للمشاهدة دون إنترنت",
                                "Downloading for offline viewing"),
                        downloads, notMetRequirements);
        // The false argument starts the pause request as a plain service start rather than a
        // foreground start.
        Intent pause = buildPauseDownloadsIntent(this, RalrevioDownloadService.class, false);
        PendingIntent pauseIntent = PendingIntent.getService(this, 6402, pause,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // recoverBuilder rebuilds a builder from the helper's finished notification so an action
        // can be appended.
        return Notification.Builder.recoverBuilder(this, base)
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_pause,
                        OfflineDownloads.localize("إيقاف مؤقت", "Pause"), pauseIntent).build())
                .build();
    }

    @Override public void onTimeout(int startId, int timeoutType) {
        // Foreground time limit reached: stop every download and end the service.
        getDownloadManager().setStopReason(null, 1);
        // The notification is removed before stopSelf, so no stale progress notification remains
        // after the service ends.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }
}
