/*
 * Fetches and normalises metadata for movie and series titles from a provider endpoint, keeping
 * results in a process-wide, access-ordered cache with a twelve-hour expiry. load consults the
 * cache, makes a single get_series_info or get_vod_info request, and passes the response to parse.
 * parse overlays provider values onto a copy of the base item. For series, load also stores the
 * built episode list in a single slot that cachedEpisodes reads. All cache state, including that
 * slot, is guarded by synchronising on CACHE. Helpers clean strings, turn trailer values into
 * canonical URLs, and round-trip items through JSON.
 */
package com.ralrevio.player;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Provider metadata normalised for title details and series episodes. */
public final class TitleDetails {
    /**
     * Capacity of the title cache: once a 25th entry is inserted, removeEldestEntry evicts the
     * least recently accessed entry.
     */
    private static final int MAX_CACHED = 24;
    /**
     * 43200000 ms is twelve hours; entries older than this count as missing.
     */
    private static final long MAX_AGE = 43200000L;
    /**
     * The third constructor argument makes this access-ordered, so get refreshes an entry's
     * recency. LinkedHashMap is not thread-safe, so every use here locks CACHE.
     */
    private static final Map<String, Cached> CACHE = new LinkedHashMap<String, Cached>(MAX_CACHED, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Cached> eldest) {
            return size() > MAX_CACHED;
        }
    };
    /**
     * Single-slot episode cache holding only the most recently loaded series' rows, identified by
     * episodesKey and stamped by episodesAt; it is guarded by the CACHE lock.
     */
    private static List<Core.Item> episodesRows;
    private static String episodesKey = "";
    private static long episodesAt;

    public final Core.Item item;
    public final String production;
    public final String trailer;
    public final String votes;

    /**
     * The item is duplicated through copy. Production and votes are trimmed and capped at 2048 and
     * 128 characters, and an unrecognised trailer becomes "".
     */
    public TitleDetails(Core.Item item, String production, String trailer, String votes) {
        this.item = copy(item);
        this.production = clean(production, 2048);
        this.trailer = trailerUrl(trailer);
        this.votes = clean(votes, 128);
    }

    /** True only for provider or Xtream accounts and for movie or series items. */
    public static boolean supported(Core.Account account, Core.Item item) {
        return account != null && item != null && ("provider".equals(account.mode) || "xtream".equals(account.mode))
                && ("movie".equals(item.kind) || "series".equals(item.kind));
    }

    /**
     * Hashing account key, kind and id together gives, for example, a movie and a series sharing
     * id 7 separate entries.
     */
    private static String cacheKey(String accountKey, Core.Item item) {
        return Core.hash(accountKey + "|title|" + item.kind + "|" + item.id);
    }

    /**
     * Returns null on a miss and drops an expired entry on lookup. A hit yields a new TitleDetails
     * whose constructor copies the cached item, so callers never hold the stored instance.
     */
    public static TitleDetails cached(String accountKey, Core.Item item) {
        synchronized (CACHE) {
            String key = cacheKey(accountKey, item);
            Cached cached = CACHE.get(key);
            if (cached == null) return null;
            if (System.currentTimeMillis() - cached.at > MAX_AGE) { CACHE.remove(key); return null; }
            return new TitleDetails(cached.details.item, cached.details.production,
                    cached.details.trailer, cached.details.votes);
        }
    }

    /**
     * episodesAt is left unchanged, but cachedEpisodes rejects the slot once episodesRows is null.
     */
    static void clearCache() {
        synchronized (CACHE) { CACHE.clear(); episodesRows = null; episodesKey = ""; }
    }

    /**
     * Returns null unless the slot was filled for the same account/title key within MAX_AGE;
     * otherwise it returns the shared unmodifiable list.
     */
    public static List<Core.Item> cachedEpisodes(String accountKey, Core.Item item) {
        synchronized (CACHE) {
            if (episodesRows == null || !cacheKey(accountKey, item).equals(episodesKey)
                    || System.currentTimeMillis() - episodesAt > MAX_AGE) return null;
            return episodesRows;
        }
    }

    /** Returns cached details or performs one cancellable provider request and caches the result. */
    public static TitleDetails load(Core.Account account, String accountKey, Core.Item base,
            Core.Cancellation cancellation) throws Exception {
        // A cache hit returns without any network request.
        TitleDetails cached = cached(accountKey, base); if (cached != null) return cached;
        // Unsupported accounts or kinds get base-only details, and these are not cached.
        if (!supported(account, base)) return new TitleDetails(base, "", "", "");
        // Only the part after the first colon is sent, so "p:123" becomes "123", while an id
        // without a colon is sent whole.
        String providerId = base.id.contains(":") ? base.id.substring(base.id.indexOf(':') + 1) : base.id;
        String action = "series".equals(base.kind) ? "get_series_info" : "get_vod_info";
        String parameter = ("series".equals(base.kind) ? "&series_id=" : "&vod_id=") + Core.encode(providerId);
        // Failures from the fetch or from malformed JSON propagate to the caller before anything
        // is cached.
        JSONObject data = new JSONObject(Core.fetch(Core.endpoint(account, action, parameter), cancellation, null));
        TitleDetails details = parse(base, data);
        if ("series".equals(base.kind)) {
            // Episodes are built from the same response, using the item already enriched by parse.
            List<Core.Item> episodes = Core.episodesFromInfo(account, details.item, data);
            cancellation.check();
            // Only episode lists of bounded size are cached.
            if (episodes.size() <= 10000) synchronized (CACHE) {
                episodesRows = Collections.unmodifiableList(episodes);
                episodesKey = cacheKey(accountKey, base); episodesAt = System.currentTimeMillis();
            }
        }
        // This check comes before the title cache write, so it runs before the result is stored.
        cancellation.check();
        synchronized (CACHE) { CACHE.put(cacheKey(accountKey, base), new Cached(details)); }
        // Returns a copy rather than the instance just cached.
        return new TitleDetails(details.item, details.production, details.trailer, details.votes);
    }

    /**
     * For each field, keys are tried in order and the first non-empty provider value replaces the
     * base value. The base value is kept, cleaned to 16384 characters, only when every key is
     * empty.
     */
    public static TitleDetails parse(Core.Item base, JSONObject data) {
        Core.Item copy = copy(base); JSONObject info = data.optJSONObject("info");
        if (info == null) info = new JSONObject();
        JSONObject movieData = data.optJSONObject("movie_data");
        // movie_data.name is applied first, so a non-empty info name or title still overrides it.
        if (movieData != null) copy.name = first(copy.name, movieData, "name");
        copy.name = first(copy.name, info, "name", "title");
        copy.plot = first(copy.plot, info, "plot", "description", "overview");
        copy.cast = first(copy.cast, info, "cast", "actors");
        copy.director = first(copy.director, info, "director", "directors");
        copy.genre = first(copy.genre, info, "genre", "genres");
        copy.language = first(copy.language, info, "language", "original_language");
        copy.year = first(copy.year, info, "year", "releasedate", "releaseDate", "release_date", "first_air_date");
        copy.rating = first(copy.rating, info, "rating", "vote_average", "rating_imdb");
        // Used only when no rating was found: a rating_5based of "4.2" becomes "4.2 / 5".
        if (copy.rating.isEmpty()) {
            String fallback = first("", info, "rating_5based");
            if (!fallback.isEmpty()) copy.rating = fallback + " / 5";
        }
        copy.duration = first(copy.duration, info, "duration", "runtime", "episode_run_time");
        // duration_secs is preferred, then duration_seconds, then the current value. A result is
        // accepted only if it is above zero and under 604800 seconds (one week); otherwise the
        // base value stays.
        long seconds = info.optLong("duration_secs", info.optLong("duration_seconds", copy.durationSeconds));
        if (seconds > 0 && seconds < 7 * 24 * 60 * 60) copy.durationSeconds = seconds;
        copy.logo = first(copy.logo, info, "movie_image", "cover", "poster", "stream_icon");
        // When info yields nothing, top-level keys are tried; "company" is read only from info.
        String production = first("", info, "production_companies", "production_company", "studio", "company");
        if (production.isEmpty()) production = first("", data, "production_companies", "production_company", "studio");
        String trailer = "";
        // The first key whose value trailerUrl accepts wins. Info keys are tried before the
        // top-level ones.
        for (String key : new String[]{"youtube_trailer", "youtubeTrailer", "youtube_id", "trailer_url", "trailer"}) {
            trailer = trailerUrl(info.optString(key, "")); if (!trailer.isEmpty()) break;
        }
        if (trailer.isEmpty()) for (String key : new String[]{"youtube_trailer", "trailer_url", "trailer"}) {
            trailer = trailerUrl(data.optString(key, "")); if (!trailer.isEmpty()) break;
        }
        return new TitleDetails(copy, production, trailer, first("", info, "vote_count", "rating_count", "votes"));
    }

    /**
     * Values found under a key come from names and are returned without another clean; only the
     * fallback is cleaned here.
     */
    private static String first(String current, JSONObject object, String... keys) {
        for (String key : keys) {
            String value = names(object.opt(key));
            if (!value.isEmpty()) return value;
        }
        return clean(current, 16384);
    }

    /**
     * Arrays are flattened recursively over at most 64 elements and joined with "، ". Joining
     * stops once 16384 characters are reached, and the final clean truncates the rest. Objects
     * contribute their name or title, and scalars their string form, so 7.5 gives "7.5".
     */
    private static String names(Object raw) {
        if (raw == null || raw == JSONObject.NULL) return "";
        if (raw instanceof JSONArray) {
            JSONArray array = (JSONArray) raw;
            StringBuilder output = new StringBuilder();
            for (int index = 0; index < Math.min(64, array.length()); index++) {
                String value = names(array.opt(index));
                if (value.isEmpty()) continue;
                if (output.length() > 0) output.append("، ");
                output.append(value);
                if (output.length() >= 16384) break;
            }
            return clean(output.toString(), 16384);
        }
        if (raw instanceof JSONObject) {
            JSONObject object = (JSONObject) raw;
            return clean(object.optString("name", object.optString("title", "")), 2048);
        }
        return clean(String.valueOf(raw), 16384);
    }

    /**
     * A null value, the placeholders "null" or "n/a" in any case, and "[]" or "{}" all become "".
     * For example " N/A " gives "", while other values are trimmed and cut to limit characters.
     */
    static String clean(String value, int limit) {
        if (value == null) return "";
        String clean = value.trim();
        if (clean.equalsIgnoreCase("null") || clean.equalsIgnoreCase("n/a") || clean.equals("[]") || clean.equals("{}")) return "";
        return clean.length() > limit ? clean.substring(0, limit) : clean;
    }

    /** Accepts a YouTube URL or 11-character id, or a direct media URL, and returns a canonical URL. */
    public static String trailerUrl(String raw) {
        String value = clean(raw, 4096); if (value.isEmpty()) return "";
        if (value.matches("[A-Za-z0-9_-]{11}")) return "https://www.youtube.com/watch?v=" + value;
        try {
            // A URI without a host makes getHost return null; the resulting exception is caught
            // and the method returns "".
            URI uri = Core.url(value); String host = uri.getHost().toLowerCase(Locale.ROOT), id = "";
            if (host.equals("youtu.be")) id = uri.getPath().replaceFirst("^/", "");
            else if (host.equals("youtube.com") || host.equals("www.youtube.com") || host.equals("m.youtube.com") || host.equals("www.youtube-nocookie.com")) {
                String path = uri.getPath();
                // For embed and shorts paths, the last path segment is the candidate id.
                if (path.startsWith("/embed/") || path.startsWith("/shorts/")) id = path.substring(path.lastIndexOf('/') + 1);
                else if (path.equals("/watch") && uri.getRawQuery() != null) for (String pair : uri.getRawQuery().split("&")) {
                    String[] parts = pair.split("=", 2); if (parts.length == 2 && parts[0].equals("v")) id = URLDecoder.decode(parts[1], "UTF-8");
                }
            }
            // A candidate id from any branch is accepted only in the 11-character form.
            if (id.matches("[A-Za-z0-9_-]{11}")) return "https://www.youtube.com/watch?v=" + id;
            String lowerPath = uri.getPath().toLowerCase(Locale.ROOT);
            // Direct media needs a non-YouTube host, a path ending in mp4, m4v, webm or m3u8, and
            // no fragment. A query is allowed because getPath excludes it.
            if (id.isEmpty() && !host.endsWith("youtube.com") && !host.equals("youtu.be")
                    && lowerPath.matches(".*\\.(mp4|m4v|webm|m3u8)$") && uri.getFragment() == null) return uri.toString();
        } catch (Exception ignored) { /* Unsupported or malformed provider value. */ }
        return "";
    }

    public static Core.Item copy(Core.Item source) {
        // The lists are not shared: alternateUrls entries are added into the target's own list.
        Core.Item target = new Core.Item(source.id, source.name, source.group, source.url, source.kind, source.logo);
        target.plot = source.plot; target.year = source.year; target.cast = source.cast; target.rating = source.rating;
        target.duration = source.duration; target.added = source.added; target.genre = source.genre;
        target.language = source.language; target.director = source.director; target.epgId = source.epgId;
        target.previewUrl = source.previewUrl; target.catchupSource = source.catchupSource; target.epgUrl = source.epgUrl;
        target.catchupDays = source.catchupDays; target.season = source.season; target.episode = source.episode;
        target.durationSeconds = source.durationSeconds; target.alternateUrls.addAll(source.alternateUrls); return target;
    }

    /** Serialises the item as JSON with bounded field lengths. */
    static String encodeItem(Core.Item source) throws Exception {
        JSONObject object = new JSONObject();
        String[] keys = {"id", "name", "group", "url", "kind", "logo", "plot", "year", "cast", "rating", "duration", "added", "genre", "language", "director", "epgId", "previewUrl", "catchupSource", "epgUrl"};
        String[] values = {source.id, source.name, source.group, source.url, source.kind, source.logo, source.plot, source.year, source.cast, source.rating, source.duration, source.added, source.genre, source.language, source.director, source.epgId, source.previewUrl, source.catchupSource, source.epgUrl};
        // keys and values must stay index-aligned. Index 6 is plot, which gets 16384 characters,
        // while every other field gets 4096; clean also turns null fields into "".
        for (int index = 0; index < keys.length; index++) object.put(keys[index], clean(values[index], index == 6 ? 16384 : 4096));
        object.put("catchupDays", source.catchupDays); object.put("season", source.season); object.put("episode", source.episode); object.put("durationSeconds", source.durationSeconds);
        JSONArray alternatives = new JSONArray();
        // At most the first 16 alternate URLs are kept.
        for (int index = 0; index < Math.min(16, source.alternateUrls.size()); index++) alternatives.put(clean(source.alternateUrls.get(index), 4096));
        object.put("alternatives", alternatives);
        return object.toString();
    }

    static Core.Item decodeItem(String raw) throws Exception {
        // Payloads longer than 131072 characters are rejected before parsing.
        if (raw == null || raw.length() > 128 * 1024) throw new IOException("Title payload is unavailable");
        // getString throws when kind, id or name is missing, so only those fields are mandatory.
        JSONObject object = new JSONObject(raw); String kind = object.getString("kind");
        if (!kind.equals("movie") && !kind.equals("series") && !kind.equals("episode")) throw new IOException("Unsupported title");
        // url defaults to null rather than "", so an absent url stays null.
        Core.Item item = new Core.Item(object.getString("id"), object.getString("name"), object.optString("group"), object.optString("url", null), kind, object.optString("logo"));
        item.plot = object.optString("plot"); item.year = object.optString("year"); item.cast = object.optString("cast");
        item.rating = object.optString("rating"); item.duration = object.optString("duration"); item.added = object.optString("added");
        item.genre = object.optString("genre"); item.language = object.optString("language"); item.director = object.optString("director");
        item.epgId = object.optString("epgId"); item.previewUrl = object.optString("previewUrl"); item.catchupSource = object.optString("catchupSource");
        item.epgUrl = object.optString("epgUrl"); item.catchupDays = object.optInt("catchupDays"); item.season = object.optInt("season");
        item.episode = object.optInt("episode"); item.durationSeconds = object.optLong("durationSeconds");
        JSONArray alternatives = object.optJSONArray("alternatives");
        if (alternatives != null) for (int index = 0; index < Math.min(16, alternatives.length()); index++) item.alternateUrls.add(alternatives.optString(index));
        return item;
    }

    /**
     * Pairs the details with their creation time, which cached compares against MAX_AGE.
     */
    private static final class Cached { final TitleDetails details; final long at;
        Cached(TitleDetails details) { this.details = details; at = System.currentTimeMillis(); }
    }
}
