package com.ralrevio.player;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.Locale;

public class MainActivity extends Activity {
    LinearLayout root;
    EditText server, user, pass, playlistUrl, macAddress;
    Spinner loginMode;
    String selectedMode = "provider";
    Button importFile, qrButton, connect;
    CheckBox remember;
    TextView status;
    boolean busy = false;
    boolean tv, wide;
    String group = "", loginServer = "", loginUser = "", loginPass = "", loginMac = "", loginPlaylist = "";
    TvLoginFields tvLoginFields;

    void showLogin() {
        header(false);
        // phoneLayout also covers the TV layout, so TV takes the compact phone paths too.
        // landscapePhone additionally needs wide.
        boolean tvLayout = compactTelevisionLayout(), phoneLayout = compactPhoneLayout() || tvLayout,
                landscapePhone = phoneLayout && wide;
        // Runs once per call and adds everything to root. header(false) runs first, so a header is
        // presumably present for brandingBand to look up by id.
        ScrollView scroll = new ScrollView(this);
        scroll.setId(R.id.login_scroll);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout page = column();
        page.setGravity(Gravity.CENTER);
        scroll.addView(page);
        // Zero height with weight 1 makes the scroll view fill the height root has left, and
        // setFillViewport lets the page centre inside it.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout brand = column();
        brand.setGravity(Gravity.CENTER);
        brand.setId(R.id.login_branding);
        brand.setPadding(0, 0, 0, dp(landscapePhone ? 8 : 12));
        ImageView logo = new ImageView(this);
        logo.setId(R.id.login_logo);
        logo.setImageBitmap(Logo.get(this));
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        brand.addView(logo, new LinearLayout.LayoutParams(dp(112), dp(112)));
        TextView brandName = text("نوفا TV", landscapePhone ? 16 : 25);
        brandName.setId(R.id.login_brand_name);
        brandName.setGravity(Gravity.CENTER);
        brandName.setIncludeFontPadding(false);
        brand.addView(brandName, new LinearLayout.LayoutParams(-2, landscapePhone ? dp(20) : -2));
        TextView tagline = text(t("welcome"), landscapePhone ? 13 : 20);
        tagline.setId(R.id.login_tagline);
        tagline.setGravity(Gravity.CENTER);
        tagline.setIncludeFontPadding(false);
        LinearLayout.LayoutParams taglineLp = new LinearLayout.LayoutParams(-2, landscapePhone ? dp(16) : -2);
        taglineLp.topMargin = dp(8);
        brand.addView(tagline, taglineLp);
        TextView instruction = text(t("enter"), phoneLayout ? 11 : 13);
        instruction.setId(R.id.login_instruction);
        instruction.setTextColor(Ui.muted);
        instruction.setGravity(Gravity.CENTER);
        instruction.setIncludeFontPadding(false);
        LinearLayout.LayoutParams instructionLp = new LinearLayout.LayoutParams(-2, landscapePhone ? dp(14) : -2);
        instructionLp.topMargin = dp(landscapePhone ? 6 : 8);
        brand.addView(instruction, instructionLp);
        if (tvLayout) { televisionBrand(brand, brandName, tagline, instruction); }
        centerBrand(brand);
        page.addView(brandingBand(brand, landscapePhone), new LinearLayout.LayoutParams(-1, -2));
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
        ArrayAdapter<String> ad = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, modes) {
            @Override
            public View getView(int p, View v, android.view.ViewGroup g) {
                TextView t = (TextView) super.getView(p, v, g);
                t.setText(modes[p]);
                t.setTextColor(Ui.foregroundFor(MainActivity.this));
                t.setTypeface(Ui.font(MainActivity.this));
                t.setIncludeFontPadding(false);
                // The TV layout gets 16 even though phoneLayout is true there, hence the extra
                // !tvLayout check.
                t.setTextSize(!tvLayout && phoneLayout ? (landscapePhone ? 13 : 14) : 16);
                int h = dp(tvLayout ? 44 : (phoneLayout ? (landscapePhone ? 36 : 42) : 48));
                t.setMinHeight(h); t.setMinimumHeight(h); t.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                t.setPaddingRelative(dp(4), 0, dp(32), 0); t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END);
                return t;
            }
        };
        loginMode.setAdapter(ad);
        // Must stay the inverse of the mapping in applyMode. Any mode starting with "m3u" selects
        // index 2, and any unknown mode falls back to index 0 ("provider").
        int selectedModeIndex = selectedMode.equals("xtream") ? 1 : selectedMode.startsWith("m3u") ? 2 : selectedMode.equals("auto") ? 3 : selectedMode.equals("stalker") ? 4 : 0;
        loginMode.setSelection(selectedModeIndex);
        form.addView(loginMode, new LinearLayout.LayoutParams(-1, dp(phoneLayout ? (landscapePhone ? 36 : 42) : 48)));
        server = input(form, x("رابط السيرفر / البوابة", "Server / portal URL"), false);
        // This placeholder string is also compared in the auto branch and used as the "provider"
        // endpoint. Keep all three identical, or auto detection stops choosing "provider".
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
        if (phoneLayout) {
            EditText[] fields = {server, user, pass, playlistUrl, macAddress};
            for (EditText field : fields) compactLoginField(field);
            if (!landscapePhone) {
                pairLoginFields(form, user, pass);
                pairLoginFields(form, playlistUrl, macAddress);
            }
        }
        importFile = button(x("اختيار ملف M3U من الجهاز", "Choose M3U file"), () -> {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            // The picked document arrives in onActivityResult under request code 14. The
            // persistable flag lets the read grant be kept after a restart.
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
            form.addView(row, new LinearLayout.LayoutParams(-1, dp(landscapePhone ? 36 : 42)));
            if (landscapePhone) {
                compactHeaderControl(importFile); compactHeaderControl(qrButton);
                importFile.setTextSize(10); qrButton.setTextSize(10);
            }
        } else {
            form.addView(importFile, new LinearLayout.LayoutParams(-1, dp(44)));
            form.addView(qrButton, new LinearLayout.LayoutParams(-1, dp(44)));
        }
        remember = new CheckBox(this);
        remember.setText(x("حفظ الاشتراك على هذا الجهاز (مشفّر)", "Save subscription on this device (encrypted)"));
        remember.setTextColor(Ui.muted);
        remember.setChecked(true);
        // Always checked and disabled, so the user cannot turn saving off.
        remember.setEnabled(false);
        if (phoneLayout) {
            remember.setTextSize(11);
            remember.setPadding(0, 0, 0, 0);
            remember.setMinHeight(0); remember.setMinimumHeight(0);
        }
        form.addView(remember, new LinearLayout.LayoutParams(-1, phoneLayout ? dp(24) : -2));
        status = text(busy ? t("loading") : "", 12);
        status.setTextColor(Ui.accent);
        status.setVisibility(busy ? View.VISIBLE : View.GONE);
        form.addView(status);
        // Maps the spinner position back to selectedMode and shows only the inputs that mode uses.
        // Auto shows every input.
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
            // Fills a device MAC only when the field is empty, so a typed value is never
            // overwritten.
            if (stalker && macAddress.getText().toString().isEmpty()) macAddress.setText(DeviceIdentity.mac(this));
            // Stored credentials are dropped for modes that do not use them, so switching back to
            // Xtream starts blank.
            if (m3u || stalker) { loginUser = ""; loginPass = ""; }
            if (!stalker && !auto) loginMac = "";
            server.setHint(x(stalker ? "رابط بوابة Stalker" : "رابط السيرفر (Xtream)", stalker ? "Stalker portal URL" : "Server URL (Xtream)"));
            if (tvLayout) {
                server.setHint(x(stalker ? "بوابة Stalker" : "رابط السيرفر", stalker ? "Stalker URL" : "Server URL"));
                playlistUrl.setHint(x("رابط M3U", "M3U URL"));
                macAddress.setHint("MAC address");
                // Null on the first run, which happens before the TV field wrapper exists.
                if (tvLoginFields != null) tvLoginFields.reflow();
            }
        };
        loginMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { applyMode.run(); }
            public void onNothingSelected(AdapterView<?> p) {}
        });
        // Run once now so visibility matches the restored selection before any selection event
        // arrives.
        applyMode.run();
        connect = button(t(busy ? "loading" : "connect"), () -> {
            // Ignores taps while a login is already running.
            if (busy) return;
            // The branches below read loginUser and loginPass, not the text fields, and this call
            // runs before them.
            stashLogin();
            try {
                boolean autoMode = selectedMode.equals("auto");
                if (autoMode) {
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
                    // The result is unused. Any exception it throws is caught below and shown as
                    // the generic message.
                    Core.url(url);
                    account = new Core.Account(url, "", "");
                    account.mode = "m3u";
                    account.name = "M3U • " + hostLabel(url);
                } else if (selectedMode.equals("stalker")) {
                    String portal = server.getText().toString().trim(), mac = macAddress.getText().toString().trim();
                    Core.url(portal);
                    // Requires six colon-separated hex pairs, case-insensitive. The account stores
                    // the upper-cased form, while the display name keeps the typed form.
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
                    // The username is trimmed but the password is used exactly as typed. An empty
                    // password counts as missing.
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
        form.addView(connect, new LinearLayout.LayoutParams(-1, dp(landscapePhone ? 44 : 48)));
        Button demo = button(x("تجربة الواجهة دون اشتراك", "Try without a subscription"), () -> demoMode());
        demo.setId(R.id.login_demo);
        LinearLayout.LayoutParams demoLp = new LinearLayout.LayoutParams(-1, dp(landscapePhone ? 44 : 48));
        demoLp.topMargin = dp(4);
        form.addView(demo, demoLp);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, dp(phoneLayout ? 0 : 8), 0, dp(phoneLayout ? 2 : 12));
        page.addView(form, lp);
        if (tvLayout) compactTelevisionLogin(form, demo);
        else if (landscapePhone) compactLandscapeLogin(form, demo);
        LinearLayout access = column();
        access.setId(R.id.login_access);
        access.setPadding(dp(phoneLayout ? 8 : 4), dp(landscapePhone ? 2 : 6), dp(phoneLayout ? 8 : 4), 0);
        subscriptionButton(access);
        if (landscapePhone) {
            // Relies on subscriptionButton adding a Button as the first child of access.
            Button subscriptionButton = (Button) access.getChildAt(0);
            compactHeaderControl(subscriptionButton);
            subscriptionButton.setTextSize(tvLayout ? 16 : 12);
            subscriptionButton.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(tvLayout ? 48 : 38)));
        }
        page.addView(access, new LinearLayout.LayoutParams(-1, -2));
        if (tvLayout) {
            page.setId(R.id.tv_login_layout);
            // Posted so focus is requested after layout. It is skipped if the activity is
            // finishing or the spinner was detached by a newer layout.
            root.post(() -> { if (!isFinishing() && loginMode != null && loginMode.isAttachedToWindow()) loginMode.requestFocus(); });
        }
    }

    /**
     * Shifts the brand children by half the difference between root's right and left padding, so
     * they stay centred on the screen rather than in the padded area. Example: left 0 and right 40
     * gives a shift of 20 px to the right. Recomputed on every layout of brand.
     */
    void centerBrand(LinearLayout brand) {
        brand.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            float offset = (root.getPaddingRight() - root.getPaddingLeft()) / 2f;
            for (int i = 0; i < brand.getChildCount(); i++) brand.getChildAt(i).setTranslationX(offset);
        });
    }

    /**
     * Only compact phone layouts get the band. There the header is layered over the top of the
     * brand in a FrameLayout instead of taking its own row.
     */
    View brandingBand(LinearLayout brand, boolean compactPhone) {
        if (!compactPhone) return brand;
        View header = findViewById(R.id.main_header);
        // A view that still has a parent cannot be added to another, so the header is detached
        // first.
        if (header.getParent() instanceof ViewGroup) ((ViewGroup) header.getParent()).removeView(header);
        FrameLayout band = new FrameLayout(this);
        band.addView(brand, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        band.addView(header, new FrameLayout.LayoutParams(-1, dp(tv ? 48 : 44), Gravity.TOP));
        return band;
    }

    /** Shrinks the brand texts and their spacing for the television layout. */
    void televisionBrand(LinearLayout brand, TextView brandName, TextView tagline, TextView instruction) {
        brand.setPadding(0, 0, 0, dp(4));
        brandName.setTextSize(20);
        brandName.setLayoutParams(new LinearLayout.LayoutParams(-2, dp(24)));
        tagline.setTextSize(16);
        LinearLayout.LayoutParams taglineParams = new LinearLayout.LayoutParams(-2, dp(20));
        taglineParams.topMargin = dp(4);
        tagline.setLayoutParams(taglineParams);
        instruction.setTextSize(14);
        LinearLayout.LayoutParams instructionParams = new LinearLayout.LayoutParams(-2, dp(18));
        instructionParams.topMargin = dp(4);
        instruction.setLayoutParams(instructionParams);
    }

    /**
     * Compacts a button for TV and allows two lines, ellipsizing anything longer.
     */
    void televisionControl(Button button, int textSize) {
        compactHeaderControl(button);
        button.setTextSize(textSize);
        button.setMaxLines(2);
        button.setEllipsize(TextUtils.TruncateAt.END);
    }

}
