package com.ralrevio.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainActivity extends Activity {
    App app;
    SharedPreferences prefs;

    List<Core.Item> shown = new ArrayList<>();

    CatalogWorker.Result catalogResult;

    Set<String> favorites;

    interface Job { void run() throws Exception; }

    String profile = "Default", screen = "login";
    int catalogPage, catalogRowHeight;
    boolean tv, wide;
    String group = "";
    boolean recentOnly = false, recommendOnly = false;
    boolean startupApplied = false, appLocked = false;
    int catalogPageSize = 1;


    void startDemo() {
        Core.Item video = new Core.Item("demo:owned", "Nova TV · "
                + x("مقطع تجريبي محلي", "Local demo clip"),
                x("محتوى تجريبي", "Demo content"), "android.resource://com.ralrevio.player/raw/demo",
                "movie", "");
        video.plot = x("مقطع رسوم واختبار صورة وصوت من إنتاج التطبيق، يعمل دون اشتراك أو إنترنت.",
                "An app-produced test pattern and audio clip, available offline without a subscription.");
        video.year = "2026";
        video.genre = x("تجريبي", "Demo");
        video.durationSeconds = 16;
        video.duration = "00:00:16";
        video.rating = "";
        // The "demo" scope is what playRecent accepts without an account.
        app.account = null; app.scope = "demo";
        app.items = new ArrayList<>(Collections.singletonList(video));
        app.cache.clear();
        app.catalogPreviews.clear();
        app.cache.put("movie", new ArrayList<>(app.items));
        app.kind = "movie"; app.playlist = new ArrayList<>(app.items);
        screen = "home"; recentOnly = false; recommendOnly = false; rebuild();
        Toast.makeText(this, x("وضع تجريبي بمقطع محلي؛ لا توجد قنوات اشتراك مرفقة",
                "Demo mode with an offline clip; no subscription channels included"),
                Toast.LENGTH_LONG).show();
    }

    /** Opt-in launcher behaviour: land directly on Live/Movies/Series, or reopen the last channel. */
    void applyStartScreen() {
        if (startupApplied) return;
        startupApplied = true;
        String value = prefs.getString("start_screen", "home");
        if ("last_section".equals(value)) value = prefs.getString("last_section", "home");
        if ("last_channel".equals(value)) openLastChannel();
        else if (Arrays.asList("live", "movie", "series").contains(value)) {
            // Stalker accounts only auto-open the Live section; for them, Movies and Series start
            // on home.
            if (app.account == null || !"stalker".equals(app.account.mode) || "live".equals(value)) openCatalog(value, false);
        }
    }

    void openLastChannel() {
        String id = getSharedPreferences("player", MODE_PRIVATE).getString("current_channel_id", "");
        String storedScope = getSharedPreferences("player", MODE_PRIVATE).getString("current_channel_scope", app.scope);
        String storedProfile = getSharedPreferences("player", MODE_PRIVATE).getString("current_channel_profile", profile);
        // A missing stored scope or profile defaults to the current one. The channel is only
        // reopened when both match, and an empty id then matches nothing.
        if (!storedScope.equals(app.scope) || !storedProfile.equals(profile)) {
            message(x("آخر قناة كانت من اشتراك آخر؛ بدّل إلى ذلك الاشتراك أولًا.",
                    "The last channel belongs to another subscription; switch to that subscription first."));
            return;
        }
        // With no cached live list, the current items are searched instead.
        for (Core.Item live : app.cache.getOrDefault("live", app.items))
            if (live.id.equals(id) && "live".equals(live.kind)) { open(live); return; }
        message(x("لا توجد قناة أخيرة محفوظة لهذا الاشتراك.",
                "No last channel saved for this subscription."));
    }

    void open(Core.Item item) {
        // Movies with several versions in the current catalog let the user pick one first.
        if (item.kind.equals("movie") && prefs.getBoolean("dedupe_movies", true) && catalogResult != null
                && catalogResult.request.source == app.items) {
            List<Core.Item> variants = catalogResult.versions.get(item);
            // A movie with a single version opens directly without a dialog.
            if (variants != null && variants.size() > 1) {
                String[] labels = new String[variants.size()];
                for (int i = 0; i < labels.length; i++) labels[i] = variants.get(i).name + " · " + variants.get(i).group;
                new Ui.DialogBuilder(this).setTitle(x("اختر نسخة الفيلم", "Choose movie version"))
                        .setItems(labels, (d, which) -> openSelection(variants.get(which)))
                        .setNegativeButton(t("cancel"), null).show();
                return;
            }
        }
        openSelection(item);
    }

    void openSelection(Core.Item item) {
        if (item.kind.equals("movie") || item.kind.equals("series")) {
            hideKeyboard();
            TitleDetailsActivity.open(this, item);
        }
        else openResolved(item);
    }

    void chooseSeason(Core.Item show, List<Core.Item> episodes) {
        // Insertion order keeps seasons in the order their first episode appears. Episodes with no
        // group are collected under one "Episodes" entry.
        LinkedHashMap<String, List<Core.Item>> seasons = new LinkedHashMap<>();
        for (Core.Item episode : episodes)
            seasons.computeIfAbsent(episode.group == null ? x("الحلقات", "Episodes") : episode.group,
                    ignored -> new ArrayList<>()).add(episode);
        List<String> labels = new ArrayList<>();
        List<List<Core.Item>> chosen = new ArrayList<>();
        for (Map.Entry<String, List<Core.Item>> entry : seasons.entrySet()) {
            labels.add(entry.getKey() + " · " + entry.getValue().size());
            chosen.add(entry.getValue());
        }
        new Ui.DialogBuilder(this).setTitle(show.name)
                .setItems(labels.toArray(new String[0]), (d, which) -> {
                    List<Core.Item> season = chosen.get(which);
                    String[] names = new String[season.size()];
                    for (int i = 0; i < names.length; i++) names[i] = season.get(i).name;
                    AlertDialog episodeDialog = new Ui.DialogBuilder(this).setTitle(labels.get(which))
                            .setItems(names, (inner, selected) -> {
                                // The playlist spans every episode of the show, not only the
                                // chosen season.
                                app.playlist = new ArrayList<>(episodes);
                                openResolved(season.get(selected));
                            })
                            .setPositiveButton(x("تحميل الموسم", "Download season"),
                                    (inner, ignored) -> OfflineDownloads.enqueueEpisodes(this, season))
                            .setNegativeButton(t("back"), (inner, ignored) -> chooseSeason(show, episodes)).create();
                    // Long-pressing an episode downloads that episode alone.
                    episodeDialog.setOnShowListener(dialogInterface -> {
                        if (episodeDialog.getListView() != null)
                            episodeDialog.getListView().setOnItemLongClickListener((parent, row, position, id) -> {
                                OfflineDownloads.enqueue(this, season.get(position));
                                return true;
                            });
                    });
                    episodeDialog.show();
                })
                .setNeutralButton(x("تحميل المسلسل", "Download series"),
                        (d, which) -> OfflineDownloads.enqueueEpisodes(this, episodes))
                .setNegativeButton(t("close"), null).show();
    }


    public void handleRemote(String action, String value) {
        // A locked app ignores all remote commands.
        if (appLocked || action == null) return;
        switch (action) {
            case "back": onBackPressed(); break;
            case "home": screen = app.account == null && app.items.isEmpty() ? "login" : "home"; rebuild(); break;
            case "ok": case "up": case "down": case "left": case "right": {
                int key = action.equals("up") ? KeyEvent.KEYCODE_DPAD_UP
                        : action.equals("down") ? KeyEvent.KEYCODE_DPAD_DOWN
                        : action.equals("left") ? KeyEvent.KEYCODE_DPAD_LEFT
                        : action.equals("right") ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_CENTER;
                // Both down and up are sent so that views see a complete key press.
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
                break;
            }
            case "search": applySearch(value == null ? "" : value); break;
        }
    }

    void playRecent(RecentStore.Entry entry) {
        // A one-element array lets the background lambda hand its result to the completion lambda.
        Core.Account[] account = new Core.Account[]{null};
        String activeProfile = profile;
        background(() -> { for (Core.Account candidate : Vault.list(getApplicationContext()))
            if (Vault.keyOf(candidate).equals(entry.scope)) { account[0] = candidate; break; } },
                () -> {
            // The result is dropped if the profile changed or the app was locked while the lookup
            // ran.
            if (!activeProfile.equals(profile) || appLocked) return;
            Core.Account selected = account[0];
            // Demo entries have no account and open without one.
            if (selected == null && !entry.scope.equals("demo")) {
                message(x("اشتراك هذا المحتوى غير موجود؛ أضفه أو استعد النسخة الاحتياطية أولًا.",
                        "This content's subscription is missing; add it or restore a backup first."));
                return;
            }
            Runnable open = () -> {
                // Switching subscriptions clears the catalog caches so the other subscription's
                // items are never shown.
                if (!app.scope.equals(entry.scope)) {
                    app.cache.clear(); app.catalogPreviews.clear(); app.items = Collections.emptyList();
                    catalogResult = null;
                }
                app.scope = entry.scope; app.account = selected;
                // Activation runs on the io executor and its failures are ignored; playback starts
                // regardless.
                if (selected != null) app.io.execute(() -> { try { Vault.activate(getApplicationContext(), selected); } catch (Exception ignored) { } });
                app.playing = entry.item; app.playlist = new ArrayList<>(Collections.singletonList(entry.item));
                Glitch.leave(this, () -> { startActivity(new Intent(this, PlayerActivity.class)); overridePendingTransition(0, 0); });
            };
            // An account must be unlocked before its content opens.
            if (selected != null) unlockAccount(selected, open); else open.run();
        });
    }
    class TvLoginFields extends GridLayout {
        TvLoginFields() { super(MainActivity.this); setLayoutDirection(View.LAYOUT_DIRECTION_RTL); setAlignmentMode(ALIGN_BOUNDS); }

        /** Lays the visible fields out in up to three columns; hidden fields take no space. */
        void reflow() {
            int visible = 0;
            for (int i = 0; i < getChildCount(); i++) if (getChildAt(i).getVisibility() != GONE) visible++;
            // The column count is the visible count capped at three, and at least one. For
            // example, 0 visible gives 1 column, 2 give 2, and 7 give 3.
            int columns = Math.min(3, Math.max(1, visible));
            // Both counts are cleared to GridLayout's undefined value before new specs are set.
            // GridLayout rejects a child whose column index lies outside the current count, so
            // shrinking from three columns to two would fail while old counts still apply.
            setColumnCount(Integer.MIN_VALUE);
            setRowCount(Integer.MIN_VALUE);
            int seen = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                boolean shown = child.getVisibility() != GONE;
                // Hidden children all share cell 0 with zero weight, zero width and zero height,
                // so they occupy no visible space and never shift the visible fields.
                int visualPosition = shown ? seen++ : 0;
                LayoutParams params = new LayoutParams(
                        spec(visualPosition / columns, GridLayout.FILL),
                        spec(visualPosition % columns, GridLayout.FILL, shown ? 1f : 0f));
                params.width = 0;
                params.height = shown ? dp(44) : 0;
                params.setMargins(dp(2), dp(2), dp(2), dp(2));
                child.setLayoutParams(params);
            }
            setColumnCount(columns);
            // This is the ceiling of visible over columns. For example, 5 visible in 3 columns
            // gives 2 rows; with none visible it stays at 1 row.
            setRowCount(Math.max(1, (visible + columns - 1) / columns));
            requestLayout();
        }
    }

    class HomeCardsRow extends LinearLayout {
        HomeCardsRow() { super(MainActivity.this); setOrientation(HORIZONTAL); }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            if (wideHomeCards()) {
                // On TV the wide row is held to at most 184dp when the height is bounded. An
                // unbounded height passes through unchanged.
                int height = tv && MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED
                        ? MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(heightSpec), dp(184)), MeasureSpec.EXACTLY)
                        : heightSpec;
                super.onMeasure(widthSpec, height);
                return;
            }
            // Narrow layouts cap the row at 720dp, and use 720dp outright when the parent sets no
            // width limit.
            int width = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
                    ? dp(720) : Math.min(MeasureSpec.getSize(widthSpec), dp(720));
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        }
    }

    class HomeSquareCard extends LinearLayout {
        HomeSquareCard() { super(MainActivity.this); setOrientation(VERTICAL); }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            if (wideHomeCards()) { super.onMeasure(widthSpec, heightSpec); return; }
            // Square card: the height follows the width.
            int edge = MeasureSpec.getSize(widthSpec);
            super.onMeasure(MeasureSpec.makeMeasureSpec(edge, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(edge, MeasureSpec.EXACTLY));
        }
    }

    class HomeActionsStrip extends HorizontalScrollView {
        private boolean first = true;
        private int previousWidth, previousContent, previousStart;

        HomeActionsStrip() { super(MainActivity.this); }

        /** Scroll position at which the strip shows its start: the far right in RTL, else 0. */
        private int startPosition() {
            // For example, with content 900px wide in a 400px strip with no padding, the RTL start
            // is 500.
            return Lang.rtl() && getChildCount() > 0
                    ? Math.max(0, getChildAt(0).getWidth() - getWidth() + getPaddingLeft() + getPaddingRight()) : 0;
        }

        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // The start check runs before super.onLayout, which may clamp the scroll. The strip
            // only re-anchors if it was still at its start position or this is the first layout; a
            // position the user scrolled to is kept.
            boolean atStart = first || getScrollX() == previousStart; super.onLayout(changed, left, top, right, bottom);
            int content = getChildCount() > 0 ? getChildAt(0).getWidth() : 0;
            if (atStart && (first || previousWidth != getWidth() || previousContent != content)) {
                // The scroll is reapplied after layout settles. It is skipped if the user scrolled
                // in the meantime or the view was detached.
                int startAt = getScrollX(); post(() -> { if (isAttachedToWindow() && getScrollX() == startAt) scrollTo(startPosition(), 0); });
            }
            // The start position is recorded after layout so the next pass compares against the
            // current content width.
            first = false; previousWidth = getWidth(); previousContent = content; previousStart = startPosition();
        }
    }

    class CardAdapter extends BaseAdapter {
        @Override public int getCount() {
            // In paged mode only the current page's slice is counted.
            return catalogPaged() ? CatalogPages.count(catalogPage, shown.size(), catalogPageSize) : shown.size();
        }

        @Override public Object getItem(int position) {
            int global = catalogGlobalPosition(position);
            return global >= 0 && global < shown.size() ? shown.get(global) : null;
        }

        @Override public long getItemId(int position) {
            return catalogGlobalPosition(position);
        }

        @Override public View getView(int position, View reusable, ViewGroup parent) {
            int global = catalogGlobalPosition(position);
            Core.Item itemAtPosition = (Core.Item) getItem(position);
            // A position outside the list yields an empty placeholder view.
            Core.Item item = itemAtPosition; if (item == null) return new View(MainActivity.this);
            if ("live".equals(item.kind)) return liveRow(item, global);
            LinearLayout card; Holder holder;
            // Only views tagged with a Holder are reused, so live rows and placeholders are never
            // recycled as cards.
            if (reusable instanceof LinearLayout && reusable.getTag() instanceof Holder) {
                card = (LinearLayout) reusable; holder = (Holder) card.getTag();
            } else {
                card = column(); card.setBackground(Ui.card(MainActivity.this)); card.setPadding(dp(catalogPaged() ? 4 : 7), dp(catalogPaged() ? 4 : 7), dp(catalogPaged() ? 4 : 7), dp(catalogPaged() ? 4 : 7));
                // The card takes D-pad focus itself rather than its children.
                card.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                holder = new Holder();
                holder.image = new ImageView(MainActivity.this); holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                card.addView(holder.image, new LinearLayout.LayoutParams(-1, 0, 1));
                holder.title = text("", catalogPaged() ? 11 : 13); holder.title.setTypeface(Ui.font(MainActivity.this));
                holder.title.setMaxLines(2); holder.title.setEllipsize(TextUtils.TruncateAt.END);
                holder.title.setPadding(0, dp(catalogPaged() ? 2 : 5), 0, 0); card.addView(holder.title);
                holder.group = text("", catalogPaged() ? 9 : 10); holder.group.setTextColor(Ui.muted);
                holder.group.setSingleLine(); holder.group.setEllipsize(TextUtils.TruncateAt.END); card.addView(holder.group);
                card.setTag(holder);
            }
            // Paged cards use the computed row height, never below 1px; otherwise a fixed 200dp or
            // 235dp is used.
            int imageHeight = catalogPaged() ? Math.max(1, catalogRowHeight) : dp(wide ? 200 : 235);
            card.setLayoutParams(new AbsListView.LayoutParams(-1, imageHeight));
            holder.image.setVisibility(ImageView.VISIBLE);
            Core.Item currentItem = item;
            holder.title.setText((favorites.contains(catalogResult != null ? catalogResult.keys.get(currentItem) : app.key(currentItem))
                    ? "♥ " : "") + item.name);
            holder.group.setText(item.group);
            Images.load(holder.image, item.logo, item.kind);
            card.setContentDescription(item.name);
            return card;
        }
    }

    class Holder { ImageView image; TextView title, group; }
}
