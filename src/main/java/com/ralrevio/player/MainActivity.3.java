package com.ralrevio.player;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import org.json.JSONObject;

public class MainActivity extends Activity {
    SharedPreferences prefs; App app; LinearLayout root; EditText server,user,pass,macAddress,playlistUrl; CheckBox remember; Spinner loginMode;
    Button connect,importFile,qrButton; TextView status; String screen="login", group="", query=""; boolean wide, favoritesOnly=false, recentOnly=false, recommendOnly=false, watchlistOnly=false;
    TvLoginFields tvLoginFields;

    void compactTelevisionLogin(LinearLayout row, Button sourcesButton) {
        // The row holding the QR and import buttons is moved whole, and it is captured before row
        // is cleared.
        View resolutionRow = (View) qrButton.getParent();
        List<View> fields = new ArrayList<>();
        // Each field's tag is its container, so labels travel with the fields.
        for (EditText field : new EditText[]{server, user, pass, playlistUrl, macAddress}) fields.add((View) field.getTag());
        row.removeAllViews(); row.setPadding(dp(6), dp(6), dp(6), dp(6));
        LinearLayout left = new LinearLayout(this); left.setBaselineAligned(false); left.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout serviceColumn = column();
        LinearLayout serviceRow = new LinearLayout(this); serviceRow.setBaselineAligned(false); serviceRow.setGravity(Gravity.CENTER_VERTICAL);
        loginMode.setBackground(Ui.card(this)); serviceRow.addView(loginMode, new LinearLayout.LayoutParams(0, dp(44), 1.4f));
        // The short label fits the compact row, and the full wording stays in the content
        // description.
        remember.setText(x("حفظ مشفّر", "Encrypted save")); remember.setContentDescription(x("حفظ الاشتراك على هذا الجهاز (مشفّر)", "Save subscription on this device (encrypted)"));
        remember.setTextSize(14); remember.setMaxLines(2); remember.setEllipsize(TextUtils.TruncateAt.END);
        serviceRow.addView(remember, new LinearLayout.LayoutParams(0, dp(44), 1));
        televisionControl(importFile, 16); televisionControl(qrButton, 16);
        importFile.setText(x("ملف M3U", "M3U file")); qrButton.setText(x("إضافة QR", "Add QR"));
        importFile.setLayoutParams(new LinearLayout.LayoutParams(0, dp(44), 1)); qrButton.setLayoutParams(new LinearLayout.LayoutParams(0, dp(44), 1));
        serviceRow.addView(resolutionRow, new LinearLayout.LayoutParams(0, dp(44), 2));
        serviceColumn.addView(serviceRow, new LinearLayout.LayoutParams(-1, dp(44)));
        tvLoginFields = new TvLoginFields(); tvLoginFields.setId(R.id.tv_login_fields);
        for (View field : fields) tvLoginFields.addView(field);
        for (EditText field : new EditText[]{server, user, pass, playlistUrl, macAddress}) {
            field.setTextSize(18); field.setPadding(dp(10),0,dp(10),0); field.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(44)));
        }
        tvLoginFields.reflow(); serviceColumn.addView(tvLoginFields, new LinearLayout.LayoutParams(-1, -2));
        status.setTextSize(14); status.setMaxLines(2); serviceColumn.addView(status, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout actionColumn = column(); actionColumn.setId(R.id.login_actions); actionColumn.setGravity(Gravity.CENTER_VERTICAL);
        televisionControl(connect, 18); actionColumn.addView(connect, new LinearLayout.LayoutParams(-1, dp(44)));
        televisionControl(sourcesButton, 16);
        LinearLayout.LayoutParams sourceParams = new LinearLayout.LayoutParams(-1, dp(44)); sourceParams.topMargin = dp(4); actionColumn.addView(sourcesButton, sourceParams);
        // Services and actions share the width 4 to 1.3.
        left.addView(serviceColumn, new LinearLayout.LayoutParams(0, -2, 4f)); LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(0, -2, 1.3f); actionParams.setMargins(dp(6), 0, dp(6), 0); left.addView(actionColumn, actionParams);
        row.addView(left, new LinearLayout.LayoutParams(-1, -2));
    }

    void compactLandscapeLogin(LinearLayout row, Button sourcesButton) {
        View resolutionRow = (View) qrButton.getParent();
        List<View> fields = new ArrayList<>();
        for (EditText field : new EditText[]{server, user, pass, playlistUrl, macAddress}) fields.add((View) field.getTag());

        row.removeAllViews(); row.setPadding(dp(4), dp(3), dp(4), dp(3));
        LinearLayout left = new LinearLayout(this); left.setBaselineAligned(false); left.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout serviceGroup = column();

        LinearLayout serviceRow = new LinearLayout(this);
        serviceRow.setBaselineAligned(false);
        serviceRow.setGravity(Gravity.CENTER_VERTICAL);

        serviceRow.addView(loginMode, new LinearLayout.LayoutParams(0, dp(36), 1.3f));
        remember.setTextSize(9); remember.setMaxLines(2); remember.setEllipsize(TextUtils.TruncateAt.END);
        serviceRow.addView(remember, new LinearLayout.LayoutParams(0, dp(36), 1.5f));
        serviceRow.addView(resolutionRow, new LinearLayout.LayoutParams(0, dp(32), 2));
        serviceGroup.addView(serviceRow, new LinearLayout.LayoutParams(-1, dp(36)));

        // Right-to-left order puts the server first on the right; the equal weights below split
        // the width five ways.
        LinearLayout sourceRow = new LinearLayout(this); sourceRow.setLayoutDirection(android.util.LayoutDirection.RTL); sourceRow.setBaselineAligned(false);
        for (View field : fields) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(38), 1); params.setMargins(dp(2),0,dp(2),0);
            sourceRow.addView(field, params);
        }
        serviceGroup.addView(sourceRow, new LinearLayout.LayoutParams(-1, dp(38)));
        // These params apply inside each field's own container, not to the row.
        for (EditText field : new EditText[]{server, user, pass, playlistUrl, macAddress}) {
            field.setTextSize(12); field.setPadding(dp(8),0,dp(8),0); field.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(36)));
        }

        compactHeaderControl(importFile); compactHeaderControl(qrButton); importFile.setTextSize(11); qrButton.setTextSize(11);
        importFile.setLayoutParams(new LinearLayout.LayoutParams(0, dp(32), 1)); qrButton.setLayoutParams(new LinearLayout.LayoutParams(0, dp(32), 1));
        status.setTextSize(10); status.setMaxLines(2);
        serviceGroup.addView(status, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout action = column(); action.setId(R.id.login_actions); action.setGravity(Gravity.CENTER_VERTICAL);
        compactHeaderControl(connect); connect.setTextSize(12);
        action.addView(connect, new LinearLayout.LayoutParams(-1, dp(36)));
        compactHeaderControl(sourcesButton); sourcesButton.setTextSize(10); sourcesButton.setMaxLines(2);
        LinearLayout.LayoutParams sourceParams = new LinearLayout.LayoutParams(-1, dp(36)); sourceParams.topMargin = dp(2); action.addView(sourcesButton, sourceParams);
        left.addView(serviceGroup, new LinearLayout.LayoutParams(0, -2, 4f));
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(0, -2, 1.3f); actionParams.setMargins(dp(4), 0, dp(4), 0);
        left.addView(action, actionParams);
        row.addView(left, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * The layout stays left-to-right while gravity and alignment pin the text to the end edge; the
     * direction follows the first strong character typed.
     */
    void alignLoginCredential(EditText field) {
        field.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        field.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        field.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        field.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
    }

    void compactLoginField(EditText field) {
        // The field's tag is its container; the first child there is the label, moved into the hint.
        LinearLayout container = (LinearLayout) field.getTag(); TextView prompt = (TextView) container.getChildAt(0);
        // The label becomes the hint and the content description, so hiding it keeps the field
        // named for screen readers.
        field.setHint(prompt.getText()); field.setContentDescription(prompt.getText()); prompt.setVisibility(View.GONE);
        field.setTextSize(14); LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) field.getLayoutParams();
        // This edits the existing params, so the field must already sit in a LinearLayout.
        params.height = dp(38); params.setMargins(0,0,0,dp(2)); field.setLayoutParams(params);
    }

    void pairLoginFields(LinearLayout fields, EditText first, EditText second) {
        LinearLayout row = new LinearLayout(this); row.setBaselineAligned(false);
        // Right-to-left makes the user field sit on the right of its partner.
        if (first == user) row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        View firstContainer = (View) first.getTag(); View secondContainer = (View) second.getTag();
        // The position is taken before removal so the pair takes the first field's slot; if the
        // first container is not a child, the index is -1 and the row is appended at the end.
        int position = fields.indexOfChild(firstContainer); fields.removeView(firstContainer); fields.removeView(secondContainer);
        LinearLayout.LayoutParams firstParams = new LinearLayout.LayoutParams(0, -2, 1); firstParams.setMargins(dp(3),0,0,0); row.addView(firstContainer, firstParams);
        LinearLayout.LayoutParams secondParams = new LinearLayout.LayoutParams(0, -2, 1); secondParams.setMargins(0,0,dp(3),0); row.addView(secondContainer, secondParams);
        fields.addView(row, position, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Returns null rather than the fallback when the string parses but has no host, such as a
     * value without a scheme.
     */
    String hostLabel(String value) { try { return new URI(value).getHost(); } catch (Exception e) { return "playlist"; } }

    void scanQr() { DevicePairing.show(this, account -> login(account, true)); }

    // Accepts a JSON account description (xtream, provider, stalker or m3u) or a plain M3U link.
    void importQr(String value) {
        try {
            // Blank input, JSON parse errors and any exception from login all end in the same
            // format message.
            if (value == null || value.trim().isEmpty()) throw new Exception();
            value = value.trim();
            Core.Account candidate;
            if (value.startsWith("{")) {
                JSONObject o = new JSONObject(value);
                // "type" wins over "mode", and with neither present the account is treated as
                // xtream.
                String mode = o.optString("type", o.optString("mode", "xtream"));
                String address = o.optString("server", o.optString("url", ""));
                // The playlist test runs before the stalker test, so a stalker type whose address
                // contains ".m3u" is imported as M3U.
                boolean playlist = mode.toLowerCase(Locale.ROOT).contains("m3u") || address.toLowerCase(Locale.ROOT).contains(".m3u");
                if (playlist) {
                    candidate = new Core.Account(address,"","");
                    candidate.mode="m3u";
                    candidate.name=o.optString("name","M3U QR");
                } else if (mode.toLowerCase(Locale.ROOT).contains("stalker")) {
                    // The MAC is stored as the user, falling back to "username"; Stalker accounts
                    // carry no password.
                    candidate = new Core.Account(address, o.optString("mac", o.optString("username", "")), "");
                    candidate.mode = "stalker";
                    candidate.name=o.optString("name","Stalker • "+candidate.user);
                } else {
                    candidate = new Core.Account(address, o.optString("username", o.optString("user", "")), o.optString("password", ""));
                    // A provider account always gets this fixed server, whatever server or url the
                    // JSON held.
                    candidate.mode = mode.toLowerCase(Locale.ROOT).contains("provider") ? "provider" : "xtream"; if(candidate.mode.equals("provider"))candidate.server="http://iptv-provider.example:2052";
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

    void showHome() {
        // The login screen appears only when there is neither an account nor any loaded items.
        if (app.account==null&&app.items.isEmpty()) { screen="login"; showLogin(); return; }
        header(false);
        // TV layout is checked before the landscape phone layout, so a TV never gets the phone
        // variant.
        if(compactTelevisionLayout()){showTelevisionHome();return;}
        if(wide&&compactPhoneLayout()){showLandscapeHome();return;}
        // The scroll takes the remaining height so the footer added to root below stays visible
        // outside it.
        ScrollView scroll=new ScrollView(this); scroll.setFillViewport(true); LinearLayout content=column(); content.setPadding(0,dp(wide?6:16),0,dp(8)); scroll.addView(content); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
        LinearLayout branding=column(); branding.setId(R.id.home_branding); branding.setGravity(Gravity.CENTER); branding.setPadding(0,dp(wide?8:22),0,dp(wide?12:26));
        ImageView logo=new ImageView(this); logo.setId(R.id.home_logo); logo.setImageBitmap(Logo.get(this)); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); logo.setContentDescription("كريم TV"); branding.addView(logo,new LinearLayout.LayoutParams(dp(112),dp(112)));
        TextView name=text("كريم TV",wide?22:25); name.setId(R.id.home_brand_name); name.setGravity(Gravity.CENTER); name.setPadding(0,dp(6),0,dp(4)); branding.addView(name);
        TextView tagline=text(x("عالمك من الترفيه","Your entertainment world"),wide?16:18); tagline.setId(R.id.home_tagline); tagline.setGravity(Gravity.CENTER); tagline.setTextColor(Ui.muted); branding.addView(tagline);
        centerBrand(branding);
        content.addView(branding,new LinearLayout.LayoutParams(-1,-2));
        LinearLayout cards=new HomeCardsRow(); cards.setId(R.id.home_cards); cards.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); cards.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL); cards.setWeightSum(3);
        // Saved card order first, then any missing kinds in the default order.
        LinkedHashSet<String> order=new LinkedHashSet<>();
        // Unknown kinds are dropped and repeats are ignored, so "movie,foo,movie" followed by the
        // defaults yields movie, series, live.
        for(String value:prefs.getString("home_order","series,live,movie").split(","))if(Arrays.asList("live","movie","series").contains(value))order.add(value);
        order.addAll(Arrays.asList("series","live","movie"));
        for (String key : order) {
            // Stalker accounts get only the live card.
            if(app.account!=null&&"stalker".equals(app.account.mode)&&!key.equals("live"))continue;
            homeCard(cards,key,wide);
        }
        LinearLayout.LayoutParams contentParams=new LinearLayout.LayoutParams(-2,-2); contentParams.gravity=Gravity.CENTER_HORIZONTAL; content.addView(cards,contentParams);
        LinearLayout actions=new LinearLayout(this); actions.setId(R.id.home_actions); actions.setGravity(Gravity.CENTER); addHomeActions(actions);
        content.addView(homeActionsStrip(actions,false),new LinearLayout.LayoutParams(-1,-2));
        TextView contentHint=text(x("المحتوى من اشتراكك • اضغط مطولًا للمفضلة والترتيب والإخفاء","Content from your subscription • Hold for favorites, order and hiding"),12); contentHint.setId(R.id.home_content_hint); contentHint.setTextColor(Ui.muted); contentHint.setGravity(Gravity.CENTER); contentHint.setPadding(0,dp(12),0,0); content.addView(contentHint);
        // The expiry text is computed against the current time in the device's default time zone,
        // in Arabic only when the language code is "ar".
        TextView expiry=text(SubscriptionExpiry.label(app.account,System.currentTimeMillis(),"ar".equals(Lang.code),TimeZone.getDefault()),13);expiry.setId(R.id.home_subscription_expiry);expiry.setTextColor(Ui.muted);expiry.setGravity(Gravity.CENTER);expiry.setPadding(dp(4),dp(9),dp(4),dp(8));content.addView(expiry);
        LinearLayout footer=column(); footer.setId(R.id.home_programming_footer); footer.setGravity(Gravity.CENTER); footer.setPadding(dp(8),dp(6),dp(8),0); footer.addView(homeProgrammingButton(false),new LinearLayout.LayoutParams(-1,dp(48))); root.addView(footer,new LinearLayout.LayoutParams(-1,-2));
    }

    void addHomeActions(LinearLayout actions) {
        // Each catalog filter clears the other three so only one is ever on; favorites and
        // watchlist also reset group and query. Recent and recommendations open live for Stalker
        // and movies otherwise, and recommendations are refused in privacy mode.
        action(actions,t("refresh"),this::refreshAll); action(actions,x("التنبيهات","Notifications"),()->Announcements.inbox(this)); action(actions,x("حسابي","My account"),this::myAccount); action(actions,x("الحسابات","Accounts"),this::manageAccounts); action(actions,x("التنزيلات","Downloads"),()->DownloadLibrary.open(this)); action(actions,t("favorites"),()->{favoritesOnly=true;watchlistOnly=false;recentOnly=false;recommendOnly=false;screen="catalog";group="";query="";rebuild();}); action(actions,x("أريد مشاهدته","Watchlist"),()->{favoritesOnly=false;watchlistOnly=true;recentOnly=false;recommendOnly=false;screen="catalog";group="";query="";rebuild();}); action(actions,x("متابعة المشاهدة","Continue watching"),this::continueWatching); action(actions,x("آخر قناة","Last channel"),this::openLastChannel); action(actions,x("المضاف حديثًا","Recently added"),()->{recentOnly=true;recommendOnly=false;favoritesOnly=false;watchlistOnly=false;openCatalog(app.account!=null&&"stalker".equals(app.account.mode)?"live":"movie",false);}); action(actions,x("مقترحات محلية","Local recommendations"),()->{if(prefs.getBoolean("privacy_mode",false)){message(x("وضع الخصوصية يوقف التوصيات المبنية على المشاهدة.","Privacy mode disables recommendations based on viewing."));return;}recommendOnly=true;recentOnly=false;favoritesOnly=false;watchlistOnly=false;openCatalog(app.account!=null&&"stalker".equals(app.account.mode)?"live":"movie",false);}); action(actions,x("دليل البرامج","Program guide"),()->EpgActivity.open(this));
    }

    Button homeProgrammingButton(boolean televisionOrLandscape) {
        Button button=button(x("برمجة كريم","By Karim"),this::aboutDeveloper); button.setId(R.id.home_programming); button.setContentDescription(x("برمجة كريم","By Karim"));
        // Only TV and landscape layouts shrink the button to one line at 12sp.
        if(televisionOrLandscape){compactHeaderControl(button);button.setTextSize(12);button.setMaxLines(1);}return button;
    }

    // Caps the card row at 184dp high on TV in wide mode, otherwise at 720dp wide.
    class HomeCardsRow extends LinearLayout {
        HomeCardsRow(){super(MainActivity.this);setOrientation(HORIZONTAL);}
        /**
         * Wide mode on TV with a bounded height forces an exact height of at most 184dp, and an
         * unspecified height passes through untouched. Otherwise the width becomes exact at no
         * more than 720dp: a 1080dp parent gives 720dp, a 600dp parent gives 600dp, and an
         * unspecified width gives 720dp.
         */
        @Override protected void onMeasure(int widthSpec,int heightSpec){if(wideHomeCards()){super.onMeasure(widthSpec,tv&&MeasureSpec.getMode(heightSpec)!=MeasureSpec.UNSPECIFIED?MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(heightSpec),dp(184)),MeasureSpec.EXACTLY):heightSpec);return;}super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getMode(widthSpec)==MeasureSpec.UNSPECIFIED?dp(720):MeasureSpec.getSize(widthSpec),dp(720)),MeasureSpec.EXACTLY),heightSpec);}
    }
}
