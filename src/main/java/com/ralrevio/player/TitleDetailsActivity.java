/*
 * Shows one catalogue item's metadata and hands it back to the launching screen when the user
 * chooses to play it. `open` encodes the item together with the caller's scope and active profile
 * into the launch intent. `onCreate` decodes the item, shows cached or empty details at once and
 * may start a background load on a private single-thread worker. A generation counter makes `load`
 * apply only the latest result, and only while the scope, account and profile still match.
 * `playTitle` returns the encoded item with the same scope and profile, and `playResult` on the
 * caller's side accepts it only if both still match.
 */
package com.ralrevio.player;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Shows the metadata of a title. The title can be played right away; further
 * provider details are loaded in the background on a private worker, which is
 * shut down and cancelled together with the screen.
 */
public final class TitleDetailsActivity extends Activity {
    /**
     * Request code that `open` passes to `startActivityForResult`.
     */
    public static final int REQUEST = 391;
    /**
     * Key for the encoded item in the launch intent, the result intent and the saved instance
     * state alike.
     */
    private static final String EXTRA_ITEM = "title_item";
    private static final String EXTRA_SCOPE = "title_scope";
    private static final String EXTRA_PROFILE = "title_profile";

    private App app;
    private Core.Account account;
    private String scope, profile;
    private Core.Item item;
    private TitleDetails details;
    private boolean television;
    /**
     * Raised by each `load` and by `onDestroy`; a background result is applied only while its
     * captured `requestId` still equals this value, so superseded or post-destroy results are
     * dropped.
     */
    private long generation;
    /**
     * Future of the most recent `load`, cancelled with interruption in `onDestroy`.
     */
    private Future<?> task;
    /**
     * Handed to every `TitleDetails.load` call and cancelled once the screen is destroyed.
     */
    private final Core.Cancellation cancellation = new Core.Cancellation();
    /**
     * One thread only, so submitted loads run one at a time in submission order; the thread is a
     * daemon, so it does not keep the process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "title-details");
        t.setDaemon(true);
        return t;
    });

    private LinearLayout root;
    private ScrollView scroll;
    private TextView name, summary, story, credits, status;
    private ImageView poster;
    private Button play, trailer;

    /**
     * Any exception, whether from encoding the item or from starting the activity, ends in a toast
     * rather than a crash. The profile is read from the same preference key and default that
     * `current()` checks later.
     */
    public static void open(Activity activity, Core.Item item) {
        App application = (App) activity.getApplication();
        try {
            Intent intent = new Intent(activity, TitleDetailsActivity.class)
                    .putExtra(EXTRA_ITEM, TitleDetails.encodeItem(item))
                    .putExtra(EXTRA_SCOPE, application.scope)
                    .putExtra(EXTRA_PROFILE, activity.getSharedPreferences("preferences", MODE_PRIVATE)
                            .getString("active_profile", "Default"));
            activity.startActivityForResult(intent, REQUEST);
        } catch (Exception ignored) {
            Toast.makeText(activity, Lang.extra(
                    "تعذر فتح تفاصيل هذا العنوان",
                    "This title's details could not be opened"), Toast.LENGTH_LONG).show();
        }
    }

    /** Returns the chosen item only when the scope and profile still match. */
    public static Core.Item playResult(Intent data, String scope, String profile) {
        // `Objects.equals` lets a null scope or profile match a null extra. A result recorded
        // under a different scope or profile yields null, and so does an undecodable item.
        if (data == null || !Objects.equals(scope, data.getStringExtra(EXTRA_SCOPE))
                || !Objects.equals(profile, data.getStringExtra(EXTRA_PROFILE))) return null;
        try {
            return TitleDetails.decodeItem(data.getStringExtra(EXTRA_ITEM));
        } catch (Exception ignored) {
            return null;
        }
    }

    private String localize(String arabic, String english) { return Lang.extra(arabic, english); }
    private int dp(int value) { return Ui.dp(this, value); }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        Ui.init(this);
        app = (App) getApplication();
        scope = getIntent().getStringExtra(EXTRA_SCOPE);
        profile = getIntent().getStringExtra(EXTRA_PROFILE);
        account = app.account;
        try {
            // After recreation the item comes from saved state, which holds the item last rendered
            // (possibly replaced by a loaded result), not the one in the launch intent.
            String encoded = saved == null ? getIntent().getStringExtra(EXTRA_ITEM)
                    : saved.getString(EXTRA_ITEM);
            item = TitleDetails.decodeItem(encoded);
        } catch (Exception ignored) { finish(); return; }
        // Closes at once if the scope, account or profile changed between `open` and now.
        if (!current()) { finish(); return; }
        UiModeManager uiMode = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // Counts as television when either the configuration's UI mode type or the
        // `UiModeManager`'s current mode reports a television.
        television = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
                || uiMode != null && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;

        // Without a cached entry, empty production, trailer and votes make `render` show its "not
        // supplied" texts and disable the trailer.
        details = TitleDetails.cached(scope, item);
        if (details == null) details = new TitleDetails(item, "", "", "");
        // On recreation the saved strings replace whatever the cache returned.
        if (saved != null) details = new TitleDetails(item,
                saved.getString("production", ""), saved.getString("trailer", ""),
                saved.getString("votes", ""));
        // Takes the item from the chosen details, so a cached entry's item replaces the decoded
        // one.
        item = details.item;
        build();
        render();
        // Only supported account/item pairs trigger a network load; otherwise the status line just
        // names the subscription as the source.
        if (TitleDetails.supported(account, item)) load();
        else status.setText(localize("التفاصيل المتاحة من اشتراكك",
                "Details available from your subscription"));
    }

    @Override protected void onResume() {
        super.onResume();
        // Leave when the scope, account or profile changed in the meantime.
        if (app != null && !current()) finish();
    }

    private void build() {
        // Landscape means strictly wider than tall in dp; a square screen lays out as portrait.
        boolean landscape = getResources().getConfiguration().screenWidthDp
                > getResources().getConfiguration().screenHeightDp;
        root = column();
        root.setId(R.id.title_details_root);
        root.setBackground(new Ui.Grid(this));
        root.setLayoutDirection(Lang.rtl() ? View.LAYOUT_DIRECTION_RTL
                : View.LAYOUT_DIRECTION_LTR);
        root.setPadding(dp(television ? 28 : 16), dp(television ? 16 : 10),
                dp(television ? 28 : 16), dp(television ? 12 : 10));
        setContentView(root);
        Ui.protectActivityContent(this);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(android.view.Gravity.CENTER_VERTICAL);
        // Label stays empty because `Ui.centerBackIcon` supplies the icon; the content description
        // carries the meaning for accessibility.
        Button back = Ui.button(this, "", this::finish);
        back.setId(R.id.title_details_back);
        back.setContentDescription(Lang.get("back"));
        Ui.centerBackIcon(back);
        header.addView(back, new LinearLayout.LayoutParams(dp(52), dp(44)));
        TextView title = Ui.text(this, localize("معلومات المحتوى",
                "Title information"), television ? 22 : 20);
        title.setGravity(android.view.Gravity.CENTER_VERTICAL);
        // Width 0 with weight 1 lets the title take all header width left beside the 52 dp back
        // button.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, dp(44), 1);
        titleParams.setMargins(dp(12), 0, dp(12), 0);
        header.addView(title, titleParams);
        root.addView(header);

        scroll = new ScrollView(this);
        scroll.setId(R.id.title_details_scroll);
        scroll.setFillViewport(true);
        // Focusable so the D-pad can land on the scroll view and drive its key listener.
        scroll.setFocusable(true);
        scroll.setContentDescription(localize("تفاصيل المحتوى؛ استخدم الاتجاهات للقراءة",
                "Title details; use the arrow keys to read"));
        LinearLayout content = column();
        content.setPadding(0, dp(12), 0, dp(12));
        scroll.addView(content);
        // Height 0 with weight 1 makes the scroll area fill the space between the header and the
        // fixed 58 dp action row.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        scrollParams.setMargins(0, dp(6), 0, dp(6));
        root.addView(scroll, scrollParams);

        LinearLayout body = new LinearLayout(this);
        body.setGravity(android.view.Gravity.TOP);
        // Landscape puts the poster beside the text; portrait stacks the text under it.
        body.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        poster = new ImageView(this);
        poster.setId(R.id.title_details_poster);
        poster.setBackground(Ui.shape(0x40101927, 0x446e8097, 1, 14, this));
        // Poster size in dp: landscape television 145×210, landscape phone 100×145, and 126×180 in
        // portrait on any device.
        int width = landscape ? (television ? 145 : 100) : 126;
        int height = landscape ? (television ? 210 : 145) : 180;
        LinearLayout.LayoutParams posterParams = new LinearLayout.LayoutParams(
                dp(width), dp(height));
        posterParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        body.addView(poster, posterParams);

        LinearLayout info = column();
        // In landscape the gap sits at the sides, next to the poster; in portrait it sits on top,
        // under the poster.
        info.setPadding(landscape ? dp(18) : 0, landscape ? 0 : dp(14),
                landscape ? dp(18) : 0, 0);
        name = Ui.text(this, "", television ? 27 : 24);
        name.setId(R.id.title_details_name);
        name.setTextColor(Color.WHITE);
        info.addView(name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        summary = Ui.text(this, "", television ? 16 : 14);
        summary.setId(R.id.title_details_summary);
        summary.setTextColor(Ui.accent);
        summary.setPadding(0, dp(10), 0, dp(12));
        info.addView(summary);
        story = Ui.text(this, "", television ? 17 : 15);
        story.setId(R.id.title_details_story);
        story.setLineSpacing(dp(4), 1);
        story.setPadding(0, dp(4), 0, dp(10));
        info.addView(story);
        credits = Ui.text(this, "", television ? 16 : 14);
        credits.setId(R.id.title_details_credits);
        credits.setLineSpacing(dp(5), 1);
        credits.setTextColor(Ui.muted);
        info.addView(credits);
        body.addView(info, landscape ? new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1) : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        content.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        status = Ui.text(this, "", television ? 14 : 12);
        status.setId(R.id.title_details_status);
        status.setTextColor(Ui.muted);
        status.setPadding(0, dp(12), 0, dp(4));
        content.addView(status);

        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(android.view.Gravity.CENTER_VERTICAL);
        // Series get a seasons label, but both labels run `playTitle`, which simply returns the
        // item to the caller.
        play = Ui.button(this, "series".equals(item.kind)
                ? localize("المواسم والحلقات", "Seasons and episodes")
                : localize("مشاهدة الآن", "Watch now"), this::playTitle);
        play.setId(R.id.title_details_play);
        play.setTextSize(television ? 18 : 15);
        trailer = Ui.button(this, localize("التريلر", "Trailer"), this::openTrailer);
        trailer.setId(R.id.title_details_trailer);
        trailer.setTextSize(television ? 18 : 15);
        // Both action buttons share the row equally and may wrap to two lines.
        for (Button action : new Button[]{play, trailer}) {
            action.setMinWidth(0);
            action.setMinimumWidth(0);
            action.setMaxLines(2);
            action.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                    0, dp(52), 1);
            parameters.setMargins(dp(3), 0, dp(3), 0);
            actions.addView(action, parameters);
        }
        root.addView(actions, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(58)));

        // D-pad chain: up from either action goes to the scroll view, down from it to play, and up
        // from it to back.
        play.setNextFocusUpId(R.id.title_details_scroll);
        trailer.setNextFocusUpId(R.id.title_details_scroll);
        scroll.setNextFocusDownId(R.id.title_details_play);
        scroll.setNextFocusUpId(R.id.title_details_back);
        // Consumes only key-down presses. Up or down scrolls 100 dp while the content can still
        // move that way; at either end it returns false, so focus moves along the chain set above.
        scroll.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && scroll.canScrollVertically(1)) {
                scroll.smoothScrollBy(0, dp(100));
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && scroll.canScrollVertically(-1)) {
                scroll.smoothScrollBy(0, -dp(100));
                return true;
            }
            return false;
        });
        Ui.fontTree(root);
        // Start with the focus on the play action.
        root.post(() -> {
            if (!isFinishing() && play.isAttachedToWindow()) play.requestFocus();
        });
    }

    private void render() {
        // Re-reads the item from `details`, so a loaded result can also update name, poster and
        // plot.
        item = details.item;
        name.setText(item.name);
        poster.setContentDescription(item.name);
        Images.load(poster, item.logo, item.kind);

        // Example: year "2020", genre "Drama" and rating "7.5" give "2020  ·  Drama  ·  Rating:
        // 7.5"; blank parts are skipped with no extra separators.
        StringBuilder badges = new StringBuilder();
        addInline(badges, item.year);
        addInline(badges, item.genre);
        if (!TitleDetails.clean(item.rating, 128).isEmpty())
            addInline(badges, localize("التقييم: ", "Rating: ") + item.rating);
        if (!TitleDetails.clean(item.duration, 128).isEmpty())
            addInline(badges, localize("المدة: ", "Duration: ") + item.duration);
        if (!details.votes.isEmpty())
            addInline(badges, localize("عدد التقييمات: ", "Votes: ") + details.votes);
        // An empty badge line is replaced by a message rather than left blank.
        summary.setText(badges.length() == 0
                ? localize("المصدر لم يرسل بيانات التقييم أو المدة",
                "The source has not supplied a rating or duration") : badges.toString());

        story.setText(localize("القصة\n", "Story\n")
                + (TitleDetails.clean(item.plot, 16384).isEmpty()
                ? localize("لم يرسل المصدر وصفًا لهذا المحتوى.",
                "The source has not supplied a synopsis for this title.") : item.plot));

        StringBuilder people = new StringBuilder();
        addCredit(people, localize("الممثلون", "Cast"), item.cast);
        addCredit(people, localize("المخرج", "Director"), item.director);
        addCredit(people, localize("شركة الإنتاج", "Production company"), details.production);
        credits.setText(people.toString());

        // An empty trailer link disables the button, dims it to 55% and changes the spoken
        // description.
        trailer.setEnabled(!details.trailer.isEmpty());
        trailer.setAlpha(details.trailer.isEmpty() ? 0.55f : 1f);
        trailer.setContentDescription(details.trailer.isEmpty()
                ? localize("العرض التجريبي غير متاح من المصدر", "A trailer is not available from the source")
                : localize("تشغيل العرض التجريبي", "Play trailer"));
    }

    /**
     * Cleans to at most 2048 characters and puts the separator only between non-empty parts.
     */
    private void addInline(StringBuilder target, String value) {
        value = TitleDetails.clean(value, 2048);
        if (value.isEmpty()) return;
        if (target.length() > 0) target.append("  ·  ");
        target.append(value);
    }

    /**
     * Always appends an entry, using a placeholder when the value is blank, so the credits always
     * list cast, director and production company, separated by blank lines.
     */
    private void addCredit(StringBuilder target, String label, String value) {
        if (target.length() > 0) target.append("\n\n");
        value = TitleDetails.clean(value, 16384);
        target.append(label).append(": ").append(value.isEmpty()
                ? localize("غير متاح من المصدر", "Not supplied by the source") : value);
    }

    private void load() {
        // Taking a new id makes any still-pending earlier result stale.
        long requestId = ++generation;
        // The worker gets `TitleDetails.copy(item)` instead of reading the `item` field, which the
        // UI thread may reassign in `render`.
        Core.Item sourceItem = TitleDetails.copy(item);
        status.setText(localize("تحديث معلومات العنوان… يمكنك بدء المشاهدة الآن",
                "Updating title information… you can watch now"));
        task = worker.submit(() -> {
            TitleDetails loaded = null;
            // Any exception leaves `loaded` null, which the UI callback reports as details being
            // unavailable.
            try { loaded = TitleDetails.load(account, scope, sourceItem, cancellation); }
            catch (Exception ignored) { }
            final TitleDetails result = loaded;
            runOnUiThread(() -> {
                // Drops the result if the screen is gone or closing, a newer load or `onDestroy`
                // has raised `generation`, or the scope, account or profile changed.
                if (isDestroyed() || isFinishing() || requestId != generation || !current()) return;
                if (result != null) {
                    details = result;
                    render();
                    status.setText(localize("التفاصيل كما أرسلها مزود اشتراكك",
                            "Details supplied by your subscription provider"));
                } else {
                    status.setText(localize("التفاصيل الإضافية غير متاحة الآن. يمكنك بدء المشاهدة.",
                            "Additional details are unavailable now. You can still watch."));
                }
            });
        });
    }

    private boolean current() {
        // Scope and profile are compared by value but the account by reference, so a new account
        // object counts as a change even if its contents are equal.
        return app != null && Objects.equals(scope, app.scope)
                && account == app.account
                && Objects.equals(profile, getSharedPreferences("preferences", MODE_PRIVATE)
                .getString("active_profile", "Default"));
    }

    private void playTitle() {
        // Re-checks the context first; the result carries scope and profile so `playResult` can
        // reject it if they no longer match.
        if (!current()) { finish(); return; }
        try {
            setResult(RESULT_OK, new Intent()
                    .putExtra(EXTRA_ITEM, TitleDetails.encodeItem(item))
                    .putExtra(EXTRA_SCOPE, scope).putExtra(EXTRA_PROFILE, profile));
            finish();
        } catch (Exception ignored) {
            Toast.makeText(this, localize("تعذر تجهيز هذا العنوان",
                    "This title could not be prepared"), Toast.LENGTH_LONG).show();
        }
    }

    private void openTrailer() {
        // Does nothing when the context changed or no trailer link exists; the disabled button
        // normally prevents the latter.
        if (!current() || details.trailer.isEmpty()) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(details.trailer));
            if (!details.trailer.startsWith("https://www.youtube.com/watch?v=")) {
                intent.setDataAndType(Uri.parse(details.trailer), "video/*");
            }
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(this, localize("لا يوجد تطبيق متوافق لفتح العرض التجريبي",
                    "No compatible app is available for this trailer"), Toast.LENGTH_LONG).show();
        }
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the item plus the three detail strings that `onCreate` uses to rebuild `details`
        // without reloading.
        if (item == null) return;
        try {
            outState.putString(EXTRA_ITEM, TitleDetails.encodeItem(item));
            outState.putString("production", details.production);
            outState.putString("trailer", details.trailer);
            outState.putString("votes", details.votes);
        } catch (Exception ignored) { }
    }

    @Override protected void onDestroy() {
        // Raising `generation` makes any queued UI callback drop its result; the running task is
        // interrupted and the worker refuses further work.
        generation++;
        if (task != null) task.cancel(true);
        worker.shutdownNow();
        // `cancellation.cancel` runs on its own daemon thread, so the main thread does not execute
        // it.
        Thread closer = new Thread(cancellation::cancel, "title-details-cancel");
        closer.setDaemon(true);
        closer.start();
        super.onDestroy();
    }
}
