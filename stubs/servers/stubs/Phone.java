/*
 * Stand-in for the phone page https://pairing.example/pair.html that the TV's pairing QR code opens. From the link
 * (id, token and key ride after "#") it encrypts a subscription JSON with the key, in the AES-256-GCM envelope
 * {"iv","ciphertext"} that DevicePairing.decrypt reads, and hands it to the relay (PairingRelay); as the phone
 * remote it queues encrypted commands {action, value, createdAt} and decrypts the state the TV uploaded.
 *   Phone pair '<link>' '{"type":"xtream","server":"http://provider.example:2052","username":..,"password":..}'
 *   Phone command '<link>' <action> [value]      (a value starting with "{" is sent as a JSON object)
 *   Phone state '<link>'
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class Phone {
  private static final String PAGE = "https://pairing.example/pair.html#";
  private Phone() {}

  public static void main(String[] args) throws Exception {
    String task = args.length > 1 ? args[0] : "";
    if (task.equals("pair") && args.length == 3) { pair(args[1], args[2]); System.out.println("Subscription sent."); }
    else if (task.equals("command") && args.length >= 3) {
      String value = args.length > 3 ? args[3] : "";
      System.out.println("Command " + command(args[1], args[2], value.startsWith("{") ? new JSONObject(value) : value) + " queued.");
    } else if (task.equals("state") && args.length == 2) {
      JSONObject state = state(args[1]);
      System.out.println(state == null ? "The TV has uploaded no state yet." : state.toString(2));
    } else { System.err.println("usage: Phone pair <link> <subscription-json> | command <link> <action> [value] | state <link>"); System.exit(2); }
  }

  /** Sends the subscription (JSON text) to the TV that shows this link. */
  public static void pair(String link, String subscription) throws Exception {
    Link l = new Link(link); call("POST", l, "/payload", encrypt(new JSONObject(subscription), l.key));
  }

  /** Queues a remote command; value is a String, or a JSONObject for import_settings and resume_playback. Returns its id. */
  public static long command(String link, String action, Object value) throws Exception {
    Link l = new Link(link);
    JSONObject command = new JSONObject().put("action", action).put("value", value).put("createdAt", System.currentTimeMillis());
    return call("POST", l, "/commands", encrypt(command, l.key)).getLong("id");
  }

  /** The TV's last uploaded state, decrypted, or null when it has uploaded none. */
  public static JSONObject state(String link) throws Exception {
    Link l = new Link(link); JSONObject envelope = call("GET", l, "/state", null);
    return envelope == null ? null : decrypt(envelope, l.key);
  }

  private static final class Link {
    final String id, token; final byte[] key;
    Link(String link) {
      if (!link.startsWith(PAGE)) throw new IllegalArgumentException("Not a pairing link: " + link);
      Map<String, String> fields = new HashMap<>();
      for (String part : link.substring(PAGE.length()).split("&")) { int eq = part.indexOf('='); if (eq > 0) fields.put(part.substring(0, eq), part.substring(eq + 1)); }
      id = fields.get("id"); token = fields.get("token"); key = Base64.getUrlDecoder().decode(fields.getOrDefault("key", ""));
      if (id == null || token == null || key.length != 32) throw new IllegalArgumentException("Incomplete pairing link");
    }
  }

  private static JSONObject encrypt(JSONObject plain, byte[] key) throws Exception {
    byte[] iv = new byte[12]; new SecureRandom().nextBytes(iv);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
    Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
    return new JSONObject().put("iv", b64.encodeToString(iv)).put("ciphertext", b64.encodeToString(cipher.doFinal(plain.toString().getBytes(StandardCharsets.UTF_8))));
  }

  private static JSONObject decrypt(JSONObject envelope, byte[] key) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, Base64.getUrlDecoder().decode(envelope.getString("iv"))));
    return new JSONObject(new String(cipher.doFinal(Base64.getUrlDecoder().decode(envelope.getString("ciphertext"))), StandardCharsets.UTF_8));
  }

  /** One relay call with the link's token; null for 204. */
  private static JSONObject call(String method, Link l, String sub, JSONObject body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("https://pairing.example" + PairingRelay.API + "/" + l.id + sub).openConnection();
    c.setRequestMethod(method); c.setRequestProperty("Accept", "application/json"); c.setRequestProperty("Authorization", "Bearer " + l.token);
    try {
      if (body != null) {
        c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
      }
      int code = c.getResponseCode();
      if (code < 200 || code >= 300) throw new IOException("Pairing relay HTTP " + code);
      if (code == 204) return null;
      try (InputStream in = c.getInputStream()) { return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)); }
    } finally { c.disconnect(); }
  }
}
