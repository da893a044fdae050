/*
 * Stand-in for the announcement server https://www.nimbus.example/api/announcements that
 * com.ralrevio.player.Announcements.poll reads: {"messages":[{id,title,body,expiresAt}]}. The messages come from
 * stubs/data/announcements.json, where each one says in how many minutes from now it expires (negative: already).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

final class Announcements {
  private Announcements() {}

  static void handle(HttpExchange x) throws Exception {
    if (!x.getRequestURI().getPath().equals("/api/announcements")) throw new Servers.Fail(404, "SOURCE");
    Servers.method(x, "GET");
    JSONArray data = Servers.data("announcements.json").getJSONArray("messages"), messages = new JSONArray();
    long now = System.currentTimeMillis();
    for (int i = 0; i < data.length(); i++) {
      JSONObject m = data.getJSONObject(i);
      messages.put(new JSONObject().put("id", m.getString("id")).put("title", m.getString("title")).put("body", m.getString("body"))
          .put("expiresAt", now + m.getLong("expiresInMinutes") * 60_000L));
    }
    Servers.reply(x, 200, new JSONObject().put("messages", messages));
  }
}
