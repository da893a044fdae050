/*
 * Stand-in for the outside servers the app calls, started together on this machine (stubs/hosts maps their names
 * here): http on 2052 for the IPTV source (Iptv), https on 443 for www.nimbus.example (Announcements),
 * pairing.example (PairingRelay), www.player-vendor.example (UpdateServer), www.player-downloads.example (SpeedTest)
 * and www.streamer.example (WatchRooms), told apart by the Host header. The https key pair is read from the key store
 * named by -Dstubs.keystore (made by stubs/keys.sh, password changeit), data files from -Dstubs.data (stubs/data).
 * Tests call start(); main starts them and waits.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class Servers {
  interface Route { void handle(HttpExchange x) throws Exception; }

  /** An error answer: the status and the {"code":...} body. */
  static final class Fail extends RuntimeException {
    final int status; final String code;
    Fail(int status, String code) { super(code, null, false, false); this.status = status; this.code = code; }
  }

  private static final Map<String, Route> HOSTS = Map.of("www.nimbus.example", Announcements::handle,
      "pairing.example", PairingRelay::handle, "www.player-vendor.example", UpdateServer::handle,
      "www.player-downloads.example", SpeedTest::handle, "www.streamer.example", WatchRooms::handle);
  static final SecureRandom RANDOM = new SecureRandom();
  private Servers() {}

  public static void main(String[] args) throws Exception {
    start();
    System.out.println("stand-in servers: http://127.0.0.1:2052 and https://127.0.0.1:443 (" + String.join(", ", HOSTS.keySet()) + ")");
    Thread.currentThread().join();
  }

  public static synchronized void start() {
    // A system property marks the start, since test sandboxes may load this class more than once in one JVM.
    if (System.getProperty("stubs.started") != null) return;
    HttpServer http = null;
    // Answers go out at once: with Nagle's algorithm each small answer waits for the client's delayed ACK.
    System.setProperty("sun.net.httpserver.nodelay", "true");
    try {
      ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stubs"); t.setDaemon(true); return t; });
      // The address that the hosts file gives the provider's name: 127.0.0.1 as committed.
      InetAddress here = InetAddress.getByName("provider.example");
      http = HttpServer.create(new InetSocketAddress(here, 2052), 0);
      Iptv.mount(http);
      HttpsServer https = HttpsServer.create(new InetSocketAddress(here, 443), 0);
      https.setHttpsConfigurator(new HttpsConfigurator(tls()));
      https.createContext("/", Servers::route);
      http.setExecutor(pool); https.setExecutor(pool); http.start(); https.start();
      System.setProperty("stubs.started", "true");
    } catch (Exception e) {
      if (http != null) http.stop(0);
      throw new IllegalStateException("stand-in servers did not start", e);
    }
  }

  private static SSLContext tls() throws Exception {
    char[] password = "changeit".toCharArray();
    KeyStore store = KeyStore.getInstance(new File(System.getProperty("stubs.keystore", "target/stubs/server.jks")), password);
    KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE"); keys.init(store, password);
    SSLContext context = SSLContext.getInstance("TLS", "SunJSSE"); context.init(keys.getKeyManagers(), null, null);
    return context;
  }

  private static void route(HttpExchange x) throws IOException {
    try {
      String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
      Route route = HOSTS.get(host);
      if (route == null) throw new Fail(404, "HOST");
      route.handle(x);
    } catch (Fail f) {
      try { reply(x, f.status, new JSONObject().put("code", f.code)); } catch (Exception ignored) {}
    } catch (Exception e) {
      try { reply(x, 500, new JSONObject().put("code", "UNAVAILABLE")); } catch (Exception ignored) {}
    } finally { x.close(); }
  }

  /** Sends a JSON answer; a null body sends 204 without one. */
  static void reply(HttpExchange x, int status, JSONObject body) throws IOException {
    x.getResponseHeaders().set("Cache-Control", "no-store");
    if (body == null) x.sendResponseHeaders(204, -1);
    else send(x, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
  }

  static void send(HttpExchange x, int status, String type, byte[] data) throws IOException {
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
    if (data.length > 0) x.getResponseBody().write(data);
  }

  static JSONObject json(HttpExchange x, int limit) throws IOException {
    byte[] data = x.getRequestBody().readNBytes(limit + 1);
    if (data.length > limit) throw new Fail(413, "SIZE");
    try { return new JSONObject(new String(data, StandardCharsets.UTF_8)); } catch (JSONException e) { throw new Fail(400, "JSON"); }
  }

  static void method(HttpExchange x, String allowed) { if (!x.getRequestMethod().equals(allowed)) throw new Fail(405, "METHOD"); }

  static String bearer(HttpExchange x) {
    String value = x.getRequestHeaders().getFirst("Authorization");
    return value != null && value.startsWith("Bearer ") ? value.substring(7) : "";
  }

  static boolean same(String a, String b) {
    return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
  }

  static String sha256(byte[] data) throws Exception { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)); }

  static String randomHex(int bytes) { byte[] b = new byte[bytes]; RANDOM.nextBytes(b); return HexFormat.of().formatHex(b); }

  /** The same bytes for the same seed on every run, standing in for a file's content. */
  static byte[] generated(String seed, int size) { byte[] b = new byte[size]; new Random(seed.hashCode()).nextBytes(b); return b; }

  static JSONObject data(String name) throws Exception {
    return new JSONObject(Files.readString(Path.of(System.getProperty("stubs.data", "stubs/data"), name)));
  }
}
