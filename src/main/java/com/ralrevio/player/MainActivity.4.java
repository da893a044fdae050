package com.ralrevio.player;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class MainActivity extends Activity {
    App app;
    SharedPreferences prefs;
    LinearLayout root;
    boolean tv, wide;
    boolean favoritesOnly = false, watchlistOnly = false;
    String screen = "login", group = "", query = "";
    boolean recentOnly = false, recommendOnly = false;

    void showTelevisionHome() {
        LinearLayout page = column(); page.setId(R.id.tv_home_layout); page.setGravity(Gravity.CENTER_HORIZONTAL);
        // Zero height with weight 1 lets the page take whatever height remains in root.
        root.addView(page, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout brandGroup = column(); brandGroup.setId(R.id.home_branding);
        brandGroup.setGravity(Gravity.CENTER); centerBrand(brandGroup);
        ImageView logo = new ImageView(this); logo.setId(R.id.home_logo);
        logo.setImageBitmap(Logo.get(this)); logo.setContentDescription("مشغل سهرة");
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        brandGroup.addView(logo, new LinearLayout.LayoutParams(dp(112), dp(112)));
        TextView brand = text("مشغل سهرة", 20); brand.setId(R.id.home_brand_name);
        brand.setGravity(Gravity.CENTER); brand.setIncludeFontPadding(false);
        brandGroup.addView(brand, new LinearLayout.LayoutParams(-2, dp(24)));
        TextView slogan = text(x("عالمك من الترفيه", "Your entertainment world"), 16);
        slogan.setId(R.id.home_tagline);
        slogan.setGravity(Gravity.CENTER); slogan.setTextColor(Ui.muted);
        slogan.setIncludeFontPadding(false);
        brandGroup.addView(slogan, new LinearLayout.LayoutParams(-2, dp(20)));
        page.addView(brandingBand(brandGroup, true), new LinearLayout.LayoutParams(-1, dp(156)));

        FrameLayout cardviewport = new FrameLayout(this);
        cardviewport.setId(R.id.tv_home_card_area);
        // The card viewport takes all the height left after the fixed-height branding, actions and
        // footer rows.
        page.addView(cardviewport, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout cards = new HomeCardsRow();
        // The direction is fixed to left-to-right so the card order stays the same when the
        // interface is in Arabic.
        cards.setId(R.id.home_cards); cards.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        cards.setGravity(Gravity.CENTER); cards.setWeightSum(3);
        // The LinkedHashSet keeps the stored order, drops unknown ids and repeats, and addAll then
        // appends any missing id in the default order. For example, "movie,foo,movie" becomes
        // movie, series, live.
        LinkedHashSet<String> order = new LinkedHashSet<>();
        for (String id : prefs.getString("home_order", "series,live,movie").split(","))
            if (Arrays.asList("live", "movie", "series").contains(id)) order.add(id);
        order.addAll(Arrays.asList("series", "live", "movie"));
        for (String id : order) {
            // Stalker-mode accounts get only the live card, so the row can hold one card in a
            // weight sum of 3.
            if (app.account != null && "stalker".equals(app.account.mode)
                    && !id.equals("live")) continue;
            homeCard(cards, id, false);
        }
        cardviewport.addView(cards, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));

        LinearLayout actions = new LinearLayout(this); addHomeActions(actions);
        GridLayout actionGrid = new GridLayout(this); actionGrid.setId(R.id.home_actions);
        actionGrid.setColumnCount(6);
        actionGrid.setRowCount(2);
        actionGrid.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
        List<View> actionButtons = new ArrayList<>();
        for (int i = 0; i < actions.getChildCount(); i++)
            actionButtons.add(actions.getChildAt(i));
        // The buttons are detached first because a view can have only one parent. Adding them to
        // the grid while they are still in actions would throw.
        actions.removeAllViews();
        for (int i = 0; i < actionButtons.size(); i++) {
            // Every child that addHomeActions adds must be a Button.
            Button action = (Button) actionButtons.get(i);
            // The description is taken before index 10 is relabelled, so that button keeps its
            // original text for accessibility.
            action.setContentDescription(action.getText());
            if (i == 10) action.setText(x("مقترحات محلية", "Local picks"));
            televisionControl(action, 16); action.setGravity(Gravity.CENTER);
            // Buttons fill the 6-column grid row by row. For example, index 7 lands in row 1,
            // column 1. A 13th button would ask for a third row beyond the two that were set.
            GridLayout.LayoutParams actionLayout = new GridLayout.LayoutParams(
                    GridLayout.spec(i / 6, GridLayout.FILL),
                    GridLayout.spec(i % 6, GridLayout.FILL, 1f));
            // Zero width with column weight 1 makes the six columns share the row width evenly.
            actionLayout.width = 0; actionLayout.height = dp(44);
            actionLayout.setMargins(dp(2), dp(2), dp(2), dp(2));
            actionGrid.addView(action, actionLayout);
        }
        page.addView(actionGrid, new LinearLayout.LayoutParams(-1, dp(96)));
        Button programming = homeProgrammingButton(true); programming.setTextSize(16);
        LinearLayout.LayoutParams programmingLayout =
                new LinearLayout.LayoutParams(-1, dp(40));
        programmingLayout.setMargins(dp(4), dp(2), dp(4), 0);
        page.addView(programming, programmingLayout);
        LinearLayout subscriptionWrapper = new LinearLayout(this);
        subscriptionWrapper.setId(R.id.home_subscription_info);
        // Baseline alignment is off so the two weighted labels are placed by gravity, not by their
        // text baselines.
        subscriptionWrapper.setBaselineAligned(false);
        subscriptionWrapper.setGravity(Gravity.CENTER);
        subscriptionWrapper.setPadding(dp(4), 0, dp(4), 0);
        TextView contentFinePrint = text(x(
                "المحتوى من اشتراكك • اضغط مطولًا للمفضلة",
                "Your subscription content • Hold for favorites"), 12);
        contentFinePrint.setId(R.id.home_content_hint);
        contentFinePrint.setContentDescription(x(
                "المحتوى من اشتراكك • اضغط مطولًا للمفضلة والترتيب والإخفاء",
                "Content from your subscription • Hold for favorites, order and hiding"));
        contentFinePrint.setTextColor(Ui.muted); contentFinePrint.setGravity(Gravity.CENTER);
        contentFinePrint.setSingleLine(true); contentFinePrint.setIncludeFontPadding(false);
        contentFinePrint.setEllipsize(TextUtils.TruncateAt.END);
        subscriptionWrapper.addView(contentFinePrint, new LinearLayout.LayoutParams(
                0, dp(24), 1.2f));
        // The expiry label is built against the current time in the device time zone, and it uses
        // Arabic wording when the language code is "ar".
        TextView expiry = text(SubscriptionExpiry.label(app.account, System.currentTimeMillis(),
                "ar".equals(Lang.code), TimeZone.getDefault()), 12);
        expiry.setId(R.id.home_subscription_expiry);
        expiry.setGravity(Gravity.CENTER); expiry.setTextColor(Ui.muted);
        expiry.setSingleLine(true); expiry.setIncludeFontPadding(false);
        expiry.setEllipsize(TextUtils.TruncateAt.END);
        subscriptionWrapper.addView(expiry, new LinearLayout.LayoutParams(0, dp(24), 1.3f));
        page.addView(subscriptionWrapper, new LinearLayout.LayoutParams(-1, dp(24)));
        // Focus is requested after layout. By the time this runs the activity may be finishing,
        // the screen may have changed, or every card may have been skipped, so each case is
        // checked first.
        root.post(() -> {
            if (isFinishing() || !screen.equals("home") || !cards.isAttachedToWindow()
                    || cards.getChildCount() == 0) return;
            View live = cards.findViewById(R.id.home_card_live);
            (live == null ? cards.getChildAt(0) : live).requestFocus();
        });
    }

    void showLandscapeHome() {
        LinearLayout page = column(); page.setId(R.id.home_landscape);
        page.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(page, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout brandGroup = column(); brandGroup.setId(R.id.home_branding);
        brandGroup.setGravity(Gravity.CENTER); centerBrand(brandGroup);
        ImageView logo = new ImageView(this); logo.setId(R.id.home_logo);
        logo.setImageBitmap(Logo.get(this)); logo.setContentDescription("مشغل سهرة");
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        brandGroup.addView(logo, new LinearLayout.LayoutParams(dp(112), dp(112)));
        TextView brand = text("مشغل سهرة", 16); brand.setId(R.id.home_brand_name);
        brand.setGravity(Gravity.CENTER); brand.setIncludeFontPadding(false);
        brandGroup.addView(brand, new LinearLayout.LayoutParams(-2, dp(20)));
        TextView slogan = text(x("عالمك من الترفيه", "Your entertainment world"), 12);
        slogan.setId(R.id.home_tagline); slogan.setGravity(Gravity.CENTER);
        slogan.setTextColor(Ui.muted); slogan.setIncludeFontPadding(false);
        brandGroup.addView(slogan, new LinearLayout.LayoutParams(-2, dp(16)));
        page.addView(brandingBand(brandGroup, true), new LinearLayout.LayoutParams(-1, dp(148)));
        FrameLayout cardviewport = new FrameLayout(this);
        cardviewport.setId(R.id.home_landscape_primary);
        page.addView(cardviewport, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout cards = new HomeCardsRow(); cards.setId(R.id.home_cards);
        cards.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        cards.setGravity(Gravity.CENTER); cards.setWeightSum(3);
        LinkedHashSet<String> order = new LinkedHashSet<>();
        for (String id : prefs.getString("home_order", "series,live,movie").split(","))
            if (Arrays.asList("live", "movie", "series").contains(id)) order.add(id);
        order.addAll(Arrays.asList("series", "live", "movie"));
        for (String id : order) {
            if (app.account != null && "stalker".equals(app.account.mode)
                    && !id.equals("live")) continue;
            homeCard(cards, id, false);
        }
        cardviewport.addView(cards, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        LinearLayout actions = new LinearLayout(this); actions.setId(R.id.home_actions);
        actions.setGravity(Gravity.CENTER); addHomeActions(actions);
        page.addView(homeActionsStrip(actions, true), new LinearLayout.LayoutParams(-1, dp(34)));
        Button programming = homeProgrammingButton(true);
        LinearLayout.LayoutParams programmingLayout =
                new LinearLayout.LayoutParams(-1, dp(32));
        programmingLayout.setMargins(dp(4), 0, dp(4), 0);
        page.addView(programming, programmingLayout);
        LinearLayout subscriptionWrapper = new LinearLayout(this);
        subscriptionWrapper.setId(R.id.home_subscription_info);
        subscriptionWrapper.setBaselineAligned(false);
        subscriptionWrapper.setGravity(Gravity.CENTER);
        subscriptionWrapper.setPadding(dp(4), 0, dp(4), 0);
        TextView contentFinePrint = text(x(
                "المحتوى من اشتراكك • اضغط مطولًا للمفضلة والترتيب والإخفاء",
                "Content from your subscription • Hold for favorites, order and hiding"), 9);
        contentFinePrint.setId(R.id.home_content_hint);
        contentFinePrint.setTextColor(Ui.muted); contentFinePrint.setGravity(Gravity.CENTER);
        contentFinePrint.setSingleLine(true); contentFinePrint.setIncludeFontPadding(false);
        contentFinePrint.setEllipsize(TextUtils.TruncateAt.END);
        subscriptionWrapper.addView(contentFinePrint, new LinearLayout.LayoutParams(
                0, dp(16), 1.35f));
        TextView expiry = text(SubscriptionExpiry.label(app.account, System.currentTimeMillis(),
                "ar".equals(Lang.code), TimeZone.getDefault()), 9);
        expiry.setId(R.id.home_subscription_expiry);
        expiry.setGravity(Gravity.CENTER); expiry.setTextColor(Ui.muted);
        expiry.setSingleLine(true); expiry.setIncludeFontPadding(false);
        expiry.setEllipsize(TextUtils.TruncateAt.END);
        subscriptionWrapper.addView(expiry, new LinearLayout.LayoutParams(0, dp(16), 1f));
        page.addView(subscriptionWrapper, new LinearLayout.LayoutParams(-1, dp(16)));
    }

    /**
     * When compact, each action is restyled to a single line at least 88 dp wide inside the
     * scrolling strip. Both minimum-width setters are called because TextView and View keep
     * separate minimums.
     */
    HorizontalScrollView homeActionsStrip(LinearLayout actions, boolean compact) {
        if (compact) for (int i = 0; i < actions.getChildCount(); i++) {
            Button action = (Button) actions.getChildAt(i);
            compactHeaderControl(action); action.setMinWidth(dp(88));
            action.setMinimumWidth(dp(88)); action.setTextSize(11);
            action.setSingleLine(true); action.setPadding(dp(10), 0, dp(10), 0);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-2, dp(32));
            layout.setMargins(dp(3), dp(1), dp(3), dp(1)); action.setLayoutParams(layout);
        }
        HorizontalScrollView strip = new HomeActionsStrip();
        strip.setId(R.id.home_action_strip); strip.setHorizontalScrollBarEnabled(false);
        strip.addView(actions); return strip;
    }

    /**
     * Wide cards lay the artwork and label side by side, and both card classes skip their size
     * caps and square sizing when this is true.
     */
    boolean wideHomeCards() {
        return wide && (compactPhoneLayout() || compactTelevisionLayout());
    }

    /**
     * The id must be "live", "movie" or "series". Any other value still gets the series view id.
     */
    void homeCard(LinearLayout g, String id, boolean recommended) {
        boolean horizontal = wideHomeCards();
        HomeSquareCard b = new HomeSquareCard();
        b.setId(id.equals("live") ? R.id.home_card_live :
                id.equals("movie") ? R.id.home_card_movie : R.id.home_card_series);
        b.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        // Horizontal cards and wide non-TV screens use tighter vertical padding to fit the shorter
        // row.
        b.setPadding(dp(8), dp(horizontal || wide && !tv ? 3 : 10), dp(8),
                dp(horizontal || wide && !tv ? 3 : 8)); b.setGravity(Gravity.CENTER);
        b.setFocusable(true); b.setClickable(true);
        b.setBackground(Ui.card(this));
        ImageView art = new ImageView(this); art.setId(R.id.home_card_art);
        art.setImageDrawable(new Artwork(id));
        art.setScaleType(ImageView.ScaleType.FIT_CENTER);
        art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        b.addView(art, horizontal
                ? new LinearLayout.LayoutParams(0, -1, 1.2f)
                : new LinearLayout.LayoutParams(-1, 0, 1));
        // The label is 18 or 16 for horizontal cards, depending on TV, and 16 or 13 for vertical
        // cards, depending on whether the card is recommended.
        TextView label = text(t(id), horizontal ? (tv ? 18 : 16) : (recommended ? 16 : 13));
        label.setId(R.id.home_card_label);
        label.setGravity(Gravity.CENTER); label.setMaxLines(2);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setPadding(dp(horizontal ? 4 : 0), dp(horizontal ? 0 : 4), 0, 0);
        b.addView(label, horizontal
                ? new LinearLayout.LayoutParams(0, -1, 1)
                : new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams cardLayout = new LinearLayout.LayoutParams(
                0, horizontal ? -1 : -2, 1);
        cardLayout.setMargins(dp(4), dp(horizontal || wide && !tv ? 2 : 5), dp(4),
                dp(horizontal || wide && !tv ? 2 : 5));
        g.addView(b, cardLayout);
        b.setOnClickListener(v -> {
            // All list filters and the search are reset before navigating, so a card always opens
            // an unfiltered view.
            favoritesOnly = false; watchlistOnly = false; recentOnly = false;
            recommendOnly = false; group = ""; query = "";
            if (id.equals("live")) openReceiver(); else openCatalog(id, false);
        });
        b.setContentDescription(t(id));
    }

    void subscriptionButton(LinearLayout g) {
        String label = x("اشتراك في التطبيق", "App subscription");
        Button b = button(label, () -> SubscriptionContact.show(this));
        b.setId(R.id.login_subscribe); b.setContentDescription(label);
        g.addView(b, new LinearLayout.LayoutParams(-1, dp(48)));
    }

    void clearLegacyLinks() {
        // This runs once per install. The flag is written only after the old store is cleared, so
        // an interrupted run is repeated next time.
        if (prefs.getBoolean("legacy_links_cleared_v6", false)) return;
        // Release URI grants kept by the old "games" store, then empty it once.
        SharedPreferences old = getSharedPreferences("games", MODE_PRIVATE);
        // Only String values whose key ends in "_uri" are treated as granted URIs. A grant that is
        // already gone, or a URI that does not parse, is ignored so the rest are still released.
        for (Map.Entry<String, ?> e : old.getAll().entrySet())
            if (e.getKey().endsWith("_uri") && e.getValue() instanceof String)
                try { getContentResolver().releasePersistableUriPermission(
                        Uri.parse((String) e.getValue()),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) { }
        old.edit().clear().apply();
        prefs.edit().putBoolean("legacy_links_cleared_v6", true).apply();
    }

    void action(LinearLayout g, String label, Runnable r) {
        Button b = button(label, r);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(-2, dp(44));
        param.setMargins(dp(3), dp(6), dp(3), dp(6));
        g.addView(b, param);
    }

    /**
     * Catalog paging is used only on wide screens that are not TVs.
     */
    boolean catalogPaged() { return wide && !tv; }

    /** Row of home cards; capped at 720 dp wide unless wide cards are shown. */
    class HomeCardsRow extends LinearLayout {
        HomeCardsRow() {
            super(MainActivity.this);
            setOrientation(HORIZONTAL);
        }

        /**
         * With wide cards on a TV, the height is capped at 184 dp as an exact size. Otherwise the
         * row is forced to exactly min(offered width, 720 dp), or 720 dp when the width is
         * unspecified.
         */
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (MainActivity.this.wideHomeCards()) {
                int spec = heightMeasureSpec;
                if (MainActivity.this.tv && View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED)
                    spec = View.MeasureSpec.makeMeasureSpec(
                            Math.min(View.MeasureSpec.getSize(heightMeasureSpec),
                                    MainActivity.this.dp(184)), View.MeasureSpec.EXACTLY);
                super.onMeasure(widthMeasureSpec, spec); return;
            }
            // The 720 dp cap keeps three square cards from growing too tall on large screens.
            int max = MainActivity.this.dp(720);
            int width = Math.min(View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED
                    ? max
                    : View.MeasureSpec.getSize(widthMeasureSpec), max);
            super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    heightMeasureSpec);
        }
    }

    /** Home card that is measured as a square unless wide cards are shown. */
    class HomeSquareCard extends LinearLayout {
        HomeSquareCard() {
            super(MainActivity.this);
            setOrientation(VERTICAL);
        }

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (MainActivity.this.wideHomeCards()) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec); return;
            }
            // The height is forced to equal the measured width. For example, a 200 px wide slot
            // yields a 200×200 card, whatever height the parent offered.
            final int size = View.MeasureSpec.getSize(widthMeasureSpec);
            super.onMeasure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        }
    }
}
