/*
 * Stand-in for the watch-party server https://www.streamer.example/api/watch/rooms that WatchParty calls.
 * POST creates a room from the host's playback state and media {url, title, kind, codecs} and answers
 * {id (lower-case UUIDv4), hostToken, inviteToken (64 hex each, different), expiresAt, watchUrl}; PUT {id}/state
 * with the host token takes the next state (403 with another token, 410 once ended or expired); DELETE {id} ends
 * the room; GET {id} or {id}/state with either token (Bearer or ?token=) shows the room as a guest's page follows it.
 * Errors are {"code":...}. A room lives 4 hours (-Dstubs.roomMs).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class WatchRooms {
  static final String ROOT = "/api/watch/rooms";
  private static final Pattern ROUTE = Pattern.compile(ROOT + "/([a-f0-9-]{36})(/state)?");
  private static final Map<String, Room> ROOMS = new ConcurrentHashMap<>();
  private WatchRooms() {}

  private static final class Room {
    final String hostToken = Servers.randomHex(32), inviteToken = Servers.randomHex(32); final long expiresAt;
    JSONObject state, media; long updatedAt; boolean ended;
    Room(long expiresAt) { this.expiresAt = expiresAt; }
  }

  static void handle(HttpExchange x) throws Exception {
    String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
    if (path.equals(ROOT)) { Servers.method(x, "POST"); create(x); return; }
    Matcher m = ROUTE.matcher(path);
    if (!m.matches()) throw new Servers.Fail(404, "INPUT");
    Room room = ROOMS.get(m.group(1));
    if (room == null) throw new Servers.Fail(404, "ENDED");
    String token = token(x); boolean host = Servers.same(token, room.hostToken), state = m.group(2) != null;
    synchronized (room) {
      if (room.expiresAt <= System.currentTimeMillis()) room.ended = true;
      if (method.equals("PUT") && state) {
        if (!host) throw new Servers.Fail(403, "TOKEN");
        if (room.ended) throw new Servers.Fail(410, "ENDED");
        JSONObject in = Servers.json(x, 14_000); JSONObject media = in.has("media") ? media(in.optJSONObject("media")) : room.media;
        room.state = playback(in); room.media = media; room.updatedAt = System.currentTimeMillis();
        Servers.reply(x, 200, new JSONObject());
      } else if (method.equals("DELETE") && !state) {
        if (!host) throw new Servers.Fail(403, "TOKEN");
        room.ended = true; Servers.reply(x, 204, null);
      } else if (method.equals("GET")) {
        if (!host && !Servers.same(token, room.inviteToken)) throw new Servers.Fail(403, "GUEST");
        if (room.ended) throw new Servers.Fail(410, "ENDED");
        Servers.reply(x, 200, new JSONObject(room.state.toString()).put("id", m.group(1)).put("media", room.media)
            .put("updatedAt", room.updatedAt).put("expiresAt", room.expiresAt));
      } else throw new Servers.Fail(405, "METHOD");
    }
  }

  private static void create(HttpExchange x) throws Exception {
    JSONObject in = Servers.json(x, 14_000);
    Room room = new Room(System.currentTimeMillis() + Long.getLong("stubs.roomMs", 4 * 3_600_000L));
    room.state = playback(in); room.media = media(in); room.updatedAt = System.currentTimeMillis();
    String id = UUID.randomUUID().toString(); ROOMS.put(id, room);
    Servers.reply(x, 201, new JSONObject().put("id", id).put("hostToken", room.hostToken).put("inviteToken", room.inviteToken)
        .put("expiresAt", room.expiresAt).put("watchUrl", "https://www.streamer.example/watch.html#id=" + id + "&token=" + room.inviteToken));
  }

  private static String token(HttpExchange x) {
    String bearer = Servers.bearer(x), query = x.getRequestURI().getRawQuery();
    if (bearer.isEmpty() && query != null) for (String part : query.split("&")) if (part.startsWith("token=")) return part.substring(6);
    return bearer;
  }

  private static JSONObject playback(JSONObject in) throws Exception {
    Object playing = in.opt("playing"); double speed = in.optDouble("speed", Double.NaN);
    if (!(playing instanceof Boolean) || !(speed >= 0.25 && speed <= 6)) throw new Servers.Fail(400, "INPUT");
    return new JSONObject().put("positionMs", range(in, "positionMs", 0, 604_800_000L)).put("durationMs", range(in, "durationMs", 0, 604_800_000L))
        .put("playing", playing).put("speed", speed).put("liveOffsetMs", range(in, "liveOffsetMs", -1, 86_400_000L));
  }

  private static long range(JSONObject in, String key, long min, long max) {
    Object value = in.opt(key);
    if (!(value instanceof Number) || ((Number) value).longValue() < min || ((Number) value).longValue() > max) throw new Servers.Fail(400, "INPUT");
    return ((Number) value).longValue();
  }

  private static JSONObject media(JSONObject in) throws Exception {
    if (in == null) throw new Servers.Fail(400, "INPUT");
    String url = in.optString("url"), title = in.optString("title"), kind = in.optString("kind");
    URI uri;
    try { uri = new URI(url); } catch (Exception e) { throw new Servers.Fail(400, "SOURCE_URL"); }
    if (url.length() > 8192 || !Set.of("http", "https").contains(String.valueOf(uri.getScheme())) || uri.getHost() == null
        || uri.getUserInfo() != null) throw new Servers.Fail(400, "SOURCE_URL");
    if (title.isEmpty() || title.length() > 180 || !Set.of("live", "movie", "episode").contains(kind)) throw new Servers.Fail(400, "INPUT");
    JSONObject media = new JSONObject().put("url", url).put("title", title).put("kind", kind);
    for (String codec : new String[] {"videoCodec", "audioCodec"}) {
      if (!in.has(codec)) continue;
      if (!in.optString(codec).matches(codec.substring(0, 5) + "/[a-z0-9.-]+")) throw new Servers.Fail(400, "MEDIA");
      media.put(codec, in.optString(codec));
    }
    return media;
  }
}
