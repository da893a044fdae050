/*
 * Drives the app's main activity, which switches between three layouts (login, home and catalog)
 * chosen by the screen field; rebuild() rebuilds the chosen layout from scratch. Session state
 * such as account, items, cache, catalogPreviews, kind and scope lives on the shared App object,
 * while this class keeps filters, profile sets and paging. Network jobs run on app.io through
 * execute(), gated by busy, and catalog loads run on app.catalogIo through openCatalog().
 * Filtering runs on the single catalogCpu thread through render(). The counters
 * operationGeneration, loadGeneration and renderGeneration are bumped on cancel, and each posted
 * result compares the value it captured so stale work is dropped.
 */
package com.ralrevio.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Unit of work for background() and execute(). It runs off the UI thread and may throw any
     * checked exception; the caller turns that into a message instead of a crash.
     */
    interface Job {
        void run() throws Exception;

    }

    /**
     * Application object, assigned in onCreate. Its account, items, cache, catalogPreviews, kind,
     * scope, playing and playlist fields are read and replaced by nearly every method here, so it
     * acts as the session model shared with the player.
     */
    App app;

    /**
     * Vertical container holding the whole current screen. base() replaces it on every rebuild, so
     * views found through it belong only to the layout built last.
     */
    LinearLayout root;

    /**
     * Loading and error line. base() sets it to null, and only the login and catalog layouts
     * create a new one, so every use checks for null first.
     */
    TextView status;

    /**
     * Login form fields created by showLogin. The references stay set after the login screen is
     * gone, which is why stashLogin reads them only while screen is "login".
     */
    EditText user;

    EditText pass;

    EditText server;

    EditText macAddress;

    EditText playlistUrl;

    /**
     * Login source picker. Positions 0 to 4 map to "provider", "xtream", "m3u", "auto" and
     * "stalker"; stashLogin and applyMode both translate positions with that same table.
     */
    Spinner loginMode;

    /**
     * Mode chosen on the login form. "auto" is only a picker state: the connect button turns it
     * into a concrete mode before an account is built.
     */
    String selectedMode = "provider";

    Button qrButton;

    Button connect;

    Button importFile;

    /**
     * True on television devices. base() recomputes it on each rebuild, and it selects sizes,
     * focus handling and the compact TV layouts.
     */
    boolean tv;

    /**
     * True in landscape orientation. It is taken from the configuration in base(), so it follows
     * rotations once onConfigurationChanged rebuilds.
     */
    boolean wide;

    TextView heading;

    /**
     * Catalog grid. Its adapter reads shown through page-aware index mapping when the catalog is
     * paged.
     */
    GridView grid;

    CardAdapter adapter;

    /**
     * Pixel height of one grid row when the catalog is paged. configureCatalogPage derives it from
     * the measured grid, and CardAdapter and liveRow use it only in paged mode.
     */
    int catalogRowHeight;

    /**
     * Pixel height of one category row in paged mode, set by configureCategoryPage so each page
     * fills the rail exactly.
     */
    int categoryRowHeight;

    ListView categories;

    /**
     * Adapter that reads categoryLabels directly. Changes to that list appear only after
     * notifyDataSetChanged.
     */
    ArrayAdapter<String> categoryAdapter;

    /**
     * Grid of login fields used only by the compact TV login. base() clears it, and applyMode
     * re-flows it when fields show or hide.
     */
    TvLoginFields tvLoginFields;

    CheckBox remember;

    /**
     * The "preferences" store holding settings, profile sets, PIN hashes and timestamps.
     */
    SharedPreferences prefs;

    EditText search;

    /**
     * Rows the catalog currently lists. The field is swapped for a new list rather than edited,
     * and it can be an immutable empty list, so code must never add to it.
     */
    List<Core.Item> shown = new ArrayList<Core.Item>();

    /**
     * Item list that last produced the quick first-screen rows. render keeps those rows on screen
     * during a default browse of the same source instead of blanking them.
     */
    List<Core.Item> immediateSource;

    /**
     * Item list seen by the previous page request. It is compared by identity, so a new list
     * object resets paging even when the filters are unchanged.
     */
    List<Core.Item> catalogPageSource;

    /**
     * Last result computed by the catalog worker. render reuses it when a new request selects the
     * same thing, and the filter dialogs read years, genres and counts from it.
     */
    CatalogWorker.Result catalogResult;

    /**
     * Start token from CatalogTimings.begin, passed back when the first rows appear and when
     * loading finishes.
     */
    long catalogBegan;

    /**
     * Active local profile. profileKey hashes it into the preference keys for the favorites,
     * watchlist, hidden items and channel order.
     */
    String profile = "Default";

    /**
     * In-memory copies of the profile's sets. Each change writes a fresh copy back under the
     * profileKey key.
     */
    Set<String> favorites;

    Set<String> hiddenItems;

    Set<String> watchlist;

    /**
     * True while an execute() job is running. execute refuses a second job while it is set, and
     * several navigation actions return early.
     */
    boolean busy = false;

    boolean favoritesOnly = false;

    boolean watchlistOnly = false;

    /**
     * Catalog sort order: 0 is A–Z, 1 is Z–A, 2 is newest and 3 is source order. The sort button
     * cycles through them modulo 4, and moving a channel forces 3 so the custom order shows.
     */
    int sortMode = 3;

    /**
     * Backup passphrase kept between the passphrase dialog and the document picker result.
     * onActivityResult copies and clears it before starting the task.
     */
    String pendingBackupPass = "";

    /**
     * Which layout rebuild() shows: "login", "home" or "catalog".
     */
    String screen = "login";

    /**
     * Selected category key; the empty string means all categories.
     */
    String group = "";

    String query = "";

    /**
     * Advanced filter values. An empty string means no filter; saveAdvancedFilters fills them from
     * the filter dialog.
     */
    String yearFilter = "";

    String genreFilter = "";

    String languageFilter = "";

    boolean recentOnly = false;

    boolean recommendOnly = false;

    /**
     * Item keys that catalogSnapshot found missing from the previous snapshot. They go into each
     * catalog request so the recently added view can use them.
     */
    final Set<String> newlyAdded = new HashSet<String>();

    /**
     * Vault keys of locked subscriptions whose PIN was entered in this session. login and
     * unlockAccount skip the prompt for these, and logout empties the set.
     */
    final Set<String> unlockedAccounts = new HashSet<String>();

    /**
     * Makes applyStartScreen act once per sign-in. logout resets it so the next login can apply
     * the start screen again.
     */
    boolean startupApplied = false;

    /**
     * True while the app PIN prompt is up. Key events are swallowed, and posted callbacks check it
     * before acting.
     */
    boolean appLocked = false;

    /**
     * Minimum rating filter. 0 means none; otherwise it is 5 to 8, from saveAdvancedFilters.
     */
    float ratingFloor = 0f;

    /**
     * Login form values kept across rebuilds, because showLogin recreates the fields and refills
     * them from here.
     */
    String loginServer = "";

    String loginUser = "";

    String loginPass = "";

    String loginMac = "";

    String loginPlaylist = "";

    boolean loginRemember = false;

    /**
     * Global index of the first visible catalog item, saved across rotation and state restore.
     * showCatalog moves it into pendingCatalogIndex and resets it to 0.
     */
    int scrollPosition = 0;

    /**
     * Bound to the thread that creates the activity, the main thread, so the poll below runs on
     * the UI thread.
     */
    Handler announcementHandler = new Handler();

    /**
     * Polls every 60 seconds while the activity is resumed. onResume posts it and onPause removes
     * it. The checks are skipped while busy, but the poll always reschedules itself.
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
     * One worker thread with an unbounded queue, so catalog filtering, channel scans and snapshots
     * run one at a time in the order they were submitted. The thread runs slightly below normal
     * priority to leave room for the UI.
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

    /**
     * Holds state between computations. Its compute and clear calls are posted to catalogCpu, so
     * they do not overlap while that executor is running.
     */
    final CatalogWorker catalogWorker = new CatalogWorker();

    /**
     * Main-thread handler that carries the search debounce.
     */
    final Handler catalogHandler = new Handler(Looper.getMainLooper());

    /**
     * Bumped by cancelRender. A render result whose captured value no longer matches is dropped.
     */
    int renderGeneration = 0;

    /**
     * Bumped by cancelCatalogLoad. The publish callbacks and the receiver launch compare their
     * captured value, so a superseded load cannot change the screen.
     */
    int loadGeneration = 0;

    /**
     * True while a network load for the current kind is in progress. The heading and the status
     * text read "loading" instead of "empty".
     */
    boolean catalogLoading = false;

    /**
     * True when app.items is a preview or partial list rather than the full catalog for the kind.
     */
    boolean catalogPartial = false;

    /**
     * Set when the user asked to start live playback before channels were known. launchReceiver
     * consumes it once, and cancelCatalogLoad clears it.
     */
    boolean receiverRequested = false;

    Future<?> receiverTask;

    /**
     * Parallel lists: categoryKeys.get(i) is the group key shown as categoryLabels.get(i). Index 0
     * is always the "all" entry with key "".
     */
    final List<String> categoryKeys = new ArrayList<String>();

    final List<String> categoryLabels = new ArrayList<String>();

    /**
     * Items per catalog page. It starts at 1 until configureCatalogPage has measured the grid.
     */
    int catalogPageSize = 1;

    int catalogColumns = 1;

    int catalogPage;

    Button catalogPrevious;

    Button catalogNext;

    TextView catalogPageLabel;

    /**
     * Global item index to bring into view after the next layout. -1 means none.
     */
    int pendingCatalogIndex = -1;

    /**
     * Key built by prepareCatalogPageRequest. It is empty before the first render, so the first
     * call only records the key without resetting anything.
     */
    String catalogPageRequestKey = "";

    int categoryPageSize = 1;

    int categoryPage = 0;

    Button categoryPrevious;

    Button categoryNext;

    TextView categoryPageLabel;

    /**
     * Group for which categoryPage was last positioned. When the group changes, the page jumps to
     * the one containing it.
     */
    String categoryPageGroup = "";

    /**
     * Future of the running execute() job, so cancelOperation can interrupt it.
     */
    Future<?> operationTask;

    Future<?> catalogTask;

    /**
     * Warm-up claim held for the current load. cancelCatalogLoad closes and clears it.
     */
    CatalogWarmup.Claim catalogWarmClaim;

    /**
     * Cancellation handle of the current openCatalog load. It is cancelled on a separate thread
     * when the load is abandoned.
     */
    Core.Cancellation catalogCancellation;

    Future<?> catalogLoadTask;

    /**
     * Bumped by execute and cancelOperation. A finishing job whose captured value differs leaves
     * busy and the UI alone.
     */
    volatile int operationGeneration = 0;

    /**
     * Overlay view returned by Glitch.loading while busy; null when none is shown.
     */
    View loadingOverlay;

    /**
     * Posted 180 ms after each search keystroke, so typing quickly triggers one render instead of
     * one per character.
     */
    final Runnable searchDebounce = new Runnable() {
        public void run() {
            render();
        }
    };

    /**
     * Makes the loading overlay match the busy flag. It asks Glitch for an overlay while busy and
     * the activity is alive, and otherwise dismisses the one it holds. Call it after every change
     * to busy.
     */
    void syncLoadingOverlay() {
        View overlay;
        if (busy && !isFinishing() && !isDestroyed()) {
            overlay = Glitch.loading(this);
        } else {
            // Nothing to dismiss, so the stored reference is left as it is.
            if (loadingOverlay == null) {
                return;
            }
            Glitch.dismiss(this, loadingOverlay);
            overlay = null;
        }
        loadingOverlay = overlay;
    }

    /**
     * Abandons the current catalog load completely. The receiver request is cleared first so a
     * pending launch cannot fire. loadGeneration is then bumped so callbacks already posted fail
     * their check, and the queued or running tasks are cancelled.
     */
    void cancelCatalogLoad() {
        receiverRequested = false;
        Future<?> scheduledReceiver = receiverTask;
        if (scheduledReceiver != null) {
            scheduledReceiver.cancel(true);
            // The Future is also taken out of the queue, so a task that has not started never runs
            // and does not hold a queue slot.
            catalogCpu.getQueue().remove(receiverTask);
            receiverTask = null;
        }
        // Any publishPartialCatalog, publishCatalog or launchReceiver callback captured the old
        // value and will now ignore its result.
        loadGeneration++;
        catalogLoading = false;
        Future<?> task = catalogLoadTask;
        if (task != null) {
            task.cancel(true);
            // Same treatment for the network load task on app.catalogIo: interrupt it if running,
            // and drop it if still queued.
            app.catalogIo.getQueue().remove(catalogLoadTask);
            catalogLoadTask = null;
        }
        CatalogWarmup.Claim claim = catalogWarmClaim;
        if (claim != null) {
            claim.close();
            catalogWarmClaim = null;
        }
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
        // The loading state may have changed, so the overlay is brought in line.
        syncLoadingOverlay();
    }

    /**
     * Stops the pending search debounce and any queued or running worker render. It bumps
     * renderGeneration first, so a result already on its way to the UI thread is discarded by its
     * generation check.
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
     * Forgets the computed selection and what is listed. The worker's clear is posted to
     * catalogCpu, so it runs after any compute already queued. After onDestroy has shut the
     * executor down it is skipped, because execute would be rejected.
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
     * Runs a job on app.io without touching busy or the cancellation machinery, for short local
     * reads and writes. On success, after runs on the UI thread if the activity is still alive. On
     * any exception, after is skipped and a generic local-data message is shown.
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

    /**
     * Converts density-independent pixels to pixels through Ui.dp.
     */
    int dp(float value) {
        return Ui.dp(this, value);
    }

    void space(LinearLayout container, int height) {
        container.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height)));
    }

    /**
     * Looks up a translated string by key.
     */
    String t(String key) {
        return Lang.get(key);
    }

    TextView text(String value, int sp) {
        return Ui.text(this, value, sp);
    }

    /**
     * Returns the Arabic or the English text, as chosen by Lang.extra.
     */
    String x(String arabic, String english) {
        return Lang.extra(arabic, english);
    }

    /**
     * Startup: prepares theme and preferences, restores saved state, picks the first screen,
     * builds it, and then either continues startup or shows the PIN prompt. The layout is built
     * before the PIN prompt, so the dialog has a screen behind it.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.init(this);
        app = (App) getApplication();
        prefs = getSharedPreferences("preferences", MODE_PRIVATE);
        // One-time adjustment of the home card order. When home_order is missing or exactly
        // "live,movie,series", it becomes "series,live,movie", and the flag stops this from
        // running again.
        if (!prefs.getBoolean("home_layout_380", false)) {
            SharedPreferences.Editor editor = prefs.edit().putBoolean("home_layout_380", true);
            if (!prefs.contains("home_order")
                    || prefs.getString("home_order", "").equals("live,movie,series")) {
                editor.putString("home_order", "series,live,movie");
            }
            editor.apply();
        }

        clearLegacyLinks();
        profile = prefs.getString("active_profile", "Default");
        // profile must be read first, because the profile sets are stored under keys hashed from
        // its name.
        loadProfileData();

        // Only the filters, scroll position and screen are restored. Lists come from the App
        // object, which can outlive the activity.
        if (state != null) {
            query = state.getString("query", "");
            group = state.getString("group", "");
            favoritesOnly = state.getBoolean("favorites");
            scrollPosition = state.getInt("catalog_position", 0);
            screen = state.getString("screen", "login");
        }

        // With no account and no items only login makes sense. Otherwise a saved "catalog" is kept
        // and anything else becomes "home"; for example, a saved "login" with an account present
        // opens home.
        if (app.account == null && app.items.isEmpty()) screen = "login";
        else if (!screen.equals("catalog")) screen = "home";

        rebuild();
        Updates.setup(this);
        // The app lock applies only when both the hash and the salt are stored; either one missing
        // counts as no PIN.
        if (prefs.getString("pin_hash", "").isEmpty() || prefs.getString("pin_salt", "").isEmpty()) {
            continueStartup();
        } else {
            requirePin();
        }
    }

    /**
     * Second half of startup, run directly or after the PIN is accepted, and from onNewIntent. It
     * marks the session unlocked and handles the downloads shortcut, runs announcement and update
     * checks, tries an automatic sign-in from the vault, and schedules the setup wizard.
     */
    void continueStartup() {
        if (isFinishing() || isDestroyed() || appLocked) return;
        app.pinUnlocked = true;
        if (getIntent().getBooleanExtra("open_downloads", false)) {
            // The extra is removed so later calls, such as after a PIN prompt, do not open the
            // download library again.
            getIntent().removeExtra("open_downloads");
            DownloadLibrary.open(this);
            return;
        }
        Announcements.check(this);
        Updates.check(this, getIntent().getBooleanExtra("check_updates", false));
        // Automatic sign-in happens only from the login screen and only when the user has not
        // signed out. The vault read runs in the background.
        if (screen.equals("login") && !prefs.getBoolean("signed_out", false)) {
            final Core.Account[] restored = new Core.Account[1];
            background(new Job() {
                public void run() {
                    restored[0] = Vault.load(getApplicationContext());
                } }, new Runnable() { public void run() {
                // The conditions are checked again after the read, because the user may have
                // signed in, locked or navigated while it ran.
                if (appLocked || !screen.equals("login") || prefs.getBoolean("signed_out", false)) return;
                if (restored[0] != null) login(restored[0], true);
            } });
        }
        if (!prefs.getBoolean("setup_complete", false)) {
            // The 450 ms delay lets the first layout settle before the wizard dialog appears. It
            // is skipped if the app got locked meanwhile.
            root.postDelayed(new Runnable() { public void run() { if (!isFinishing() && !isDestroyed() && !appLocked) setupWizard(); } }, 450);
        }
    }

    public boolean isAppLocked() {
        return appLocked;
    }

    /**
     * While locked, every key is consumed, so the screen under the PIN prompt cannot be used. On
     * the TV home screen, D-pad presses move focus explicitly with focusSearch, and fall back to
     * default handling when no other view is found.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (appLocked) return true;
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

    /**
     * Creates a fresh root for the current orientation and device type and makes it the content
     * view. Side padding is 28dp on TV, 16dp in landscape and 12dp in portrait; phone landscape
     * uses the thin 3dp top and bottom padding.
     */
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
        // status belonged to the old layout; the screen builders create a new one when they need
        // it.
        status = null;
    }

    /**
     * Tears down and rebuilds the whole visible screen. The pending render is cancelled and the
     * adapters set to null first, so nothing posted for the old grid updates views that no longer
     * exist.
     */
    void rebuild() {
        cancelRender();
        adapter = null;
        categories = null;
        categoryAdapter = null;
        base();
        // showHome may itself switch to login when there is nothing to show.
        if (screen.equals("login")) showLogin();
        else if (screen.equals("home")) showHome();
        else showCatalog();
        Ui.fontTree(root);
        Glitch.screen(this);
        syncLoadingOverlay();
    }

    /**
     * Adds the top bar: an optional back button, the title and a settings button. Bar and control
     * heights are smaller for compact landscape phones, 44dp or 40dp instead of 48dp, and the
     * whole bar gets the R.id.main_header id that brandingBand looks up.
     */
    void header(boolean back) {
        boolean compact = wide && !tv;
        int h = tv ? 44 : compact ? 40 : 48;
        LinearLayout top = new LinearLayout(this);
        top.setId(R.id.main_header);
        top.setGravity(Gravity.CENTER_VERTICAL);
        if (back) {
            // Going back cancels the running operation and the catalog load before switching to
            // home, so neither can update the home screen later.
            Button returnButton = button("", new Runnable() { public void run() {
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
        // Only the catalog screen has a title, taken from app.kind: movie, series, or live for
        // anything else.
        String title = screen.equals("catalog")
            ? x(app.kind.equals("movie") ? "الأفلام"
                    : app.kind.equals("series") ? "المسلسلات" : "القنوات المباشرة",
                    app.kind.equals("movie") ? "Movies"
                            : app.kind.equals("series") ? "Series" : "Live TV")
            : "";
        TextView titleView = text(title, 18);
        titleView.setId(R.id.main_title);
        titleView.setContentDescription(title);
        Ui.compactHeading(titleView, 18);
        titleView.setPadding(dp(6), 0, dp(6), 0);
        top.addView(titleView, new LinearLayout.LayoutParams(0, dp(h), 1));
        Button settingsButton = button(x("الإعدادات", "Settings"), new Runnable() { public void run() { settings(); } });
        settingsButton.setId(R.id.main_settings);
        settingsButton.setTextSize(tv ? 16 : 12);
        settingsButton.setContentDescription(t("settings"));
        settingsButton.setPadding(dp(8), 0, dp(8), 0);
        if (compact) compactHeaderControl(settingsButton);
        top.addView(settingsButton, new LinearLayout.LayoutParams(dp(tv ? 112 : 88), dp(h)));
        root.addView(top, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(tv ? 48 : compact ? 44 : 56)));
    }

    /**
     * Removes the default minimum height and font padding so a button fits the shorter compact
     * rows.
     */
    void compactHeaderControl(Button button) {
        button.setMinHeight(0); button.setMinimumHeight(0); button.setIncludeFontPadding(false);
        button.setPadding(dp(4), 0, dp(4), 0);
    }

    /**
     * Either the configuration's UI mode or UiModeManager reporting television is enough.
     */
    boolean isTelevision() {
        UiModeManager mode = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
            == Configuration.UI_MODE_TYPE_TELEVISION
            || mode != null && mode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Compact TV layout unless system or app text scaling goes above 1.2; for example, a system
     * fontScale of 1.3 gives false. If text_scale was stored with another type, the
     * ClassCastException is treated as the default and compact stays on.
     */
    boolean compactTelevisionLayout() {
        if (!tv || getResources().getConfiguration().fontScale > 1.2f) return false;
        try { return prefs.getFloat("text_scale", 1f) <= 1.2f; }
        catch (ClassCastException ignored) { return true; }
    }

    /**
     * Same rule as compactTelevisionLayout, but only for non-TV devices.
     */
    boolean compactPhoneLayout() {
        if (tv || getResources().getConfiguration().fontScale > 1.2f) return false;
        try { return prefs.getFloat("text_scale", 1f) <= 1.2f; }
        catch (ClassCastException ignored) { return true; }
    }

    /**
     * Shows a simple dialog with one close button, styled by show().
     */
    void message(String text) {
        show(new Ui.DialogBuilder(this).setTitle("Demo TV")
            .setMessage(text).setPositiveButton(t("close"), null).create());
    }

    /**
     * Shows the dialog and applies the panel styling once its window exists, which is only after
     * show.
     */
    void show(final AlertDialog dialog) {
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface shownDialog) {
                Glitch.panel(MainActivity.this, dialog.getWindow().getDecorView());
            }
        });
        dialog.show();
    }

    /**
     * Opens the URL in another app. When no app can handle the intent, an explanatory message is
     * shown instead.
     */
    void external(String url) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (ActivityNotFoundException error) {
            message(x("لا يوجد تطبيق لفتح الرابط على هذا الجهاز",
                "No app is available to open this link on this device."));
        }
    }

    /**
     * Builds a label with a single-line field below it inside its own column and appends the
     * column to parent. The returned field is left-to-right, excluded from autofill, and masked
     * when secret is true.
     */
    EditText input(LinearLayout parent, String label, boolean secret) {
        LinearLayout container = column();
        TextView labelView = text(label, 12);
        labelView.setTextColor(Ui.muted);
        container.addView(labelView);
        EditText field = new EditText(this);
        field.setTypeface(Ui.font(this)); field.setTextSize(15); field.setSingleLine();
        field.setTextColor(prefs.getString("theme", "dark").equals("light") ? Color.BLACK : Color.WHITE);
        field.setHintTextColor(Ui.muted); field.setBackground(Ui.card(this)); field.setPadding(dp(12),0,dp(12),0);
        field.setTextDirection(View.TEXT_DIRECTION_LTR);
        field.setInputType(secret ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
            : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        field.setTextDirection(View.TEXT_DIRECTION_LTR); field.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        // The tag holds the label-plus-field wrapper, so the whole container can be reached from the
        // returned field.
        field.setTag(container);
        // Fixed 48dp field height with 5dp above and 12dp below; compactLoginField later shrinks
        // these for phones.
        LinearLayout.LayoutParams fieldLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
        fieldLayout.setMargins(0, dp(5), 0, dp(12));
        container.addView(field, fieldLayout);
        parent.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return field;
    }

    /**
     * Copies the current form values into the login* fields so a rebuild can restore them. It does
     * nothing off the login screen, because the old field references would hold stale views. The
     * spinner position is mapped with the same table applyMode uses.
     */
    void stashLogin() {
        if (!screen.equals("login")) return;
        if (user != null) loginUser = user.getText().toString();
        if (pass != null) loginPass = pass.getText().toString();
        if (server != null) loginServer = server.getText().toString();
        if (macAddress != null) loginMac = macAddress.getText().toString();
        if (playlistUrl != null) loginPlaylist = playlistUrl.getText().toString();
        if (loginMode != null) {
            int loginModeIndex = loginMode.getSelectedItemPosition();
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


    /**
     * Builds the login screen: branding band, then a form card with the mode picker,
     * mode-dependent fields, import and QR buttons, status, connect and demo buttons, and finally
     * the subscription button. Compact TV and landscape phone layouts then rearrange the form.
     */
    void showLogin() {
        header(false);
        // phoneLayout is also true for the compact TV layout, so landscapePhone holds for a
        // compact TV in landscape as well as for phones.
        boolean tvLayout = compactTelevisionLayout(), phoneLayout = compactPhoneLayout() || tvLayout,
                landscapePhone = phoneLayout && wide;
        // Runs once per call and adds everything to root. header(false) runs first, so a header is
        // present for brandingBand to look up by id.
        ScrollView scroll = new ScrollView(this);
        scroll.setId(R.id.login_scroll);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout page = column();
        page.setGravity(Gravity.CENTER);
        scroll.addView(page);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout brand = column();
        brand.setGravity(Gravity.CENTER);
        brand.setId(R.id.login_branding);
        brand.setPadding(0, 0, 0, dp(landscapePhone ? 8 : 12));
        ImageView logo = new ImageView(this);
        logo.setId(R.id.login_logo);
        logo.setImageBitmap(Logo.get(this));
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        brand.addView(logo, new LinearLayout.LayoutParams(dp(112), dp(112)));
        // Brand texts get fixed heights in landscape so the band, which overlays the header, stays
        // short.
        TextView brandName = text("نوفا TV", landscapePhone ? 16 : 25);
        brandName.setId(R.id.login_brand_name);
        brandName.setGravity(Gravity.CENTER);
        brandName.setIncludeFontPadding(false);
        brand.addView(brandName, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, landscapePhone ? dp(20) : LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView tagline = text(t("welcome"), landscapePhone ? 13 : 20);
        tagline.setId(R.id.login_tagline);
        tagline.setGravity(Gravity.CENTER);
        tagline.setIncludeFontPadding(false);
        LinearLayout.LayoutParams taglineLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, landscapePhone ? dp(16) : LinearLayout.LayoutParams.WRAP_CONTENT);
        taglineLp.topMargin = dp(8);
        brand.addView(tagline, taglineLp);
        TextView instruction = text(t("enter"), phoneLayout ? 11 : 13);
        instruction.setId(R.id.login_instruction);
        instruction.setTextColor(Ui.muted);
        instruction.setGravity(Gravity.CENTER);
        instruction.setIncludeFontPadding(false);
        LinearLayout.LayoutParams instructionLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, landscapePhone ? dp(14) : LinearLayout.LayoutParams.WRAP_CONTENT);
        instructionLp.topMargin = dp(landscapePhone ? 6 : 8);
        brand.addView(instruction, instructionLp);
        // televisionBrand overrides the sizes set above for the TV layout.
        if (tvLayout) { televisionBrand(brand, brandName, tagline, instruction); }
        centerBrand(brand);
        // In landscape the header is moved into the brand band so both share the same vertical
        // space.
        page.addView(brandingBand(brand, landscapePhone), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout form = column();
        form.setId(R.id.login_form);
        int pad = dp(phoneLayout ? (landscapePhone ? 6 : 8) : 16);
        form.setPadding(pad, pad, pad, pad);
        form.setBackground(Ui.card(this));
        if (!phoneLayout) form.addView(text(x("طريقة إضافة الاشتراك", "Subscription type"), 12));
        loginMode = new Spinner(this);
        loginMode.setPadding(0, 0, 0, 0);
        loginMode.setContentDescription(x("طريقة إضافة الاشتراك", "Subscription type"));
        String[] modes = {x("اشتراك نوفا", "Nova subscription"), "Xtream Codes", "M3U URL / File", x("اكتشاف تلقائي", "Detect automatically"), "Stalker Portal (MAC)"};
        // getView styles the closed spinner with the app's font, color and compact heights; the
        // drop-down list keeps the stock layout.
        ArrayAdapter<String> ad = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, modes) {
            @Override
            public View getView(int p, View v, ViewGroup g) {
                TextView t = (TextView) super.getView(p, v, g);
                t.setText(modes[p]);
                t.setTextColor(Ui.foregroundFor(MainActivity.this));
                t.setTypeface(Ui.font(MainActivity.this));
                t.setIncludeFontPadding(false);
                t.setTextSize(!tvLayout && phoneLayout ? (landscapePhone ? 13 : 14) : 16);
                int h = dp(tvLayout ? 44 : (phoneLayout ? (landscapePhone ? 36 : 42) : 48));
                t.setMinHeight(h); t.setMinimumHeight(h); t.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                t.setPaddingRelative(dp(4), 0, dp(32), 0); t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END);
                return t;
            }
        };
        loginMode.setAdapter(ad);
        // startsWith("m3u") maps any value beginning with "m3u" to position 2.
        int selectedModeIndex = selectedMode.equals("xtream") ? 1 : selectedMode.startsWith("m3u") ? 2 : selectedMode.equals("auto") ? 3 : selectedMode.equals("stalker") ? 4 : 0;
        loginMode.setSelection(selectedModeIndex);
        form.addView(loginMode, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(phoneLayout ? (landscapePhone ? 36 : 42) : 48)));
        server = input(form, x("رابط السيرفر / البوابة", "Server / portal URL"), false);
        // An empty stored server falls back to the built-in default address, which the auto mode
        // later recognises as the provider.
        server.setText(loginServer.isEmpty() ? "http://provider.example:2052" : loginServer);
        user = input(form, t("username"), false);
        pass = input(form, t("password"), true);
        user.setText(loginUser);
        pass.setText(loginPass);
        alignLoginCredential(user);
        alignLoginCredential(pass);
        playlistUrl = input(form, x("رابط قائمة M3U", "M3U playlist URL"), false);
        playlistUrl.setText(loginPlaylist);
        macAddress = input(form, "MAC address (Stalker Portal)", false);
        macAddress.setHint("00:1A:79:XX:XX:XX");
        macAddress.setText(loginMac);
        // On phones the labels become hints. In portrait, username with password and playlist with
        // MAC are paired into rows of two.
        if (phoneLayout) {
            EditText[] fields = {server, user, pass, playlistUrl, macAddress};
            for (EditText field : fields) compactLoginField(field);
            if (!landscapePhone) {
                pairLoginFields(form, user, pass);
                pairLoginFields(form, playlistUrl, macAddress);
            }
        }
        // The picker result arrives in onActivityResult with request code 14, where a read grant
        // is kept for the file.
        importFile = button(x("اختيار ملف M3U من الجهاز", "Choose M3U file"), () -> {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            startActivityForResult(i, 14);
        });
        qrButton = button(x("إضافة اشتراك عبر QR", "Add subscription by QR"), () -> scanQr());
        if (phoneLayout) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setBaselineAligned(false);
            importFile.setText(x("ملف M3U", "M3U file"));
            qrButton.setText(x("إضافة عبر QR", "Add by QR"));
            importFile.setContentDescription(x("اختيار ملف M3U من الجهاز", "Choose an M3U file"));
            qrButton.setContentDescription(x("إضافة اشتراك عبر QR", "Add subscription by QR"));
            row.addView(importFile, new LinearLayout.LayoutParams(0, dp(landscapePhone ? 36 : 42), 1));
            row.addView(qrButton, new LinearLayout.LayoutParams(0, dp(landscapePhone ? 36 : 42), 1));
            form.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(landscapePhone ? 36 : 42)));
            if (landscapePhone) {
                compactHeaderControl(importFile); compactHeaderControl(qrButton);
                importFile.setTextSize(10); qrButton.setTextSize(10);
            }
        } else {
            form.addView(importFile, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)));
            form.addView(qrButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)));
        }
        // The checkbox is shown checked and disabled. The connect handler passes true to login
        // whatever its state.
        remember = new CheckBox(this);
        remember.setText(x("حفظ الاشتراك على هذا الجهاز (مشفّر)", "Save subscription on this device (encrypted)"));
        remember.setTextColor(Ui.muted);
        remember.setChecked(true);
        remember.setEnabled(false);
        if (phoneLayout) {
            remember.setTextSize(11);
            remember.setPadding(0, 0, 0, 0);
            remember.setMinHeight(0); remember.setMinimumHeight(0);
        }
        form.addView(remember, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, phoneLayout ? dp(24) : LinearLayout.LayoutParams.WRAP_CONTENT));
        // If a login is already running when the form is rebuilt, the status keeps showing it.
        status = text(busy ? t("loading") : "", 12);
        status.setTextColor(Ui.accent);
        status.setVisibility(busy ? View.VISIBLE : View.GONE);
        form.addView(status);
        // Shows only the fields the chosen mode uses. "provider" shows username and password;
        // "xtream" adds the server; "m3u" shows the playlist and file import; "stalker" shows the
        // server and MAC; "auto" shows everything. Hidden fields other than the server are
        // cleared, and so are the stashed credentials for playlist and portal modes.
        Runnable applyMode = () -> {
            int position = loginMode.getSelectedItemPosition();
            selectedMode = position == 1 ? "xtream" : position == 2 ? "m3u" : position == 3 ? "auto" : position == 4 ? "stalker" : "provider";
            boolean xtream = selectedMode.equals("xtream"), m3u = selectedMode.equals("m3u"), auto = selectedMode.equals("auto"), stalker = selectedMode.equals("stalker");
            showField(server, xtream || auto || stalker, false);
            showField(user, !m3u && !stalker, true);
            showField(pass, !m3u && !stalker, true);
            showField(playlistUrl, m3u || auto, true);
            importFile.setVisibility(m3u || auto ? View.VISIBLE : View.GONE);
            showField(macAddress, stalker || auto, true);
            // An empty MAC field is filled with the device's own MAC when "stalker" is chosen.
            if (stalker && macAddress.getText().toString().isEmpty()) macAddress.setText(DeviceIdentity.mac(this));
            if (m3u || stalker) { loginUser = ""; loginPass = ""; }
            if (!stalker && !auto) loginMac = "";
            server.setHint(x(stalker ? "رابط بوابة Stalker" : "رابط السيرفر (Xtream)", stalker ? "Stalker portal URL" : "Server URL (Xtream)"));
            if (tvLayout) {
                server.setHint(x(stalker ? "بوابة Stalker" : "رابط السيرفر", stalker ? "Stalker URL" : "Server URL"));
                playlistUrl.setHint(x("رابط M3U", "M3U URL"));
                macAddress.setHint("MAC address");
                // The TV grid must be re-flowed so hidden fields stop taking cells.
                if (tvLoginFields != null) tvLoginFields.reflow();
            }
        };
        loginMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { applyMode.run(); }
            public void onNothingSelected(AdapterView<?> p) {}
        });
        // Runs once now so the first layout already matches the restored mode.
        applyMode.run();
        // Validates the form and builds an account for the chosen mode. "auto" is resolved in this
        // order: a playlist URL gives "m3u"; a MAC plus a server containing "stalker" or ending in
        // /c or /c/ gives "stalker"; a username and password give "provider" when the server is
        // the default address, else "xtream". Otherwise the form is rejected.
        connect = button(t(busy ? "loading" : "connect"), () -> {
            if (busy) return;
            // The credentials below are read from loginUser and loginPass, so the form must be
            // stashed first.
            stashLogin();
            try {
                if (selectedMode.equals("auto")) {
                    String playlist = playlistUrl.getText().toString().trim();
                    String macForAuto = macAddress.getText().toString().trim();
                    String endpoint = server.getText().toString().trim().toLowerCase(Locale.ROOT);
                    if (!playlist.isEmpty()) selectedMode = "m3u";
                    else if (!macForAuto.isEmpty() && (endpoint.contains("stalker") || endpoint.matches(".*?/c/?$"))) selectedMode = "stalker";
                    else if (!loginUser.trim().isEmpty() && !loginPass.isEmpty()) selectedMode = server.getText().toString().trim().equals("http://provider.example:2052") ? "provider" : "xtream";
                    else throw new Exception();
                }
                Core.Account account;
                if (selectedMode.equals("m3u")) {
                    String url = playlistUrl.getText().toString().trim();
                    if (url.isEmpty()) {
                        message(x("أدخل رابط M3U أو اختر ملفًا من جهازك", "Enter an M3U URL or choose a local file."));
                        return;
                    }
                    // Core.url is applied to the address first; an exception from it lands in the
                    // catch below and shows the generic check-your-details message.
                    Core.url(url);
                    account = new Core.Account(url, "", "");
                    account.mode = "m3u";
                    account.name = "M3U • " + hostLabel(url);
                } else if (selectedMode.equals("stalker")) {
                    String portal = server.getText().toString().trim(), mac = macAddress.getText().toString().trim();
                    Core.url(portal);
                    // Accepts exactly six two-digit hex groups separated by colons, in either
                    // case; the value is stored in upper case.
                    if (!mac.matches("(?i)[0-9a-f]{2}(:[0-9a-f]{2}){5}")) {
                        message(x("أدخل عنوان MAC صحيحًا مثل 00:1A:79:12:34:56", "Enter a valid MAC address, e.g. 00:1A:79:12:34:56"));
                        return;
                    }
                    account = new Core.Account(portal, mac.toUpperCase(Locale.ROOT), "");
                    account.mode = "stalker";
                    account.name = "Stalker • " + mac;
                } else {
                    String endpoint = selectedMode.equals("provider") ? "http://provider.example:2052" : server.getText().toString().trim();
                    Core.url(endpoint);
                    // Username must be non-blank after trimming; the password is used untrimmed
                    // but must not be empty.
                    if (loginUser.trim().isEmpty() || loginPass.isEmpty()) throw new Exception();
                    account = new Core.Account(endpoint, loginUser.trim(), loginPass);
                    account.mode = selectedMode;
                    account.name = selectedMode.equals("provider") ? "اشتراك نوفا" : loginUser.trim();
                }
                login(account, true);
            } catch (Exception ex) {
                message(x("تحقق من البيانات ورابط المصدر", "Check the credentials and source URL."));
            }
        });
        connect.setId(R.id.login_connect);
        connect.setEnabled(!busy);
        form.addView(connect, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(landscapePhone ? 44 : 48)));
        Button demo = button(x("تجربة الواجهة دون اشتراك", "Try without a subscription"), () -> demoMode());
        demo.setId(R.id.login_demo);
        LinearLayout.LayoutParams demoLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(landscapePhone ? 44 : 48));
        demoLp.topMargin = dp(4);
        form.addView(demo, demoLp);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(phoneLayout ? 0 : 8), 0, dp(phoneLayout ? 2 : 12));
        page.addView(form, lp);
        // The compact TV and landscape builders move the already-created views into new rows, so
        // they must run after the form is complete.
        if (tvLayout) compactTelevisionLogin(form, demo);
        else if (landscapePhone) compactLandscapeLogin(form, demo);
        LinearLayout access = column();
        access.setId(R.id.login_access);
        access.setPadding(dp(phoneLayout ? 8 : 4), dp(landscapePhone ? 2 : 6), dp(phoneLayout ? 8 : 4), 0);
        // subscriptionButton adds exactly one button, which the landscape branch below picks up as
        // child 0.
        subscriptionButton(access);
        if (landscapePhone) {
            Button subscriptionButton = (Button) access.getChildAt(0);
            compactHeaderControl(subscriptionButton);
            subscriptionButton.setTextSize(tvLayout ? 16 : 12);
            subscriptionButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(tvLayout ? 48 : 38)));
        }
        page.addView(access, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (tvLayout) {
            page.setId(R.id.tv_login_layout);
            // Posted so focus is requested after the layout is attached. It is skipped if the
            // activity is finishing or the spinner is not on screen.
            root.post(() -> { if (!isFinishing() && loginMode != null && loginMode.isAttachedToWindow()) loginMode.requestFocus(); });
        }
    }

    /**
     * Shifts the brand's children by half the difference between the root's right and left
     * padding, so they center on the screen rather than on the padded area. For example, padding
     * left 12 and right 28 moves them 8 pixels.
     */
    void centerBrand(LinearLayout brand) {
        brand.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            float offset = (root.getPaddingRight() - root.getPaddingLeft()) / 2f;
            for (int i = 0; i < brand.getChildCount(); i++) brand.getChildAt(i).setTranslationX(offset);
        });
    }

    /**
     * When overlayHeader is set, the header that header() already added to root is moved into a
     * frame on top of the brand, so both share one band. Without it the brand is returned
     * unchanged. The header must exist before this call.
     */
    View brandingBand(LinearLayout brand, boolean overlayHeader) {
        if (!overlayHeader) return brand;
        View header = findViewById(R.id.main_header);
        if (header.getParent() instanceof ViewGroup) ((ViewGroup) header.getParent()).removeView(header);
        FrameLayout band = new FrameLayout(this);
        band.addView(brand, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        band.addView(header, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(tv ? 48 : 44), Gravity.TOP));
        return band;
    }

    /** Shrinks the brand texts and their spacing for the television layout. */
    void televisionBrand(LinearLayout brand, TextView brandName, TextView tagline, TextView instruction) {
        brand.setPadding(0, 0, 0, dp(4));
        brandName.setTextSize(20);
        brandName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(24)));
        tagline.setTextSize(16);
        LinearLayout.LayoutParams taglineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(20));
        taglineParams.topMargin = dp(4);
        tagline.setLayoutParams(taglineParams);
        instruction.setTextSize(14);
        LinearLayout.LayoutParams instructionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(18));
        instructionParams.topMargin = dp(4);
        instruction.setLayoutParams(instructionParams);
    }

    /**
     * Compact button for TV rows: no minimum height, the given text size, and at most two lines
     * ending in an ellipsis.
     */
    void televisionControl(Button button, int textSize) {
        compactHeaderControl(button);
        button.setTextSize(textSize);
        button.setMaxLines(2);
        button.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Rebuilds the login form for a compact TV. A service row holds the mode picker, the save
     * checkbox and the import/QR row. A TvLoginFields grid holds the field containers, followed by
     * the status. A side column holds connect and demo, with weights 4 to 1.3. The field
     * containers are found through the tags input() set.
     */
    void compactTelevisionLogin(LinearLayout form, Button demoButton) {
        // The row holding the QR and import buttons is moved whole, and it is captured before form
        // is cleared.
        View importQrRow = (View) qrButton.getParent();
        List<View> fields = new ArrayList<>();
        // The containers are collected before removeAllViews, since afterwards they can only be
        // reached through the fields' tags.
        for (EditText field : new EditText[]{server, user, pass, playlistUrl, macAddress}) fields.add((View) field.getTag());
        form.removeAllViews(); form.setPadding(dp(6), dp(6), dp(6), dp(6));
        LinearLayout left = new LinearLayout(this); left.setBaselineAligned(false); left.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout serviceColumn = column();
        LinearLayout serviceRow = new LinearLayout(this); serviceRow.setBaselineAligned(false); serviceRow.setGravity(Gravity.CENTER_VERTICAL);
        loginMode.setBackground(Ui.card(this)); serviceRow.addView(loginMode, new LinearLayout.LayoutParams(0, dp(44), 1.4f));
        remember.setText(x("حفظ مشفّر", "Encrypted save")); remember.setContentDescription(x("حفظ الاشتراك على هذا الجهاز (مشفّر)", "Save subscription on this device (encrypted)"));
        remember.setTextSize(14); remember.setMaxLines(2); remember.setEllipsize(TextUtils.TruncateAt.END);
        serviceRow.addView(remember, new LinearLayout.LayoutParams(0, dp(44), 1));
        televisionControl(importFile, 16); televisionControl(qrButton, 16);
        importFile.setText(x("ملف M3U", "M3U file")); qrButton.setText(x("إضافة QR", "Add QR"));
        importFile.setLayoutParams(new LinearLayout.LayoutParams(0, dp(44), 1)); qrButton.setLayoutParams(new LinearLayout.LayoutParams(0, dp(44), 1));
        serviceRow.addView(importQrRow, new LinearLayout.LayoutParams(0, dp(44), 2));
        serviceColumn.addView(serviceRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)));
        tvLoginFields = new TvLoginFields(); tvLoginFields.setId(R.id.tv_login_fields);
        for (View field : fields) tvLoginFields.addView(field);
        for (EditText field : new EditText[]{server, user, pass, playlistUrl, macAddress}) {
            field.setTextSize(18); field.setPadding(dp(10),0,dp(10),0); field.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)));
        }
        // Re-flowed once now; applyMode re-flows again whenever the mode changes which fields are
        // visible.
        tvLoginFields.reflow(); serviceColumn.addView(tvLoginFields, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        status.setTextSize(14); status.setMaxLines(2); serviceColumn.addView(status, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout actionColumn = column(); actionColumn.setId(R.id.login_actions); actionColumn.setGravity(Gravity.CENTER_VERTICAL);
        televisionControl(connect, 18); actionColumn.addView(connect, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)));
        televisionControl(demoButton, 16);
        LinearLayout.LayoutParams demoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)); demoParams.topMargin = dp(4); actionColumn.addView(demoButton, demoParams);
        left.addView(serviceColumn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 4f)); LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.3f); actionParams.setMargins(dp(6), 0, dp(6), 0); left.addView(actionColumn, actionParams);
        form.addView(left, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Rebuilds the login form for a landscape phone. The mode picker, checkbox and import/QR row
     * share the top row, all five field containers sit side by side in equal-width cells below,
     * and connect and demo form a narrow side column.
     */
    void compactLandscapeLogin(LinearLayout form, Button demoButton) {
        View importQrRow = (View) qrButton.getParent();
        List<View> fields = new ArrayList<>();
        for (EditText field : new EditText[]{server, user, pass, playlistUrl, macAddress}) fields.add((View) field.getTag());

        form.removeAllViews(); form.setPadding(dp(4), dp(3), dp(4), dp(3));
        LinearLayout left = new LinearLayout(this); left.setBaselineAligned(false); left.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout serviceGroup = column();

        LinearLayout serviceRow = new LinearLayout(this);
        serviceRow.setBaselineAligned(false);
        serviceRow.setGravity(Gravity.CENTER_VERTICAL);

        serviceRow.addView(loginMode, new LinearLayout.LayoutParams(0, dp(36), 1.3f));
        remember.setTextSize(9); remember.setMaxLines(2); remember.setEllipsize(TextUtils.TruncateAt.END);
        serviceRow.addView(remember, new LinearLayout.LayoutParams(0, dp(36), 1.5f));
        serviceRow.addView(importQrRow, new LinearLayout.LayoutParams(0, dp(32), 2));
        serviceGroup.addView(serviceRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(36)));

        // Right-to-left direction for the source row, so the cells run from the right edge.
        LinearLayout sourceRow = new LinearLayout(this); sourceRow.setLayoutDirection(android.util.LayoutDirection.RTL); sourceRow.setBaselineAligned(false);
        for (View field : fields) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(38), 1); params.setMargins(dp(2),0,dp(2),0);
            sourceRow.addView(field, params);
        }
        serviceGroup.addView(sourceRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(38)));
        // Field height is set to 36dp inside their 38dp cells, with smaller text to fit the narrow
        // columns.
        for (EditText field : new EditText[]{server, user, pass, playlistUrl, macAddress}) {
            field.setTextSize(12); field.setPadding(dp(8),0,dp(8),0); field.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(36)));
        }

        compactHeaderControl(importFile); compactHeaderControl(qrButton); importFile.setTextSize(11); qrButton.setTextSize(11);
        importFile.setLayoutParams(new LinearLayout.LayoutParams(0, dp(32), 1)); qrButton.setLayoutParams(new LinearLayout.LayoutParams(0, dp(32), 1));
        status.setTextSize(10); status.setMaxLines(2);
        serviceGroup.addView(status, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout action = column(); action.setId(R.id.login_actions); action.setGravity(Gravity.CENTER_VERTICAL);
        compactHeaderControl(connect); connect.setTextSize(12);
        action.addView(connect, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(36)));
        compactHeaderControl(demoButton); demoButton.setTextSize(10); demoButton.setMaxLines(2);
        LinearLayout.LayoutParams demoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(36)); demoParams.topMargin = dp(2); action.addView(demoButton, demoParams);
        left.addView(serviceGroup, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 4f));
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.3f); actionParams.setMargins(dp(4), 0, dp(4), 0);
        left.addView(action, actionParams);
        form.addView(left, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Credentials keep a left-to-right layout but detect direction from their first strong
     * character, and align text to the view's end edge.
     */
    void alignLoginCredential(EditText field) {
        field.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        field.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        field.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        field.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
    }

    /**
     * Shrinks a login field to 38dp with a 2dp bottom gap, for phone layouts.
     */
    void compactLoginField(EditText field) {
        // The field's tag is its container; the first child there is the label, moved into the hint.
        LinearLayout container = (LinearLayout) field.getTag(); TextView prompt = (TextView) container.getChildAt(0);
        field.setHint(prompt.getText()); field.setContentDescription(prompt.getText()); prompt.setVisibility(View.GONE);
        field.setTextSize(14); LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) field.getLayoutParams();
        params.height = dp(38); params.setMargins(0,0,0,dp(2)); field.setLayoutParams(params);
    }

    /**
     * Replaces two field containers with one row that holds them at equal widths, placed where the
     * first container was. The username/password row runs right to left. Both containers must be
     * direct children of fields.
     */
    void pairLoginFields(LinearLayout fields, EditText first, EditText second) {
        LinearLayout row = new LinearLayout(this); row.setBaselineAligned(false);
        if (first == user) row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        View firstContainer = (View) first.getTag(); View secondContainer = (View) second.getTag();
        int position = fields.indexOfChild(firstContainer); fields.removeView(firstContainer); fields.removeView(secondContainer);
        LinearLayout.LayoutParams firstParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); firstParams.setMargins(dp(3),0,0,0); row.addView(firstContainer, firstParams);
        LinearLayout.LayoutParams secondParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); secondParams.setMargins(0,0,dp(3),0); row.addView(secondContainer, secondParams);
        fields.addView(row, position, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Uses the URL's host for the account name; if the value cannot be parsed, "playlist" is used
     * instead.
     */
    String hostLabel(String value) { try { return new URI(value).getHost(); } catch (Exception e) { return "playlist"; } }

    /**
     * Shows the device pairing UI; an account received from it signs in and is remembered.
     */
    void scanQr() { DevicePairing.show(this, account -> login(account, true)); }

    // Accepts a JSON account description (xtream, provider, stalker or m3u) or a plain M3U link.
    void importQr(String value) {
        // Any missing or malformed piece throws into the catch, which shows one message describing
        // the accepted formats.
        try {
            if (value == null || value.trim().isEmpty()) throw new Exception();
            value = value.trim();
            Core.Account candidate;
            if (value.startsWith("{")) {
                JSONObject o = new JSONObject(value);
                // The mode comes from "type", then "mode", defaulting to "xtream"; the address
                // comes from "server", then "url".
                String mode = o.optString("type", o.optString("mode", "xtream"));
                String address = o.optString("server", o.optString("url", ""));
                // Treated as a playlist when either the mode or the address mentions m3u; this
                // check runs before the portal check.
                boolean playlist = mode.toLowerCase(Locale.ROOT).contains("m3u") || address.toLowerCase(Locale.ROOT).contains(".m3u");
                if (playlist) {
                    candidate = new Core.Account(address,"","");
                    candidate.mode="m3u";
                    candidate.name=o.optString("name","M3U QR");
                } else if (mode.toLowerCase(Locale.ROOT).contains("stalker")) {
                    // The MAC is read from "mac", or else from "username".
                    candidate = new Core.Account(address, o.optString("mac", o.optString("username", "")), "");
                    candidate.mode = "stalker";
                    candidate.name=o.optString("name","Stalker • "+candidate.user);
                } else {
                    candidate = new Core.Account(address, o.optString("username", o.optString("user", "")), o.optString("password", ""));
                    // Any mode containing "provider" gets the built-in server, whatever address
                    // the code carried.
                    candidate.mode = mode.toLowerCase(Locale.ROOT).contains("provider") ? "provider" : "xtream"; if(candidate.mode.equals("provider"))candidate.server="http://provider.example:2052";
                    candidate.name=o.optString("name",candidate.user);
                }
            } else if (value.toLowerCase(Locale.ROOT).contains(".m3u") || value.toLowerCase(Locale.ROOT).contains("get.php?")) {
                candidate = new Core.Account(value,"","");
                candidate.mode="m3u";
                candidate.name="M3U QR";
            } else throw new Exception();
            login(candidate, true);
        } catch (Exception e) { message(x("صيغة QR غير معروفة. استخدم JSON مع type/server/username/password أو mac لبوابة Stalker، أو رابط M3U.", "Unknown QR format. Use JSON with type/server/username/password, mac for Stalker, or an M3U URL.")); }
    }

    /**
     * Builds the home screen: the header, then the TV or landscape variant when compact, or else a
     * scrolling column with branding, kind cards, an action strip, hints and subscription expiry,
     * plus a footer button. It falls back to login when there is no account and no items.
     */
    void showHome() {
        if (app.account==null&&app.items.isEmpty()) { screen="login"; showLogin(); return; }
        header(false);
        if(compactTelevisionLayout()){showTelevisionHome();return;}
        if(wide&&compactPhoneLayout()){showLandscapeHome();return;}
        ScrollView scroll=new ScrollView(this); scroll.setFillViewport(true); LinearLayout content=column(); content.setPadding(0,dp(wide?6:16),0,dp(8)); scroll.addView(content); root.addView(scroll,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        LinearLayout branding=column(); branding.setId(R.id.home_branding); branding.setGravity(Gravity.CENTER); branding.setPadding(0,dp(wide?8:22),0,dp(wide?12:26));
        ImageView logo=new ImageView(this); logo.setId(R.id.home_logo); logo.setImageBitmap(Logo.get(this)); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); logo.setContentDescription("كريم TV"); branding.addView(logo,new LinearLayout.LayoutParams(dp(112),dp(112)));
        TextView name=text("كريم TV",wide?22:25); name.setId(R.id.home_brand_name); name.setGravity(Gravity.CENTER); name.setPadding(0,dp(6),0,dp(4)); branding.addView(name);
        TextView tagline=text(x("عالمك من الترفيه","Your entertainment world"),wide?16:18); tagline.setId(R.id.home_tagline); tagline.setGravity(Gravity.CENTER); tagline.setTextColor(Ui.muted); branding.addView(tagline);
        centerBrand(branding);
        content.addView(branding,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout cards=new HomeCardsRow(); cards.setId(R.id.home_cards); cards.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); cards.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL); cards.setWeightSum(3);
        // Saved card order first, then any missing kinds in the default order.
        LinkedHashSet<String> order=new LinkedHashSet<>();
        // Only the known kinds are kept from the saved order; the LinkedHashSet drops duplicates
        // and keeps the first position of each.
        for(String value:prefs.getString("home_order","series,live,movie").split(","))if(Arrays.asList("live","movie","series").contains(value))order.add(value);
        order.addAll(Arrays.asList("series","live","movie"));
        for (String key : order) {
            // Accounts in "stalker" mode offer only live channels, so the other cards are skipped.
            if(app.account!=null&&"stalker".equals(app.account.mode)&&!key.equals("live"))continue;
            homeCard(cards,key,wide);
        }
        LinearLayout.LayoutParams contentParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT); contentParams.gravity=Gravity.CENTER_HORIZONTAL; content.addView(cards,contentParams);
        LinearLayout actions=new LinearLayout(this); actions.setId(R.id.home_actions); actions.setGravity(Gravity.CENTER); addHomeActions(actions);
        content.addView(homeActionsStrip(actions,false),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView contentHint=text(x("المحتوى من اشتراكك • اضغط مطولًا للمفضلة والترتيب والإخفاء","Content from your subscription • Hold for favorites, order and hiding"),12); contentHint.setId(R.id.home_content_hint); contentHint.setTextColor(Ui.muted); contentHint.setGravity(Gravity.CENTER); contentHint.setPadding(0,dp(12),0,0); content.addView(contentHint);
        TextView expiry=text(SubscriptionExpiry.label(app.account,System.currentTimeMillis(),"ar".equals(Lang.code),TimeZone.getDefault()),13);expiry.setId(R.id.home_subscription_expiry);expiry.setTextColor(Ui.muted);expiry.setGravity(Gravity.CENTER);expiry.setPadding(dp(4),dp(9),dp(4),dp(8));content.addView(expiry);
        LinearLayout footer=column(); footer.setId(R.id.home_programming_footer); footer.setGravity(Gravity.CENTER); footer.setPadding(dp(8),dp(6),dp(8),0); footer.addView(homeProgrammingButton(false),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(48))); root.addView(footer,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Adds the twelve home actions in a fixed order. showTelevisionHome relies on this order: it
     * lays them out in a 6 by 2 grid and shortens the label at index 10, local recommendations.
     * Recent and recommended views open the movie catalog, or live for "stalker" accounts, and
     * recommendations are refused in privacy mode.
     */
    void addHomeActions(LinearLayout actions) {
        action(actions,t("refresh"),this::refreshAll); action(actions,x("التنبيهات","Notifications"),()->Announcements.inbox(this)); action(actions,x("حسابي","My account"),this::myAccount); action(actions,x("الحسابات","Accounts"),this::manageAccounts); action(actions,x("التنزيلات","Downloads"),()->DownloadLibrary.open(this)); action(actions,t("favorites"),()->{favoritesOnly=true;watchlistOnly=false;recentOnly=false;recommendOnly=false;screen="catalog";group="";query="";rebuild();}); action(actions,x("أريد مشاهدته","Watchlist"),()->{favoritesOnly=false;watchlistOnly=true;recentOnly=false;recommendOnly=false;screen="catalog";group="";query="";rebuild();}); action(actions,x("متابعة المشاهدة","Continue watching"),this::continueWatching); action(actions,x("آخر قناة","Last channel"),this::openLastChannel); action(actions,x("المضاف حديثًا","Recently added"),()->{recentOnly=true;recommendOnly=false;favoritesOnly=false;watchlistOnly=false;openCatalog(app.account!=null&&"stalker".equals(app.account.mode)?"live":"movie",false);}); action(actions,x("مقترحات محلية","Local recommendations"),()->{if(prefs.getBoolean("privacy_mode",false)){message(x("وضع الخصوصية يوقف التوصيات المبنية على المشاهدة.","Privacy mode disables recommendations based on viewing."));return;}recommendOnly=true;recentOnly=false;favoritesOnly=false;watchlistOnly=false;openCatalog(app.account!=null&&"stalker".equals(app.account.mode)?"live":"movie",false);}); action(actions,x("دليل البرامج","Program guide"),()->EpgActivity.open(this));
    }

    /**
     * Footer button that opens the about dialog; the compact variant is one line at 12sp.
     */
    Button homeProgrammingButton(boolean televisionOrLandscape) {
        Button button=button(x("برمجة كريم","By Karim"),this::aboutDeveloper); button.setId(R.id.home_programming); button.setContentDescription(x("برمجة كريم","By Karim"));
        if(televisionOrLandscape){compactHeaderControl(button);button.setTextSize(12);button.setMaxLines(1);}return button;
    }

    // Caps the card row at 184dp high on TV in wide mode, otherwise at 720dp wide.
    class HomeCardsRow extends LinearLayout {
        HomeCardsRow(){super(MainActivity.this);setOrientation(HORIZONTAL);}
        /**
         * For example, with no width limit and wide cards off, the row is measured exactly 720dp
         * wide.
         */
        @Override protected void onMeasure(int widthSpec,int heightSpec){if(wideHomeCards()){super.onMeasure(widthSpec,tv&&MeasureSpec.getMode(heightSpec)!=MeasureSpec.UNSPECIFIED?MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(heightSpec),dp(184)),MeasureSpec.EXACTLY):heightSpec);return;}super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getMode(widthSpec)==MeasureSpec.UNSPECIFIED?dp(720):MeasureSpec.getSize(widthSpec),dp(720)),MeasureSpec.EXACTLY),heightSpec);}
    }

    /**
     * Builds the compact TV home: a 156dp brand band with the header overlaid, a card area taking
     * the remaining height, the actions in a 6 by 2 grid, a programming button and a one-line
     * subscription strip. Focus then goes to the live card.
     */
    void showTelevisionHome() {
        LinearLayout page = column(); page.setId(R.id.tv_home_layout); page.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout brandGroup = column(); brandGroup.setId(R.id.home_branding);
        brandGroup.setGravity(Gravity.CENTER); centerBrand(brandGroup);
        ImageView logo = new ImageView(this); logo.setId(R.id.home_logo);
        logo.setImageBitmap(Logo.get(this)); logo.setContentDescription("مشغل سهرة");
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        brandGroup.addView(logo, new LinearLayout.LayoutParams(dp(112), dp(112)));
        TextView brand = text("مشغل سهرة", 20); brand.setId(R.id.home_brand_name);
        brand.setGravity(Gravity.CENTER); brand.setIncludeFontPadding(false);
        brandGroup.addView(brand, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(24)));
        TextView slogan = text(x("عالمك من الترفيه", "Your entertainment world"), 16);
        slogan.setId(R.id.home_tagline);
        slogan.setGravity(Gravity.CENTER); slogan.setTextColor(Ui.muted);
        slogan.setIncludeFontPadding(false);
        brandGroup.addView(slogan, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(20)));
        // brandingBand lifts the header out of root, so it must already have been added by
        // showHome.
        page.addView(brandingBand(brandGroup, true), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(156)));

        FrameLayout cardViewport = new FrameLayout(this);
        cardViewport.setId(R.id.tv_home_card_area);
        page.addView(cardViewport, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout cards = new HomeCardsRow();
        cards.setId(R.id.home_cards); cards.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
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
        cardViewport.addView(cards, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // The actions are built into a throwaway row and then moved. They must be removed from
        // that row first, because a view can have only one parent.
        LinearLayout actions = new LinearLayout(this); addHomeActions(actions);
        GridLayout actionGrid = new GridLayout(this); actionGrid.setId(R.id.home_actions);
        actionGrid.setColumnCount(6);
        actionGrid.setRowCount(2);
        actionGrid.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
        List<View> actionButtons = new ArrayList<>();
        for (int i = 0; i < actions.getChildCount(); i++)
            actionButtons.add(actions.getChildAt(i));
        actions.removeAllViews();
        for (int i = 0; i < actionButtons.size(); i++) {
            Button action = (Button) actionButtons.get(i);
            action.setContentDescription(action.getText());
            // Index 10 is local recommendations in addHomeActions; it gets a shorter label, while
            // the content description keeps the full text.
            if (i == 10) action.setText(x("مقترحات محلية", "Local picks"));
            televisionControl(action, 16); action.setGravity(Gravity.CENTER);
            // Cell i goes to row i / 6 and column i % 6; for example, index 7 lands in row 1,
            // column 1. Zero width with weight 1 makes all six columns equal.
            GridLayout.LayoutParams actionLayout = new GridLayout.LayoutParams(
                    GridLayout.spec(i / 6, GridLayout.FILL),
                    GridLayout.spec(i % 6, GridLayout.FILL, 1f));
            actionLayout.width = 0; actionLayout.height = dp(44);
            actionLayout.setMargins(dp(2), dp(2), dp(2), dp(2));
            actionGrid.addView(action, actionLayout);
        }
        page.addView(actionGrid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(96)));
        Button programming = homeProgrammingButton(true); programming.setTextSize(16);
        LinearLayout.LayoutParams programmingLayout =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(40));
        programmingLayout.setMargins(dp(4), dp(2), dp(4), 0);
        page.addView(programming, programmingLayout);
        LinearLayout subscriptionWrapper = new LinearLayout(this);
        subscriptionWrapper.setId(R.id.home_subscription_info);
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
        TextView expiry = text(SubscriptionExpiry.label(app.account, System.currentTimeMillis(),
                "ar".equals(Lang.code), TimeZone.getDefault()), 12);
        expiry.setId(R.id.home_subscription_expiry);
        expiry.setGravity(Gravity.CENTER); expiry.setTextColor(Ui.muted);
        expiry.setSingleLine(true); expiry.setIncludeFontPadding(false);
        expiry.setEllipsize(TextUtils.TruncateAt.END);
        subscriptionWrapper.addView(expiry, new LinearLayout.LayoutParams(0, dp(24), 1.3f));
        page.addView(subscriptionWrapper, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(24)));
        // Runs after layout, and only if home is still showing. The live card gets focus if
        // present, otherwise the first card.
        root.post(() -> {
            if (isFinishing() || !screen.equals("home") || !cards.isAttachedToWindow()
                    || cards.getChildCount() == 0) return;
            View live = cards.findViewById(R.id.home_card_live);
            (live == null ? cards.getChildAt(0) : live).requestFocus();
        });
    }

    /**
     * Builds the landscape phone home: the same brand band with the overlaid header, a card area,
     * a 34dp scrolling action strip, a 32dp programming button and a 16dp strip of small text.
     */
    void showLandscapeHome() {
        LinearLayout page = column(); page.setId(R.id.home_landscape);
        page.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout brandGroup = column(); brandGroup.setId(R.id.home_branding);
        brandGroup.setGravity(Gravity.CENTER); centerBrand(brandGroup);
        ImageView logo = new ImageView(this); logo.setId(R.id.home_logo);
        logo.setImageBitmap(Logo.get(this)); logo.setContentDescription("مشغل سهرة");
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        brandGroup.addView(logo, new LinearLayout.LayoutParams(dp(112), dp(112)));
        TextView brand = text("مشغل سهرة", 16); brand.setId(R.id.home_brand_name);
        brand.setGravity(Gravity.CENTER); brand.setIncludeFontPadding(false);
        brandGroup.addView(brand, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(20)));
        TextView slogan = text(x("عالمك من الترفيه", "Your entertainment world"), 12);
        slogan.setId(R.id.home_tagline); slogan.setGravity(Gravity.CENTER);
        slogan.setTextColor(Ui.muted); slogan.setIncludeFontPadding(false);
        brandGroup.addView(slogan, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(16)));
        page.addView(brandingBand(brandGroup, true), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(148)));
        FrameLayout cardViewport = new FrameLayout(this);
        cardViewport.setId(R.id.home_landscape_primary);
        page.addView(cardViewport, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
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
        cardViewport.addView(cards, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        LinearLayout actions = new LinearLayout(this); actions.setId(R.id.home_actions);
        actions.setGravity(Gravity.CENTER); addHomeActions(actions);
        page.addView(homeActionsStrip(actions, true), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(34)));
        Button programming = homeProgrammingButton(true);
        LinearLayout.LayoutParams programmingLayout =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(32));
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
        page.addView(subscriptionWrapper, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(16)));
    }

    /**
     * Wraps the action row in a strip that starts at its reading edge. In compact mode each button
     * becomes a single 32dp line with a minimum width of 88dp and 11sp text.
     */
    HorizontalScrollView homeActionsStrip(LinearLayout actions, boolean compact) {
        if (compact) for (int i = 0; i < actions.getChildCount(); i++) {
            Button action = (Button) actions.getChildAt(i);
            compactHeaderControl(action); action.setMinWidth(dp(88));
            action.setMinimumWidth(dp(88)); action.setTextSize(11);
            action.setSingleLine(true); action.setPadding(dp(10), 0, dp(10), 0);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(32));
            layout.setMargins(dp(3), dp(1), dp(3), dp(1)); action.setLayoutParams(layout);
        }
        HorizontalScrollView strip = new HomeActionsStrip();
        strip.setId(R.id.home_action_strip); strip.setHorizontalScrollBarEnabled(false);
        strip.addView(actions); return strip;
    }

    /**
     * Wide cards (art beside the label) are used in landscape whenever the compact phone or TV
     * layout applies.
     */
    boolean wideHomeCards() {
        return wide && (compactPhoneLayout() || compactTelevisionLayout());
    }

    /**
     * Adds one home card for "live", "movie" or "series", with a fixed id the TV focus code looks
     * up. Cards are square and vertical unless wide cards are on. A tap clears every filter and
     * then plays live channels or opens the chosen catalog.
     */
    void homeCard(LinearLayout cards, String id, boolean largeLabel) {
        boolean horizontal = wideHomeCards();
        HomeSquareCard card = new HomeSquareCard();
        card.setId(id.equals("live") ? R.id.home_card_live :
                id.equals("movie") ? R.id.home_card_movie : R.id.home_card_series);
        card.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        card.setPadding(dp(8), dp(horizontal || wide && !tv ? 3 : 10), dp(8),
                dp(horizontal || wide && !tv ? 3 : 8)); card.setGravity(Gravity.CENTER);
        card.setFocusable(true); card.setClickable(true);
        card.setBackground(Ui.card(this));
        ImageView art = new ImageView(this); art.setId(R.id.home_card_art);
        art.setImageDrawable(new Artwork(id));
        art.setScaleType(ImageView.ScaleType.FIT_CENTER);
        art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        card.addView(art, horizontal
                ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.2f)
                : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // The label is 18 or 16 for horizontal cards, depending on TV, and 16 or 13 for vertical
        // cards, depending on largeLabel.
        TextView label = text(t(id), horizontal ? (tv ? 18 : 16) : (largeLabel ? 16 : 13));
        label.setId(R.id.home_card_label);
        label.setGravity(Gravity.CENTER); label.setMaxLines(2);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setPadding(dp(horizontal ? 4 : 0), dp(horizontal ? 0 : 4), 0, 0);
        card.addView(label, horizontal
                ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1)
                : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams cardLayout = new LinearLayout.LayoutParams(
                0, horizontal ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        cardLayout.setMargins(dp(4), dp(horizontal || wide && !tv ? 2 : 5), dp(4),
                dp(horizontal || wide && !tv ? 2 : 5));
        cards.addView(card, cardLayout);
        card.setOnClickListener(v -> {
            favoritesOnly = false; watchlistOnly = false; recentOnly = false;
            recommendOnly = false; group = ""; query = "";
            // Live goes through openReceiver, which starts playback of the first visible channel
            // instead of just listing channels.
            if (id.equals("live")) openReceiver(); else openCatalog(id, false);
        });
        card.setContentDescription(t(id));
    }

    /**
     * Adds the full-width subscription contact button; showLogin reads it back as the first child
     * of g.
     */
    void subscriptionButton(LinearLayout g) {
        String label = x("اشتراك في التطبيق", "App subscription");
        Button b = button(label, () -> SubscriptionContact.show(this));
        b.setId(R.id.login_subscribe); b.setContentDescription(label);
        g.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
    }

    void clearLegacyLinks() {
        // The flag makes the cleanup happen only once per install.
        if (prefs.getBoolean("legacy_links_cleared_v6", false)) return;
        // Release URI grants kept by the old "games" store, then empty it once.
        SharedPreferences old = getSharedPreferences("games", MODE_PRIVATE);
        // Only string values under keys ending in "_uri" are treated as granted URIs. A failed
        // release is ignored per entry, so one bad value does not stop the rest.
        for (Map.Entry<String, ?> e : old.getAll().entrySet())
            if (e.getKey().endsWith("_uri") && e.getValue() instanceof String)
                try { getContentResolver().releasePersistableUriPermission(
                        Uri.parse((String) e.getValue()),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) { }
        old.edit().clear().apply();
        // The flag is set only after the store has been emptied.
        prefs.edit().putBoolean("legacy_links_cleared_v6", true).apply();
    }

    /**
     * Adds a wrap-width 44dp action button with small margins.
     */
    void action(LinearLayout g, String label, Runnable r) {
        Button b = button(label, r);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(44));
        param.setMargins(dp(3), dp(6), dp(3), dp(6));
        g.addView(b, param);
    }

    /**
     * Landscape non-TV catalogs use fixed pages sized to the screen instead of scrolling; many
     * catalog methods branch on this.
     */
    boolean catalogPaged() { return wide && !tv; }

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
            // Both dimensions are taken from the width, so a card given 200 pixels of width is
            // measured as 200 by 200.
            final int size = View.MeasureSpec.getSize(widthMeasureSpec);
            super.onMeasure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        }
    }
    /**
     * Builds the catalog screen: a rail with kind tabs and categories, a tool row with search, a
     * heading, the grid with a status overlay, and pagers in paged mode. It ends by starting a
     * render and updating both pagers.
     */
    void showCatalog(){
        // The pager views are set to null, so the pager update methods do nothing unless the paged
        // branch below creates them again.
        header(true); boolean paged=catalogPaged(); categoryNext=categoryPrevious=catalogNext=catalogPrevious=null; categoryPageLabel=catalogPageLabel=null;
        // The saved anchor is applied by configureCatalogPage once the grid has a size.
        if(scrollPosition>0)pendingCatalogIndex=scrollPosition; scrollPosition=0;
        LinearLayout work=new LinearLayout(this); work.setId(R.id.catalog_work); work.setOrientation(LinearLayout.HORIZONTAL); root.addView(work,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        LinearLayout side=column(); side.setId(R.id.catalog_rail);
        int leftWidth=tv?210:paged?142:80; work.addView(side,new LinearLayout.LayoutParams(dp(leftWidth), LinearLayout.LayoutParams.MATCH_PARENT));
        LinearLayout tabs=column(); tabs.setId(R.id.catalog_tabs);
        // "stalker" accounts get only the live tab. A tab clears favorites, group and query before
        // switching kind.
        for(String item:app.account!=null&&"stalker".equals(app.account.mode)?new String[]{"live"}:new String[]{"live","movie","series"}){Button b=button(t(item),()->{favoritesOnly=false;group="";query="";if(item.equals("live"))openReceiver();else openCatalog(item,false);});b.setTextSize(paged||!wide?11:13);b.setSingleLine(false);b.setMaxLines(2);b.setGravity(Gravity.CENTER);b.setPadding(dp(3),dp(2),dp(3),dp(2));b.setActivated(item.equals(app.kind));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(paged?36:wide?54:64));lp.setMargins(dp(2),dp(paged?1:3),dp(2),dp(paged?1:3));tabs.addView(b,lp);}
        side.addView(tabs); categories=new ListView(this); categories.setId(R.id.catalog_category_list); categories.setDividerHeight(dp(paged?3:4));
        categories.setOverScrollMode(paged?View.OVER_SCROLL_NEVER:View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        categories.setVerticalScrollBarEnabled(!paged);
        // In paged mode the adapter shows one page slice. Positions are mapped to the full label
        // list through categoryGlobalPosition, rows take the measured row height, and the row
        // whose key equals group is activated.
        categoryAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_list_item_activated_1,categoryLabels){@Override public int getCount(){return catalogPaged()?CatalogPages.count(categoryPage,categoryLabels.size(),categoryPageSize):categoryLabels.size();}@Override public String getItem(int position){int global=categoryGlobalPosition(position);return global>=0&&global<categoryLabels.size()?categoryLabels.get(global):"";}@Override public View getView(int position,View old,ViewGroup parent){TextView v=(TextView)super.getView(position,old,parent);int global=categoryGlobalPosition(position);v.setTextColor(Ui.foreground);v.setTextSize(catalogPaged()?11:12);v.setSingleLine(true);v.setEllipsize(TextUtils.TruncateAt.END);v.setTypeface(Ui.font(MainActivity.this));v.setGravity(Gravity.CENTER_VERTICAL);v.setMinHeight(catalogPaged()?0:dp(52));v.setPadding(dp(7),0,dp(7),0);v.setBackground(Ui.card(MainActivity.this));v.setActivated(global>=0&&global<categoryKeys.size()&&categoryKeys.get(global).equals(group));if(catalogPaged())v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Math.max(1,categoryRowHeight)));return v;}};
        categories.setAdapter(categoryAdapter); categories.setOnItemClickListener((parent,clicked,position,id)->selectCategory(categoryGlobalPosition(position)));
        if(wide){side.addView(categories,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
            // Paged rails get a category pager. The list re-computes its page after each layout
            // change, posted so the new height is already known.
            if(paged){LinearLayout pager=new LinearLayout(this);pager.setGravity(Gravity.CENTER_VERTICAL);categoryPrevious=smallCatalogButton(x("السابق","Prev"),()->changeCategoryPage(-1));categoryPrevious.setId(R.id.category_page_previous);pager.addView(categoryPrevious,new LinearLayout.LayoutParams(0,dp(34),1));categoryPageLabel=text("",10);categoryPageLabel.setId(R.id.category_page_label);categoryPageLabel.setGravity(Gravity.CENTER);pager.addView(categoryPageLabel,new LinearLayout.LayoutParams(dp(44),dp(34)));categoryNext=smallCatalogButton(x("التالي","Next"),()->changeCategoryPage(1));categoryNext.setId(R.id.category_page_next);pager.addView(categoryNext,new LinearLayout.LayoutParams(0,dp(34),1));side.addView(pager,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(36)));categories.addOnLayoutChangeListener((view,left,top,right,bottom,oldLeft,oldTop,oldRight,oldBottom)->view.post(()->{if(view==categories)configureCategoryPage();}));}
        }else{categories.setVisibility(View.GONE);Button open=smallCatalogButton(x("التصنيفات","Categories"),this::chooseGroup);open.setSingleLine(false);open.setMaxLines(2);open.setContentDescription(t("categories"));side.addView(open,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(56)));}
        // Fills the categories from the last result if it still matches the current items.
        populateCategories();
        LinearLayout content=column(); content.setId(R.id.catalog_content); content.setPaddingRelative(dp(8),0,0,0); work.addView(content,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1));
        LinearLayout controls=new LinearLayout(this); controls.setId(R.id.catalog_filters); controls.setGravity(Gravity.CENTER_VERTICAL);
        search=new EditText(this); search.setId(R.id.catalog_search); search.setTextSize(paged?12:14);search.setSingleLine(); search.setHint(t("search")); search.setTextColor(Ui.foreground); search.setHintTextColor(Ui.muted); search.setPadding(dp(5),0,dp(5),0); search.setText(query);
        controls.addView(search,paged?new LinearLayout.LayoutParams(0,dp(40),1):new LinearLayout.LayoutParams(dp(wide?260:220),dp(44)));
        addCatalogTool(controls,R.id.catalog_voice,"🎙",x("البحث الصوتي","Voice search"),this::voiceSearch);
        // Categories, watchlist and sort apply only to non-live catalogs; for live, the filter
        // button opens the channel categories.
        if(!"live".equals(app.kind)){
            addCatalogTool(controls,R.id.catalog_categories,"☷",t("categories"),this::chooseGroup);
        }
        addCatalogTool(controls,R.id.catalog_favorite,favoritesOnly?"♥":"♡",t("favorites"),()->{favoritesOnly=!favoritesOnly;watchlistOnly=false;render();});
        if(!"live".equals(app.kind)){
            addCatalogTool(controls,R.id.catalog_watchlist,watchlistOnly?"★":"☆",x("أريد مشاهدته","Watchlist"),()->{watchlistOnly=!watchlistOnly;favoritesOnly=false;render();});
            // The button cycles 0→1→2→3→0, and its glyph names the current mode.
            addCatalogTool(controls,R.id.catalog_sort,sortMode==0?"A↕":sortMode==1?"Z↕":sortMode==2?"NEW":"↕",x("الترتيب: أبجدي تصاعدي، تنازلي، أو الأحدث","Sort: A–Z, Z–A, or newest first"),()->{sortMode=(sortMode+1)%4;render();});
        }
        addCatalogTool(controls,R.id.catalog_filter,"live".equals(app.kind)?"☷":"⚙","live".equals(app.kind)?x("تصنيف القنوات: أطفال وأخبار ورياضة","Channel categories: kids, news and sports"):x("فلاتر السنة والتقييم","Year and rating filters"),this::advancedFilters);
        // Refresh reloads the current kind from the source even when a full cached list exists.
        addCatalogTool(controls,R.id.catalog_refresh,"↻",t("refresh"),()->openCatalog(app.kind,true));
        if(paged)content.addView(controls,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(42)));
        else{HorizontalScrollView controlsScroll=new HorizontalScrollView(this);controlsScroll.setFillViewport(true);controlsScroll.setHorizontalScrollBarEnabled(false);controlsScroll.addView(controls,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));content.addView(controlsScroll,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(48)));}
        heading=text("",11);heading.setSingleLine(true);heading.setEllipsize(TextUtils.TruncateAt.END);heading.setTextColor(Ui.muted);heading.setPadding(dp(3),dp(2),dp(3),dp(2));content.addView(heading,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(paged?20:24)));
        // Columns are estimated before measurement from the configured screen width: available dp
        // minus padding, rail and gap, divided by 170 on TV or 110 otherwise, clamped to 1–6. Live
        // is always one column. For example, 800dp wide with the 142dp rail gives 626 / 110 = 5
        // columns.
        FrameLayout gridFrame=new FrameLayout(this); grid=new GridView(this);grid.setId(R.id.catalog_grid); int available=getResources().getConfiguration().screenWidthDp-(tv?56:wide?24:24)-leftWidth-8;int columns=app.kind.equals("live")?1:Math.max(1,Math.min(6,available/(tv?170:110)));grid.setNumColumns(columns);grid.setFocusable(true);
        grid.setHorizontalSpacing(dp(paged?6:8));grid.setVerticalSpacing(dp(paged?6:8));grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);grid.setSelector(Ui.shape(Ui.tint(70),Ui.accent,3,12,this));grid.setDrawSelectorOnTop(true);grid.setClipToPadding(true);grid.setPadding(dp(3),dp(3),dp(3),dp(paged?3:8));grid.setOverScrollMode(paged?View.OVER_SCROLL_NEVER:View.OVER_SCROLL_IF_CONTENT_SCROLLS);grid.setVerticalScrollBarEnabled(!paged); adapter=new CardAdapter(); grid.setAdapter(adapter);gridFrame.addView(grid,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        status=text("",14);status.setGravity(Gravity.CENTER);status.setTextColor(Ui.muted);gridFrame.addView(status,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));content.addView(gridFrame,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        if(paged){LinearLayout pager=new LinearLayout(this);pager.setGravity(Gravity.CENTER_VERTICAL);catalogPrevious=smallCatalogButton(x("السابق","Previous"),()->changeCatalogPage(-1));catalogPrevious.setId(R.id.catalog_page_previous);pager.addView(catalogPrevious,new LinearLayout.LayoutParams(dp(74),dp(34)));catalogPageLabel=text("",11);catalogPageLabel.setId(R.id.catalog_page_label);catalogPageLabel.setGravity(Gravity.CENTER);catalogPageLabel.setSingleLine();catalogPageLabel.setEllipsize(TextUtils.TruncateAt.END);pager.addView(catalogPageLabel,new LinearLayout.LayoutParams(0,dp(34),1));catalogNext=smallCatalogButton(x("التالي","Next"),()->changeCatalogPage(1));catalogNext.setId(R.id.catalog_page_next);pager.addView(catalogNext,new LinearLayout.LayoutParams(dp(74),dp(34)));content.addView(pager,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(36)));}
        // Posted so the page geometry is computed from the grid's final size, after layout has
        // finished.
        grid.addOnLayoutChangeListener((view,left,top,right,bottom,oldLeft,oldTop,oldRight,oldBottom)->view.post(()->{if(view==grid)configureCatalogPage();}));
        // Adapter positions are page-relative, so items are fetched through the adapter, which
        // maps them to global indexes.
        grid.setOnItemClickListener((p,v,i,id)->{Core.Item item=(Core.Item)adapter.getItem(i);if(item!=null)open(item);});grid.setOnItemLongClickListener((p,v,i,id)->{Core.Item item=(Core.Item)adapter.getItem(i);if(item!=null)itemOptions(item);return true;});
        // Page keys flip catalog pages when the grid is paged
        grid.setOnKeyListener((v,k,e)->{if(catalogPaged()&&e.getAction()==KeyEvent.ACTION_DOWN){if(k==KeyEvent.KEYCODE_PAGE_DOWN){changeCatalogPage(1);return true;}if(k==KeyEvent.KEYCODE_PAGE_UP){changeCatalogPage(-1);return true;}}return false;});
        // Each keystroke updates query at once but delays the render by 180 ms, cancelling any
        // render already in progress.
        search.addTextChangedListener(new TextWatcher(){public void afterTextChanged(Editable s){}public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){query=s.toString();cancelRender();catalogHandler.postDelayed(searchDebounce,180);}});render();updateCatalogPager();updateCategoryPager();
    }
    /**
     * Small 10sp button with no minimum width, for pagers and tools.
     */
    Button smallCatalogButton(String text,Runnable action){Button button=button(text,action);button.setTextSize(10);button.setMinWidth(0);button.setMinimumWidth(0);button.setPadding(dp(2),0,dp(2),0);return button;}
    /**
     * A tool button with a description that is also its tooltip. When catalogToolIcon knows the
     * id, the icon replaces the text glyph.
     */
    void addCatalogTool(LinearLayout row,int id,String text,String description,Runnable action){Button button=smallCatalogButton(text,action);button.setId(id);button.setTextSize(catalogPaged()?13:16);button.setContentDescription(description);button.setTooltipText(description);String icon=catalogToolIcon(id);if(icon!=null)Ui.centerSettingsIcon(button,icon);row.addView(button,new LinearLayout.LayoutParams(dp(catalogPaged()?36:44),dp(40)));}
    /**
     * Icon name per tool id. The favorite and watchlist icons switch to their active forms with
     * the filters, and unknown ids return null so the text glyph stays.
     */
    String catalogToolIcon(int id){ if(id==R.id.catalog_refresh)return "refresh"; if(id==R.id.catalog_voice)return "voice"; if(id==R.id.catalog_categories)return "categories"; if(id==R.id.catalog_filter)return "live".equals(app.kind)?"categories":"filter"; if(id==R.id.catalog_favorite)return favoritesOnly?"favorite_active":"favorite"; if(id==R.id.catalog_watchlist)return watchlistOnly?"watchlist_active":"watchlist";if(id==R.id.catalog_sort)return"sort"; return null; }
    /**
     * Refreshes the favorite, watchlist and sort buttons after a filter change. Only favorite and
     * watchlist get the activated state, and the sort button's description names the current
     * order.
     */
    void updateCatalogToolIcons(){for(int id:new int[]{R.id.catalog_favorite,R.id.catalog_watchlist,R.id.catalog_sort}){Button button=root.findViewById(id);if(button==null)continue;Ui.centerSettingsIcon(button,catalogToolIcon(id));button.setActivated(id==R.id.catalog_favorite?favoritesOnly:id==R.id.catalog_watchlist?watchlistOnly:false);if(id==R.id.catalog_sort)button.setContentDescription(x("الترتيب: ","Sort: ")+x(sortMode==0?"أبجدي تصاعدي":sortMode==1?"أبجدي تنازلي":sortMode==2?"الأحدث":"ترتيب المصدر",sortMode==0?"A–Z":sortMode==1?"Z–A":sortMode==2?"Newest":"Source order"));}}
    /**
     * In paged mode a visible position is mapped into the full list through CatalogPages;
     * otherwise it is used as is, and out-of-range positions give -1.
     */
    int catalogGlobalPosition(int visible){return catalogPaged()?CatalogPages.globalIndex(visible,catalogPage,shown.size(),catalogPageSize):visible>=0&&visible<shown.size()?visible:-1;}
    /**
     * Unpaged positions are returned without a range check; selectCategory rejects out-of-range
     * indexes.
     */
    int categoryGlobalPosition(int visible){return catalogPaged()?CatalogPages.globalIndex(visible,categoryPage,categoryKeys.size(),categoryPageSize):visible;}
    /**
     * Global index worth restoring after a rebuild. Without a grid it is the pending index; when
     * unpaged it is the first visible row. When paged it is the pending index if it lies on the
     * current page or nothing is listed, else the page start plus the first visible row.
     */
    int catalogVisibleAnchor(){if(grid==null)return Math.max(0,pendingCatalogIndex);if(!catalogPaged())return Math.max(0,grid.getFirstVisiblePosition());int start=CatalogPages.start(catalogPage,shown.size(),catalogPageSize),count=CatalogPages.count(catalogPage,shown.size(),catalogPageSize);if(pendingCatalogIndex>=0){if(shown.isEmpty())return pendingCatalogIndex;if(pendingCatalogIndex>=start&&pendingCatalogIndex<start+count)return pendingCatalogIndex;}return start+Math.max(0,grid.getFirstVisiblePosition());}

    /**
     * Fits the grid to its measured size. When unpaged it only applies a pending selection. When
     * paged it computes columns, rows, row height and page size, recomputes the page so the same
     * item stays in view, and refreshes the adapter only if the geometry changed.
     */
    void configureCatalogPage() {
        if (grid == null) {
            return; }
        if (!catalogPaged()) {
            // The pending index is clamped to the last item and then dropped, because unpaged
            // grids keep their own scroll position from then on.
            if (pendingCatalogIndex >= 0 && !shown.isEmpty()) {
                grid.setSelection(Math.min(pendingCatalogIndex, shown.size() - 1));
                pendingCatalogIndex = -1;
            }
            return; }
        int height = grid.getHeight() - grid.getPaddingTop() - grid.getPaddingBottom();
        int width = grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
        // Before the first layout the size is 0, so the computation waits for the listener to call
        // again.
        if (height <= 0 || width <= 0) {
            return; }
        // About 108dp per column, 1 to 6 columns, with live fixed at one column.
        int columns = "live".equals(app.kind)
            ? 1 : Math.max(1, Math.min(6, width / dp(108)));
        int targetHeight = dp("live".equals(app.kind) ? 56 : 132);
        // For example, 600 pixels of height at density 2 gives target 264, so 2 rows. The 12-pixel
        // gap leaves (600 − 12) / 2 = 294 per row; with 4 columns that makes a page size of 8.
        int rows = Math.max(1, height / targetHeight);
        int gap = dp(6);
        int rowHeight = Math.max(1, (height - gap * (rows - 1)) / rows);
        int pageSize = Math.max(1, rows * columns);
        // The page is derived from the pending item, or from the current page's first item, so a
        // page-size change keeps the same items on screen.
        int firstItem = pendingCatalogIndex >= 0 ? pendingCatalogIndex
            : CatalogPages.start(catalogPage, shown.size(), catalogPageSize);
        boolean layoutChanged = columns != catalogColumns
            || rowHeight != catalogRowHeight || pageSize != catalogPageSize;
        catalogColumns = columns;
        catalogRowHeight = rowHeight;
        catalogPageSize = pageSize;
        catalogPage = CatalogPages.pageForIndex(firstItem, shown.size(), catalogPageSize);
        if (!shown.isEmpty()) {
            pendingCatalogIndex = Math.min(Math.max(0, firstItem), shown.size() - 1);
        }
        // Only a real geometry change refreshes the adapter and resets the selection, since this
        // also runs after every layout.
        if (layoutChanged) {
            grid.setNumColumns(columns);
            if (adapter != null) adapter.notifyDataSetChanged();
            grid.setSelection(0);
        }
        updateCatalogPager();
    }

    /**
     * Updates the page label and button states. The label reads "Page p / n • first–last / total";
     * for example, if CatalogPages gives start 8 and count 8 for 20 items in 3 pages, it reads
     * "Page 2 / 3 • 9–16 / 20".
     */
    void updateCatalogPager() {
        if (catalogPageLabel == null) {
            return; }
        catalogPage = CatalogPages.clampPage(catalogPage, shown.size(), catalogPageSize);
        int count = CatalogPages.pageCount(shown.size(), catalogPageSize);
        int start = CatalogPages.start(catalogPage, shown.size(), catalogPageSize);
        int visibleCount = CatalogPages.count(catalogPage, shown.size(), catalogPageSize);
        String label = x("صفحة ", "Page ") + (count == 0 ? 0 : catalogPage + 1)
            + " / " + count + "  \u2022  " + (visibleCount == 0 ? 0 : start + 1)
            + "\u2013" + (start + visibleCount) + " / " + shown.size();
        // The text is set only when it differs, to avoid a layout pass on every call.
        if (!TextUtils.equals(catalogPageLabel.getText(), label)) {
            catalogPageLabel.setText(label); }
        catalogPrevious.setEnabled(catalogPage > 0);
        catalogNext.setEnabled(catalogPage + 1 < count);
    }

    /**
     * Moves one page backward or forward. At either end the clamped page equals the current one
     * and nothing happens. The pending index is cleared so configureCatalogPage does not jump back
     * to it.
     */
    void changeCatalogPage(int direction) {
        if (!catalogPaged()) return;
        int next = CatalogPages.clampPage(catalogPage + direction,
            shown.size(), catalogPageSize);
        if (next == catalogPage) return;
        catalogPage = next;
        pendingCatalogIndex = -1;
        adapter.notifyDataSetChanged();
        grid.setSelection(0);
        updateCatalogPager();
        Glitch.screen(this);
    }

    /**
     * Sizes the category pages from the list height: one row per 36dp, with the 3dp dividers
     * shared between rows. For example, 400 pixels at density 1 gives 11 rows of (400 − 30) / 11 =
     * 33 pixels.
     */
    void configureCategoryPage() {
        if (!catalogPaged() || categories == null) return;
        int height = categories.getHeight();
        if (height <= 0) return;
        int rows = Math.max(1, height / dp(36));
        int rowHeight = Math.max(1, (height - dp(3) * (rows - 1)) / rows);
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

    /**
     * Moves one category page backward or forward, doing nothing at either end.
     */
    void changeCategoryPage(int direction) {
        int next = CatalogPages.clampPage(categoryPage + direction,
            categoryKeys.size(), categoryPageSize);
        if (next == categoryPage) return;
        categoryPage = next;
        categoryAdapter.notifyDataSetChanged();
        categories.setSelection(0);
        updateCategoryPager();
    }

    /**
     * Writes "page/total" for the category rail and enables the buttons that can move.
     */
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
        // NUL separators keep adjacent text fields from merging; for example, group "ab" with
        // query "c" differs from group "a" with query "bc".
        String key = app.kind + '\0' + app.scope + '\0' + profile + '\0'
            + group + '\0' + query + '\0' + yearFilter + '\0' + genreFilter + '\0'
            + languageFilter + '\0'
            + ratingFloor + '/' + sortMode + '/' + favoritesOnly + '/'
            + watchlistOnly + '/' + recentOnly + '/' + recommendOnly + '/'
            + prefs.getBoolean("dedupe_movies", true);
        // The first call, with an empty stored key, only records the key. Later calls reset paging
        // and the saved scroll when the key or the item list object changes.
        if (!catalogPageRequestKey.isEmpty()
                && (!key.equals(catalogPageRequestKey)
                || catalogPageSource != app.items)) {
            catalogPage = 0;
            pendingCatalogIndex = -1;
            scrollPosition = 0; }
        catalogPageRequestKey = key;
        catalogPageSource = app.items;
    }

    /**
     * Builds a per-profile preference key from the first 12 characters of the profile hash, as in
     * "profile_<hash>_favorites".
     */
    String profileKey(String suffix) {
        return "profile_" + Core.hash(profile).substring(0, 12) + "_" + suffix; }
    /**
     * Loads the active profile's favorites, watchlist and hidden items, creating any missing key
     * first. Before the migration flag is set, the Default profile is seeded from the older
     * unprefixed sets; every other profile starts empty. The sets are copied, because sets
     * returned by SharedPreferences must not be modified.
     */
    void loadProfileData() {
        String[] suffixes = {"favorites", "watchlist", "hidden_items"};
        String[] legacy = {"favorites", "watchlist", "hidden_items"};
        boolean migrated = prefs.getBoolean("profiles_migrated_v1", false);
        for (int i = 0; i < suffixes.length; i++) {
            String key = profileKey(suffixes[i]);
            if (!prefs.contains(key)) {
                Set<String> seed = !migrated && profile.equals("Default")
                    ? prefs.getStringSet(legacy[i], new HashSet<>())
                    : new HashSet<>();
                prefs.edit().putStringSet(key, new HashSet<>(seed)).apply(); } }
        if (!migrated) prefs.edit().putBoolean("profiles_migrated_v1", true).apply();
        favorites = new HashSet<>(
            prefs.getStringSet(profileKey("favorites"), new HashSet<>()));
        watchlist = new HashSet<>(
            prefs.getStringSet(profileKey("watchlist"), new HashSet<>()));
        hiddenItems = new HashSet<>(
            prefs.getStringSet(profileKey("hidden_items"), new HashSet<>()));
    }
    /**
     * Lists the local profiles sorted case-insensitively, with a check mark on the active one;
     * Default is always included. Picking one stores it as active, reloads its sets and returns
     * home. Default cannot be deleted.
     */
    void manageProfiles() {
        Set<String> profiles = new HashSet<>(prefs.getStringSet(
            "profiles", new HashSet<>(Collections.singletonList("Default"))));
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
                    .putStringSet("profiles", new HashSet<>(profiles))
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
                            // The profile keys are removed while profile still holds the deleted
                            // name, because profileKey hashes the current profile; profile
                            // switches to Default only afterwards.
                            profiles.remove(profile);
                            prefs.edit()
                                .putStringSet("profiles", new HashSet<>(profiles))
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
    /**
     * Asks for a trimmed name of 1 to 24 characters, adds it to the stored set together with
     * Default, and makes it active. Entering an existing name just switches to that profile.
     */
    void createProfile(Set<String> profiles) {
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint(x("اسم الملف", "Profile name"));
        new Ui.DialogBuilder(this)
            .setTitle(x("إضافة ملف مستخدم", "Add local profile"))
            .setView(input)
            .setPositiveButton(x("إضافة", "Add"), (d, w) -> {
                String name = input.getText().toString().trim();
                if (name.isEmpty() || name.length() > 24) {
                    message(x("الاسم مطلوب (حتى 24 حرفًا).",
                        "Enter a name up to 24 characters."));
                    return; }
                Set<String> updated = new HashSet<>(
                    prefs.getStringSet("profiles", new HashSet<>(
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
     * Packages every input the worker needs into one request: the item source, filters, profile
     * sets, flags, sort order, the stored channel order and localized family category names.
     */
    CatalogWorker.Request catalogRequest() {
        // The channel order is stored per profile and per scope; itemOptions writes the same key
        // when a channel is moved.
        String orderKey = "channel_order_"
            + Core.hash(app.scope == null ? "" : app.scope).substring(0, 12);
        String channelOrder = prefs.getString(profileKey(orderKey), "[]");
        return new CatalogWorker.Request(app.items,
                app.scope == null ? "" : app.scope, app.kind, group,
                query == null ? "" : query, yearFilter, genreFilter,
                languageFilter, favorites, watchlist, hiddenItems,
                newlyAdded, Collections.emptySet(), favoritesOnly,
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
    /**
     * Shows the catalog for the current request. A cached result that selects the same thing is
     * applied at once. Otherwise up to 128 quick rows are shown while the full result is computed
     * on catalogCpu and applied only if nothing relevant changed meanwhile.
     */
    void render() {
        // Runs even off the catalog screen, so the paging key keeps tracking filter changes.
        prepareCatalogPageRequest();
        if (!screen.equals("catalog") || adapter == null) return;
        catalogHandler.removeCallbacks(searchDebounce);
        CatalogWorker.Request request = catalogRequest();
        if (catalogResult != null && request.sameSelection(catalogResult.request)) {
            applyCatalog(catalogResult);
            syncLoadingOverlay();
            return; }
        cancelRender();
        final int generation = renderGeneration;
        final String profileAtRender = profile;
        // The same list object, scope and kind mean only filters changed, so the old rows stay
        // visible until the new result replaces them.
        boolean sameCatalog = catalogResult != null
            && catalogResult.request.source == request.source
            && catalogResult.request.scope.equals(request.scope)
            && catalogResult.request.kind.equals(request.kind);
        if (!sameCatalog) {
            catalogResult = null;
            // During a default browse of the source that already produced the quick rows, those
            // rows are kept instead of being blanked.
            if (immediateSource != request.source
                    || !CatalogWorker.isDefaultBrowse(request)) {
                shown = Collections.emptyList(); }
            adapter.notifyDataSetChanged();
            categoryKeys.clear(); categoryLabels.clear();
            if (categoryAdapter != null) categoryAdapter.notifyDataSetChanged(); }
        List<Core.Item> firstScreen
            = CatalogWorker.initialRows(request, 128);
        if (firstScreen != null && !firstScreen.isEmpty()) {
            immediateSource = request.source;
            shown = firstScreen;
            configureCatalogPage();
            adapter.notifyDataSetChanged();
            populateInitialCategories(firstScreen);
            CatalogTimings.first(this, catalogBegan, firstScreen.size());
        }
        if (status != null) {
            status.setText(x("جارٍ تجهيز القائمة… يمكنك الرجوع أو تغيير القسم",
                "Preparing the list\u2026 you can go back or switch sections"));
            status.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
        }
        if (heading != null) {
            heading.setText(t(app.kind)
                + (shown.isEmpty()
                    ? "  \u2022  " + x("جارٍ التحميل…", "Loading\u2026")
                    : " / " + shown.size() + " \u00b7 "
                        + x("المحتوى متاح، تجهيز البقية…",
                              "Items available; preparing the rest\u2026")));
        }
        // Recommendations first collect the normalized groups of the profile's recently watched
        // entries, using the profile captured at render time.
        catalogTask = catalogCpu.submit(() -> {
            try {
                CatalogWorker.Request workerRequest = request;
                if (request.recommendOnly) {
                    Set<String> likedGroups = new HashSet<>();
                    for (RecentStore.Entry entry : RecentStore.listForProfile(
                            getApplicationContext(), profileAtRender)) {
                        likedGroups.add(SmartLibrary.normalize(entry.item.group)); }
                    workerRequest = request.withRecommendations(likedGroups); }
                CatalogWorker.Result result = catalogWorker.compute(workerRequest);
                runOnUiThread(() -> {
                    // The result is dropped if the activity is ending, a newer render started, or
                    // the screen, profile, item list, scope or kind changed.
                    if (isDestroyed() || isFinishing() || generation != renderGeneration
                            || !screen.equals("catalog") || !profileAtRender.equals(profile)
                            || app.items != request.source
                            || !request.scope.equals(app.scope == null ? "" : app.scope)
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
                        status.setVisibility(View.VISIBLE);
                    }
                }); } });
        syncLoadingOverlay();
    }

    /**
     * Fills the rail from the quick rows before the full result exists. Groups appear in
     * first-seen order, with counts marked "+" because only the preview was counted; for example,
     * three preview items in "News" give "News (3+)".
     */
    void populateInitialCategories(List<Core.Item> base) {
        if (categories == null || categoryAdapter == null) return;
        categoryKeys.clear();
        categoryLabels.clear();
        categoryKeys.add("");
        categoryLabels.add(allLabel() + " · " + x("معاينة", "Preview"));
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Core.Item item : base) {
            String value = item.group == null ? "" : item.group;
            if (!value.isEmpty()) counts.put(value, counts.getOrDefault(value, 0) + 1);
        }
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            categoryKeys.add(entry.getKey());
            categoryLabels.add(entry.getKey() + " (" + entry.getValue() + "+)");
        }
        categoryAdapter.notifyDataSetChanged();
        configureCategoryPage();
        updateCategoryPager();
    }
    /**
     * Shows a computed result: rows, timing marks, page clamping, geometry, categories and pager.
     * The heading names the active view, in priority order recent, recommended, favorites,
     * watchlist, then the kind, and adds the count, the category and a partial-list note.
     */
    void applyCatalog(CatalogWorker.Result result) {
        updateCatalogToolIcons();
        shown = result.rows;
        if (!shown.isEmpty()) CatalogTimings.first(MainActivity.this, catalogBegan, shown.size());
        // The finish timing is recorded only when no network load is still running for this kind.
        if (!catalogLoading) CatalogTimings.finish(MainActivity.this, catalogBegan, "ready");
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
            // An empty list reads "loading" while busy or loading, and "empty" otherwise.
            status.setText(!busy && !catalogLoading ? t("empty") : t("loading")); }
    }
    /**
     * Opens the year, genre, language, rating and dedupe dialog. The options come from the cached
     * result, so the dialog is refused until a result exists for the current items. On live
     * catalogs the button opens the channel categories instead.
     */
    void advancedFilters() {
        if ("live".equals(app.kind)) { chooseLiveCategory(); return; }
        CatalogWorker.Result cached = catalogResult;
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
        // Maps a floor of 5–8 to spinner positions 1–4 by rounding and subtracting 4; for example,
        // 7 selects "7+".
        ratingSpinner.setSelection(ratingFloor <= 0 ? 0 : Math.min(4, Math.max(1, Math.round(ratingFloor) - 4)));
        box.addView(ratingSpinner);
        CheckBox dedupe = new CheckBox(this); dedupe.setText(x("جمع نسخ الفيلم المتكررة", "Group duplicate movie versions"));
        dedupe.setTextColor(Color.WHITE); dedupe.setChecked(prefs.getBoolean("dedupe_movies", true));
        box.addView(dedupe);
        TextView note = text(x("الفلاتر والبحث في القصة والممثلين تستخدم بيانات المصدر المتاحة؛ العناصر بلا مدة لا تدخل اقتراحات الوقت.",
                "Filters, story and cast searches use available source metadata; unknown durations are excluded from time-based results."), 12);
        note.setTextColor(Ui.muted); box.addView(note);
        new Ui.DialogBuilder(this).setTitle(x("فلاتر متقدمة", "Advanced filters")).setView(scroll(box))
            .setPositiveButton(t("save"), new MainActivityDialogClickListener(this, yearSpinner, yearChoices, genreSpinner, genreChoices, languageSpinner, languageChoices, ratingSpinner, dedupe))
            .setNeutralButton(x("مسح الفلاتر", "Clear filters"), (dialog, which) -> {
                yearFilter = ""; genreFilter = ""; languageFilter = ""; ratingFloor = 0; recentOnly = false; recommendOnly = false; render();
            }).setNegativeButton(t("cancel"), null).show();
    }
    /** Save of advancedFilters, run by MainActivityDialogClickListener. */
    void saveAdvancedFilters(Spinner yearSpinner, List<String> yearChoices, Spinner genreSpinner, List<String> genreChoices,
            Spinner languageSpinner, List<String> languageChoices, Spinner ratingSpinner, CheckBox dedupe) {
        yearFilter = yearSpinner.getSelectedItemPosition() == 0 ? "" : yearChoices.get(yearSpinner.getSelectedItemPosition());
        genreFilter = genreSpinner.getSelectedItemPosition() == 0 ? "" : genreChoices.get(genreSpinner.getSelectedItemPosition());
        languageFilter = languageSpinner.getSelectedItemPosition() == 0 ? "" : languageChoices.get(languageSpinner.getSelectedItemPosition());
        // Position p means a floor of p + 4, so position 2 gives 6.
        ratingFloor = ratingSpinner.getSelectedItemPosition() == 0 ? 0 : ratingSpinner.getSelectedItemPosition() + 4f;
        prefs.edit().putBoolean("dedupe_movies", dedupe.isChecked()).apply(); render();
    }
    /**
     * Localized "all" label for the current kind, used as the first category entry.
     */
    String allLabel() { return x(app.kind.equals("live") ? "كل القنوات" : app.kind.equals("movie") ? "كل الأفلام" : "كل المسلسلات", "All " + t(app.kind)); }
    /**
     * Family category keys get a localized label; any other group is shown as its own name.
     */
    String categoryLabel(String value) { return LiveCategories.isFamily(value) ? LiveCategories.label(value, "ar".equals(Lang.code)) : value; }
    /**
     * Shows the live categories as a single-choice dialog. The lists are refreshed from the cached
     * result first, and the current group is preselected, or the first entry when it is not found.
     */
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
    /**
     * Fills the rail from the cached result when it was computed for the current item list;
     * otherwise only "all" with a count of 0. When the group has changed since the last call, the
     * page moves to the one containing it, and it is always clamped afterwards.
     */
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
        if (!categoryPageGroup.equals(group)) {
            categoryPageGroup = group;
            categoryPage = CatalogPages.pageForIndex(Math.max(0, categoryKeys.indexOf(group)),
                categoryKeys.size(), categoryPageSize);
        }
        categoryPage = CatalogPages.clampPage(categoryPage, categoryKeys.size(), categoryPageSize);
        categoryAdapter.notifyDataSetChanged();
        configureCategoryPage();
        updateCategoryPager();
    }
    /**
     * Selects a category by global index, ignoring invalid ones. It turns the favorites filter
     * off, re-renders, and moves focus to the top of the grid.
     */
    void selectCategory(int index) {
        if (index < 0 || index >= categoryKeys.size()) return;
        group = categoryKeys.get(index); favoritesOnly = false; Glitch.screen(this); render();
        if (grid != null) { grid.setSelection(0); grid.requestFocus(); }
    }
    /**
     * Shows the category labels as a dialog list, for layouts without the rail list.
     */
    void chooseGroup() {
        if (categoryLabels.isEmpty()) return;
        new Ui.DialogBuilder(this).setTitle(t("categories")).setItems(categoryLabels.toArray(new String[0]),
            (d,i) -> selectCategory(i)).show();
    }
    /**
     * Builds a live channel row. A new view is made on each call, without reuse. The row is the
     * paged row height or 76dp, and the logo is 12–52dp and at least 8dp shorter than the row. The
     * name is prefixed with a 1-based, three-digit number; for example, global index 4 reads
     * "005".
     */
    View liveRow(Core.Item item, int position) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setBackground(Ui.card(this)); row.setPadding(dp(8),dp(4),dp(8),dp(4));
        int height = catalogPaged() ? Math.max(1, catalogRowHeight) : dp(76);
        int logoSize = Math.max(dp(12), Math.min(dp(52), height - dp(8)));
        ImageView logo = new ImageView(this); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        row.addView(logo, new LinearLayout.LayoutParams(logoSize, logoSize));
        Images.load(logo, item.logo, "live");
        TextView name = text(String.format(Locale.US, "%03d  ", position + 1) + item.name,
            catalogPaged() ? 13 : 15); name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END); name.setPadding(dp(8), 0, dp(8), 0);
        row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        row.setContentDescription(item.name); return row;
    }
    /**
     * Abandons the running execute() job: bumps the generation so its callbacks do nothing,
     * interrupts it, removes it from the queue if it has not started, and clears busy at once.
     */
    void cancelOperation() {
        operationGeneration++;
        Future<?> task = operationTask;
        operationTask = null;
        if (task != null) {
            task.cancel(true);
            if (app.io instanceof ThreadPoolExecutor) {
                ((ThreadPoolExecutor) app.io).getQueue().remove(task);
            }
        }
        busy = false;
        if (connect != null) connect.setEnabled(true);
        syncLoadingOverlay();
    }

    /**
     * Runs one job at a time on app.io with busy set and the connect button disabled. On success
     * after runs and the catalog re-renders. On failure the error is cleaned, stored as last_error
     * and shown. Results are applied only if no newer job or cancel has happened.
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
                // A job that returns normally but was interrupted was cancelled, so its after step
                // is skipped.
                interrupted = Thread.currentThread().isInterrupted();
            } catch (Exception e) {
                // A failure caused by cancellation is silent; cancelOperation already reset the
                // UI.
                if (Thread.currentThread().isInterrupted()) return;
                // Strip URLs and account credentials before the error is stored or shown.
                String message = (e.getClass().getSimpleName() + ": " + e.getMessage())
                    .replaceAll("https?://\\S+", "[URL]");
                Core.Account account = app.account;
                if (account != null) {
                    // The password is replaced before the username, so a username inside the
                    // password cannot leave part of it behind; for example, user "bob" and
                    // password "bob123" would otherwise leave "[USER]123".
                    if (account.password != null && !account.password.isEmpty())
                        message = message.replace(account.password, "[PASSWORD]");
                    if (account.user != null && !account.user.isEmpty())
                        message = message.replace(account.user, "[USER]");
                }
                // The detail is cut to 500 characters, both for storage and for the dialog.
                final String detail = message.length() > 500 ? message.substring(0, 500) : message;
                runOnUiThread(() -> {
                    if (isDestroyed() || isFinishing() || generation != operationGeneration) return;
                    operationTask = null;
                    // last_error is what troubleshoot reads later.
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

    /**
     * Signs in without the lock check. A playlist is downloaded and split by kind; other modes
     * authenticate with a 15-second timeout and then read the live list from disk cache. On
     * success the old session state is replaced, the user lands on home, and catalog warm-up and
     * the start screen follow.
     */
    void loginUnchecked(Core.Account account, boolean remember) {
        List<Core.Item>[] loadedHolder = new List[1];
        Map<String, List<Core.Item>>[] partitionedHolder = new Map[1];
        boolean[] fullCacheFound = new boolean[1];
        var scopeAtStart = Vault.keyOf(account);
        execute(() -> {
            if (account.mode.equals("m3u") || account.mode.equals("m3u-file")) {
                var loaded = Core.m3u(account, getApplicationContext());
                partitionedHolder[0] = partitionCatalog(loaded);
                partitionedHolder[0].put("all_m3u", loaded);
                loadedHolder[0] = partitionedHolder[0].get("live");
            } else {
                Core.authenticate(account, new Core.Cancellation().withTimeoutMillis(15_000));
                // Provider accounts show the cached preview first and fall back to the full cached
                // list. fullCacheFound records that the full list was found, so it goes into
                // app.cache rather than the preview map.
                loadedHolder[0] = CatalogCache.readPreview(getApplicationContext(), scopeAtStart, "live");
                if (loadedHolder[0] == null) {
                    loadedHolder[0] = CatalogCache.read(getApplicationContext(), scopeAtStart, "live");
                    fullCacheFound[0] = loadedHolder[0] != null;
                }
                if (loadedHolder[0] == null) loadedHolder[0] = Collections.emptyList();
            }
            // Interruption checks before and after the vault save, so a cancelled login neither
            // stores the account nor writes the cache.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            if (remember) Vault.save(getApplicationContext(), account);
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            // Only playlist logins have freshly downloaded channels to cache; the write is queued
            // separately so the UI is not held up.
            if (partitionedHolder[0] != null) app.io.execute(() -> CatalogCache.write(
                    getApplicationContext(), scopeAtStart, "live", loadedHolder[0]));
        }, () -> {
            // The old load and selection are dropped before the new account's data is installed.
            loadGeneration++; catalogLoading = false; releaseCatalogSelection();
            app.account = account; app.playing = null; app.playlist = Collections.emptyList();
            app.items = loadedHolder[0];
            app.cache.clear(); app.catalogPreviews.clear();
            // A downloaded playlist fills the full cache for every kind. A full disk list fills
            // the live cache. A preview only fills catalogPreviews, so openCatalog still fetches
            // the rest.
            if (partitionedHolder[0] != null) app.cache.putAll(partitionedHolder[0]);
            else if (fullCacheFound[0]) app.cache.put("live", loadedHolder[0]);
            else if (!loadedHolder[0].isEmpty()) app.catalogPreviews.put("live", loadedHolder[0]);
            app.kind = "live"; app.scope = scopeAtStart;
            prefs.edit().putBoolean("signed_out", false)
                    .putLong("catalog_checked_at", System.currentTimeMillis()).apply();
            catalogSnapshot("live", loadedHolder[0]);
            // app.source gets a display label for each mode.
            app.source = account.mode.equals("m3u") || account.mode.equals("m3u-file") ? "M3U"
                    : account.mode.equals("provider") ? "Halden" : account.mode.equals("stalker") ? "Stalker" : "Xtream";
            // The typed password is not kept in the form copy after a successful sign-in.
            query = ""; group = ""; favoritesOnly = false; loginPass = ""; hideKeyboard();
            screen = "home"; rebuild(); app.catalogWarmup.start(account, scopeAtStart, false); applyStartScreen();
        });
    }

    /**
     * Opens the live catalog and asks for playback of the first visible channel. The request flag
     * is set after openCatalog, because openCatalog clears it. If channels are already cached or
     * previewed playback starts now; otherwise the publish callbacks start it when channels
     * arrive. Without an account, the demo has no channels and says so.
     */
    void openReceiver() {
        if (busy || appLocked) return;
        openCatalog("live", false);
        receiverRequested = true;
        var live = app.cache.get("live");
        if (live == null) live = app.catalogPreviews.get("live");
        if (live != null && !live.isEmpty()) {
            launchReceiver(live);
        } else if (app.account == null) {
            receiverRequested = false;
            message(x("لا توجد قنوات في الوضع التجريبي. أضف اشتراكك لمشاهدة البث المباشر.", "No channels are included in demo mode. Add your subscription to watch live TV."));
        }
    }

    /**
     * Starts live playback once per request. The channel preference snapshot is taken on the UI
     * thread, the first visible channel is found on catalogCpu, and the player opens only if load,
     * scope, account, profile, lock state and screen are all unchanged.
     */
    void launchReceiver(List<Core.Item> live) {
        if (!receiverRequested) return;
        receiverRequested = false;
        var scope = app.scope;
        var profileAtStart = profile;
        var accountAtStart = app.account;
        var generationAtStart = loadGeneration;
        var snapshot = ChannelPrefs.snapshot(this, scope);
        // Renders share the single catalog thread, so the current one is cancelled before the scan
        // is queued.
        cancelRender();
        // The visible-channel scan runs off the UI thread; the result is applied only if nothing changed meanwhile.
        receiverTask = catalogCpu.submit(() -> {
            var firstVisibleLive = ChannelPrefs.firstVisible(snapshot, live);
            if (Thread.currentThread().isInterrupted()) return;
            runOnUiThread(() -> {
                if (!isDestroyed() && generationAtStart == loadGeneration && scope.equals(app.scope)
                        && app.account == accountAtStart && profileAtStart.equals(profile)
                        && !appLocked && screen.equals("catalog") && "live".equals(app.kind)) {
                    receiverTask = null;
                    // The scan cancelled the list's render, so it is started again for the return.
                    render();
                    if (firstVisibleLive == null) {
                        message(x("لا توجد قنوات متاحة ضمن إعدادات هذا الملف الشخصي.", "No channels are available for this profile's settings."));
                        return;
                    }
                    app.playing = firstVisibleLive; app.playlist = live;
                    hideKeyboard();
                    Glitch.leave(this, () -> {
                        startActivity(new Intent(this, PlayerActivity.class));
                        overridePendingTransition(0, 0);
                    });
                }
            });
        });
    }

    /**
     * Switches the screen to a catalog kind and loads it. A full cached list is shown at once;
     * otherwise a preview or nothing is shown while app.catalogIo reads the disk caches and then
     * fetches from the source, publishing partial batches and then the full list. Every publish is
     * checked against the captured generation, scope and account.
     */
    void openCatalog(String kind, boolean refresh) {
        // Remembered so a start screen of "last_section" can reopen this kind.
        prefs.edit().putString("last_section", kind).apply();
        cancelCatalogLoad();
        var generation = loadGeneration;
        // The network fetch gets a 7-second timeout on its cancellation handle.
        var cancellation = catalogCancellation = new Core.Cancellation().withTimeoutMillis(7_000);
        var scope = app.scope; var account = app.account;
        app.catalogWarmup.prioritize(account, scope); catalogBegan = CatalogTimings.begin(this, kind);
        screen = "catalog"; app.kind = kind; var cachedFull = app.cache.get(kind);
        var preview = app.catalogPreviews.get(kind);
        // cachedFull is the complete cached list for any kind. Previews are
        // truncated lists and only stand in until it arrives.
        app.items = cachedFull != null ? cachedFull
                : preview != null ? preview : Collections.emptyList();
        // Anything short of the full cached list counts as partial until publishCatalog replaces
        // it.
        catalogPartial = cachedFull == null;
        // Without an account, as in the demo, nothing is loaded. With one, a load runs when
        // refreshing or when no full list is cached.
        catalogLoading = account != null && (refresh || cachedFull == null); rebuild();
        if (account != null && (refresh || cachedFull == null)) {
            var isM3u = "m3u".equals(account.mode) || "m3u-file".equals(account.mode);
            var allM3uForOpen = app.cache.get("all_m3u");
            try {
                catalogLoadTask = app.catalogIo.submit(() -> {
                    try {
                        if (cachedFull == null) {
                            // The on-disk preview is read only when there was no preview in
                            // memory, and it is published as a partial list.
                            var privatePreview = preview != null ? null : CatalogCache.readPreview(getApplicationContext(), scope, kind);
                            if (privatePreview != null && !privatePreview.isEmpty())
                                publishPartialCatalog(kind, scope, account, generation, privatePreview);
                            var cached = CatalogCache.read(getApplicationContext(), scope, kind);
                            if (cached != null) {
                                publishCatalog(kind, scope, account, generation, cached, true);
                                // A full disk cache is enough unless the user asked for a refresh.
                                if (!refresh) return;
                            }
                        }
                        final var previewWritten = new boolean[1];
                        // Called by the fetch for each batch. Playlist batches hold every kind, so
                        // they are filtered to the requested one first. The first non-empty batch
                        // also writes the on-disk preview and calls
                        // allowBackgroundCompletion(90_000) on the handle.
                        var partialBatch = (Core.CatalogBatch) items -> {
                            if (isM3u) items = partitionCatalog(items).get(kind);
                            if (items != null && !items.isEmpty()) {
                                publishPartialCatalog(kind, scope, account, generation, items);
                                if (!previewWritten[0]) {
                                    previewWritten[0] = true;
                                    cancellation.allowBackgroundCompletion(90_000);
                                    CatalogCache.writePreview(getApplicationContext(), scope, kind, items);
                                }
                            }
                        };
                        if (isM3u) {
                            // A playlist downloaded earlier in this session is reused unless
                            // refreshing.
                            var loadedAll = !refresh && allM3uForOpen != null ? allM3uForOpen
                                    : Core.m3u(account, getApplicationContext(), cancellation, null, partialBatch);
                            var partitioned = partitionCatalog(loadedAll);
                            // The cache update is posted to the UI thread and skipped if the
                            // session moved on.
                            runOnUiThread(() -> {
                                if (!isDestroyed() && app.account == account && scope.equals(app.scope) && generation == loadGeneration) {
                                    app.cache.put("all_m3u", loadedAll);
                                    app.cache.putAll(partitioned);
                                }
                            });
                            publishCatalog(kind, scope, account, generation, partitioned.get(kind), true);
                            // Every kind's preview and full list are written to disk, stopping
                            // early if the task is interrupted.
                            for (var entry : partitioned.entrySet()) {
                                if (Thread.currentThread().isInterrupted())
                                    return;
                                CatalogCache.writePreview(getApplicationContext(), scope, entry.getKey(), entry.getValue());
                                CatalogCache.write(getApplicationContext(), scope, entry.getKey(), entry.getValue());
                            }
                        } else {
                            var items = Core.catalog(account, kind, cancellation, null, partialBatch);
                            publishCatalog(kind, scope, account, generation, items, true);
                            CatalogCache.writePreview(getApplicationContext(), scope, kind, items);
                            CatalogCache.write(getApplicationContext(), scope, kind, items);
                        }
                    } catch (Exception error) {
                        // A cancelled load ends quietly; the user has already moved on.
                        if (cancellation.isCancelled()) return;
                        runOnUiThread(() -> {
                            if (!isDestroyed() && generation == loadGeneration && scope.equals(app.scope) && app.account == account) {
                                catalogLoading = false;
                                CatalogTimings.finish(this, catalogBegan, cancellation.isTimedOut() ? "timeout" : "error");
                                syncLoadingOverlay(); if (status != null) {
                                    // The error text shows only when nothing is listed.
                                    status.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
                                    status.setText(x(cancellation.isTimedOut() ? "تأخر المصدر. اضغط تحديث لإعادة المحاولة." : "تعذر تحميل القائمة. اضغط تحديث لإعادة المحاولة.", cancellation.isTimedOut()
                                            ? "The source took too long. Tap refresh to retry."
                                            : "Could not load the list. Tap refresh to retry."));
                                }
                                if (heading != null && !app.items.isEmpty()) heading.setText(t(kind) + " / " + app.items.size()
                                        + " · " + x("قائمة جزئية، تحديث لإكمالها", "Partial list; refresh to complete"));
                            }
                        });
                    }
                });
            } catch (RejectedExecutionException rejected) {
                // If the catalog executor refuses the task, loading is marked finished and the
                // user is asked to retry.
                catalogLoading = false; syncLoadingOverlay(); if (status != null) status.setText(x("حاول مجددًا بعد لحظة.", "Try again shortly."));
            }
        }
    }

    /**
     * Shows a partial list for the current load. It does nothing once a full list for the kind is
     * cached, so a late batch cannot replace complete data. The first 128 items become the
     * in-memory preview, and a pending live playback request starts from these items.
     */
    void publishPartialCatalog(String kind, String scope, Core.Account account, int generation,
                               List<Core.Item> items) {
        runOnUiThread(() -> {
            if (!isDestroyed() && generation == loadGeneration && app.account == account
                    && scope.equals(app.scope) && screen.equals("catalog") && kind.equals(app.kind)
                    && !app.cache.containsKey(kind)) {
                app.catalogPreviews.put(kind, Collections.unmodifiableList(new ArrayList<>(
                        items.subList(0, Math.min(128, items.size())))));
                app.items = items;
                catalogPartial = true;
                catalogLoading = true;
                if (receiverRequested) launchReceiver(items);
                render();
            }
        });
    }

    /**
     * Splits a mixed list into unmodifiable "live", "movie" and "series" lists, keeping source
     * order; items of any other kind are dropped. CatalogWorker.check is called with a running
     * count for each item. The returned map itself can still be changed, so callers add "all_m3u"
     * to it.
     */
    static Map<String, List<Core.Item>> partitionCatalog(List<Core.Item> items) {
        var result = new HashMap<String, List<Core.Item>>();
        for (var kind : new String[] {"live", "movie", "series"}) result.put(kind, new ArrayList<>());
        var index = 0;
        for (var item : items) {
            CatalogWorker.check(index++);
            var target = result.get(item.kind); if (target != null) target.add(item);
        }
        for (var kind : new String[] {"live", "movie", "series"})
            result.put(kind, Collections.unmodifiableList(result.get(kind)));
        return result;
    }

    /**
     * Makes "episode" copies of every item whose group equals seriesGroup, carrying over all
     * metadata and alternate URLs. Null items are skipped, and a null group matches only items
     * with a null group.
     */
    static List<Core.Item> m3uEpisodes(List<Core.Item> synthetic, String seriesGroup) {
        List<Core.Item> episodes = new ArrayList<>();
        var scanned = 0;
        for (var item : synthetic) {
            CatalogWorker.check(scanned++);
            if (item != null && Objects.equals(item.group, seriesGroup)) {
                var copy = new Core.Item(item.id, item.name, item.group, item.url, "episode", item.logo);
                copy.plot = item.plot; copy.year = item.year; copy.cast = item.cast;
                copy.rating = item.rating; copy.duration = item.duration; copy.added = item.added;
                copy.genre = item.genre; copy.language = item.language; copy.director = item.director;
                copy.epgId = item.epgId; copy.previewUrl = item.previewUrl;
                copy.catchupSource = item.catchupSource; copy.epgUrl = item.epgUrl;
                copy.catchupDays = item.catchupDays;
                copy.season = item.season; copy.episode = item.episode;
                copy.durationSeconds = item.durationSeconds;
                copy.alternateUrls.addAll(item.alternateUrls);
                episodes.add(copy);
            }
        }
        return Collections.unmodifiableList(episodes);
    }

    /**
     * Stores a finished list for a kind, even if the user has moved to another kind, as long as
     * the account and scope are unchanged. The screen is updated only when this load is still the
     * current one for the kind shown. A complete list also records the check time and the
     * new-items snapshot.
     */
    void publishCatalog(String kind, String scope, Core.Account account, int generation,
                        List<Core.Item> loaded, boolean complete) {
        runOnUiThread(() -> {
            if (isDestroyed() || app.account != account || !scope.equals(app.scope)) return;
            app.cache.put(kind, loaded); app.catalogPreviews.remove(kind); app.catalogWarmup.available(account, scope, kind);
            if (generation == loadGeneration && screen.equals("catalog") && kind.equals(app.kind)) {
                app.items = loaded; catalogPartial = false; catalogLoading = !complete;
                if (receiverRequested && !loaded.isEmpty()) launchReceiver(loaded);
                if (complete) {
                    prefs.edit().putLong("catalog_checked_at", System.currentTimeMillis()).apply();
                    catalogSnapshot(kind, loaded);
                }
                render();
            }
        });
    }

    /**
     * Resolves a chosen item to playback. Playlist series take their episodes from the cached
     * series items of the same group. Other series use cached episode lists or fetch them, then
     * choose a season. Everything else opens the player.
     */
    void openResolved(Core.Item item) {
        if (busy) return; hideKeyboard();
        if (item.kind.equals("series") && app.account != null && (app.account.mode.equals("m3u") || app.account.mode.equals("m3u-file"))) {
            var synthetic = app.cache.getOrDefault("series", app.items);
            var seriesGroup = item.group; var profileAtStart = profile; var scopeAtStart = app.scope;
            var accountAtStart = app.account; List<Core.Item>[] episodes = new List[1];
            execute(() -> episodes[0] = m3uEpisodes(synthetic, seriesGroup), () -> {
                    // Episodes are dropped if the profile, scope or account changed while they
                    // were being gathered.
                    if (!profileAtStart.equals(profile) || !scopeAtStart.equals(app.scope) || app.account != accountAtStart) return;
                    if (episodes[0].isEmpty()) { message(t("empty")); return; }
                    chooseSeason(item, episodes[0]);
                });
        } else if (item.kind.equals("series")) {
            var cached = TitleDetails.cachedEpisodes(app.scope, item);
            if (cached != null) {
                if (cached.isEmpty()) message(t("empty"));
                else chooseSeason(item, cached);
                return;
            }
            var accountAtStart = app.account; var scopeAtStart = app.scope;
            var profileAtStart = profile; List<Core.Item>[] episodes = new List[1];
            execute(() -> episodes[0] = Core.episodes(accountAtStart, item), () -> {
                    if (app.account != accountAtStart || !scopeAtStart.equals(app.scope) || !profileAtStart.equals(profile)) return;
                    if (episodes[0].isEmpty()) message(t("empty")); else chooseSeason(item, episodes[0]);
                });
        } else {
            // Episodes keep the playlist chooseSeason prepared. Live items play within the full
            // live list, and anything else plays alone.
            app.playing = item; if (!item.kind.equals("episode")) app.playlist = item.kind.equals("live") ? app.cache.getOrDefault("live", app.items) : Collections.singletonList(item);
            Glitch.leave(this, () -> { startActivity(new Intent(this, PlayerActivity.class));
            overridePendingTransition(0, 0); });
        }
    }

    /**
     * Movies and series open the details screen; other items get a short text dialog with name and
     * category.
     */
    void showDetails(Core.Item item) {
        if (item.kind.equals("movie") || item.kind.equals("series")) {
            hideKeyboard(); TitleDetailsActivity.open(this, item);
        } else {
            message(x("القناة / المحتوى: ", "Channel / content: ") + item.name + "\n" + x("التصنيف: ", "Category: ") + item.group);
        }
    }

    void showEpg(Core.Item item) {
        EpgActivity.open(this, item);
    }

    /**
     * Reads an added timestamp. Values above 100,000,000,000 are taken as milliseconds and divided
     * by 1000; null or unparsable input gives 0. For example, "1700000000000" becomes 1700000000.
     */
    long parseAdded(String raw) {
        try {
            long value = Long.parseLong(raw == null ? "0" : raw.trim());
            return value > 100_000_000_000L ? value / 1000 : value;
        } catch (Exception ignored) {
            return 0L;
        }
    }

    boolean searchMatches(Core.Item item, String rawQuery) {
        return SmartLibrary.matches(item, rawQuery);
    }

    /**
     * Lists the profile's recent movies and episodes with their saved position, or marks them
     * completed when no position is stored. Choosing one resumes it, and the neutral button clears
     * the stored history after a confirmation.
     */
    void continueWatching() {
        String current = profile;
        final List<RecentStore.Entry>[] recent = new List[1];
        background(() -> recent[0] = RecentStore.listForProfile(getApplicationContext(), current), () -> {
            // The profile may have changed while the list was loading
            if (!current.equals(profile)) return;
            List<RecentStore.Entry> entries = recent[0];
            if (entries.isEmpty()) { message(x("لا توجد أفلام أو حلقات محفوظة للمتابعة حتى الآن.", "No saved movies or episodes to continue yet.")); return; }
            String[] labels = new String[entries.size()];
            for (int i = 0; i < entries.size(); i++) {
                RecentStore.Entry e = entries.get(i);
                labels[i] = e.item.name + " • " + (e.positionMs > 0
                        ? shortTime(e.positionMs) + (e.durationMs > 0 ? " / " + shortTime(e.durationMs) : "")
                        : x("شاهدته كاملًا", "Completed"));
            }
            new Ui.DialogBuilder(this).setTitle(x("متابعة المشاهدة", "Continue watching"))
                    .setItems(labels, (d, i) -> playRecent(entries.get(i)))
                    .setNeutralButton(x("مسح السجل", "Clear history"), (d, w) -> new Ui.DialogBuilder(this)
                            .setTitle(x("مسح سجل المشاهدة؟", "Clear watch history?"))
                            .setMessage(x("سيتم حذف سجل المتابعة المحفوظ على هذا الجهاز.", "This device's continue-watching history will be deleted."))
                            .setPositiveButton(x("مسح", "Clear"), (dd, ww) -> {
                                RecentStore.clear(this);
                                ChannelHistory.clearProfile(this, profile);
                                Toast.makeText(this, x("تم مسح السجل", "History cleared"), Toast.LENGTH_SHORT).show();
                            }).setNegativeButton(t("cancel"), null).show())
                    .setNegativeButton(t("close"), null).show();
        });
    }

    /**
     * Formats milliseconds as m:ss with two-digit minutes, or h:mm:ss from one hour up; negative
     * input counts as 0. For example, 65000 gives "01:05" and 3725000 gives "1:02:05".
     */
    String shortTime(int ms) {
        int sec = Math.max(0, ms / 1000);
        return sec >= 3600 ? String.format(Locale.getDefault(), "%d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60)
                : String.format(Locale.getDefault(), "%02d:%02d", sec / 60, sec % 60);
    }

    /**
     * Toggles privacy mode; turning it on also erases the stored watch and channel history for the
     * profile.
     */
    void togglePrivacy() {
        boolean enabled = !prefs.getBoolean("privacy_mode", false);
        prefs.edit().putBoolean("privacy_mode", enabled).apply();
        if (enabled) { RecentStore.clear(this); ChannelHistory.clearProfile(this, profile); }
        Toast.makeText(this, x(enabled ? "تم تفعيل الخصوصية وإيقاف سجل المتابعة." : "تم إيقاف وضع الخصوصية.",
                enabled ? "Privacy mode enabled; watch history is disabled." : "Privacy mode disabled."), Toast.LENGTH_LONG).show();
    }

    /**
     * Hides the soft keyboard if some view has focus.
     */
    void hideKeyboard() {
        View focused = getCurrentFocus();
        if (focused != null) ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }
    /**
     * Lists the saved subscriptions from the vault, read in the background. Locked ones are marked
     * with a padlock, the active one with a check, and each label ends with a mode name. Picking
     * one opens its options behind the lock check.
     */
    void manageAccounts() {
        final List<Core.Account>[] loaded = new List[1];
        background(() -> loaded[0] = Vault.list(getApplicationContext()), () -> {
            List<Core.Account> accounts = loaded[0];
            if (accounts.isEmpty()) { message(x("لا توجد اشتراكات محفوظة بعد.", "No saved subscriptions yet.")); return; }
            String[] labels = new String[accounts.size()];
            for (int i = 0; i < accounts.size(); i++) {
                Core.Account a = accounts.get(i);
                labels[i] = (prefs.contains("account_lock_hash_" + Vault.keyOf(a)) ? "🔒 " : "")
                        + ((app.account != null && Vault.keyOf(app.account).equals(Vault.keyOf(a))) ? "✓ " : "")
                        + a.displayName() + " • " + (a.mode.equals("m3u-file") ? "M3U File" : a.mode.equals("m3u") ? "M3U" : a.mode.equals("provider") ? "Northstar" : a.mode.equals("stalker") ? "Stalker Portal" : "Xtream");
            }
            new Ui.DialogBuilder(this).setTitle(x("اشتراكاتي المحفوظة", "My saved subscriptions"))
                    .setItems(labels, (d, i) -> accountOptions(accounts.get(i)))
                    .setPositiveButton(x("إضافة اشتراك", "Add subscription"), (d, w) -> sourceDialog())
                    .setNegativeButton(t("close"), null).show();
        });
    }

    /**
     * Options for one subscription, shown only after its lock PIN if it has one. Positions 0–4 are
     * switch, edit, rename, lock or unlock, and remove.
     */
    void accountOptions(Core.Account account) {
        unlockAccount(account, () -> {
        String id = Vault.keyOf(account);
        boolean locked = prefs.contains("account_lock_hash_" + id);
        new Ui.DialogBuilder(this).setTitle(account.displayName()).setItems(new String[]{
                x("التبديل إلى هذا الاشتراك", "Switch to this subscription"),
                x("تعديل بيانات الاشتراك", "Edit subscription details"),
                x("تغيير اسم الاشتراك", "Rename subscription"),
                x(locked ? "إلغاء قفل هذا الاشتراك" : "قفل هذا الاشتراك برمز PIN", locked ? "Remove subscription lock" : "Lock this subscription with PIN"),
                x("إزالة هذا الاشتراك", "Remove this subscription")}, (d, which) -> {
            if (which == 0) try { Vault.activate(this, account); login(account, true); }
            catch (Exception e) { message(x("تعذر اختيار الاشتراك", "Could not select subscription")); }
            else if (which == 1) editAccount(account);
            else if (which == 2) {
                LinearLayout box = column(); EditText name = input(box, x("اسم الاشتراك", "Subscription name"), false); name.setText(account.displayName());
                new Ui.DialogBuilder(this).setTitle(x("تسمية الاشتراك", "Rename subscription")).setView(box)
                        .setPositiveButton(t("save"), (dd, w) -> { String v = name.getText().toString().trim(); if (!v.isEmpty()) { account.name = v; try { Vault.save(this, account); } catch (Exception e) { message(x("تعذر حفظ الاسم", "Could not save name")); } } })
                        .setNegativeButton(t("cancel"), null).show();
            } else if (which == 3) accountLock(account);
            else new Ui.DialogBuilder(this).setTitle(x("إزالة الاشتراك؟", "Remove subscription?"))
                    .setMessage(x("تُحذف بيانات هذا الاشتراك من هذا الجهاز فقط.", "Only this subscription's local data is removed."))
                    .setPositiveButton(x("إزالة", "Remove"), (dd, w) -> {
                        // Whether the removed subscription was active is decided before removal;
                        // if it was, the session is signed out. Its lock hash and salt are removed
                        // too.
                        try { boolean active = app.account != null && Vault.keyOf(app.account).equals(id);
                            Vault.remove(this, account); prefs.edit().remove("account_lock_hash_" + id).remove("account_lock_salt_" + id).apply();
                            if (active) logout(); } catch (Exception e) { message(x("تعذر إزالة الاشتراك", "Could not remove subscription")); }
                    }).setNegativeButton(t("cancel"), null).show();
        }).setNegativeButton(t("close"), null).show();
        });
    }

    /**
     * Edits a saved subscription. The dialog shows only the fields its mode uses, and local
     * playlist files can only be renamed. The save button's listener is set after showing, so
     * invalid input keeps the dialog open. Changes are tested against the source before the vault
     * is updated.
     */
    void editAccount(Core.Account account) {
        LinearLayout box = column(); box.setPadding(dp(16), dp(12), dp(16), dp(12));
        EditText name = input(box, x("اسم الاشتراك", "Subscription name"), false); name.setText(account.displayName());
        EditText server = null, user = null, pass = null, mac = null;
        String mode = account.mode;
        if (mode.equals("xtream") || mode.equals("stalker") || mode.equals("m3u")) {
            server = input(box, x(mode.equals("stalker") ? "رابط بوابة Stalker" : mode.equals("m3u") ? "رابط قائمة M3U" : "رابط السيرفر", mode.equals("stalker") ? "Stalker portal URL" : mode.equals("m3u") ? "M3U playlist URL" : "Server URL"), false); server.setText(account.server);
        }
        if (mode.equals("xtream") || mode.equals("provider")) { user = input(box, t("username"), false); user.setText(account.user); pass = input(box, t("password"), true); pass.setText(account.password); }
        if (mode.equals("stalker")) { mac = input(box, "MAC address", false); mac.setText(account.user); }
        if (mode.equals("m3u-file")) box.addView(text(x("ملف M3U محلي: يمكنك تغيير الاسم، ولتغيير الملف أضف مصدرًا جديدًا.", "Local M3U file: rename it here; add a new source to change the file."), 12));
        AlertDialog dialog = new Ui.DialogBuilder(this).setTitle(x("تعديل الاشتراك", "Edit subscription")).setView(scroll(box))
                .setPositiveButton(t("save"), null).setNegativeButton(t("cancel"), null).create();
        EditText serverF = server, userF = user, passF = pass, macF = mac;
        dialog.setOnShowListener(d -> { Glitch.panel(this, dialog.getWindow().getDecorView()); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            Core.Account updated = new Core.Account(account.server, account.user, account.password); updated.mode = account.mode; updated.name = name.getText().toString().trim();
            if (updated.name.isEmpty()) { name.setError(x("أدخل اسمًا", "Enter a name")); return; }
            // Each mode is validated separately, and the first failure shows one message.
            // "provider" keeps the built-in server, and the MAC must be six hex pairs.
            try { if (mode.equals("xtream")) { updated.server = serverF.getText().toString().trim(); Core.url(updated.server); updated.user = userF.getText().toString().trim(); updated.password = passF.getText().toString(); if (updated.user.isEmpty() || updated.password.isEmpty()) throw new IllegalArgumentException("username/password"); }
                else if (mode.equals("provider")) { updated.server = "http://provider.example:2052"; updated.user = userF.getText().toString().trim(); updated.password = passF.getText().toString(); if (updated.user.isEmpty() || updated.password.isEmpty()) throw new IllegalArgumentException("username/password"); }
                else if (mode.equals("stalker")) { updated.server = serverF.getText().toString().trim(); Core.url(updated.server); updated.user = macF.getText().toString().trim().toUpperCase(Locale.ROOT); if (!updated.user.matches("(?i)[0-9A-F]{2}(:[0-9A-F]{2}){5}")) throw new IllegalArgumentException("MAC"); }
                else if (mode.equals("m3u")) { updated.server = serverF.getText().toString().trim(); Core.url(updated.server); } }
            catch (Exception e) { message(x("تحقق من البيانات المدخلة.", "Check the entered details.")); return; }
            dialog.dismiss(); boolean active = app.account != null && Vault.keyOf(app.account).equals(Vault.keyOf(account));
            final List<Core.Item>[] test = new List[1]; final Map<String, List<Core.Item>>[] parts = new Map[1];
            // Vault.update runs only after the test fetch succeeds. If the edited subscription is
            // the active one, the session switches to its new data.
            execute(() -> { if (updated.mode.equals("m3u") || updated.mode.equals("m3u-file")) { List<Core.Item> all = Core.m3u(updated, this); parts[0] = partitionCatalog(all); parts[0].put("all_m3u", all); test[0] = parts[0].get("live"); } else { Core.authenticate(updated); test[0] = Core.catalog(updated, "live"); } Vault.update(this, account, updated); },
                () -> { if (active) { releaseCatalogSelection(); app.account = updated; app.playing = null; app.playlist = Collections.emptyList(); app.items = test[0]; app.cache.clear(); app.catalogPreviews.clear(); app.cache.put("live", test[0]); if (parts[0] != null) app.cache.putAll(parts[0]); app.kind = "live"; app.scope = Vault.keyOf(updated); screen = "home"; rebuild(); } message(x("تم اختبار الاتصال وحفظ بيانات الاشتراك.", "Connection tested and subscription details saved.")); });
        }); }); dialog.show(); }

    void sourceDialog() {
        // Opens the source picker on the login screen
        if (busy) return;
        screen = "login";
        selectedMode = "provider";
        loginServer = "http://provider.example:2052";
        loginUser = ""; loginPass = ""; loginMac = ""; loginPlaylist = "";
        rebuild();
    }

    /**
     * Reloads the live channels from the source, after clearing the image cache, and replaces all
     * cached lists before returning home. Without an account it only rebuilds.
     */
    void refreshAll() {
        if (busy) return;
        Images.clear();
        if (app.account == null) { rebuild(); return; }
        Core.Account account = app.account;
        // Reloads the live list from the source, not from the cache
        final List<Core.Item>[] live = new List[1]; final Map<String, List<Core.Item>>[] parts = new Map[1];
        execute(() -> {
            if (account.mode.equals("m3u") || account.mode.equals("m3u-file")) { List<Core.Item> all = Core.m3u(account, this); parts[0] = partitionCatalog(all); parts[0].put("all_m3u", all); live[0] = parts[0].get("live"); return; }
            Core.authenticate(account);
            live[0] = Core.catalog(account, "live");
        }, () -> { app.cache.clear(); app.catalogPreviews.clear(); app.items = live[0]; app.cache.put("live", live[0]); if (parts[0] != null) app.cache.putAll(parts[0]); app.kind = "live"; group = ""; query = ""; favoritesOnly = false; screen = "home"; rebuild(); Announcements.check(this); });
    }

    /**
     * Re-checks the account with the source, except playlists, then shows expiry, username and a
     * masked password that a button toggles. FLAG_SECURE is added after show, once the dialog
     * window exists.
     */
    void myAccount() {
        if (app.account == null) { message(x("سجّل الدخول أولاً", "Sign in first")); return; }
        Core.Account account = app.account;
        execute(() -> { if (!account.mode.equals("m3u") && !account.mode.equals("m3u-file")) Core.authenticate(account); }, () -> {
        LinearLayout box = column();
        box.setPadding(dp(20), dp(16), dp(20), dp(16));
        box.addView(text(SubscriptionExpiry.label(account, System.currentTimeMillis(), "ar".equals(Lang.code), TimeZone.getDefault()), 18));
        box.addView(text(x("اسم المستخدم: ", "Username: ") + account.user, 16));
        TextView passField = text(x("كلمة المرور: ", "Password: ") + "••••••••", 16);
        box.addView(passField);
        box.addView(button(x("إظهار / إخفاء كلمة المرور", "Show / hide password"), () -> {
            // A tag of true means the password is currently visible; the first press finds no tag
            // and reveals it.
            boolean hidden = Boolean.TRUE.equals(passField.getTag());
            passField.setTag(!hidden);
            passField.setText(x("كلمة المرور: ", "Password: ") + (hidden ? "••••••••" : account.password));
        }));
        AlertDialog dialog = new Ui.DialogBuilder(this).setTitle(x("حسابي", "My account"))
                .setView(box).setPositiveButton(t("close"), null).create();
        dialog.show();
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        });
    }
    /**
     * Installs a loaded playlist as the session: scope "m3u", live kind, filters cleared, home
     * screen.
     */
    void install(List<Core.Item> loaded) {
        app.cache.clear(); app.catalogPreviews.clear(); app.items = loaded; app.scope = "m3u"; app.kind = "live"; app.source = "M3U"; favoritesOnly = false; query = ""; group = ""; screen = "home"; hideKeyboard(); rebuild();
    }

    /**
     * Asks for a passphrase of at least 8 characters, keeps it in pendingBackupPass, and opens the
     * document picker: request code 16 creates the export file and 17 picks a file to restore.
     */
    void backupDialog(boolean export) {
        LinearLayout form = column();
        form.setPadding(dp(16), dp(10), dp(16), dp(10));
        EditText password = input(form, x("عبارة مرور النسخة الاحتياطية (8 أحرف على الأقل)", "Backup passphrase (at least 8 characters)"), true);
        new Ui.DialogBuilder(this)
            .setTitle(x(export ? "تصدير نسخة مشفرة" : "استعادة نسخة مشفرة", export ? "Export encrypted backup" : "Restore encrypted backup"))
            .setView(form)
            .setPositiveButton(x("متابعة", "Continue"), (d, w) -> {
                String value = password.getText().toString();
                if (value.length() < 8) { message(x("عبارة المرور قصيرة.", "Passphrase is too short.")); return; }
                pendingBackupPass = value;
                Intent request = new Intent(export ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT);
                request.addCategory(Intent.CATEGORY_OPENABLE); request.setType(export ? "text/plain" : "*/*");
                if (export) request.putExtra(Intent.EXTRA_TITLE, "ralrevio-backup.txt");
                startActivityForResult(request, export ? 16 : 17);
            })
            .setNegativeButton(t("cancel"), null).create().show();
    }

    /**
     * Dispatches results by request code: title details, settings actions (110), voice search
     * (130) and QR text (15). The remaining codes need a document URI: M3U file (14), backup
     * export (16) and restore (17).
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A play request from the details screen is ignored while the app is locked.
        if (requestCode == TitleDetailsActivity.REQUEST) {
            if (resultCode == RESULT_OK && !appLocked) {
                Core.Item item = TitleDetailsActivity.playResult(data, app.scope, profile);
                if (item != null) openResolved(item);
            }
            return;
        }
        if (requestCode == 110) {
            if (resultCode == RESULT_OK && data != null) settingsAction(data.getStringExtra("settings_action"));
            return;
        }
        if (requestCode == 130) {
            if (resultCode == RESULT_OK && data != null) {
                ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (matches != null && !matches.isEmpty()) applySearch(matches.get(0));
            }
            return;
        }
        if (requestCode == 15) {
            if (resultCode == RESULT_OK && data != null) importQr(data.getStringExtra("SCAN_RESULT"));
            return;
        }
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (requestCode == 14) {
            // A lasting read grant is requested where the provider allows it; failure is ignored.
            try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}
            Core.Account account = new Core.Account(uri.toString(), "", "");
            account.mode = "m3u-file"; account.name = "M3U • " + x("ملف محلي", "Local file");
            login(account, true); return;
        }
        if (requestCode == 16) {
            // Export runs through background, so it does not block other operations. Restore below
            // goes through execute, which reports failures in detail.
            final String password = pendingBackupPass; pendingBackupPass = "";
            background(() -> { try (OutputStream out = getContentResolver().openOutputStream(uri)) { if (out == null) throw new IOException("Backup destination unavailable"); out.write(Vault.exportEncrypted(getApplicationContext(), password).getBytes("UTF-8")); } },
                () -> Toast.makeText(this, x("تم إنشاء النسخة المشفرة", "Encrypted backup created"), Toast.LENGTH_LONG).show());
            return;
        }
        if (requestCode == 17) { final String password = pendingBackupPass; pendingBackupPass = ""; execute(() -> {
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                // As for export, the passphrase was copied and cleared before the task was queued,
                // so a dialog opened meanwhile neither changes nor loses it.
                if (input == null) throw new Exception(); Vault.importEncrypted(this, Core.read(input), password);
            }
        }, () -> message(x("تمت استعادة الاشتراكات. افتح الحسابات لاختيار أحدها.", "Subscriptions restored. Open Accounts to select one."))); }
    }

    /**
     * Shows an about dialog with a chat link and a button that copies a contact number to the
     * clipboard.
     */
    void aboutDeveloper() {
        new Ui.DialogBuilder(this)
            .setTitle(x("برمجة كريم", "By Karim"))
            .setMessage("كريم TV\n" + x("برمجة وتطوير كريم", "Developed by Karim") + "\n" + x("الإصدار ", "Version ") + "3.9.4\n\n0500000000")
            .setPositiveButton(x("واتساب", "WhatsApp"), (d, w) -> external("https://wa.me/966500000000"))
            .setNeutralButton(x("نسخ الرقم", "Copy number"), (d, w) -> {
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(x("رقم كريم", "Karim's number"), "0500000000"));
                Toast.makeText(this, x("تم نسخ الرقم", "Number copied"), Toast.LENGTH_SHORT).show();
            })
            .setNegativeButton(t("close"), null).show();
    }

    /**
     * Saves the login form first, then opens settings; an action chosen there returns through
     * request code 110.
     */
    void settings() {
        stashLogin();
        startActivityForResult(new Intent(this, SettingsActivity.class), 110);
    }

    ScrollView scroll(View child) {
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(child);
        return scrollView;
    }

    /**
     * Adds a full-width clickable row with a social icon and a label.
     */
    void social(LinearLayout parent, String label, boolean whatsapp, Runnable onClick) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(Ui.card(this));
        row.setFocusable(true); row.setClickable(true); row.setOnClickListener(v -> onClick.run());
        row.setPadding(dp(10), dp(6), dp(10), dp(6));
        ImageView icon = new ImageView(this);
        icon.setImageDrawable(new Ui.Social(whatsapp));
        row.addView(icon, new LinearLayout.LayoutParams(dp(30), dp(30)));
        TextView textView = text(label, 14); textView.setPadding(dp(10), 0, dp(10), 0);
        row.addView(textView);
        // Each row takes the full width and a fixed height of 48dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
        params.setMargins(0, 0, 0, dp(6)); parent.addView(row, params);
        row.setContentDescription(label);
    }

    /**
     * Finds the items hidden for this profile in every loaded list, on catalogCpu. Each key
     * appears once, and only hidden items present in loaded lists can be listed. Tapping one
     * unhides it, saves the set and re-renders.
     */
    void manageHidden() {
        String scopeAtStart = app.scope, profileAtStart = profile;
        Set<String> hiddenAtStart = new HashSet<>(hiddenItems);
        List<List<Core.Item>> sources = new ArrayList<>(app.cache.values());
        sources.add(app.items);
        catalogCpu.execute(() -> {
            List<Core.Item> visible = new ArrayList<>();
            Set<String> added = new HashSet<>();
            for (List<Core.Item> source : sources) {
                for (Core.Item item : source) {
                    String key = Core.itemKey(scopeAtStart, item);
                    if (hiddenAtStart.contains(key) && added.add(key)) {
                        visible.add(item);
                    }
                }
            }
            String[] labels = new String[visible.size()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = visible.get(i).name + " • " + visible.get(i).group;
            }
            runOnUiThread(() -> {
                // The list is dropped if scope or profile changed while it was being built.
                if (isDestroyed() || !scopeAtStart.equals(app.scope) || !profileAtStart.equals(profile)) {
                    return;
                }
                if (visible.isEmpty()) {
                    message(x("لا توجد عناصر مخفية في القوائم المحمّلة.",
                        "No hidden items in the loaded libraries."));
                    return;
                }
                new Ui.DialogBuilder(this)
                    .setTitle(x("اضغط لإظهار العنصر", "Tap an item to unhide it"))
                    .setItems(labels, (dialog, which) -> {
                        hiddenItems.remove(Core.itemKey(scopeAtStart, visible.get(which)));
                        prefs.edit().putStringSet(profileKey("hidden_items"),
                            new HashSet<>(hiddenItems)).apply();
                        render();
                    })
                    .setNegativeButton(t("close"), null)
                    .show();
            });
        });
    }

    void diagnostics() {
        startActivity(new Intent(this, NetworkDiagnosticsActivity.class));
    }

    /**
     * Sets or removes the app PIN. An empty entry removes both keys; otherwise 4–8 digits are
     * stored as a hash of a new random 16-byte Base64 salt, a colon and the PIN. The save listener
     * is set after showing, so an invalid PIN keeps the dialog open.
     */
    void setPin() {
        LinearLayout form = column();
        form.setPadding(dp(16), dp(10), dp(16), dp(10));
        EditText pin = input(form, x("رمز PIN من 4 إلى 8 أرقام (اتركه فارغًا لإلغاء القفل)", "PIN, 4–8 digits (leave blank to disable)"), true);
        pin.setInputType(InputType.TYPE_CLASS_NUMBER);
        AlertDialog dialog = new Ui.DialogBuilder(this)
            .setTitle(x("قفل التطبيق", "App lock"))
            .setView(form)
            .setPositiveButton(t("save"), null)
            .setNegativeButton(t("cancel"), null).create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String value = pin.getText().toString();
            if (!value.isEmpty() && !value.matches("\\d{4,8}")) {
                pin.setError(x("استخدم 4 إلى 8 أرقام", "Use 4–8 digits"));
                return;
            }
            SharedPreferences.Editor editor = prefs.edit();
            if (value.isEmpty()) {
                editor.remove("pin_hash").remove("pin_salt");
            } else {
                byte[] salt = new byte[16];
                new SecureRandom().nextBytes(salt);
                String encoded = Base64.encodeToString(salt, Base64.NO_WRAP);
                editor.putString("pin_salt", encoded).putString("pin_hash", Core.hash(encoded + ":" + value));
            }
            editor.apply(); dialog.dismiss();
            Toast.makeText(this, x("تم تحديث قفل التطبيق", "App lock updated"), Toast.LENGTH_SHORT).show();
        }));
        dialog.show();
    }

    /**
     * Locks the app behind a dialog that cannot be cancelled. Exit finishes the activity. A PIN
     * whose salted hash matches unlocks and resumes continueStartup; a wrong one clears the field
     * and shows an error.
     */
    void requirePin() {
        appLocked = true;
        app.pinUnlocked = false;
        EditText pin = new EditText(this);
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setHint(x("رمز PIN", "PIN"));
        AlertDialog dialog = new Ui.DialogBuilder(this)
            .setTitle(x("أدخل رمز التطبيق", "Unlock كريم TV"))
            .setView(pin).setCancelable(false)
            .setPositiveButton(x("فتح", "Unlock"), null)
            .setNegativeButton(x("خروج", "Exit"), (d, w) -> finish()).create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            boolean matches = Core.hash(prefs.getString("pin_salt", "") + ":" +
                pin.getText().toString()).equals(prefs.getString("pin_hash", ""));
            if (matches) { appLocked = false; dialog.dismiss(); continueStartup(); }
            else { pin.setError(x("الرمز غير صحيح", "Incorrect PIN")); pin.setText(""); }
        }));
        dialog.show();
    }

    /**
     * Toggles parental filtering and re-renders; the filtering itself happens in the catalog
     * worker.
     */
    void parentalSettings() {
        boolean on = prefs.getBoolean("parental_enabled", false);
        new Ui.DialogBuilder(this)
            .setTitle(x("الرقابة الأبوية", "Parental controls"))
            .setMessage(x("عند التفعيل، تُخفى التصنيفات التي تحتوي على Adult أو XXX أو 18+ من قوائم المحتوى.", "When enabled, categories containing Adult, XXX or 18+ are hidden from the library."))
            .setPositiveButton(x(on ? "إيقاف" : "تفعيل", on ? "Disable" : "Enable"), (d, w) -> {
                prefs.edit().putBoolean("parental_enabled", !on).apply();
                render();
            })
            .setNegativeButton(t("close"), null).show();
    }

    /**
     * Stores the chosen language, reinitialises styling and text, and rebuilds the screen.
     */
    void languages() {
        int selected = 0; for (int i = 0; i < Lang.codes.length; i++) if (Lang.codes[i].equals(Lang.code)) selected = i;
        new Ui.DialogBuilder(this).setTitle(t("language")).setSingleChoiceItems(Lang.names, selected, (d, w) -> {
            prefs.edit().putString("language", Lang.codes[w]).apply(); Ui.init(this); d.dismiss(); rebuild();
        }).setNegativeButton(t("close"), null).show();
    }

    /**
     * Picks the accent color with hue, saturation and brightness sliders or a hex field. Hue runs
     * 0–360 and the others 0–100, scaled to 0–1. Only user slider moves rewrite the hex text, the
     * hex field previews any color it can parse, and saving requires #RRGGBB.
     */
    void colors() {
        LinearLayout form = column(); form.setPadding(dp(18), dp(12), dp(18), dp(12));
        TextView preview = text("كريم TV", 28); preview.setTypeface(Ui.font(this)); preview.setGravity(Gravity.CENTER);
        form.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(70)));
        float[] hsv = new float[3]; Color.colorToHSV(Ui.accent, hsv);
        EditText hex = input(form, "HEX  #RRGGBB", false); hex.setInputType(InputType.TYPE_CLASS_TEXT); hex.setText(String.format("#%06X", Ui.accent & 0xFFFFFF));
        String[] names = {x("درجة اللون", "Hue"), x("التشبّع", "Saturation"), x("الإضاءة", "Brightness")};
        for (int slot = 0; slot < 3; slot++) {
            form.addView(text(names[slot], 12)); SeekBar bar = new SeekBar(this); bar.setMax(slot == 0 ? 360 : 100);
            bar.setProgress(Math.round(hsv[slot] * (slot == 0 ? 1 : 100))); form.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(42)));
            int index = slot; bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { public void onProgressChanged(SeekBar s, int progress, boolean fromUser) { if (fromUser) { hsv[index] = progress / (index == 0 ? 1f : 100f); int c = Color.HSVToColor(hsv); hex.setText(String.format("#%06X", c & 0xFFFFFF)); preview.setTextColor(c); } } public void onStartTrackingTouch(SeekBar s) {} public void onStopTrackingTouch(SeekBar s) {} });
        }
        preview.setTextColor(Ui.accent); hex.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int a, int b, int c) {} public void onTextChanged(CharSequence s, int a, int b, int c) { try { preview.setTextColor(Color.parseColor(s.toString())); } catch (Exception ignored) {} } public void afterTextChanged(Editable s) {} });
        AlertDialog dialog = new Ui.DialogBuilder(this).setTitle(t("color")).setView(scroll(form)).setPositiveButton(t("save"), null).setNegativeButton(t("cancel"), null).create();
        dialog.setOnShowListener(d -> {
            Glitch.panel(this, dialog.getWindow().getDecorView());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { String value = hex.getText().toString().trim(); if (!value.matches("#[0-9a-fA-F]{6}")) { hex.setError("#RRGGBB"); return; } prefs.edit().putInt("accent", Color.parseColor(value)).apply(); Ui.init(this); dialog.dismiss(); rebuild(); });
        });
        dialog.show();
    }

    /**
     * Shows help topics; each index opens the answer at the same index.
     */
    void help() {
        String[] topics = {x("تسجيل الدخول والمصادر","Login and sources"), x("الشاشة والريموت","Screen and remote"),
                x("البث لا يعمل","Playback issues"), x("اللغات والألوان","Languages and colors"), x("مساعد واتساب","WhatsApp assistant")};
        String[] answers = {
                x("اختر اشتراك ExampleTV أو Xtream أو M3U أو Stalker Portal. يجب أن تكون بيانات الاشتراك صالحة، ودعم Stalker الأساسي للقنوات المباشرة فقط.",
                        "Choose ExampleTV, Xtream, M3U or Stalker Portal. Credentials must be valid; basic Stalker support is for live channels only."),
                x("الفيديو يحتل الشاشة وتختفي الأدوات تلقائيًا. المس الشاشة أو اضغط OK لإظهارها. غيّر بين احتواء وملء من أدوات المشغّل. في القوائم اضغط مطولًا لإضافة المفضلة.",
                        "Video fills the player area. Tap or press OK to show controls. Choose Fit or Fill. Hold an item in the library to favorite it."),
                x("تحقق من الاشتراك والشبكة. جرّب تبديل HLS / TS للبث المباشر. بعض صيغ HEVC والصوت تعتمد على دعم جهازك.",
                        "Check your subscription and network. Try HLS / TS for live streams. HEVC and audio support depend on your device."),
                x("القوائم متاحة بـ12 لغة. رسائل المساعدة والأخطاء بالعربية أو الإنجليزية. أسماء المحتوى تأتي من المزود. اختر أي لون RGB من الشرائط أو أدخل HEX.",
                        "Menus support 12 languages. Help and errors use Arabic or English. Content titles come from your provider. Choose any RGB color with sliders or HEX."),
                x("زر واتساب يفتح محادثة مباشرة مع ExampleTV. الرد الآلي بالذكاء الاصطناعي يحتاج تفعيل خدمة WhatsApp Business على السيرفر، ولم يتم تفعيله داخل هذا الإصدار.",
                        "WhatsApp opens a direct conversation with ExampleTV. AI replies require a configured WhatsApp Business server and are not activated in this release.")};
        new Ui.DialogBuilder(this).setTitle(t("help")).setItems(topics, (dialog, index) -> message(answers[index]))
                .setNegativeButton(t("close"), null).show();
    }
    /**
     * Saves the form and catalog anchor before the configuration changes, hides the keyboard, and
     * rebuilds for the new size and orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        stashLogin();
        if (screen.equals("catalog") && grid != null) scrollPosition = catalogVisibleAnchor();
        hideKeyboard();
        super.onConfigurationChanged(newConfig);
        /* Rebuild the layout for the new configuration. */
        rebuild();
    }
    /**
     * Back cancels all pending work. The catalog, or login when there is something to return to,
     * goes to home; otherwise the default back behavior applies.
     */
    @Override public void onBackPressed() {
        cancelOperation(); cancelRender(); cancelCatalogLoad();
        if (screen.equals("catalog") || (screen.equals("login") && (app.account != null || !app.items.isEmpty()))) {
            screen = "home"; rebuild();
        } else super.onBackPressed();
    }
    /**
     * Cancels work and stops the catalog thread. The worker is cleared on its own thread, because
     * catalogCpu no longer accepts tasks after shutdownNow.
     */
    @Override protected void onDestroy() {
        cancelOperation(); cancelRender(); cancelCatalogLoad();
        catalogCpu.shutdownNow();
        new Thread(catalogWorker::clear, "catalog-release").start();
        Glitch.cancel(this);
        DevicePairing.cancel(this);
        super.onDestroy();
    }
    /**
     * Stops the announcement poll and the idle screensaver while in the background.
     */
    @Override protected void onPause() {
        announcementHandler.removeCallbacks(announcementPoll);
        IdleScreensaver.detach(this);
        super.onPause();
    }
    /**
     * Reapplies styling and the profile, which settings may have changed, and restarts the
     * 60-second poll. Once laid out, it refreshes effects and the overlay and puts TV focus on the
     * live card.
     */
    @Override protected void onResume() {
        super.onResume();
        Ui.init(this);
        IdleScreensaver.attach(this);
        profile = prefs.getString("active_profile", "Default"); loadProfileData();
        announcementHandler.removeCallbacks(announcementPoll);
        announcementHandler.postDelayed(announcementPoll,60_000L);
        if (root != null) {
            root.setBackground(new Ui.Grid(this));
            Ui.fontTree(root);
            root.post(() -> {
                Glitch.screen(this);
                syncLoadingOverlay();
                if (tv && screen.equals("home")) { View live = root.findViewById(R.id.home_card_live); if (live != null) live.requestFocus(); }
            });
        }
    }

    /**
     * A downloads shortcut goes through the PIN gate: it prompts if a PIN is set and this session
     * is not unlocked, otherwise continueStartup opens downloads. Update and announcement extras
     * are handled directly.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.getBooleanExtra("open_downloads", false)) {
            if (!prefs.getString("pin_hash", "").isEmpty() && !app.pinUnlocked) { if (!appLocked) requirePin(); }
            else if (!appLocked) continueStartup();
            return;
        }
        if (intent.getBooleanExtra("check_updates", false)) Updates.check(this, true);
        if (intent.getBooleanExtra("show_announcements", false)) Announcements.showLatest(this, true);
    }

    /**
     * Saves the screen, filters and, on the catalog, the anchor that catalogVisibleAnchor
     * computes.
     */
    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out); out.putString("screen", screen); out.putString("query", query);
        out.putString("group", group); out.putBoolean("favorites", favoritesOnly);
        if (screen.equals("catalog")) out.putInt("catalog_position", catalogVisibleAnchor());
    }
    /** Shows or hides a field (or the wrapper view kept in its tag), optionally clearing it when hidden. */
    void showField(EditText edit,boolean show,boolean clear){ Object wrap=edit.getTag(); if(wrap instanceof View)((View)wrap).setVisibility(show?View.VISIBLE:View.GONE); else edit.setVisibility(show?View.VISIBLE:View.GONE); if(!show&&clear)edit.setText(""); }
    /**
     * Adds a labelled spinner of values whose first entry means "all". An empty or unknown
     * selection selects position 0.
     */
    Spinner filterSpinner(LinearLayout panel,String label,List<String> values,String selected){
        panel.addView(text(label,12)); Spinner spinner=new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,values));
        spinner.setSelection(selected.isEmpty()?0:Math.max(0,values.indexOf(selected)));
        panel.addView(spinner,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(48))); return spinner;
    }
    /**
     * Long-press options for an item. Labels and action codes are kept in parallel lists, so the
     * offered entries depend on kind. Favorite and watchlist toggle by trying to add, then
     * removing. Moving a channel swaps it with its neighbour in the visible order on catalogCpu,
     * stores the whole order as JSON ids, and switches to source order.
     */
    void itemOptions(Core.Item item) {
        String key = app.key(item);
        List<String> labels = new ArrayList<>(), actions = new ArrayList<>();
        labels.add(x(favorites.contains(key)?"إزالة من المفضلة":"إضافة للمفضلة",favorites.contains(key)?"Remove from favorites":"Add to favorites")); actions.add("favorite");
        if (!item.kind.equals("live")) { labels.add(x(watchlist.contains(key)?"إزالة من أريد مشاهدته":"أريد مشاهدته لاحقًا",watchlist.contains(key)?"Remove from watchlist":"Add to watchlist")); actions.add("watchlist"); }
        if(item.kind.equals("movie")||item.kind.equals("episode")){labels.add(x("تحميل للمشاهدة دون إنترنت","Download to watch offline"));actions.add("download");}
        labels.add(x("إخفاء العنصر","Hide item")); actions.add("hide");
        labels.add(x("معلومات المحتوى","Content details")); actions.add("details");
        if (item.kind.equals("live")) { labels.add(x("دليل البرامج","Program guide")); actions.add("epg"); labels.add(x("تحريك القناة لأعلى","Move channel up")); actions.add("up"); labels.add(x("تحريك القناة لأسفل","Move channel down")); actions.add("down"); }
        new Ui.DialogBuilder(this).setTitle(item.name).setItems(labels.toArray(new String[0]), (dialog, index) -> {
            String action = actions.get(index);
            if (action.equals("favorite")) { if (!favorites.add(key)) favorites.remove(key); prefs.edit().putStringSet(profileKey("favorites"), new HashSet<>(favorites)).apply(); }
            else if (action.equals("watchlist")) { if (!watchlist.add(key)) watchlist.remove(key); prefs.edit().putStringSet(profileKey("watchlist"), new HashSet<>(watchlist)).apply(); }
            else if (action.equals("hide")) { hiddenItems.add(key); prefs.edit().putStringSet(profileKey("hidden_items"), new HashSet<>(hiddenItems)).apply(); }
            else if(action.equals("download")) OfflineDownloads.enqueue(this,item);
            else if(action.equals("details")) showDetails(item);
            else if (action.equals("epg")) showEpg(item);
            else {
                String scope=app.scope,expectedProfile=profile; ChannelPrefs.Snapshot prefsView=ChannelPrefs.snapshot(this,app);List<Core.Item> cachedLive=app.cache.getOrDefault("live",app.items);String orderKey=profileKey("channel_order_")+Core.hash(scope).substring(0,12);
                catalogCpu.execute(()->{
                    // A channel not found, or already at the top or bottom, is left where it is.
                    List<Core.Item> visible=ChannelPrefs.visible(prefsView,cachedLive);int position=-1;for(int i=0;i<visible.size();i++)if(visible.get(i).id.equals(item.id)){position=i;break;}int target=position+(action.equals("up")?-1:1);
                    if(position<0||target<0||target>=visible.size())return;Collections.swap(visible,position,target);JSONArray order=new JSONArray();for(Core.Item channel:visible)order.put(channel.id);
                    prefs.edit().putString(orderKey,order.toString()).apply();runOnUiThread(()->{if(scope.equals(app.scope)&&expectedProfile.equals(profile)){sortMode=3;render();}});
                });
                // Returns without the render below; the posted callback renders once the new order
                // is saved.
                return;
            }
            render();
        }).setNegativeButton(t("close"), null).show();
    }
    /**
     * Starts speech recognition in the UI language; the result returns with request code 130.
     * Devices without a recognizer get a message instead.
     */
    void voiceSearch(){try{Intent speech=new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);speech.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);speech.putExtra(RecognizerIntent.EXTRA_LANGUAGE,Lang.code);speech.putExtra(RecognizerIntent.EXTRA_PROMPT,x("قل اسم المحتوى أو وصفًا من معلوماته","Say a title or a description from its metadata"));startActivityForResult(speech,130);}catch(ActivityNotFoundException error){message(x("خدمة التعرف الصوتي غير متاحة على هذا الجهاز؛ يمكنك كتابة البحث.","Voice recognition is unavailable on this device; type your search instead."));}}
    /**
     * Applies a search phrase. When the phrase asks for another kind, except for "stalker"
     * accounts, that catalog opens with the query and the search field is filled. Otherwise the
     * query is set, the catalog is shown if needed, and it re-renders.
     */
    void applySearch(String value){String requestedKind=SmartLibrary.requestedKind(value);
        if(!requestedKind.isEmpty()&&!requestedKind.equals(app.kind)&&app.account!=null&&!"stalker".equals(app.account.mode)){query=value;recentOnly=false;recommendOnly=false;openCatalog(requestedKind,false);query=value;if(search!=null)search.setText(value);return;}
        query=value;if(!screen.equals("catalog")){screen="catalog";rebuild();}else{if(search!=null)search.setText(value);}render();}
    /** Records the catalog's item keys and marks keys not seen in the previous snapshot as newly added. */
    void catalogSnapshot(String kind,List<Core.Item> items){String scope=app.scope, key="catalog_seen_"+Core.hash(scope+"|"+kind).substring(0,20);
        // Lists above 20,000 items are skipped. A snapshot still in the main preferences is moved
        // to the "catalog_seen" store. The first snapshot marks nothing as new; for example,
        // previous {a, b} and current {a, b, c} add c.
        if(items.size()>20_000)return; catalogCpu.execute(()->{SharedPreferences state=getSharedPreferences("catalog_seen",MODE_PRIVATE);boolean hadSnapshot=state.contains(key);Set<String> previous;if(!hadSnapshot&&prefs.contains(key)){previous=new HashSet<>(prefs.getStringSet(key,Collections.emptySet()));prefs.edit().remove(key).apply();hadSnapshot=true;}else previous=new HashSet<>(state.getStringSet(key,Collections.emptySet()));
        Set<String> current=new HashSet<>(),added=new HashSet<>();int analyzed=0;for(Core.Item value:items){CatalogWorker.check(analyzed++);current.add(Core.itemKey(scope,value));}
        if(hadSnapshot)for(String id:current)if(!previous.contains(id))added.add(id);state.edit().putStringSet(key,current).apply();runOnUiThread(()->{if(!isDestroyed()&&scope.equals(app.scope)){newlyAdded.addAll(added);if(recentOnly)render();}});});}

    /**
     * Refreshes the live list, or the whole playlist, in the background when the hours setting is
     * above 0 and that many hours have passed; for example, 6 means 21,600,000 ms. The timestamp
     * is written before fetching, so a failure is not retried every minute, and errors are
     * ignored. Results apply only to the same account and scope.
     */
    void periodicCatalogRefresh() {
        int every = prefs.getInt("catalog_refresh_hours", 0); if (every <= 0 || busy || app.account == null || System.currentTimeMillis() - prefs.getLong("catalog_checked_at", 0L) < every * 3600000L) return; prefs.edit().putLong("catalog_checked_at", System.currentTimeMillis()).apply();
        Core.Account a = app.account; String scope = app.scope; boolean m3u = a.mode.equals("m3u") || a.mode.equals("m3u-file");
        app.io.execute(() -> { try { List<Core.Item> fresh = m3u ? Core.m3u(a, getApplicationContext()) : Core.catalog(a, "live"); Map<String, List<Core.Item>> parts = m3u ? partitionCatalog(fresh) : null; runOnUiThread(() -> { if (!isDestroyed() && app.account == a && scope.equals(app.scope)) { if (m3u) { app.cache.put("all_m3u", fresh); app.cache.putAll(parts); } else app.cache.put("live", fresh); catalogSnapshot("live", m3u ? parts.get("live") : fresh); if (m3u || app.kind.equals("live")) { app.items = m3u ? parts.getOrDefault(app.kind, Collections.emptyList()) : fresh; if (screen.equals("catalog")) render(); else releaseCatalogSelection(); } } }); } catch (Exception ignored) {} });
    }

    /**
     * Signs in, first asking for the subscription's lock PIN when it has one that was not entered
     * this session.
     */
    void login(Core.Account a, boolean shouldRemember) {
        String key = Vault.keyOf(a);
        if (prefs.contains("account_lock_hash_" + key) && !unlockedAccounts.contains(key)) unlockAccount(a, () -> loginUnchecked(a, shouldRemember));
        else loginUnchecked(a, shouldRemember);
    }

    /**
     * Runs callback right away for unlocked or unlocked-before subscriptions. Otherwise it asks
     * for the PIN, compares the salted hash, and remembers the key on success.
     */
    void unlockAccount(Core.Account a, Runnable callback) {
        String key = Vault.keyOf(a); if (!prefs.contains("account_lock_hash_" + key) || unlockedAccounts.contains(key)) { callback.run(); return; }
        EditText pin = new EditText(this); pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD); pin.setHint(x("رمز قفل هذا الاشتراك", "This subscription's PIN"));
        AlertDialog d = new Ui.DialogBuilder(this).setTitle(x("اشتراك مقفل", "Locked subscription")).setView(pin).setPositiveButton(x("فتح", "Unlock"), null).setNegativeButton(t("cancel"), null).create();
        d.setOnShowListener(di -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> { if (Core.hash(prefs.getString("account_lock_salt_" + key, "") + ":" + pin.getText()).equals(prefs.getString("account_lock_hash_" + key, ""))) { unlockedAccounts.add(key); d.dismiss(); callback.run(); } else { pin.setError(x("الرمز غير صحيح", "Incorrect PIN")); pin.setText(""); } })); d.show();
    }

    /**
     * Toggles a subscription lock. Removing one needs the current PIN; setting one stores a new
     * salted hash of 4–8 digits and marks it unlocked for this session.
     */
    void accountLock(Core.Account a) {
        String key = Vault.keyOf(a);
        if (prefs.contains("account_lock_hash_" + key)) {
            unlockAccount(a, () -> { prefs.edit().remove("account_lock_hash_" + key).remove("account_lock_salt_" + key).apply(); Toast.makeText(this, x("تم إلغاء قفل الاشتراك", "Subscription unlocked"), Toast.LENGTH_SHORT).show(); });
            return;
        }
        LinearLayout form = column(); EditText pin = input(form, x("رمز PIN من 4 إلى 8 أرقام", "PIN, 4–8 digits"), true); pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        AlertDialog d = new Ui.DialogBuilder(this).setTitle(x("قفل هذا الاشتراك", "Lock this subscription")).setView(form).setPositiveButton(t("save"), null).setNegativeButton(t("cancel"), null).create();
        d.setOnShowListener(di -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { String p = pin.getText().toString(); if (!p.matches("\\d{4,8}")) { pin.setError(x("استخدم 4 إلى 8 أرقام", "Use 4–8 digits")); return; } byte[] b = new byte[16]; new SecureRandom().nextBytes(b); String salt = Base64.encodeToString(b, Base64.NO_WRAP); prefs.edit().putString("account_lock_salt_" + key, salt).putString("account_lock_hash_" + key, Core.hash(salt + ":" + p)).apply(); unlockedAccounts.add(key); d.dismiss(); Toast.makeText(this, x("تم قفل الاشتراك؛ يطلب الرمز عند فتحه مجددًا", "Subscription locked; the PIN is required when opened again"), Toast.LENGTH_LONG).show(); })); d.show();
    }

    /**
     * Runs the action chosen in settings; unknown or null names are ignored.
     */
    void settingsAction(String action) { if (action == null) return; switch (action) { case "profiles" -> manageProfiles(); case "setup" -> setupWizard(); case "demo" -> demoMode(); case "account" -> myAccount(); case "accounts" -> manageAccounts(); case "backup" -> backupDialog(true); case "restore" -> backupDialog(false); case "pin" -> setPin(); case "language" -> languages(); case "colors" -> colors(); case "parental" -> parentalSettings(); case "hidden" -> manageHidden(); case "diagnostics" -> diagnostics(); case "troubleshoot" -> troubleshoot(); case "pair" -> scanQr(); case "support" -> SupportFeedback.show(this); case "help" -> help(); case "logout" -> logout(); case "clear_data" -> clearData(); } }

    /**
     * Ends the session: stops warm-up, clears the details cache, cancels all work and empties
     * every session list and login field. signed_out stops continueStartup from signing back in
     * automatically.
     */
    void logout() { app.catalogWarmup.stop(); TitleDetails.clearCache(); cancelOperation(); cancelCatalogLoad(); releaseCatalogSelection(); newlyAdded.clear(); app.account = null; app.items = new ArrayList<>(); app.cache.clear(); app.catalogPreviews.clear(); app.playing = null; app.playlist = Collections.emptyList(); app.scope = ""; loginPass = ""; loginUser = ""; loginServer = ""; loginMac = ""; loginPlaylist = ""; loginRemember = false; selectedMode = "provider"; unlockedAccounts.clear(); startupApplied = false; prefs.edit().putBoolean("signed_out", true).apply(); screen = "login"; rebuild(); }

    /**
     * After confirmation, deletes downloads, history, the listed preference stores and images, and
     * clears the vault and catalog cache on app.io, then signs out.
     */
    void clearData() { new Ui.DialogBuilder(this).setTitle(x("حذف البيانات المحلية؟", "Delete local data?")).setMessage(x("ستُحذف الاشتراكات المحفوظة والمفضلة والملفات وسجل المشاهدة والإعدادات من هذا الجهاز. لن تتغير بيانات مزود الاشتراك.", "Saved subscriptions, favorites, profiles, watch history and settings will be removed from this device. Your provider account is not changed.")).setPositiveButton(x("حذف البيانات", "Delete data"), (d, w) -> { cancelOperation(); cancelCatalogLoad(); OfflineDownloads.removeAll(this); app.io.execute(() -> { Vault.clear(getApplicationContext()); CatalogCache.clear(getApplicationContext()); }); RecentStore.clearAll(this); for (String name : new String[] {"preferences", "player", "updates", "announcements", "device_pairing", "catalog_seen", "catalog_timings"}) getSharedPreferences(name, MODE_PRIVATE).edit().clear().apply(); Images.clear(); profile = "Default"; loadProfileData(); Ui.init(this); logout(); }).setNegativeButton(t("cancel"), null).show(); }

    /**
     * Picks advice by searching the lower-cased last_error. Auth codes are checked first, then
     * timeouts, then codecs, with general advice as fallback; for example, "IOException: timeout"
     * gets the timeout advice.
     */
    void troubleshoot() { String err = prefs.getString("last_error", "").toLowerCase(Locale.ROOT); String ar, en; if (err.contains("401") || err.contains("403") || err.contains("auth")) { ar = "المصدر رفض بيانات الدخول أو صلاحية الاشتراك. راجع الاسم وكلمة المرور وحالة الاشتراك وحد الجلسات عند المزود."; en = "The source rejected credentials or access. Check username, password, expiry and the provider's connection limit."; } else if (err.contains("timeout") || err.contains("timed")) { ar = "انتهت مهلة المصدر. اختبر اتصال الشبكة، ثم جرّب قناة أخرى لتحديد هل المشكلة عامة أم من قناة واحدة."; en = "The source timed out. Check the network and try another channel to distinguish a network issue from a source issue."; } else if (err.contains("codec") || err.contains("decoder")) { ar = "قد لا يدعم الجهاز صيغة الفيديو أو الصوت. جرّب فك الترميز التلقائي أو البرمجي المتاح أو مشغلًا خارجيًا."; en = "The device may not support the video or audio codec. Try automatic or available software decoding, or an external player."; } else { ar = "ابدأ بفحص اتصال الاشتراك، ثم جرّب قناة أخرى. إذا تأثرت قناة واحدة فالغالب أن المصدر هو السبب؛ إذا تأثرت كل القنوات اختبر الشبكة وحد جلسات الاشتراك. هذا مساعد محلي يعتمد على سجل الخطأ ولا يقيس خادم المزود داخليًا."; en = "Start with the subscription connection check, then another channel. A single failing channel usually points to the source; all channels suggest network or connection-limit checks. This local helper reads the error log and cannot inspect the provider server."; } String message = x(ar, en); new Ui.DialogBuilder(this).setTitle(x("مساعد الأعطال المحلي", "Local troubleshooting assistant")).setMessage(message).setPositiveButton(x("فحص الاتصال", "Test connection"), (d, w) -> diagnostics()).setNegativeButton(t("close"), null).show(); }

    /**
     * Three-step wizard: language, display tips, then ways to add a subscription. Setup counts as
     * complete after the second step or when "Later" is chosen.
     */
    void setupWizard() { int[] selected = {Arrays.asList(Lang.codes).indexOf(Lang.code)}; new Ui.DialogBuilder(this).setTitle(x("مرحبًا بك في ", "Welcome to ") + "نوفا TV").setSingleChoiceItems(Lang.names, Math.max(0, selected[0]), (d, w) -> selected[0] = w).setPositiveButton(x("التالي", "Next"), (d, w) -> { prefs.edit().putString("language", Lang.codes[Math.max(0, selected[0])]).apply(); Lang.init(this); new Ui.DialogBuilder(this).setTitle(x("العرض والتنقل", "Display and navigation")).setMessage(x("استخدم الأسهم وOK في التلفزيون، أو اللمس على الجوال. يمكن تغيير حجم النص وحركة الخلفية من الإعدادات.", "Use arrows and OK on TV, or touch on mobile. Text size and background motion are available in Settings.")).setPositiveButton(x("متابعة", "Continue"), (nd, nw) -> { prefs.edit().putBoolean("setup_complete", true).apply(); new Ui.DialogBuilder(this).setTitle(x("أضف اشتراكك", "Add your subscription")).setMessage(x("نوفا: الاسم وكلمة المرور فقط. Xtream: رابط السيرفر والاسم وكلمة المرور. M3U: رابط أو ملف. Stalker: رابط البوابة وMAC المسجل عند المزود. أو امسح QR المعروض بالجوال لإدخال البيانات هناك.", "Nova: username and password. Xtream: server, username and password. M3U: URL or file. Stalker: portal and provider-registered MAC. Or scan the displayed QR with your phone to enter details there.")).setPositiveButton(x("إضافة عبر QR", "Add using QR"), (q, w2) -> scanQr()).setNeutralButton(x("تجربة الواجهة", "Try the interface"), (q, w2) -> demoMode()).setNegativeButton(x("إدخال يدوي", "Enter manually"), (q, w2) -> { if (app.account == null) { screen = "login"; rebuild(); } }).show(); }).setNegativeButton(t("cancel"), null).show(); }).setNegativeButton(x("لاحقًا", "Later"), (d, w) -> prefs.edit().putBoolean("setup_complete", true).apply()).show(); }

    /**
     * Demo mode signs out first, after confirmation, when a subscription is active.
     */
    void demoMode() { if (app.account != null) { new Ui.DialogBuilder(this).setTitle(x("فتح الوضع التجريبي؟", "Open demo mode?")).setMessage(x("سيتم الخروج من جلسة المشاهدة الحالية؛ تبقى الاشتراكات محفوظة.", "The current playback session will close; saved subscriptions remain.")).setPositiveButton(x("متابعة", "Continue"), (d, w) -> { logout(); startDemo(); }).setNegativeButton(t("cancel"), null).show(); } else startDemo(); }


    /**
     * Sets up a session with no account: scope "demo" and a single bundled offline clip as the
     * movie catalog and playlist.
     */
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
        // "last_section" stands for whichever kind openCatalog opened last.
        if ("last_section".equals(value)) value = prefs.getString("last_section", "home");
        if ("last_channel".equals(value)) openLastChannel();
        else if (Arrays.asList("live", "movie", "series").contains(value)) {
            // A "stalker" account opens only the live start screen.
            if (app.account == null || !"stalker".equals(app.account.mode) || "live".equals(value)) openCatalog(value, false);
        }
    }

    /**
     * Plays the channel the player last stored, if it belongs to the current scope and profile and
     * is found among the live items. Missing scope or profile default to the current ones, so a
     * missing id fails at the search instead.
     */
    void openLastChannel() {
        String id = getSharedPreferences("player", MODE_PRIVATE).getString("current_channel_id", "");
        String storedScope = getSharedPreferences("player", MODE_PRIVATE).getString("current_channel_scope", app.scope);
        String storedProfile = getSharedPreferences("player", MODE_PRIVATE).getString("current_channel_profile", profile);
        if (!storedScope.equals(app.scope) || !storedProfile.equals(profile)) {
            message(x("آخر قناة كانت من اشتراك آخر؛ بدّل إلى ذلك الاشتراك أولًا.",
                    "The last channel belongs to another subscription; switch to that subscription first."));
            return;
        }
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

    /**
     * Movies and series go to their details screen; everything else resolves straight to playback.
     */
    void openSelection(Core.Item item) {
        if (item.kind.equals("movie") || item.kind.equals("series")) {
            hideKeyboard();
            TitleDetailsActivity.open(this, item);
        }
        else openResolved(item);
    }

    /**
     * Groups episodes into seasons by group, or "Episodes" when the group is null, in first-seen
     * order. A season opens its episode list. Choosing an episode sets the whole series as the
     * playlist, and the back button returns to the season list.
     */
    void chooseSeason(Core.Item show, List<Core.Item> episodes) {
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


    /**
     * Handles remote-control commands while unlocked. Arrow and OK commands are sent as key down
     * and up events through dispatchKeyEvent, so the TV focus handling applies to them.
     */
    public void handleRemote(String action, String value) {
        if (appLocked || action == null) return;
        switch (action) {
            case "back": onBackPressed(); break;
            case "home": screen = app.account == null && app.items.isEmpty() ? "login" : "home"; rebuild(); break;
            case "ok": case "up": case "down": case "left": case "right": {
                int key = action.equals("up") ? KeyEvent.KEYCODE_DPAD_UP
                        : action.equals("down") ? KeyEvent.KEYCODE_DPAD_DOWN
                        : action.equals("left") ? KeyEvent.KEYCODE_DPAD_LEFT
                        : action.equals("right") ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_CENTER;
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
                break;
            }
            case "search": applySearch(value == null ? "" : value); break;
        }
    }

    /**
     * Resumes a recent entry by finding the vault account of its scope in the background. Demo
     * entries need no account, and a missing account for any other scope is reported. Switching
     * scope clears the cached lists, and the player opens behind the subscription's lock check.
     */
    void playRecent(RecentStore.Entry entry) {
        Core.Account[] account = new Core.Account[]{null};
        String activeProfile = profile;
        background(() -> { for (Core.Account candidate : Vault.list(getApplicationContext()))
            if (Vault.keyOf(candidate).equals(entry.scope)) { account[0] = candidate; break; } },
                () -> {
            if (!activeProfile.equals(profile) || appLocked) return;
            Core.Account selected = account[0];
            if (selected == null && !entry.scope.equals("demo")) {
                message(x("اشتراك هذا المحتوى غير موجود؛ أضفه أو استعد النسخة الاحتياطية أولًا.",
                        "This content's subscription is missing; add it or restore a backup first."));
                return;
            }
            Runnable open = () -> {
                if (!app.scope.equals(entry.scope)) {
                    app.cache.clear(); app.catalogPreviews.clear(); app.items = Collections.emptyList();
                    catalogResult = null;
                }
                app.scope = entry.scope; app.account = selected;
                if (selected != null) app.io.execute(() -> { try { Vault.activate(getApplicationContext(), selected); } catch (Exception ignored) { } });
                app.playing = entry.item; app.playlist = new ArrayList<>(Collections.singletonList(entry.item));
                Glitch.leave(this, () -> { startActivity(new Intent(this, PlayerActivity.class)); overridePendingTransition(0, 0); });
            };
            if (selected != null) unlockAccount(selected, open); else open.run();
        });
    }
    /**
     * Right-to-left grid that holds the TV login fields.
     */
    class TvLoginFields extends GridLayout {
        TvLoginFields() { super(MainActivity.this); setLayoutDirection(View.LAYOUT_DIRECTION_RTL); setAlignmentMode(ALIGN_BOUNDS); }

        /** Lays the visible fields out in up to three columns; hidden fields take no space. */
        void reflow() {
            int visible = 0;
            for (int i = 0; i < getChildCount(); i++) if (getChildAt(i).getVisibility() != GONE) visible++;
            int columns = Math.min(3, Math.max(1, visible));
            // The counts are cleared first and set again only after every child has its new
            // position.
            setColumnCount(GridLayout.UNDEFINED);
            setRowCount(GridLayout.UNDEFINED);
            int seen = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                boolean shown = child.getVisibility() != GONE;
                // Hidden children all sit at cell 0, 0 with height 0 and weight 0, so they take no
                // space.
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
            // For example, 4 visible fields give 3 columns and (4 + 2) / 3 = 2 rows, with the
            // fourth field in row 1, column 0.
            setRowCount(Math.max(1, (visible + columns - 1) / columns));
            requestLayout();
        }
    }

    /**
     * Action strip that returns to its start edge, the right end in RTL, when first laid out or
     * when its size changes. It does so only if the user had not scrolled away.
     */
    class HomeActionsStrip extends HorizontalScrollView {
        private boolean first = true;
        private int previousWidth, previousContent, previousStart;

        HomeActionsStrip() { super(MainActivity.this); }

        /** Scroll position at which the strip shows its start: the far right in RTL, else 0. */
        private int startPosition() {
            return Lang.rtl() && getChildCount() > 0
                    ? Math.max(0, getChildAt(0).getWidth() - getWidth() + getPaddingLeft() + getPaddingRight()) : 0;
        }

        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Whether the strip sat at its start is read before super.onLayout, which can change
            // the scroll.
            boolean atStart = first || getScrollX() == previousStart; super.onLayout(changed, left, top, right, bottom);
            int content = getChildCount() > 0 ? getChildAt(0).getWidth() : 0;
            if (atStart && (first || previousWidth != getWidth() || previousContent != content)) {
                // The scroll is posted, and skipped if the user scrolled between layout and the
                // posted run.
                int startAt = getScrollX(); post(() -> { if (isAttachedToWindow() && getScrollX() == startAt) scrollTo(startPosition(), 0); });
            }
            first = false; previousWidth = getWidth(); previousContent = content; previousStart = startPosition();
        }
    }

    /**
     * Grid adapter over shown. Paged catalogs list only the current page, mapped to global
     * indexes. Live items become rows, and other items become cards whose views are reused through
     * a Holder tag.
     */
    class CardAdapter extends BaseAdapter {
        @Override public int getCount() {
            return catalogPaged() ? CatalogPages.count(catalogPage, shown.size(), catalogPageSize) : shown.size();
        }

        @Override public Object getItem(int position) {
            int global = catalogGlobalPosition(position);
            return global >= 0 && global < shown.size() ? shown.get(global) : null;
        }

        @Override public long getItemId(int position) {
            // The id is the global index, so it stays stable across pages.
            return catalogGlobalPosition(position);
        }

        @Override public View getView(int position, View reusable, ViewGroup parent) {
            int global = catalogGlobalPosition(position);
            Core.Item item = (Core.Item) getItem(position);
            // Positions outside the list get an empty view instead of a card.
            if (item == null) return new View(MainActivity.this);
            if ("live".equals(item.kind)) return liveRow(item, global);
            LinearLayout card; Holder holder;
            if (reusable instanceof LinearLayout && reusable.getTag() instanceof Holder) {
                card = (LinearLayout) reusable; holder = (Holder) card.getTag();
            } else {
                card = column(); card.setBackground(Ui.card(MainActivity.this)); card.setPadding(dp(catalogPaged() ? 4 : 7), dp(catalogPaged() ? 4 : 7), dp(catalogPaged() ? 4 : 7), dp(catalogPaged() ? 4 : 7));
                card.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                holder = new Holder();
                holder.image = new ImageView(MainActivity.this); holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                card.addView(holder.image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
                holder.title = text("", catalogPaged() ? 11 : 13); holder.title.setTypeface(Ui.font(MainActivity.this));
                holder.title.setMaxLines(2); holder.title.setEllipsize(TextUtils.TruncateAt.END);
                holder.title.setPadding(0, dp(catalogPaged() ? 2 : 5), 0, 0); card.addView(holder.title);
                holder.group = text("", catalogPaged() ? 9 : 10); holder.group.setTextColor(Ui.muted);
                holder.group.setSingleLine(); holder.group.setEllipsize(TextUtils.TruncateAt.END); card.addView(holder.group);
                card.setTag(holder);
            }
            int cardHeight = catalogPaged() ? Math.max(1, catalogRowHeight) : dp(wide ? 200 : 235);
            card.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cardHeight));
            holder.image.setVisibility(ImageView.VISIBLE);
            // Favorites are matched with the key the worker computed for the item when a result
            // exists, otherwise with app.key.
            holder.title.setText((favorites.contains(catalogResult != null ? catalogResult.keys.get(item) : app.key(item))
                    ? "♥ " : "") + item.name);
            holder.group.setText(item.group);
            Images.load(holder.image, item.logo, item.kind);
            card.setContentDescription(item.name);
            return card;
        }
    }

    /**
     * Views of one catalog card, kept in the card's tag for reuse.
     */
    class Holder { ImageView image; TextView title, group; }
}
