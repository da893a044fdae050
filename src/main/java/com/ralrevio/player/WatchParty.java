/*
 * Runs one shared-viewing room for the current player. begin() takes a Snapshot from the supplier,
 * creates the room on a single-thread executor, and hands the parsed Session back to the main
 * thread, which then PUTs playback state from a 2-second heartbeat. A generation counter, raised
 * by begin() and close(), tags each queued Work and each posted callback, so results that arrive
 * after a newer generation are dropped, and a room whose creation loses that race is deleted.
 * share() waits for screen recording to stop, opens a chooser and starts a 90-second grace window
 * that lets the room survive backgrounding. close() aborts the in-flight request, purges stale
 * queued work and queues DELETEs; destroy() also drops references and shuts the worker down.
 */
package com.ralrevio.player;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/**
 * Controls one shared-playback room for the currently playing stream.
 */
public final class WatchParty implements AutoCloseable {
    /**
     * Performs one room API call and returns the parsed JSON response or throws; close() calls
     * cancel to abort an in-flight call, and the default cancel does nothing.
     */
    interface Transport {
        JSONObject request(String method, String path, String token, JSONObject body) throws Exception;
        default void cancel() {}
    }

    /**
     * HttpTransport calls this for each request to obtain its connection.
     */
    interface ConnectionOpener { HttpURLConnection open(URL url) throws IOException; }

    /**
     * Immutable playback state whose constructor clamps and sanitizes every field, so the JSON
     * built from it keeps to fixed ranges.
     */
    public static final class Snapshot {
        final String url;
        final String kind;
        final String title;
        final long positionMs;
        final long durationMs;
        final boolean playing;
        final float speed;
        final long liveOffsetMs;
        final String videoCodec;
        final String audioCodec;

        public Snapshot(String url, String kind, String title, long positionMs,
                        long durationMs, boolean playing, float speed, long liveOffsetMs) {
            // Delegates with null codecs, which codec() turns into empty strings, so neither codec
            // key is sent.
            this(url, kind, title, positionMs, durationMs, playing, speed, liveOffsetMs, null, null);
        }

        public Snapshot(String url, String kind, String title, long positionMs,
                        long durationMs, boolean playing, float speed, long liveOffsetMs,
                        String videoCodec, String audioCodec) {
            this.url = url;
            this.kind = kind;
            // Control characters 0x00–0x1f and 0x7f become spaces before trimming; a null title
            // becomes empty, which makes shareable() return false.
            String cleanTitle = title == null
                    ? ""
                    : title.replaceAll("[\\x00-\\x1f\\x7f]", " ").trim();
            // Cuts the title to 180 UTF-16 units and backs off one unit when the cut would split a
            // surrogate pair. For example, a 200-char title whose index 179 holds a high surrogate
            // keeps 179 chars.
            int end = Math.min(180, cleanTitle.length());
            if (end < cleanTitle.length() && end > 0
                    && Character.isHighSurrogate(cleanTitle.charAt(end - 1))) end--;
            this.title = cleanTitle.substring(0, end);
            // Both times are clamped to 0..604,800,000 ms, which is seven days, so a negative
            // position is sent as 0.
            this.positionMs = limit(positionMs, 0, 604_800_000L);
            this.durationMs = limit(durationMs, 0, 604_800_000L);
            this.playing = playing;
            // Live kinds and NaN or infinite speeds are sent as 1; otherwise the speed is clamped
            // to 0.25..6, so 8 becomes 6 and 0.1 becomes 0.25.
            this.speed = "live".equals(kind) || !Float.isFinite(speed)
                    ? 1f : Math.max(.25f, Math.min(6f, speed));
            // Clamped to -1..86,400,000 ms (one day), so any more negative value collapses to -1.
            this.liveOffsetMs = limit(liveOffsetMs, -1, 86_400_000L);
            this.videoCodec = codec(videoCodec, true);
            this.audioCodec = codec(audioCodec, false);
        }

        /**
         * Returns a value only if it is one of the listed MediaFormat MIME types and sits in the
         * matching slot. A video type passed with video=false returns "", as do null, values over
         * 64 chars (checked before trimming), and unknown types. Case and surrounding spaces are
         * normalized first.
         */
        static String codec(String value, boolean video) {
            if (value == null || value.length() > 64) return "";
            value = value.trim().toLowerCase(Locale.ROOT);
            switch (value) {
                case MediaFormat.MIMETYPE_VIDEO_AVC,
                     MediaFormat.MIMETYPE_VIDEO_HEVC,
                     MediaFormat.MIMETYPE_VIDEO_MPEG2,
                     MediaFormat.MIMETYPE_VIDEO_MPEG4,
                     MediaFormat.MIMETYPE_VIDEO_VP8,
                     MediaFormat.MIMETYPE_VIDEO_VP9,
                     MediaFormat.MIMETYPE_VIDEO_AV1: {
                    return video ? value : "";
                }
                case MediaFormat.MIMETYPE_AUDIO_AC3,
                     MediaFormat.MIMETYPE_AUDIO_EAC3,
                     MediaFormat.MIMETYPE_AUDIO_EAC3_JOC,
                     MediaFormat.MIMETYPE_AUDIO_AAC,
                     MediaFormat.MIMETYPE_AUDIO_MPEG,
                     MediaFormat.MIMETYPE_AUDIO_FLAC,
                     MediaFormat.MIMETYPE_AUDIO_OPUS,
                     MediaFormat.MIMETYPE_AUDIO_VORBIS,
                     MediaFormat.MIMETYPE_AUDIO_RAW: {
                    return video ? "" : value;
                }
                default: return "";
            }
        }

        /**
         * Builds the nested media object that stateJson(true) sends when the media has changed.
         */
        private JSONObject mediaJson() throws Exception {
            return putCodecs(new JSONObject()
                    .put("url", url).put("title", title).put("kind", kind));
        }

        /**
         * Leaves out empty codecs entirely, so the server sees a missing key rather than an empty
         * string.
         */
        private JSONObject putCodecs(JSONObject value) throws Exception {
            if (!videoCodec.isEmpty()) value.put("videoCodec", videoCodec);
            if (!audioCodec.isEmpty()) value.put("audioCodec", audioCodec);
            return value;
        }

        private static long limit(long value, long minimum, long maximum) {
            return Math.max(minimum, Math.min(maximum, value));
        }

        /**
         * The url must parse, be at most 8192 chars, use http or https with a host, and carry no
         * user info or fragment. The title must be non-empty, and kind must be live, movie or
         * episode. Any exception, including a null url, yields false.
         */
        boolean shareable() {
            try {
                URI uri = new URI(url);
                return url.length() <= 8192
                        && ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme()))
                        && uri.getHost() != null && uri.getUserInfo() == null
                        && uri.getFragment() == null && !title.isEmpty()
                        && ("live".equals(kind) || "movie".equals(kind)
                                || "episode".equals(kind));
            } catch (Exception ignored) { return false; }
        }

        /**
         * Only url, kind and title count. A position, state or codec change alone does not make
         * pulse() resend the media object.
         */
        boolean sameMedia(Snapshot other) {
            return other != null && url.equals(other.url)
                    && kind.equals(other.kind) && title.equals(other.title);
        }

        /**
         * Position, duration, playing, speed and offset are always sent; media is nested only when
         * includeMedia is true.
         */
        JSONObject stateJson(boolean includeMedia) throws Exception {
            JSONObject value = new JSONObject()
                    .put("positionMs", positionMs).put("durationMs", durationMs)
                    .put("playing", playing).put("speed", speed)
                    .put("liveOffsetMs", liveOffsetMs);
            return includeMedia ? value.put("media", mediaJson()) : value;
        }

        /**
         * Unlike stateJson(true), the create body puts url, title, kind and codecs at the top
         * level next to the state fields.
         */
        JSONObject createJson() throws Exception {
            return putCodecs(stateJson(false).put("url", url).put("title", title)
                    .put("kind", kind));
        }
    }

    /**
     * Every request path starts from this root, and HttpTransport accepts only this root, root/id
     * or root/id/state.
     */
    static final String ROOT = "/api/watch/rooms";
    /**
     * Local cap of four hours on a room, shortened in begin() when the server's expiry is sooner.
     */
    static final long ROOM_MS = 4L * 60L * 60L * 1000L;
    static final long SHARE_GRACE_MS = 90_000L;
    /**
     * Timers, dialogs and result handling all run on the main looper; only the request bodies run
     * on the worker.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Lock that makes the worker's publication of pendingCreated and close()'s removal of it
     * happen one at a time.
     */
    private final Object handoff = new Object();
    /**
     * Kept as fields so removeCallbacks can match the exact Runnable instances that were posted.
     */
    private final Runnable heartbeat = this::pulse;
    private final Runnable graceTimer = this::expireGrace;
    private final Runnable recordingWait = this::waitForRecording;
    /**
     * Weak reference, so a finished activity can be collected; usable() checks it before any UI
     * work.
     */
    private final WeakReference<Activity> owner;
    private final Transport transport;
    private final ThreadPoolExecutor network;
    private final LongSupplier clock;
    private Supplier<Snapshot> snapshots;
    private Consumer<String> messages;
    private Runnable graceExpired;
    private Session session;
    /**
     * Room already created by the worker but not yet adopted by the main thread. close() takes it
     * so that room is deleted as well.
     */
    private Session pendingCreated;
    /**
     * Volatile because worker tasks compare their ticket against it; begin() and close() are the
     * only writers.
     */
    private volatile int generation;
    private boolean creating;
    private boolean updating;
    private boolean sharing;
    private boolean background;
    private boolean backgroundExempt;
    private volatile boolean destroyed;
    /**
     * Counts consecutive failed state PUTs; three in a row end the session.
     */
    private int failures;
    /**
     * These deadlines are on the injected clock, and 0 means no deadline is set.
     */
    private long shareDeadline;
    private long roomDeadline;
    private long recordingDeadline;

    /**
     * Takes the transport, executor and clock from the caller; the public constructor supplies
     * HTTP, a fresh executor and elapsedRealtime.
     */
    WatchParty(Activity activity, Supplier<Snapshot> snapshots, Consumer<String> messages,
               Runnable graceExpired, Transport transport, ThreadPoolExecutor network,
               LongSupplier clock) {
        owner = new WeakReference<>(activity);
        this.snapshots = snapshots;
        this.messages = messages;
        this.graceExpired = graceExpired;
        this.transport = transport;
        this.network = network;
        this.clock = clock;
    }

    public WatchParty(Activity activity, Supplier<Snapshot> snapshots,
                      Consumer<String> messages, Runnable graceExpired) {
        this(activity, snapshots, messages, graceExpired, new HttpTransport(),
                executor(), () -> android.os.SystemClock.elapsedRealtime());
    }

    /**
     * One worker thread with a queue capacity of 1, so at most one task runs and one waits. A
     * further submission is rejected by AbortPolicy, which enqueue() reports as false. The daemon
     * thread does not keep the process alive.
     */
    static ThreadPoolExecutor executor() {
        return new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(1), runnable -> {
            Thread thread = new Thread(runnable, "streamer-watch");
            thread.setDaemon(true);
            return thread;
        }, new ThreadPoolExecutor.AbortPolicy());
    }

    private static String localized(String arabic, String english) {
        return Lang.extra(arabic, english);
    }

    /**
     * Reads the callback into a local once, because destroy() nulls the field.
     */
    private void message(String text) {
        Consumer<String> callback = messages;
        if (!destroyed && callback != null) callback.accept(text);
    }

    /**
     * The activity must still be referenced and neither finishing nor destroyed, and this object
     * must not be destroyed.
     */
    private boolean usable() {
        Activity activity = owner.get();
        return !destroyed && activity != null && !activity.isFinishing()
                && !activity.isDestroyed();
    }

    /**
     * False while a room is still being created; only an adopted session counts.
     */
    public boolean isActive() { return session != null && !destroyed; }

    /** True while the grace period that follows a share action is running. */
    public boolean hasExternalShareGrace() {
        // With shareDeadline at 0 the comparison fails, so no grace is reported.
        return isActive() && shareDeadline > clock.getAsLong();
    }

    /**
     * Picks one of three outcomes: a progress message while creating, a manage dialog for an
     * active session, or an offer to create a room when the current snapshot is shareable.
     */
    public void show() {
        if (!usable()) return;
        if (creating) {
            message(localized("جارٍ إنشاء رابط المشاهدة…",
                    "Creating the watch link…"));
            return;
        }
        Activity activity = owner.get();
        if (isActive()) {
            new Ui.DialogBuilder(activity)
                    .setTitle(localized("مشاهدة مع صديق", "Watch with a friend"))
                    .setMessage(localized("الجلسة مرتبطة بالمشغّل الحالي. "
                                    + "شارك الرابط مع صديق واحد، أو أنهِ الجلسة "
                                    + "لإيقاف المشاهدة لديه.",
                            "This session follows this player. Share with one "
                                    + "friend, or end the session to stop their "
                                    + "playback."))
                    .setPositiveButton(localized("مشاركة الرابط", "Share link"),
                            (dialog, which) -> share())
                    .setNeutralButton(localized("إنهاء الجلسة", "End session"),
                            (dialog, which) -> {
                                close();
                                message(localized("انتهت المشاهدة المشتركة",
                                        "Watch session ended"));
                            })
                    .setNegativeButton(Lang.get("cancel"), null).show();
            return;
        }
        Snapshot snapshot = capture();
        if (snapshot != null && snapshot.shareable()) {
            new Ui.DialogBuilder(activity)
                    .setTitle(localized("مشاهدة مع صديق", "Watch with a friend"))
                    .setMessage(localized("صديقك يشاهد من رابط مؤقت دون ظهور "
                                    + "بيانات اشتراكك له. أبقِ المشغّل مفتوحًا؛ "
                                    + "تنتهي الجلسة خلال أربع ساعات. تستخدم "
                                    + "المشاهدة اتصالًا إضافيًا إذا سمح به مزوّدك.",
                            "Your friend watches through a temporary link "
                                    + "without seeing subscription credentials. "
                                    + "Keep this player open; the session lasts "
                                    + "up to four hours. Viewing uses an "
                                    + "additional connection when your provider "
                                    + "allows it."))
                    .setPositiveButton(localized("إنشاء رابط ومشاركة",
                                    "Create and share"),
                            (dialog, which) -> begin(true))
                    .setNegativeButton(Lang.get("cancel"), null).show();
        } else {
            message(localized("المشاركة متاحة للفيديو عبر الإنترنت بعد بدء تشغيله.",
                    "Sharing is available for online video after playback starts."));
        }
    }

    /**
     * A supplier that throws, or a null supplier after destroy(), is treated as having no
     * snapshot.
     */
    private Snapshot capture() {
        try {
            Supplier<Snapshot> supplier = snapshots;
            return supplier == null ? null : supplier.get();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Starts nothing while a creation is running or a session exists; the snapshot is captured
     * once and used for the request, the Session and any error report.
     */
    void begin(boolean shareWhenReady) {
        if (!usable() || creating || session != null) return;
        Snapshot snapshot = capture();
        if (snapshot == null || !snapshot.shareable()) {
            message(localized("هذا المصدر غير متاح للمشاركة.",
                    "This source cannot be shared."));
            return;
        }
        creating = true;
        // The ticket ties the worker task and both main-thread posts to this attempt. close() or a
        // later begin() changes the generation, and the stale work then does nothing.
        int ticket = ++generation;
        message(localized("جارٍ إنشاء رابط المشاهدة…",
                "Creating the watch link…"));
        if (!enqueue(() -> {
            // The task can run after close() if it was taken from the queue before the purge.
            if (ticket != generation || destroyed) return;
            try {
                Session created = parseSession(transport.request("POST", ROOT,
                        null, snapshot.createJson()), snapshot);
                boolean committed;
                // Check and publish happen under the lock. If close() raised the generation first,
                // committed is false and the worker deletes the room itself; otherwise close()
                // finds pendingCreated and queues its deletion.
                synchronized (handoff) {
                    committed = ticket == generation && !destroyed;
                    if (committed) pendingCreated = created;
                }
                if (!committed) {
                    // Runs on the worker thread directly, since this task already owns it.
                    delete(created);
                    return;
                }
                main.post(() -> {
                    synchronized (handoff) {
                        // If close() already took pendingCreated, it also queued the deletion, so
                        // this post must do nothing.
                        if (pendingCreated != created) return;
                        pendingCreated = null;
                    }
                    // The generation changed or the activity went away between the post and now,
                    // so the room is queued for deletion instead of adopted.
                    if (ticket != generation || !usable()) {
                        enqueueCleanup(created);
                        return;
                    }
                    creating = false;
                    session = created;
                    failures = 0;
                    // The deadline uses the monotonic clock, while expiresAt is compared against
                    // wall time. For example, a server expiry three hours out gives roomDeadline =
                    // now + 3h instead of 4h.
                    roomDeadline = clock.getAsLong() + ROOM_MS;
                    long serverRemaining = created.expiresAt
                            - System.currentTimeMillis();
                    if (serverRemaining > 0 && serverRemaining < ROOM_MS) {
                        roomDeadline = clock.getAsLong() + serverRemaining;
                    }
                    message(localized("رابط المشاهدة جاهز؛ أبقِ المشغّل مفتوحًا.",
                            "Watch link ready; keep this player open."));
                    main.removeCallbacks(heartbeat);
                    // First state push after 2 s; removing first keeps only one heartbeat pending.
                    main.postDelayed(heartbeat, 2_000L);
                    if (shareWhenReady) share();
                });
            } catch (Exception failure) {
                // Failures are shown only if this attempt is still current and the object is not
                // destroyed.
                main.post(() -> {
                    if (ticket != generation || destroyed) return;
                    creating = false;
                    showCreateFailure(failure, snapshot, shareWhenReady);
                });
            }
        })) {
            // The executor refused the task because one is running and one is queued, or because
            // it was shut down; creating is reset so the user can retry.
            creating = false;
            message(localized("انتظر انتهاء الطلب السابق ثم حاول مجددًا.",
                    "Wait for the previous request and try again."));
        }
    }

    /**
     * Each beat reposts itself every 2 s while the session is active and the activity usable, and
     * ends the session at roomDeadline.
     */
    void pulse() {
        if (!isActive() || !usable()) return;
        if (clock.getAsLong() >= roomDeadline) {
            close();
            message(localized("انتهت مدة جلسة المشاهدة. أنشئ رابطًا جديدًا.",
                    "The watch session expired. Create a new link."));
            return;
        }
        main.removeCallbacks(heartbeat);
        main.postDelayed(heartbeat, 2_000L);
        // At most one PUT is in flight; the heartbeat is still rescheduled, so the next beat tries
        // again.
        if (updating) return;
        Snapshot snapshot = capture();
        // A missing snapshot skips this beat without ending the session, unlike a snapshot that is
        // no longer shareable.
        if (snapshot == null) return;
        if (!snapshot.shareable()) {
            close();
            message(localized("انتهت مشاركة هذا المصدر.",
                    "Sharing this source ended."));
            return;
        }
        Session current = session;
        int ticket = generation;
        // The media is resent until a PUT carrying it is accepted, because current.media is
        // replaced only on success.
        boolean includeMedia = !snapshot.sameMedia(current.media);
        updating = true;
        if (!enqueue(() -> {
            if (ticket != generation || destroyed) return;
            boolean accepted = false;
            int status = 0;
            try {
                transport.request("PUT", ROOT + "/" + current.id + "/state",
                        current.hostToken, snapshot.stateJson(includeMedia));
                accepted = true;
            } catch (Exception error) {
                // Non-HTTP errors such as timeouts get status 0 and only add to the failure count.
                status = error instanceof HttpFailure
                        ? ((HttpFailure) error).status : 0;
            }
            boolean finalAccepted = accepted;
            int finalStatus = status;
            main.post(() -> {
                // Results for a replaced or closed session are ignored; close() already reset
                // updating.
                if (ticket != generation || destroyed || session != current) return;
                updating = false;
                if (finalAccepted) {
                    failures = 0;
                    if (includeMedia) current.media = snapshot;
                } else if (finalStatus == 403 || finalStatus == 410
                        || ++failures >= 3) {
                    close();
                    message(localized("تعذرت مزامنة الجلسة. أنشئ رابط مشاهدة جديدًا.",
                            "The session could not sync. Create a new watch link."));
                }
            });
        })) updating = false;
    }

    /**
     * Returning to the foreground cancels any share grace, so a later background move closes the
     * room unless it is exempt.
     */
    public void onForeground() {
        background = false;
        backgroundExempt = false;
        shareDeadline = 0;
        main.removeCallbacks(graceTimer);
    }

    /**
     * Closes immediately unless the caller marks the move exempt or a share grace is still
     * running; in that case expireGrace() decides when the grace ends.
     */
    public void onBackground(boolean exempt) {
        background = true;
        backgroundExempt = exempt;
        if (!exempt && !hasExternalShareGrace()) close();
    }

    /**
     * If the timer fires before the deadline, it re-arms for the remainder. At expiry it closes
     * only if the app is still in the background and not exempt, then runs the graceExpired
     * callback.
     */
    void expireGrace() {
        long deadline = shareDeadline;
        if (deadline <= 0) return;
        long remaining = deadline - clock.getAsLong();
        if (remaining > 0) {
            main.postDelayed(graceTimer, remaining);
            return;
        }
        shareDeadline = 0;
        if (background && !backgroundExempt) {
            close();
            if (!destroyed && graceExpired != null) graceExpired.run();
        }
    }

    /**
     * The sharing flag blocks re-entry while waiting; recording gets 5 s to stop before the share
     * is abandoned.
     */
    void share() {
        if (!isActive() || !usable() || sharing) return;
        sharing = true;
        recordingDeadline = clock.getAsLong() + 5_000L;
        PlaybackCapture.stopRecording(owner.get());
        waitForRecording();
    }

    /**
     * Polls every 100 ms while PlaybackCapture reports recording, which gives about 50 checks in
     * the 5 s budget, then opens the chooser.
     */
    void waitForRecording() {
        if (!isActive() || !usable()) {
            sharing = false;
            return;
        }
        Activity activity = owner.get();
        if (PlaybackCapture.isRecording(activity)) {
            if (clock.getAsLong() >= recordingDeadline) {
                sharing = false;
                message(localized("انتظر حفظ تسجيل الشاشة ثم أعد مشاركة الرابط.",
                        "Wait for the screen recording to finish saving, then share again."));
                return;
            }
            main.postDelayed(recordingWait, 100L);
            return;
        }
        sharing = false;
        // The grace window starts before the chooser opens, so leaving the app to pick a target
        // does not close the room.
        shareDeadline = clock.getAsLong() + SHARE_GRACE_MS;
        main.removeCallbacks(graceTimer);
        main.postDelayed(graceTimer, SHARE_GRACE_MS);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, localized("شاهد معي على ",
                        "Watch with me on ") + "Streamer TV\n" + session.watchUrl);
        try {
            activity.startActivity(Intent.createChooser(send,
                    localized("إرسال رابط المشاهدة", "Send watch link")));
        } catch (RuntimeException missingShareTarget) {
            shareDeadline = 0;
            main.removeCallbacks(graceTimer);
            message(localized("تعذر فتح تطبيق المشاركة على هذا الجهاز.",
                    "A sharing app could not be opened on this device."));
        }
    }

    /**
     * Can be called repeatedly. Raising the generation first invalidates every outstanding ticket
     * before the session and pending room are taken for deletion.
     */
    @Override
    public void close() {
        generation++;
        creating = false;
        updating = false;
        sharing = false;
        shareDeadline = 0;
        roomDeadline = 0;
        main.removeCallbacks(heartbeat);
        main.removeCallbacks(graceTimer);
        main.removeCallbacks(recordingWait);
        Session ended = session;
        session = null;
        Session unreleased;
        synchronized (handoff) {
            unreleased = pendingCreated;
            pendingCreated = null;
        }
        // Aborts the current create or state request; DELETEs are not tracked by HttpTransport and
        // keep running.
        transport.cancel();
        // After the increment, every earlier queued Work has an older generation, so all queued
        // non-cleanup tasks are removed while queued DELETEs stay.
        network.getQueue().removeIf(task -> task instanceof Work
                && ((Work) task).generation != generation
                && !((Work) task).cleanup);
        if (ended != null) enqueueCleanup(ended);
        // The identity check avoids queuing a second DELETE for the same room.
        if (unreleased != null && unreleased != ended) enqueueCleanup(unreleased);
    }

    /** Releases long-lived references and stops the single network worker. */
    public void destroy() {
        // close() runs before shutdown so its DELETEs are queued while the executor still accepts
        // work. shutdown() lets queued tasks finish but rejects new ones.
        if (destroyed) return;
        close();
        destroyed = true;
        snapshots = null;
        messages = null;
        graceExpired = null;
        owner.clear();
        network.shutdown();
    }

    private void enqueueCleanup(Session value) {
        try {
            // Marked as cleanup so a later close() purge keeps it in the queue.
            network.execute(new Work(generation, true, () -> delete(value)));
        } catch (RejectedExecutionException ignored) {
            // The worker is busy or shut down; the cleanup request is skipped.
        }
    }

    /**
     * Runs on the worker; any failure, including a cancelled or rejected request, is swallowed.
     */
    private void delete(Session value) {
        try {
            transport.request("DELETE", ROOT + "/" + value.id,
                    value.hostToken, null);
        } catch (Exception ignored) {
            // Cleanup is best effort.
        }
    }

    /**
     * Returns false when the executor refuses the task, either because the one queue slot is taken
     * or because it was shut down.
     */
    private boolean enqueue(Runnable task) {
        try {
            network.execute(new Work(generation, false, task));
            return true;
        } catch (RejectedExecutionException busy) {
            return false;
        }
    }

    /**
     * Carries the generation and cleanup flag that close() reads when purging the executor queue.
     */
    private static final class Work implements Runnable {
        final int generation;
        final boolean cleanup;
        final Runnable action;

        Work(int generation, boolean cleanup, Runnable action) {
            this.generation = generation;
            this.cleanup = cleanup;
            this.action = action;
        }

        @Override public void run() { action.run(); }
    }

    /**
     * media records the last snapshot the server accepted as media; pulse() compares against it
     * and replaces it after a successful PUT.
     */
    static final class Session {
        final String id;
        final String hostToken;
        final String watchUrl;
        final long expiresAt;
        Snapshot media;

        Session(String id, String hostToken, String watchUrl, long expiresAt,
                Snapshot media) {
            this.id = id;
            this.hostToken = hostToken;
            this.watchUrl = watchUrl;
            this.expiresAt = expiresAt;
            this.media = media;
        }
    }

    /**
     * failureCode() reports it as RESPONSE; parseSession and non-JSON success bodies throw it.
     */
    static final class ProtocolFailure extends IOException {
        ProtocolFailure() { super("Invalid watch session"); }
    }

    private void showCreateFailure(Exception failure, Snapshot snapshot,
                                   boolean shareWhenReady) {
        // The user text comes from the code, followed by the code itself and, when valid, the
        // source host.
        String code = failureCode(failure);
        String message = errorText(code);
        String host = safeProviderHost(snapshot.url);
        message += "\n\n" + localized("رمز المشاركة: ", "Sharing code: ") + code;
        if (!host.isEmpty()) {
            message += "\n" + localized("خادم المصدر: ", "Source host: ") + host;
        }
        message(message);
        // The message callback runs even when the activity is gone; the dialog is shown only while
        // it is usable.
        if (!usable()) return;
        String report = localized("تعذر إنشاء رابط مشاهدة مع صديق.",
                "Could not create a watch-with-a-friend link.")
                + "\n" + message.substring(message.indexOf("\n\n") + 2);
        new Ui.DialogBuilder(owner.get())
                .setTitle(localized("تعذر إنشاء رابط المشاهدة",
                        "Watch link could not be created"))
                .setMessage(message)
                .setPositiveButton(localized("إعادة المحاولة", "Retry"),
                        (dialog, which) -> begin(shareWhenReady))
                .setNeutralButton(localized("الدعم الفني", "Support"),
                        (dialog, which) -> {
                            if (usable()) SupportFeedback.show(owner.get(), report);
                        })
                .setNegativeButton(Lang.get("close"), null).show();
    }

    /** Returns only a validly shaped dotted host, never credentials or query data. */
    static String safeProviderHost(String rawUrl) {
        try {
            // A numeric IPv4 host fails the pattern because the last label must be 2–63 letters,
            // and bracketed IPv6 hosts fail as well.
            String host = new URI(rawUrl).getHost();
            if (host == null || host.length() > 253) return "";
            // Each label is 1–63 letters, digits or inner hyphens, at least one dot is required,
            // and the pattern ignores case.
            if (!host.matches("(?i)(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}")) return "";
            return host.toLowerCase(Locale.ROOT);
        } catch (Exception ignored) {
            return "";
        }
    }

    /** Returns a bounded support code; never a response body, URL, credential, or UUID. */
    static String failureCode(Exception failure) {
        // A server code that survived the knownCode filter wins; otherwise the status is used,
        // e.g. status 429 with an unknown code gives "HTTP_429". Unmatched exception types fall
        // back to NETWORK.
        if (failure instanceof HttpFailure) {
            HttpFailure http = (HttpFailure) failure;
            return http.code.isEmpty() ? "HTTP_" + http.status : http.code;
        }
        if (failure instanceof SocketTimeoutException) return "TIMEOUT";
        if (failure instanceof UnknownHostException) return "NETWORK_DNS";
        if (failure instanceof SSLException) return "TLS";
        if (failure instanceof ProtocolFailure) return "RESPONSE";
        return "NETWORK";
    }

    /**
     * Codes without an entry, such as TLS, NETWORK, NETWORK_DNS, TOKEN or HTTP_500, get the
     * generic connectivity text.
     */
    static String errorText(String code) {
        if ("SOURCE_HOST".equals(code)) return localized("خادم اشتراكك غير مفعّل للمشاهدة المشتركة بعد. "
                        + "أرسل اسم الخادم الظاهر أدناه للدعم لتفعيله.",
                "Your subscription host is not enabled for shared viewing yet. "
                        + "Send the host name below to support so it can be enabled.");
        if ("SOURCE_URL".equals(code) || "SOURCE".equals(code)) {
            return localized("عنوان المصدر أو منفذه غير مدعوم للمشاركة. "
                            + "أرسل رمز الخطأ للدعم دون بيانات اشتراكك.",
                    "This source address or port is not supported for sharing. "
                            + "Send the error code to support without your subscription details.");
        }
        if ("TIMEOUT".equals(code)) return localized("تأخر خادم المشاهدة في الرد. اضغط إعادة المحاولة؛ "
                        + "لا تحتاج إلى تغيير بيانات اشتراكك.",
                "The watch server took too long to respond. Tap Retry; "
                        + "your subscription details do not need changing.");
        if ("RATE".equals(code) || "HTTP_429".equals(code)) {
            return localized("طلبات كثيرة؛ انتظر قليلًا ثم أعد المحاولة.",
                    "Too many requests; wait briefly and retry.");
        }
        if ("CONFIG".equals(code) || "BUSY".equals(code) || "STORAGE".equals(code)
                || "UNAVAILABLE".equals(code) || "HTTP_503".equals(code)) {
            return localized("خدمة المشاهدة مشغولة أو تحتاج إلى إصلاح من الدعم. "
                            + "حاول مجددًا أو أرسل رمز الخطأ.",
                    "The watch service is busy or needs support to repair it. "
                            + "Retry or send the error code.");
        }
        if ("MEDIA".equals(code) || "MANIFEST".equals(code) || "HTTP_502".equals(code)) {
            return localized("المصدر لا يدعم المشاركة الآن؛ تحقق من صيغة الفيديو "
                            + "وحد اتصالات المزود.",
                    "The source cannot be shared now; check its video format and "
                            + "provider connection limit.");
        }
        if ("INPUT".equals(code) || "SIZE".equals(code) || "JSON".equals(code)
                || "METHOD".equals(code) || "RESPONSE".equals(code)) {
            return localized("تعذر إكمال طلب المشاركة. أرسل رمز الخطأ للدعم مع "
                            + "إصدار التطبيق.",
                    "The sharing request could not be completed. Send the error code "
                            + "and app version to support.");
        }
        if ("HTTP_403".equals(code)) {
            return localized("رفض خادم المشاهدة الطلب. جرّب اتصالًا آخر أو "
                            + "أرسل رمز الخطأ للدعم.",
                    "The watch server rejected the request. Try another connection "
                            + "or send the error code to support.");
        }
        return localized("تعذر الاتصال بخدمة المشاهدة. تحقق من الإنترنت ثم "
                        + "أعد المحاولة، أو أرسل رمز الخطأ للدعم.",
                "The watch service could not be reached. Check your internet "
                        + "and retry, or send the error code to support.");
    }

    /**
     * All five fields are required. The id must be a lowercase version-4 UUID, the two tokens must
     * be different 64-char lowercase hex, expiresAt must be positive, and watchUrl must exactly
     * equal the fixed watch page built from id and invite token. Any missing or mistyped field
     * becomes ProtocolFailure.
     */
    static Session parseSession(JSONObject body, Snapshot snapshot) throws Exception {
        try {
            String id = body.getString("id");
            String hostToken = body.getString("hostToken");
            String inviteToken = body.getString("inviteToken");
            String watchUrl = body.getString("watchUrl");
            long expiresAt = body.getLong("expiresAt");
            if (!id.matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-"
                    + "[89ab][a-f0-9]{3}-[a-f0-9]{12}")
                    || !hostToken.matches("[a-f0-9]{64}")
                    || !inviteToken.matches("[a-f0-9]{64}")
                    || hostToken.equals(inviteToken) || expiresAt <= 0
                    || !watchUrl.equals("https://www.streamer.example/watch.html#id="
                            + id + "&token=" + inviteToken)) {
                throw new ProtocolFailure();
            }
            return new Session(id, hostToken, watchUrl, expiresAt, snapshot);
        } catch (org.json.JSONException malformed) {
            throw new ProtocolFailure();
        }
    }

    /**
     * A server code outside the knownCode list is replaced by "", so failureCode() falls back to
     * HTTP_ plus the status.
     */
    static final class HttpFailure extends IOException {
        final int status;
        final String code;

        HttpFailure(int status) { this(status, ""); }

        HttpFailure(int status, String code) {
            super("Watch request failed");
            this.status = status;
            this.code = knownCode(code) ? code : "";
        }
    }

    /**
     * Exact, case-sensitive list of server codes kept on HttpFailure; null is rejected.
     */
    private static boolean knownCode(String value) {
        if (value == null) return false;
        switch (value) {
            case "SOURCE", "SOURCE_URL", "HOST", "METHOD", "CONFIG", "RATE", "STORAGE",
                    "SIZE", "JSON", "INPUT", "BUSY", "UNAVAILABLE", "TOKEN", "GUEST",
                    "SOURCE_HOST", "CLAIMED", "ENDED", "RANGE", "MEDIA", "MANIFEST": return true;
            default: return false;
        }
    }

    /**
     * Sends each request to one fixed HTTPS host and tracks one cancellable connection at a time.
     */
    static final class HttpTransport implements Transport {
        static final int CONNECT_TIMEOUT_MS = 8_000;
        static final int CREATE_READ_TIMEOUT_MS = 15_000;
        static final int OTHER_READ_TIMEOUT_MS = 8_000;
        /**
         * Overall budget for reading a response; readResponse shrinks each read timeout to fit
         * within it.
         */
        static final long REQUEST_TIMEOUT_MS = 25_000L;

        private final ConnectionOpener opener;
        /**
         * Holds the current non-DELETE connection so cancel() can disconnect it from another
         * thread.
         */
        private final AtomicReference<HttpURLConnection> active = new AtomicReference<>();
        HttpTransport() {
            this(url -> (HttpURLConnection) url.openConnection());
        }
        HttpTransport(ConnectionOpener opener) { this.opener = opener; }

        /**
         * getAndSet makes sure each connection is handed to disconnect at most once. Disconnecting
         * happens on its own daemon thread, so close() on the main thread does not call it
         * directly.
         */
        @Override public void cancel() {
            HttpURLConnection current = active.getAndSet(null);
            if (current == null) return;
            Thread thread = new Thread(current::disconnect, "streamer-watch-cancel");
            thread.setDaemon(true);
            thread.start();
        }

        @Override public JSONObject request(String method, String path, String token,
                                            JSONObject body) throws Exception {
            // Only the root, root plus a 36-char hex-and-dash id, or that plus /state pass, and
            // only the POST, PUT and DELETE methods.
            if (!path.matches("/api/watch/rooms(?:/[a-f0-9-]{36}(?:/state)?)?")
                    || !("POST".equals(method) || "PUT".equals(method)
                    || "DELETE".equals(method))) {
                throw new IOException("Invalid watch request");
            }
            // A null token is allowed and sends no Authorization header, as for room creation.
            if (token != null && !token.matches("[a-f0-9]{64}")) {
                throw new IOException("Invalid watch authorization");
            }
            HttpURLConnection connection = opener.open(new URL(
                    "https://www.streamer.example" + path));
            // DELETE connections are not registered, so a cancel() during close() cannot abort the
            // cleanup deletes it queues.
            if (!"DELETE".equals(method)) active.set(connection);
            long deadline = System.nanoTime()
                    + TimeUnit.MILLISECONDS.toNanos(REQUEST_TIMEOUT_MS);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout("POST".equals(method)
                    ? CREATE_READ_TIMEOUT_MS : OTHER_READ_TIMEOUT_MS);
            // Redirects are not followed, so a 3xx status reaches the non-2xx branch and becomes
            // HttpFailure.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setRequestProperty("User-Agent",
                    "Streamer-TV/3.9.4");
            if (token != null) connection.setRequestProperty("Authorization",
                    "Bearer " + token);
            try {
                if (body != null) {
                    byte[] encoded = body.toString().getBytes(StandardCharsets.UTF_8);
                    // Encoded bodies over 14,000 bytes are refused inside the try, so the
                    // connection is still disconnected.
                    if (encoded.length > 14_000) throw new IOException("Watch request too large");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setFixedLengthStreamingMode(encoded.length);
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(encoded);
                    }
                }
                int status = connection.getResponseCode();
                if (status < 200 || status >= 300) {
                    String errorCode = "";
                    // The error body is read with a 4096-byte cap and optional=true. An oversized
                    // or non-JSON body leaves errorCode empty instead of replacing the HTTP
                    // failure.
                    try (InputStream error = connection.getErrorStream()) {
                        if (error != null) {
                            errorCode = new JSONObject(readResponse(error,
                                    connection, deadline, 4096, true)).optString("code", "");
                        }
                    } catch (Exception ignored) {
                        // The error code is optional; on failure it stays empty.
                    }
                    throw new HttpFailure(status, errorCode);
                }
                // A declared length over 32 KB is refused before reading; an unknown length (-1)
                // passes, and readResponse enforces the cap.
                if (connection.getContentLengthLong() > 32_768L) {
                    throw new IOException("Watch response too large");
                }
                try (InputStream input = connection.getInputStream()) {
                    return new JSONObject(readResponse(input, connection,
                            deadline, 32_768, false));
                } catch (org.json.JSONException invalid) {
                    throw new ProtocolFailure();
                }
            } finally {
                // compareAndSet clears only this request's connection, leaving it alone if
                // cancel() already took it.
                active.compareAndSet(connection, null);
                connection.disconnect();
            }
        }

        /**
         * Before each read, the remaining budget is recomputed and the read timeout set to
         * min(8000, remaining) ms and at least 1 ms. For example, 3 s left gives a 3000 ms
         * timeout, and an exhausted budget throws SocketTimeoutException.
         */
        private static String readResponse(InputStream input, HttpURLConnection connection,
                                           long deadline, int limit, boolean optional)
                throws IOException {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[2_048];
            while (true) {
                long remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                if (remaining <= 0) throw new SocketTimeoutException("Watch response timed out");
                if (Thread.currentThread().isInterrupted()) throw new IOException("Watch request cancelled");
                connection.setReadTimeout((int) Math.min(OTHER_READ_TIMEOUT_MS,
                        Math.max(1L, remaining)));
                // Asks for at most limit + 1 − size bytes, so a single byte past the limit exposes
                // an oversized body. For example, with 4096 bytes already read under a 4096 limit,
                // it requests 1.
                int count = input.read(buffer, 0, Math.min(buffer.length,
                        limit + 1 - output.size()));
                if (count == -1) break;
                if (output.size() + count > limit) {
                    // Optional error bodies that run over the limit return "" instead of failing
                    // the request.
                    if (optional) return "";
                    throw new IOException("Watch response too large");
                }
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
