/*
 * Downloads one release package over HTTPS into the app's cache, checks it, and hands it to
 * Android's package installer. start claims the single ACTIVE slot and shows a progress dialog. On
 * the Updates.io executor it clears old files, runs transfer, then verifyPackage, and on success
 * ready shows an Install dialog that verifies the file again before sending installIntent.
 * transfer follows redirects only forward through the hostStage ranks, streams into download.part
 * while hashing, and renames the file only when size and SHA-256 match. A Cancellation object is
 * shared between the dialog callbacks and the worker thread.
 */
package com.ralrevio.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads one exact, already-approved release into app-private storage and hands the
 * verified local file to Android's standard package installer.
 */
public final class AppUpdateDownload {
    /**
     * Size ceiling of 96 MiB (100,663,296 bytes), applied to the declared length, release.bytes,
     * the running byte count and the file length in verifyPackage.
     */
    static final long MAX_BYTES = 96L * 1024 * 1024;
    /**
     * Overall wall-clock budget of 180,000 ms, converted to nanoseconds in transfer and checked
     * before each request and each buffer, separate from the 8-second socket timeouts.
     */
    static final long DEADLINE_MS = 3 * 60 * 1000L;
    /**
     * Lowercase hex SHA-256 certificate digest that identity requires for both the installed app
     * and the archive, in the same form that signers produces.
     */
    static final String CERT = "83f5a0402d40e2b3016ad61e1fca3fc1251d3823980c610bb37f683b6d9b906c";
    static final String APK_TYPE = "application/vnd.android.package-archive";
    /**
     * Set with compareAndSet in start and cleared in the worker's finally block, so only one
     * download runs at a time in the process.
     */
    static final AtomicBoolean ACTIVE = new AtomicBoolean();

    /**
     * transfer opens connections only through this; start passes a lambda that calls
     * URL.openConnection.
     */
    interface Opener { HttpURLConnection open(URL url) throws IOException; }

    /**
     * Called on the worker thread with bytes written so far and the expected length, which is
     * release.bytes when the server declares none, so total may be zero or less.
     */
    interface Progress { void update(long done, long total); }

    private AppUpdateDownload() {}

    /** Ranks an allowed release URL by its place in the redirect chain; any other URL is rejected. */
    static int hostStage(URL url) throws IOException {
        // toURI does the parsing; a URISyntaxException falls through to the release_host failure
        // at the end.
        try {
            URI uri = url.toURI();
            String host = uri.getHost();
            String path = uri.getPath();
            // Only plain https with no user info, no fragment and either no explicit port (-1) or
            // 443 can be ranked at all.
            if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null || uri.getFragment() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443) || host == null) {
                throw new IOException("release_host");
            }
            // Stage 0 is the exact vendor download path with no query; transfer requires the
            // starting URL to be this stage.
            if (host.equals("www.player-vendor.example") && "/downloads/android.apk".equals(path) && uri.getRawQuery() == null) {
                return 0;
            }
            // Stage 1 is a GitHub release download of the named asset under any single tag
            // segment, since [^/]+ cannot span slashes.
            if (host.equals("github.com")
                    && path.matches("/vendor-account/vendor-site/releases/download/[^/]+/player-TV-Android\\.apk")
                    && uri.getRawQuery() == null) {
                return 1;
            }
            // Stage 2 matches the asset storage hosts by path prefix only; unlike the other
            // stages, a query string is accepted here.
            if (java.util.Arrays.asList("release-assets.githubusercontent.com",
                    "objects.githubusercontent.com", "github-releases.githubusercontent.com").contains(host)
                    && path.startsWith("/github-production-release-asset")) {
                return 2;
            }
        } catch (URISyntaxException ignored) {}
        // Reached for any unmatched URL and for unparseable ones.
        throw new IOException("release_host");
    }

    /**
     * Masking with 0xff yields 0 to 255, so each byte becomes exactly two lowercase digits, for
     * example (byte) -1 gives "ff". The lowercase form matches the [a-f0-9] pattern that release
     * hashes must follow.
     */
    static String hex(byte[] data) {
        StringBuilder out = new StringBuilder(data.length * 2);
        for (byte value : data) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }

    /**
     * Rereads the whole file in 32 KiB chunks and returns its lowercase hex SHA-256, so
     * verifyPackage can compare it with release.sha256 as a plain string.
     */
    static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    /**
     * Downloads the release into {@code folder}, following at most five redirects that never
     * step back to an earlier host stage, and returns the file only if its size and SHA-256
     * match the release.
     */
    static File transfer(Updates.Release release, File folder, Opener opener, Cancellation cancellation,
                         Progress progress) throws Exception {
        // Checked before any I/O. Exactly 64 lowercase hex characters are required, because the
        // later comparison is byte for byte and would never match an uppercase hash.
        if (release.sha256 == null || !release.sha256.matches("[a-f0-9]{64}")) throw new IOException("release_hash");
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("update_storage");
        File partial = new File(folder, "download.part");
        // Final name built from the version code and the first 12 hash characters, for example
        // code 42 with hash "abcdef012345…" gives update-42-abcdef012345.apk.
        File target = new File(folder, "update-" + release.code + "-"
                + release.sha256.substring(0, 12) + ".apk");
        // Removes any leftover partial file from an earlier interrupted run before writing starts.
        partial.delete();
        long deadline = System.nanoTime() + (DEADLINE_MS * 1_000_000L);
        HttpURLConnection connection = null;
        try {
            URL url = new URL(release.url);
            int stage = hostStage(url);
            // Redirects may then only keep or raise the stage, so the chain must begin at the
            // vendor URL.
            if (stage != 0) throw new IOException("release_host");
            // Endless loop whose counter counts redirects; it ends only by returning the file or
            // throwing.
            for (int redirect = 0; ; redirect++) {
                cancellation.check();
                if (System.nanoTime() > deadline) throw new IOException("update_timeout");
                connection = opener.open(url);
                // Publishes the live connection so cancel on the UI thread can disconnect it and
                // make a blocked getResponseCode or read fail.
                cancellation.connection = connection;
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                // Redirects are followed by hand so every hop passes hostStage and the stage
                // ordering.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("User-Agent", "PlayerApp/1.0");
                connection.setRequestProperty("Accept", APK_TYPE + ", application/octet-stream");
                connection.setRequestProperty("Cache-Control", "no-cache");
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_MOVED_PERM
                        || status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_SEE_OTHER
                        || status == 307 || status == 308) {
                    // redirect is the request index, so redirects on requests 0 to 4 are followed
                    // and a sixth redirect response fails, five hops in total.
                    if (redirect >= 5) throw new IOException("update_redirect");
                    String location = connection.getHeaderField("Location");
                    if (location == null || location.length() > 8192) throw new IOException("update_redirect");
                    // Resolved against the current URL, so a relative Location works.
                    url = new URL(url, location);
                    int nextStage = hostStage(url);
                    // Stages may repeat or rise but never fall: 0→1, 1→2 and 1→1 pass, 2→1 fails,
                    // and 0→2 may skip stage 1.
                    if (nextStage < stage) throw new IOException("update_redirect");
                    stage = nextStage;
                    // The finished hop is closed and cleared so cancel never targets a dead
                    // connection and the finally block does not close it again.
                    connection.disconnect();
                    connection = null;
                    cancellation.connection = null;
                    continue;
                }
                // Any other status, including 206 or 304, fails; only a full 200 body is accepted.
                if (status != HttpURLConnection.HTTP_OK) throw new IOException("update_http");
                long declared = connection.getContentLengthLong();
                // An unknown length (-1) and any other negative value are normalised to -1.
                long expected = declared >= 0 ? declared : -1;
                // Fails early if either size exceeds the ceiling, or if server and release both
                // give a positive size and the two differ.
                if (expected > MAX_BYTES || release.bytes > MAX_BYTES
                        || (expected > 0 && release.bytes > 0 && release.bytes != expected)) {
                    throw new IOException("update_size");
                }
                // Without a declared length, release.bytes becomes the bound for overflow checks
                // and progress; if it is also zero or less, only MAX_BYTES limits the stream.
                if (expected <= 0) expected = release.bytes;
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long written = 0;
                // The digest is fed the same bytes that are written, so the hash needs no second
                // pass over the file here.
                try (InputStream input = connection.getInputStream();
                     OutputStream output = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[32 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        cancellation.check();
                        if (System.nanoTime() > deadline) throw new IOException("update_timeout");
                        written += read;
                        // Checked before writing, so the partial file never grows past the limit
                        // or the expected length.
                        if (written > MAX_BYTES || (expected > 0 && written > expected)) {
                            throw new IOException("update_size");
                        }
                        digest.update(buffer, 0, read);
                        output.write(buffer, 0, read);
                        progress.update(written, expected);
                    }
                }
                // Catches a cancel that arrived during the last read, before the file is renamed.
                cancellation.check();
                // An empty body always fails, and the count must equal every known size. For
                // example, with no declared length, release.bytes 1000 and 999 bytes received, the
                // download fails.
                if (written == 0 || (expected > 0 && written != expected)
                        || (release.bytes > 0 && written != release.bytes)) throw new IOException("update_size");
                // MessageDigest.isEqual compares the two ASCII hex strings without returning early
                // on the first mismatch.
                if (!MessageDigest.isEqual(hex(digest.digest()).getBytes("US-ASCII"),
                        release.sha256.getBytes("US-ASCII"))) throw new IOException("update_integrity");
                // An existing file with the target name is removed first; a failure to delete or
                // rename is reported as update_storage.
                if (target.exists() && !target.delete()) throw new IOException("update_storage");
                if (!partial.renameTo(target)) throw new IOException("update_storage");
                return target;
            }
        } catch (Throwable error) {
            partial.delete();
            throw error;
        } finally {
            // Also runs on success, so the final connection is closed and the Cancellation no
            // longer holds it.
            if (connection != null) connection.disconnect();
            cancellation.connection = null;
        }
    }

    static long code(PackageInfo info) {
        // Uses the long version code on API 28 and later, otherwise the int versionCode widened to
        // long.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Returns the sorted lowercase hex SHA-256 of each signer certificate, so the order of signers
     * does not matter. It uses the current signers from signingInfo on API 28 and later, falls
     * back to signatures otherwise, and throws when there are none.
     */
    @SuppressWarnings("deprecation")
    static String[] signers(PackageInfo info) throws Exception {
        Signature[] source = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null
                ? info.signingInfo.getApkContentsSigners() : info.signatures;
        if (source == null || source.length == 0) throw new IOException("update_signature");
        String[] result = new String[source.length];
        for (int i = 0; i < source.length; i++) {
            result[i] = hex(MessageDigest.getInstance("SHA-256").digest(source[i].toByteArray()));
        }
        java.util.Arrays.sort(result);
        return result;
    }

    /** Checks the archive's package, version and single signer against the release and the installed app. */
    static void identity(String archivePackage, long archiveCode, String archiveName, Updates.Release release,
                         long installedCode, String[] installedSigners, String[] archiveSigners)
            throws IOException {
        // Package name, version code and versionName must all match the release, and the code must
        // be strictly newer. For example, installed 41 with archive and release 42 passes; an
        // archive at 41 fails.
        if (!"com.ralrevio.player".equals(archivePackage)
                || archiveCode != release.code
                || archiveCode <= installedCode
                || !release.name.equals(archiveName)) throw new IOException("update_package");
        // Exactly one signer on each side, and both must equal CERT; a second signer fails even if
        // one matches.
        if (installedSigners == null || archiveSigners == null
                || installedSigners.length != 1 || archiveSigners.length != 1
                || !CERT.equals(installedSigners[0]) || !CERT.equals(archiveSigners[0])) {
            throw new IOException("update_signature");
        }
    }

    static void verifyPackage(Context context, File file, Updates.Release release) throws Exception {
        // Hashes the file again from disk instead of trusting transfer's digest, so any change
        // since the download is caught.
        if (!file.isFile() || file.length() > MAX_BYTES || !release.sha256.equals(hash(file))) {
            throw new IOException("update_integrity");
        }
        PackageManager manager = context.getPackageManager();
        // The same signature flag is used for both lookups, so signers reads matching fields from
        // each PackageInfo.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo archive = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = manager.getPackageInfo(context.getPackageName(), flags);
        // getPackageArchiveInfo gives null for a file it cannot parse.
        if (archive == null) throw new IOException("update_package");
        identity(archive.packageName, code(archive), archive.versionName, release, code(installed),
                signers(installed), signers(archive));
    }

    static Intent installIntent(Context context, File file) {
        // The authority must match a FileProvider declared for it, and the file must be one that
        // provider exposes.
        Uri uri = FileProvider.getUriForFile(context, "com.ralrevio.player.updates", file);
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setDataAndType(uri, APK_TYPE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(Intent.EXTRA_RETURN_RESULT, true);
        // Passing the URI as ClipData as well lets the read grant reach the installer along with
        // the data URI.
        intent.setClipData(ClipData.newRawUri("app-update", uri));
        return intent;
    }

    /**
     * Shared between UI callbacks and the worker thread; volatile fields make the flag and
     * connection visible across threads without locks.
     */
    static final class Cancellation {
        volatile boolean cancelled;
        volatile HttpURLConnection connection;

        void cancel() {
            // The flag is set before disconnecting, so the read that fails afterwards is followed
            // by a check that reports cancellation.
            cancelled = true;
            HttpURLConnection current = connection;
            if (current != null) current.disconnect();
        }

        void check() throws IOException {
            // InterruptedIOException is an IOException, so transfer's cleanup and rethrow apply to
            // it.
            if (cancelled) throw new InterruptedIOException("cancelled");
        }
    }

    static String text(String arabic, String english) {
        return Lang.extra(arabic, english);
    }

    /**
     * Every UI-thread callback checks this before touching dialogs or views of the activity.
     */
    static boolean alive(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    public static void start(Activity activity, Updates.Release release) {
        // A second request while one runs only shows a message and leaves the running download
        // untouched.
        if (!ACTIVE.compareAndSet(false, true)) {
            Updates.info(activity, text("يوجد تحديث قيد التنزيل.", "An update is already downloading."));
            return;
        }
        Cancellation cancellation = new Cancellation();
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels, for example 40 px at density 2.0.
        int pad = (int) (20 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad, pad, pad);
        TextView status = new TextView(activity);
        status.setText(text("جارٍ تنزيل التحديث داخل التطبيق…",
                "Downloading the update inside the app…"));
        status.setTextColor(Ui.foreground);
        content.addView(status);
        ProgressBar progress = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        // Stays indeterminate until a progress callback reports a positive total.
        progress.setIndeterminate(true);
        progress.setMax(100);
        content.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Both the Cancel button and a dismissing back press route to the same cancel.
        AlertDialog dialog = new Ui.DialogBuilder(activity)
                .setTitle(text("تحديث التطبيق", "App update") + " · " + release.name)
                .setView(content)
                .setNegativeButton(text("إلغاء التنزيل", "Cancel download"),
                        (d, b) -> cancellation.cancel())
                .setOnCancelListener(d -> cancellation.cancel())
                .create();
        dialog.setOnShowListener(d -> Glitch.panel(activity, dialog.getWindow().getDecorView()));
        dialog.show();
        Updates.io.execute(() -> {
            // Array holder because lambda locals must be effectively final; it lets the catch
            // block delete a completed file that later fails verification.
            File[] owned = new File[] {null};
            try {
                File folder = new File(activity.getCacheDir(), "updates");
                if (folder.isDirectory()) {
                    File[] files = folder.listFiles();
                    // Clears files left in the updates folder, including earlier verified
                    // packages, before a new download begins.
                    if (files != null) for (File stale : files) if (stale.isFile()) stale.delete();
                }
                final long[] lastUi = {0};
                File file = transfer(release, folder, url -> (HttpURLConnection) url.openConnection(),
                        cancellation, (done, total) -> {
                            long now = System.nanoTime() / 1_000_000L;
                            // Throttles UI posts to one per 150 ms, except that the call where
                            // done equals total always posts. For example, chunks at 0, 100 and
                            // 200 ms post at 0 and 200.
                            if (now - lastUi[0] < 150 && done != total) return;
                            lastUi[0] = now;
                            activity.runOnUiThread(() -> {
                                // Once the activity is finishing or destroyed, further progress
                                // cancels the download instead of updating the views.
                                if (!alive(activity)) {
                                    cancellation.cancel();
                                    return;
                                }
                                progress.setIndeterminate(total <= 0);
                                // Percentage capped at 100, for example 30 MB of 60 MB gives 50.
                                if (total > 0) progress.setProgress((int) Math.min(100, done * 100 / total));
                                status.setText(total > 0
                                        ? String.format(Locale.ROOT, "%.1f / %.1f MB",
                                        done / 1048576.0, total / 1048576.0)
                                        : String.format(Locale.ROOT, "%.1f MB", done / 1048576.0));
                            });
                        });
                owned[0] = file;
                // A file whose package, version or signer does not match is never offered for
                // installation.
                verifyPackage(activity, file, release);
                activity.runOnUiThread(() -> {
                    // A cancel that arrived after verification deletes the file instead of showing
                    // the ready dialog.
                    if (alive(activity) && !cancellation.cancelled) {
                        dialog.dismiss();
                        ready(activity, file, release);
                    } else {
                        file.delete();
                    }
                });
            } catch (Exception e) {
                File unfinished = owned[0];
                // transfer already removes the partial file; this removes a completed file that
                // failed verification.
                if (unfinished != null) unfinished.delete();
                activity.runOnUiThread(() -> {
                    if (!alive(activity)) return;
                    dialog.dismiss();
                    // No error message is shown when the user cancelled.
                    if (!cancellation.cancelled) {
                        Updates.info(activity, text("تعذر تنزيل التحديث أو التحقق من سلامته. لم يبدأ التثبيت؛ أعد المحاولة.",
                                "The update could not be downloaded or verified. Installation did not start; please try again."));
                    }
                });
            } finally {
                // Cleared on every outcome, so a new download can start even while this run's UI
                // posts are still pending.
                ACTIVE.set(false);
            }
        });
    }

    static void ready(Activity activity, File file, Updates.Release release) {
        // Button listeners are null here and the positive one is replaced after show, so tapping
        // Install does not dismiss the dialog automatically.
        AlertDialog dialog = new Ui.DialogBuilder(activity)
                .setTitle(text("التحديث جاهز", "Update ready") + " · " + release.name)
                .setMessage(text("اكتمل التنزيل وتحققنا من الملف وتوقيعه. اضغط تثبيت للمتابعة مع مثبت أندرويد.",
                        "The download and signature verification are complete. Tap Install to continue in Android’s installer."))
                .setPositiveButton(text("تثبيت التحديث", "Install update"), null)
                .setNegativeButton(text("لاحقًا", "Later"), null)
                .create();
        dialog.setOnShowListener(shown -> {
            Glitch.panel(activity, dialog.getWindow().getDecorView());
            Button install = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            install.setOnClickListener(view -> {
                // Without install permission, the user is sent to this package's unknown-sources
                // settings and must tap Install again afterwards.
                if (!activity.getPackageManager().canRequestPackageInstalls()) {
                    new Ui.DialogBuilder(activity)
                            .setTitle(text("السماح بتثبيت التحديث", "Allow update installation"))
                            .setMessage(text("اسمح للتطبيق بتثبيت تحديثاته من إعدادات أندرويد، ثم ارجع واضغط «تثبيت التحديث».",
                                    "Allow this app to install its updates in Android Settings, then return and tap Install update."))
                            .setPositiveButton(text("فتح إعدادات أندرويد", "Open Android Settings"),
                                    (d, b) -> {
                                        try {
                                            activity.startActivity(new Intent(
                                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                                    Uri.parse("package:" + activity.getPackageName())));
                                        } catch (Exception e) {
                                            Updates.info(activity, text(
                                                    "افتح إعدادات أندرويد واسمح بتثبيت تحديثات التطبيق.",
                                                    "Open Android Settings and allow this app to install updates."));
                                        }
                                    })
                            .setNegativeButton(text("إلغاء", "Cancel"), null)
                            .show();
                    return;
                }
                // Disabled while verification runs off the UI thread, so repeated taps do not
                // start parallel checks.
                install.setEnabled(false);
                Updates.io.execute(() -> {
                    try {
                        // Verifies again because the file has stayed in the cache while the dialog
                        // was open.
                        verifyPackage(activity, file, release);
                        activity.runOnUiThread(() -> {
                            if (!alive(activity)) return;
                            try {
                                activity.startActivity(installIntent(activity, file));
                                // Dismissed only after startActivity succeeds; on failure the
                                // button is re-enabled for another try.
                                dialog.dismiss();
                            } catch (Exception e) {
                                install.setEnabled(true);
                                Updates.info(activity, text("تعذر فتح مثبت أندرويد على هذا الجهاز.",
                                        "Android’s package installer could not open on this device."));
                            }
                        });
                    } catch (Exception e) {
                        // A file that no longer verifies is deleted, so the user must download it
                        // again.
                        file.delete();
                        activity.runOnUiThread(() -> {
                            if (!alive(activity)) return;
                            dialog.dismiss();
                            Updates.info(activity, text("لم يعد ملف التحديث صالحًا. أعد تنزيله.",
                                    "The update file is no longer valid. Download it again."));
                        });
                    }
                });
            });
        });
        dialog.show();
    }
}
