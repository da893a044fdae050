/*
 * Sorts live channel items into one of nine fixed category keys and gives each key an Arabic or
 * English label. family() first tests the normalized channel name against brand patterns, then
 * tests the normalized group and genre against keyword patterns, and only then tests the name
 * against those keywords. Every pattern runs on text from normalized(), so keywords are written
 * lower-case with marks stripped, ya in place of alef maksura and ha in place of ta marbuta. KEYS,
 * AR, EN and FAMILIES share one index order, so adding a family means changing all four together.
 */
package com.ralrevio.player;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

final class LiveCategories {
    /**
     * Every key starts with a NUL character, and metadata() drops any value that contains one, so
     * a key stored in a group or genre field is never matched as text.
     */
    static final String PREFIX = "\0live-family:";
    static final String KIDS = "\0live-family:kids";
    static final String NEWS = "\0live-family:news";
    static final String SPORTS = "\0live-family:sports";
    static final String MOVIES = "\0live-family:movies";
    static final String DOCUMENTARY = "\0live-family:documentary";
    static final String ENTERTAINMENT = "\0live-family:entertainment";
    static final String RELIGION = "\0live-family:religion";
    static final String MUSIC = "\0live-family:music";
    static final String OTHER = "\0live-family:other";

    /**
     * The position in this list is the index into AR, EN and FAMILIES. OTHER is last and has no
     * FAMILIES entry, so match() returns it only when no pattern hits.
     */
    private static final List<String> KEYS = Collections.unmodifiableList(Arrays.asList(
            KIDS, NEWS, SPORTS, MOVIES, DOCUMENTARY, ENTERTAINMENT, RELIGION, MUSIC, OTHER));
    private static final String[] AR = {
            "قنوات الأطفال",
            "قنوات الأخبار",
            "قنوات الرياضة",
            "قنوات الأفلام",
            "القنوات الوثائقية",
            "القنوات العامة والمنوعة",
            "القنوات الدينية",
            "قنوات الموسيقى",
            "قنوات أخرى"
    };
    private static final String[] EN = {
            "Kids", "News", "Sports", "Movies", "Documentary",
            "General and entertainment", "Religion", "Music", "Other channels"
    };

    // Indexed like KEYS (without OTHER); matched against normalized text.
    private static final Pattern[] FAMILIES = {
            words("kids?|children|childrens|cartoons?|animation|enfants?|jeunesse|اطفال|الاطفال|طفل|كرتون"),
            words("news|actualites?|noticias|اخبار|الاخبار|اخباريه|الاخباريه"),
            words("sports?|sporting|football|soccer|رياضه|الرياضه|رياضيه|الرياضيه|رياضي|الرياضي|مباريات|كره\\s*قدم|كره\\s*القدم|سبورت"),
            words("movies?|films?|cinema|cinematic|افلام|الافلام|فيلم|سينما"),
            words("documentar(?:y|ies)|documentaires?|وثايقي|وثائقي|وثايقيه|وثائقيه|وثايقيات|وثائقيات|الوثايقيه|الوثائقيه"),
            words("entertainment|general|variety|drama|series|منوعات|المنوعات|عامه|العامه|دراما|مسلسلات|المسلسلات"),
            words("religion|religious|islamic|quran|koran|islam|christian|دينيه|الدينيه|دين|قران|القران|اسلاميه|الاسلاميه|الحرم|السنه|المجد"),
            words("music|musique|musica|songs?|موسيقي|الموسيقي|اغاني|الاغاني|طرب|مزيكا")
    };

    private static final Pattern KIDS_BRANDS = words(
            "spacetoon|space\\s*toon|nickelodeon|nick\\s*jr|baby\\s*tv|cartoon\\s*network|cbeebies|boomerang|mbc\\s*3|"
                    + "سبيس\\s*تون|كرتون\\s*نتورك|طيور\\s*الجنه|ماجد|براعم");
    private static final Pattern NEWS_BRANDS = words(
            "bbc\\s*(?:world\\s*)?news|sky\\s*news|cnn(?:\\s*(?:international|turk))?|france\\s*24|al\\s*jazeera|al\\s*arabiya|"
                    + "الجزيره|العربيه|الحدث|الاخباريه");
    private static final Pattern SPORTS_BRANDS = words(
            "bein\\s*sports?|sky\\s*sports?|ssc(?:\\s*\\d+)?|espn(?:\\s*\\d+)?|dazn|alkass|al\\s*kass|"
                    + "الكاس|الكاس\\s*الرياضيه|ad\\s*sports?|on\\s*time\\s*sports?|اون\\s*تايم\\s*سبورت");
    private static final Pattern MOVIE_BRANDS = words(
            "bein\\s*(?:movies?|cinema)|mbc\\s*(?:2|action)|روتانا\\s*سينما");
    private static final Pattern DOCUMENTARY_BRANDS = words(
            "nat\\s*geo|national\\s*geographic|discovery|animal\\s*planet|"
                    + "al\\s*jazeera\\s*(?:documentary|doc)|الجزيره\\s*الوثايقيه|الجزيره\\s*الوثائقيه|ناشيونال\\s*جيوغرافيك");

    private LiveCategories() {
    }

    static List<String> keys() {
        return KEYS;
    }

    static boolean isFamily(String key) {
        return KEYS.contains(key);
    }

    /**
     * A value that is not a key comes back unchanged, and null comes back as "". For example,
     * label(SPORTS, true) finds index 2 and returns AR[2].
     */
    static String label(String key, boolean arabic) {
        int index = KEYS.indexOf(key);
        return index < 0 ? (key == null ? "" : key) : (arabic ? AR : EN)[index];
    }

    /**
     * A null item or one whose kind is not "live" always gets OTHER. The brand order settles
     * overlaps: "Al Jazeera Documentary" hits DOCUMENTARY_BRANDS before NEWS_BRANDS can match "al
     * jazeera".
     */
    static String family(Core.Item item) {
        if (item == null || !"live".equals(item.kind)) {
            return OTHER;
        }
        // Known channel brands take precedence over group/genre metadata.
        String name = normalized(item.name);
        if (KIDS_BRANDS.matcher(name).find()) return KIDS;
        if (DOCUMENTARY_BRANDS.matcher(name).find()) return DOCUMENTARY;
        if (MOVIE_BRANDS.matcher(name).find()) return MOVIES;
        if (SPORTS_BRANDS.matcher(name).find()) return SPORTS;
        if (NEWS_BRANDS.matcher(name).find()) return NEWS;

        // Group and genre are joined with a space so that one pass searches both. The first family
        // in FAMILIES order wins, so a group of "Kids News" yields KIDS.
        String metadata = metadata(item.group) + " " + metadata(item.genre);
        String match = match(metadata);
        if (OTHER.equals(match)) {
            match = match(name);
        }
        return match;
    }

    // Values containing '\0' are internal keys, not real metadata.
    private static String metadata(String value) {
        return value == null || value.indexOf('\0') >= 0 ? "" : normalized(value);
    }

    /**
     * The order of FAMILIES is the priority order. The first pattern that matches anywhere in the
     * text decides the result.
     */
    private static String match(String value) {
        for (int i = 0; i < FAMILIES.length; i++) {
            if (FAMILIES[i].matcher(value).find()) {
                return KEYS.get(i);
            }
        }
        return OTHER;
    }

    // Lower-cases, strips combining marks and tatweel, and unifies alef maksura and ta marbuta.
    static String normalized(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        // NFD splits accented letters into a base letter plus combining marks, and the loop then
        // drops those marks. So "Actualités" becomes "actualites", and alef with hamza above
        // becomes bare alef.
        String lowered = Normalizer.normalize(value.toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
        StringBuilder out = new StringBuilder(lowered.length());
        for (int i = 0; i < lowered.length(); i++) {
            char c = lowered.charAt(i);
            if (Character.getType(c) == Character.NON_SPACING_MARK || c == '\u0640') continue;
            if (c == 'ى') c = 'ي';
            if (c == 'ة') c = 'ه';
            out.append(c);
        }
        return out.toString();
    }

    // Whole-word match of the alternatives, with letters and digits of any script as word characters.
    private static Pattern words(String alternatives) {
        // The leading group consumes either the start of the text or one non-letter, non-digit
        // character, and the lookahead checks the end the same way. So "sportsnet" does not match
        // "sports?", while "nickjr" matches "nick\s*jr" because \s* also accepts no space.
        return Pattern.compile("(?:^|[^\\p{L}\\p{N}])(?:" + alternatives + ")(?=$|[^\\p{L}\\p{N}])");
    }
}
