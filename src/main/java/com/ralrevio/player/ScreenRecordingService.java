/*
 * Runs a foreground service that records the default display through a MediaProjection, driven by
 * START and STOP intents. onStartCommand checks the projection grant, marks the service active and
 * enters the foreground on the main thread, then hands the slow setup to a single worker thread in
 * begin. While recording, a ticker on the main handler refreshes the ongoing notification once a
 * second. Every way of stopping (the notification's Stop action, the projection ending, the
 * recorder's own callback, task removal, destroy) goes through requestStop, whose compare-and-set
 * lets only the first caller queue finishRecording, which commits or aborts the output, releases
 * the projection and leaves the foreground.
 */
package com.ralrevio.player;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ScreenRecordingService extends Service {
    static final String ACTION_START = "com.ralrevio.player.capture.START";
    static final String ACTION_STOP = "com.ralrevio.player.capture.STOP";
    static final String EXTRA_RESULT_CODE = "resultCode";
    static final String EXTRA_RESULT_DATA = "resultData";
    static final String EXTRA_AUDIO = "audio";
    private static final String CHANNEL = "ralrevio_capture";
    private static final int ONGOING_ID = 3733;
    private static final int SAVED_ID = 3734;
    /**
     * Static and volatile so other classes can read it through isActive from any thread; it is
     * true from an accepted START until a finishRecording path clears it.
     */
    private static volatile boolean active;
    /**
     * Zero means recording has not started yet, or has ended, and elapsedLabel then reports 00:00.
     */
    private static volatile long startedAt;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread runs tasks in the order they are submitted, so a finishRecording queued while
     * begin is still running always waits for begin and sees the recorder and projection it set.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "ralrevio-record-control"));
    /**
     * Latched by requestStop and never cleared in this class, so a later ACTION_START to the same
     * instance is refused by the check in onStartCommand.
     */
    private final AtomicBoolean stopping = new AtomicBoolean();
    private MediaProjection projection;
    private ProjectionRecorder recorder;
    private CaptureStore.Output output;
    private boolean wantedAudio;
    private boolean withAudio;

    static boolean isActive() {
        return active;
    }

    static String elapsedLabel() {
        // Example: a start 125,400 ms ago gives 125 s and "02:05". Minutes are not capped at 60,
        // so 3,725 s gives "62:05".
        long seconds = startedAt == 0L ? 0L : Math.max(0L, (SystemClock.elapsedRealtime() - startedAt) / 1000L);
        return String.format(Locale.US, "%02d:%02d", seconds / 60L, seconds % 60L);
    }

    private String localized(String arabic, String english) {
        return Lang.extra(arabic, english);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Low importance with no sound, so the once-a-second refreshes of the ongoing notification
        // stay silent.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL,
                localized("تسجيل الشاشة", "Screen recording"),
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(localized("حالة التسجيل وزر الإيقاف", "Recording status and stop control"));
        channel.setSound(null, null);
        channel.setShowBadge(false);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as a stop request. If nothing is recording there is nothing to
        // finalize, so the service just stops itself.
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            if (active) requestStop(null); else stopSelf();
            return START_NOT_STICKY;
        }
        if (!ACTION_START.equals(intent.getAction())) {
            if (!active) stopSelf();
            return START_NOT_STICKY;
        }
        // A second START while a recording runs or is being finalized is ignored.
        // recordingStartHandled is still called on this path, as it is on every exit from a START.
        if (active || stopping.get()) {
            PlaybackCapture.recordingStartHandled();
            return START_NOT_STICKY;
        }
        // The typed getParcelableExtra overload exists only from API 33, so older versions use the
        // untyped call.
        final Intent projectionData = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? intent.getParcelableExtra(EXTRA_RESULT_DATA, Intent.class)
                : intent.getParcelableExtra(EXTRA_RESULT_DATA);
        final int resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, Activity.RESULT_CANCELED);
        if (resultCode != Activity.RESULT_OK || projectionData == null) {
            PlaybackCapture.recordingStartHandled();
            stopSelf();
            return START_NOT_STICKY;
        }
        // active is set before entering the foreground, so a STOP that arrives during setup goes
        // to requestStop instead of a bare stopSelf. startedAt is reset so the label reads 00:00
        // until the recorder is running.
        active = true;
        startedAt = 0L;
        wantedAudio = intent.getBooleanExtra(EXTRA_AUDIO, false);
        PlaybackCapture.recordingStartHandled();
        try {
            // The three-argument startForeground, which declares the media-projection service
            // type, exists only from API 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(ONGOING_ID, notification(true),
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else startForeground(ONGOING_ID, notification(true));
        } catch (RuntimeException ignored) {
            // If the service cannot enter the foreground, the START is rolled back here. The
            // worker is never used on this path.
            active = false;
            PlaybackCapture.message(this,
                    localized("تعذر بدء خدمة التسجيل", "Recording service could not start"));
            stopSelf();
            return START_NOT_STICKY;
        }
        // The projection setup and the encoder start run off the main thread. The intent's values
        // are captured as finals for the lambda.
        worker.execute(() -> begin(resultCode, projectionData));
        return START_NOT_STICKY;
    }

    /**
     * Any throwable during setup goes to requestStop with that failure, so finishRecording aborts
     * the output and reports that the recording could not be saved.
     */
    private void begin(int resultCode, Intent data) {
        try {
            MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
            if (manager == null) throw new IllegalStateException("Projection unsupported");
            projection = manager.getMediaProjection(resultCode, data);
            if (projection == null) throw new IllegalStateException("Projection declined");
            // The callback is registered before the recorder is built, so if the projection ends
            // at any later moment the recording is stopped and saved.
            projection.registerCallback(callback, main);
            DisplayManager displays = getSystemService(DisplayManager.class);
            Display display = displays == null ? null : displays.getDisplay(Display.DEFAULT_DISPLAY);
            if (display == null) throw new IllegalStateException("Display unavailable");
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            output = CaptureStore.create(this, true);
            // requestStop is given to the recorder as its stop hook, so its stop requests take the
            // same single, latched path.
            recorder = new ProjectionRecorder(projection, output, this::requestStop);
            recorder.start(this, metrics.widthPixels, metrics.heightPixels,
                    Math.max(1, metrics.densityDpi), wantedAudio);
            // This is read after start because the recorder may run without audio even when audio
            // was requested. The status message and the notification text depend on it.
            withAudio = recorder.hasAudio();
            startedAt = SystemClock.elapsedRealtime();
            main.post(() -> {
                // If a stop has already begun, neither the ticker nor the start message should
                // appear.
                if (stopping.get()) return;
                ticker.run();
                PlaybackCapture.message(this, wantedAudio && !withAudio
                        ? localized(
                        "بدأ التسجيل دون صوت: تسجيل صوت التطبيق غير متاح على هذا الجهاز.",
                        "Recording without audio: this device cannot capture app playback audio.")
                        : withAudio
                        ? localized(
                        "بدأ تسجيل الشاشة وصوت التطبيق المسموح من المصدر.",
                        "Recording the screen and app audio permitted by the source.")
                        : localized(
                        "بدأ تسجيل الفيديو دون صوت.",
                        "Recording video without audio."));
            });
        } catch (Throwable thrown) {
            requestStop(thrown);
        }
    }

    // Refreshes the ongoing notification's elapsed time once a second while recording.
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // The ticker stops rescheduling itself once recording ends. A failed notify is
            // ignored, but the ticker still reschedules.
            if (!active || stopping.get()) return;
            try {
                getSystemService(NotificationManager.class)
                        .notify(ONGOING_ID, notification(false));
            } catch (RuntimeException ignored) { }
            main.postDelayed(this, 1_000L);
        }
    };

    /**
     * starting=true gives the "Starting" text used for startForeground. false gives the elapsed
     * time and the audio mode. The distinct request codes, ONGOING_ID and 3735, keep the stop and
     * open PendingIntents from replacing each other.
     */
    private Notification notification(boolean starting) {
        PendingIntent stop = PendingIntent.getService(this, ONGOING_ID,
                new Intent(this, ScreenRecordingService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent open = PendingIntent.getActivity(this, 3735,
                new Intent(this, MainActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle(starting
                        ? localized("جارٍ بدء تسجيل الشاشة", "Starting screen recording")
                        : localized("تسجيل الشاشة • ", "Recording • ") + elapsedLabel())
                .setContentText(starting
                        ? localized("انتظر بدء التسجيل", "Waiting for recording to start")
                        : withAudio
                        ? localized(
                        "صوت التطبيق عند سماح المصدر • اضغط إيقاف عند الانتهاء",
                        "App audio when permitted • Stop when finished")
                        : localized(
                        "فيديو دون صوت • اضغط إيقاف عند الانتهاء",
                        "Video without audio • Stop when finished"))
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .addAction(new Notification.Action.Builder(null,
                        localized("إيقاف وحفظ", "Stop and save"), stop).build())
                .build();
    }

    /**
     * This is registered with the main handler, so the system's onStop arrives on the main thread.
     */
    private final MediaProjection.Callback callback = new MediaProjection.Callback() {
        @Override public void onStop() {
            requestStop(null);
        }
    };

    private void requestStop(Throwable failure) {
        // Only the first caller proceeds. Calls may come from the main thread, the worker or the
        // recorder, and later ones return at once.
        if (!stopping.compareAndSet(false, true)) return;
        main.removeCallbacks(ticker);
        worker.execute(() -> finishRecording(failure));
    }

    /**
     * A recording is saved only if the recorder reports it finalized and no failure was passed in.
     * Otherwise the output is aborted. Every path ends by clearing active and startedAt and
     * posting stopForeground and stopSelf to the main thread.
     */
    private void finishRecording(Throwable failure) {
        boolean muted = false;
        try {
            boolean finalized = false;
            if (recorder != null) {
                finalized = recorder.stop();
                // muted means an audio track was recorded but no signal ever reached it. It only
                // adds a note to the saved message.
                muted = recorder.hasAudio() && !recorder.hasAudioSignal();
                recorder = null;
            }
            if (projection != null) {
                projection.unregisterCallback(callback);
                projection.stop();
                projection = null;
            }
            // Example: with failure non-null, the output is aborted with the "could not be saved"
            // message. With no failure but finalized false, it is aborted with the "No video was
            // recorded" message.
            if (output != null && finalized && failure == null) {
                output.commit();
                // The values are copied into locals because the lambda runs later on the main
                // thread, after the output field has been set to null.
                CaptureStore.Output saved = output;
                boolean mutedRecording = muted;
                main.post(() -> {
                    showSaved(saved);
                    PlaybackCapture.message(this, localized("حُفظ التسجيل في ",
                            "Recording saved to ") + saved.location + (mutedRecording
                            ? localized(
                            "\nلم يصل صوت قابل للتسجيل من المصدر.",
                            "\nNo capturable audio was received from the source.")
                            : ""));
                });
            } else {
                if (output != null) output.abort();
                PlaybackCapture.message(this, failure == null
                        ? localized(
                        "لم يصل فيديو قابل للحفظ؛ انتظر ظهور البث قبل التسجيل.",
                        "No video was recorded. Wait for playback to appear before recording.")
                        : localized(
                        "توقف التسجيل وتعذر حفظه. تحقق من المساحة ودعم الجهاز؛ قد يمنع المصدر التسجيل.",
                        "Recording stopped and could not be saved. Check storage and device support; the source may restrict recording."));
            }
        } catch (Throwable saveFailure) {
            // This runs when stopping or committing throws. The output is aborted and a generic
            // storage message is shown, then the same teardown as the normal path follows.
            try {
                if (output != null) output.abort();
                PlaybackCapture.message(this,
                        localized(
                                "تعذر حفظ التسجيل. تحقق من المساحة المتاحة.",
                                "Recording could not be saved. Check available storage."));
            } catch (Throwable cleanupFailure) {
                // If the abort or the message itself throws, the teardown still runs before the
                // error is rethrown on the worker thread.
                if (projection != null) {
                    try {
                        projection.unregisterCallback(callback);
                        projection.stop();
                    } catch (RuntimeException ignored) { }
                    projection = null;
                }
                output = null;
                active = false;
                startedAt = 0L;
                main.post(() -> {
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf();
                });
                throw cleanupFailure;
            }
            if (projection != null) {
                try {
                    projection.unregisterCallback(callback);
                    projection.stop();
                } catch (RuntimeException ignored) { }
                projection = null;
            }
            output = null;
            active = false;
            startedAt = 0L;
            main.post(() -> {
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
            });
            return;
        }
        // On the normal path the projection is usually null already. This block releases it when
        // the code above exited before reaching its own projection.stop.
        if (projection != null) {
            try {
                projection.unregisterCallback(callback);
                projection.stop();
            } catch (RuntimeException ignored) { }
            projection = null;
        }
        output = null;
        active = false;
        startedAt = 0L;
        main.post(() -> {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        });
    }

    /**
     * Both the view intent and the share intent grant read access to the saved uri. The ClipData
     * carries the grant to the target that the chooser launches. SAVED_ID and 3736 keep the two
     * PendingIntents apart.
     */
    private void showSaved(CaptureStore.Output saved) {
        PendingIntent open = PendingIntent.getActivity(this, SAVED_ID,
                new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(saved.uri, saved.mime)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent share = new Intent(Intent.ACTION_SEND)
                .setType(saved.mime)
                .putExtra(Intent.EXTRA_STREAM, saved.uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.setClipData(ClipData.newRawUri("RALREVIO", saved.uri));
        PendingIntent shareIntent = PendingIntent.getActivity(this, 3736,
                Intent.createChooser(share, localized(
                        "مشاركة التسجيل", "Share recording")),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle(localized(
                        "حُفظ تسجيل الشاشة", "Screen recording saved"))
                .setContentText(saved.location)
                .setContentIntent(open)
                .setAutoCancel(true)
                .addAction(new Notification.Action.Builder(null,
                        localized("مشاركة", "Share"), shareIntent).build())
                .build();
        try {
            getSystemService(NotificationManager.class).notify(SAVED_ID, notification);
        } catch (RuntimeException ignored) { }
    }

    /**
     * Swiping the app's task away stops and saves the recording in the same way as the Stop
     * action.
     */
    @Override public void onTaskRemoved(Intent rootIntent) {
        requestStop(null);
        super.onTaskRemoved(rootIntent);
    }

    @Override public void onDestroy() {
        PlaybackCapture.recordingStartHandled();
        main.removeCallbacks(ticker);
        // This stops only if a recording is still running and no stop is under way. shutdown still
        // lets an already queued finishRecording run.
        if (active && !stopping.get()) requestStop(null);
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * Binding is not supported; the service is driven only by start intents.
     */
    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
