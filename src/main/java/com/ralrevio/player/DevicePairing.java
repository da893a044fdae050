/*
 * Runs a QR-based pairing session that lets a phone send an encrypted subscription to this device.
 * show() replaces any session already open for the activity, builds the dialog, registers the
 * pairing with the server on a background thread, then draws the QR link and starts polling. Each
 * poll fetches the payload, decrypts it with the session key, parses it into an account and
 * acknowledges it. Network work runs on the IO pool and all Session state is changed only in tasks
 * posted to the main looper. close() is the single teardown path, and it also deletes the pairing
 * on the server.
 */
package com.ralrevio.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/** Hosted-page pairing: shows a QR link and receives an encrypted subscription from the phone. */
public final class DevicePairing {
  static final String ORIGIN = "https://pairing.example", API = "/api/device-pairings";
  /**
   * Shared by registration, polls and remote deletes, so at most two pairing requests run at once.
   */
  static final ExecutorService IO = Executors.newFixedThreadPool(2);
  /**
   * Posts results back to the main thread, where every view and Session field is changed.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * Weak keys alone never free an activity, since its session holds it through the dialog and
   * callback, so MainActivity cancels its session when it is destroyed.
   */
  private static final Map<Activity, Session> ACTIVE = new WeakHashMap<>();
  private DevicePairing() {}

  public static void show(Activity activity, Consumer<Core.Account> onAccount) {
    if (activity.isFinishing() || activity.isDestroyed()) return;
    // Closes any earlier session for this activity before the new one is registered, so each
    // activity has at most one session in ACTIVE.
    cancel(activity);
    Session session = new Session(activity, onAccount);
    ACTIVE.put(activity, session);
    session.show();
  }
  public static void cancel(Activity activity) { Session old = ACTIVE.remove(activity); if (old != null) old.close(true); }

  /**
   * Carries the HTTP status so poll() can treat 404 and 410 as an expired link rather than a
   * transient failure.
   */
  static final class PairingException extends Exception { final int status; PairingException(int status) { super("Pairing HTTP " + status); this.status = status; } }

  private static final class Session {
    /**
     * Only these final values are captured by background tasks; the mutable fields below are
     * touched only on the main thread.
     */
    final WeakReference<Activity> activity; final String id, url; final byte[] key; final String token;
    Consumer<Core.Account> receive; AlertDialog dialog; ImageView image; TextView status; Bitmap bitmap;
    /**
     * created is set once the server accepted the registration, complete once a payload arrived,
     * and closed once teardown ran; closed also blocks further polling.
     */
    long expiresAt; boolean created, complete, closed; int failures;
    /**
     * Held in one field so removeCallbacks in close() can find and cancel the exact pending poll.
     */
    final Runnable poll = this::poll;

    Session(Activity activity, Consumer<Core.Account> onAccount) {
      this.activity = new WeakReference<>(activity); receive = onAccount;
      // The key is 32 random bytes, turned into text by random() and decoded back, so it is a
      // 256-bit AES key.
      id = random(16); token = random(32); key = decode(random(32));
      // The secrets sit after '#', in the URL fragment, which browsers do not send to the server;
      // the server is told only a hash of the token.
      url = ORIGIN + "/pair.html#id=" + id + "&token=" + token + "&key=" + b64(key);
      // 20 × 60,000 ms is 1,200,000 ms, the 20-minute lifetime stated in the dialog text.
      expiresAt = System.currentTimeMillis() + 20 * 60_000L;
    }

    void show() {
      Activity a = activity.get(); if (a == null) return;
      LinearLayout box = new LinearLayout(a); box.setOrientation(LinearLayout.VERTICAL);
      box.setPadding(Ui.dp(a, 18), Ui.dp(a, 12), Ui.dp(a, 18), Ui.dp(a, 18)); box.setGravity(Gravity.CENTER_HORIZONTAL);
      TextView hero = Ui.text(a, Lang.extra("امسح الرمز بكاميرا الجوال، ثم اختر طريقة الاشتراك وأدخل بياناته. تصل البيانات إلى هذا الجهاز مشفّرة.", "Scan with your phone camera, select the subscription type and enter its details. Details are encrypted for this device."), 14);
      hero.setGravity(Gravity.CENTER); box.addView(hero);
      image = new ImageView(a); image.setBackgroundColor(Color.WHITE); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
      // For example, if Ui.dp gives 900 for 300 and 270 for 90 on a 1080-pixel-wide screen, the
      // size is min(900, 810) = 810, and 220 is the floor.
      int size = Math.max(220, Math.min(Ui.dp(a, 300), a.getResources().getDisplayMetrics().widthPixels - Ui.dp(a, 90)));
      LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(size, size); ip.setMargins(0, Ui.dp(a, 14), 0, Ui.dp(a, 14));
      box.addView(image, ip);
      TextView mac = Ui.text(a, Lang.extra("MAC الخاص بالمشغّل: ", "Player MAC: ") + DeviceIdentity.mac(a), 15);
      mac.setTextDirection(View.TEXT_DIRECTION_LTR); mac.setTextIsSelectable(true); mac.setGravity(Gravity.CENTER); box.addView(mac);
      TextView device = Ui.text(a, DeviceIdentity.name() + "\n" + Lang.extra("معرّف الجهاز: ", "Device ID: ") + DeviceIdentity.id(a), 11);
      device.setTextDirection(View.TEXT_DIRECTION_LTR); device.setGravity(Gravity.CENTER); device.setTextColor(Ui.muted); box.addView(device);
      TextView note = Ui.text(a, Lang.extra("عنوان MAC أعلاه خاص بمشغّل Stalker، وليس MAC شبكة الهاتف. الرابط خاص بهذا الجهاز وينتهي بعد 20 دقيقة؛ لا تشاركه مع الآخرين.", "This is the Stalker player's MAC, not the phone network MAC. The private link expires after 20 minutes; do not share it."), 11);
      note.setGravity(Gravity.CENTER); note.setTextColor(Ui.muted); box.addView(note);
      status = Ui.text(a, Lang.extra("جاري تجهيز الربط…", "Preparing device pairing…"), 13);
      status.setPadding(0, Ui.dp(a, 10), 0, 0); status.setGravity(Gravity.CENTER); box.addView(status);
      ScrollView scroll = new ScrollView(a); scroll.addView(box);
      dialog = new Ui.DialogBuilder(a).setTitle(Lang.extra("إضافة الاشتراك من الجوال", "Add subscription from phone")).setView(scroll)
          .setNegativeButton(Lang.get("close"), (d, w) -> close(true))
          .setNeutralButton(Lang.extra("نسخ الرابط", "Copy link"), (d, w) -> {})
          .setPositiveButton(Lang.extra("رابط جديد", "New link"), (d, w) -> {
            // The callback is read before close() clears it, then a fresh session with new secrets
            // is opened with it.
            Consumer<Core.Account> same = receive; close(true); if (same != null) DevicePairing.show(a, same);
          }).create();
      // Back or an outside tap dismisses the dialog; this tears the session down unless a payload
      // already completed it.
      dialog.setOnDismissListener(d -> { if (!complete) close(true); });
      dialog.show();
      // Set after show() so the window exists; it keeps the link and QR out of screenshots and
      // screen recordings.
      if (dialog.getWindow() != null) dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
      // Buttons exist only after show(). Replacing the neutral button's listener here keeps the
      // dialog open on copy, which the builder listener would not.
      dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
      dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> {
        if (!created || closed) return; ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) { cm.setPrimaryClip(ClipData.newPlainText("RALREVIO private pairing", url)); Toast.makeText(a, Lang.extra("تم نسخ رابط الربط الخاص", "Private pairing link copied"), Toast.LENGTH_SHORT).show(); }
      });
      IO.execute(() -> {
        try {
          // Registration sends only the token hash; the raw token is later sent as the bearer
          // credential on each poll, ack and delete.
          JSONObject start = request("POST", API, null, new JSONObject().put("id", id).put("tokenHash", Core.hash(token)).put("deviceName", DeviceIdentity.name()).put("deviceId", DeviceIdentity.id(a)).put("mac", DeviceIdentity.mac(a)));
          // The server's expiresAt is compared with currentTimeMillis, so it is read as epoch
          // milliseconds, and the local deadline is used if the field is absent.
          long serverExpiry = start.optLong("expiresAt", expiresAt); Bitmap qr = qr(url, Math.max(420, size));
          MAIN.post(() -> {
            // A dialog closed during registration gets its QR bitmap freed here. The deadline
            // takes the earlier of the server value and 20 minutes from now, so the server can
            // only shorten it.
            if (!alive()) { qr.recycle(); return; } created = true; expiresAt = Math.min(serverExpiry, System.currentTimeMillis() + 20 * 60_000L);
            bitmap = qr; image.setImageBitmap(qr); dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(true);
            setStatus(Lang.extra("بانتظار إضافة الاشتراك من الجوال…", "Waiting for subscription details from your phone…")); MAIN.postDelayed(poll, 1500);
          });
        } catch (Exception e) { MAIN.post(() -> { if (alive()) setStatus(Lang.extra("تعذر تجهيز الربط. تحقق من الإنترنت ثم اضغط «رابط جديد».", "Pairing could not start. Check your connection and choose New link.")); }); }
      });
    }

    /**
     * Every posted callback checks this first, because the user or the activity may end the
     * session while a request is in flight.
     */
    boolean alive() { Activity a = activity.get(); return !closed && a != null && !a.isFinishing() && !a.isDestroyed() && dialog != null && dialog.isShowing(); }
    void setStatus(String value) { if (status != null) status.setText(value); }

    void poll() {
      if (!alive()) { close(true); return; }
      // An expired code stops polling but leaves the dialog open with a faded QR until the user
      // asks for a new link or closes it.
      if (System.currentTimeMillis() >= expiresAt) { setStatus(Lang.extra("انتهت صلاحية الرمز. اضغط «رابط جديد».", "This code expired. Choose New link.")); image.setAlpha(0.30f); return; }
      IO.execute(() -> {
        try {
          // An empty response, or one without a payload, means the phone has not sent details yet.
          JSONObject envelope = request("GET", API + "/" + id, token, null).optJSONObject("payload");
          Core.Account account = null;
          if (envelope != null) {
            account = account(decrypt(envelope, key));
            // The ack follows a successful decrypt and parse; if either throws, no ack is sent and
            // the poll retries with backoff.
            request("POST", API + "/" + id + "/ack", token, new JSONObject());
          }
          Core.Account finished = account;
          MAIN.post(() -> {
            if (!alive()) return; failures = 0;
            // With no payload yet, the next poll runs 2 seconds later.
            if (finished == null) { MAIN.postDelayed(poll, 2000); return; }
            // complete is set before the dismiss below, so the dismiss listener does not call
            // close() and delete the pairing on the server.
            complete = true; DeviceRemote.attach(id, token, key, expiresAt); Consumer<Core.Account> callback = receive; receive = null;
            ACTIVE.remove(activity.get()); if (dialog != null) dialog.dismiss(); cleanupBitmap(); closed = true;
            Activity a = activity.get(); if (a != null) {
              DeviceRemote.resume(a);
              Toast.makeText(a, Lang.extra("وصل الاشتراك؛ جاري التحقق منه. يمكنك استخدام الجوال كجهاز تحكم خلال جلسة الربط.", "Subscription received; checking it now. Your phone can control this device during the pairing session."), Toast.LENGTH_LONG).show();
            }
            // The account is delivered after the dialog is gone and the session has been removed
            // from ACTIVE.
            if (callback != null) callback.accept(finished); Arrays.fill(key, (byte) 0);
          });
        } catch (Exception e) { MAIN.post(() -> {
          if (!alive()) return;
          // 404 or 410 means the server no longer has this pairing, so polling stops as it does on
          // local expiry.
          if (e instanceof PairingException && (((PairingException) e).status == 404 || ((PairingException) e).status == 410)) { setStatus(Lang.extra("انتهت صلاحية الرمز. اضغط «رابط جديد».", "This code expired. Choose New link.")); image.setAlpha(0.30f); return; }
          // Backoff grows by one second per failure, capped at 10 s: the first failure waits 3 s
          // and the eighth waits 10 s. A good response resets the count.
          failures++; setStatus(Lang.extra("تعذر الاتصال مؤقتًا؛ نحاول مجددًا…", "Connection interrupted; retrying…")); MAIN.postDelayed(poll, Math.min(10000, 2000 + failures * 1000L));
        }); }
      });
    }

    /**
     * Clears the view before recycling so the ImageView never draws a recycled bitmap.
     */
    void cleanupBitmap() {
      if (image != null) image.setImageDrawable(null);
      if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
      bitmap = null;
    }

    void close(boolean remote) {
      // Setting closed first makes the call idempotent; the dismiss below fires the dismiss
      // listener, which re-enters close() and returns at once.
      if (closed) return; closed = true; MAIN.removeCallbacks(poll); receive = null;
      // The ACTIVE entry is removed only if it still points to this session, so a newer session
      // for the same activity stays registered.
      Activity a = activity.get(); if (a != null && ACTIVE.get(a) == this) ACTIVE.remove(a); if (dialog != null && dialog.isShowing()) dialog.dismiss();
      cleanupBitmap(); Arrays.fill(key, (byte) 0);
      // The server-side delete is fire-and-forget, and its errors are ignored.
      if (remote) IO.execute(() -> { try { request("DELETE", API + "/" + id, token, null); } catch (Exception ignored) {} });
    }
  }

  static String random(int bytes) { byte[] b = new byte[bytes]; new SecureRandom().nextBytes(b); return b64(b); }
  /**
   * URL-safe, unpadded and unwrapped, so values can go straight into the link fragment and request
   * paths.
   */
  static String b64(byte[] data) { return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING); }
  static byte[] decode(String value) { return Base64.decode(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING); }

  /**
   * Builds the iv and ciphertext envelope that decrypt() reads, using a fresh 12-byte IV and a
   * 128-bit tag.
   */
  static JSONObject encrypt(JSONObject payload, byte[] key) throws Exception {
    byte[] iv = new byte[12]; new SecureRandom().nextBytes(iv); Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
    return new JSONObject().put("iv", b64(iv)).put("ciphertext", b64(cipher.doFinal(payload.toString().getBytes(StandardCharsets.UTF_8))));
  }

  static JSONObject decrypt(JSONObject envelope, byte[] key) throws Exception {
    if (envelope == null) throw new IllegalArgumentException("Missing encrypted payload");
    byte[] iv = decode(envelope.getString("iv")), data = decode(envelope.getString("ciphertext"));
    // 12 bytes is the GCM IV length, 16 bytes is the minimum because the 128-bit tag is appended,
    // 98,304 bytes (96 KiB) is the upper bound, and 32 bytes is an AES-256 key.
    if (iv.length != 12 || data.length < 16 || data.length > 98304 || key.length != 32) throw new IllegalArgumentException("Invalid encrypted payload");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // doFinal verifies the tag and throws if the key, IV or data do not match, so tampered
    // payloads never reach parsing.
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
    return new JSONObject(new String(cipher.doFinal(data), StandardCharsets.UTF_8));
  }

  static JSONObject request(String method, String path, String token, JSONObject json) throws Exception {
    // Only paths under the pairing API are allowed, with no parent segments or query strings.
    if (!path.startsWith(API) || path.contains("..") || path.contains("?")) throw new IllegalArgumentException("Invalid pairing route");
    // Redirects are not followed, so a 3xx reply fails as a PairingException. The 8-second
    // timeouts limit how long one pool thread is blocked.
    HttpURLConnection c = (HttpURLConnection) new URL(ORIGIN + path).openConnection(); c.setConnectTimeout(8000); c.setReadTimeout(8000); c.setInstanceFollowRedirects(false); c.setRequestMethod(method); c.setRequestProperty("Accept", "application/json"); c.setRequestProperty("Cache-Control", "no-store");
    if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
    try {
      if (json != null) {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8); c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json; charset=utf-8"); c.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream out = c.getOutputStream()) { out.write(bytes); }
      }
      // Any non-2xx code raises PairingException with that status, and 204 yields an empty object
      // with no body read.
      int code = c.getResponseCode(); if (code < 200 || code >= 300) throw new PairingException(code); if (code == 204) return new JSONObject();
      // The body is capped at 262,144 bytes (256 KiB) and checked before each chunk is written; a
      // blank body becomes an empty object.
      try (InputStream in = c.getInputStream()) { ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[2048]; int n; while ((n = in.read(buffer)) != -1) { if (out.size() + n > 262144) throw new IllegalArgumentException("Pairing response too large"); out.write(buffer, 0, n); } String body = out.toString("UTF-8"); return body.trim().isEmpty() ? new JSONObject() : new JSONObject(body); }
    } finally { c.disconnect(); }
  }

  static Core.Account account(JSONObject in) throws Exception {
    // The type falls back from "type" to "mode" and then to "provider".
    String type = in.optString("type", in.optString("mode", "provider"));
    String server = in.optString("server", in.optString("url", "")).trim();
    String user = in.optString("username", in.optString("user", "")).trim();
    String pass = in.optString("password", "");
    // All provider aliases use the fixed server and the single type "provider", ignoring any
    // server the phone sent.
    if (type.equals("provider") || type.equals("sampleprovider") || type.equals("ralrevio")) { server = "http://provider.example:2052"; type = "provider"; }
    if (!type.equals("provider") && !type.equals("xtream") && !type.equals("m3u") && !type.equals("stalker")) throw new IllegalArgumentException("Unsupported subscription type");
    String label;
    if (type.equals("stalker")) {
      user = in.optString("mac", user).trim().toUpperCase(Locale.ROOT);
      // The MAC must be six colon-separated uppercase hex pairs after uppercasing:
      // "aa:bb:cc:dd:ee:ff" passes, but "AABBCCDDEEFF" fails.
      if (!user.matches("[0-9A-F]{2}(:[0-9A-F]{2}){5}")) throw new IllegalArgumentException("Invalid portal MAC");
      pass = ""; label = user;
    }
    else if (type.equals("m3u")) { pass = ""; label = ""; }
    else {
      if (user.isEmpty() || pass.isEmpty()) throw new IllegalArgumentException("Missing subscription credentials");
      label = user;
    }
    // Any exception thrown here or in Core.url propagates to poll(), which counts it as a failure
    // and retries.
    if (server.length() > 4096 || label.length() > 512 || pass.length() > 2048) throw new IllegalArgumentException("Subscription fields too long");
    Core.url(server); Core.Account a = new Core.Account(server, label, pass); a.mode = type;
    // The stored account label is fixed above; this value is only the default display name.
    label = type.equals("provider") ? "اشتراك المزوّد" : type.equals("m3u") ? "M3U" : type.equals("stalker") ? "Stalker • " + label : label;
    // The name is trimmed before truncation, so a 100-character name keeps its first 80
    // characters.
    a.name = in.optString("name", label).trim(); if (a.name.length() > 80) a.name = a.name.substring(0, 80); return a;
  }

  private static Bitmap qr(String payload, int size) throws Exception {
    // Quiet-zone margin of 3 modules and error-correction level M.
    Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class); hints.put(EncodeHintType.CHARACTER_SET, "UTF-8"); hints.put(EncodeHintType.MARGIN, 3); hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
    BitMatrix matrix = new MultiFormatWriter().encode(payload, BarcodeFormat.QR_CODE, size, size, hints); int[] pixels = new int[size * size];
    // Copies the matrix one pixel at a time into opaque black or white ARGB values; a 420-pixel
    // code needs 176,400 ints.
    for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
  }
}
