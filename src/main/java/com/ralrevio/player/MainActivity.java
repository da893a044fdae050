package com.ralrevio.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity {

    /**
     * May throw, because background catches any Exception from it and reports it.
     */
    interface Job {
        void run() throws Exception;

    }

    App app;

    LinearLayout root;

    TextView status;

    EditText user;

    EditText pass;

    EditText server;

    EditText macAddress;

    EditText playlistUrl;

    Spinner loginMode;

    String selectedMode = "provider";

    Button qrButton;

    Button connect;

    Button importFile;

    boolean tv;

    boolean wide;

    TextView heading;

    GridView grid;

    CardAdapter adapter;

    int catalogRowHeight;

    int categoryRowHeight;

    ListView categories;

    ArrayAdapter<String> categoryAdapter;

    TvLoginFields tvLoginFields;

    CheckBox remember;

    SharedPreferences prefs;

    EditText search;

    List<Core.Item> shown = new ArrayList<Core.Item>();

    List<Core.Item> immediateSource;

    List<Core.Item> catalogPageSource;

    CatalogWorker.Result catalogResult;

    long catalogBegan;

    String profile = "Default";

    Set<String> favorites;

    Set<String> hiddenItems;

    Set<String> watchlist;

    boolean busy = false;

    boolean favoritesOnly = false;

    boolean watchlistOnly = false;

    int sortMode = 3;

    String pendingBackupPass = "";

    String screen = "login";

    String group = "";

    String query = "";

    String yearFilter = "";

    String genreFilter = "";

    String languageFilter = "";

    boolean recentOnly = false;

    boolean recommendOnly = false;

    final Set<String> newlyAdded = new HashSet<String>();

    final Set<String> unlockedAccounts = new HashSet<String>();

    boolean startupApplied = false;

    boolean appLocked = false;

    float ratingFloor = 0f;

    String loginServer = "";

    String loginUser = "";

    String loginPass = "";

    String loginMac = "";

    String loginPlaylist = "";

    boolean loginRemember = false;

    int scrollPosition = 0;

    Handler announcementHandler = new Handler();

    /**
     * Reschedules itself every 60 s whether or not the check ran. While busy, that tick's
     * announcement check and catalog refresh are skipped, not queued.
     */
    final Runnable announcementPoll = new Runnable() {

        public void run() {
            if (!busy) {
                Announcements.check(MainActivity.this);
                periodicCatalogRefresh();
            }
            announcementHandler.postDelayed(this, 60000L);
        }
    };

    /**
     * One worker, unbounded queue, so catalog CPU jobs run strictly one at a time in submit order
     * and never reject work until shutdown. The thread runs one below normal priority so filtering
     * and sorting yield to the UI thread.
     */
    final ThreadPoolExecutor catalogCpu =
            new ThreadPoolExecutor(
                1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),

                new ThreadFactory() {
                    public Thread newThread(Runnable task) {
                        Thread worker = new Thread(task, "ralrevio-catalog");
                        worker.setPriority(Thread.NORM_PRIORITY - 1);
                        return worker;
                    }
                });

    final CatalogWorker catalogWorker = new CatalogWorker();

    final Handler catalogHandler = new Handler(Looper.getMainLooper());

    int renderGeneration = 0;

    int loadGeneration = 0;

    boolean catalogLoading = false;

    boolean catalogPartial = false;

    boolean receiverRequested = false;

    Future<?> receiverTask;

    final List<String> categoryKeys = new ArrayList<String>();

    final List<String> categoryLabels = new ArrayList<String>();

    int catalogPageSize = 1;

    int catalogColumns = 1;

    int catalogPage;

    Button catalogPrevious;

    Button catalogNext;

    TextView catalogPageLabel;

    int pendingCatalogIndex = -1;

    String catalogPageRequestKey = "";

    int categoryPageSize = 1;

    int categoryPage = 0;

    Button categoryPrevious;

    Button categoryNext;

    TextView categoryPageLabel;

    String categoryPageGroup = "";

    Future<?> operationTask;

    Future<?> catalogTask;

    CatalogWarmup.Claim catalogWarmClaim;

    Core.Cancellation catalogCancellation;

    Future<?> catalogLoadTask;

    /**
     * volatile so writes made on the UI thread are visible to worker threads that read it.
     */
    volatile int operationGeneration = 0;

    View loadingOverlay;

    final Runnable searchDebounce = new Runnable() {
        public void run() {
            render();
        }
    };

    /**
     * Shows the overlay only while busy and the activity is alive. Otherwise it dismisses the one
     * it holds; if there is none, it returns without touching loadingOverlay.
     */
    void syncLoadingOverlay() {
        View overlay;
        if (busy && !isFinishing() && !isDestroyed()) {
            overlay = Glitch.loading(this);
        } else {
            if (loadingOverlay == null) {
                return;
            }
            Glitch.dismiss(this, loadingOverlay);
            overlay = null;
        }
        loadingOverlay = overlay;
    }

    /**
     * Bumps loadGeneration so anything holding the previous value no longer matches. Cancelled
     * futures are also pulled from their executor queues so they do not hold a queue slot until
     * dequeued.
     */
    void cancelCatalogLoad() {
        receiverRequested = false;
        Future<?> scheduledReceiver = receiverTask;
        if (scheduledReceiver != null) {
            scheduledReceiver.cancel(true);
            catalogCpu.getQueue().remove(receiverTask);
            receiverTask = null;
        }
        loadGeneration++;
        catalogLoading = false;
        Future<?> task = catalogLoadTask;
        if (task != null) {
            task.cancel(true);
            app.catalogIo.getQueue().remove(catalogLoadTask);
            catalogLoadTask = null;
        }
        CatalogWarmup.Claim claim = catalogWarmClaim;
        if (claim != null) {
            claim.close();
            catalogWarmClaim = null;
        }
        // The field is cleared before the cancel thread starts, so a second call cannot cancel the
        // same load twice.
        final Core.Cancellation cancellation = catalogCancellation;
        if (cancellation != null) {
            catalogCancellation = null;
            // Cancelling may block on the network, so it runs off the UI thread.
            new Thread(new Runnable() {
                public void run() {
                    cancellation.cancel();
                }
            }, "catalog-cancel").start();
        }
        syncLoadingOverlay();
    }

    /**
     * Incrementing renderGeneration invalidates any render already under way. Removing
     * searchDebounce stops a pending delayed render from starting after the cancel.
     */
    void cancelRender() {
        renderGeneration++;
        catalogHandler.removeCallbacks(searchDebounce);
        Future<?> task = catalogTask;
        if (task != null) {
            task.cancel(true);
            catalogCpu.getQueue().remove(catalogTask);
            catalogTask = null;
        }
    }

    /**
     * cancelRender comes first so no queued render can refill shown after it is emptied. The clear
     * is posted to catalogCpu so it runs after whatever the worker is already doing. It is skipped
     * after shutdown because execute would then throw RejectedExecutionException.
     */
    void releaseCatalogSelection() {
        cancelRender();
        catalogResult = null;
        shown = Collections.<Core.Item>emptyList();
        if (!catalogCpu.isShutdown()) {
            catalogCpu.execute(new Runnable() {
                public void run() {
                    catalogWorker.clear();
                }
            });
        }
    }

    /**
     * The job runs on app.io. On success, after runs on the UI thread, and only if the activity is
     * neither finishing nor destroyed. On an exception, after never runs and a generic local-data
     * message is shown instead.
     */
    void background(final Job job, final Runnable after) {
        app.io.execute(new Runnable() {
            public void run() {
                try {
                    job.run();
                    runOnUiThread(new Runnable() { public void run() { if(!isDestroyed() && !isFinishing()) after.run(); } });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() { public void run() { if(!isDestroyed() && !isFinishing()) message(x("تعذر قراءة البيانات المحلية", "Could not read local data")); } });
                }
            }
        });
    }

    Button button(final String label, final Runnable action) {
        return Ui.button(this, label, action);
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    int dp(float value) {
        return Ui.dp(this, value);
    }

    void space(LinearLayout container, int height) {
        View view = new View(this);
        container.addView(view, new LinearLayout.LayoutParams(1, dp(height)));
    }

    String t(String key) {
        return Lang.get(key);
    }

    TextView text(String value, int sp) {
        return Ui.text(this, value, sp);
    }

    String x(String arabic, String english) {
        return Lang.extra(arabic, english);
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.init(this);
        app = (App) getApplication();
        prefs = getSharedPreferences("preferences", MODE_PRIVATE);
        // One-time preference change guarded by the home_layout_380 flag. home_order is rewritten
        // only when it is absent or still exactly live,movie,series, so any other order chosen by
        // the user is kept.
        if (!prefs.getBoolean("home_layout_380", false)) {
            SharedPreferences.Editor layout = prefs.edit().putBoolean("home_layout_380", true);
            if (!prefs.contains("home_order")
                    || prefs.getString("home_order", "").equals("live,movie,series")) {
                layout.putString("home_order", "series,live,movie");
            }
            layout.apply();
        }

        clearLegacyLinks();
        profile = prefs.getString("active_profile", "Default");
        loadProfileData();

        if (state != null) {
            query = state.getString("query", "");
            group = state.getString("group", "");
            favoritesOnly = state.getBoolean("favorites");
            scrollPosition = state.getInt("catalog_position", 0);
            screen = state.getString("screen", "login");
        }

        // With no account and no items, startup always goes to login. Otherwise only a saved
        // catalog screen is kept and every other screen becomes home, so a saved login screen
        // turns into home.
        if (app.account == null && app.items.isEmpty()) screen = "login";
        else if (!screen.equals("catalog")) screen = "home";

        rebuild();
        Updates.setup(this);
        // A PIN is demanded only when both hash and salt are stored. If either is empty, startup
        // continues unlocked.
        if (prefs.getString("pin_hash", "").isEmpty() || prefs.getString("pin_salt", "").isEmpty()) {
            continueStartup();
        } else {
            requirePin();
        }
    }

    /**
     * This may run later, after the PIN prompt, so it bails out if the activity is gone or still
     * locked.
     */
    void continueStartup() {
        if (isFinishing() || isDestroyed() || appLocked) return;
        app.pinUnlocked = true;
        if (getIntent().getBooleanExtra("open_downloads", false)) {
            // The extra is removed so a later call to this method does not open downloads again.
            // Returning here skips announcements, update checks, auto-login and the setup wizard.
            getIntent().removeExtra("open_downloads");
            DownloadLibrary.open(this);
            return;
        }
        Announcements.check(this);
        Updates.check(this, getIntent().getBooleanExtra("check_updates", false));
        if (screen.equals("login") && !prefs.getBoolean("signed_out", false)) {
            final Core.Account[] restored = new Core.Account[1];
            background(new Job() {
                public void run() {
                    restored[0] = Vault.load(getApplicationContext());
                } }, new Runnable() { public void run() {
                // State is checked again after the vault load because the user may have locked,
                // navigated or signed out while it ran.
                if (appLocked || !screen.equals("login") || prefs.getBoolean("signed_out", false)) return;
                if (restored[0] != null) login(restored[0], true);
            } });
        }
        if (!prefs.getBoolean("setup_complete", false)) {
            // The wizard is delayed 450 ms and rechecked before it opens, since the activity may
            // have been closed or locked during the wait.
            root.postDelayed(new Runnable() { public void run() { if (!isFinishing() && !isDestroyed() && !appLocked) setupWizard(); } }, 450);
        }
    }

    public boolean isAppLocked() {
        return appLocked;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While locked, every key is consumed so nothing behind the lock reacts.
        if (appLocked) return true;
        // On the TV home screen only, D-pad key-downs move focus via focusSearch. If no other
        // focusable view is found, the key falls back to default handling.
        if (!tv || !screen.equals("home") || event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        View current = getWindow().getDecorView().findFocus();
        View next = null;
        if (current != null) switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP: next = current.focusSearch(View.FOCUS_UP); break;
            case KeyEvent.KEYCODE_DPAD_DOWN: next = current.focusSearch(View.FOCUS_DOWN); break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: next = current.focusSearch(View.FOCUS_RIGHT); break;
            case KeyEvent.KEYCODE_DPAD_LEFT: next = current.focusSearch(View.FOCUS_LEFT); break;
            default: break;
        }
        if (next != null && next != current && next.requestFocus()) return true;
        return super.dispatchKeyEvent(event);
    }

    void base() {
        tv = isTelevision();
        tvLoginFields = null;
        wide = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        root = column();
        root.setLayoutDirection(Lang.rtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        root.setBackground(new Ui.Grid(this));
        int side = dp(tv ? 28 : wide ? 16 : 12);
        root.setPadding(side, dp(wide && !tv ? 3 : 10), side, dp(!wide || tv ? 8 : 3));
        setContentView(root);
        Ui.protectActivityContent(this);
        status = null;
    }

    void rebuild() {
        // Pending renders are cancelled before the views they would fill are replaced. The
        // adapters are dropped for the same reason.
        cancelRender();
        adapter = null;
        categories = null;
        categoryAdapter = null;
        base();
        if (screen.equals("login")) showLogin();
        else if (screen.equals("home")) showHome();
        else showCatalog();
        Ui.fontTree(root);
        Glitch.screen(this);
        syncLoadingOverlay();
    }

    void header(boolean back) {
        boolean compact = wide && !tv;
        int h = tv ? 44 : compact ? 40 : 48;
        LinearLayout top = new LinearLayout(this);
        top.setId(R.id.main_header);
        top.setGravity(Gravity.CENTER_VERTICAL);
        if (back) {
            Button returnButton = button("", new Runnable() { public void run() {
                // The running operation and catalog load are stopped before leaving, so their
                // results cannot land on the home screen.
                cancelOperation();
                cancelCatalogLoad();
                screen = "home";
                rebuild();
            } });
            returnButton.setId(R.id.main_back);
            returnButton.setContentDescription(t("back"));
            Ui.centerBackIcon(returnButton);
            if (compact) compactHeaderControl(returnButton);
            top.addView(returnButton, new LinearLayout.LayoutParams(dp(h), dp(h)));
        }
        String title = screen.equals("catalog")
            ? x(app.kind.equals("movie") ? "الأفلام"
                    : app.kind.equals("series") ? "المسلسلات" : "القنوات المباشرة",
                    app.kind.equals("movie") ? "Movies"
                            : app.kind.equals("series") ? "Series" : "Live TV")
            : "";
        TextView heading = text(title, 18);
        heading.setId(R.id.main_title);
        heading.setContentDescription(title);
        Ui.compactHeading(heading, 18);
        heading.setPadding(dp(6), 0, dp(6), 0);
        top.addView(heading, new LinearLayout.LayoutParams(0, dp(h), 1));
        Button settingsButton = button(x("الإعدادات", "Settings"), new Runnable() { public void run() { settings(); } });
        settingsButton.setId(R.id.main_settings);
        settingsButton.setTextSize(tv ? 16 : 12);
        settingsButton.setContentDescription(t("settings"));
        settingsButton.setPadding(dp(8), 0, dp(8), 0);
        if (compact) compactHeaderControl(settingsButton);
        top.addView(settingsButton, new LinearLayout.LayoutParams(dp(tv ? 112 : 88), dp(h)));
        root.addView(top, new LinearLayout.LayoutParams(-1, dp(tv ? 48 : compact ? 44 : 56)));
    }

    void compactHeaderControl(Button button) {
        button.setMinHeight(0); button.setMinimumHeight(0); button.setIncludeFontPadding(false);
        button.setPadding(dp(4), 0, dp(4), 0);
    }

    boolean isTelevision() {
        UiModeManager mode = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // Counts as TV if either the configuration or UiModeManager reports television mode; a
        // null UiModeManager falls back to the configuration alone.
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
            == Configuration.UI_MODE_TYPE_TELEVISION
            || mode != null && mode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    boolean compactTelevisionLayout() {
        // Compact only when both the system font scale and the stored text_scale are at most 1.2.
        // A text_scale stored as a non-float type makes getFloat throw ClassCastException, which
        // is treated as compact.
        if (!tv || getResources().getConfiguration().fontScale > 1.2f) return false;
        try { return prefs.getFloat("text_scale", 1f) <= 1.2f; }
        catch (ClassCastException ignored) { return true; }
    }

    boolean compactPhoneLayout() {
        if (tv || getResources().getConfiguration().fontScale > 1.2f) return false;
        try { return prefs.getFloat("text_scale", 1f) <= 1.2f; }
        catch (ClassCastException ignored) { return true; }
    }

    void message(String text) {
        show(new Ui.DialogBuilder(this).setTitle("Demo TV")
            .setMessage(text).setPositiveButton(t("close"), null).create());
    }

    void show(final AlertDialog dialog) {
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface shownDialog) {
                // Styling is applied in onShow, once the dialog window's decor view is in place.
                Glitch.panel(MainActivity.this, dialog.getWindow().getDecorView());
            }
        });
        dialog.show();
    }

    void external(String url) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (ActivityNotFoundException error) {
            message(x("لا يوجد تطبيق لفتح الرابط على هذا الجهاز",
                "No app is available to open this link on this device."));
        }
    }

    EditText input(LinearLayout parent, String label, boolean secret) {
        LinearLayout group = column();
        TextView labelView = text(label, 12);
        labelView.setTextColor(Ui.muted);
        group.addView(labelView);
        EditText field = new EditText(this);
        field.setTypeface(Ui.font(this)); field.setTextSize(15); field.setSingleLine();
        field.setTextColor(prefs.getString("theme", "dark").equals("light") ? Color.BLACK : Color.WHITE);
        field.setHintTextColor(Ui.muted); field.setBackground(Ui.card(this)); field.setPadding(dp(12),0,dp(12),0);
        // Credential and URL fields stay left-to-right even when the root layout is RTL.
        field.setTextDirection(View.TEXT_DIRECTION_LTR);
        field.setInputType(secret ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
            : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        field.setTextDirection(View.TEXT_DIRECTION_LTR); field.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        // Autofill is disabled for these fields.
        field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        // The tag holds the label-plus-field wrapper, so the whole group can be reached from the
        // returned field.
        field.setTag(group);
        LinearLayout.LayoutParams fieldLayout = new LinearLayout.LayoutParams(-1, dp(48));
        fieldLayout.setMargins(0, dp(5), 0, dp(12));
        group.addView(field, fieldLayout);
        parent.addView(group, new LinearLayout.LayoutParams(-1, -2));
        return field;
    }

    void stashLogin() {
        // Only the login screen's fields are read; on other screens the stashed values are left as
        // they are.
        if (!screen.equals("login")) return;
        if (user != null) loginUser = user.getText().toString();
        if (pass != null) loginPass = pass.getText().toString();
        if (server != null) loginServer = server.getText().toString();
        if (macAddress != null) loginMac = macAddress.getText().toString();
        if (playlistUrl != null) loginPlaylist = playlistUrl.getText().toString();
        if (loginMode != null) {
            int loginModeIndex = loginMode.getSelectedItemPosition();
            // Spinner positions map 1 xtream, 2 m3u, 3 auto, 4 stalker. Position 0 and any other
            // value give provider.
            selectedMode = loginModeIndex == 1
                ? "xtream"
                : loginModeIndex == 2
                ? "m3u"
                : loginModeIndex == 3
                ? "auto"
                : loginModeIndex == 4
                ? "stalker"
                : "provider";
        }
        if (remember != null) loginRemember = remember.isChecked();
    }

}
