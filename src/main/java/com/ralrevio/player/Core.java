/*
 * Loads channel, film and series catalogues from three kinds of source and turns them into Item
 * lists: player_api accounts, M3U playlists read from a URL or a content URI, and portal accounts
 * in "stalker" mode. The HTTP helpers share one pattern. They follow at most five redirects by
 * hand, ask for gzip, cap the decoded body at 30 MiB and register each connection with a
 * Cancellation. The Cancellation holds a deadline and disconnects registered connections when its
 * watchdog fires. Playlists are parsed line by line and JSON arrays row by row through a field
 * whitelist with per-field length caps. BatchPublisher hands the caller up to five snapshot copies
 * of the items loaded so far. Other helpers build stream URLs and alternates, resolve portal
 * channel commands, list episodes and format VOD details and EPG text, all on four shared daemon
 * executors.
 */
package com.ralrevio.player;

import android.content.Context;
import android.net.Uri;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Core {
    public static final String PROVIDER = "http://iptv-provider.example:2052";
    /**
     * Lower-case hex digits indexed by a nibble value from 0 to 15; hash() uses them to render
     * each digest byte as two characters.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    /**
     * MessageDigest instances are not thread-safe, so each thread gets its own SHA-256 digest; if
     * the algorithm were missing, the first use on a thread would throw IllegalStateException.
     */
    private static final ThreadLocal<MessageDigest> SHA256 = ThreadLocal.withInitial(() -> {
        try { return MessageDigest.getInstance("SHA-256"); } catch (Exception e) { throw new IllegalStateException(e); }
    });
    /**
     * One daemon thread runs every Cancellation watchdog; a callback only flips a flag and hands
     * disconnects to CONNECTION_CLOSERS, so one slow abort cannot delay other deadlines.
     */
    private static final ScheduledExecutorService DEADLINES =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "catalog-deadline");
                t.setDaemon(true);
                return t;
            });
    /**
     * Runs the producer loop of each DeadlineBody; a cached pool gives every open deadline-bound
     * body its own thread to block on the socket.
     */
    private static final ExecutorService BODY_READERS =
            Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "catalog-body");
                t.setDaemon(true);
                return t;
            });
    /**
     * Disconnects and stream closes that may block are queued here so neither the deadline thread
     * nor the loading thread waits on teardown.
     */
    private static final ExecutorService CONNECTION_CLOSERS =
            Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "catalog-disconnect");
                t.setDaemon(true);
                return t;
            });
    /**
     * At most two category-name fetches run at once; catalog() submits one per load and cancels it
     * in its finally block.
     */
    private static final ExecutorService CATEGORIES =
            Executors.newFixedThreadPool(2, r -> {
                Thread t = new Thread(r, "catalog-categories");
                t.setDaemon(true);
                return t;
            });
    /**
     * Connection settings plus the status fields that authenticate() fills; mode chooses the load
     * path: "stalker" uses the portal calls, "m3u-file" makes m3u() treat server as a content URI,
     * and other modes use player_api in catalog().
     */
    public static class Account {
        public String server, user, password;
        public String status = "", expires = "", connections = "", mode = "provider";
        public String name = "";
        /**
         * Replaced by server_info.timezone in authenticate(); stays "UTC" when the response has no
         * server_info object.
         */
        public String timezone = "UTC";
        /**
         * Set by m3u() from the playlist header, and only when that value resolves to a valid
         * http(s) URL.
         */
        public String epgUrl = "";
        public Account(String server, String user, String password) {
            this.server = server; this.user = user; this.password = password;
        }
        /**
         * A null, blank or whitespace-only name falls back to "M3U" in both playlist modes and to
         * the user name otherwise.
         */
        public String displayName() {
            if (name != null && !name.trim().isEmpty()) return name;
            return mode.equals("m3u") || mode.equals("m3u-file") ? "M3U" : user;
        }
    }
    /**
     * One catalogue entry: ids are "live:", "movie:", "series:" or "episode:" plus the provider id
     * for player_api and portal loads, and a SHA-256 of the normalized URL for M3U entries.
     */
    public static class Item {
        volatile SmartLibrary.Prepared prepared;
        /**
         * Cache for itemKey(); volatile so the unlocked fast path sees a fully built ItemKey or
         * none.
         */
        private volatile ItemKey scopedKey;
        /**
         * url is null for series rows from catalog(); for portal channels it holds a "stalkercmd:"
         * token that only stalkerStream() turns into a playable address.
         */
        public String id, name, group, url, kind, logo;
        /**
         * added defaults to "0"; catalogRow() turns a missing rating or duration into "" by
         * trimming its " " default.
         */
        public String plot = "", year = "", cast = "", rating = "", duration = "", added = "0";
        public String genre = "", language = "", director = "", epgId = "", previewUrl = "";
        public String catchupSource = "";
        public String epgUrl = "";
        /**
         * Stays 0 unless a row has a positive tv_archive or the M3U catchup-days attribute parses
         * as an integer.
         */
        public int catchupDays = 0;
        public int season = 0, episode = 0;
        public long durationSeconds = 0L;
        /**
         * Holds validated http(s) URLs other than url, filled by addAlternative() or replaced by
         * liveAlternatives().
         */
        public final List<String> alternateUrls = new ArrayList<>();
        public Item(String id, String name, String group, String url, String kind, String logo) {
            this.id = id; this.name = name; this.group = group; this.url = url; this.kind = kind; this.logo = logo;
        }
    }

    /**
     * Returns 64 lower-case hex characters of SHA-256 over the UTF-8 bytes; for a digest byte
     * 0xA7, v is 167, v >>> 4 is 10 giving 'a' and v & 0x0f is 7 giving '7'.
     */
    public static String hash(String value) {
        byte[] digest = SHA256.get().digest(value.getBytes(StandardCharsets.UTF_8));
        char[] chars = new char[digest.length * 2];
        for (int i = 0; i < digest.length; i++) {
            // Masking with 0xff turns the signed byte (-89 for 0xA7) into 0–255 so the shift and
            // index stay in the table's range.
            int v = digest[i] & 0xff;
            chars[i * 2] = HEX[v >>> 4];
            chars[i * 2 + 1] = HEX[v & 0x0f];
        }
        return new String(chars);
    }

    /** Returns the hash of the item's id within a scope, cached on the item. */
    public static String itemKey(String scope, Item item) {
        // The fast path reads the volatile field once; matches() compares both scope and the
        // current id, so a changed item.id or another scope forces a new hash.
        ItemKey key = item.scopedKey;
        if (key != null && key.matches(scope, item.id)) return key.value;
        // Re-checking under the item's monitor means two threads that both saw a stale key build a
        // single replacement.
        synchronized (item) {
            key = item.scopedKey;
            if (key == null || !key.matches(scope, item.id)) {
                key = new ItemKey(scope, item.id);
                item.scopedKey = key;
            }
            return key.value;
        }
    }

    public static URI url(String value) throws Exception {
        URI u = new URI(value.trim());
        if (!Arrays.asList("http", "https").contains(u.getScheme()) || u.getHost() == null || u.getUserInfo() != null)
            throw new IOException("أدخل رابط HTTP أو HTTPS صالحًا");
        return u;
    }

    /**
     * URLEncoder does form encoding, so spaces become "+" while a literal "+" becomes "%2B";
     * replacing "+" afterwards only touches spaces, e.g. "a b+c" becomes "a+b%2Bc" and then
     * "a%20b%2Bc".
     */
    public static String encode(String s) {
        try { return URLEncoder.encode(s, "UTF-8").replace("+", "%20"); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    public static String endpoint(Account a, String action, String extra) throws Exception {
        URI u = url(a.server);
        String path = u.getRawPath().replaceAll("/+$", "");
        String base = u.getScheme() + "://" + u.getRawAuthority() + path;
        return base + "/player_api.php?username=" + encode(a.user) + "&password=" + encode(a.password)
                + (action == null ? "" : "&action=" + encode(action)) + (extra == null ? "" : extra);
    }

    /**
     * Builds base/kind/user/password/id.ext with each variable segment percent-encoded; kind
     * "live", id "42" and ext "ts" give ".../live/user/pass/42.ts".
     */
    public static String stream(Account a, String kind, String id, String ext) throws Exception {
        URI u = url(a.server);
        String path = u.getRawPath().replaceAll("/+$", "");
        return u.getScheme() + "://" + u.getRawAuthority() + path + "/" + kind + "/" + encode(a.user) + "/" +
                encode(a.password) + "/" + encode(id) + "." + encode(ext);
    }

    /** Reads a UTF-8 stream of at most 30 MiB. */
    public static String read(InputStream in) throws Exception {
        // No cancellation, progress or size hint is passed; the 30 MiB cap still applies.
        return read(in, null, null, -1L);
    }

    /**
     * Buffers the whole stream, checking cancellation and the thread's interrupt flag after each
     * chunk; expected is only a sizing and progress hint, -1 when unknown.
     */
    private static String read(
            InputStream in, Cancellation cancel, Progress progress, long expected) throws Exception {
        long reported = 0;
        // Initial capacity follows the hint: 5 MiB expected starts at 1 MiB, 200 KiB starts at 200
        // KiB, and -1 or anything at or over 30 MiB starts at 16 KiB.
        ByteArrayOutputStream out = new ByteArrayOutputStream(
                expected > 0L && expected < 31_457_280L ? (int) Math.min(expected, 1_048_576L) : 16_384);
        byte[] data = new byte[16_384];
        int n;
        while ((n = in.read(data)) != -1) {
            if (cancel != null) cancel.check();
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("تم إلغاء تحميل القائمة");
            }
            // Checked before writing, so the buffer never exceeds 31,457,280 bytes; a body of
            // exactly 30 MiB is accepted.
            if (out.size() + n > 31_457_280) {
                throw new IOException("حجم القائمة أكبر من 30 ميغابايت");
            }
            out.write(data, 0, n);
            // Progress fires about every 128 KiB (131,072 bytes), and once more after the loop, so
            // even a small body reports its final size.
            if (progress != null && out.size() - reported >= 131_072L) {
                reported = out.size();
                progress.onProgress(reported, expected);
            }
        }
        if (progress != null) progress.onProgress(out.size(), expected);
        // ByteArrayOutputStream.toString(charset) replaces malformed UTF-8 sequences instead of
        // failing.
        return out.toString("UTF-8");
    }

    /** Follows at most five HTTP(S) redirects. */
    public static String fetch(String address) throws Exception {
        // A fresh Cancellation has no deadline, so this call is bounded only by the socket
        // timeouts.
        return fetch(address, new Cancellation(), null);
    }

    /**
     * Makes at most six requests, the first plus five redirects; if the sixth response is still a
     * redirect the loop ends and the redirect-count IOException is thrown.
     */
    public static String fetch(String address, Cancellation cancellation, Progress progress) throws Exception {
        URI target = url(address);
        for (int redirects = 0; redirects < 6; redirects++) {
            // Checked before every hop so a cancellation between redirects stops the chain.
            cancellation.check();
            HttpURLConnection connection = (HttpURLConnection) target.toURL().openConnection();
            // Defaults of 12 s to connect and 30 s per read; attach() may lower both to the
            // remaining deadline.
            connection.setConnectTimeout(12_000); connection.setReadTimeout(30_000);
            // Each hop goes back through url(), so a redirect cannot leave http(s) or carry
            // user-info, and a relative Location is resolved against the current target.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "RALREVIO/1.0");
            // A gzip body is decompressed in responseBody().
            connection.setRequestProperty("Accept-Encoding", "gzip");
            // Registers the connection for abort on cancel or timeout; it throws right away if the
            // load is already cancelled or timed out.
            cancellation.attach(connection);
            try {
                int code = connection.getResponseCode();
                if (code >= 300 && code < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("تحويل غير صالح من السيرفر");
                    target = url(target.resolve(location).toString());
                    continue;
                }
                if (code < 200 || code >= 300) throw new IOException("رفض السيرفر الطلب (HTTP " + code + ")");
                // Content-Length is -1 when the server omits it; a declared size over 30 MiB is
                // rejected before any body byte is read.
                long length = connection.getContentLengthLong();
                if (length > 31_457_280L) throw new IOException("حجم القائمة أكبر من 30 ميغابايت");
                try (InputStream stream = responseBody(connection, cancellation)) {
                    return read(stream, cancellation, progress, decodedLength(connection, length));
                }
            } finally {
                // Runs on every exit, including the continue of a redirect, so each hop's
                // connection is detached and disconnected.
                closeConnection(connection, cancellation);
            }
        }
        throw new IOException("تحويلات كثيرة من السيرفر");
    }

    // With a deadline active, disconnect on a background thread so a slow teardown does not block.
    private static void closeConnection(HttpURLConnection connection, Cancellation cancellation) {
        // Read before detach; it stays true after a timeout cleared the deadline, so timed-out
        // loads still disconnect in the background.
        boolean timed = cancellation.hasDeadline();
        cancellation.detach(connection);
        // After detach the watchdog no longer knows this connection, so this call is its only
        // teardown.
        if (timed) CONNECTION_CLOSERS.execute(connection::disconnect);
        else connection.disconnect();
    }

    private static InputStream responseBody(HttpURLConnection connection, Cancellation cancellation) throws IOException {
        // DeadlineBody wraps the raw bytes below the gzip layer, so even the header read done by
        // the GZIPInputStream constructor goes through the deadline-aware queue.
        InputStream raw = connection.getInputStream();
        if (cancellation.hasDeadline()) raw = new DeadlineBody(raw, cancellation);
        try {
            // The GZIPInputStream constructor reads the gzip header at once; a body labelled gzip
            // that is not one throws here, and the raw stream is closed before the exception is
            // rethrown.
            return "gzip".equalsIgnoreCase(connection.getContentEncoding())
                    ? new GZIPInputStream(raw, 16_384) : raw;
        } catch (IOException | RuntimeException e) {
            raw.close();
            throw e;
        }
    }

    /** Compressed byte count must not be compared with a decompressed body limit or progress max. */
    private static long decodedLength(HttpURLConnection connection, long length) {
        // A 2 MiB gzip body may expand to 20 MiB; returning -1 makes progress report an unknown
        // total and read() start from its 16 KiB buffer.
        return "gzip".equalsIgnoreCase(connection.getContentEncoding()) ? -1L : length;
    }

    /**
     * Filled only in the static initializer and read-only afterwards, so threads share this
     * HashMap without locking.
     */
    private static final Map<String, Pattern> ATTRIBUTES = new HashMap<>();
    static {
        // Compile the known EXTINF attribute patterns once.
        for (String name : new String[]{
                "tvg-type", "group-title", "tvg-logo", "tvg-id", "tvg-language", "tvg-genre",
                "catchup-source", "catchup-days", "tvg-preview", "url-tvg", "x-tvg-url"}) {
            // Matches name="value" case-insensitively and captures up to the next double quote, so
            // a value cannot contain a quote character.
            ATTRIBUTES.put(name, Pattern.compile(
                    Pattern.quote(name) + "=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE));
        }
    }
    /**
     * Returns the first match's value or "" when the attribute is absent; names outside ATTRIBUTES
     * compile a new pattern on each call. For line #EXTINF:-1 group-title="News",A and name
     * "group-title" the result is "News".
     */
    static String attr(String line, String name) {
        Pattern pattern = ATTRIBUTES.get(name);
        if (pattern == null) {
            pattern = Pattern.compile(Pattern.quote(name) + "=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
        }
        Matcher match = pattern.matcher(line);
        return match.find() ? match.group(1) : "";
    }

    /**
     * Keywords in the group and tvg-type are tested first, series words before movie words, so a
     * group "Movie Series" gives "series"; otherwise the URL path without its query decides, e.g.
     * ".../x.mkv?token=1" gives "movie", and anything else is "live".
     */
    static String playlistKind(String group, String url, String info) {
        String text = (group + " " + attr(info, "tvg-type")).toLowerCase(Locale.ROOT);
        if (text.contains("series") || text.contains("episode") || text.contains("مسلسل") || text.contains("حلقات")) return "series";
        if (text.contains("movie") || text.contains("film") || text.contains("vod") || text.contains("أفلام") || text.contains("فيلم") || text.contains("سينما")) return "movie";
        String path = url.toLowerCase(Locale.ROOT).split("\\?")[0];
        if (path.matches(".*\\.(mp4|mkv|avi|mov|wmv)$")) return "movie";
        return "live";
    }

    /**
     * Runs without a deadline or batches; relative entries resolve against sourceUrl only when it
     * is non-null.
     */
    public static List<Item> parse(String body, String sourceUrl) throws Exception {
        return parsePlaylist(new StringReader(body), sourceUrl, new Cancellation(), null).items;
    }

    // Parses an M3U playlist line by line, publishing batches as items arrive.
    private static Playlist parsePlaylist(
            Reader reader, String sourceUrl, Cancellation cancellation, CatalogBatch catalogBatch) throws Exception {
        // A publisher with a null callback ignores every offer.
        BatchPublisher publisher = new BatchPublisher(catalogBatch);
        BufferedReader in = reader instanceof BufferedReader
                ? (BufferedReader) reader : new BufferedReader(reader, 16_384);
        List<Item> items = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Metadata from #EXTINF and #EXTGRP lines waits in these variables for the next URL line
        // and is reset after it.
        String group = "غير مصنف", name = "", info = "", logo = "", feed = "", line;
        boolean first = true;
        while ((line = in.readLine()) != null) {
            cancellation.check();
            // Removes a byte-order mark wherever it appears in the line, then trims.
            line = line.replace("\uFEFF", "").trim();
            // Only the first line is searched for url-tvg, then x-tvg-url, and the value kept is
            // capped at 4,096 characters.
            if (first) {
                String url = attr(line, "url-tvg");
                if (url.isEmpty()) url = attr(line, "x-tvg-url");
                feed = summary(url, 4_096);
                first = false;
            }
            // Lines with these tags mark an HLS media or master playlist, which describes one
            // stream rather than a channel list, so the whole load is rejected.
            if (line.contains("#EXT-X-TARGETDURATION") || line.contains("#EXT-X-STREAM-INF"))
                throw new IOException("هذا رابط HLS مباشر؛ استخدم خيار رابط بث");
            if (line.startsWith("#EXTINF:")) {
                boolean quoted = false;
                int comma = -1;
                // Finds the first comma outside double quotes, since attribute values may hold
                // commas: in #EXTINF:-1 group-title="News, Local",Channel A the comma inside the
                // quotes is skipped and the name is "Channel A".
                for (int i = 0; i < line.length(); i++) {
                    if (line.charAt(i) == '"') quoted = !quoted;
                    if (line.charAt(i) == ',' && !quoted) { comma = i; break; }
                }
                // Without a comma a default name is used; names are capped at 512 characters and
                // groups at 256, and an empty group-title falls back to the default group.
                name = summary(comma < 0 ? "قناة" : line.substring(comma + 1), 512);
                group = summary(attr(line, "group-title"), 256);
                if (group.isEmpty()) group = "غير مصنف";
                logo = catalogValue("stream_icon", attr(line, "tvg-logo"));
                info = line;
            } else if (line.startsWith("#EXTGRP:")) {
                // An #EXTGRP line after the #EXTINF replaces its group; one before it is
                // overwritten when the #EXTINF sets the group again.
                group = summary(line.substring(8), 256);
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                // An over-long URL line is dropped together with the metadata waiting for it.
                if (line.length() > 4_096) { name = ""; info = ""; group = "غير مصنف"; logo = ""; continue; }
                try {
                    String resolved = sourceUrl == null ? line : new URI(sourceUrl).resolve(line).toString();
                    String normalized = url(resolved).toString();
                    // Duplicates are detected by normalized URL, and the first occurrence's
                    // metadata wins.
                    if (normalized.length() <= 4_096 && seen.add(normalized)) {
                        // Checked before adding, so the 100,000th item is kept and the next
                        // distinct URL aborts the parse.
                        if (items.size() >= 100_000) throw new IOException("عدد عناصر القائمة أكبر من الحد المدعوم");
                        // The id depends only on the URL, so the same entry keeps its id across
                        // reloads.
                        String id = hash(normalized);
                        // An unnamed entry is numbered by position: with four items already kept
                        // it gets number 5.
                        if (name.isEmpty()) name = "قناة " + (items.size() + 1);
                        String kind = playlistKind(group, normalized, info);
                        Item item = new Item(id, name, group, normalized, kind, logo);
                        item.epgId = summary(attr(info, "tvg-id"), 256);
                        item.language = summary(attr(info, "tvg-language"), 128);
                        item.genre = summary(attr(info, "tvg-genre"), 256);
                        item.catchupSource = catalogValue("catchup_source", attr(info, "catchup-source"));
                        try {
                            // A missing or non-numeric catchup-days value leaves 0, and a negative
                            // one is clamped to 0.
                            item.catchupDays = Math.max(0, Integer.parseInt(attr(info, "catchup-days")));
                        } catch (Exception ignored) {
                        }
                        item.previewUrl = catalogValue("preview_url", attr(info, "tvg-preview"));
                        items.add(item);
                        publisher.offer(items, null, null);
                    }
                } catch (IOException e) {
                    if (items.size() >= 100_000) throw e; // Only the item limit aborts; bad entries are skipped.
                } catch (Exception ignored) {
                }
                // Reset so one entry's metadata cannot carry over to the next URL, even when this
                // entry was skipped.
                group = "غير مصنف";
                name = "";
                info = "";
                logo = "";
            }
        }
        // Catches a cancellation or deadline that took effect after the last line was read.
        cancellation.check();
        // Also thrown when every URL line was invalid or a duplicate.
        if (items.isEmpty()) throw new IOException("لم يتم العثور على قنوات صالحة");
        return new Playlist(items, feed);
    }

    public static List<Item> m3u(Account a, Context context) throws Exception {
        // Uses a fresh Cancellation, which the full overload then bounds to 20 s.
        return m3u(a, context, new Cancellation(), null);
    }

    public static List<Item> m3u(
            Account a, Context context, Cancellation cancellation, Progress progress) throws Exception {
        return m3u(a, context, cancellation, progress, null);
    }

    public static List<Item> m3u(
            Account a, Context context, Cancellation cancellation, Progress progress,
            CatalogBatch catalogBatch) throws Exception {
        // Bound the whole M3U load unless the caller already set a deadline.
        cancellation.ensureTimeoutMillis(20_000L);
        try {
            cancellation.check();
            Playlist playlist = null;
            String resolvedUrl = null;
            // In file mode server holds a content URI string; openInputStream may return null,
            // which is turned into an IOException.
            if ("m3u-file".equals(a.mode)) {
                Uri uri = Uri.parse(a.server);
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    if (in == null) throw new IOException("تعذر فتح ملف M3U");
                    try (Reader reader = new InputStreamReader(
                            new CatalogInput(in, cancellation, progress, -1L), StandardCharsets.UTF_8)) {
                        playlist = parsePlaylist(reader, null, cancellation, catalogBatch);
                    }
                }
            } else {
                // Redirects are followed manually so relative URLs resolve against the final address.
                URI target = url(a.server);
                HttpURLConnection connection = null;
                for (int redirects = 0; redirects < 6; redirects++) {
                    cancellation.check();
                    connection = (HttpURLConnection) target.toURL().openConnection();
                    connection.setConnectTimeout(12_000);
                    connection.setReadTimeout(30_000);
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty("User-Agent", "RALREVIO/1.0");
                    // A gzip body is decompressed in responseBody().
                    connection.setRequestProperty("Accept-Encoding", "gzip");
                    cancellation.attach(connection);
                    try {
                        int code = connection.getResponseCode();
                        if (code >= 300 && code < 400) {
                            String location = connection.getHeaderField("Location");
                            if (location == null) throw new IOException("تحويل غير صالح من السيرفر");
                            target = url(target.resolve(location).toString());
                            continue;
                        }
                        if (code < 200 || code >= 300) throw new IOException("رفض السيرفر الطلب (HTTP " + code + ")");
                        long length = connection.getContentLengthLong();
                        if (length > 31_457_280L) throw new IOException("حجم القائمة أكبر من 30 ميغابايت");
                        resolvedUrl = target.toString();
                        // The stream layers run socket (or DeadlineBody), then gzip, then
                        // CatalogInput, then the UTF-8 reader, so the size cap and progress count
                        // decoded bytes.
                        try (Reader reader = new InputStreamReader(new CatalogInput(
                                responseBody(connection, cancellation), cancellation, progress,
                                decodedLength(connection, length)), StandardCharsets.UTF_8)) {
                            playlist = parsePlaylist(reader, resolvedUrl, cancellation, catalogBatch);
                        }
                        // Leaves the loop after a successful parse; the finally block still closes
                        // the connection.
                        break;
                    } finally {
                        closeConnection(connection, cancellation);
                    }
                }
                // playlist is still null only when all six hops were redirects.
                if (playlist == null) throw new IOException("تحويلات كثيرة من السيرفر");
            }
            if (!playlist.feed.isEmpty()) {
                try {
                    String epgUrl = playlist.feed.split(",", 2)[0].trim();
                    if (resolvedUrl != null) epgUrl = new URI(resolvedUrl).resolve(epgUrl).toString();
                    a.epgUrl = url(epgUrl).toString();
                    EpgStore.setFeedUrl(context, a, a.epgUrl);
                } catch (Exception ignored) {
                }
            }
            // A deadline or cancellation that took effect during the EPG step still fails the
            // load.
            cancellation.check();
            return playlist.items;
        } finally {
            // Stop the watchdog scheduled above.
            cancellation.finishTimeout();
        }
    }

    public static void authenticate(Account a) throws Exception {
        authenticate(a, new Cancellation());
    }

    /**
     * In stalker mode a handshake token plus a 2xx JSON reply to get_profile counts as success;
     * other modes query player_api.php with no action.
     */
    public static void authenticate(Account a, Cancellation cancellation) throws Exception {
        cancellation.check();
        if ("stalker".equals(a.mode)) {
            stalkerCall(a, stalkerToken(a, cancellation), "stb", "get_profile", Collections.emptyMap(), cancellation);
            a.status = "Active";
            // Expiry and connection limits are not read on the portal path, so stale values are
            // cleared.
            a.expires = ""; a.connections = "";
            return;
        }
        // The body must parse as a JSON object, or JSONObject throws.
        JSONObject root = new JSONObject(fetch(endpoint(a, null, null), cancellation, null));
        JSONObject serverInfo = root.optJSONObject("server_info");
        if (serverInfo != null) {
            a.timezone = serverInfo.optString("timezone", "UTC");
        }
        JSONObject user = root.optJSONObject("user_info");
        // optString renders a numeric auth of 1 as "1", so both forms pass; a missing status
        // counts as Active and the check ignores case, so "active" passes and "Expired" fails.
        if (user == null || !user.optString("auth").equals("1") || !user.optString("status", "Active").equalsIgnoreCase("Active"))
            throw new IOException("بيانات الدخول غير صحيحة أو الاشتراك غير نشط");
        // A missing status passed the check above but is stored as "".
        a.status = user.optString("status");
        a.expires = user.optString("exp_date", "");
        a.connections = user.optString("max_connections", "");
    }

    /** Builds the Stalker load.php endpoint from the saved portal URL. */
    static String stalkerEndpoint(Account account) throws Exception {
        URI source = url(account.server);
        String path = source.getRawPath() == null ? "" : source.getRawPath().replaceAll("/+$", "");
        // Portal URLs ending in /server/load.php or /c are reduced to the portal root.
        if (path.endsWith("/server/load.php")) path = path.substring(0, path.length() - "/server/load.php".length());
        if (path.endsWith("/c")) path = path.substring(0, path.length() - 2);
        return source.getScheme() + "://" + source.getRawAuthority() + path + "/server/load.php";
    }

    static JSONObject stalkerCall(
            Account account, String token, String type, String action, Map<String, String> extra)
            throws Exception {
        // A fresh Cancellation has no deadline, so only the socket timeouts bound this call.
        return stalkerCall(account, token, type, action, extra, new Cancellation());
    }

    static JSONObject stalkerCall(
            Account account, String token, String type, String action, Map<String, String> extra,
            Cancellation cancellation) throws Exception {
        cancellation.check();
        StringBuilder builder = new StringBuilder(stalkerEndpoint(account))
                .append("?type=").append(encode(type))
                .append("&action=").append(encode(action));
        // Entries are appended in the map's iteration order with keys and values encoded; callers
        // that pass a LinkedHashMap keep their order.
        if (extra != null) for (Map.Entry<String, String> entry : extra.entrySet())
            builder.append("&").append(encode(entry.getKey())).append("=").append(encode(entry.getValue()));
        builder.append("&JsHttpRequest=1-xml");

        HttpURLConnection connection = (HttpURLConnection) new URL(builder.toString()).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(25_000);
        // Set-top-box style headers are sent with each call: the Referer is the portal's /c/ page,
        // and the Cookie's mac value is the account's user field.
        connection.setRequestProperty(
                "User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) MAG250/0.2.18 Firmware/0.2.18");
        connection.setRequestProperty("X-User-Agent", "Model: MAG250; Link: Ethernet");
        connection.setRequestProperty("Referer", stalkerEndpoint(account).replace("/server/load.php", "/c/"));
        connection.setRequestProperty("Cookie", "mac=" + account.user + "; stb_lang=en; timezone=GMT");
        // The handshake passes "", so it goes out without an Authorization header.
        if (token != null && !token.isEmpty())
            connection.setRequestProperty("Authorization", "Bearer " + token);
        cancellation.attach(connection);
        try {
            int code = connection.getResponseCode();
            // Any non-2xx status fails, and the body must parse as a JSON object.
            if (code < 200 || code >= 300) throw new IOException("Stalker portal HTTP " + code);
            try (InputStream stream = responseBody(connection, cancellation)) {
                return new JSONObject(read(
                        stream, cancellation, null, decodedLength(connection, connection.getContentLengthLong())));
            }
        } finally {
            closeConnection(connection, cancellation);
        }
    }

    static String stalkerToken(Account account) throws Exception {
        return stalkerToken(account, new Cancellation());
    }

    /**
     * A token inside "js" wins over a top-level token; if both are missing or empty the call
     * throws.
     */
    static String stalkerToken(Account account, Cancellation cancellation) throws Exception {
        JSONObject root = stalkerCall(account, "", "stb", "handshake", Collections.emptyMap(), cancellation);
        JSONObject js = root.optJSONObject("js");
        String token = root.optString("token", "");
        if (js != null) token = js.optString("token", token);
        if (token.isEmpty()) throw new IOException(
                "لم تُرجع بوابة Stalker رمز جلسة؛ تحقق من الرابط وعنوان MAC");
        return token;
    }

    /**
     * Portal replies may wrap their content in a "js" object; without one the root itself is the
     * payload.
     */
    static JSONObject stalkerPayload(JSONObject root) {
        JSONObject nested = root.optJSONObject("js");
        return nested == null ? root : nested;
    }

    static List<Item> stalkerCatalog(Account account) throws Exception {
        return stalkerCatalog(account, new Cancellation(), null);
    }

    /**
     * Needs a fresh token, then the channel list, then optional genre names; channels become live
     * items whose url stores the portal command for later resolution.
     */
    static List<Item> stalkerCatalog(
            Account account, Cancellation cancellation, CatalogBatch catalogBatch) throws Exception {
        String token = stalkerToken(account, cancellation);
        JSONObject channelsResponse = stalkerPayload(stalkerCall(
                account, token, "itv", "get_all_channels", Collections.emptyMap(), cancellation));
        JSONArray channels = channelsResponse.optJSONArray("data");
        // The channel array may sit at data or at data.data; any other shape is rejected.
        if (channels == null && channelsResponse.optJSONObject("data") != null) {
            channels = channelsResponse.optJSONObject("data").optJSONArray("data");
        }
        if (channels == null) throw new IOException("بوابة Stalker لم تُرجع قائمة قنوات متوافقة");

        Map<String, String> groups = new HashMap<>();
        // Genre names are optional; fetch them under a short separate deadline.
        Cancellation categoryCancellation = new Cancellation()
                .withTimeoutMillis(Math.min(750, cancellation.remainingMillis()));
        try {
            JSONArray genres = stalkerPayload(stalkerCall(
                    account, token, "itv", "get_genres", Collections.emptyMap(), categoryCancellation))
                    .optJSONArray("data");
            // Maps genre id to title, using genre_id and name as fallback keys; a genre without
            // any id is stored under "".
            if (genres != null) for (int i = 0; i < genres.length(); i++) {
                JSONObject genre = genres.optJSONObject(i);
                if (genre != null) groups.put(
                        genre.optString("id", genre.optString("genre_id", "")),
                        genre.optString("title", genre.optString("name", "")));
            }
        } catch (Exception ignored) {
            // Channels are listed without genre names.
        } finally {
            // Stops the short deadline's watchdog and aborts any open connection whether or not
            // the genres arrived.
            categoryCancellation.cancel();
        }

        List<Item> parsed = new ArrayList<>();
        BatchPublisher publisher = new BatchPublisher(catalogBatch);
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < channels.length(); i++) {
            cancellation.check();
            JSONObject channel = channels.optJSONObject(i);
            if (channel == null) continue;
            String stableId = channel.optString("id", channel.optString("ch_id", ""));
            // Rows without an id are skipped and repeated ids keep only their first row.
            if (stableId.isEmpty() || !seen.add(stableId)) continue;
            String name = channel.optString("name", channel.optString("title", "قناة " + (parsed.size() + 1)));
            String title = channel.optString("category_name", channel.optString("tv_genre_title", channel.optString("genre", "")));
            // A numeric-only title is treated as a genre id: with tv_genre_id "7" and a genre map
            // of {"7":"News"} the group becomes "News", and an unknown id gives the default group.
            if (title.isEmpty() || title.matches("\\d+")) {
                String genreId = channel.optString("tv_genre_id", channel.optString("category_id", title));
                title = groups.getOrDefault(genreId, "غير مصنف");
            }
            // The command falls back from cmd to url to the id itself; URL-safe Base64 without
            // padding keeps it opaque in item.url, e.g. "abc" becomes "YWJj".
            String command = channel.optString("cmd", channel.optString("url", stableId));
            String token64 = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(command.getBytes(StandardCharsets.UTF_8));
            parsed.add(new Item("live:" + stableId, name, title,
                    "stalkercmd:" + token64, "live",
                    channel.optString("logo", channel.optString("icon", ""))));
            publisher.offer(parsed, null, null);
        }
        // Also thrown when every row lacked an id or repeated one.
        if (parsed.isEmpty()) throw new IOException("قائمة Stalker فارغة أو لا تحتوي على قنوات صالحة");
        return parsed;
    }

    /** Resolves a stored Stalker channel command to a playable stream URL. */
    public static String stalkerStream(Account account, Item item) throws Exception {
        // Only urls built by stalkerCatalog() are accepted; any other item fails before any
        // network call.
        if (item == null || item.url == null || !item.url.startsWith("stalkercmd:"))
            throw new IOException("رابط قناة Stalker غير صالح");
        // Reverses the URL-safe Base64 encoding applied in stalkerCatalog().
        String command = new String(Base64.getUrlDecoder().decode(item.url.substring("stalkercmd:".length())),
                StandardCharsets.UTF_8);
        // Each resolve performs a fresh handshake, and these calls carry no deadline.
        String token = stalkerToken(account);
        Map<String, String> extra = new LinkedHashMap<>();
        extra.put("cmd", command); extra.put("series", "0");
        JSONObject root = stalkerPayload(stalkerCall(account, token, "itv", "create_link", extra));
        // The link is taken from cmd, then url, then data.cmd.
        String link = root.optString("cmd", root.optString("url", ""));
        if (link.isEmpty() && root.optJSONObject("data") != null)
            link = root.optJSONObject("data").optString("cmd", "");
        Matcher matcher = Pattern.compile("https?://[^\\s\"'<>]+", Pattern.CASE_INSENSITIVE).matcher(link);
        if (!matcher.find()) throw new IOException("بوابة Stalker لم تُرجع رابط بث صالحًا");
        String streamUrl = matcher.group().split("\\|", 2)[0].replaceAll("[,;]+$", "");
        // Validation only: the result is discarded, and a disallowed URL throws instead of being
        // returned.
        url(streamUrl);
        return streamUrl;
    }

    /**
     * A 600-character name keeps its first 512 characters, a 100-character rating is cut to the
     * default 64, and a 5,000-character cover becomes "".
     */
    static String catalogValue(String field, String value) {
        // Bounds each catalog field; over-long URLs are dropped rather than truncated.
        int maximum;
        switch (field) {
            case "name", "plot", "description", "cast" -> maximum = 512;
            case "cover", "stream_icon", "thumbnail", "preview_url", "catchup_source",
                 "alternate_urls", "backup_urls", "direct_source" -> {
                return value.length() > 4_096 ? "" : value;
            }
            case "category_name", "genre", "tvg_id", "epg_channel_id", "director" -> maximum = 256;
            case "category_id", "stream_id", "series_id", "language" -> maximum = 128;
            default -> maximum = 64;
        }
        return summary(value, maximum);
    }

    /**
     * Returns null unchanged and keeps short values intact; with maximum 3 and "ab" plus an emoji,
     * the cut would fall inside the emoji's surrogate pair, so only "ab" is kept.
     */
    static String summary(String value, int maximum) {
        if (value == null || value.length() <= maximum) return value;
        // Never split a surrogate pair when turning bounded provider input into a fixed-size summary.
        int index = maximum > 0 && Character.isHighSurrogate(value.charAt(maximum - 1))
                && Character.isLowSurrogate(value.charAt(maximum)) ? maximum - 1 : maximum;
        return value.substring(0, index);
    }

    /**
     * Streams a JSON array of objects and hands each row, reduced to the given fields, to the consumer.
     */
    private static void fetchRows(
            String address, Cancellation cancellation, Progress progress,
            Set<String> fields, JsonRow consumer) throws Exception {
        // Shares fetch()'s redirect and size rules but decodes the body as a stream, so a large
        // array is never held as one string.
        URI target = url(address);
        // Counts every array element, skipped non-objects included, so the 100,001st element
        // aborts the load.
        int count = 0;
        for (int redirects = 0; redirects < 6; redirects++) {
            cancellation.check();
            HttpURLConnection connection = (HttpURLConnection) target.toURL().openConnection();
            connection.setConnectTimeout(12_000); connection.setReadTimeout(30_000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "RALREVIO/1.0");
            // A gzip body is decompressed in responseBody().
            connection.setRequestProperty("Accept-Encoding", "gzip");
            cancellation.attach(connection);
            try {
                int code = connection.getResponseCode();
                if (code >= 300 && code < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("تحويل غير صالح من السيرفر");
                    target = url(target.resolve(location).toString());
                    continue;
                }
                if (code < 200 || code >= 300) throw new IOException("رفض السيرفر الطلب (HTTP " + code + ")");
                long length = connection.getContentLengthLong();
                if (length > 31_457_280L) throw new IOException("حجم القائمة أكبر من 30 ميغابايت");
                try (CatalogInput input = new CatalogInput(responseBody(connection, cancellation), cancellation,
                             progress, decodedLength(connection, length));
                     JsonReader reader = new JsonReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                    // The body must be a top-level JSON array; an object, such as an error reply,
                    // makes beginArray throw.
                    reader.beginArray();
                    while (reader.hasNext()) {
                        cancellation.check();
                        if (++count > 100_000) throw new IOException("عدد عناصر القائمة أكبر من الحد المدعوم");
                        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                            reader.skipValue();
                            continue;
                        }
                        JSONObject row = new JSONObject();
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String name = reader.nextName();
                            // Unlisted fields are skipped without building a value.
                            if (!fields.contains(name)) {
                                reader.skipValue();
                                continue;
                            }
                            JsonToken token = reader.peek();
                            // JSON nulls are not stored, so later optString fallbacks apply
                            // instead of the text "null".
                            if (token == JsonToken.NULL) {
                                reader.nextNull();
                            } else if (token == JsonToken.STRING || token == JsonToken.NUMBER) {
                                // Numbers are read as text, so stream_id 42 is stored as "42", and
                                // every value passes through catalogValue's cap.
                                row.put(name, catalogValue(name, reader.nextString()));
                            } else if (token == JsonToken.BOOLEAN) {
                                row.put(name, reader.nextBoolean());
                            } else if (
                                    token == JsonToken.BEGIN_ARRAY
                                            && ("alternate_urls".equals(name) || "backup_urls".equals(name))) {
                                // Keep at most 32 non-empty backup URLs.
                                JSONArray array = new JSONArray();
                                reader.beginArray();
                                while (reader.hasNext()) {
                                    // Extra elements, non-strings and values that catalogValue
                                    // emptied for being too long are consumed but not kept, so the
                                    // reader stays aligned.
                                    if (array.length() < 32 && reader.peek() == JsonToken.STRING) {
                                        String value = catalogValue(name, reader.nextString());
                                        if (!value.isEmpty()) array.put(value);
                                    } else {
                                        reader.skipValue();
                                    }
                                }
                                reader.endArray();
                                row.put(name, array);
                            } else {
                                // Values of an unexpected type are skipped.
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                        // The consumer may throw, which ends the load and closes the connection
                        // through the finally block.
                        consumer.accept(row);
                    }
                    reader.endArray();
                    // Any content after the closing bracket fails the whole load.
                    if (reader.peek() != JsonToken.END_DOCUMENT) {
                        throw new IOException("بيانات إضافية بعد القائمة");
                    }
                }
                return;
            } finally {
                closeConnection(connection, cancellation);
            }
        }
        throw new IOException("تحويلات كثيرة من السيرفر");
    }

    public static List<Item> catalog(Account a, String kind) throws Exception {
        return catalog(a, kind, new Cancellation(), null);
    }

    public static List<Item> catalog(
            Account a, String kind, Cancellation cancellation, Progress progress) throws Exception {
        return catalog(a, kind, cancellation, progress, null);
    }

    public static List<Item> catalog(
            Account a, String kind, Cancellation cancellation, Progress progress,
            CatalogBatch catalogBatch) throws Exception {
        // Bound the whole catalog load unless the caller already set a deadline.
        cancellation.ensureTimeoutMillis(20_000L);
        try {
            cancellation.check();
            // Only live channels are loaded in stalker mode; other kinds throw before any request.
            if ("stalker".equals(a.mode)) {
            if (!"live".equals(kind))
                throw new IOException(
                        "هذه البوابة متصلة؛ دعم الأفلام والمسلسلات يعتمد على واجهة Stalker الخاصة بالمزود، والمتاح هنا القنوات المباشرة فقط");
            List<Item> channels = stalkerCatalog(a, cancellation, catalogBatch);
            cancellation.check();
            return channels;
        }
        // Any kind other than "live" or "movie" is treated as series.
        String type = kind.equals("live") ? "live" : kind.equals("movie") ? "vod" : "series";
        // Category names are optional; fetch them in parallel under a short separate deadline.
        Cancellation categoryCancellation = new Cancellation()
                .withTimeoutMillis(Math.min(1_500, cancellation.remainingMillis()));
        // The category task runs on the CATEGORIES pool with its own cancellation, so a slow
        // category endpoint cannot use up the main deadline; kind "movie" requests
        // "get_vod_categories".
        Future<Map<String, String>> categoryFuture = CATEGORIES.submit(() -> {
            Map<String, String> names = new HashMap<>();
            fetchRows(endpoint(a, "get_" + type + "_categories", null), categoryCancellation, null,
                    Collections.unmodifiableSet(new HashSet<>(Arrays.asList("category_id", "category_name"))),
                    row -> names.put(row.optString("category_id"), row.optString("category_name")));
            return names;
        });
        try {
        // Series rows get no stream URL, so no prefix is built for them.
        String prefix = "";
        if (!kind.equals("series")) {
            // Build the stream URL prefix once for all rows.
            URI base = url(a.server);
            String path = base.getRawPath().replaceAll("/+$", "");
            // The kind itself is the path segment, so a movie prefix is base/movie/user/pass/ and
            // catalogRow() appends id.ext.
            prefix = base.getScheme() + "://" + base.getRawAuthority() + path + "/" + kind + "/" +
                    encode(a.user) + "/" + encode(a.password) + "/";
        }
        // These collections are filled row by row by the CatalogRow consumer and read back below
        // once fetchRows() returns.
        List<Item> items = new ArrayList<>();
        Set<String> seenProviderIds = new HashSet<>();
        final Map<String, String> categories = new HashMap<>();
        BatchPublisher publisher = new BatchPublisher(catalogBatch);
        // The actions requested are get_live_streams, get_vod_streams or get_series.
        fetchRows(endpoint(a, "get_" + type + (kind.equals("series") ? "" : "_streams"), null),
                cancellation, progress,
                CATALOG_FIELDS, new CatalogRow(kind, seenProviderIds, categories, prefix, a, items, catalogBatch, publisher, categoryFuture));
        Map<String, String> names = Collections.emptyMap();
        try {
            // The wait is bounded by 1.5 s or the time left on the main deadline, whichever is
            // shorter; with 400 ms left it waits at most 400 ms.
            names = categoryFuture.get(Math.min(1_500, cancellation.remainingMillis()), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("تم إلغاء تحميل القائمة");
        } catch (ExecutionException | TimeoutException e) {
            // Category names are optional.
        }
        cancellation.check();
        // Each group still holds a category id: "12" with names {"12":"Sports"} becomes "Sports",
        // otherwise the row's own category_name, otherwise the default group.
        for (Item item : items) {
            item.group = names.getOrDefault(
                    item.group, categories.getOrDefault(item.group, "غير مصنف"));
        }
        return items;
        } finally {
            // Cancelling stops the category watchdog and aborts its connection; cancel(true)
            // interrupts the task if it is still running.
            categoryCancellation.cancel();
            categoryFuture.cancel(true);
        }
        } finally {
            // Stop the watchdog scheduled above.
            cancellation.finishTimeout();
        }
    }

    /**
     * Handles one row of Core.catalog's stream list. CatalogRow carries the state of that load:
     * the kind, the ids seen, the row-provided category names, the stream URL prefix and so on.
     */
    static void catalogRow(String kind, Set<String> seenProviderIds, Map<String, String> categories, String urlPrefix,
            Account a, List<Item> items, CatalogBatch catalogBatch, BatchPublisher publisher,
            Future<Map<String, String>> categoryFuture, JSONObject row) throws Exception {
        // Rows are keyed by series_id for series and by stream_id otherwise; rows without an id or
        // with a repeated id are ignored, so the first one wins.
        String providerId = row.optString(kind.equals("series") ? "series_id" : "stream_id");
        if (providerId.isEmpty() || !seenProviderIds.add(providerId)) return;
        String categoryId = row.optString("category_id");
        // Only rows that carry category_name record it, and a later row with the same category id
        // overwrites the name.
        if (row.has("category_name")) categories.put(categoryId, row.optString("category_name"));
        // Live streams use "ts" or "m3u8"; other kinds take container_extension, defaulting to
        // "mp4".
        String ext = kind.equals("live")
                ? liveExtension(row.optString("container_extension", ""))
                : row.optString("container_extension", "mp4");
        // The group holds the category id until catalog() rewrites it after all rows are in.
        Item item = new Item(
                kind + ":" + providerId,
                row.optString("name", "بدون عنوان"),
                categoryId,
                kind.equals("series") ? null : urlPrefix + encode(providerId) + "." + encode(ext),
                kind,
                row.optString("stream_icon", row.optString("cover", "")));
        item.plot = row.optString("plot", row.optString("description", ""));
        item.year = row.optString("year", row.optString("releaseDate", ""));
        item.cast = row.optString("cast", row.optString("director", ""));
        item.rating = row.optString("rating", " ").trim();
        item.duration = row.optString("duration", " ").trim();
        // Falls back from added to last_modified, then to "0".
        item.added = row.optString("added", row.optString("last_modified", "0"));
        enrich(item, row);
        // The computed list starts with the other live format's URL in player_api modes, followed
        // by the row's own alternates, capped at 32.
        if (kind.equals("live")) {
            List<String> computedAlternatives = liveAlternatives(a, item);
            // liveAlternatives() already includes the row's own alternatives.
            item.alternateUrls.clear();
            item.alternateUrls.addAll(computedAlternatives);
        }
        items.add(item);
        // Category names reach the snapshot only if the category task has already finished.
        if (catalogBatch != null) publisher.offer(items, readyCategoryNames(categoryFuture), categories);
    }

    /**
     * Never blocks: returns an empty map while the task is running or if it failed.
     */
    private static Map<String, String> readyCategoryNames(Future<Map<String, String>> categoryFuture) {
        if (!categoryFuture.isDone()) return Collections.emptyMap();
        try {
            return categoryFuture.get();
        } catch (Exception ignored) {
            return Collections.emptyMap();
        }
    }

    /**
     * Builds a separate item so snapshots share no mutable state with the load; prepared and
     * scopedKey are not copied and stay null.
     */
    private static Item copyCatalogItem(Item source) {
        Item copy = new Item(source.id, source.name, source.group, source.url, source.kind, source.logo);
        copy.plot = source.plot;
        copy.year = source.year;
        copy.cast = source.cast;
        copy.rating = source.rating;
        copy.duration = source.duration;
        copy.added = source.added;
        copy.genre = source.genre;
        copy.language = source.language;
        copy.director = source.director;
        copy.epgId = source.epgId;
        copy.previewUrl = source.previewUrl;
        copy.catchupSource = source.catchupSource;
        copy.epgUrl = source.epgUrl;
        copy.catchupDays = source.catchupDays;
        copy.season = source.season;
        copy.episode = source.episode;
        copy.durationSeconds = source.durationSeconds;
        copy.alternateUrls.addAll(source.alternateUrls);
        return copy;
    }

    public static String decodeMaybe(String value) { return EpgProgram.decodeText(value); }

    public static String epg(Account account, Item item) throws Exception {
        // Programmes are shown in the order EpgStore.fetch returns them.
        List<EpgProgram> programs = EpgStore.fetch(account, item);
        if (programs.isEmpty()) return "لا توجد بيانات EPG لهذه القناة من المزود";
        StringBuilder out = new StringBuilder();
        long now = System.currentTimeMillis(); int count = 0;
        // Shows at most the first two programmes that have not ended yet.
        for (EpgProgram program : programs) {
            if (program.endMs <= now) continue;
            // count reaches 3 on the third programme that has not ended, which stops the loop.
            if (++count > 2) break;
            if (out.length() > 0) out.append("\n\n");
            // The label is chosen by program.current(now), and start and end times are formatted
            // by EpgStore.formatTime.
            out.append(program.current(now) ? "البرنامج الحالي: " : "التالي: ")
                    .append(program.title).append("\n")
                    .append(EpgStore.formatTime(program.startMs)).append(" – ").append(EpgStore.formatTime(program.endMs));
            // Descriptions are cut to their first 280 characters.
            if (!program.description.isEmpty()) out.append("\n")
                    .append(program.description.substring(0, Math.min(280, program.description.length())));
        }
        // When every programme has already ended, a fixed message is returned instead of an empty
        // string.
        return out.length() == 0 ? "لا توجد برامج حالية أو قادمة لدى المزود" : out.toString();
    }

    /**
     * Returns 0 for null, unparsable or negative input; "1:02:03" gives ((1·60)+2)·60+3 = 3723,
     * and "90.7" gives 90.
     */
    public static long durationSeconds(String raw) {
        if (raw == null) return 0L;
        try {
            String value = raw.trim();
            if (value.contains(":")) {
                long total = 0;
                // Each colon-separated part shifts the total by one base-60 place, so "01:30" is
                // 90.
                for (String part : value.split(":")) total = total * 60 + Long.parseLong(part);
                return Math.max(0L, total);
            }
            return Math.max(0L, (long) Double.parseDouble(value));
        } catch (Exception ignored) { return 0L; }
    }

    /**
     * A field is replaced only when the row has that key; otherwise the item keeps its current
     * value.
     */
    public static void enrich(Item item, JSONObject row) {
        item.genre = row.optString("genre", item.genre);
        item.language = row.optString("language", item.language);
        item.director = row.optString("director", item.director);
        // epg_channel_id takes precedence over tvg_id, and preview_url over thumbnail.
        item.epgId = row.optString("epg_channel_id", row.optString("tvg_id", item.epgId));
        item.previewUrl = row.optString("preview_url", row.optString("thumbnail", item.previewUrl));
        // Keeps the larger value, so a duration already known is never shortened; the source is
        // duration_secs, else the duration text, else item.duration.
        item.durationSeconds = Math.max(item.durationSeconds,
                durationSeconds(row.optString("duration_secs", row.optString("duration", item.duration))));
        // Catch-up days are set only when tv_archive is positive; otherwise the current value
        // stays.
        if (row.optInt("tv_archive", 0) > 0)
            item.catchupDays = Math.max(0, row.optInt("tv_archive_duration", 0));
        item.catchupSource = row.optString("catchup_source", item.catchupSource);
        // Both list keys are merged through addAlternative(), followed by direct_source.
        for (String key : new String[]{"alternate_urls", "backup_urls"}) {
            JSONArray values = row.optJSONArray(key);
            if (values == null) continue;
            for (int i = 0; i < values.length(); i++) addAlternative(item, values.optString(i));
        }
        addAlternative(item, row.optString("direct_source", ""));
    }

    /**
     * Skips null, empty, the primary url and exact duplicates; the candidate is validated and
     * stored in its normalized form, and invalid ones are dropped silently.
     */
    static void addAlternative(Item item, String candidate) {
        if (candidate == null || candidate.isEmpty() || candidate.equals(item.url)
                || item.alternateUrls.contains(candidate)) return;
        try {
            item.alternateUrls.add(url(candidate).toString());
        } catch (Exception ignored) {
        }
    }

    /**
     * Only "ts", after trimming and ignoring case, is kept; any other container, including empty,
     * gives "m3u8".
     */
    private static String liveExtension(String container) {
        String value = container == null ? "" : container.trim().toLowerCase(Locale.ROOT);
        return value.equals("ts") ? "ts" : "m3u8";
    }

    /**
     * The insertion-ordered set puts the sibling format first and removes duplicates; the result
     * is read-only.
     */
    public static List<String> liveAlternatives(Account account, Item item) {
        if (item == null) return Collections.emptyList();
        LinkedHashSet<String> result = new LinkedHashSet<>();
        // A sibling URL is added only for live items with a "live:" id in the "provider" or
        // "xtream" modes.
        if (account != null && "live".equals(item.kind)
                && ("provider".equals(account.mode) || "xtream".equals(account.mode))
                && item.id != null && item.id.startsWith("live:")) {
            try {
                String id = item.id.substring("live:".length());
                if (!id.isEmpty()) {
                    String hls = stream(account, "live", id, "m3u8");
                    String ts = stream(account, "live", id, "ts");
                    // If item.url matches neither the m3u8 nor the ts form, no sibling is added.
                    if (hls.equals(item.url)) result.add(ts);
                    else if (ts.equals(item.url)) result.add(hls);
                }
            } catch (Exception ignored) {
            }
        }
        // Existing alternates are revalidated; the 32-entry cap counts the sibling too.
        for (String candidate : item.alternateUrls) {
            if (result.size() >= 32) break;
            if (candidate == null || candidate.isEmpty() || candidate.equals(item.url)) continue;
            try {
                result.add(url(candidate).toString());
            } catch (Exception ignored) {
            }
        }
        return Collections.unmodifiableList(new ArrayList<>(result));
    }

    public static String vodDetails(Account a, Item item) throws Exception {
        // Everything after the first colon is the provider id, so "movie:123" becomes "123"; an id
        // without a colon is used as is.
        String id = item.id.contains(":") ? item.id.substring(item.id.indexOf(':') + 1) : item.id;
        JSONObject info = new JSONObject(fetch(endpoint(a, "get_vod_info", "&vod_id=" + encode(id)))).optJSONObject("info");
        if (info == null) return "لا توجد تفاصيل إضافية";
        // enrich() runs first, then the info's own fields override, with releasedate filling year.
        enrich(item, info); item.plot = info.optString("plot", item.plot);
        item.cast = info.optString("cast", item.cast); item.year = info.optString("releasedate", item.year);
        item.rating = info.optString("rating", item.rating); item.duration = info.optString("duration", item.duration);
        StringBuilder out = new StringBuilder();
        for (String[] row : new String[][]{{"plot","القصة"},{"releasedate","سنة/تاريخ الإصدار"},{"genre","النوع"},{"cast","الممثلون"},{"director","المخرج"},{"rating","التقييم"},{"duration","المدة"}}) {
            String value = info.optString(row[0], "");
            // Empty values and the literal "null" are skipped.
            if (!value.isEmpty() && !value.equals("null")) out.append(row[1]).append(": ").append(value).append("\n\n");
        }
        return out.length() == 0 ? "لا توجد تفاصيل إضافية" : out.toString().trim();
    }

    public static List<Item> episodes(Account a, Item series) throws Exception {
        String id = series.id.contains(":") ? series.id.substring(series.id.indexOf(':') + 1) : series.id;
        // The response must be a JSON object, and the request carries no deadline.
        JSONObject response = new JSONObject(fetch(endpoint(a, "get_series_info", "&series_id=" + encode(id))));
        return episodesFromInfo(a, series, response);
    }

    public static List<Item> episodesFromInfo(
            Account account, Item series, JSONObject response) throws Exception {
        // A response without an "episodes" object yields an empty list.
        JSONObject bySeason = response.optJSONObject("episodes"); List<Item> result = new ArrayList<>();
        if (bySeason == null) return result;
        Set<String> ids = new HashSet<>(); List<String> seasons = new ArrayList<>();
        bySeason.keys().forEachRemaining(seasons::add);
        // Season keys sort numerically, so "10" comes after "2", and non-numeric keys go last.
        Collections.sort(seasons, (l, r) -> Integer.compare(number(l), number(r)));
        for (String season : seasons) {
            JSONArray rows = bySeason.optJSONArray(season); if (rows == null) continue;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i); if (row == null) continue;
                // Episode ids are deduplicated across all seasons, and the first occurrence wins.
                String episodeId = row.optString("id"); if (episodeId.isEmpty() || !ids.add(episodeId)) continue;
                // The title falls back to a label built from episode_num, and the URL comes from
                // stream() with kind "series".
                Item episode = new Item("episode:" + episodeId,
                        row.optString("title", "حلقة " + row.optString("episode_num")),
                        "الموسم " + season, stream(account, "series", episodeId, row.optString("container_extension", "mp4")),
                        "episode", series.logo);
                // season comes from the row, else from the key; episode comes from episode_num,
                // else from the 1-based position in the season.
                episode.season = row.optInt("season", number(season)); episode.episode = row.optInt("episode_num", i + 1);
                episode.genre = series.genre; episode.language = series.language; episode.director = series.director;
                episode.cast = series.cast; JSONObject info = row.optJSONObject("info");
                // When info exists, plot, rating and duration default to "" rather than the
                // series' values, and the logo prefers movie_image.
                if (info != null) { enrich(episode, info); episode.plot = info.optString("plot", ""); episode.rating = info.optString("rating", ""); episode.duration = info.optString("duration", ""); episode.logo = info.optString("movie_image", episode.logo); }
                result.add(episode);
            }
        }
        // Collections.sort is stable, so episodes with the same season and number keep their
        // insertion order.
        Collections.sort(result, (left, right) -> {
            int s = Integer.compare(left.season, right.season); return s == 0 ? Integer.compare(left.episode, right.episode) : s;
        });
        return result;
    }

    /**
     * Unparsable text maps to Integer.MAX_VALUE so it sorts after every number.
     */
    static int number(String value) { try { return Integer.parseInt(value); } catch (Exception e) { return Integer.MAX_VALUE; } }

    /**
     * expected is -1 when the total is unknown, as for gzip bodies and files; callbacks come about
     * every 128 KiB and once at the end.
     */
    public interface Progress {
        void onProgress(long received, long expected);
    }

    /** Cooperative cancellation and deadline shared by the HTTP reads of one load. */
    public static final class Cancellation {
        /**
         * Open connections to abort on timeout or cancel; this set is also the lock that guards
         * every timeout field below.
         */
        private final Set<HttpURLConnection> connections = new HashSet<>();
        /**
         * Both flags are volatile so check() can read them without the lock.
         */
        private volatile boolean cancelled;
        private volatile boolean timedOut;
        // Absolute System.nanoTime() deadline; 0 means none.
        private volatile long deadlineNanos;
        /**
         * Each new schedule, finish or cancel increments this number, so a watchdog queued earlier
         * sees a mismatch and does nothing.
         */
        private long timeoutGeneration;
        /**
         * Never reset, so allowBackgroundCompletion() takes effect at most once for the object's
         * lifetime.
         */
        private boolean backgroundExtended;
        private ScheduledFuture<?> timeout;

        /**
         * Can only shorten an existing deadline: with 5 s left, 20,000 keeps 5 s while 1,000 moves
         * it to 1 s.
         */
        public Cancellation withTimeoutMillis(long timeoutMillis) {
            return scheduleTimeout(timeoutMillis, false);
        }

        /** Replaces an existing deadline once so a load can finish in the background. */
        public Cancellation allowBackgroundCompletion(long timeoutMillis) {
            return scheduleTimeout(timeoutMillis, true);
        }

        /**
         * Zero or negative input throws; remainingMillis() never returns less than 1, so callers
         * may pass it straight in.
         */
        private Cancellation scheduleTimeout(long timeoutMillis, boolean backgroundExtension) {
            if (timeoutMillis <= 0) {
                throw new IllegalArgumentException("timeout");
            }
            // Timeouts are capped at 300,000 ms, so a request for ten minutes gets five.
            long timeoutNanos = TimeUnit.MILLISECONDS.toNanos(Math.min(timeoutMillis, 300_000L));
            synchronized (connections) {
                // Once cancelled or timed out, further schedules are ignored.
                if (cancelled || timedOut) return this;
                // A deadline that has already passed is recorded as a timeout rather than
                // replaced.
                if (deadlineNanos != 0L && System.nanoTime() >= deadlineNanos) {
                    timedOut = true;
                    return this;
                }
                // A background extension needs an existing deadline and applies only the first
                // time.
                if (backgroundExtension
                        && (backgroundExtended || deadlineNanos == 0L)) {
                    return this;
                }
                long nextDeadlineNanos = System.nanoTime() + timeoutNanos;
                // The shorten-only rule: a normal schedule that would end later than the current
                // deadline is ignored.
                if (!backgroundExtension && deadlineNanos != 0L && deadlineNanos <= nextDeadlineNanos) {
                    return this;
                }
                if (backgroundExtension) backgroundExtended = true;
                deadlineNanos = nextDeadlineNanos;
                // Replace, rather than add to, the scheduled callback.
                if (timeout != null) timeout.cancel(false);
                long generation = ++timeoutGeneration;
                // The watchdog sets timedOut under the lock and then aborts outside it, so the
                // lock is never held during disconnects.
                timeout = DEADLINES.schedule(() -> {
                    synchronized (connections) {
                        // Stale, cleared or already-settled deadlines do nothing.
                        if (generation != timeoutGeneration || deadlineNanos == 0L
                                || cancelled || timedOut) return;
                        timedOut = true;
                    }
                    abortConnections();
                }, timeoutNanos, TimeUnit.NANOSECONDS);
            }
            return this;
        }

        /**
         * Stays true after finishTimeout() if the deadline had passed, because timedOut remains
         * set.
         */
        private boolean hasDeadline() {
            return deadlineNanos != 0L || timedOut;
        }

        /**
         * A deadline the caller already set is kept; this reads the volatile field without the
         * lock.
         */
        private void ensureTimeoutMillis(long timeoutMillis) {
            if (deadlineNanos == 0L) withTimeoutMillis(timeoutMillis);
        }

        /**
         * Called when a load ends, so a later load on the same object can set a fresh deadline
         * through ensureTimeoutMillis().
         */
        private void finishTimeout() {
            synchronized (connections) {
                // Record a deadline that has already passed.
                if (deadlineNanos != 0L && System.nanoTime() >= deadlineNanos) {
                    timedOut = true;
                }
                ++timeoutGeneration;
                // Stop the pending watchdog and clear the deadline.
                if (timeout != null) timeout.cancel(false);
                timeout = null;
                deadlineNanos = 0L;
            }
        }

        /**
         * Takes a snapshot and clears the set under the lock, then disconnects outside it; a later
         * detach() of those connections finds nothing to remove.
         */
        private void abortConnections() {
            List<HttpURLConnection> open;
            synchronized (connections) {
                open = new ArrayList<>(connections);
                connections.clear();
            }
            for (HttpURLConnection connection : open) {
                // Disconnect off the shared deadline thread.
                CONNECTION_CLOSERS.execute(connection::disconnect);
            }
        }

        /**
         * The flag is set before taking the lock, so any concurrent check() already sees the
         * cancellation.
         */
        public void cancel() {
            cancelled = true;
            synchronized (connections) {
                ++timeoutGeneration; // Invalidate any queued watchdog.
                if (timeout != null) timeout.cancel(false);
                timeout = null;
            }
            abortConnections();
        }

        /**
         * An interrupted thread counts as cancelled even if cancel() was never called.
         */
        public boolean isCancelled() { return cancelled || Thread.currentThread().isInterrupted(); }
        /**
         * Also true once the deadline has passed, even before the watchdog has run.
         */
        public boolean isTimedOut() {
            long deadline = deadlineNanos;
            return timedOut || deadline != 0L && System.nanoTime() >= deadline;
        }

        /**
         * Rounds up and never returns below 1: with 0.5 ms left, 0 + 1 gives 1; with no deadline
         * it returns Integer.MAX_VALUE.
         */
        private int remainingMillis() {
            long deadline = deadlineNanos;
            if (deadline == 0L) return Integer.MAX_VALUE;
            return (int) Math.max(1L, Math.min(
                    Integer.MAX_VALUE,
                    TimeUnit.NANOSECONDS.toMillis(Math.max(0L, deadline - System.nanoTime())) + 1L));
        }

        /**
         * Cancellation is reported before timeout; SocketTimeoutException extends
         * InterruptedIOException, so one catch handles both.
         */
        void check() throws InterruptedIOException {
            if (isCancelled()) throw new InterruptedIOException("تم إلغاء تحميل القائمة");
            if (isTimedOut()) throw new SocketTimeoutException(
                    "انتهت مهلة تحميل القائمة؛ العناصر التي وصلت تظل متاحة");
        }

        /**
         * Checking under the lock means a connection is either added before the watchdog snapshots
         * the set, or rejected once the flag is set.
         */
        void attach(HttpURLConnection connection) throws InterruptedIOException {
            synchronized (connections) {
                check();
                applyRemainingTimeout(connection);
                connections.add(connection);
            }
        }

        private void applyRemainingTimeout(HttpURLConnection connection) {
            // With 4,000 ms left, a 12,000 ms connect timeout becomes 4,000 and a 30,000 ms read
            // timeout becomes 4,000; with 60,000 ms left, reads get 15,000. A value of 0 means no
            // limit, so it is replaced by the time left.
            int remaining = remainingMillis();
            if (remaining == Integer.MAX_VALUE) return;
            // Socket timeouts never exceed the remaining deadline; reads are capped at 15 s.
            connection.setConnectTimeout(Math.min(
                    connection.getConnectTimeout() == 0 ? remaining : connection.getConnectTimeout(),
                    remaining));
            connection.setReadTimeout(Math.min(15_000, Math.min(
                    connection.getReadTimeout() == 0 ? remaining : connection.getReadTimeout(),
                    remaining)));
        }

        void detach(HttpURLConnection connection) {
            synchronized (connections) { connections.remove(connection); }
        }
    }
    /** Receives an unmodifiable copy of the items loaded so far. */
    public interface CatalogBatch {
        void onItems(List<Item> items);
    }

    /**
     * Snapshots go out at 128, 512, 2,048, 8,192 and 32,768 items, at most five in all; later
     * offers return at once.
     */
    static final class BatchPublisher {
        private final CatalogBatch callback;
        private int threshold = 128;
        private int delivered;

        BatchPublisher(CatalogBatch callback) { this.callback = callback; }

        void offer(
                List<Item> items, Map<String, String> resolvedGroups,
                Map<String, String> rawGroups) {
            // With no callback, fewer items than the threshold, or five batches already delivered,
            // nothing is copied.
            if (callback == null || items.size() < threshold || delivered >= 5) return;
            // Each copy gets the category names known so far.
            List<Item> copy = new ArrayList<>(items.size());
            // Every snapshot copies each item. Later changes to the items list or its items, such
            // as the final group rewrite in catalog(), do not reach the callback.
            for (Item item : items) {
                Item candidate = copyCatalogItem(item);
                // When resolved names are supplied, rawGroups must be non-null too; catalogRow()
                // passes both, while M3U and portal loads pass null and keep each group as it is.
                if (resolvedGroups != null) {
                    candidate.group = resolvedGroups.getOrDefault(
                            item.group,
                            rawGroups.getOrDefault(item.group, "غير مصنف"));
                }
                copy.add(candidate);
            }
            callback.onItems(Collections.unmodifiableList(copy));
            ++delivered;
            // The threshold quadruples until it passes 25,000; after 32,768 it becomes
            // Integer.MAX_VALUE.
            threshold = threshold > 25_000 ? Integer.MAX_VALUE : threshold * 4;
        }
    }

    /** Caches the hash of an item's id for one scope. */
    private static final class ItemKey {
        final String scope;
        final String id;
        final String value;

        ItemKey(String scope, String id) {
            this.scope = scope;
            this.id = id;
            value = hash(scope + "|" + id);
        }

        /**
         * Null-tolerant comparison, so a null scope or id still matches a key created with the
         * same null.
         */
        boolean matches(String candidateScope, String candidateId) {
            return Objects.equals(scope, candidateScope) && Objects.equals(id, candidateId);
        }
    }

    /** Enumerates only application JSON fields that Item construction consumes. */
    private static final Set<String> CATALOG_FIELDS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    "stream_id", "series_id", "name", "category_id", "category_name",
                    "container_extension", "stream_icon", "cover", "plot", "description",
                    "year", "releaseDate", "cast", "director", "rating", "duration",
                    "added", "last_modified", "genre", "language", "epg_channel_id", "tvg_id",
                    "preview_url", "thumbnail", "duration_secs", "tv_archive",
                    "tv_archive_duration", "catchup_source", "alternate_urls", "backup_urls",
                    "direct_source")));

    /**
     * Any exception thrown here leaves fetchRows(), ending the load and closing its connection.
     */
    interface JsonRow {
        void accept(JSONObject row) throws Exception;
    }

    /**
     * feed holds the raw url-tvg value, up to 4,096 characters, possibly several comma-separated
     * URLs.
     */
    private static final class Playlist {
        final List<Item> items;
        final String feed;
        Playlist(List<Item> items, String feed) {
            this.items = items;
            this.feed = feed;
        }
    }

    /** Counts decoded bytes, enforces the 30 MiB limit and checks cancellation on every read. */
    private static final class CatalogInput extends FilterInputStream {
        private final Cancellation cancellation;
        private final Progress progress;
        private final long expected;
        private long count;
        private long reported;

        CatalogInput(InputStream input, Cancellation cancellation, Progress progress, long expected) {
            super(input);
            this.cancellation = cancellation;
            this.progress = progress;
            this.expected = expected;
        }

        /**
         * A negative count marks end of stream and only reports final progress; otherwise the
         * count grows, passing 31,457,280 bytes throws, and progress fires after each further
         * 131,072 bytes.
         */
        private void received(int bytes) throws IOException {
            cancellation.check();
            if (bytes < 0) {
                if (progress != null) progress.onProgress(count, expected);
                return;
            }
            count += bytes;
            if (count > 31_457_280L) throw new IOException("حجم القائمة أكبر من 30 ميغابايت");
            if (progress != null && count - reported >= 131_072L) {
                reported = count;
                progress.onProgress(count, expected);
            }
        }

        /**
         * A single-byte read counts as one byte, or as end of stream when it returns -1.
         */
        @Override public int read() throws IOException {
            cancellation.check();
            int value = super.read();
            received(value < 0 ? -1 : 1);
            return value;
        }

        /**
         * Cancellation is checked before the read and again in received(), so a read that blocked
         * through a cancel still fails once it returns.
         */
        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            cancellation.check();
            int read = super.read(buffer, offset, length);
            received(read);
            return read;
        }
    }

    /**
     * A plain socket read does not react to the watchdog, so a producer thread reads the source
     * into a bounded queue while read() waits in 100 ms steps, rechecking the Cancellation between
     * steps.
     */
    private static final class DeadlineBody extends InputStream {
        private final InputStream source;
        private final Cancellation cancellation;
        /**
         * Eight chunks of up to 8 KiB cap the read-ahead at 64 KiB.
         */
        private final ArrayBlockingQueue<byte[]> chunks = new ArrayBlockingQueue<>(8);
        private final Future<?> producer;
        private volatile boolean finished;
        private volatile boolean stopped;
        /**
         * Recorded only while the stream is still open and reported after the queued chunks have
         * been drained.
         */
        private volatile IOException failure;
        /**
         * current and at are used only by the reading thread.
         */
        private byte[] current;
        private int at;

        DeadlineBody(InputStream source, Cancellation cancellation) {
            this.source = source;
            this.cancellation = cancellation;
            // The producer starts in the constructor, so reading begins before the first read()
            // call.
            producer = BODY_READERS.submit(this::produce);
        }

        private void produce() {
            try {
                byte[] buffer = new byte[8_192];
                while (!stopped) {
                    cancellation.check();
                    int read = source.read(buffer);
                    if (read < 0) break;
                    // A zero-byte read queues nothing.
                    if (read == 0) continue;

                    // Copied because the buffer is reused for the next read.
                    byte[] chunk = Arrays.copyOf(buffer, read);
                    while (!stopped) {
                        // The timed offer rechecks stopped and the Cancellation every 100 ms while
                        // the reader lags behind.
                        if (chunks.offer(chunk, 100, TimeUnit.MILLISECONDS)) break;
                        cancellation.check();
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt caused by close() is ignored; any other interrupt becomes a
                // cancellation failure.
                Thread.currentThread().interrupt();
                if (!stopped) {
                    failure = new InterruptedIOException("تم إلغاء تحميل القائمة");
                }
            } catch (IOException e) {
                if (!stopped) failure = e;
            } catch (RuntimeException e) {
                if (!stopped) failure = new IOException("تعذر قراءة استجابة المصدر", e);
            } finally {
                // Set in finally, so the end is signalled even after a failure, and only after the
                // last chunk was queued.
                finished = true;
                // Close the source off this thread.
                CONNECTION_CLOSERS.execute(() -> {
                    try { source.close(); } catch (IOException ignored) {}
                });
            }
        }

        /**
         * Routed through the array read so both paths share the queue logic.
         */
        @Override public int read() throws IOException {
            byte[] one = new byte[1];
            int bytes = read(one, 0, 1);
            return bytes < 0 ? -1 : one[0] & 0xff;
        }

        @Override public int read(byte[] output, int offset, int requested)
                throws IOException {
            if (output == null) throw new NullPointerException();
            // Written as offset > length - requested so large values cannot overflow int the way
            // offset + requested could.
            if (offset < 0 || requested < 0 || offset > output.length - requested) {
                throw new IndexOutOfBoundsException();
            }
            if (requested == 0) return 0;

            while (true) {
                cancellation.check();
                // Reads after close() fail rather than reporting end of stream.
                if (stopped) {
                    throw new IOException("انتهت قراءة الاستجابة");
                }
                // Returns whatever the current chunk still holds, which may be fewer bytes than
                // requested.
                if (current != null && at < current.length) {
                    int copied = Math.min(requested, current.length - at);
                    System.arraycopy(current, at, output, offset, copied);
                    at += copied;
                    return copied;
                }

                // A non-blocking poll first, so queued data is returned without waiting.
                current = chunks.poll();
                at = 0;
                if (current != null) continue;
                // The producer queues its last chunk before it sets finished, so the end counts
                // only once the queue is empty too.
                if (finished && chunks.isEmpty()) {
                    if (failure != null) throw failure;
                    return -1;
                }
                try {
                    // The timed wait lets the loop rerun check() at least every 100 ms while the
                    // producer is blocked.
                    current = chunks.poll(100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("تم إلغاء تحميل القائمة");
                }
            }
        }

        /**
         * Idempotent; clearing the queue drops buffered chunks and lets a blocked offer return so
         * the producer sees stopped, cancel(true) interrupts it, and the source is closed on a
         * closer thread.
         */
        @Override public void close() {
            if (stopped) return;
            stopped = true;
            chunks.clear();
            current = null;
            producer.cancel(true);
            // Close the source off the caller's thread.
            CONNECTION_CLOSERS.execute(() -> {
                try { source.close(); } catch (IOException ignored) {}
            });
        }
    }
}
