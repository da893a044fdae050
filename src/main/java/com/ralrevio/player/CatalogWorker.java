package com.ralrevio.player;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Catalogue filtering and sorting engine. It caches one per-selection index
 * and rebuilds it only when the source list changes.
 *
 * Results carry the request that produced them.
 */
final class CatalogWorker {

    // Built-in adult category wording.
    static final Pattern ADULT = Pattern.compile(
            "adult|xxx|18\\+|للكبار", Pattern.CASE_INSENSITIVE);

    static final Pattern YEAR = Pattern.compile("[0-9]{4}");
    private static final Pattern GENRE_SPLIT = Pattern.compile("[,/|]");

    private final LinkedHashMap<String, Index> indexes =
            new LinkedHashMap<String, Index>(4, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, Index> eldest) {
                    return size() > 1;
                }
            };

    static boolean isDefaultBrowse(Request r) {
        return r.sortMode == 3 && r.group.isEmpty() && r.query.trim().isEmpty()
                && r.year.isEmpty() && r.genre.isEmpty() && r.language.isEmpty()
                && r.ratingFloor <= 0f && !r.favoritesOnly && !r.watchlistOnly
                && !r.recentOnly && !r.recommendOnly && (!"live".equals(r.kind)
                || r.order.trim().isEmpty() || "[]".equals(r.order.trim()));
    }

    /**
     * Cheap first screen: bounded and lazy over the source. Returns null when
     * the full computation should run instead.
     */
    static List<Core.Item> initialRows(Request r, int cap) {
        if (!isDefaultBrowse(r)) return null;
        cap = Math.min(128, cap);
        final int target = Math.max(0, cap);
        if (target == 0) return Collections.emptyList();
        List<Core.Item> rows = new ArrayList<>(target);
        Set<String> dedupe = new HashSet<>();
        int probes = 0;
        final int MAX_PROBES = 2048;
        for (Core.Item item : r.source) {
            if (probes++ >= MAX_PROBES) break;
            if (item == null || !r.kind.equals(item.kind)) continue;
            if (!r.hidden.isEmpty()) {
                if (item.id != null && item.id.length() > 512) return null;
                if (r.hidden.contains(Core.itemKey(r.scope, item))) continue;
            }
            if (r.parental) {
                if (item.group != null && item.group.length() > 4096) return null;
                String group = item.group == null ? "" : item.group;
                if (ADULT.matcher(group).find()) continue;
            }
            if ("live".equals(r.kind) && r.dedupeChannels && item.url != null
                    && !dedupe.add(item.url)) continue;
            if ("movie".equals(r.kind) && r.dedupeMovies) {
                if ((item.name != null && item.name.length() > 2048)
                        || (item.year != null && item.year.length() > 128)) return null;
                if (!dedupe.add(SmartLibrary.browseMovieKey(item))) continue;
            }
            rows.add(item);
            if (rows.size() == target) break;
        }
        return Collections.unmodifiableList(rows);
    }

    synchronized void clear() { indexes.clear(); }

    synchronized Result compute(Request r) {
        String cacheKey = r.scope + '|' + r.kind;
        Index index = indexes.get(cacheKey);
        if (index == null || index.source != r.source) {
            clear();
            index = new Index(r);
            indexes.put(cacheKey, index);
        }
        SmartLibrary.Query q = SmartLibrary.query(r.query);
        String year = SmartLibrary.normalize(r.year);
        String genre = SmartLibrary.normalize(r.genre);
        String language = SmartLibrary.normalize(r.language);
        boolean live = "live".equals(r.kind);
        boolean movie = "movie".equals(r.kind);
        List<Entry> matched = new ArrayList<>();
        Map<String, Integer> categories = new LinkedHashMap<>();
        Map<String, Integer> liveFamilies = new HashMap<>();
        Set<String> liveUrls = r.dedupeChannels && live ? new HashSet<String>() : Collections.<String>emptySet();
        Map<String, Integer> rank = live ? index.ranks(r.order) : Collections.<String, Integer>emptyMap();
        Map<String, List<Core.Item>> versions = r.dedupeMovies && movie ? new HashMap<String, List<Core.Item>>() : null;
        long now = System.currentTimeMillis() / 1000L;
        int sliceProbes = 0;
        for (Entry entry : index.entries) {
            check(sliceProbes++);
            Core.Item item = entry.item;
            if (!r.hidden.isEmpty() && r.hidden.contains(entry.key())) continue;
            if (r.parental && ADULT.matcher(item.group == null ? "" : item.group).find()) continue;
            if (live && r.dedupeChannels && item.url != null && !liveUrls.add(item.url)) continue;
            matched.add(entry);
            String category = category(item, r);
            categories.put(category, categories.getOrDefault(category, 0) + 1);
            if (live) {
                String family = entry.family();
                liveFamilies.put(family, liveFamilies.getOrDefault(family, 0) + 1);
            }
            if (versions != null) {
                versions.computeIfAbsent(entry.movieKey(),
                        k -> new ArrayList<>()).add(item);
            }
        }
        if (live) {
            Map<String, Integer> families = new LinkedHashMap<>();
            for (String key : LiveCategories.keys())
                if (liveFamilies.containsKey(key)) families.put(key, liveFamilies.get(key));
            families.putAll(categories);
            categories = families;
        }
        if (!rank.isEmpty()) {
            matched.sort((a, b) -> {
                check(0);
                return Integer.compare(rank.getOrDefault(a.item.id, Integer.MAX_VALUE),
                        rank.getOrDefault(b.item.id, Integer.MAX_VALUE));
            });
        }
        List<Entry> filtered = new ArrayList<>();
        int filterProbes = 0;
        for (Entry entry : matched) {
            check(filterProbes++);
            Core.Item item = entry.item;
            if (!r.group.isEmpty() && !r.group.equals(category(item, r))
                    && !r.group.equals(entry.family())) continue;
            if (!year.isEmpty() && !SmartLibrary.normalize(item.year).contains(year)) continue;
            if (!genre.isEmpty() && !(SmartLibrary.normalize(item.genre)
                    + " " + entry.group()).contains(genre)) continue;
            if (!language.isEmpty()
                    && !SmartLibrary.normalize(item.language).contains(language)) continue;
            if (r.ratingFloor > 0f && entry.rating < r.ratingFloor) continue;
            if (r.favoritesOnly && !r.favorites.contains(entry.key())) continue;
            if (r.watchlistOnly && !r.watchlist.contains(entry.key())) continue;
            if (r.recentOnly && !(r.newlyAdded.contains(entry.key())
                    || recent(entry.added, now))) continue;
            if (!SmartLibrary.matches(item, q)) continue;
            filtered.add(entry);
        }
        if (r.sortMode != 3 || r.recentOnly || r.recommendOnly) {
            filtered.sort((a, b) -> {
                check(0);
                if (r.recommendOnly) {
                    int recommended = Integer.compare(score(b, r.recommendedGroups, now),
                            score(a, r.recommendedGroups, now));
                    if (recommended != 0) return recommended;
                }
                if (r.sortMode == 2 || r.recentOnly) return Long.compare(b.added, a.added);
                if (r.sortMode == 3) return 0;
                int result = a.name().compareTo(b.name());
                return r.sortMode == 1 ? -result : result;
            });
        }
        List<Core.Item> rows = new ArrayList<>(filtered.size());
        Set<String> movieKeys = r.dedupeMovies && movie ? new HashSet<String>() : Collections.<String>emptySet();
        for (Entry entry : filtered) {
            check(rows.size());
            if (r.dedupeMovies && movie && !movieKeys.add(entry.movieKey())) continue;
            rows.add(entry.item);
        }
        Map<Core.Item, List<Core.Item>> stableVersions = new IdentityHashMap<>();
        if (versions != null) {
            for (List<Core.Item> alternatives : versions.values())
                if (alternatives.size() >= 2) {
                    List<Core.Item> stable = Collections.unmodifiableList(alternatives);
                    for (Core.Item alternative : alternatives) stableVersions.put(alternative, stable);
                }
        }
        return new Result(r, rows, categories, index.years, index.genres, index.languages,
                index.keys, Collections.unmodifiableMap(stableVersions), index.allKeys, matched.size());
    }

    /** Category label an item belongs to within its kind. */
    static String category(Core.Item item, Request r) {
        return categoryOf(item, r);
    }

    private static String categoryOf(Core.Item item, Request r) {
        if ("live".equals(r.kind)) {
            String group = item.group == null
                    ? "" : item.group.replace('\u0000', ' ').trim();
            return group.isEmpty()
                    ? ("رياضة".equals(r.categoryLabels[0])
                    ? "غير مصنف" : "Uncategorised") : group;
        }
        return ChannelPrefs.category(item, r.autoCategories, "رياضة".equals(r.categoryLabels[0]));
    }

    static long added(String s) {
        // Reads a Unix timestamp in seconds or milliseconds; malformed values become 0.
        try {
            long value = Long.parseLong(s == null ? "0" : s.trim());
            return value > 100_000_000_000L ? value / 1000L : value;
        } catch (Exception ignored) { return 0L; }
    }

    static int score(Entry entry, Set<String> groups, long now) {
        return (groups.contains(entry.group()) ? 100 : 0)
                + Math.round(entry.rating * 3f) + (recent(entry.added, now) ? 8 : 0);
    }

    static void check(int probe) {
        // Checks for interruption every 64 probes and aborts the computation.
        if ((probe & 63) == 0 && Thread.currentThread().isInterrupted())
            throw new CancellationException();
    }

    static boolean recent(long added, long now) {
        return added > 0L && now - added >= 0L && now - added <= 7L * 86_400L;
    }

    static final class Request {
        final List<Core.Item> source;
        final String scope, kind, group, query, year, genre, language;
        final Set<String> favorites, watchlist, hidden, newlyAdded;
        final Set<String> recommendedGroups;
        final boolean favoritesOnly, watchlistOnly, recentOnly, recommendOnly;
        final boolean parental, autoCategories;
        final boolean dedupeChannels, dedupeMovies;
        final int sortMode;
        final float ratingFloor;
        final String order;
        final String[] categoryLabels;

        Request(List<Core.Item> source, String scope, String kind, String group,
                String query, String year, String genre, String language,
                Set<String> favorites, Set<String> watchlist, Set<String> hidden,
                Set<String> newlyAdded, Set<String> recommendedGroups,
                boolean favoritesOnly, boolean watchlistOnly, boolean recentOnly,
                boolean recommendOnly, boolean parental, boolean autoCategories,
                boolean dedupeChannels, boolean dedupeMovies, int sortMode,
                float ratingFloor, String order, String[] categoryLabels) {
            this.source = source; this.scope = scope; this.kind = kind;
            this.group = group; this.query = query;
            boolean liveKind = "live".equals(kind);
            // Year, genre and language filters only apply outside live.
            this.year = liveKind ? "" : year;
            this.genre = liveKind ? "" : genre;
            this.language = liveKind ? "" : language;
            this.favorites = copy(favorites); this.watchlist = copy(watchlist);
            this.hidden = copy(hidden); this.newlyAdded = copy(newlyAdded);
            this.recommendedGroups = copy(recommendedGroups);
            this.favoritesOnly = favoritesOnly;
            this.watchlistOnly = !liveKind && watchlistOnly;
            this.recentOnly = !liveKind && recentOnly;
            this.recommendOnly = !liveKind && recommendOnly;
            this.parental = parental;
            this.autoCategories = autoCategories;
            this.dedupeChannels = dedupeChannels; this.dedupeMovies = dedupeMovies;
            this.sortMode = liveKind ? 3 : sortMode;
            this.ratingFloor = liveKind ? 0f : ratingFloor;
            this.order = order;
            this.categoryLabels = categoryLabels.clone();
        }

        Request withSource(List<Core.Item> source) {
            return new Request(source, scope, kind, group, query, year, genre, language,
                    favorites, watchlist, hidden, newlyAdded, recommendedGroups,
                    favoritesOnly, watchlistOnly, recentOnly, recommendOnly,
                    parental, autoCategories, dedupeChannels, dedupeMovies,
                    sortMode, ratingFloor, order, categoryLabels);
        }

        Request withRecommendations(Set<String> groups) {
            return new Request(source, scope, kind, group, query, year, genre, language,
                    favorites, watchlist, hidden, newlyAdded, groups,
                    favoritesOnly, watchlistOnly, recentOnly, recommendOnly,
                    parental, autoCategories, dedupeChannels, dedupeMovies,
                    sortMode, ratingFloor, order, categoryLabels);
        }

        static Set<String> copy(Set<String> values) {
            return Collections.unmodifiableSet(new HashSet<>(values));
        }

        /** Whether both requests select the same rows; recommended groups are not compared. */
        boolean sameSelection(Request other) {
            return source == other.source && scope.equals(other.scope)
                    && kind.equals(other.kind) && group.equals(other.group)
                    && query.equals(other.query)
                    && year.equals(other.year) && genre.equals(other.genre)
                    && language.equals(other.language)
                    && favorites.equals(other.favorites) && watchlist.equals(other.watchlist)
                    && hidden.equals(other.hidden) && newlyAdded.equals(other.newlyAdded)
                    && favoritesOnly == other.favoritesOnly
                    && watchlistOnly == other.watchlistOnly && recentOnly == other.recentOnly
                    && recommendOnly == other.recommendOnly && parental == other.parental
                    && autoCategories == other.autoCategories
                    && dedupeChannels == other.dedupeChannels
                    && dedupeMovies == other.dedupeMovies && sortMode == other.sortMode
                    && ratingFloor == other.ratingFloor && order.equals(other.order)
                    && Arrays.equals(categoryLabels, other.categoryLabels);
        }
    }

    static final class Result {
        final Request request;
        final List<Core.Item> rows;
        final Map<String, Integer> categoryCounts;
        final List<String> years, genres, languages;
        final Map<Core.Item, String> keys;
        final Map<Core.Item, List<Core.Item>> versions;
        final Set<String> allKeys;
        final int visibleCount;

        Result(Request request, List<Core.Item> rows,
               Map<String, Integer> categoryCounts,
               List<String> years, List<String> genres, List<String> languages,
               Map<Core.Item, String> keys,
               Map<Core.Item, List<Core.Item>> versions, Set<String> allKeys,
               int visibleCount) {
            this.request = request;
            this.rows = Collections.unmodifiableList(rows);
            this.categoryCounts = Collections.unmodifiableMap(categoryCounts);
            this.years = years; this.genres = genres;
            this.languages = languages; this.keys = keys;
            this.versions = versions; this.allKeys = allKeys;
            this.visibleCount = visibleCount;
        }
    }

    /** Reusable per-selection facts. It excludes the search terms. */
    static final class Index {
        final List<Core.Item> source;
        final String scope;
        final List<Entry> entries = new ArrayList<>();
        final List<String> years, genres, languages;
        final Map<Core.Item, String> keys;
        final Set<String> allKeys;
        private String order;
        private Map<String, Integer> ranks = Collections.emptyMap();

        Index(Request r) {
            source = r.source; scope = r.scope;
            IdentityHashMap<Core.Item, Entry> byItem = new IdentityHashMap<>();
            Set<String> years = new HashSet<>(), genres = new HashSet<>();
            Set<String> languages = new TreeSet<>();
            boolean live = "live".equals(r.kind);
            int probes = 0;
            for (Core.Item item : source) {
                check(probes++);
                if (item == null || !r.kind.equals(item.kind)) continue;
                Entry entry = new Entry(item, scope); entries.add(entry); byItem.put(item, entry);
                if (!live) {
                    if (item.year != null && !item.year.isEmpty()) years.add(item.year);
                    if (item.genre != null && !item.genre.isEmpty()) genres.add(item.genre);
                    if (item.language != null && !item.language.trim().isEmpty())
                        languages.add(item.language.trim());
                }
            }
            Set<String> yearSet = new TreeSet<>(Collections.reverseOrder());
            Set<String> genreSet = new TreeSet<>();
            int vocabularyProbes = 0;
            for (String raw : years) {
                check(vocabularyProbes++);
                Matcher m = YEAR.matcher(raw);
                if (m.find()) yearSet.add(m.group());
            }
            for (String genre : genres) {
                check(vocabularyProbes++);
                for (String part : GENRE_SPLIT.split(genre)) if (!part.trim().isEmpty()) genreSet.add(part.trim());
            }
            this.years = Collections.unmodifiableList(new ArrayList<>(yearSet));
            this.genres = Collections.unmodifiableList(new ArrayList<>(genreSet));
            this.languages = Collections.unmodifiableList(new ArrayList<>(languages));
            keys = Collections.unmodifiableMap(new AbstractMap<Core.Item, String>() {
                @Override public String get(Object item) {
                    CatalogWorker.Entry entry = byItem.get(item); return entry == null ? null : entry.key();
                }
                @Override public int size() { return byItem.size(); }
                @Override public Set<Map.Entry<Core.Item, String>> entrySet() {
                    return new AbstractSet<Map.Entry<Core.Item, String>>() {
                        @Override public int size() { return byItem.size(); }
                        @Override public Iterator<Map.Entry<Core.Item, String>> iterator() {
                            Iterator<Core.Item> it = byItem.keySet().iterator();
                            return new Iterator<Map.Entry<Core.Item, String>>() {
                                @Override public boolean hasNext() { return it.hasNext(); }
                                @Override public Map.Entry<Core.Item, String> next() {
                                    Core.Item item = it.next();
                                    return new AbstractMap.SimpleImmutableEntry<>(
                                            item, byItem.get(item).key());
                                }
                            };
                        }
                    };
                }
            });
            allKeys = Collections.unmodifiableSet(new AbstractSet<String>() {
                private Set<String> materialized;
                private synchronized Set<String> values() {
                    if (materialized == null) {
                        Set<String> result = new HashSet<>(); int i = 0;
                        for (Entry entry : entries) { check(i++); result.add(entry.key()); }
                        materialized = result;
                    }
                    return materialized;
                }
                @Override public int size() { return values().size(); }
                @Override public boolean contains(Object key) { return values().contains(key); }
                @Override public Iterator<String> iterator() { return Collections.unmodifiableSet(values()).iterator(); }
            });
        }

        Map<String, Integer> ranks(String value) {
            if (Objects.equals(order, value)) return ranks;
            Map<String, Integer> out = new HashMap<>();
            try {
                JSONArray a = new JSONArray(value);
                for (int i = 0; i < a.length(); i++) {
                    check(i);
                    out.put(a.optString(i), i);
                }
            } catch (Exception ignored) { }
            order = value; ranks = out;
            return out;
        }
    }

    static final class Entry {
        final Core.Item item;
        final String scope;
        final long added;
        final float rating;
        private String name, group, rawName, rawGroup;
        private String family, familyName, familyGroup, familyGenre;
        private String movieKey, movieName, movieYear;

        Entry(Core.Item item, String scope) {
            this.item = item; this.scope = scope;
            added = CatalogWorker.added(item.added);
            float parsed;
            try { parsed = Float.parseFloat(item.rating); }
            catch (Exception e) { parsed = 0f; }
            rating = parsed;
        }

        String key() { return Core.itemKey(scope, item); }
        String name() {
            if (name == null || !Objects.equals(rawName, item.name))
                name = SmartLibrary.normalize(rawName = item.name);
            return name;
        }
        String group() {
            if (group == null || !Objects.equals(rawGroup, item.group))
                group = SmartLibrary.normalize(rawGroup = item.group);
            return group;
        }
        String family() {
            if (!"live".equals(item.kind)) return "";
            if (family == null || !Objects.equals(familyName, item.name)
                    || !Objects.equals(familyGroup, item.group)
                    || !Objects.equals(familyGenre, item.genre)) {
                familyName = item.name; familyGroup = item.group; familyGenre = item.genre;
                family = LiveCategories.family(item);
            }
            return family;
        }
        String movieKey() {
            if (movieKey == null || !Objects.equals(movieName, item.name)
                    || !Objects.equals(movieYear, item.year)) {
                movieName = item.name; movieYear = item.year;
                movieKey = SmartLibrary.browseMovieKey(item);
            }
            return movieKey;
        }
    }
}
