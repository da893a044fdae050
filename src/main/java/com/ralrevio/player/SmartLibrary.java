package com.ralrevio.player;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Catalogue search. Every word of a query must appear in the item's name or metadata (group,
 * story, cast, director, genre, year, language), or be one edit away from one of its words.
 */
final class SmartLibrary {
    private static final Pattern WORD_SEPARATORS = Pattern.compile("[\\s\\p{Punct}\u060C\u061B\u061F\u00AB\u00BB]+");
    private static final Pattern YEAR = Pattern.compile("(?<![0-9])(19|20)[0-9]{2}(?![0-9])");
    private static final Pattern BRACKETS = Pattern.compile("\\([^)]*\\)|\\[[^\\]]*\\]|\\{[^}]*\\}");
    /** Quality and audio tags that mark versions of one movie rather than another title. */
    private static final Pattern VERSION_TAG = Pattern.compile(
            "4k|8k|uhd|fhd|hd|sd|hq|cam|hdr|hevc|[hx]26[45]|(480|576|720|1080|2160)[pi]?|multi|vostfr|subs?|subbed|dub|dubbed|مترجم|مدبلج");
    private static final String[] LIVE = {"live", "channel", "channels", "مباشر", "قناه", "قنوات", "بث"};
    private static final String[] MOVIE = {"movie", "movies", "film", "films", "vod", "فيلم", "افلام", "سينما"};
    private static final String[] SERIES = {"series", "episode", "episodes", "مسلسل", "مسلسلات", "حلقه", "حلقات"};

    private SmartLibrary() {}

    /** Normalised query words. No words means no search, so every item matches. */
    static final class Query {
        final String[] words;
        Query(String[] words) { this.words = words; }
    }

    /** Normalised search text of one item and the field values it was built from. */
    static final class Prepared {
        final String[] sources;
        final String text;
        final String[] words;
        Prepared(String[] sources, String text, String[] words) { this.sources = sources; this.text = text; this.words = words; }
    }

    /**
     * Null gives "". Case is lowered, Arabic alef forms become bare alef, alef maqsura becomes
     * yeh, teh marbuta becomes heh, and harakat are removed.
     */
    static String normalize(String s) {
        if (s == null) return "";
        return s.toLowerCase(java.util.Locale.ROOT)
            .replace('\u0623', '\u0627').replace('\u0625', '\u0627').replace('\u0622', '\u0627')
            .replace('\u0649', '\u064a').replace('\u0629', '\u0647')
            .replaceAll("[\\u064B-\\u065F\\u0670]", "").trim(); }

    /** Words that only name a kind (see requestedKind) are left out, since they switch catalogs. */
    static Query query(String raw) {
        List<String> words = new ArrayList<>();
        for (String word : words(normalize(raw))) if (kindOf(word).isEmpty()) words.add(word);
        return new Query(words.toArray(new String[0]));
    }

    static boolean matches(Core.Item item, String rawQuery) {
        return matches(item, query(rawQuery));
    }

    static boolean matches(Core.Item item, Query query) {
        if (query.words.length == 0) return true;
        Prepared prepared = prepared(item);
        for (String word : query.words) {
            if (prepared.text.contains(word)) continue;
            boolean typo = false;
            // Short words would match almost anything with one edit, so only words of three or
            // more letters get the typo allowance.
            if (word.length() >= 3) for (String candidate : prepared.words) if (distanceOne(word, candidate)) { typo = true; break; }
            if (!typo) return false;
        }
        return true;
    }

    /** "live", "movie" or "series" when the text names a kind, else "". */
    static String requestedKind(String text) {
        for (String word : words(normalize(text))) {
            String kind = kindOf(word);
            if (!kind.isEmpty()) return kind;
        }
        return "";
    }

    /**
     * One movie's identity across versions: the name without bracketed notes, quality tags and
     * year, plus the year from item.year or else from the name.
     */
    static String browseMovieKey(Core.Item item) {
        String name = normalize(item.name);
        Matcher year = YEAR.matcher(normalize(item.year));
        if (!year.find() && !(year = YEAR.matcher(name)).find()) year = null;
        String released = year == null ? "" : year.group();
        List<String> title = new ArrayList<>();
        for (String word : words(BRACKETS.matcher(name).replaceAll(" ")))
            if (!word.equals(released) && !VERSION_TAG.matcher(word).matches()) title.add(word);
        return String.join(" ", title.isEmpty() ? java.util.Arrays.asList(words(name)) : title) + "|" + released;
    }

    /**
     * True when a can become b by at most one insert, delete or replace, including when a equals
     * b. For example, "cat" and "cart" give true, while "cat" and "dog" give false.
     */
    static boolean distanceOne(String a, String b) {
        if (Math.abs(a.length() - b.length()) > 1) return false;
        int i = 0, j = 0, difference = 0;
        while (i < a.length() && j < b.length()) {
            if (a.charAt(i) != b.charAt(j)) {
                if (++difference > 1) return false;
                // When lengths differ, a mismatch is an insertion, so only the longer string
                // advances.
                if (a.length() > b.length()) i++;
                else if (b.length() > a.length()) j++;
                else {
                    i++;
                    j++;
                }
            } else {
                i++;
                j++;
            }
        }
        // Leftover characters count as edits, e.g. "abc" against "abcd" leaves one, so the result
        // is true.
        return difference + (a.length() - i) + (b.length() - j) <= 1;
    }

    /** The item's cached search text, rebuilt when one of its fields was reassigned. */
    private static Prepared prepared(Core.Item item) {
        String[] sources = {item.name, item.group, item.plot, item.cast, item.director, item.genre, item.year, item.language};
        Prepared prepared = item.prepared;
        if (prepared != null) {
            boolean same = true;
            for (int i = 0; i < sources.length && same; i++) same = prepared.sources[i] == sources[i];
            if (same) return prepared;
        }
        StringBuilder text = new StringBuilder();
        for (String source : sources) text.append(normalize(source)).append('\n');
        String value = text.toString();
        prepared = new Prepared(sources, value, words(value));
        item.prepared = prepared;
        return prepared;
    }

    private static String[] words(String text) {
        List<String> out = new ArrayList<>();
        for (String word : WORD_SEPARATORS.split(text)) if (!word.isEmpty()) out.add(word);
        return out.toArray(new String[0]);
    }

    private static String kindOf(String word) {
        // Arabic words may carry the article, e.g. "الافلام".
        String bare = word.startsWith("\u0627\u0644") && word.length() > 4 ? word.substring(2) : word;
        for (String name : LIVE) if (word.equals(name) || bare.equals(name)) return "live";
        for (String name : MOVIE) if (word.equals(name) || bare.equals(name)) return "movie";
        for (String name : SERIES) if (word.equals(name) || bare.equals(name)) return "series";
        return "";
    }
}
