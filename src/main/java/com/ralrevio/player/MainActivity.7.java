package com.ralrevio.player;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

public class MainActivity extends Activity {
    interface Job { void run() throws Exception; }
    List<Core.Item> shown = new ArrayList<>();
    CardAdapter adapter; GridView grid; ListView categories; ArrayAdapter<String> categoryAdapter; TextView heading, status; Button connect;
    App app; SharedPreferences prefs;
    boolean busy = false;
    volatile int operationGeneration = 0;
    Future<?> operationTask;
    String group = "";
    boolean favoritesOnly = false;
    boolean watchlistOnly = false;
    String yearFilter = "";
    String genreFilter = "";
    String languageFilter = "";
    boolean recentOnly = false;
    boolean recommendOnly = false;
    float ratingFloor = 0.0F;
    CatalogWorker.Result catalogResult;
    long catalogBegan;
    boolean catalogLoading = false;
    boolean catalogPartial = false;
    int catalogPage = 0;
    int catalogPageSize = 1;
    int catalogRowHeight;
    int categoryPage = 0;
    String categoryPageGroup = "";
    int categoryPageSize = 1;
    final List<String> categoryKeys = new ArrayList<>();
    final List<String> categoryLabels = new ArrayList<>();

    void populateInitialCategories(List<Core.Item> base) {
        if (categories == null || categoryAdapter == null) return;
        categoryKeys.clear();
        categoryLabels.clear();
        // categoryKeys and categoryLabels are parallel lists. Index 0 is always the empty key
        // meaning all items. Selection code reads a key by the label's position, so both lists
        // must grow together.
        categoryKeys.add("");
        categoryLabels.add(allLabel() + " · " + x("معاينة", "Preview"));
        // LinkedHashMap keeps groups in first-seen order. Items with a null or empty group are not
        // counted.
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Core.Item item : base) {
            String value = item.group == null ? "" : item.group;
            if (!value.isEmpty()) counts.put(value, counts.getOrDefault(value, 0) + 1);
        }
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            categoryKeys.add(entry.getKey());
            // The "+" marks these counts as a lower bound taken from a preview subset.
            categoryLabels.add(entry.getKey() + " (" + entry.getValue() + "+)");
        }
        categoryAdapter.notifyDataSetChanged();
        configureCategoryPage();
        updateCategoryPager();
    }
    void applyCatalog(CatalogWorker.Result result) {
        updateCatalogToolIcons();
        shown = result.rows;
        if (!shown.isEmpty()) CatalogTimings.first(MainActivity.this, catalogBegan, shown.size());
        // Timing is finished only after the catalog stops loading. Partial deliveries record only
        // the first rows.
        if (!catalogLoading) CatalogTimings.finish(MainActivity.this, catalogBegan, "ready");
        // The page is clamped after the row count changes, so a shorter result never leaves the
        // grid on a page past the end.
        catalogPage = CatalogPages.clampPage(catalogPage, shown.size(), catalogPageSize);
        configureCatalogPage();
        if (adapter != null) adapter.notifyDataSetChanged();
        populateCategories();
        updateCatalogPager();
        boolean linear = "live".equals(app.kind);
        String title = !linear && recentOnly ? x("المضاف حديثًا", "Recently added")
                : !linear && recommendOnly ? x("مقترحات محلية من بيانات المشاهدة", "Local suggestions from viewing metadata")
                : favoritesOnly ? t("favorites")
                : !linear && watchlistOnly ? x("أريد مشاهدته", "Watchlist")
                : t(app.kind);
        if (heading != null) heading.setText(title + "  /  " + shown.size() + (group.isEmpty() ? "" : "  •  " + categoryLabel(group))
            + (catalogPartial ? " · " + x(catalogLoading ? "جارٍ جلب البقية…" : "قائمة جزئية؛ تحديث لإكمالها",
                catalogLoading ? "Fetching remaining items…" : "Partial list; refresh to complete") : ""));
        if (status != null) { status.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
            status.setText(!busy && !catalogLoading ? t("empty") : t("loading")); }
    }
    void advancedFilters() {
        if ("live".equals(app.kind)) { chooseLiveCategory(); return; }
        CatalogWorker.Result cached = catalogResult;
        // Filter choices come from the cached result only when it was built from the current item
        // list. The check compares object identity, not contents.
        if (cached == null || cached.request.source != app.items) {
            Toast.makeText(this, x("جارٍ تجهيز الفلاتر، حاول بعد لحظة", "Preparing filters; try again in a moment"), Toast.LENGTH_SHORT).show(); return;
        }
        List<String> years = cached.years; List<String> genres = cached.genres;
        List<String> languages = cached.languages;
        LinearLayout box = column(); box.setPadding(dp(16), dp(12), dp(16), dp(12));
        List<String> yearChoices = new ArrayList<>(); yearChoices.add(x("كل السنوات", "All years")); yearChoices.addAll(years);
        Spinner yearSpinner = filterSpinner(box, x("سنة الإصدار", "Release year"), yearChoices, yearFilter);
        List<String> genreChoices = new ArrayList<>(); genreChoices.add(x("كل الأنواع", "All genres")); genreChoices.addAll(genres);
        Spinner genreSpinner = filterSpinner(box, x("النوع (حسب بيانات المزود)", "Genre (provider metadata)"), genreChoices, genreFilter);
        List<String> languageChoices = new ArrayList<>(); languageChoices.add(x("كل اللغات", "All languages")); languageChoices.addAll(languages);
        Spinner languageSpinner = filterSpinner(box, x("اللغة (حسب بيانات المزود)", "Language (provider metadata)"), languageChoices, languageFilter);
        String[] ratingChoices = {x("كل التقييمات", "All ratings"), "5+", "6+", "7+", "8+"};
        box.addView(text(x("أقل تقييم", "Minimum rating"), 12));
        Spinner ratingSpinner = new Spinner(this);
        ratingSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, ratingChoices));
        // This maps the saved floor to a spinner index. 7.0 gives round(7) - 4 = 3, which is "7+".
        // Floors outside 5..8 are clamped to index 1..4, and 0 or below selects "All ratings".
        ratingSpinner.setSelection(ratingFloor <= 0 ? 0 : Math.min(4, Math.max(1, Math.round(ratingFloor) - 4)));
        box.addView(ratingSpinner);
        CheckBox dedupe = new CheckBox(this); dedupe.setText(x("جمع نسخ الفيلم المتكررة", "Group duplicate movie versions"));
        dedupe.setTextColor(Color.WHITE); dedupe.setChecked(prefs.getBoolean("dedupe_movies", true));
        box.addView(dedupe);
        TextView note = text(x("الفلاتر والبحث في القصة والممثلين تستخدم بيانات المصدر المتاحة؛ العناصر بلا مدة لا تدخل اقتراحات الوقت.",
                "Filters, story and cast searches use available source metadata; unknown durations are excluded from time-based results."), 12);
        note.setTextColor(Ui.muted); box.addView(note);
        new Ui.DialogBuilder(this).setTitle(x("فلاتر متقدمة", "Advanced filters")).setView(scroll(box))
            .setPositiveButton(t("save"), (dialog, which) -> {
                yearFilter = yearSpinner.getSelectedItemPosition() == 0 ? "" : yearChoices.get(yearSpinner.getSelectedItemPosition());
                genreFilter = genreSpinner.getSelectedItemPosition() == 0 ? "" : genreChoices.get(genreSpinner.getSelectedItemPosition());
                languageFilter = languageSpinner.getSelectedItemPosition() == 0 ? "" : languageChoices.get(languageSpinner.getSelectedItemPosition());
                // This is the inverse of the mapping above: index 3 + 4 gives a floor of 7.
                ratingFloor = ratingSpinner.getSelectedItemPosition() == 0 ? 0 : ratingSpinner.getSelectedItemPosition() + 4f;
                prefs.edit().putBoolean("dedupe_movies", dedupe.isChecked()).apply(); render();
            }).setNeutralButton(x("مسح الفلاتر", "Clear filters"), (dialog, which) -> {
                yearFilter = ""; genreFilter = ""; languageFilter = ""; ratingFloor = 0; recentOnly = false; recommendOnly = false; render();
            }).setNegativeButton(t("cancel"), null).show();
    }
    String allLabel() { return x(app.kind.equals("live") ? "كل القنوات" : app.kind.equals("movie") ? "كل الأفلام" : "كل المسلسلات", "All " + t(app.kind)); }
    String categoryLabel(String value) { return LiveCategories.isFamily(value) ? LiveCategories.label(value, "ar".equals(Lang.code)) : value; }
    void chooseLiveCategory() {
        CatalogWorker.Result cached = catalogResult;
        if (cached == null || cached.request.source != app.items) {
            Toast.makeText(this, x("جارٍ تجهيز تصنيفات القنوات، حاول بعد لحظة", "Preparing channel categories; try again in a moment"), Toast.LENGTH_SHORT).show(); return; }
        populateCategories();
        new Ui.DialogBuilder(this).setTitle(x("تصنيفات القنوات المباشرة", "Live channel categories"))
            .setSingleChoiceItems(categoryLabels.toArray(new String[0]), Math.max(0, categoryKeys.indexOf(group)),
                (dialog, which) -> { selectCategory(which); dialog.dismiss(); })
            .setNegativeButton(t("close"), null).show();
    }
    void populateCategories() {
        if (categories == null || categoryAdapter == null) return;
        categoryKeys.clear();
        categoryLabels.clear();
        categoryKeys.add("");
        categoryLabels.add(allLabel() + "  (" + (catalogResult != null &&
            catalogResult.request.source == app.items ? catalogResult.visibleCount : 0) + ")");
        if (catalogResult != null && catalogResult.request.source == app.items) {
            for (Map.Entry<String,Integer> entry : catalogResult.categoryCounts.entrySet()) {
                categoryKeys.add(entry.getKey());
                categoryLabels.add(categoryLabel(entry.getKey()) + "  (" + entry.getValue() + ")");
            }
        }
        // The page jumps to the selected group only when the group has changed. Otherwise the page
        // the user scrolled to is kept and only clamped to the new list size.
        if (!categoryPageGroup.equals(group)) {
            categoryPageGroup = group;
            // A group missing from the keys falls back to index 0, the "all" entry.
            categoryPage = CatalogPages.pageForIndex(Math.max(0, categoryKeys.indexOf(group)),
                categoryKeys.size(), categoryPageSize);
        }
        categoryPage = CatalogPages.clampPage(categoryPage, categoryKeys.size(), categoryPageSize);
        categoryAdapter.notifyDataSetChanged();
        configureCategoryPage();
        updateCategoryPager();
    }
    void selectCategory(int index) {
        // Indexes can come from dialogs built on an older label list, so out-of-range values are
        // ignored.
        if (index < 0 || index >= categoryKeys.size()) return;
        group = categoryKeys.get(index); favoritesOnly = false; Glitch.screen(this); render();
        if (grid != null) { grid.setSelection(0); grid.requestFocus(); }
    }
    void chooseGroup() {
        if (categoryLabels.isEmpty()) return;
        new Ui.DialogBuilder(this).setTitle(t("categories")).setItems(categoryLabels.toArray(new String[0]),
            (d,i) -> selectCategory(i)).show();
    }
    View liveRow(Core.Item item, int number) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setBackground(Ui.card(this)); row.setPadding(dp(8),dp(4),dp(8),dp(4));
        int height = catalogPaged() ? Math.max(1, catalogRowHeight) : dp(76);
        // The logo fits inside the row height less 8dp and is kept between 12dp and 52dp.
        int logoSize = Math.max(dp(12), Math.min(dp(52), height - dp(8)));
        ImageView logo = new ImageView(this); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        row.addView(logo, new LinearLayout.LayoutParams(logoSize, logoSize));
        Images.load(logo, item.logo, "live");
        // The number is shown 1-based and zero-padded to three digits: position 6 shows as "007".
        // Locale.US keeps the digits ASCII.
        TextView name = text(String.format(Locale.US, "%03d  ", number + 1) + item.name,
            catalogPaged() ? 13 : 15); name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END); name.setPadding(dp(8), 0, dp(8), 0);
        row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        row.setContentDescription(item.name); return row;
    }
    void cancelOperation() {
        // Bumping the generation first makes any callback already posted by the old task find a
        // mismatch and return, so a late result can neither reset busy nor run its after step.
        operationGeneration++;
        Future<?> task = operationTask;
        operationTask = null;
        if (task != null) {
            task.cancel(true);
            // cancel(true) does not take a task that has not started out of the executor queue.
            // Removing it keeps the queue from filling with dead work.
            if (app.io instanceof ThreadPoolExecutor) {
                ((ThreadPoolExecutor) app.io).getQueue().remove(task);
            }
        }
        busy = false;
        if (connect != null) connect.setEnabled(true);
        syncLoadingOverlay();
    }

    /**
     * Only one operation runs at a time: a call made while busy, finishing or destroyed is dropped
     * without running the job or the after callback. Each accepted call takes a new generation
     * number, and its UI callbacks act only while that number is still current.
     */
    void execute(Job job, Runnable after) {
        if (busy || isFinishing() || isDestroyed()) return;
        busy = true;
        final int generation = ++operationGeneration;
        if (connect != null) connect.setEnabled(false);
        if (status != null) { status.setVisibility(View.VISIBLE); status.setText(t("loading")); }
        syncLoadingOverlay();
        try {
            operationTask = app.io.submit(() -> {
            boolean interrupted = false;
            try {
                job.run();
                // The interrupt flag is read right after the job returns, because a cancelled job
                // may still finish normally. In that case nothing is posted to the UI.
                interrupted = Thread.currentThread().isInterrupted();
            } catch (Exception e) {
                // An exception caused by cancellation is not reported as a connection failure.
                if (Thread.currentThread().isInterrupted()) return;
                // Strip URLs and account credentials before the error is stored or shown.
                String message = (e.getClass().getSimpleName() + ": " + e.getMessage())
                    .replaceAll("https?://\\S+", "[URL]");
                Core.Account account = app.account;
                if (account != null) {
                    if (account.password != null && !account.password.isEmpty())
                        message = message.replace(account.password, "[PASSWORD]");
                    if (account.user != null && !account.user.isEmpty())
                        message = message.replace(account.user, "[USER]");
                }
                // The stored and shown detail is capped at 500 characters.
                final String detail = message.length() > 500 ? message.substring(0, 500) : message;
                runOnUiThread(() -> {
                    if (isDestroyed() || isFinishing() || generation != operationGeneration) return;
                    operationTask = null;
                    busy = false; syncLoadingOverlay(); prefs.edit().putString("last_error", detail)
                        .putLong("last_error_at", System.currentTimeMillis()).apply();
                    if (connect != null) connect.setEnabled(true); render();
                    message(x("تعذّر الاتصال. تحقق من الشبكة والاشتراك ثم أعد المحاولة.\nالتفاصيل: ",
                        "Connection failed. Check network and subscription, then retry.\nDetails: ") + detail);
                });
                return;
            }
                if (interrupted) return;
                runOnUiThread(() -> {
                    if (isDestroyed() || isFinishing() || generation != operationGeneration) return;
                    operationTask = null;
                    busy = false; syncLoadingOverlay(); if (connect != null) connect.setEnabled(true); after.run(); render();
                });
            });
        } catch (RejectedExecutionException tooMany) {
            operationTask = null;
            busy = false; syncLoadingOverlay(); if (connect != null) connect.setEnabled(true);
            if (status != null) status.setText(x("جارٍ إتمام عملية أخرى، حاول بعد لحظة.",
                "Another operation is finishing. Try again shortly."));
        }
    }

}
