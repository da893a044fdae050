package com.ralrevio.player;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** One programme of a channel's guide. Times are milliseconds since the epoch. */
public final class EpgProgram {
    public final String channelId, title, description;
    public final long startMs, endMs;

    public EpgProgram(String channelId, String title, String description, long startMs, long endMs) {
        this.channelId = channelId == null ? "" : channelId;
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.startMs = startMs; this.endMs = endMs;
    }

    /** The keys EpgStore.fromArray reads back. */
    public JSONObject json() throws Exception {
        return new JSONObject().put("channelId", channelId).put("title", title).put("description", description)
                .put("startMs", startMs).put("endMs", endMs);
    }

    public boolean current(long now) { return startMs <= now && now < endMs; }

    /**
     * Reads an Xtream get_simple_data_table or get_short_epg answer: epg_listings rows with
     * Base64 title and description, and start_timestamp/stop_timestamp in Unix seconds or else
     * start/end text in the server's zone. Rows without a valid span are skipped.
     */
    public static List<EpgProgram> parseXtream(String body, String channelId, String timezone) throws Exception {
        String text = body == null ? "" : body.trim();
        JSONArray rows = text.startsWith("[") ? new JSONArray(text) : new JSONObject(text).optJSONArray("epg_listings");
        List<EpgProgram> out = new ArrayList<>();
        if (rows == null) return out;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            long start = seconds(row.optString("start_timestamp")), end = seconds(row.optString("stop_timestamp"));
            if (start <= 0) start = timestamp(row.optString("start"), timezone);
            if (end <= 0) end = timestamp(row.optString("end", row.optString("stop")), timezone);
            if (start > 0 && end > start)
                out.add(new EpgProgram(channelId, decodeText(row.optString("title")).trim(), decodeText(row.optString("description")).trim(), start, end));
        }
        out.sort(Comparator.comparingLong(program -> program.startMs));
        return out;
    }

    /**
     * Epoch seconds (9-11 digits) or milliseconds (13), an ISO time with an offset, or "yyyy-MM-dd HH:mm[:ss]" (also
     * with "T", or "yyyyMMddHHmm[ss]") read in the given zone. 0 when the value cannot be read.
     */
    public static long timestamp(String value, String zone) {
        if (value == null) return 0;
        String text = value.trim();
        if (text.isEmpty()) return 0;
        try {
            if (text.matches("[0-9]{9,11}")) return Long.parseLong(text) * 1000L;
            if (text.matches("[0-9]{13}")) return Long.parseLong(text);
            if (text.matches("[0-9]{12}|[0-9]{14}"))
                return LocalDateTime.parse(text.length() == 12 ? text + "00" : text, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")).atZone(zone(zone)).toInstant().toEpochMilli();
            if (text.matches(".*([zZ]|[+-][0-9]{2}:?[0-9]{2})$"))
                return OffsetDateTime.parse(text.replace(' ', 'T').replaceAll("([+-][0-9]{2})([0-9]{2})$", "$1:$2").replaceAll("[zZ]$", "+00:00")).toInstant().toEpochMilli();
            String local = text.replace('T', ' ');
            if (local.matches("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}")) local += ":00";
            return LocalDateTime.parse(local, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).atZone(zone(zone)).toInstant().toEpochMilli();
        } catch (Exception ignored) { return 0; }
    }

    /** Base64 text is decoded as UTF-8; any other text is returned unchanged (null gives ""). */
    public static String decodeText(String value) {
        if (value == null) return "";
        String text = value.trim();
        if (text.isEmpty() || text.length() % 4 != 0 || !text.matches("[A-Za-z0-9+/]+={0,2}")) return value;
        try {
            String decoded = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(Base64.getDecoder().decode(text))).toString();
            // Plain words can look like Base64; their "decoded" bytes are not readable text.
            for (int i = 0; i < decoded.length(); i++) {
                char c = decoded.charAt(i);
                if (Character.isISOControl(c) && c != '\n' && c != '\r' && c != '\t') return value;
            }
            return decoded;
        } catch (Exception notBase64) { return value; }
    }

    private static long seconds(String value) {
        try { long parsed = Long.parseLong(value.trim()); return parsed > 100_000_000_000L ? parsed : parsed * 1000L; }
        catch (Exception ignored) { return 0; }
    }

    private static ZoneId zone(String zone) {
        try { return ZoneId.of(zone == null || zone.trim().isEmpty() ? "UTC" : zone.trim()); }
        catch (Exception ignored) { return ZoneId.of("UTC"); }
    }
}
