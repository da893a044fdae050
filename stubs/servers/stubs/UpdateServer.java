/*
 * Stand-in for the vendor's update server https://www.player-vendor.example: /downloads/android.json describes the
 * newest release as {url, sha256, code, name, bytes} (read by Updates.fetch) and /downloads/android.apk serves the
 * file that AppUpdateDownload checks against it. code and name come from stubs/data/release.json; the file's bytes
 * are generated from the name, so size and SHA-256 always match the description. They make no signed package.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

final class UpdateServer {
  static final int SIZE = 256 * 1024;
  private UpdateServer() {}

  static void handle(HttpExchange x) throws Exception {
    Servers.method(x, "GET");
    JSONObject release = Servers.data("release.json");
    byte[] apk = Servers.generated("release " + release.getString("name"), SIZE);
    switch (x.getRequestURI().getPath()) {
      case "/downloads/android.json" -> Servers.reply(x, 200, new JSONObject(release.toString())
          .put("url", "https://www.player-vendor.example/downloads/android.apk").put("sha256", Servers.sha256(apk)).put("bytes", apk.length));
      case "/downloads/android.apk" -> Servers.send(x, 200, "application/vnd.android.package-archive", apk);
      default -> throw new Servers.Fail(404, "SOURCE");
    }
  }
}
