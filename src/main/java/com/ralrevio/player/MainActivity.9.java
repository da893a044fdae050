package com.ralrevio.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MainActivity extends Activity {
    App app;
    SharedPreferences prefs;
    String selectedMode = "provider";
    String profile = "Default";
    boolean busy = false;
    boolean favoritesOnly = false;
    String screen = "login";
    String group = "";
    String query = "";
    String loginServer = "", loginUser = "", loginPass = "", loginMac = "", loginPlaylist = "";

    void continueWatching() {
        String current = profile;
        // A one-element array carries the list out of the background task into the completion
        // callback, because lambdas can capture only effectively final locals.
        final List<RecentStore.Entry>[] recent = new List[1];
        background(() -> recent[0] = RecentStore.listForProfile(getApplicationContext(), current), () -> {
            // The profile may have changed while the list was loading
            if (!current.equals(profile)) return;
            List<RecentStore.Entry> entries = recent[0];
            if (entries.isEmpty()) { message(x("لا توجد أفلام أو حلقات محفوظة للمتابعة حتى الآن.", "No saved movies or episodes to continue yet.")); return; }
            String[] labels = new String[entries.size()];
            for (int i = 0; i < entries.size(); i++) {
                RecentStore.Entry e = entries.get(i);
                // An entry with a position shows the time reached, plus the total only when a
                // duration is known. A zero position is shown as completed.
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

    String shortTime(int ms) {
        // Negative input is clamped to zero. For example, 3,725,000 ms is 3725 s and gives
        // "1:02:05", while 65,000 ms gives "01:05".
        int sec = Math.max(0, ms / 1000);
        return sec >= 3600 ? String.format(Locale.getDefault(), "%d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60)
                : String.format(Locale.getDefault(), "%02d:%02d", sec / 60, sec % 60);
    }

    void togglePrivacy() {
        boolean enabled = !prefs.getBoolean("privacy_mode", false);
        prefs.edit().putBoolean("privacy_mode", enabled).apply();
        // Turning privacy on wipes the existing history. Turning it off restores nothing.
        if (enabled) { RecentStore.clear(this); ChannelHistory.clearProfile(this, profile); }
        Toast.makeText(this, x(enabled ? "تم تفعيل الخصوصية وإيقاف سجل المتابعة." : "تم إيقاف وضع الخصوصية.",
                enabled ? "Privacy mode enabled; watch history is disabled." : "Privacy mode disabled."), Toast.LENGTH_LONG).show();
    }

    void hideKeyboard() {
        View focused = getCurrentFocus();
        if (focused != null) ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }
    void manageAccounts() {
        final List<Core.Account>[] loaded = new List[1];
        background(() -> loaded[0] = Vault.list(getApplicationContext()), () -> {
            List<Core.Account> accounts = loaded[0];
            if (accounts.isEmpty()) { message(x("لا توجد اشتراكات محفوظة بعد.", "No saved subscriptions yet.")); return; }
            String[] labels = new String[accounts.size()];
            for (int i = 0; i < accounts.size(); i++) {
                Core.Account a = accounts.get(i);
                // Accounts are matched by Vault.keyOf, not by reference. A stored lock hash marks
                // the account as locked. Any mode not listed falls back to the "Xtream" label.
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

    void accountOptions(Core.Account account) {
        // The options appear only after unlockAccount runs this callback.
        unlockAccount(account, () -> {
        String id = Vault.keyOf(account);
        // The lock state is read once when the dialog opens, and it picks the label of the fourth
        // item.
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
                        // Whether this account is active is decided before it is removed. Its lock
                        // hash and salt are deleted with it, and logout runs only for the active
                        // account.
                        try { boolean active = app.account != null && Vault.keyOf(app.account).equals(id);
                            Vault.remove(this, account); prefs.edit().remove("account_lock_hash_" + id).remove("account_lock_salt_" + id).apply();
                            if (active) logout(); } catch (Exception e) { message(x("تعذر إزالة الاشتراك", "Could not remove subscription")); }
                    }).setNegativeButton(t("cancel"), null).show();
        }).setNegativeButton(t("close"), null).show();
        });
    }

    void editAccount(Core.Account account) {
        LinearLayout box = column(); box.setPadding(dp(16), dp(12), dp(16), dp(12));
        EditText name = input(box, x("اسم الاشتراك", "Subscription name"), false); name.setText(account.displayName());
        // These fields stay null for modes that don't show them. The save handler reads each one
        // only under the same mode test that created it.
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
        // These are effectively final copies for the click lambda.
        EditText serverF = server, userF = user, passF = pass, macF = mac; String modeF = mode;
        // The positive button is rewired after show, because getButton has no button before then.
        // This way a failed check returns and the dialog stays open.
        dialog.setOnShowListener(d -> { Glitch.panel(this, dialog.getWindow().getDecorView()); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // The copy keeps the old server, user and password, so an "m3u-file" account only
            // changes its name.
            Core.Account updated = new Core.Account(account.server, account.user, account.password); updated.mode = account.mode; updated.name = name.getText().toString().trim();
            if (updated.name.isEmpty()) { name.setError(x("أدخل اسمًا", "Enter a name")); return; }
            // Any exception here, including from Core.url, shows one generic message and keeps the
            // dialog open. A MAC address is upper-cased and must be six colon-separated hex pairs,
            // e.g. "00:1A:79:12:34:56".
            try { if (modeF.equals("xtream")) { updated.server = serverF.getText().toString().trim(); Core.url(updated.server); updated.user = userF.getText().toString().trim(); updated.password = passF.getText().toString(); if (updated.user.isEmpty() || updated.password.isEmpty()) throw new IllegalArgumentException("username/password"); }
                else if (modeF.equals("provider")) { updated.server = "http://provider.example:2052"; updated.user = userF.getText().toString().trim(); updated.password = passF.getText().toString(); if (updated.user.isEmpty() || updated.password.isEmpty()) throw new IllegalArgumentException("username/password"); }
                else if (modeF.equals("stalker")) { updated.server = serverF.getText().toString().trim(); Core.url(updated.server); updated.user = macF.getText().toString().trim().toUpperCase(Locale.ROOT); if (!updated.user.matches("(?i)[0-9A-F]{2}(:[0-9A-F]{2}){5}")) throw new IllegalArgumentException("MAC"); }
                else if (modeF.equals("m3u")) { updated.server = serverF.getText().toString().trim(); Core.url(updated.server); } }
            catch (Exception e) { message(x("تحقق من البيانات المدخلة.", "Check the entered details.")); return; }
            // Whether this account is active is decided from the old account's key, since the edit
            // may change the key.
            dialog.dismiss(); boolean active = app.account != null && Vault.keyOf(app.account).equals(Vault.keyOf(account));
            final List<Core.Item>[] test = new List[1];
            // The connection test runs before Vault.update, so if the test throws, the edit is
            // never saved. Only an active account's app state is replaced, and its cache is seeded
            // with the tested live list.
            execute(() -> { if (updated.mode.equals("m3u") || updated.mode.equals("m3u-file")) test[0] = Core.m3u(updated, this); else { Core.authenticate(updated); test[0] = Core.catalog(updated, "live"); } Vault.update(this, account, updated); },
                () -> { if (active) { releaseCatalogSelection(); app.account = updated; app.playing = null; app.playlist = Collections.emptyList(); app.items = test[0]; app.cache.clear(); app.catalogPreviews.clear(); app.cache.put("live", test[0]); app.kind = "live"; app.scope = Vault.keyOf(updated); screen = "home"; rebuild(); } message(x("تم اختبار الاتصال وحفظ بيانات الاشتراك.", "Connection tested and subscription details saved.")); });
        }); }); dialog.show(); }

    void sourceDialog() {
        // Opens the source picker on the login screen
        if (busy) return;
        screen = "login";
        selectedMode = "provider";
        // Provider mode is preselected with its fixed server, and every other field is cleared.
        loginServer = "http://provider.example:2052";
        loginUser = ""; loginPass = ""; loginMac = ""; loginPlaylist = "";
        rebuild();
    }

    void refreshAll() {
        if (busy) return;
        // Cached images are dropped even when no account is signed in.
        Images.clear();
        if (app.account == null) { rebuild(); return; }
        Core.Account account = app.account;
        // Reloads the live list from the source, not from the cache
        final List<Core.Item>[] live = new List[1];
        execute(() -> {
            // M3U sources are parsed again without authentication. Other sources authenticate
            // before the live catalog is fetched.
            if (account.mode.equals("m3u") || account.mode.equals("m3u-file")) { live[0] = Core.m3u(account, this); return; }
            Core.authenticate(account);
            live[0] = Core.catalog(account, "live");
        }, () -> { app.cache.clear(); app.catalogPreviews.clear(); app.items = live[0]; app.cache.put("live", live[0]); app.kind = "live"; group = ""; query = ""; favoritesOnly = false; screen = "home"; rebuild(); Announcements.check(this); });
    }

    void myAccount() {
        if (app.account == null) { message(x("سجّل الدخول أولاً", "Sign in first")); return; }
        Core.Account account = app.account;
        // Only non-M3U accounts are authenticated before the dialog is built in the completion
        // callback.
        execute(() -> { if (!account.mode.equals("m3u") && !account.mode.equals("m3u-file")) Core.authenticate(account); }, () -> {
        LinearLayout box = column();
        box.setPadding(dp(20), dp(16), dp(20), dp(16));
        box.addView(text(SubscriptionExpiry.label(account, System.currentTimeMillis(), "ar".equals(Lang.code), TimeZone.getDefault()), 18));
        box.addView(text(x("اسم المستخدم: ", "Username: ") + account.user, 16));
        TextView passField = text(x("كلمة المرور: ", "Password: ") + "••••••••", 16);
        box.addView(passField);
        box.addView(button(x("إظهار / إخفاء كلمة المرور", "Show / hide password"), () -> {
            // The tag records whether the password is shown, and a null tag counts as not shown,
            // so the first press reveals it.
            boolean hidden = Boolean.TRUE.equals(passField.getTag());
            passField.setTag(!hidden);
            passField.setText(x("كلمة المرور: ", "Password: ") + (hidden ? "••••••••" : account.password));
        }));
        AlertDialog dialog = new Ui.DialogBuilder(this).setTitle(x("حسابي", "My account"))
                .setView(box).setPositiveButton(t("close"), null).create();
        dialog.show();
        // FLAG_SECURE keeps this window, with the revealed password, out of screenshots and
        // non-secure displays.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        });
    }
    void install(List<Core.Item> loaded) {
        // A loaded M3U list replaces the whole catalog and clears all filters.
        app.cache.clear(); app.catalogPreviews.clear(); app.items = loaded; app.scope = "m3u"; app.kind = "live"; app.source = "M3U"; favoritesOnly = false; query = ""; group = ""; screen = "home"; hideKeyboard(); rebuild();
    }
}
