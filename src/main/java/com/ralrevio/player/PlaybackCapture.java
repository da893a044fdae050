/*
 * Saves a still frame of the player as a JPEG and runs the consent steps that start or stop screen
 * recording. A screenshot keeps one capture in flight. It copies pixels from the largest visible
 * SurfaceView, or from the whole window when there is none, and the callback runs on the main
 * thread. It then hands the bitmap to a single background thread that encodes it, writes it
 * through CaptureStore, and posts a dialog or a toast back to the main thread. Recording goes from
 * an explanation dialog to an audio choice, an optional RECORD_AUDIO prompt, the media projection
 * consent screen, and finally a foreground ScreenRecordingService. The host activity has to
 * forward its permission and activity results into the two callback methods.
 */
package com.ralrevio.player;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Screenshot and screen recording helpers for the player. */
public final class PlaybackCapture {
    /**
     * Request codes let the two forwarded callbacks recognise their own results and return false
     * for anything else.
     */
    private static final int PROJECTION_REQUEST = 3731;
    private static final int AUDIO_PERMISSION = 3732;
    /**
     * Toasts, PixelCopy callbacks and dialogs all run through this main-looper handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread keeps JPEG encoding and file writes off the main thread and handles
     * saves one after another.
     */
    private static final ExecutorService SAVER = Executors.newSingleThreadExecutor(
            runnable -> new Thread(runnable, "ralrevio-screenshot"));
    /**
     * True from the moment a screenshot is accepted until its bitmap is released on whichever path
     * ends it, so a second tap in between is rejected.
     */
    private static final AtomicBoolean COPYING = new AtomicBoolean();
    /**
     * Set just before the foreground service is asked to start, so recording reports as active
     * before the service itself does; recordingStartHandled or a failed start clears it.
     */
    private static final AtomicBoolean START_REQUESTED = new AtomicBoolean();
    /**
     * A key being present means a consent flow is in progress for that activity, and the value
     * holds the audio choice; weak keys let a destroyed activity drop out without explicit
     * removal.
     */
    private static final Map<Activity, Boolean> REQUESTS = new WeakHashMap<>();

    private static String localText(String arabic, String english) {
        return Lang.extra(arabic, english);
    }

    /**
     * Posting to the main handler lets the saver thread call this, and the application context
     * keeps the toast from holding an activity.
     */
    static void message(Context context, String text) {
        MAIN.post(() -> Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG).show());
    }

    public static boolean isRecording(Context context) {
        // Counts a start that was requested but not yet reported by the service, so the toggle in
        // startRecording does not launch a second session.
        return START_REQUESTED.get() || ScreenRecordingService.isActive();
    }

    static void recordingStartHandled() {
        START_REQUESTED.set(false);
    }

    public static boolean isConsentPending(Activity activity) {
        return REQUESTS.containsKey(activity);
    }

    /**
     * While recording, the label reads the stop text, a bullet and the service's elapsed label,
     * for example "Stop recording • " followed by the elapsed time.
     */
    public static String recordingLabel(Context context) {
        return isRecording(context)
                ? localText("إيقاف التسجيل", "Stop recording") + " • "
                + ScreenRecordingService.elapsedLabel()
                : localText("تسجيل الشاشة", "Record screen");
    }

    /** Asks the recording service to stop; does nothing when no recording is active. */
    public static void stopRecording(Context context) {
        if (!isRecording(context)) {
            return;
        }
        Intent stop = new Intent(context, ScreenRecordingService.class)
                .setAction(ScreenRecordingService.ACTION_STOP);
        try {
            // The stop request is delivered as an ACTION_STOP intent to the running service.
            context.startService(stop);
        } catch (RuntimeException unavailable) {
            // Clear optimistic state only if the service also cannot be reached for shutdown.
            START_REQUESTED.set(false);
            context.stopService(stop);
        }
    }

    public static void screenshot(Activity activity) {
        if (!COPYING.compareAndSet(false, true)) {
            message(activity,
                    localText("جارٍ حفظ اللقطة السابقة", "Saving the previous screenshot"));
            return;
        }
        // The whole decor tree is searched; when no SurfaceView is shown, the window itself
        // becomes the copy source.
        SurfaceView surface = largestSurface(activity.getWindow().getDecorView(), null);
        View source = surface == null ? activity.getWindow().getDecorView() : surface;
        // A view that has not been laid out yet reports sizes such as 0 by 0; the flag is released
        // before returning so a later tap can try again.
        if (source.getWidth() < 2 || source.getHeight() < 2) {
            COPYING.set(false);
            message(activity, localText(
                    "انتظر ظهور الفيديو ثم أعد المحاولة",
                    "Wait for video to appear and try again"));
            return;
        }
        final Bitmap bitmap;
        try {
            // The bitmap takes the two values that CaptureSizing.fit returns for the source size
            // and the 1920 limit, and PixelCopy scales the source into whatever size the bitmap
            // has.
            int[] size = CaptureSizing.fit(source.getWidth(), source.getHeight(),
                    1920);
            bitmap = Bitmap.createBitmap(size[0], size[1],
                    Bitmap.Config.ARGB_8888);
        } catch (RuntimeException | OutOfMemoryError lowMemory) {
            COPYING.set(false);
            message(activity, localText(
                    "الذاكرة غير كافية لحفظ اللقطة",
                    "Not enough memory for a screenshot"));
            return;
        }
        // Later steps run after this method returns, possibly on the saver thread, so they use the
        // application context for messages and reach the activity only through a weak reference
        // that does not keep a finished activity alive.
        final Context appContext = activity.getApplicationContext();
        final WeakReference<Activity> weakActivity = new WeakReference<>(activity);
        // Runs on the main thread because MAIN is passed to the request; on failure the saver
        // never runs, so the bitmap and flag are released here.
        PixelCopy.OnPixelCopyFinishedListener done = result -> {
            if (result != PixelCopy.SUCCESS) {
                bitmap.recycle();
                COPYING.set(false);
                message(appContext, localText(
                        "تعذر التقاط هذا الفيديو. قد يكون المصدر محميًا أو لم يبدأ العرض بعد.",
                        "This frame could not be captured. The source may be protected or video has not started."));
                return;
            }
            // From this point the saver's finally block is the only place that recycles the bitmap
            // and clears the flag.
            SAVER.execute(() -> {
                CaptureStore.Output output = null;
                try {
                    output = CaptureStore.create(appContext, false);
                    try (OutputStream stream = output.stream()) {
                        // Quality 92 JPEG; a false return is turned into an IOException so it
                        // follows the same abort path as a write failure.
                        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 92,
                                stream)) {
                            throw new IOException("Screenshot encoding failed");
                        }
                    }
                    // Commit happens only after try-with-resources has closed the stream.
                    output.commit();
                    CaptureStore.Output saved = output;
                    MAIN.post(() -> {
                        Activity current = weakActivity.get();
                        // A finishing or destroyed activity cannot host a dialog, so the saved
                        // location is shown as a toast instead.
                        if (current == null || current.isFinishing()
                                || current.isDestroyed()) {
                            message(appContext, localText(
                                    "حُفظت اللقطة في ",
                                    "Screenshot saved to ") + saved.location);
                            return;
                        }
                        new AlertDialog.Builder(current)
                                .setTitle(localText(
                                        "حُفظت اللقطة",
                                        "Screenshot saved"))
                                .setMessage(saved.location + "\n\n" +
                                        localText(
                                                "قد يمنع المصدر المحمي ظهور الصورة في التسجيل أو اللقطة.",
                                                "Protected sources may hide video in screenshots or recordings."))
                                .setPositiveButton(localText("عرض", "View"),
                                        (dialog, which) ->
                                                open(current, saved))
                                .setNeutralButton(localText("مشاركة", "Share"),
                                        (dialog, which) ->
                                                share(current, saved))
                                .setNegativeButton(localText("إغلاق", "Close"), null)
                                .show();
                    });
                } catch (Exception ex) {
                    // Output is still null when create itself threw; otherwise abort discards the
                    // partial file.
                    if (output != null) {
                        output.abort();
                    }
                    message(appContext, localText(
                            "تعذر حفظ اللقطة. تحقق من المساحة المتاحة.",
                            "Screenshot could not be saved. Check available storage."));
                } finally {
                    // Compression has finished before this point, so the bitmap is no longer
                    // needed on either the success or the failure path.
                    bitmap.recycle();
                    COPYING.set(false);
                }
            });
        };
        // If request throws, done will never be called, so the cleanup it would have done happens
        // in the catch.
        try {
            if (surface == null) {
                PixelCopy.request(activity.getWindow(), bitmap, done, MAIN);
            } else {
                PixelCopy.request(surface, bitmap, done, MAIN);
            }
        } catch (RuntimeException ex) {
            bitmap.recycle();
            COPYING.set(false);
            message(appContext, localText(
                    "تعذر التقاط الصورة الآن",
                    "Cannot capture this frame yet"));
        }
    }

    /** Finds the largest visible SurfaceView in the view tree, so video can be copied directly. */
    private static SurfaceView largestSurface(View view, SurfaceView best) {
        // Areas are multiplied as long values so large sizes cannot overflow int; the strict
        // greater-than keeps the first of two equal surfaces in depth-first order, and isShown
        // also requires every ancestor to be visible.
        if (view instanceof SurfaceView && view.isShown()
                && (best == null || (long) view.getWidth() * view.getHeight()
                > (long) best.getWidth() * best.getHeight())) {
            best = (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                // The current best is threaded through each child's recursive call, so the whole
                // subtree is compared against one running winner.
                best = largestSurface(group.getChildAt(index), best);
            }
        }
        return best;
    }

    /**
     * The read grant lets the chosen viewer open the content URI; a missing handler throws a
     * RuntimeException, which becomes a toast.
     */
    static void open(Context context, CaptureStore.Output output) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(output.uri, output.mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (RuntimeException noViewer) {
            message(context, localText(
                    "لا يوجد تطبيق لعرض هذا الملف. يمكنك مشاركته.",
                    "No viewer is installed. You can share this file."));
        }
    }

    static void share(Context context, CaptureStore.Output output) {
        Intent share = new Intent(Intent.ACTION_SEND)
                .setType(output.mime)
                .putExtra(Intent.EXTRA_STREAM, output.uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Putting the URI in ClipData as well as EXTRA_STREAM lets the read-permission flag reach
        // the app picked from the chooser.
        share.setClipData(ClipData.newRawUri("RALREVIO", output.uri));
        try {
            context.startActivity(Intent.createChooser(share,
                    localText("مشاركة", "Share")));
        } catch (RuntimeException noSharer) {
            message(context, localText(
                    "لا يوجد تطبيق متاح للمشاركة",
                    "No sharing app is available"));
        }
    }

    public static void startRecording(Activity activity) {
        // The same entry point acts as a toggle, so a tap while recording stops the recording.
        if (isRecording(activity)) {
            stopRecording(activity);
            return;
        }
        // A pending consent flow for this activity blocks a second set of dialogs.
        if (REQUESTS.containsKey(activity)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(localText("تسجيل الشاشة", "Record screen"))
                .setMessage(localText(
                        "سيظهر إشعار لإيقاف التسجيل، ويتوقف التسجيل عند مغادرة المشغّل. "
                                + "قد يمنع مزود المحتوى تسجيل الفيديو أو صوته.",
                        "A notification lets you stop recording. Leaving the player also stops it. "
                                + "The content provider may prevent capture of video or audio."))
                .setPositiveButton(localText("متابعة", "Continue"),
                        (dialog, which) -> new AlertDialog.Builder(activity)
                                .setTitle(localText(
                                        "صوت التسجيل", "Recording audio"))
                                .setItems(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new String[]{
                                        localText(
                                                "مع صوت التطبيق (يتطلب إذن الصوت)",
                                                "With app audio (requires audio permission)"),
                                        localText(
                                                "فيديو فقط دون صوت",
                                                "Video only, no audio")
                                } : new String[]{localText(
                                        "فيديو فقط دون صوت — صوت التطبيق يتطلب Android 10",
                                        "Video only — app audio requires Android 10")},
                                        (audioDialog, choice) -> {
                                            // Before Android 10 the list has only a video-only
                                            // entry, so choice 0 there means no audio.
                                            boolean audio = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                                    && choice == 0;
                                            // The choice is recorded before any prompt so the flow
                                            // counts as pending while the permission dialog is
                                            // shown.
                                            REQUESTS.put(activity, audio);
                                            if (audio && activity.checkSelfPermission(
                                                    Manifest.permission.RECORD_AUDIO)
                                                    != android.content.pm.PackageManager
                                                    .PERMISSION_GRANTED) {
                                                // The answer arrives through
                                                // onRequestPermissionsResult, which the activity
                                                // must forward.
                                                activity.requestPermissions(new String[]{
                                                        Manifest.permission.RECORD_AUDIO
                                                }, AUDIO_PERMISSION);
                                            } else {
                                                requestProjection(activity, audio);
                                            }
                                        })
                                .setNegativeButton(localText("إلغاء", "Cancel"), null)
                                .show())
                .setNegativeButton(localText("إلغاء", "Cancel"), null)
                .show();
    }

    /**
     * Checks that the consent intent can be resolved before launching it; any failure removes the
     * pending entry so the user can start over.
     */
    private static void requestProjection(Activity activity, boolean audio) {
        try {
            MediaProjectionManager manager = (MediaProjectionManager)
                    activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if (manager == null) {
                throw new IllegalStateException("Projection unavailable");
            }
            Intent request = manager.createScreenCaptureIntent();
            if (request.resolveActivity(activity.getPackageManager()) == null) {
                throw new IllegalStateException("Projection unsupported");
            }
            // The entry is stored again here because the declined-permission path removes it
            // before offering video only.
            REQUESTS.put(activity, audio);
            activity.startActivityForResult(request, PROJECTION_REQUEST);
        } catch (RuntimeException unsupported) {
            REQUESTS.remove(activity);
            message(activity, localText(
                    "هذا الجهاز لا يتيح تسجيل الشاشة من التطبيقات. يمكنك حفظ لقطة ثابتة.",
                    "This device does not support app screen recording. You can save a screenshot."));
        }
    }

    public static boolean onRequestPermissionsResult(Activity activity,
            int requestCode, String[] permissions, int[] grants) {
        if (requestCode != AUDIO_PERMISSION) {
            return false;
        }
        // An empty grants array, which can happen when the request is interrupted, is treated as a
        // denial.
        if (grants.length > 0
                && grants[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            requestProjection(activity, true);
        } else {
            // Cleared before the dialog; choosing video without audio calls requestProjection,
            // which adds the entry back.
            REQUESTS.remove(activity);
            new AlertDialog.Builder(activity)
                    .setTitle(localText(
                            "لم يُسمح بتسجيل الصوت",
                            "Audio permission declined"))
                    .setMessage(localText(
                            "يمكنك تسجيل الفيديو دون صوت، ولا نستخدم الميكروفون لتسجيل صوت القناة.",
                            "You can record video without audio. The microphone is not used to capture channel audio."))
                    .setPositiveButton(localText(
                            "فيديو دون صوت", "Video without audio"),
                            (dialog, which) -> requestProjection(activity, false))
                    .setNegativeButton(localText("إلغاء", "Cancel"), null)
                    .show();
        }
        return true;
    }

    public static boolean onActivityResult(Activity activity, int requestCode,
            int resultCode, Intent data) {
        if (requestCode != PROJECTION_REQUEST) {
            return false;
        }
        // remove both reads the audio choice and ends the pending state; a missing entry counts as
        // no audio.
        boolean audio = Boolean.TRUE.equals(REQUESTS.remove(activity));
        // A cancelled consent screen or a finishing activity ends the flow here, without starting
        // the service.
        if (resultCode == Activity.RESULT_OK && data != null
                && !activity.isFinishing() && !activity.isDestroyed()) {
            Intent service = new Intent(activity, ScreenRecordingService.class)
                    .setAction(ScreenRecordingService.ACTION_START)
                    .putExtra(ScreenRecordingService.EXTRA_RESULT_CODE, resultCode)
                    .putExtra(ScreenRecordingService.EXTRA_RESULT_DATA, data)
                    .putExtra(ScreenRecordingService.EXTRA_AUDIO, audio);
            // Set before the start so isRecording is already true when the call returns.
            START_REQUESTED.set(true);
            try {
                activity.startForegroundService(service);
            } catch (RuntimeException denied) {
                // The start can be refused, for example when a foreground service may not be
                // started from the current state, so the optimistic flag is undone.
                START_REQUESTED.set(false);
                message(activity, localText(
                        "تعذر بدء التسجيل. افتح المشغّل وأعد المحاولة.",
                        "Recording could not start. Open the player and try again."));
            }
        }
        return true;
    }

    private PlaybackCapture() {
    }
}
