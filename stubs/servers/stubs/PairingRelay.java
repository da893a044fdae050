/*
 * Stand-in for the pairing relay https://pairing.example/api/device-pairings that DevicePairing and DeviceRemote
 * call. It passes encrypted envelopes {"iv","ciphertext"} between the TV and the phone without reading them, and
 * keeps only the SHA-256 of each pairing's token, which every call but create must present as Bearer.
 * TV: POST (create {id, tokenHash, deviceName, deviceId, mac}), GET {id} (poll: the phone's payload once sent),
 * POST {id}/ack, DELETE {id}, GET {id}/commands, POST {id}/commands/ack {through}, POST {id}/state.
 * Phone (see Phone): POST {id}/payload, POST {id}/commands, GET {id}/state.
 * A pairing lives 20 minutes (-Dstubs.pairingMs), then answers 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class PairingRelay {
  static final String API = "/api/device-pairings";
  private static final Pattern ROUTE = Pattern.compile(Pattern.quote(API) + "/([A-Za-z0-9_-]{22})(/.*)?");
  private static final Map<String, Pairing> PAIRINGS = new ConcurrentHashMap<>();
  private PairingRelay() {}

  private static final class Pairing {
    final String tokenHash, deviceName; final long expiresAt; final List<JSONObject> commands = new ArrayList<>();
    JSONObject payload, state; boolean acked; long nextCommand = 1;
    Pairing(String tokenHash, String deviceName, long expiresAt) { this.tokenHash = tokenHash; this.deviceName = deviceName; this.expiresAt = expiresAt; }
  }

  static void handle(HttpExchange x) throws Exception {
    String path = x.getRequestURI().getPath();
    if (path.equals(API)) { Servers.method(x, "POST"); create(x); return; }
    Matcher m = ROUTE.matcher(path);
    if (!m.matches()) throw new Servers.Fail(404, "ROUTE");
    String id = m.group(1);
    Pairing p = PAIRINGS.get(id);
    if (p != null && p.expiresAt <= System.currentTimeMillis()) { PAIRINGS.remove(id, p); p = null; }
    if (p == null) throw new Servers.Fail(404, "EXPIRED");
    if (!Servers.same(Servers.sha256(Servers.bearer(x).getBytes(StandardCharsets.UTF_8)), p.tokenHash)) throw new Servers.Fail(401, "TOKEN");
    synchronized (p) {
      switch (x.getRequestMethod() + " " + (m.group(2) == null ? "" : m.group(2))) {
        case "GET " -> Servers.reply(x, 200, new JSONObject().put("expiresAt", p.expiresAt).put("deviceName", p.deviceName).putOpt("payload", p.payload));
        case "DELETE " -> { PAIRINGS.remove(id, p); Servers.reply(x, 204, null); }
        case "POST /ack" -> { p.payload = null; p.acked = true; Servers.reply(x, 204, null); }
        case "POST /payload" -> {
          if (p.acked) throw new Servers.Fail(409, "CLAIMED");
          p.payload = envelope(x); Servers.reply(x, 204, null);
        }
        case "POST /commands" -> {
          JSONObject command = envelope(x).put("id", p.nextCommand++); p.commands.add(command);
          Servers.reply(x, 200, new JSONObject().put("id", command.getLong("id")));
        }
        case "GET /commands" -> Servers.reply(x, 200, new JSONObject().put("commands", new JSONArray(p.commands)));
        case "POST /commands/ack" -> {
          long through = Servers.json(x, 4096).optLong("through", 0);
          p.commands.removeIf(command -> command.optLong("id") <= through); Servers.reply(x, 204, null);
        }
        case "POST /state" -> { p.state = envelope(x); Servers.reply(x, 204, null); }
        case "GET /state" -> Servers.reply(x, 200, p.state);
        default -> throw new Servers.Fail(405, "METHOD");
      }
    }
  }

  private static void create(HttpExchange x) throws Exception {
    JSONObject in = Servers.json(x, 8192);
    String id = in.optString("id"), tokenHash = in.optString("tokenHash");
    if (!id.matches("[A-Za-z0-9_-]{22}") || !tokenHash.matches("[a-f0-9]{64}")) throw new Servers.Fail(400, "INPUT");
    long expiresAt = System.currentTimeMillis() + Long.getLong("stubs.pairingMs", 20 * 60_000L);
    if (PAIRINGS.putIfAbsent(id, new Pairing(tokenHash, in.optString("deviceName"), expiresAt)) != null) throw new Servers.Fail(409, "CLAIMED");
    Servers.reply(x, 201, new JSONObject().put("expiresAt", expiresAt));
  }

  /** Only the envelope's two fields are kept; the relay cannot read what they carry. */
  private static JSONObject envelope(HttpExchange x) throws Exception {
    JSONObject in = Servers.json(x, 262_144);
    String iv = in.optString("iv"), ciphertext = in.optString("ciphertext");
    if (!iv.matches("[A-Za-z0-9_-]{16}") || !ciphertext.matches("[A-Za-z0-9_-]{22,}")) throw new Servers.Fail(400, "INPUT");
    return new JSONObject().put("iv", iv).put("ciphertext", ciphertext);
  }
}
