/*
 * Configures Media3 HTTP and data-source factories, builds media items, and works out failover
 * URLs for live channels of provider or Xtream accounts. A live URL counts as generated when it
 * has no query or fragment, its host matches the account server, and its path ends in live, the
 * encoded user, a non-empty segment and the encoded channel id with an m3u8 or ts extension.
 * Generated URLs are rebuilt through Core.stream, so comparisons are exact string matches against
 * its output. The error helpers combine the HTTP status found in the cause chain with the Media3
 * error code to decide whether to switch URL or retry.
 */
package com.ralrevio.player;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Playback helpers: data sources, media items, generated Xtream live URL
 * alternatives and failover rules.
 */
final class StreamPlayback {
    static final String USER_AGENT = "RALREVIO/1.0";

    private StreamPlayback() {}

    static DefaultHttpDataSource.Factory httpFactory() {
        // Each call returns a fresh factory with an 8 s connect and 12 s read timeout, and
        // redirects that change scheme, such as http to https, are followed instead of failing.
        return new DefaultHttpDataSource.Factory()
                .setUserAgent(USER_AGENT)
                .setConnectTimeoutMs(8000)
                .setReadTimeoutMs(12000)
                .setAllowCrossProtocolRedirects(true);
    }

    static DataSource.Factory dataSources(Context context) {
        // DefaultDataSource handles local schemes itself and passes http and https URIs to this
        // HTTP factory.
        return new DefaultDataSource.Factory(context, httpFactory());
    }

    static MediaItem mediaItem(String url) {
        MediaItem.Builder builder = new MediaItem.Builder().setUri(url);
        // Only the path is inspected, so a query cannot hide the extension: .../7.m3u8?token=a is
        // marked HLS, and any other extension leaves the MIME type for Media3 to infer.
        String path = Uri.parse(url).getPath();
        String lower = path == null ? "" : path.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".m3u8") || lower.endsWith(".m3u")) {
            builder.setMimeType(MimeTypes.APPLICATION_M3U8);
        } else if (lower.endsWith(".ts")) {
            builder.setMimeType(MimeTypes.VIDEO_MP2T);
        }
        return builder.build();
    }

    /**
     * Requires kind live, an id with at least one character after the live: prefix, and account
     * mode provider or xtream; a bare live: id fails.
     */
    private static boolean xtreamLive(Core.Account account, Core.Item item) {
        return account != null && item != null && "live".equals(item.kind)
                && item.id != null && item.id.startsWith("live:") &&
                item.id.length() > "live:".length()
                && ("provider".equals(account.mode) || "xtream".equals(account.mode));
    }

    static String repairGeneratedLive(Core.Account account, Core.Item item, String candidate) {
        // Only a generated URL recognised as this item's address is rewritten to the canonical
        // Core.stream form with the same extension; anything else, or a Core.stream failure, comes
        // back unchanged.
        String extension = generatedExtension(account, item, candidate);
        if (extension.isEmpty() || !knownGeneratedAddress(account, item, candidate)) return candidate;
        try {
            return Core.stream(account, "live", item.id.substring("live:".length()), extension);
        } catch (Exception ignored) {
            return candidate;
        }
    }

    // Accepts the cached item URL, the canonical generated URL, or a URL on the
    // cached authority whose path equals the cached path apart from the extension.
    private static boolean knownGeneratedAddress(Core.Account account, Core.Item item, String candidate) {
        // The cached item URL is accepted without further checks.
        if (candidate.equals(item.url)) return true;
        try {
            String extension = generatedExtension(account, item, candidate);
            if (candidate.equals(Core.stream(account, "live",
                    item.id.substring("live:".length()), extension))) return true;
            URI cached = Core.url(item.url);
            URI supplied = Core.url(candidate);
            // The raw authority comparison is exact, so user info, port and letter case must all
            // match; a cached URL with a query or fragment never matches by prefix.
            if (cached.getRawQuery() != null || cached.getRawFragment() != null
                    || !cached.getRawAuthority().equals(supplied.getRawAuthority())) return false;
            // Compare both paths with their generated extensions stripped.
            String cachedExtension = generatedExtension(account, item, item.url);
            if (cachedExtension.isEmpty() || extension.isEmpty()) return false;
            // Stripping keeps the dot: cached /live/u/p/7.ts minus ts and supplied
            // /live/u/p/7.m3u8 minus m3u8 both give /live/u/p/7., so they match.
            String cachedPrefix = cached.getRawPath().substring(0,
                    cached.getRawPath().length() - cachedExtension.length());
            String suppliedPrefix = supplied.getRawPath().substring(0,
                    supplied.getRawPath().length() - extension.length());
            return cachedPrefix.equals(suppliedPrefix);
        } catch (Exception ignored) {
            return false;
        }
    }

    // True when the candidate is the canonical generated URL and the cached item
    // URL is a generated live URL as well.
    static boolean generatedLiveFormat(Core.Account account, Core.Item item, String candidate) {
        String extension = generatedExtension(account, item, candidate);
        // False unless the cached item URL is generated too, so a channel cached under another URL
        // form gets no format swap.
        if (extension.isEmpty()  || generatedExtension(account, item, item.url).isEmpty()) return false;
        try { return candidate.equals(Core.stream(account, "live", item.id.substring("live:".length()),
                extension)); } catch (Exception ignored) { return false; }
    }

    static String generatedAlternative(Core.Account account, Core.Item item, String candidate) {
        // Swaps the canonical URL's format: m3u8 yields the ts URL and ts yields the m3u8 URL; an
        // empty string means no alternative.
        if (!generatedLiveFormat(account, item, candidate)) return "";
        String extension = generatedExtension(account, item, candidate);
        try { return Core.stream(account, "live", item.id.substring("live:".length()),
                extension.equals("m3u8") ? "ts" : "m3u8"); }
        catch (Exception ignored) { return ""; }
    }

    // Upper bound on the number of collected alternative URLs.
    private static final int MAX_ATTEMPTED_URLS = 32;

    static List<String> alternatives(Core.Account account, Core.Item item) {
        // A null item gives an empty list; otherwise the swapped-format URL comes first, then the
        // Core.liveAlternatives entries in their given order, with duplicates dropped.
        if (item == null) return Collections.emptyList();
        LinkedHashSet<String> urls = new LinkedHashSet<>();
        // The cached URL is repaired first so a recognised variant becomes the exact canonical
        // string that generatedLiveFormat requires.
        String generated = generatedAlternative(account, item,
                repairGeneratedLive(account, item, item.url));
        if (!generated.isEmpty()) urls.add(generated);
        for (String candidate : Core.liveAlternatives(account, item)) {
            // The size check runs before each add, so at most 32 URLs are kept, the swapped-format
            // entry included.
            if (urls.size() >= MAX_ATTEMPTED_URLS) break;
            if (candidate != null && !candidate.isEmpty())
                urls.add(repairGeneratedLive(account, item, candidate));
        }
        return Collections.unmodifiableList(new ArrayList<>(urls));
    }

    private static String generatedExtension(Core.Account account, Core.Item item,
                                             String candidate) {
        // Returns m3u8 or ts for a generated live URL of this item, otherwise an empty string.
        if (!xtreamLive(account, item) || candidate == null) return "";
        try {
            URI url = Core.url(candidate);
            URI server = Core.url(account.server);
            if (url.getRawQuery() != null || url.getRawFragment() != null
                    || !url.getHost().equalsIgnoreCase(server.getHost())) return "";
            String path = url.getRawPath();
            if (path == null) return "";
            // The -1 limit keeps empty segments, so /live/u/p/7.ts splits into an empty element,
            // live, u, p and 7.ts; only the last four are checked, so a longer path prefix is
            // allowed.
            String[] seg = path.split("/", -1);
            if (seg.length < 5 || !seg[seg.length - 4].equals("live")
                    || !seg[seg.length - 3].equals(Core.encode(account.user))
                    || seg[seg.length - 2].isEmpty()) return "";
            // The file name must be exactly the encoded channel id, a dot and the extension, with
            // m3u8 tried before ts.
            for (String extension : new String[]{"m3u8", "ts"})
                if (seg[seg.length - 1].equals(Core.encode(item.id.substring("live:".length()))
                        + "." + extension)) return extension;
        } catch (Exception ignored) {
            return "";
        }
        return "";
    }

    static enum AccountState { ACTIVE, REJECTED, UNAVAILABLE }

    /**
     * Revalidates a provider/Xtream account. It counts as rejected only when
     * authentication fails with the invalid-credentials message; any other
     * failure counts as unavailable.
     */
    static AccountState checkAccount(Core.Account account, Core.Cancellation cancellation) {
        // Any other mode, or no account, is reported unavailable without contacting the server.
        if (account == null || (!"provider".equals(account.mode) && !"xtream".equals(account.mode)))
            return AccountState.UNAVAILABLE;
        // Authentication runs on a new Account built from server, user, password and mode, not on
        // the passed object.
        Core.Account clean = new Core.Account(account.server, account.user, account.password);
        clean.mode = account.mode;
        try { Core.authenticate(clean, cancellation); return AccountState.ACTIVE; }
        catch (IOException e) {
            // Only an IOException whose message equals this exact string counts as rejected; any
            // other message or exception means unavailable.
            return "بيانات الدخول غير صحيحة أو الاشتراك غير نشط".equals(e.getMessage())
                    ? AccountState.REJECTED : AccountState.UNAVAILABLE;
        } catch (Exception e) { return AccountState.UNAVAILABLE; }
    }

    static boolean bothGeneratedFormatsAttempted(Core.Account account, Core.Item item,
                                                 Set<String> attempted) {
        // The attempted set must hold the exact canonical URLs of both formats; false when the
        // cached URL is not generated.
        if (!xtreamLive(account, item) || generatedExtension(account, item, item.url).isEmpty())
            return false;
        try { return attempted.contains(Core.stream(account, "live",
                item.id.substring("live:".length()), "m3u8"))
                && attempted.contains(Core.stream(account, "live",
                item.id.substring("live:".length()), "ts")); }
        catch (Exception ignored) { return false; }
    }

    static int httpStatus(Throwable error) {
        // The identity set ends the walk if a cause chain loops; the first
        // InvalidResponseCodeException supplies the status, and 0 means none was found.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
        while (error != null && seen.add(error)) {
            if (error instanceof HttpDataSource.InvalidResponseCodeException)
                return ((HttpDataSource.InvalidResponseCodeException) error).responseCode;
            error = error.getCause();
        }
        return 0;
    }

    // Switches to another URL only for missing or unsupported HTTP answers, a wrong
    // content type, or container/manifest parsing failures.
    static boolean shouldTryAlternate(PlaybackException error) {
        int status = httpStatus(error);
        // An HTTP status decides alone: 404, 410 and 415 switch URL, while 403 or 500, for
        // example, do not, whatever the error code.
        if (status > 0) return status == 404 || status == 410 || status == 415;
        switch (error.errorCode) {
            case PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE:
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED:
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED:
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED:
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED:
                return true;
            default:
                return false;
        }
    }

    static boolean mayRetry(PlaybackException error) {
        int status = httpStatus(error);
        // Statuses below 500 other than 408 and 429 stop retries: 404 returns false, while 503,
        // 408 and 429 go on to the error-code test.
        if (status > 0 && (status < 500 && status != 408 && status != 429)) return false;
        // Only errors in the I/O band (2000-2999) are retried.
        return error.errorCode >= PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                && error.errorCode < 3000;
    }
}
