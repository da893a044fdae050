/*
 * Stores favourite and hidden item keys per profile, and a custom channel order per profile and
 * scope, in the private "preferences" file, then applies them to item lists. Writers resolve keys
 * from the active profile on every call, so after a profile switch they write to the new profile's
 * entries. Readers build a Snapshot from a single getAll call. visible and firstVisible filter
 * with that Snapshot, and category maps live items to built-in topic labels by pattern.
 */
package com.ralrevio.player;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.regex.Pattern;

import org.json.JSONArray;

/** Per-profile channel preferences: favourites, hidden items and custom order. */
public final class ChannelPrefs {
  /** Immutable view of the channel preferences for one scope. */
  public static final class Snapshot {
    public final String scope;
    public final Set<String> favorites;
    public final Set<String> hidden;
    public final boolean parental, deduplicate, autoCategories;
    /**
     * Maps each id in the stored order to its position; ids absent from the order are treated as
     * Integer.MAX_VALUE when sorting.
     */
    public final Map<String, Integer> orderRanks;

    Snapshot(
        String scope,
        Set<String> favorites,
        Set<String> hidden,
        boolean parental,
        boolean deduplicate,
        boolean autoCategories,
        String orderJson) {
      this.scope = scope;
      this.favorites = Collections.unmodifiableSet(new HashSet<>(favorites));
      this.hidden = Collections.unmodifiableSet(new HashSet<>(hidden));
      this.parental = parental;
      this.deduplicate = deduplicate;
      this.autoCategories = autoCategories;
      Map<String, Integer> ranks = new HashMap<>();
      try {
        JSONArray order = new JSONArray(orderJson);
        // Order text that is not a JSON array leaves the map empty, which turns custom ordering
        // off. For a repeated id the later position wins, so ["b","a","b"] gives a=1 and b=2.
        for (int i = 0; i < order.length(); i++) ranks.put(order.getString(i), i);
      } catch (Exception ignored) {}
      orderRanks = Collections.unmodifiableMap(ranks);
    }

    public boolean favorite(Core.Item item) {
      return !favorites.isEmpty() && favorites.contains(Core.itemKey(scope, item));
    }
  }

  private static final Pattern ADULT = Pattern.compile("adult|xxx|18\\+|للكبار", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
  /**
   * Pattern i takes label i from AR or EN, and the first match wins, so a name that has both sport
   * and news words is labelled Sports.
   */
  private static final Pattern[] CATEGORIES = {
    Pattern.compile("bein|sport|رياض|كوره|كرة|ملعب|الكأس", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE),
    Pattern.compile("news|أخبار|اخبار|الجزيره|الجزيرة|bbc|cnn", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE),
    Pattern.compile("kids|cartoon|أطفال|اطفال|كرتون|براعم|طيور", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE),
    Pattern.compile("movie|cinema|film|أفلام|افلام|سينما", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE),
    Pattern.compile("document|وثائق|ناشيونال|discovery", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
  };
  private static final String[] AR = {"رياضة", "أخبار", "أطفال", "أفلام", "وثائقي", "غير مصنف"};
  private static final String[] EN = {"Sports", "News", "Kids", "Movies", "Documentary", "Other"};

  private ChannelPrefs() {}
  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
  }
  private static String profile(Context context) {
    return prefs(context).getString("active_profile", "Default");
  }
  /**
   * Builds "profile_" plus 12 hash characters of the active profile, then "_" and the suffix.
   * snapshot builds the same prefix inline, so both must change together.
   */
  private static String key(Context context, String suffix) {
    return "profile_" + Core.hash(profile(context)).substring(0, 12) + "_" + suffix;
  }
  private static String orderKey(Context context, App app) {
    return key(context, "channel_order_")
        + Core.hash(app.scope == null ? "" : app.scope).substring(0, 12);
  }

  public static Set<String> favorites(Context context, App app) {
    return new HashSet<>(
        prefs(context).getStringSet(key(context, "favorites"), Collections.emptySet()));
  }
  public static boolean favorite(Context context, App app, Core.Item item) {
    return favorites(context, app).contains(app.key(item));
  }
  public static void toggleFavorite(Context context, App app, Core.Item item) {
    Set<String> value = favorites(context, app);
    String id = app.key(item);
    // add returns false when the id is already present, so one call adds an absent id and removes
    // a present one.
    if (!value.add(id)) value.remove(id);
    prefs(context).edit().putStringSet(key(context, "favorites"), value).apply();
  }
  public static void hide(Context context, App app, Core.Item item, boolean hidden) {
    Set<String> value =
        new HashSet<>(
            prefs(context).getStringSet(key(context, "hidden_items"), Collections.emptySet()));
    String id = app.key(item);
    if (hidden) value.add(id);
    else value.remove(id);
    prefs(context).edit().putStringSet(key(context, "hidden_items"), value).apply();
  }
  public static Snapshot snapshot(Context context, App app) {
    return snapshot(context, app.scope);
  }
  public static Snapshot snapshot(Context context, String scope) {
    Map<String, ?> values = prefs(context).getAll();
    String profile = (String) values.getOrDefault("active_profile", null);
    if (profile == null) profile = "Default";
    String prefix = "profile_" + Core.hash(profile).substring(0, 12) + "_";
    // A missing entry, or one not stored as a set, becomes an empty set.
    Set<String> favorites =
        values.get(prefix + "favorites") instanceof Set<?>
            ? (Set<String>) values.get(prefix + "favorites")
            : Collections.emptySet();
    Set<String> hiddenValue =
        values.get(prefix + "hidden_items") instanceof Set<?>
            ? (Set<String>) values.get(prefix + "hidden_items")
            : Collections.emptySet();
    Object rawOrder =
        values.get(
            prefix
                + "channel_order_"
                + Core.hash(scope == null ? "" : scope).substring(0, 12));
    // Parental mode and auto categories stay off unless stored as true, while de-duplication stays
    // on unless stored as false.
    return new Snapshot(
        scope,
        favorites,
        hiddenValue,
        Boolean.TRUE.equals(values.get("parental_enabled")),
        !Boolean.FALSE.equals(values.get("deduplicate_channels")),
        Boolean.TRUE.equals(values.get("auto_categories")),
        rawOrder instanceof String ? (String) rawOrder : "[]");
  }

  public static List<Core.Item> visible(Context context, App app, List<Core.Item> items) {
    return visible(snapshot(context, app), items);
  }

  public static List<Core.Item> visible(Snapshot snapshot, List<Core.Item> items) {
    List<Core.Item> output = new ArrayList<>(items.size());
    Set<String> seen = snapshot.deduplicate ? new HashSet<>() : Collections.emptySet();
    boolean noHidden = snapshot.hidden.isEmpty();
    for (Core.Item item : items) {
      // Drops null items, items whose Core.itemKey for the snapshot scope is hidden, and, in
      // parental mode, items whose group matches ADULT.
      if (item == null
          || !noHidden
              && snapshot.hidden.contains(Core.itemKey(snapshot.scope, item))
          || snapshot.parental
              && ADULT.matcher(item.group == null ? "" : item.group).find()) continue;
      // Only live items with a URL are de-duplicated, and the first occurrence of each URL is
      // kept.
      if ("live".equals(item.kind)
          && snapshot.deduplicate
          && item.url != null
          && !seen.add(item.url)) continue;
      output.add(item);
    }
    // The sort is stable, so with ranks {c:0, a:1} the list [a, b, c] becomes [c, a, b]: ranked
    // ids come first and unranked ones follow in input order.
    if (!snapshot.orderRanks.isEmpty())
      output.sort(
          (left, right) ->
              Integer.compare(
                  snapshot.orderRanks.getOrDefault(left.id, Integer.MAX_VALUE),
                  snapshot.orderRanks.getOrDefault(right.id, Integer.MAX_VALUE)));
    return output;
  }

  /**
   * Return the first visible live item by custom order without constructing the list. The loop
   * throws CancellationException when the thread is interrupted.
   */
  public static Core.Item firstVisible(Snapshot snapshot, List<Core.Item> items) {
    // Unlike visible, this skips non-live items and does no URL de-duplication. With no custom
    // order it returns the first item that passes. Otherwise the lowest rank wins, and the strict
    // comparison keeps the earliest item among equal ranks.
    Core.Item result = null;
    int bestRank = Integer.MAX_VALUE;
    for (Core.Item item : items) {
      if (Thread.currentThread().isInterrupted()) throw new CancellationException();
      if (item == null
          || !"live".equals(item.kind)
          || !snapshot.hidden.isEmpty()
              && snapshot.hidden.contains(Core.itemKey(snapshot.scope, item))
          || snapshot.parental
              && ADULT.matcher(item.group == null ? "" : item.group).find()) continue;
      if (snapshot.orderRanks.isEmpty()) return item;
      int rank = snapshot.orderRanks.getOrDefault(item.id, Integer.MAX_VALUE);
      if (result == null || rank < bestRank) {
        result = item;
        bestRank = rank;
      }
    }
    return result;
  }

  public static void move(Context context, App app, Core.Item item, int direction) {
    // Positions come from the visible form of the cached live items, or of app.playlist when that
    // cache has no entry. direction is added to the index, so -1 moves an item up and 1 moves it
    // down.
    List<Core.Item> live = app.cache.get("live");
    List<Core.Item> visible = visible(context, app, live == null ? app.playlist : live);
    int index = -1;
    for (int i = 0; i < visible.size(); i++) if (visible.get(i).id.equals(item.id)) index = i;
    // A missing item, or a target outside the list, leaves the stored order unchanged.
    if (index < 0 || index + direction < 0 || index + direction >= visible.size()) return;
    Collections.swap(visible, index, index + direction);
    JSONArray order = new JSONArray();
    for (Core.Item value : visible) order.put(value.id);
    // The whole visible order replaces the stored one. Items left out, such as hidden ones, later
    // sort after every ranked id.
    prefs(context).edit().putString(orderKey(context, app), order.toString()).apply();
  }
  public static String category(Core.Item item, boolean auto) {
    return category(item, auto, "ar".equals(Lang.code));
  }
  public static String category(Core.Item item, boolean auto, boolean arabic) {
    String group = item.group == null ? "" : item.group;
    // Without auto mode, or for non-live items, the raw group is returned, or an empty string when
    // the group is null.
    if (!auto || !"live".equals(item.kind)) return group;
    String haystack = item.name + " " + group;
    String[] names = arabic ? AR : EN;
    for (int i = 0; i < CATEGORIES.length; i++)
      if (CATEGORIES[i].matcher(haystack).find()) return names[i];
    // For example, a live item named "beIN Sports" matches the first pattern and gets Sports. An
    // item matching no pattern keeps its group, or gets Other, or its Arabic label, when the group
    // is empty.
    return group.isEmpty() ? names[5] : group;
  }
}
