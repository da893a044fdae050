/*
 * Static rules that decide whether media may be saved for offline use. downloadable() limits the
 * item kinds to two. checkManifest() rejects HLS or DASH manifests that declare encryption or
 * describe a live stream, and its hls flag selects which rule set applies. manifestMime() sorts a
 * response into HLS or DASH using its content type, URL path or body.
 */
package com.ralrevio.player;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Pattern;

final class DownloadPolicy {
    private DownloadPolicy() { }

    static boolean downloadable(String kind) {
        return "movie".equals(kind) || "episode".equals(kind);
    }

    static void checkManifest(String text, boolean hls) throws IOException {
        if (hls) {
            // The split pattern handles both \n and \r\n line endings.
            for (String line : text.split("\\r?\\n")) {
                String tag = line.trim();
                boolean manifestKey = tag.startsWith("#EXT-X-KEY:") || tag.startsWith("#EXT-X-SESSION-KEY:");
                if (!manifestKey) continue;
                // A key tag passes only when METHOD=NONE appears as a whole attribute, so
                // "#EXT-X-KEY:METHOD=NONE" passes and "#EXT-X-KEY:METHOD=AES-128,URI=..." throws.
                if (!Pattern.compile("(?:^|[:,])\\s*METHOD\\s*=\\s*NONE(?:,|$)",
                    Pattern.CASE_INSENSITIVE).matcher(tag).find())
                    throw new IOException("Protected media cannot be downloaded");
            }
            // A master playlist with variant tags is accepted here, while a media playlist without
            // #EXT-X-ENDLIST is treated as live.
            if (!text.contains("#EXT-X-STREAM-INF:") && !text.contains("#EXT-X-I-FRAME-STREAM-INF:")
                    && !text.contains("#EXT-X-ENDLIST"))
                throw new IOException("Live streams cannot be downloaded");
        } else {
            // This matches the element with or without a namespace prefix, for example
            // "<cenc:ContentProtection>".
            if (Pattern.compile("<(?:[A-Za-z0-9_-]+:)?ContentProtection(?:\\s|>)",
                Pattern.CASE_INSENSITIVE).matcher(text).find())
                throw new IOException("Protected media cannot be downloaded");
            // A DASH manifest with type="dynamic" or type='dynamic' is treated as live.
            if (Pattern.compile("\\btype\\s*=\\s*['\"]dynamic['\"]", Pattern.CASE_INSENSITIVE)
                .matcher(text).find())
                throw new IOException("Live streams cannot be downloaded");
        }
    }

    static String manifestMime(String url, String contentType, String body) {
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        // The query string is dropped, so "video.M3U8?token=x" still ends in ".m3u8".
        String path = url == null ? "" : url.toLowerCase(Locale.ROOT).split("\\?", 2)[0];
        // A byte-order mark is removed so that the "#EXTM3U" check can match at the very start.
        String text = body == null ? "" : body.replace("\uFEFF", "").trim();
        // HLS is tested first, so input matching both formats is reported as HLS.
        if (type.contains("mpegurl") || path.endsWith(".m3u8") || text.startsWith("#EXTM3U"))
            return "application/x-mpegURL";
        if (type.contains("dash+xml") || path.endsWith(".mpd")
                || Pattern.compile("<(?:[A-Za-z0-9_-]+:)?MPD(?:\\s|>)").matcher(text).find())
            return "application/dash+xml";
        return null;
    }
}
