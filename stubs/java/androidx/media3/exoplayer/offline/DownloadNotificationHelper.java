// Stand-in for androidx.media3.exoplayer.offline.DownloadNotificationHelper, written for this project.
package androidx.media3.exoplayer.offline;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import java.util.List;

/** Builds the download notifications on the given channel. */
public final class DownloadNotificationHelper {
    private final String channelId;

    public DownloadNotificationHelper(Context context, String channelId) {
        this.channelId = channelId;
    }

    /** An ongoing notification with the overall progress of the running downloads. */
    public Notification buildProgressNotification(Context context, int smallIcon, PendingIntent contentIntent,
                                                  String message, List<Download> downloads, int notMetRequirements) {
        long total = 0, done = 0;
        boolean known = false, running = false;
        for (Download download : downloads) {
            if (download.state != Download.STATE_DOWNLOADING) continue;
            running = true;
            done += download.getBytesDownloaded();
            if (download.contentLength > 0) {
                total += download.contentLength;
                known = true;
            }
        }
        int percent = known ? (int) Math.min(100, done * 100 / total) : 0;
        return builder(context, smallIcon, contentIntent, message)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, percent, running && !known)
                .build();
    }

    public Notification buildDownloadCompletedNotification(Context context, int smallIcon,
                                                           PendingIntent contentIntent, String message) {
        return builder(context, smallIcon, contentIntent, message).setAutoCancel(true).build();
    }

    public Notification buildDownloadFailedNotification(Context context, int smallIcon,
                                                        PendingIntent contentIntent, String message) {
        return builder(context, smallIcon, contentIntent, message).setAutoCancel(true).build();
    }

    private Notification.Builder builder(Context context, int smallIcon, PendingIntent contentIntent, String message) {
        return new Notification.Builder(context, channelId)
                .setSmallIcon(smallIcon)
                .setContentIntent(contentIntent)
                .setContentTitle(message)
                .setShowWhen(false);
    }
}
