package com.ralrevio.player;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// This part of the main activity class covers catalog and category paging,
// profile storage and dialogs, building the catalog request, and rendering the catalog.
// Members used here but declared elsewhere in the class:
//   void syncLoadingOverlay()
//   void cancelRender()
//   int dp(float f)
//   String t(String s)
//   String x(String s, String s1)
//   void rebuild()
//   void message(String s)
//   boolean catalogPaged()
//   void populateInitialCategories(List<Core.Item> list)
//   void applyCatalog(CatalogWorker.Result result)
//   class CardAdapter extends BaseAdapter
public class MainActivity extends Activity {
    App app;
    SharedPreferences prefs;
    ListView categories;
    GridView grid;
    TextView status;
    TextView heading;
    CardAdapter adapter;
    List<Core.Item> shown = new ArrayList<>();
    Set<String> favorites;
    Set<String> watchlist;
    Set<String> hiddenItems;
    String profile = "Default";
    boolean favoritesOnly = false;
    boolean watchlistOnly = false;
    int sortMode = 3;
    int catalogPage = 0;
    int pendingCatalogIndex = -1;
    int categoryPage = 0;
    int catalogPageSize = 1;
    int categoryPageSize = 1;
    int catalogColumns = 1;
    int catalogRowHeight = 0;
    int categoryRowHeight = 0;
    String catalogPageRequestKey = "";
    List<Core.Item> catalogPageSource;
    String group = "", query = "";
    String yearFilter = "", genreFilter = "", languageFilter = "";
    boolean recentOnly = false;
    boolean recommendOnly = false;
    final java.util.Set<String> newlyAdded = new java.util.HashSet<>();
    float ratingFloor = 0;
    String screen = "login";
    int scrollPosition = 0;
    // Single low-priority worker thread for catalog filtering and sorting.
    final ThreadPoolExecutor catalogCpu = new ThreadPoolExecutor(
        1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
        runnable -> {
            Thread thread = new Thread(runnable, "ralrevio-catalog");
            thread.setPriority(Thread.NORM_PRIORITY - 1); return thread; });
    final CatalogWorker catalogWorker = new CatalogWorker();
    final android.os.Handler catalogHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    Future<?> catalogTask;
    CatalogWorker.Result catalogResult;
    int renderGeneration = 0;
    long catalogBegan;
    List<Core.Item> immediateSource;
    final List<String> categoryKeys = new ArrayList<>();
    final List<String> categoryLabels = new ArrayList<>();
    ArrayAdapter<String> categoryAdapter;

    TextView catalogPageLabel;
    Button catalogPrevious;
    Button catalogNext;
    TextView categoryPageLabel;
    Button categoryPrevious;
    Button categoryNext;

    void configureCatalogPage() {
        if (grid == null) {
            return; }
        if (!catalogPaged()) {
            // Without paging, the pending index is used once as a scroll target and then cleared.
            if (pendingCatalogIndex >= 0 && !shown.isEmpty()) {
                grid.setSelection(Math.min(pendingCatalogIndex, shown.size() - 1));
                pendingCatalogIndex = -1;
            }
            return; }
        int hi = grid.getHeight() - grid.getPaddingTop() - grid.getPaddingBottom();
        int width = grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
        // Before layout, the sizes are zero. The previous page size is kept until a later call has
        // real dimensions.
        if (hi <= 0 || width <= 0) {
            return; }
        int columns = "live".equals(app.kind)
            ? 1 : Math.max(1, Math.min(6, width / dp(108)));
        int targetHeight = dp("live".equals(app.kind) ? 56 : 132);
        int rows = Math.max(1, hi / targetHeight);
        int gap = dp(6);
        // Gaps between rows are taken out first. For example, 1000px of height with 132px targets
        // gives 7 rows and (1000 - 6*6) / 7 = 137px per row.
        int rowHeight = Math.max(1, (hi - gap * (rows - 1)) / rows);
        int pageSize = Math.max(1, rows * columns);
        // Paging follows an item rather than a page number. It uses the pending index, or else the
        // first item of the current page under the old page size, and then recomputes the page
        // under the new size.
        int firstItem = pendingCatalogIndex >= 0 ? pendingCatalogIndex
            : CatalogPages.start(catalogPage, shown.size(), catalogPageSize);
        boolean layoutChanged = columns != catalogColumns
            || rowHeight != catalogRowHeight || pageSize != catalogPageSize;
        catalogColumns = columns;
        catalogRowHeight = rowHeight;
        catalogPageSize = pageSize;
        catalogPage = CatalogPages.pageForIndex(firstItem, shown.size(), catalogPageSize);
        if (!shown.isEmpty()) {
            // The anchor is clamped to 0..shown.size()-1 and kept for later layouts. It is left
            // unchanged when the list is empty.
            pendingCatalogIndex = Math.min(Math.max(0, firstItem), shown.size() - 1);
        }
        if (layoutChanged) {
            grid.setNumColumns(columns);
            if (adapter != null) adapter.notifyDataSetChanged();
            grid.setSelection(0);
        }
        updateCatalogPager();
    }

    void updateCatalogPager() {
        if (catalogPageLabel == null) {
            return; }
        catalogPage = CatalogPages.clampPage(catalogPage, shown.size(), catalogPageSize);
        int count = CatalogPages.pageCount(shown.size(), catalogPageSize);
        int start = CatalogPages.start(catalogPage, shown.size(), catalogPageSize);
        int visibleCount = CatalogPages.count(catalogPage, shown.size(), catalogPageSize);
        // With start 24 and 12 visible items, the range reads "25–36". An empty page reads 0 for
        // both the page number and the first item.
        String label = x("صفحة ", "Page ") + (count == 0 ? 0 : catalogPage + 1)
            + " / " + count + "  \u2022  " + (visibleCount == 0 ? 0 : start + 1)
            + "\u2013" + (start + visibleCount) + " / " + shown.size();
        // The text is set only when it changes, which avoids needless relayouts on each pass.
        if (!TextUtils.equals(catalogPageLabel.getText(), label)) {
            catalogPageLabel.setText(label); }
        catalogPrevious.setEnabled(catalogPage > 0);
        catalogNext.setEnabled(catalogPage + 1 < count);
    }

    void changeCatalogPage(int direction) {
        if (!catalogPaged()) return;
        int next = CatalogPages.clampPage(catalogPage + direction,
            shown.size(), catalogPageSize);
        if (next == catalogPage) return;
        catalogPage = next;
        // An explicit page turn drops the anchor so the next layout pass does not jump back.
        pendingCatalogIndex = -1;
        adapter.notifyDataSetChanged();
        grid.setSelection(0);
        updateCatalogPager();
        Glitch.screen(this);
    }

    void configureCategoryPage() {
        if (!catalogPaged() || categories == null) return;
        int hi = categories.getHeight();
        if (hi <= 0) return;
        int rows = Math.max(1, hi / dp(36));
        int rowHeight = Math.max(1, (hi - dp(3) * (rows - 1)) / rows);
        // The category list is refreshed and scrolled to the top only when the row count or row
        // height changed.
        boolean changed = categoryPageSize != rows || categoryRowHeight != rowHeight;
        categoryPageSize = rows;
        categoryRowHeight = rowHeight;
        categoryPage = CatalogPages.clampPage(categoryPage,
            categoryKeys.size(), categoryPageSize);
        if (changed && categoryAdapter != null) {
            categoryAdapter.notifyDataSetChanged();
            categories.setSelection(0); }
        updateCategoryPager();
    }

    void changeCategoryPage(int direction) {
        int next = CatalogPages.clampPage(categoryPage + direction,
            categoryKeys.size(), categoryPageSize);
        if (next == categoryPage) return;
        categoryPage = next;
        categoryAdapter.notifyDataSetChanged();
        categories.setSelection(0);
        updateCategoryPager();
    }

    void updateCategoryPager() {
        if (categoryPageLabel == null) return;
        int count = CatalogPages.pageCount(categoryKeys.size(), categoryPageSize);
        String label = (count == 0 ? 0 : categoryPage + 1) + "/" + count;
        if (!TextUtils.equals(categoryPageLabel.getText(), label)) {
            categoryPageLabel.setText(label); }
        categoryPrevious.setEnabled(categoryPage > 0);
        categoryNext.setEnabled(categoryPage + 1 < count);
    }

    // Resets paging whenever the selection or the item source changes.
    void prepareCatalogPageRequest() {
        // The NUL separators stop neighbouring fields from running together: group "ab" with query
        // "c" and group "a" with query "bc" give different keys.
        String key = app.kind + '\0' + app.scope + '\0' + profile + '\0'
            + group + '\0' + query + '\0' + yearFilter + '\0' + genreFilter + '\0'
            + languageFilter + '\0'
            + ratingFloor + '/' + sortMode + '/' + favoritesOnly + '/'
            + watchlistOnly + '/' + recentOnly + '/' + recommendOnly + '/'
            + prefs.getBoolean("dedupe_movies", true);
        // An empty key means no request has been prepared yet, so the first call keeps any
        // restored page and scroll position. After that, a change in any field or a different
        // items list (compared by reference, not content) returns to page 0.
        if (!catalogPageRequestKey.isEmpty()
                && (!key.equals(catalogPageRequestKey)
                || catalogPageSource != app.items)) {
            catalogPage = 0;
            pendingCatalogIndex = -1;
            scrollPosition = 0; }
        catalogPageRequestKey = key;
        catalogPageSource = app.items;
    }

    String profileKey(String suffix) {
        // Profile names can hold any characters. Hashing maps them to fixed keys, which needs
        // Core.hash to return at least 12 characters.
        return "profile_" + Core.hash(profile).substring(0, 12) + "_" + suffix; }
    void loadProfileData() {
        String[] suffixes = {"favorites", "watchlist", "hidden_items"};
        String[] legacy = {"favorites", "watchlist", "hidden_items"};
        // The old unscoped sets are copied once, and only into the Default profile. Other
        // profiles, and Default after migration, start empty.
        boolean migrated = prefs.getBoolean("profiles_migrated_v1", false);
        for (int i = 0; i < suffixes.length; i++) {
            String key = profileKey(suffixes[i]);
            if (!prefs.contains(key)) {
                Set<String> seed = !migrated && profile.equals("Default")
                    ? prefs.getStringSet(legacy[i], new java.util.HashSet<>())
                    : new java.util.HashSet<>();
                // A fresh copy is stored rather than the set returned by getStringSet.
                prefs.edit().putStringSet(key, new java.util.HashSet<>(seed)).apply(); } }
        // The flag is written after the loop, so seeding happens in the same run that checks it.
        if (!migrated) prefs.edit().putBoolean("profiles_migrated_v1", true).apply();
        // Working copies are made so that changes do not touch the sets held by SharedPreferences.
        favorites = new java.util.HashSet<>(
            prefs.getStringSet(profileKey("favorites"), new java.util.HashSet<>()));
        watchlist = new java.util.HashSet<>(
            prefs.getStringSet(profileKey("watchlist"), new java.util.HashSet<>()));
        hiddenItems = new java.util.HashSet<>(
            prefs.getStringSet(profileKey("hidden_items"), new java.util.HashSet<>()));
    }
    void manageProfiles() {
        Set<String> profiles = new java.util.HashSet<>(prefs.getStringSet(
            "profiles", new java.util.HashSet<>(Collections.singletonList("Default"))));
        // Default is always listed, even if the stored set lacks it.
        profiles.add("Default");
        final List<String> profileList = new ArrayList<>(profiles);
        Collections.sort(profileList, String.CASE_INSENSITIVE_ORDER);
        String[] labels = new String[profileList.size()];
        for (int i = 0; i < profileList.size(); i++) {
            labels[i] = (profileList.get(i).equals(profile) ? "\u2713 " : "")
                + profileList.get(i); }
        new Ui.DialogBuilder(this)
            .setTitle(x("ملفات المستخدمين المحلية", "Local user profiles"))
            .setItems(labels, (d, which) -> {
                profile = profileList.get(which);
                prefs.edit()
                    .putString("active_profile", profile)
                    .putStringSet("profiles", new java.util.HashSet<>(profiles))
                    .apply();
                loadProfileData();
                favoritesOnly = false; watchlistOnly = false;
                group = ""; query = "";
                screen = "home"; rebuild();
                Toast.makeText(this, x("تم التبديل إلى الملف: ",
                    "Switched profile: ") + profile, Toast.LENGTH_SHORT).show(); })
            .setPositiveButton(x("إضافة ملف", "Add profile"),
                (d, w) -> createProfile(profiles))
            .setNeutralButton(x("حذف الملف الحالي", "Delete current profile"),
                (d, w) -> {
                    if (profile.equals("Default")) {
                        message(x("لا يمكن حذف الملف الافتراضي.",
                            "The Default profile cannot be deleted."));
                        return; }
                    new Ui.DialogBuilder(this)
                        .setTitle(x("حذف الملف الحالي؟", "Delete current profile?"))
                        .setMessage(x("سيحذف تفضيلات هذا الملف فقط؛ الاشتراكات تبقى محفوظة.",
                            "Only this profile's preferences will be deleted; saved subscriptions remain."))
                        .setPositiveButton(x("حذف", "Delete"), (dd, ww) -> {
                            // Only this profile's three sets are removed, and the active profile
                            // falls back to Default.
                            profiles.remove(profile);
                            prefs.edit()
                                .putStringSet("profiles", new java.util.HashSet<>(profiles))
                                .putString("active_profile", "Default")
                                .remove(profileKey("favorites"))
                                .remove(profileKey("watchlist"))
                                .remove(profileKey("hidden_items"))
                                .apply();
                            profile = "Default"; loadProfileData(); rebuild(); })
                        .setNegativeButton(t("cancel"), null)
                        .show(); })
            .setNegativeButton(t("close"), null)
            .show(); }
    void createProfile(Set<String> profiles) {
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint(x("اسم الملف", "Profile name"));
        new Ui.DialogBuilder(this)
            .setTitle(x("إضافة ملف مستخدم", "Add local profile"))
            .setView(input)
            .setPositiveButton(x("إضافة", "Add"), (d, w) -> {
                String name = input.getText().toString().trim();
                // The limit applies after trimming. An existing name is not duplicated; adding it
                // switches to that profile and keeps its data.
                if (name.isEmpty() || name.length() > 24) {
                    message(x("الاسم مطلوب (حتى 24 حرفًا).",
                        "Enter a name up to 24 characters."));
                    return; }
                java.util.Set<String> updated = new java.util.HashSet<>(
                    prefs.getStringSet("profiles", new java.util.HashSet<>(
                    Collections.singletonList("Default"))));
                updated.add("Default");
                updated.add(name);
                prefs.edit().putStringSet("profiles", updated)
                    .putString("active_profile", name).apply();
                profile = name; loadProfileData();
                favoritesOnly = false; watchlistOnly = false;
                screen = "home"; rebuild(); })
            .setNegativeButton(t("cancel"), null)
            .show(); }

    /**
     * Null gives "". Case is lowered, Arabic alef forms become bare alef, alef maqsura becomes
     * yeh, teh marbuta becomes heh, and harakat are removed.
     */
    String normalizeSearch(String s) {
        if (s == null) return "";
        return s.toLowerCase(java.util.Locale.ROOT)
            .replace('\u0623', '\u0627').replace('\u0625', '\u0627').replace('\u0622', '\u0627')
            .replace('\u0649', '\u064a').replace('\u0629', '\u0647')
            .replaceAll("[\\u064B-\\u065F\\u0670]", "").trim(); }
    CatalogWorker.Request catalogRequest() {
        String orderKey = "channel_order_"
            + Core.hash(app.scope == null ? "" : app.scope).substring(0, 12);
        String channelOrder = prefs.getString(profileKey(orderKey), "[]");
        return new CatalogWorker.Request(app.items,
                app.scope == null ? "" : app.scope, app.kind, group,
                query == null ? "" : query, yearFilter, genreFilter,
                languageFilter, favorites, watchlist, hiddenItems,
                newlyAdded, java.util.Collections.emptySet(), favoritesOnly,
                watchlistOnly, recentOnly,
                recommendOnly && !prefs.getBoolean("privacy_mode", false),
                prefs.getBoolean("parental_enabled", false),
                prefs.getBoolean("auto_categories", false),
                prefs.getBoolean("deduplicate_channels", true),
                prefs.getBoolean("dedupe_movies", true), sortMode,
                ratingFloor, channelOrder,
                new String[]{x("رياضة", "Sports"), x("أخبار", "News"),
                    x("أطفال", "Kids"), x("أفلام", "Movies"),
                    x("وثائقي", "Documentary"), x("غير مصنف", "Other")});
    }
    void render() {
        // This runs before the screen check, so filter changes reset paging even when the catalog
        // is not showing.
        prepareCatalogPageRequest();
        if (!screen.equals("catalog") || adapter == null) return;
        // searchDebounce is render itself, so a pending debounced call is dropped because this
        // call renders now.
        catalogHandler.removeCallbacks(searchDebounce);
        CatalogWorker.Request request = catalogRequest();
        // A cached result for the same selection is applied directly and no worker is started.
        if (catalogResult != null && request.sameSelection(catalogResult.request)) {
            applyCatalog(catalogResult);
            syncLoadingOverlay();
            return; }
        cancelRender();
        // Captured after cancelRender. A finished task may touch the UI only while
        // renderGeneration still equals this value.
        final int generation = renderGeneration;
        // The worker uses this copy rather than the field, so a profile switch during the work
        // cannot mix profiles.
        final String profileAtRender = profile;
        // A catalog counts as the same only when the source list is the same object and scope and
        // kind match. In that case the old rows stay on screen while the worker recomputes.
        // Otherwise the rows and categories are cleared so rows from another catalog never show.
        boolean sameCatalog = catalogResult != null
            && catalogResult.request.source == request.source
            && catalogResult.request.scope.equals(request.scope)
            && catalogResult.request.kind.equals(request.kind);
        if (!sameCatalog) {
            catalogResult = null;
            // Rows from the quick first pass survive only when they came from this same source and
            // the request is a plain default browse.
            if (immediateSource != request.source
                    || !CatalogWorker.isDefaultBrowse(request)) {
                shown = java.util.Collections.emptyList(); }
            adapter.notifyDataSetChanged();
            categoryKeys.clear(); categoryLabels.clear();
            if (categoryAdapter != null) categoryAdapter.notifyDataSetChanged(); }
        List<Core.Item> firstScreen
            = CatalogWorker.initialRows(request, 128);
        if (firstScreen != null && !firstScreen.isEmpty()) {
            immediateSource = request.source;
            shown = firstScreen;
            // Page geometry is set before the adapter is notified, so the grid draws with the new
            // page size.
            configureCatalogPage();
            adapter.notifyDataSetChanged();
            populateInitialCategories(firstScreen);
            CatalogTimings.first(this, catalogBegan, firstScreen.size());
        }
        if (status != null) {
            status.setText(x("جارٍ تجهيز القائمة… يمكنك الرجوع أو تغيير القسم",
                "Preparing the list\u2026 you can go back or switch sections"));
            status.setVisibility(shown.isEmpty() ? android.view.View.VISIBLE : android.view.View.GONE);
        }
        if (heading != null) {
            heading.setText(t(app.kind)
                + (shown.isEmpty()
                    ? "  \u2022  " + x("جارٍ التحميل…", "Loading\u2026")
                    : " / " + shown.size() + " \u00b7 "
                        + x("المحتوى متاح، تجهيز البقية…",
                              "Items available; preparing the rest\u2026")));
        }
        catalogTask = catalogCpu.submit(() -> {
            try {
                CatalogWorker.Request workerRequest = request;
                // Recent history is read on the worker thread. Its groups are normalized before
                // being passed on as liked groups.
                if (request.recommendOnly) {
                    Set<String> likedGroups = new java.util.HashSet<>();
                    for (RecentStore.Entry entry : RecentStore.listForProfile(
                            getApplicationContext(), profileAtRender)) {
                        likedGroups.add(SmartLibrary.normalize(entry.item.group)); }
                    workerRequest = request.withRecommendations(likedGroups); }
                CatalogWorker.Result result = catalogWorker.compute(workerRequest);
                runOnUiThread(() -> {
                    // The result is dropped if a newer render started, or if the screen, profile,
                    // item list, scope or kind changed while the worker ran.
                    if (isDestroyed() || isFinishing() || generation != renderGeneration
                            || !screen.equals("catalog") || !profileAtRender.equals(profile)
                            || app.items != request.source
                            || !request.scope.equals(app.scope)
                            || !request.kind.equals(app.kind)) return;
                    catalogTask = null;
                    catalogResult = result;
                    applyCatalog(result);
                    syncLoadingOverlay();
                }); }
            catch (CancellationException ignored) {}
            catch (Exception ex) {
                runOnUiThread(() -> {
                    if (generation != renderGeneration) return;
                    catalogTask = null;
                    syncLoadingOverlay();
                    if (status != null) {
                        status.setText(x("تعذر تجهيز القائمة. أعد المحاولة.",
                            "Could not prepare the list. Try again."));
                        status.setVisibility(android.view.View.VISIBLE);
                    }
                }); } });
        syncLoadingOverlay();
    }
    final Runnable searchDebounce = this::render;

}
