package com.ralrevio.player;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class MainActivity extends Activity {

    App app; LinearLayout root; GridView grid;
    EditText search; SharedPreferences prefs; boolean tv;
    String profile = "Default";
    Set<String> favorites, watchlist, hiddenItems;
    boolean favoritesOnly = false; int sortMode = 3;
    String screen = "login", group = "", query = "";
    boolean recentOnly=false, recommendOnly=false;
    final Set<String> newlyAdded = new HashSet<>();
    boolean appLocked=false;
    /** Visible catalog position kept across layout rebuilds. */
    int scrollPosition=0;
    Handler announcementHandler = new Handler();
    /** Every minute, while idle, checks announcements and refreshes the catalog. */
    final Runnable announcementPoll = new Runnable() {
        @Override public void run() {
            if (!busy) { Announcements.check(MainActivity.this); periodicCatalogRefresh(); }
            // The poll always reschedules, even while busy, so it only skips work and never stops.
            announcementHandler.postDelayed(this, 60_000L);
        }
    };
    /** Single background thread for catalog work. */
    final ThreadPoolExecutor catalogCpu = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(), runnable -> { Thread thread = new Thread(runnable, "player-catalog"); thread.setPriority(4); return thread; });
    final CatalogWorker catalogWorker = new CatalogWorker();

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
        // topics and answers are matched by index and must keep the same length and order.
        new Ui.DialogBuilder(this).setTitle(t("help")).setItems(topics, (dialog, index) -> message(answers[index]))
                .setNegativeButton(t("close"), null).show();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        stashLogin();
        // The visible position is captured before the rebuild so the catalog can return to it
        // after rotation.
        if (screen.equals("catalog") && grid != null) scrollPosition = catalogVisibleAnchor();
        hideKeyboard();
        super.onConfigurationChanged(newConfig);
        /* Rebuild the layout for the new configuration. */
        rebuild();
    }
    @Override public void onBackPressed() {
        cancelOperation(); cancelRender(); cancelCatalogLoad();
        // Back leaves the catalog, or a login screen reached while already signed in or holding
        // items, for home. Otherwise the activity's default back applies.
        if (screen.equals("catalog") || (screen.equals("login") && (app.account != null || !app.items.isEmpty()))) {
            screen = "home"; rebuild();
        } else super.onBackPressed();
    }
    @Override protected void onDestroy() {
        cancelOperation(); cancelRender(); cancelCatalogLoad();
        // shutdownNow drops queued catalog tasks and interrupts the running one. The worker is
        // then cleared on its own thread, off the main thread.
        catalogCpu.shutdownNow();
        new Thread(catalogWorker::clear, "catalog-release").start();
        Glitch.cancel(this);
        super.onDestroy();
    }
    @Override protected void onPause() {
        announcementHandler.removeCallbacks(announcementPoll);
        IdleScreensaver.detach(this);
        super.onPause();
    }
    @Override protected void onResume() {
        super.onResume();
        Ui.init(this);
        IdleScreensaver.attach(this);
        profile = prefs.getString("active_profile", "Default"); loadProfileData();
        // Any pending poll is removed before posting, so repeated resumes keep a single scheduled
        // poll.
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

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.getBooleanExtra("open_downloads", false)) {
            // Opening downloads with a PIN set and still locked asks for the PIN, unless the lock
            // prompt is already up.
            if (!prefs.getString("pin_hash", "").isEmpty() && !app.pinUnlocked) { if (!appLocked) requirePin(); }
            else if (!appLocked) continueStartup();
            return;
        }
        if (intent.getBooleanExtra("check_updates", false)) Updates.check(this, true);
        if (intent.getBooleanExtra("show_announcements", false)) Announcements.showLatest(this, true);
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out); out.putString("screen", screen); out.putString("query", query);
        out.putString("group", group); out.putBoolean("favorites", favoritesOnly);
        // The catalog position is saved only on the catalog screen, where the grid exists.
        if (screen.equals("catalog")) out.putInt("catalog_position", catalogVisibleAnchor());
    }
    /** Shows or hides a field (or the wrapper view kept in its tag), optionally clearing it when hidden. */
    void showField(EditText edit,boolean show,boolean clear){ Object wrap=edit.getTag(); if(wrap instanceof View)((View)wrap).setVisibility(show?View.VISIBLE:View.GONE); else edit.setVisibility(show?View.VISIBLE:View.GONE); if(!show&&clear)edit.setText(""); }
    Spinner filterSpinner(LinearLayout panel,String label,List<String> values,String selected){
        panel.addView(text(label,12)); Spinner spinner=new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,values));
        // An unknown selected value gives indexOf -1, which falls back to the first entry.
        spinner.setSelection(selected.isEmpty()?0:Math.max(0,values.indexOf(selected)));
        panel.addView(spinner,new LinearLayout.LayoutParams(-1,dp(48))); return spinner;
    }
    void itemOptions(Core.Item item) {
        String key = app.key(item);
        // labels and actions are parallel lists: the chosen index picks from both, so every label
        // needs exactly one action.
        List<String> labels = new ArrayList<>(), actions = new ArrayList<>();
        labels.add(x(favorites.contains(key)?"إزالة من المفضلة":"إضافة للمفضلة",favorites.contains(key)?"Remove from favorites":"Add to favorites")); actions.add("favorite");
        if (!item.kind.equals("live")) { labels.add(x(watchlist.contains(key)?"إزالة من أريد مشاهدته":"أريد مشاهدته لاحقًا",watchlist.contains(key)?"Remove from watchlist":"Add to watchlist")); actions.add("watchlist"); }
        if(item.kind.equals("movie")||item.kind.equals("episode")){labels.add(x("تحميل للمشاهدة دون إنترنت","Download to watch offline"));actions.add("download");}
        labels.add(x("إخفاء العنصر","Hide item")); actions.add("hide");
        labels.add(x("معلومات المحتوى","Content details")); actions.add("details");
        if (item.kind.equals("live")) { labels.add(x("دليل البرامج","Program guide")); actions.add("epg"); labels.add(x("تحريك القناة لأعلى","Move channel up")); actions.add("up"); labels.add(x("تحريك القناة لأسفل","Move channel down")); actions.add("down"); }
        new Ui.DialogBuilder(this).setTitle(item.name).setItems(labels.toArray(new String[0]), (dialog, index) -> {
            String action = actions.get(index);
            // Set.add returns false when the key is already present, so one action toggles both
            // ways. A copy is stored so later edits to the live set are kept apart from the set
            // handed to SharedPreferences.
            if (action.equals("favorite")) { if (!favorites.add(key)) favorites.remove(key); prefs.edit().putStringSet(profileKey("favorites"), new HashSet<>(favorites)).apply(); }
            else if (action.equals("watchlist")) { if (!watchlist.add(key)) watchlist.remove(key); prefs.edit().putStringSet(profileKey("watchlist"), new HashSet<>(watchlist)).apply(); }
            else if (action.equals("hide")) { hiddenItems.add(key); prefs.edit().putStringSet(profileKey("hidden_items"), new HashSet<>(hiddenItems)).apply(); }
            else if(action.equals("download")) OfflineDownloads.enqueue(this,item);
            else if(action.equals("details")) showDetails(item);
            else if (action.equals("epg")) showEpg(item);
            else {
                // Scope, profile, channel prefs and the live list are captured on the UI thread,
                // so the background task works from the state at the moment of the tap.
                String scope=app.scope,expectedProfile=profile; ChannelPrefs.Snapshot prefsView=ChannelPrefs.snapshot(this,app);List<Core.Item> cachedLive=app.cache.getOrDefault("live",app.items);String orderKey=profileKey("channel_order_")+Core.hash(scope).substring(0,12);
                catalogCpu.execute(()->{
                    List<Core.Item> visible=ChannelPrefs.visible(prefsView,cachedLive);int position=-1;for(int i=0;i<visible.size();i++)if(visible.get(i).id.equals(item.id)){position=i;break;}int target=position+(action.equals("up")?-1:1);
                    // Moving the first channel up or the last one down leaves the order unchanged.
                    if(position<0||target<0||target>=visible.size())return;Collections.swap(visible,position,target);JSONArray order=new JSONArray();for(Core.Item channel:visible)order.put(channel.id);
                    // The list is re-rendered only if the user is still in the same scope and
                    // profile. sortMode is set back to 3, its initial value.
                    prefs.edit().putString(orderKey,order.toString()).apply();runOnUiThread(()->{if(scope.equals(app.scope)&&expectedProfile.equals(profile)){sortMode=3;render();}});
                });
                // Returns early because rendering happens after the background write, not through
                // the shared render() below.
                return;
            }
            render();
        }).setNegativeButton(t("close"), null).show();
    }
    void voiceSearch(){try{Intent speech=new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);speech.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);speech.putExtra(RecognizerIntent.EXTRA_LANGUAGE,Lang.code);speech.putExtra(RecognizerIntent.EXTRA_PROMPT,x("قل اسم المحتوى أو وصفًا من معلوماته","Say a title or a description from its metadata"));startActivityForResult(speech,130);}catch(ActivityNotFoundException error){message(x("خدمة التعرف الصوتي غير متاحة على هذا الجهاز؛ يمكنك كتابة البحث.","Voice recognition is unavailable on this device; type your search instead."));}}
    void applySearch(String value){String requestedKind=SmartLibrary.requestedKind(value);
        // A search that names another content kind switches catalogs, except for Stalker accounts.
        // query is assigned both before and after openCatalog so the search text is in place
        // during and after the switch.
        if(!requestedKind.isEmpty()&&!requestedKind.equals(app.kind)&&app.account!=null&&!"stalker".equals(app.account.mode)){query=value;recentOnly=false;recommendOnly=false;openCatalog(requestedKind,false);query=value;if(search!=null)search.setText(value);return;}
        query=value;if(!screen.equals("catalog")){screen="catalog";rebuild();}else{if(search!=null)search.setText(value);}render();}
    /** Records the catalog's item keys and marks keys not seen in the previous snapshot as newly added. */
    void catalogSnapshot(String kind,List<Core.Item> items){String scope=app.scope, key="catalog_seen_"+Core.hash(scope+"|"+kind).substring(0,20);
        // Catalogs over 20,000 items are not snapshotted. A snapshot found in the main prefs under
        // the same key is moved into the "catalog_seen" store and still counts as a previous
        // snapshot. With no previous snapshot, nothing is marked new, so a first visit never flags
        // the whole catalog.
        if(items.size()>20_000)return; catalogCpu.execute(()->{SharedPreferences state=getSharedPreferences("catalog_seen",MODE_PRIVATE);boolean hadSnapshot=state.contains(key);Set<String> previous;if(!hadSnapshot&&prefs.contains(key)){previous=new HashSet<>(prefs.getStringSet(key,Collections.emptySet()));prefs.edit().remove(key).apply();hadSnapshot=true;}else previous=new HashSet<>(state.getStringSet(key,Collections.emptySet()));
        Set<String> current=new HashSet<>(),added=new HashSet<>();int analyzed=0;for(Core.Item value:items){CatalogWorker.check(analyzed++);current.add(Core.itemKey(scope,value));}
        // The UI update is dropped if the activity is gone or the scope changed meanwhile. Only
        // the recent-only view depends on newlyAdded, so only it re-renders.
        if(hadSnapshot)for(String id:current)if(!previous.contains(id))added.add(id);state.edit().putStringSet(key,current).apply();runOnUiThread(()->{if(!isDestroyed()&&scope.equals(app.scope)){newlyAdded.addAll(added);if(recentOnly)render();}});});}
}
