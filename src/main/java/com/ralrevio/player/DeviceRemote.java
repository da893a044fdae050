/*
 * Lets a paired phone drive this device. It polls a pairing service on a background executor for
 * encrypted commands, replays them on the main looper against the registered foreground Activity,
 * acknowledges them, and periodically uploads encrypted playback state. resume and pause register
 * the foreground Activity and start or stop a one-second poll loop, while attach and disconnect
 * replace or drop credentials held only in memory. A generation counter, bumped by attach, resume,
 * pause and disconnect, lets a poll that is still in flight notice that the pairing or Activity
 * changed and discard its results.
 */
package com.ralrevio.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Phone-remote polling bridge for a temporarily paired device. */
public final class DeviceRemote {
  /**
   * All poll continuations and Activity work are posted through this main-looper handler.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * Remote action names that become D-pad or back key presses; dispatch sends a down/up pair for
   * each.
   */
  private static final Map<String, Integer> KEYS = new HashMap<>();
  static {
    KEYS.put("up", KeyEvent.KEYCODE_DPAD_UP); KEYS.put("down", KeyEvent.KEYCODE_DPAD_DOWN);
    KEYS.put("left", KeyEvent.KEYCODE_DPAD_LEFT); KEYS.put("right", KeyEvent.KEYCODE_DPAD_RIGHT);
    KEYS.put("select", KeyEvent.KEYCODE_DPAD_CENTER); KEYS.put("back", KeyEvent.KEYCODE_BACK);
  }

  /**
   * One pairing's values; the key is cloned so clear() wipes only this copy.
   */
  private static final class Credentials {
    final String id, token; final byte[] key; final long expiresAt;
    Credentials(String id, String token, byte[] key, long expiresAt) {
      this.id = id; this.token = token; this.key = key.clone(); this.expiresAt = expiresAt;
    }
    void clear() { Arrays.fill(key, (byte) 0); }
  }

  /**
   * Volatile because worker lambdas compare it against the snapshot they started with.
   */
  private static volatile Credentials credentials;
  // Only live Activity instances may register here. Storing an Application context
  // would make onPause impossible to match and leave polling alive after Home/backgrounding.
  private static WeakReference<Activity> current = new WeakReference<>(null);
  /**
   * Export result attached to uploaded state until snapshotExpiresAt passes.
   */
  private static JSONObject settingsSnapshot;
  /**
   * lastCommand is the cursor: entries with an id at or below it are skipped.
   */
  private static long lastCommand, snapshotExpiresAt;
  /**
   * Written by the worker after an upload; 0 makes the next poll's upload due.
   */
  private static volatile long lastState;
  /**
   * True from a poll's start until finishPoll, so only one request chain runs at a time.
   */
  private static boolean inFlight;
  private static int generation;

  /**
   * A single Runnable instance, so removeCallbacks(POLL) cancels every pending post of the loop.
   */
  private static final Runnable POLL = DeviceRemote::poll;

  private DeviceRemote() {}

  /** Paired without an account; credentials live only in process memory. */
  static void attach(String id, String token, byte[] key, long expiresAt) {
    // Wipes the previous key before it is replaced.
    if (credentials != null) credentials.clear();
    credentials = new Credentials(id, token, key, expiresAt);
    // The new pairing starts from command id 0 and uploads state at once; bumping generation makes
    // any poll running for the old credentials discard its commands.
    lastCommand = lastState = 0; settingsSnapshot = null; snapshotExpiresAt = 0; generation++;
    MAIN.removeCallbacks(POLL);
  }

  public static boolean isConnected() {
    // Expiry is checked against wall-clock time, so a passed expiresAt reads as disconnected even
    // before disconnect runs.
    return credentials != null && credentials.expiresAt > System.currentTimeMillis();
  }

  public static long expiresAt() { return isConnected() ? credentials.expiresAt : 0; }

  public static void resume(Activity activity) {
    // Re-posts itself so registration and poll scheduling stay on the main thread.
    if (Looper.myLooper() != Looper.getMainLooper()) { MAIN.post(() -> resume(activity)); return; }
    current = new WeakReference<>(activity);
    generation++;
    MAIN.removeCallbacks(POLL);
    // Posted rather than called, so the first poll runs on a later turn of the main loop.
    if (isConnected()) MAIN.post(POLL);
  }

  public static void pause(Activity activity) {
    if (Looper.myLooper() != Looper.getMainLooper()) { MAIN.post(() -> pause(activity)); return; }
    // A newer Activity may resume before this stale callback runs; never unregister that one.
    if (current.get() != activity) return;
    current = new WeakReference<>(null);
    generation++;
    MAIN.removeCallbacks(POLL);
  }

  public static void disconnect() {
    if (Looper.myLooper() != Looper.getMainLooper()) { MAIN.post(DeviceRemote::disconnect); return; }
    // Local state is dropped first; the server DELETE then runs on the IO executor with the old id
    // and token, and its failure is ignored.
    Credentials old = credentials;
    credentials = null; generation++; MAIN.removeCallbacks(POLL);
    lastCommand = lastState = 0; settingsSnapshot = null; snapshotExpiresAt = 0;
    if (old != null) {
      old.clear();
      DevicePairing.IO.execute(() -> {
        try { DevicePairing.request("DELETE", "/api/device-pairings/" + old.id, old.token, null); }
        catch (Exception ignored) {}
      });
    }
  }

  public static void showConnections(Activity activity) {
    String status = isConnected()
        ? Lang.extra("جلسة تحكم من الجوال مرتبطة حتى ", "Phone remote paired until ")
          + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(expiresAt()))
        : Lang.extra("لا توجد جلسة ربط نشطة.", "No active pairing session.");
    String identity = Lang.extra("هذا الجهاز: ", "This device: ") + DeviceIdentity.name()
        + "\n" + DeviceIdentity.id(activity) + "\n\n";
    AlertDialog.Builder builder = new Ui.DialogBuilder(activity)
        .setTitle(Lang.extra("الأجهزة المرتبطة", "Paired devices"))
        .setMessage(identity + status + Lang.extra(
            "\n\nجلسة الربط مؤقتة لمدة 20 دقيقة. لا تمثل حسابًا سحابيًا، وتنتهي عند إغلاق عملية التطبيق أو إيقاف الربط.",
            "\n\nPairing is limited to 20 minutes. It is not a cloud account, and ends if the app process exits or pairing is disconnected."))
        .setPositiveButton(Lang.get("close"), null);
    // Disconnect is offered only while a pairing is live.
    if (isConnected()) builder.setNegativeButton(Lang.extra("إيقاف الربط", "Disconnect"), (d, w) -> disconnect());
    builder.show();
  }

  private static void poll() {
    Credentials snapshot = credentials; Activity activity = current.get();
    // Without a pairing or a usable Activity the loop stops quietly; resume restarts it.
    if (snapshot == null || activity == null || activity.isFinishing() || activity.isDestroyed()) return;
    long now = System.currentTimeMillis();
    // An expired pairing is torn down here rather than polled.
    if (snapshot.expiresAt <= now) { disconnect(); return; }
    if (inFlight) { MAIN.postDelayed(POLL, 500); return; }
    // The generation captured here is compared after the network round trip.
    inFlight = true; final int pollGeneration = generation;
    // State is read from the Activity on the main thread before the work moves to the worker.
    final JSONObject state = remoteState(activity);
    // With lastState at 0 this is always true; otherwise an upload happens at most about every
    // 5000 ms.
    final boolean stateDue = System.currentTimeMillis() - lastState > 5000;
    DevicePairing.IO.execute(() -> {
      try {
        // A reply without a commands array is treated as empty.
        JSONArray commands = DevicePairing.request("GET", "/api/device-pairings/" + snapshot.id + "/commands", snapshot.token, null).optJSONArray("commands"); if (commands == null) commands = new JSONArray();
        JSONArray commandsSnapshot = commands;
        MAIN.post(() -> {
          // The Activity belonged to an older pairing. Newer commands must not be accepted
          // by a different Activity merely because credentials were re-attached.
          if (credentials != snapshot || generation != pollGeneration) { finishPoll(); return; }
          long max = lastCommand;
          // At most 50 entries are handled per poll; anything beyond stays unacknowledged for a
          // later poll.
          for (int i = 0; i < commandsSnapshot.length() && i < 50; i++) {
          JSONObject entry = commandsSnapshot.optJSONObject(i); if (entry == null) continue;
          long id = entry.optLong("id", 0);
          // Skips ids already handled, such as commands sent again before their ack arrived.
          if (id <= lastCommand) continue;
          try {
            JSONObject command = DevicePairing.decrypt(entry, snapshot.key);
            // A missing createdAt defaults to now and is accepted; one created 150000 ms away from
            // the local clock in either direction is dropped.
            long createdAt = command.optLong("createdAt", System.currentTimeMillis());
            if (Math.abs(System.currentTimeMillis() - createdAt) < 120_000) dispatch(activity, command);
          } catch (Exception ignored) {}
          // The id counts as consumed even if decryption or dispatch threw, so a bad entry is not
          // retried.
          lastCommand = id; max = Math.max(max, id);
          }
          long finalMax = max;
          DevicePairing.IO.execute(() -> {
            try {
              // Acknowledges everything through the highest id seen; nothing is sent while max is
              // still 0.
              if (finalMax > 0) DevicePairing.request("POST", "/api/device-pairings/" + snapshot.id + "/commands/ack", snapshot.token,
                  new JSONObject().put("through", finalMax));
              // Checked again so state is not uploaded under a pairing replaced during the
              // requests.
              if (stateDue && credentials == snapshot) {
                DevicePairing.request("POST", "/api/device-pairings/" + snapshot.id + "/state", snapshot.token,
                    DevicePairing.encrypt(state, snapshot.key));
                // Updated only after a successful upload; a failure leaves the upload due for the
                // next poll.
                lastState = System.currentTimeMillis();
              }
            } catch (Exception ignored) {}
            // Posted even after failures so the loop keeps going.
            MAIN.post(DeviceRemote::finishPoll);
          });
        });
      } catch (Exception e) {
        MAIN.post(() -> {
          if (credentials == snapshot && e instanceof DevicePairing.PairingException) {
            int code = ((DevicePairing.PairingException) e).status;
            // 401, 404 and 410 mean the server no longer honours the pairing; other errors just
            // retry on the next cycle.
            if (code == 401 || code == 404 || code == 410) disconnect();
          }
          finishPoll();
        });
      }
    });
  }

  /**
   * Clears inFlight and reschedules one second later only while connected with an Activity
   * registered.
   */
  private static void finishPoll() { inFlight = false; MAIN.removeCallbacks(POLL); if (isConnected() && current.get() != null) MAIN.postDelayed(POLL, 1000); }

  private static JSONObject remoteState(Activity activity) {
    JSONObject state = new JSONObject();
    // Keep the protected layer opaque before playback details or a settings snapshot
    // can be reached through the remote channel.
    if (activity instanceof MainActivity && ((MainActivity) activity).isAppLocked()) return state;
    try {
      // Activities may offer a public remoteState() method; a missing method or a non-JSONObject
      // result leaves the state empty.
      Object result = activity.getClass().getMethod("remoteState").invoke(activity);
      if (result instanceof JSONObject) state = (JSONObject) result;
    } catch (Exception ignored) {}
    try {
      App app = (App) activity.getApplication();
      // Falls back to the App's playing item when the Activity gave no title.
      if (!state.has("currentTitle")) state.put("currentTitle", app.playing == null ? "" : app.playing.name);
      state.put("updatedAt", System.currentTimeMillis()).put("deviceName", DeviceIdentity.name());
      // The position and duration already reported in state are reused for the playback block.
      JSONObject playback = playback(activity, state); if (playback != null) state.put("playback", playback);
      // An expired export is dropped here, so it is uploaded for at most 20 s.
      if (settingsSnapshot != null && System.currentTimeMillis() < snapshotExpiresAt) state.put("settingsSnapshot", settingsSnapshot);
      else settingsSnapshot = null;
    } catch (Exception ignored) {}
    return state;
  }

  private static JSONObject playback(Activity activity, JSONObject state) {
    try {
      App app = (App) activity.getApplication(); Core.Item item = app.playing;
      // Returns null when nothing is playing, privacy_mode is on, or the kind is not live, movie
      // or episode.
      if (item == null || activity.getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("privacy_mode", false)
          || !(item.kind.equals("live") || item.kind.equals("movie") || item.kind.equals("episode"))) return null;
      return new JSONObject().put("itemId", item.id).put("kind", item.kind).put("name", item.name)
          .put("scope", app.scope).put("positionMs", Math.max(0, state.optLong("positionMs", 0)))
          .put("durationMs", Math.max(0, state.optLong("durationMs", 0)));
    } catch (Exception ignored) { return null; }
  }

  private static void dispatch(Activity activity, JSONObject command) {
    // Do not let a stale or backgrounded Activity receive remote input.
    if (activity.isFinishing() || activity.isDestroyed() || activity != current.get()) return;
    // Remote input must not be an alternate path into a token-protected area.
    if (activity instanceof MainActivity && ((MainActivity) activity).isAppLocked()) return;
    String action = command.optString("action", ""), value = command.optString("value", "");
    if (action.equals("export_settings")) {
      try {
        // lastState is reset so the next poll uploads the snapshot; the state already built for
        // this poll predates it.
        settingsSnapshot = DeviceTransfer.snapshot(activity, playback(activity, remoteState(activity)));
        snapshotExpiresAt = System.currentTimeMillis() + 20_000; lastState = 0;
      } catch (Exception e) { Toast.makeText(activity, Lang.extra("تعذر تجهيز ملف النقل؛ قلّل حجم قوائم المفضلة إن كانت كبيرة جدًا.",
          "The transfer could not be prepared. Very large favorite lists may exceed the transfer limit."), Toast.LENGTH_LONG).show(); }
      return;
    }
    if (action.equals("import_settings")) {
      JSONObject data = command.optJSONObject("value"); if (data != null) DeviceTransfer.importWithConsent(activity, data); return;
    }
    if (action.equals("resume_playback")) {
      JSONObject resume = command.optJSONObject("value"); if (resume != null) DeviceTransfer.resumeWithConsent(activity, resume); return;
    }
    // Aliases are mapped onto the canonical action names.
    if (action.equals("ok")) action = "select";
    if (action.equals("previous_channel")) action = "last_channel";
    // For every action below, a value longer than 1000 characters rejects the command.
    if (value.length() > 1000) return;
    if (KEYS.containsKey(action)) {
      // A down event followed by an up event forms one key press.
      int key = KEYS.get(action); activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
      activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
      return;
    } else if (action.equals("volume_up") || action.equals("volume_down")) {
      AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
      // Adjusts the music stream and shows the system volume UI.
      if (audio != null) audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
          action.equals("volume_up") ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
      return;
    } else if (action.equals("seek")) {
      // The seek value must parse as an integer with magnitude up to 86400; "90000" or "abc" drop
      // the command.
      try { if (Math.abs(Integer.parseInt(value)) > 86_400) return; } catch (NumberFormatException ignored) { return; }
    } else if (!(action.equals("play_pause") || action.equals("play") || action.equals("pause") || action.equals("seek")
        || action.equals("next") || action.equals("previous") || action.equals("last_channel") || action.equals("channels")
        || action.equals("search") || action.equals("home"))) return;
    // Search text is cut to 200 characters, so a 1000-character value arrives as its first 200.
    if (action.equals("search") && value.length() > 200) value = value.substring(0, 200);
    // Forwarded to an optional public handleRemote(String, String) method; an Activity without it
    // ignores the command.
    try { activity.getClass().getMethod("handleRemote", String.class, String.class).invoke(activity, action, value); }
    catch (Exception ignored) {}
  }
}
