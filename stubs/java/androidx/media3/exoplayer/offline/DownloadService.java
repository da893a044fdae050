// Stand-in for androidx.media3.exoplayer.offline.DownloadService, written for this project.
package androidx.media3.exoplayer.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.media3.exoplayer.scheduler.Scheduler;

import java.util.List;

/**
 * Runs the subclass's DownloadManager: while a download is running the service stays in the
 * foreground with getForegroundNotification's notification, refreshed every update interval; once
 * the manager is idle it leaves the foreground and stops itself.
 */
public abstract class DownloadService extends Service {
    public static final String ACTION_INIT = "androidx.media3.exoplayer.downloadService.action.INIT";
    public static final String ACTION_PAUSE_DOWNLOADS = "androidx.media3.exoplayer.downloadService.action.PAUSE_DOWNLOADS";
    public static final String KEY_FOREGROUND = "foreground";

    private final int foregroundNotificationId;
    private final long foregroundNotificationUpdateInterval;
    private final String channelId;
    private final int channelNameResourceId, channelDescriptionResourceId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable update = this::update;
    private final DownloadManager.Listener listener = new DownloadManager.Listener() {
        @Override public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
            update();
        }
    };
    private DownloadManager downloadManager;

    protected DownloadService(int foregroundNotificationId, long foregroundNotificationUpdateInterval,
                              String channelId, int channelNameResourceId, int channelDescriptionResourceId) {
        this.foregroundNotificationId = foregroundNotificationId;
        this.foregroundNotificationUpdateInterval = foregroundNotificationUpdateInterval;
        this.channelId = channelId;
        this.channelNameResourceId = channelNameResourceId;
        this.channelDescriptionResourceId = channelDescriptionResourceId;
    }

    protected abstract DownloadManager getDownloadManager();

    protected abstract Scheduler getScheduler();

    protected abstract Notification getForegroundNotification(List<Download> downloads, int notMetRequirements);

    /** An intent that holds every download back (DownloadManager.pauseDownloads). */
    public static Intent buildPauseDownloadsIntent(Context context, Class<? extends DownloadService> clazz,
                                                   boolean foreground) {
        return new Intent(context, clazz).setAction(ACTION_PAUSE_DOWNLOADS).putExtra(KEY_FOREGROUND, foreground);
    }

    /** Starts the service as a foreground service so that it runs the queued downloads. */
    public static void startForeground(Context context, Class<? extends DownloadService> clazz) {
        context.startForegroundService(new Intent(context, clazz).setAction(ACTION_INIT).putExtra(KEY_FOREGROUND, true));
    }

    @Override public void onCreate() {
        NotificationChannel channel = new NotificationChannel(channelId, getString(channelNameResourceId),
                NotificationManager.IMPORTANCE_LOW);
        if (channelDescriptionResourceId != 0) channel.setDescription(getString(channelDescriptionResourceId));
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        downloadManager = getDownloadManager();
        downloadManager.addListener(listener);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PAUSE_DOWNLOADS.equals(intent.getAction())) downloadManager.pauseDownloads();
        // A service started with startForegroundService must enter the foreground even if it
        // has nothing left to do.
        if (intent != null && intent.getBooleanExtra(KEY_FOREGROUND, false)) showNotification();
        update();
        return START_STICKY;
    }

    private void update() {
        handler.removeCallbacks(update);
        if (downloadManager.isIdle()) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return;
        }
        showNotification();
        handler.postDelayed(update, foregroundNotificationUpdateInterval);
    }

    private void showNotification() {
        startForeground(foregroundNotificationId, getForegroundNotification(downloadManager.getCurrentDownloads(), 0));
    }

    @Override public void onDestroy() {
        handler.removeCallbacks(update);
        downloadManager.removeListener(listener);
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
