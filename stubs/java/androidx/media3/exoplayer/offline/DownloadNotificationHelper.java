// Stand-in for androidx.media3.exoplayer.offline.DownloadNotificationHelper, written for this project.
package androidx.media3.exoplayer.offline;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.media3.common.C;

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
        float total = 0;
        int known = 0;
        boolean running = false;
        for (Download download : downloads) {
            if (download.state != Download.STATE_DOWNLOADING) continue;
            running = true;
            if (download.getPercentDownloaded() == C.PERCENTAGE_UNSET) continue;
            total += download.getPercentDownloaded();
            known++;
        }
        return builder(context, smallIcon, contentIntent, message)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, known > 0 ? (int) (total / known) : 0, running && known == 0)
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
