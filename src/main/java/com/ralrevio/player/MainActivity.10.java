package com.ralrevio.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity {
    App app;
    SharedPreferences prefs;
    /**
     * One worker thread at slightly below normal priority runs catalog tasks one at a time, in
     * submission order. The queue is unbounded, so tasks wait rather than being rejected.
     */
    final ThreadPoolExecutor catalogCpu = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue<>(), runnable -> {
        Thread thread = new Thread(runnable, "ralrevio-catalog");
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    });
    Set<String> hiddenItems;
    String profile = "Default", pendingBackupPass = "";
    boolean appLocked = false;

    void backupDialog(boolean export) {
        LinearLayout form = column();
        form.setPadding(dp(16), dp(10), dp(16), dp(10));
        EditText password = input(form, x("عبارة مرور النسخة الاحتياطية (8 أحرف على الأقل)", "Backup passphrase (at least 8 characters)"), true);
        new Ui.DialogBuilder(this)
            .setTitle(x(export ? "تصدير نسخة مشفرة" : "استعادة نسخة مشفرة", export ? "Export encrypted backup" : "Restore encrypted backup"))
            .setView(form)
            .setPositiveButton(x("متابعة", "Continue"), (d, w) -> {
                String value = password.getText().toString();
                // Short passphrases are refused here, before any file picker opens.
                if (value.length() < 8) { message(x("عبارة المرور قصيرة.", "Passphrase is too short.")); return; }
                pendingBackupPass = value;
                Intent request = new Intent(export ? "android.intent.action.CREATE_DOCUMENT" : "android.intent.action.OPEN_DOCUMENT");
                // Export creates a text/plain file, while restore accepts any type.
                request.addCategory("android.intent.category.OPENABLE"); request.setType(export ? "text/plain" : "*/*");
                if (export) request.putExtra("android.intent.extra.TITLE", "ralrevio-backup.txt");
                // Codes 16 and 17 send the picker result to the export and restore branches of
                // onActivityResult.
                startActivityForResult(request, export ? 16 : 17);
            })
            .setNegativeButton(t("cancel"), null).create().show();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Play results are dropped while the app is locked, so nothing can start playing before
        // the PIN is entered.
        if (requestCode == 391) {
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
                ArrayList<String> matches = data.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS);
                if (matches != null && !matches.isEmpty()) applySearch(matches.get(0));
            }
            return;
        }
        if (requestCode == 15) {
            if (resultCode == RESULT_OK && data != null) importQr(data.getStringExtra("SCAN_RESULT"));
            return;
        }
        // Only request codes 14, 16 and 17 reach this point, and each needs a document Uri. Codes
        // that carry extras instead are handled above. Cancelled picks and empty results stop
        // here.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (requestCode == 14) {
            // A persistable read grant lets the local M3U file be reopened after a restart. Some
            // providers refuse the grant, so failure is ignored and the file can still be used in
            // this session.
            try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}
            Core.Account account = new Core.Account(uri.toString(), "", "");
            account.mode = "m3u-file"; account.name = "M3U • " + x("ملف محلي", "Local file");
            login(account, true); return;
        }
        if (requestCode == 16) {
            // The passphrase is copied and cleared before the background write starts, so a later
            // dialog cannot pick up this value.
            final String password = pendingBackupPass; pendingBackupPass = "";
            // A null stream from the resolver is turned into an IOException, so it is treated as
            // an error rather than an empty backup.
            background(() -> { try (OutputStream out = getContentResolver().openOutputStream(uri)) { if (out == null) throw new IOException("Backup destination unavailable"); out.write(Vault.exportEncrypted(getApplicationContext(), password).getBytes("UTF-8")); } },
                () -> Toast.makeText(this, x("تم إنشاء النسخة المشفرة", "Encrypted backup created"), Toast.LENGTH_LONG).show());
            return;
        }
        if (requestCode == 17) { execute(() -> {
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                // pendingBackupPass is read when the task runs, not when it is queued. The finally
                // block clears it whether the import succeeds or throws.
                if (input == null) throw new Exception(); Vault.importEncrypted(this, Core.read(input), pendingBackupPass);
            } finally { pendingBackupPass = ""; }
        }, () -> message(x("تمت استعادة الاشتراكات. افتح الحسابات لاختيار أحدها.", "Subscriptions restored. Open Accounts to select one."))); }
    }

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

    void settings() {
        stashLogin();
        startActivityForResult(new Intent(this, SettingsActivity.class), 110);
    }

    ScrollView scroll(View child) {
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(child);
        return scrollView;
    }

    void social(LinearLayout parent, String label, boolean whatsapp, Runnable onClick) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(Ui.card(this));
        // Focusable as well as clickable, so the row can be reached and activated without touch.
        row.setFocusable(true); row.setClickable(true); row.setOnClickListener(v -> onClick.run());
        row.setPadding(dp(10), dp(6), dp(10), dp(6));
        ImageView icon = new ImageView(this);
        icon.setImageDrawable(new Ui.Social(whatsapp));
        row.addView(icon, new LinearLayout.LayoutParams(dp(30), dp(30)));
        TextView textView = text(label, 14); textView.setPadding(dp(10), 0, dp(10), 0);
        row.addView(textView);
        // A width of -1 is MATCH_PARENT, giving each row the full width and a fixed height of
        // 48dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(48));
        params.setMargins(0, 0, 0, dp(6)); parent.addView(row, params);
        row.setContentDescription(label);
    }

    void manageHidden() {
        // Scope, profile, the hidden set and the list of sources are captured on the UI thread.
        // The worker then never reads fields that change while it runs.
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
                    // The same item can appear in several cached lists. The added set lets only
                    // its first occurrence through, so each hidden key is listed once.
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
                // The result is discarded if the activity is gone or the scope or profile changed
                // meanwhile, because the keys were built for the old scope.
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
                        // which indexes labels, and labels was built in the same order as visible,
                        // so this removes the tapped item's key.
                        hiddenItems.remove(Core.itemKey(scopeAtStart, visible.get(which)));
                        // A copy is stored because SharedPreferences should not be handed a set
                        // that is changed later.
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
        // The Save click is replaced after show so invalid input keeps the dialog open. The
        // default handler would dismiss it.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String value = pin.getText().toString();
            // Blank input disables the lock. Any other value must be 4 to 8 digits.
            if (!value.isEmpty() && !value.matches("\\d{4,8}")) {
                pin.setError(x("استخدم 4 إلى 8 أرقام", "Use 4–8 digits"));
                return;
            }
            SharedPreferences.Editor editor = prefs.edit();
            if (value.isEmpty()) {
                editor.remove("pin_hash").remove("pin_salt");
            } else {
                // Every save uses a new 16-byte salt. The hash covers "salt:pin", with the salt
                // written as Base64.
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

    void requirePin() {
        // The lock flag is set before the dialog appears, so results that arrive meanwhile are
        // ignored.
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

    void languages() {
        // If the current code is not in Lang.codes, the first entry is preselected.
        int selected = 0; for (int i = 0; i < Lang.codes.length; i++) if (Lang.codes[i].equals(Lang.code)) selected = i;
        new Ui.DialogBuilder(this).setTitle(t("language")).setSingleChoiceItems(Lang.names, selected, (d, w) -> {
            // The choice is saved before Ui.init and rebuild run.
            prefs.edit().putString("language", Lang.codes[w]).apply(); Ui.init(this); d.dismiss(); rebuild();
        }).setNegativeButton(t("close"), null).show();
    }

    void colors() {
        LinearLayout form = column(); form.setPadding(dp(18), dp(12), dp(18), dp(12));
        TextView preview = text("كريم TV", 28); preview.setTypeface(Ui.font(this)); preview.setGravity(Gravity.CENTER);
        form.addView(preview, new LinearLayout.LayoutParams(-1, dp(70)));
        // Hue stays at 0–360, while saturation and brightness (0–1) are scaled to 0–100 for the
        // bars. For example, a saturation of 0.75 sets progress to 75.
        float[] hsv = new float[3]; Color.colorToHSV(Ui.accent, hsv);
        // Masking drops the alpha byte, so 0xFF3366CC is shown as "#3366CC".
        EditText hex = input(form, "HEX  #RRGGBB", false); hex.setInputType(InputType.TYPE_CLASS_TEXT); hex.setText(String.format("#%06X", Ui.accent & 0xFFFFFF));
        String[] names = {x("درجة اللون", "Hue"), x("التشبّع", "Saturation"), x("الإضاءة", "Brightness")};
        for (int slot = 0; slot < 3; slot++) {
            form.addView(text(names[slot], 12)); SeekBar bar = new SeekBar(this); bar.setMax(slot == 0 ? 360 : 100);
            bar.setProgress(Math.round(hsv[slot] * (slot == 0 ? 1 : 100))); form.addView(bar, new LinearLayout.LayoutParams(-1, dp(42)));
            // Only user drags update the colour, so the setProgress call above does not fire it.
            // Each bar writes its own slot of the shared hsv array, and the other two channels
            // keep their values.
            int index = slot; bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { public void onProgressChanged(SeekBar s, int p, boolean u) { if (u) { hsv[index] = p / (index == 0 ? 1f : 100f); int c = Color.HSVToColor(hsv); hex.setText(String.format("#%06X", c & 0xFFFFFF)); preview.setTextColor(c); } } public void onStartTrackingTouch(SeekBar s) {} public void onStopTrackingTouch(SeekBar s) {} });
        }
        // Parse errors are ignored while a partial hex is being typed, so the preview keeps the
        // last colour that parsed.
        preview.setTextColor(Ui.accent); hex.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int a, int b, int c) {} public void onTextChanged(CharSequence s, int a, int b, int c) { try { preview.setTextColor(Color.parseColor(s.toString())); } catch (Exception ignored) {} } public void afterTextChanged(Editable s) {} });
        AlertDialog dialog = new Ui.DialogBuilder(this).setTitle(t("color")).setView(scroll(form)).setPositiveButton(t("save"), null).setNegativeButton(t("cancel"), null).create();
        dialog.setOnShowListener(d -> {
            Glitch.panel(this, dialog.getWindow().getDecorView());
            // Save accepts exactly #RRGGBB. Forms with alpha are rejected, and the stored colour
            // comes out fully opaque.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { String value = hex.getText().toString().trim(); if (!value.matches("#[0-9a-fA-F]{6}")) { hex.setError("#RRGGBB"); return; } prefs.edit().putInt("accent", Color.parseColor(value)).apply(); Ui.init(this); dialog.dismiss(); rebuild(); });
        });
        dialog.show();
    }

}
