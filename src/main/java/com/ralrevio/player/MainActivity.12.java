package com.ralrevio.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.text.InputType;
import android.util.Base64;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MainActivity extends Activity {

    App app;
    SharedPreferences prefs;
    String selectedMode = "provider", profile = "Default";
    boolean busy = false;
    String screen = "login";
    final Set<String> newlyAdded = new HashSet<>();
    final Set<String> unlockedAccounts = new HashSet<>();
    boolean startupApplied = false;
    String loginServer = "", loginUser = "", loginPass = "", loginMac = "", loginPlaylist = ""; boolean loginRemember = false;

    void periodicCatalogRefresh() {
        // The check timestamp is written before the fetch starts, so a failed or swallowed refresh
        // is not retried until the next interval passes. A value of 0 or less turns the refresh
        // off. The long multiplier keeps large hour counts from overflowing int; for example, 24
        // hours gives 86,400,000 ms.
        int every = prefs.getInt("catalog_refresh_hours", 0); if (every <= 0 || busy || app.account == null || System.currentTimeMillis() - prefs.getLong("catalog_checked_at", 0L) < every * 3600000L) return; prefs.edit().putLong("catalog_checked_at", System.currentTimeMillis()).apply();
        // Account and scope are captured here so the UI-thread callback can tell whether they
        // changed during the background fetch.
        Core.Account a = app.account; String scope = app.scope; boolean m3u = a.mode.equals("m3u") || a.mode.equals("m3u-file");
        // Results are dropped if the activity was destroyed, the account object was replaced, or
        // the scope changed while the fetch ran. M3U modes cache the full list and its partitions.
        // Other modes touch the shown items only while the "live" kind is selected.
        app.io.execute(() -> { try { List<Core.Item> fresh = m3u ? Core.m3u(a, getApplicationContext()) : Core.catalog(a, "live"); Map<String, List<Core.Item>> parts = m3u ? partitionCatalog(fresh) : null; runOnUiThread(() -> { if (!isDestroyed() && app.account == a && scope.equals(app.scope)) { if (m3u) { app.cache.put("all_m3u", fresh); app.cache.putAll(parts); } else app.cache.put("live", fresh); catalogSnapshot("live", m3u ? parts.get("live") : fresh); if (m3u || app.kind.equals("live")) { app.items = m3u ? parts.getOrDefault(app.kind, Collections.emptyList()) : fresh; if (screen.equals("catalog")) render(); else releaseCatalogSelection(); } } }); } catch (Exception ignored) {} });
    }

    void login(Core.Account a, boolean shouldRemember) {
        String key = Vault.keyOf(a);
        if (prefs.contains("account_lock_hash_" + key) && !unlockedAccounts.contains(key)) unlockAccount(a, () -> loginUnchecked(a, shouldRemember));
        else loginUnchecked(a, shouldRemember);
    }

    void unlockAccount(Core.Account a, Runnable callback) {
        // When there is no lock, or the account was already unlocked this session, the callback
        // runs at once with no dialog.
        String key = Vault.keyOf(a); if (!prefs.contains("account_lock_hash_" + key) || unlockedAccounts.contains(key)) { callback.run(); return; }
        EditText pin = new EditText(this); pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD); pin.setHint(x("رمز قفل هذا الاشتراك", "This subscription's PIN"));
        AlertDialog d = new Ui.DialogBuilder(this).setTitle(x("اشتراك مقفل", "Locked subscription")).setView(pin).setPositiveButton(x("فتح", "Unlock"), null).setNegativeButton(t("cancel"), null).create();
        // The click listener is set in onShow, replacing the default, so a wrong PIN keeps the
        // dialog open. The input is hashed as salt + ":" + PIN, the same way accountLock stores
        // it. A wrong PIN also clears the field.
        d.setOnShowListener(v -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> { if (Core.hash(prefs.getString("account_lock_salt_" + key, "") + ":" + pin.getText()).equals(prefs.getString("account_lock_hash_" + key, ""))) { unlockedAccounts.add(key); d.dismiss(); callback.run(); } else { pin.setError(x("الرمز غير صحيح", "Incorrect PIN")); pin.setText(""); } })); d.show();
    }

    void accountLock(Core.Account a) {
        String key = Vault.keyOf(a);
        if (prefs.contains("account_lock_hash_" + key)) {
            // Removing a lock needs the current PIN first. Salt and hash are removed together.
            unlockAccount(a, () -> { prefs.edit().remove("account_lock_hash_" + key).remove("account_lock_salt_" + key).apply(); Toast.makeText(this, x("تم إلغاء قفل الاشتراك", "Subscription unlocked"), Toast.LENGTH_SHORT).show(); });
            return;
        }
        LinearLayout v = column(); EditText pin = input(v, x("رمز PIN من 4 إلى 8 أرقام", "PIN, 4–8 digits"), true); pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        AlertDialog d = new Ui.DialogBuilder(this).setTitle(x("قفل هذا الاشتراك", "Lock this subscription")).setView(v).setPositiveButton(t("save"), null).setNegativeButton(t("cancel"), null).create();
        // Only 4 to 8 digits are accepted. Each lock gets fresh random 16-byte salt, stored as
        // Base64 without line breaks. The account is marked unlocked at once, so the current
        // session is not asked for the PIN it just set.
        d.setOnShowListener(di -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(y -> { String p = pin.getText().toString(); if (!p.matches("\\d{4,8}")) { pin.setError(x("استخدم 4 إلى 8 أرقام", "Use 4–8 digits")); return; } byte[] b = new byte[16]; new SecureRandom().nextBytes(b); String salt = Base64.encodeToString(b, Base64.NO_WRAP); prefs.edit().putString("account_lock_salt_" + key, salt).putString("account_lock_hash_" + key, Core.hash(salt + ":" + p)).apply(); unlockedAccounts.add(key); d.dismiss(); Toast.makeText(this, x("تم قفل الاشتراك؛ يطلب الرمز عند فتحه مجددًا", "Subscription locked; the PIN is required when opened again"), Toast.LENGTH_LONG).show(); })); d.show();
    }

    /**
     * A null or unknown action does nothing.
     */
    void settingsAction(String action) { if (action == null) return; switch (action) { case "profiles" -> manageProfiles(); case "setup" -> setupWizard(); case "demo" -> demoMode(); case "account" -> myAccount(); case "accounts" -> manageAccounts(); case "backup" -> backupDialog(true); case "restore" -> backupDialog(false); case "pin" -> setPin(); case "language" -> languages(); case "colors" -> colors(); case "parental" -> parentalSettings(); case "hidden" -> manageHidden(); case "diagnostics" -> diagnostics(); case "troubleshoot" -> troubleshoot(); case "pair" -> scanQr(); case "support" -> SupportFeedback.show(this); case "help" -> help(); case "logout" -> logout(); case "clear_data" -> clearData(); } }

    /**
     * Background work is stopped before the state is reset, so late results cannot fill the
     * cleared caches. Clearing unlockedAccounts makes locked accounts ask for their PIN again.
     * rebuild runs last, after screen is set to login.
     */
    void logout() { app.catalogWarmup.stop(); TitleDetails.clearCache(); cancelOperation(); cancelCatalogLoad(); releaseCatalogSelection(); newlyAdded.clear(); app.account = null; app.items = new ArrayList<>(); app.cache.clear(); app.catalogPreviews.clear(); app.playing = null; app.playlist = Collections.emptyList(); app.scope = ""; loginPass = ""; loginUser = ""; loginServer = ""; loginMac = ""; loginPlaylist = ""; loginRemember = false; selectedMode = "provider"; unlockedAccounts.clear(); startupApplied = false; prefs.edit().putBoolean("signed_out", true).apply(); screen = "login"; rebuild(); }

    /**
     * Vault and catalog cache are cleared on the io executor, so they may finish after logout has
     * already run. The profile is reset before loadProfileData, so the default profile is what
     * gets reloaded.
     */
    void clearData() { new Ui.DialogBuilder(this).setTitle(x("حذف البيانات المحلية؟", "Delete local data?")).setMessage(x("ستُحذف الاشتراكات المحفوظة والمفضلة والملفات وسجل المشاهدة والإعدادات من هذا الجهاز. لن تتغير بيانات مزود الاشتراك.", "Saved subscriptions, favorites, profiles, watch history and settings will be removed from this device. Your provider account is not changed.")).setPositiveButton(x("حذف البيانات", "Delete data"), (d, w) -> { cancelOperation(); cancelCatalogLoad(); OfflineDownloads.removeAll(this); app.io.execute(() -> { Vault.clear(getApplicationContext()); CatalogCache.clear(getApplicationContext()); }); RecentStore.clearAll(this); for (String name : new String[] {"preferences", "player", "updates", "announcements", "device_pairing", "catalog_seen", "catalog_timings"}) getSharedPreferences(name, MODE_PRIVATE).edit().clear().apply(); Images.clear(); profile = "Default"; loadProfileData(); Ui.init(this); logout(); }).setNegativeButton(t("cancel"), null).show(); }

    /**
     * Keywords are checked in order, so an error mentioning both auth and timeout gets the auth
     * advice. The root locale keeps lowercasing from depending on the device language.
     */
    void troubleshoot() { String err = prefs.getString("last_error", "").toLowerCase(Locale.ROOT); String ar, en; if (err.contains("401") || err.contains("403") || err.contains("auth")) { ar = "المصدر رفض بيانات الدخول أو صلاحية الاشتراك. راجع الاسم وكلمة المرور وحالة الاشتراك وحد الجلسات عند المزود."; en = "The source rejected credentials or access. Check username, password, expiry and the provider's connection limit."; } else if (err.contains("timeout") || err.contains("timed")) { ar = "انتهت مهلة المصدر. اختبر اتصال الشبكة، ثم جرّب قناة أخرى لتحديد هل المشكلة عامة أم من قناة واحدة."; en = "The source timed out. Check the network and try another channel to distinguish a network issue from a source issue."; } else if (err.contains("codec") || err.contains("decoder")) { ar = "قد لا يدعم الجهاز صيغة الفيديو أو الصوت. جرّب فك الترميز التلقائي أو البرمجي المتاح أو مشغلًا خارجيًا."; en = "The device may not support the video or audio codec. Try automatic or available software decoding, or an external player."; } else { ar = "ابدأ بفحص اتصال الاشتراك، ثم جرّب قناة أخرى. إذا تأثرت قناة واحدة فالغالب أن المصدر هو السبب؛ إذا تأثرت كل القنوات اختبر الشبكة وحد جلسات الاشتراك. هذا مساعد محلي يعتمد على سجل الخطأ ولا يقيس خادم المزود داخليًا."; en = "Start with the subscription connection check, then another channel. A single failing channel usually points to the source; all channels suggest network or connection-limit checks. This local helper reads the error log and cannot inspect the provider server."; } String message = x(ar, en); new Ui.DialogBuilder(this).setTitle(x("مساعد الأعطال المحلي", "Local troubleshooting assistant")).setMessage(message).setPositiveButton(x("فحص الاتصال", "Test connection"), (d, w) -> diagnostics()).setNegativeButton(t("close"), null).show(); }

    /**
     * The one-element array lets the lambdas change the selection. A language code missing from
     * the list gives -1, which is clamped to the first entry. Lang.init runs before the next
     * dialog, so later text uses the chosen language.
     */
    void setupWizard() { int[] selected = {Arrays.asList(Lang.codes).indexOf(Lang.code)}; new Ui.DialogBuilder(this).setTitle(x("مرحبًا بك في ", "Welcome to ") + "نوفا TV").setSingleChoiceItems(Lang.names, Math.max(0, selected[0]), (d, w) -> selected[0] = w).setPositiveButton(x("التالي", "Next"), (d, w) -> { prefs.edit().putString("language", Lang.codes[Math.max(0, selected[0])]).apply(); Lang.init(this); new Ui.DialogBuilder(this).setTitle(x("العرض والتنقل", "Display and navigation")).setMessage(x("استخدم الأسهم وOK في التلفزيون، أو اللمس على الجوال. يمكن تغيير حجم النص وحركة الخلفية من الإعدادات.", "Use arrows and OK on TV, or touch on mobile. Text size and background motion are available in Settings.")).setPositiveButton(x("متابعة", "Continue"), (nd, nw) -> { prefs.edit().putBoolean("setup_complete", true).apply(); new Ui.DialogBuilder(this).setTitle(x("أضف اشتراكك", "Add your subscription")).setMessage(x("نوفا: الاسم وكلمة المرور فقط. Xtream: رابط السيرفر والاسم وكلمة المرور. M3U: رابط أو ملف. Stalker: رابط البوابة وMAC المسجل عند المزود. أو امسح QR المعروض بالجوال لإدخال البيانات هناك.", "Nova: username and password. Xtream: server, username and password. M3U: URL or file. Stalker: portal and provider-registered MAC. Or scan the displayed QR with your phone to enter details there.")).setPositiveButton(x("إضافة عبر QR", "Add using QR"), (q, w2) -> scanQr()).setNeutralButton(x("تجربة الواجهة", "Try the interface"), (q, w2) -> demoMode()).setNegativeButton(x("إدخال يدوي", "Enter manually"), (q, w2) -> { if (app.account == null) { screen = "login"; rebuild(); } }).show(); }).setNegativeButton(t("cancel"), null).show(); }).setNegativeButton(x("لاحقًا", "Later"), (d, w) -> prefs.edit().putBoolean("setup_complete", true).apply()).show(); }

    /**
     * With an active session the user must confirm. logout runs before startDemo so the demo
     * starts from a cleared state.
     */
    void demoMode() { if (app.account != null) { new Ui.DialogBuilder(this).setTitle(x("فتح الوضع التجريبي؟", "Open demo mode?")).setMessage(x("سيتم الخروج من جلسة المشاهدة الحالية؛ تبقى الاشتراكات محفوظة.", "The current playback session will close; saved subscriptions remain.")).setPositiveButton(x("متابعة", "Continue"), (d, w) -> { logout(); startDemo(); }).setNegativeButton(t("cancel"), null).show(); } else startDemo(); }

}
