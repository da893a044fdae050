/*
 * Builds a settings screen in two stages: the section, row, toggle, choice and intChoice calls
 * first collect every entry into tvCategories, and then showTvBoard or showPhoneBoard turns that
 * model into views. Television shows one category at a time as tabs above a TvSettingsGrid of
 * square tiles, while phones show every category as a heading plus a PhoneSettingsGrid inside one
 * ScrollView. Every preference change writes to the "preferences" SharedPreferences and calls
 * showPage, which throws away and rebuilds the whole view tree. The selected tab, focused tile and
 * phone scroll offset are kept in fields so they survive those rebuilds and saved instance state.
 * Rows handled outside this screen end the activity with RESULT_OK and a "settings_action" extra.
 */
package com.ralrevio.player;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public final class SettingsActivity extends Activity {
	/**
	 * Short tile titles indexed as [category][row], read by tvTitle with the same indexes as
	 * tvCategories. Each inner array must keep the same order and length as the rows added under
	 * the matching section call in showPage, so adding or moving a row there also means editing
	 * this table, TV_TITLES_EN and TV_ICONS.
	 */
	static final String[][] TV_TITLES_AR = {
			{"الاشتراكات المحفوظة", "ملفات المستخدمين", "حسابي", "إضافة اشتراك QR", "الأجهزة والريموت"},
			{"اللغة", "لون التمييز", "الثيم", "حركة الخلفية", "تقليل الحركة", "حجم النص", "التباين والتحديد", "ترتيب الرئيسية", "شاشة البداية", "شاشة التوقف", "مهلة شاشة التوقف"},
			{"فك ترميز الفيديو", "أبعاد الصورة", "التخزين المؤقت", "التقديم والإرجاع", "الحلقة التالية", "توفير البيانات", "تصنيف القنوات", "تحديث القنوات", "دليل البرامج"},
			{"قفل التطبيق", "الرقابة الأبوية", "المحتوى المخفي", "وضع الخصوصية", "مسح سجل المشاهدة", "نسخة مشفرة", "استيراد البيانات", "حذف البيانات"},
			{"الدعم الفني", "الاتصال والأخطاء", "مساعد الأعطال", "إعداد الاشتراك", "تجربة الواجهة", "تحديث التطبيق", "الإشعارات", "المساعدة", "تسجيل الخروج"}
	};
	/**
	 * English titles with the same shape as TV_TITLES_AR, used when Lang.rtl() is false.
	 */
	static final String[][] TV_TITLES_EN = {
			{"Saved subscriptions", "User profiles", "My account", "Add with QR", "Devices and remote"},
			{"Language", "Accent color", "Theme", "Background motion", "Reduce motion", "Text size", "Contrast and focus", "Home layout", "Start screen", "Screensaver", "Screensaver delay"},
			{"Video decoding", "Picture size", "Buffer", "Seek interval", "Next episode", "Data saver", "Channel categories", "Channel refresh", "Program guide"},
			{"App PIN lock", "Parental controls", "Hidden content", "Privacy mode", "Clear history", "Encrypted backup", "Import data", "Delete data"},
			{"Technical support", "Connection and errors", "Troubleshooting", "Set up subscription", "Try the interface", "App update", "Notifications", "Help", "Sign out"}
	};
	/**
	 * Icon keys with the same [category][row] shape, passed to SettingsIcon and stored as each
	 * tile's tag.
	 */
	static final String[][] TV_ICONS = {
			{"accounts", "profiles", "account", "qr", "remote"},
			{"language", "palette", "theme", "motion", "reduced", "text", "contrast", "layout", "start", "screensaver", "timer"},
			{"decoder", "aspect", "buffer", "seek", "next", "data", "categories", "refresh", "guide"},
			{"pin", "parental", "hidden", "privacy", "history", "backup", "restore", "delete"},
			{"support", "network", "tools", "setup", "demo", "update", "notifications", "help", "logout"}
	};

	SharedPreferences prefs;
	/**
	 * Container that is recreated on each showPage; only the phone board adds it to the page.
	 */
	LinearLayout content;
	/**
	 * Scroll view of the current phone board; null on television and briefly during a rebuild.
	 */
	ScrollView phoneScroll;
	/**
	 * Last known phone scroll offset, carried across rebuilds and saved state, then reapplied by
	 * the pre-draw listener in showPhoneBoard.
	 */
	int phoneScrollY;
	boolean television;
	/**
	 * Increased once per showPage so a toggle can tell whether its after-callback already rebuilt
	 * the page.
	 */
	int pageGeneration;
	int tvCategory;
	/**
	 * Index of the focused tile in the current TV category; -1 means no tile, so focus goes to the
	 * selected tab.
	 */
	int tvFocusIndex = -1;
	final List<PhoneSettingsGrid> phoneGrids = new ArrayList<>();
	/**
	 * Reports television when either the resource configuration or UiModeManager says so; a null
	 * UiModeManager leaves only the configuration check.
	 */
	boolean isTelevision() {
		UiModeManager ui = (UiModeManager) getSystemService(UI_MODE_SERVICE);
		return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
				== Configuration.UI_MODE_TYPE_TELEVISION
				|| (ui != null && ui.getCurrentModeType()
				== Configuration.UI_MODE_TYPE_TELEVISION);
	}

	String x(String ar, String en) {
		return Lang.extra(ar, en);
	}

	int dp(int value) {
		return Ui.dp(this, value);
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		prefs = getSharedPreferences("preferences", MODE_PRIVATE);
		if (state != null) {
			tvCategory = state.getInt("tv_settings_category", 0);
			tvFocusIndex = state.getInt("tv_settings_focus", -1);
			phoneScrollY = state.getInt("phone_settings_scroll", 0);
		}
		showPage();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("tv_settings_category", tvCategory);
		outState.putInt("tv_settings_focus", tvFocusIndex);
		// On television phoneScroll is null, so the last stored offset is saved unchanged.
		outState.putInt("phone_settings_scroll", phoneScroll == null
				? phoneScrollY : phoneScroll.getScrollY());
	}

	/**
	 * Rebuilds the whole screen. The live scroll offset is read before the old scroll view is
	 * dropped, and the category model is cleared before any section call appends to it. Without
	 * the clear, each rebuild would pile duplicate entries onto the old ones.
	 */
	void showPage() {
		if (phoneScroll != null) {
			phoneScrollY = phoneScroll.getScrollY();
		}
		phoneScroll = null;
		phoneGrids.clear();
		Ui.init(this);
		television = isTelevision();
		pageGeneration++;
		tvCategories.clear();
		boolean landscapePhone = !television
				&& getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE;
		LinearLayout page = new LinearLayout(this);
		page.setOrientation(LinearLayout.VERTICAL);
		page.setBackground(new Ui.Grid(this));
		// Padding depends on the device: television gets 28 by 18 dp, a landscape phone 12 by 8
		// dp, and a portrait phone 18 by 14 dp.
		page.setPadding(dp(television ? 28 : landscapePhone ? 12 : 18),
				dp(television ? 18 : landscapePhone ? 8 : 14),
				dp(television ? 28 : landscapePhone ? 12 : 18),
				dp(television ? 18 : landscapePhone ? 8 : 14));
		page.setId(R.id.tv_settings_root);
		page.setLayoutDirection(Lang.rtl() ? View.LAYOUT_DIRECTION_RTL
				: View.LAYOUT_DIRECTION_LTR);

		LinearLayout header = new LinearLayout(this);
		header.setGravity(Gravity.CENTER_VERTICAL);
		// Back finishes without calling setResult, so the caller gets no settings_action.
		Button back = Ui.button(this, x("رجوع", "Back"), this::finish);
		back.setId(R.id.tv_settings_back);
		header.addView(back, new LinearLayout.LayoutParams(
				dp(82), dp(landscapePhone ? 40 : 48)));
		TextView title = Ui.text(this, x("الإعدادات", "Settings"), 20);
		Ui.compactHeading(title, 20);
		title.setPadding(dp(12), 0, dp(12), 0);
		header.addView(title, new LinearLayout.LayoutParams(
				0, dp(landscapePhone ? 44 : 52), 1f));
		page.addView(header);

		// Created before any board is built, because showPhoneBoard fills this container.
		content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		setContentView(page);
		Ui.protectActivityContent(this);

		// Accounts and subscriptions
		section(x("الاشتراكات والحسابات", "Subscriptions and accounts"));
		row(x("إدارة الاشتراكات المحفوظة", "Manage saved subscriptions"),
				() -> action("accounts"));
		row(x("ملفات المستخدمين المحلية", "Local user profiles"),
				() -> action("profiles"));
		row(x("حسابي وبيانات الاشتراك", "My subscription details"),
				() -> action("account"));
		row(x("إضافة الاشتراك من الجوال عبر QR", "Add subscription from phone using QR"),
				() -> action("pair"));
		row(x("الجوال ريموت والأجهزة المرتبطة", "Phone remote and paired devices"),
				() -> DeviceRemote.showConnections(this));

		// Appearance and accessibility
		section(x("المظهر وسهولة الوصول", "Appearance and accessibility"));
		row(x("اللغة", "Language"), () -> action("language"));
		row(x("لون التمييز", "Accent color"), () -> action("colors"));
		choice(x("الثيم", "Theme"), "theme",
				new String[]{"dark", "light", "sport", "cinema"},
				new String[]{x("داكن", "Dark"), x("فاتح", "Light"), x("رياضي", "Sport"), x("سينمائي", "Cinema")},
				"dark");
		choice(x("حركة الخلفية", "Background motion"), "background_speed",
				new String[]{"standard", "fast", "off"},
				new String[]{x("واضحة", "Visible"), x("سريعة", "Fast"), x("ثابتة", "Still")},
				"standard");
		toggle(x("تقليل الحركة والقلتش", "Reduce motion and glitch"),
				"reduced_motion", false, null);
		// Read once per build; the label shows it as a percentage, so 1.15 appears as "115%".
		float scale = prefs.getFloat("text_scale", 1f);
		row(x("حجم النص", "Text size")
				+ " · " + Math.round(scale * 100) + "%", () -> {
			float[] values = {1f, 1.15f, 1.3f, 1.5f};
			String[] labels = {"100%", "115%", "130%", "150%"};
			int checked = 0;
			// Picks the preset nearest to the stored scale by threshold. A stored 1.3 is at least
			// 1.25 but below 1.45, so option 2 (130%) is checked; a stored 1.2 checks option 1.
			if (scale >= 1.45f) checked = 3;
			else if (scale >= 1.25f) checked = 2;
			else if (scale >= 1.1f) checked = 1;
			new Ui.DialogBuilder(this).setTitle(x("حجم النص", "Text size"))
					.setSingleChoiceItems(labels, checked, (dialog, which) -> {
						prefs.edit().putFloat("text_scale", values[which]).apply();
						dialog.dismiss();
						showPage();
					})
					.setNegativeButton(Lang.get("cancel"), null).show();
		});
		toggle(x("تباين مرتفع وإبراز التحديد", "High contrast and focus"),
				"high_contrast", false, this::showPage);
		// All six orders of the three sections. Paired with the labels below, the first key names
		// the left section, so "series,live,movie" puts series on the left, live in the centre and
		// movies on the right.
		final String[] homeKeys = {"series,live,movie", "live,movie,series",
			"movie,series,live", "series,movie,live", "live,series,movie",
			"movie,live,series"};
		choice(x("ترتيب أقسام الرئيسية", "Home section order"), "home_order",
			homeKeys,
			new String[]{
				x("يمين: الأفلام · الوسط: القنوات · يسار: المسلسلات",
					"Right: movies · center: live · left: series"),
				x("يمين: المسلسلات · الوسط: الأفلام · يسار: القنوات",
					"Right: series · center: movies · left: live"),
				x("يمين: القنوات · الوسط: المسلسلات · يسار: الأفلام",
					"Right: live · center: series · left: movies"),
				x("يمين: القنوات · الوسط: الأفلام · يسار: المسلسلات",
					"Right: live · center: movies · left: series"),
				x("يمين: الأفلام · الوسط: المسلسلات · يسار: القنوات",
					"Right: movies · center: series · left: live"),
				x("يمين: المسلسلات · الوسط: القنوات · يسار: الأفلام",
					"Right: series · center: live · left: movies")},
			"series,live,movie");
		choice(x("شاشة بدء التشغيل", "Start screen"), "start_screen",
			new String[]{"home", "live", "movie", "series",
				"last_section", "last_channel"},
			new String[]{x("الرئيسية", "Home"), x("القنوات", "Live"),
				x("الأفلام", "Movies"), x("المسلسلات", "Series"),
				x("آخر قسم", "Last section"),
				x("آخر قناة", "Last channel")},
			"home");
		choice(x("شاشة التوقف", "Screensaver"), "screensaver_mode",
			new String[]{"off", "clock", "black"},
			new String[]{x("متوقفة", "Off"), x("ساعة", "Clock"),
				x("شاشة سوداء", "Black screen")},
			"off");
		intChoice(x("بدء شاشة التوقف بعد", "Screensaver delay"),
			"screensaver_minutes", new int[]{1, 3, 5, 10, 15}, 5,
			x(" دقائق", " minutes"));

		// Watching and playback
		section(x("المشاهدة والأداء", "Playback and performance"));
		choice(x("فك ترميز الفيديو", "Video decoding"), "decoder_mode",
				new String[]{"auto", "hardware", "software"},
				new String[]{x("تلقائي حسب الجهاز", "Automatic"), x("عتادي", "Hardware"),
						x("برمجي عند توفره", "Software when available")},
				"auto");
		choice(x("أبعاد الصورة", "Picture size"), "aspect_mode",
				new String[]{"fit", "fill", "zoom", "original"},
				new String[]{"Fit", "Fill", "Zoom", "Original ratio"},
				"fit");
		// buffer_mode stores 0, 1 or 2, and the labels array supplies the text for each value.
		intChoice(x("التخزين المؤقت", "Buffer"), "buffer_mode", new int[]{0, 1, 2}, 0,
				new String[]{x("متوازن", "Balanced"), x("زمن بدء أقل", "Low latency"), x("ثبات أعلى", "More stable")});
		intChoice(x("فاصل التقديم والإرجاع", "Seek interval"), "seek_step_seconds",
				new int[]{5, 10, 15, 30, 60}, 10, x(" ثانية", " seconds"));
		toggle(x("تشغيل الحلقة التالية تلقائيًا", "Auto-play next episode"), "auto_next", true, null);
		toggle(x("توفير البيانات عند توفر جودات متعددة", "Data saver for adaptive streams"), "data_saver", false, null);
		toggle(x("تصنيف القنوات تلقائيًا", "Classify channels automatically"), "auto_categories", false, null);
		intChoice(x("تحديث قائمة القنوات دوريًا", "Refresh channel list periodically"),
				"catalog_refresh_hours", new int[]{0, 1, 6, 12, 24}, 0,
				new String[]{
						x("يدوي فقط", "Manual only"),
						x("كل ساعة أثناء الاستخدام", "Hourly while active"),
						x("كل 6 ساعات أثناء الاستخدام", "Every 6 hours while active"),
						x("كل 12 ساعة أثناء الاستخدام", "Every 12 hours while active"),
						x("يوميًا أثناء الاستخدام", "Daily while active")
				});
		row(x("دليل البرامج والتوقيت والمطابقة", "Program guide, time zone and mapping"),
				() -> EpgActivity.open(this));

		// Privacy and control
		section(x("الخصوصية والتحكم", "Privacy and control"));
		row(x("قفل التطبيق برمز PIN", "App PIN lock"), () -> action("pin"));
		row(x("الرقابة الأبوية", "Parental controls"), () -> action("parental"));
		row(x("إدارة العناصر المخفية", "Manage hidden content"), () -> action("hidden"));
		// The callback runs after the new value has been written, so the getBoolean here sees the
		// state just switched to and clears recents only when privacy mode was turned on.
		toggle(x("وضع الخصوصية: تعطيل السجل والتوصيات", "Privacy mode: disable history and recommendations"),
				"privacy_mode", false, () -> {
					if (prefs.getBoolean("privacy_mode", false)) RecentStore.clear(this);
				});
		// The history is cleared only after the user presses Confirm in the dialog.
		row(x("مسح سجل المشاهدة مع الاحتفاظ بالمفضلة", "Clear history and keep favorites"), () -> confirm(x("مسح سجل المشاهدة؟", "Clear watch history?"), () -> {
			RecentStore.clear(this); toast(x("تم مسح السجل", "History cleared"));
		}));
		row(x("نسخة احتياطية مشفرة", "Encrypted backup"), () -> action("backup"));
		row(x("استيراد الإعدادات والاشتراكات", "Import settings and subscriptions"), () -> action("restore"));
		row(x("حذف جميع بيانات التطبيق المحلية", "Delete all local app data"),
				() -> action("clear_data"));

		// Help and updates
		section(x("المساعدة والتحديثات", "Help and updates"));
		row(x("الدعم الفني والملاحظات", "Technical support and feedback"),
				() -> SupportFeedback.show(this));
		row(x("فحص الاتصال وسجل الأخطاء", "Connection checks and error log"),
				() -> action("diagnostics"));
		row(x("مساعد الأعطال المحلي", "Local troubleshooting assistant"),
				() -> action("troubleshoot"));
		row(x("شرح إضافة الاشتراك", "Subscription setup guide"),
				() -> action("setup"));
		row(x("تجربة الواجهة دون اشتراك", "Try the interface without subscription"),
				() -> action("demo"));
		row(x("التحقق من التحديثات", "Check for updates"),
				() -> Updates.check(this, true));
		row(x("إشعارات التطبيق", "App notifications"),
				() -> Updates.notificationSettings(this));
		row(x("المساعدة", "Help"), () -> action("help"));

		App app = (App) getApplication();
		// Sign-out is added only when an account or items exist. Because it is the last row of the
		// last category, leaving it out shifts no other title or icon index.
		if (app.account != null || !app.items.isEmpty())
			row(x("تسجيل الخروج", "Sign out"), () -> action("logout"));

		// Footer text; the TV board later replaces it with a single line.
		TextView version = Ui.text(this, "المشغل التجريبي · " + version()
				+ "\n" + x("برمجة مطور المثال", "Developed by Example Developer"), 13);
		version.setTextColor(Ui.muted);
		version.setGravity(Gravity.CENTER);
		version.setPadding(0, dp(24), 0, dp(16));
		if (television) showTvBoard(page, version);
		else showPhoneBoard(page, version, landscapePhone);
		// Runs after the chosen board is built, so the font and Arabic dot handling reach every
		// tile.
		Ui.fontTree(page);
		Ui.preserveArabicDotsTree(page);
		Glitch.screen(this);
	}

	/**
	 * Throws if the row index has no matching title, which is why the title tables must match the
	 * rows added in showPage.
	 */
	String tvTitle(int category, int row) {
		return (Lang.rtl() ? TV_TITLES_AR : TV_TITLES_EN)[category][row];
	}

	String tvTabTitle(int category) {
		return new String[]{
				x("الحسابات", "Accounts"),
				x("المظهر", "Appearance"),
				x("المشاهدة", "Playback"),
				x("الخصوصية", "Privacy"),
				x("المساعدة", "Help")
		}[category];
	}

	void showTvBoard(LinearLayout page, TextView version) {
		// Clamps a restored or stale category into range; for example, 7 with five categories
		// becomes 4.
		tvCategory = Math.max(0, Math.min(
				tvCategory, tvCategories.size() - 1));
		LinearLayout tabs = new LinearLayout(this);
		tabs.setId(R.id.tv_settings_tabs);
		tabs.setGravity(Gravity.CENTER_VERTICAL);
		tabs.setBaselineAligned(false);
		List<View> tabViews = new ArrayList<>();
		for (int index = 0; index < tvCategories.size(); index++) {
			int selected = index;
			Button tab = Ui.button(this, tvTabTitle(index), () -> {
				tvCategory = selected;
				// Switching tabs resets focus to the first tile of the new category before the
				// rebuild.
				tvFocusIndex = 0;
				showPage();
			});
			tab.setId(View.generateViewId());
			// The activated state marks the tab of the category currently shown.
			tab.setActivated(index == tvCategory);
			tab.setTextSize(14);
			tab.setSingleLine(true);
			tab.setPadding(dp(6), 0, dp(6), 0);
			tab.setContentDescription(tvCategories.get(index).label);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					0, dp(44), 1f);
			params.setMargins(dp(3), 0, dp(3), 0);
			tabs.addView(tab, params);
			tabViews.add(tab);
		}
		page.addView(tabs, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));

		TextView category = Ui.text(this, tvCategories.get(tvCategory).label, 14);
		category.setId(R.id.tv_settings_category_title);
		category.setTextColor(Ui.muted);
		category.setGravity(Gravity.CENTER);
		category.setIncludeFontPadding(false);
		page.addView(category, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(26)));

		TvSettingsGrid grid = new TvSettingsGrid();
		grid.setId(R.id.tv_settings_grid);
		page.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		List<TvEntry> entries = tvCategories.get(tvCategory).entries;
		for (int rowIndex = 0; rowIndex < entries.size(); rowIndex++) {
			TvEntry entry = entries.get(rowIndex);
			String title = tvTitle(tvCategory, rowIndex);
			// The value part of the label becomes the tile status: "Theme · Dark" gives "Dark",
			// while rows without " · " get no status line.
			String status = entry.label.contains(" · ")
					? entry.label.substring(entry.label.indexOf(" · ") + 3)
					: "";
			// checked is non-null only for toggles, and their status becomes On or Off instead of
			// a label suffix.
			if (entry.checked != null) {
				status = x(entry.checked ? "مفعّل" : "متوقف", entry.checked ? "On" : "Off");
			}
			LinearLayout card = new LinearLayout(this);
			card.setId(View.generateViewId());
			card.setTag(TV_ICONS[tvCategory][rowIndex]);
			card.setOrientation(LinearLayout.VERTICAL);
			card.setGravity(Gravity.CENTER);
			card.setPadding(dp(8), dp(6), dp(8), dp(6));
			card.setFocusable(true);
			card.setClickable(true);
			card.setBackground(Ui.card(this));
			card.setContentDescription(entry.label
					+ (entry.checked == null ? "" : " · " + status));

			ImageView iconView = new ImageView(this);
			iconView.setId(R.id.tv_settings_icon);
			iconView.setImageDrawable(new SettingsIcon(
					TV_ICONS[tvCategory][rowIndex]));
			iconView.setImportantForAccessibility(
					View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			card.addView(iconView, new LinearLayout.LayoutParams(dp(32), dp(32)));
			LinearLayout textGroup = new LinearLayout(this);
			textGroup.setOrientation(LinearLayout.VERTICAL);
			textGroup.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams textParams =
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			textParams.setMargins(0, dp(8), 0, 0);
			card.addView(textGroup, textParams);
			TextView titleView = Ui.text(this, title, 14);
			titleView.setId(R.id.tv_settings_tile_title);
			titleView.setIncludeFontPadding(false);
			titleView.setGravity(Gravity.CENTER);
			titleView.setMaxLines(2);
			titleView.setEllipsize(TextUtils.TruncateAt.END);
			textGroup.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			if (!status.isEmpty()) {
				TextView statusView = Ui.text(this, status, 11);
				statusView.setId(R.id.tv_settings_tile_value);
				statusView.setIncludeFontPadding(false);
				statusView.setTextColor(Ui.muted);
				statusView.setGravity(Gravity.CENTER);
				statusView.setMaxLines(1);
				statusView.setEllipsize(TextUtils.TruncateAt.END);
				LinearLayout.LayoutParams statusParams =
						new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				statusParams.topMargin = dp(2);
				textGroup.addView(statusView, statusParams);
			}
			int cardIndex = rowIndex;
			// Records focus as it moves, so the next rebuild can put focus back on the same tile.
			card.setOnFocusChangeListener((v, focused) -> {
				if (focused) tvFocusIndex = cardIndex;
			});
			card.setOnClickListener(v -> {
				// Set before running the action because many actions call showPage, which reads
				// tvFocusIndex to decide where focus goes.
				tvFocusIndex = cardIndex;
				Glitch.panel(this, card);
				entry.action.run();
			});
			grid.addView(card);
		}

		for (int index = 0; index < tabViews.size(); index++) {
			View tab = tabViews.get(index);
			// In right-to-left layout the tabs run right to left, so the tab on the left is index
			// + 1. At either end the link points back to the tab itself, so focus stops there.
			int previous = Lang.rtl() ? index + 1 : index - 1;
			int next = Lang.rtl() ? index - 1 : index + 1;
			if (previous < 0 || previous >= tabViews.size()) previous = index;
			if (next < 0 || next >= tabViews.size()) next = index;
			tab.setNextFocusLeftId(tabViews.get(previous).getId());
			tab.setNextFocusRightId(tabViews.get(next).getId());
			if (grid.getChildCount() > 0) {
				tab.setNextFocusDownId(grid.getChildAt(0).getId());
			}
			tab.setNextFocusUpId(R.id.tv_settings_back);
		}
		// The grid has not been measured yet, so columns still holds its initial 6. For row
		// grouping this matches the measured value min(6, count). Left and right links stay inside
		// one row: with 9 tiles, index 5's next is 6, which is in row 1, so it stays on 5. Tiles
		// in the first row go up to the selected tab, index 8 goes up to 2, and tiles with nothing
		// below point down to themselves.
		for (int index = 0; index < grid.getChildCount(); index++) {
			View card = grid.getChildAt(index);
			int columns = grid.columns;
			int previous = Lang.rtl() ? index + 1 : index - 1;
			int next = Lang.rtl() ? index - 1 : index + 1;
			if (previous < 0 || previous >= grid.getChildCount()
					|| previous / columns != index / columns) previous = index;
			if (next < 0 || next >= grid.getChildCount()
					|| next / columns != index / columns) next = index;
			card.setNextFocusLeftId(grid.getChildAt(previous).getId());
			card.setNextFocusRightId(grid.getChildAt(next).getId());
			card.setNextFocusUpId((index < columns
					? tabViews.get(tvCategory) : grid.getChildAt(index - columns)).getId());
			int below = index + columns;
			card.setNextFocusDownId(below < grid.getChildCount()
					? grid.getChildAt(below).getId() : card.getId());
		}

		// On television the footer is reduced to one short line so it fits a fixed 20 dp strip
		// under the grid.
		version.setId(R.id.tv_settings_footer);
		version.setTextSize(11);
		version.setSingleLine(true);
		version.setHorizontallyScrolling(false);
		version.setText("المشغل التجريبي · " + version());
		version.setPadding(0, 0, 0, 0);
		version.setIncludeFontPadding(false);
		page.addView(version, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(20)));
		// Falls back to the selected tab when no valid tile index is stored, for example -1 after
		// a fresh start.
		View focus = tvFocusIndex >= 0 && tvFocusIndex < grid.getChildCount()
				? grid.getChildAt(tvFocusIndex) : tabViews.get(tvCategory);
		// Posted so focus is requested after the views are attached. The check skips a view that a
		// later rebuild has replaced, or that belongs to a finishing activity.
		page.post(() -> {
			if (!isFinishing() && focus.isAttachedToWindow()) focus.requestFocus();
		});
	}

	void showPhoneBoard(LinearLayout page, TextView version,
			boolean landscapePhone) {
		phoneScroll = new ScrollView(this);
		ScrollView scroll = phoneScroll;
		scroll.setTag("phone-settings-scroll");
		scroll.setFillViewport(false);
		scroll.setClipToPadding(false);
		scroll.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		// Gives the scrolling container the same id the TV grid uses.
		content.setId(R.id.tv_settings_grid);
		content.setPadding(0, dp(8), 0, dp(8));
		scroll.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		page.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		for (int categoryIndex = 0; categoryIndex < tvCategories.size();
				categoryIndex++) {
			TextView title = Ui.text(this, tvCategories.get(categoryIndex).label,
					landscapePhone ? 18 : 19);
			title.setTag("phone-settings-section-" + categoryIndex);
			title.setTextColor(Ui.accent);
			title.setIncludeFontPadding(false);
			// The first heading gets a smaller top gap (4 dp) than the later ones (20 dp).
			title.setPadding(dp(2), categoryIndex == 0 ? dp(4) : dp(20),
					dp(2), dp(12));
			content.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			PhoneSettingsGrid grid = new PhoneSettingsGrid(landscapePhone);
			grid.setTag("phone-settings-grid-" + categoryIndex);
			phoneGrids.add(grid);
			content.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			List<TvEntry> entries = tvCategories.get(categoryIndex).entries;
			for (int rowIndex = 0; rowIndex < entries.size(); rowIndex++) {
				grid.addView(phoneTile(categoryIndex, rowIndex,
						entries.get(rowIndex)));
			}
		}
		version.setId(R.id.tv_settings_footer);
		version.setTextSize(12);
		version.setText("المشغل التجريبي · " + version()
				+ "\n" + x("برمجة مطور المثال", "Developed by Example Developer"));
		version.setPadding(0, dp(20), 0, dp(12));
		version.setIncludeFontPadding(false);
		content.addView(version, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// The offset is captured now and applied in a one-time pre-draw listener, once layout has
		// given the content its height; scrolling earlier would be limited by an empty view. The
		// listener removes itself, and it does nothing if a newer rebuild has already replaced
		// phoneScroll.
		int restore = phoneScrollY;
		scroll.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver
				.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				scroll.getViewTreeObserver().removeOnPreDrawListener(this);
				if (phoneScroll == scroll) scroll.scrollTo(0, restore);
				return true;
			}
		});
	}

	/**
	 * Builds the same card as the TV board, but without focus tracking or focus links; a click
	 * only runs the entry's action.
	 */
	View phoneTile(int category, int rowIndex, TvEntry entry) {
		String title = tvTitle(category, rowIndex);
		String status = entry.label.contains(" · ")
				? entry.label.substring(entry.label.indexOf(" · ") + 3)
				: "";
		if (entry.checked != null) {
			status = x(entry.checked ? "مفعّل" : "متوقف",
					entry.checked ? "On" : "Off");
		}
		LinearLayout card = new LinearLayout(this);
		card.setId(View.generateViewId());
		card.setTag(TV_ICONS[category][rowIndex]);
		card.setOrientation(LinearLayout.VERTICAL);
		card.setGravity(Gravity.CENTER);
		card.setPadding(dp(8), dp(6), dp(8), dp(6));
		card.setFocusable(true);
		card.setClickable(true);
		card.setBackground(Ui.card(this));
		card.setContentDescription(entry.label + (entry.checked == null
				? "" : " · " + status));
		ImageView icon = new ImageView(this);
		icon.setId(R.id.tv_settings_icon);
		icon.setImageDrawable(new SettingsIcon(TV_ICONS[category][rowIndex]));
		icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		card.addView(icon, new LinearLayout.LayoutParams(dp(32), dp(32)));
		LinearLayout textGroup = new LinearLayout(this);
		textGroup.setOrientation(LinearLayout.VERTICAL);
		textGroup.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams textParams =
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textParams.setMargins(0, dp(8), 0, 0);
		card.addView(textGroup, textParams);
		TextView titleView = Ui.text(this, title, 14);
		titleView.setId(R.id.tv_settings_tile_title);
		titleView.setIncludeFontPadding(false);
		titleView.setGravity(Gravity.CENTER);
		titleView.setMaxLines(2);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		textGroup.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		if (!status.isEmpty()) {
			TextView statusView = Ui.text(this, status, 11);
			statusView.setId(R.id.tv_settings_tile_value);
			statusView.setIncludeFontPadding(false);
			statusView.setTextColor(Ui.muted);
			statusView.setGravity(Gravity.CENTER);
			statusView.setMaxLines(1);
			statusView.setEllipsize(TextUtils.TruncateAt.END);
			LinearLayout.LayoutParams statusParams =
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			statusParams.topMargin = dp(2);
			textGroup.addView(statusView, statusParams);
		}
		card.setOnClickListener(v -> {
			Glitch.panel(this, card);
			entry.action.run();
		});
		return card;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The screensaver is attached while the screen is in the foreground and detached in
		// onPause.
		IdleScreensaver.attach(this);
	}

	@Override
	protected void onPause() {
		IdleScreensaver.detach(this);
		super.onPause();
	}

	/**
	 * Returns an empty string when the package lookup throws.
	 */
	String version() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception ignored) {
			return "";
		}
	}

	/**
	 * The entry model, rebuilt on each showPage; its categories and entries are shared by both
	 * boards and by the title and icon tables.
	 */
	final List<TvCategory> tvCategories = new ArrayList<>();
	void section(String title) {
		tvCategories.add(new TvCategory(title));
	}

	/**
	 * Adds to the most recent category, so section must have been called first; otherwise get(-1)
	 * throws.
	 */
	void row(String title, Runnable action) {
		tvCategories.get(tvCategories.size() - 1).entries.add(
				new TvEntry(title, action, null));
	}

	void toggle(String title, String key, boolean def, Runnable after) {
		// Read only for the On or Off shown at build time. The action reads the live value again
		// and stores its opposite.
		boolean checked = prefs.getBoolean(key, def);
		tvCategories.get(tvCategories.size() - 1).entries.add(new TvEntry(title,
				() -> {
			prefs.edit().putBoolean(key, !prefs.getBoolean(key, def)).apply();
			int generation = pageGeneration;
			if (after != null) after.run();
			// An after-callback such as this::showPage has already rebuilt the page and changed
			// the generation, so a second rebuild is skipped, as it is when the activity is
			// finishing.
			if (generation != pageGeneration || isFinishing()) return;
			showPage();
		}, checked));
	}

	void choice(String title, String key, String[] values, String[] labels,
	                    String def) {
		String current = prefs.getString(key, def);
		int selected = 0;
		// An unknown stored value leaves selection at index 0; a stored "neon" theme would show
		// and check "Dark". If values repeat, the last match wins. labels must be at least as long
		// as values.
		for (int i = 0; i < values.length; i++) if (values[i].equals(current)) selected = i;
		final int checked = selected;
		row(title + " · " + labels[selected], () -> new Ui.DialogBuilder(this)
				.setTitle(title).setSingleChoiceItems(labels, checked, (dialog, which) -> {
					prefs.edit().putString(key, values[which]).apply();
					dialog.dismiss();
					showPage();
				}).setNegativeButton(Lang.get("cancel"), null).show());
	}

	void intChoice(String title, String key, int[] values, int def, String suffix) {
		String[] labels = new String[values.length];
		// Builds labels from number and suffix, so 5 with " minutes" gives "5 minutes".
		for (int i = 0; i < labels.length; i++) labels[i] = values[i] + suffix;
		intChoice(title, key, values, def, labels);
	}

	void intChoice(String title, String key, int[] values, int def, String[] labels) {
		int current = prefs.getInt(key, def);
		int selected = 0;
		// As in choice, a stored number not in values falls back to the first label;
		// seek_step_seconds set to 7 would show "5 seconds".
		for (int i = 0; i < values.length; i++) if (values[i] == current) selected = i;
		final int checked = selected;
		row(title + " · " + labels[selected], () -> new Ui.DialogBuilder(this)
				.setTitle(title).setSingleChoiceItems(labels, checked, (dialog, which) -> {
					prefs.edit().putInt(key, values[which]).apply();
					dialog.dismiss();
					showPage();
				}).setNegativeButton(Lang.get("cancel"), null).show());
	}

	/**
	 * Hands the action key back to the caller, which handles it once this activity has finished.
	 */
	void action(String value) {
		setResult(RESULT_OK, new Intent().putExtra("settings_action", value));
		finish();
	}

	/**
	 * The action runs only on the positive button; Cancel just closes the dialog.
	 */
	void confirm(String title, Runnable action) {
		new Ui.DialogBuilder(this).setTitle(title)
				.setPositiveButton(x("تأكيد", "Confirm"), (dialog, which) -> action.run())
				.setNegativeButton(Lang.get("cancel"), null).show();
	}

	void toast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// On television, key-down D-pad presses move focus with focusSearch, which follows the
		// next-focus ids set in showTvBoard. The key is consumed only when focus actually moves.
		// At an edge the link points to the focused view itself, so the event falls through to
		// default handling.
		if (television && event.getAction() == KeyEvent.ACTION_DOWN) {
			View focused = getWindow().getDecorView().findFocus();
			View destination = null;
			if (focused != null) {
				switch (event.getKeyCode()) {
					case KeyEvent.KEYCODE_DPAD_DOWN:
						destination = focused.focusSearch(View.FOCUS_DOWN); break;
					case KeyEvent.KEYCODE_DPAD_UP:
						destination = focused.focusSearch(View.FOCUS_UP); break;
					case KeyEvent.KEYCODE_DPAD_LEFT:
						destination = focused.focusSearch(View.FOCUS_LEFT); break;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						destination = focused.focusSearch(View.FOCUS_RIGHT); break;
				}
			}
			if (destination != null && destination != focused
					&& destination.requestFocus()) return true;
		}
		return super.dispatchKeyEvent(event);
	}

	static final class TvCategory {
		final String label;
		final List<TvEntry> entries = new ArrayList<>();
		TvCategory(String label) { this.label = label; }
	}

	/**
	 * checked is null for plain rows and non-null for toggles; that difference decides whether a
	 * tile shows On or Off.
	 */
	static final class TvEntry {
		final String label;
		final Runnable action;
		final Boolean checked;
		TvEntry(String label, Runnable action, Boolean checked) {
			this.label = label;
			this.action = action;
			this.checked = checked;
		}
	}

	/**
	 * Lays out square tiles for one phone category. Portrait always uses 2 columns. Landscape fits
	 * as many 160 dp columns as the width allows, held between 3 and 4: at 700 dp that gives 4,
	 * and at 400 dp it gives 2, raised to 3.
	 */
	final class PhoneSettingsGrid extends ViewGroup {
		final boolean landscape;
		final int gap = dp(8);
		int columns;
		int rows;
		int side;

		PhoneSettingsGrid(boolean landscape) {
			super(SettingsActivity.this);
			this.landscape = landscape;
			setClipToPadding(false);
		}

		@Override
		protected void onMeasure(int widthSpecification,
				int heightSpecification) {
			int width = MeasureSpec.getSize(widthSpecification);
			columns = landscape
					? Math.max(3, Math.min(4, width / dp(160)))
					: 2;
			rows = Math.max(1, (getChildCount() + columns - 1) / columns);
			// Tile side is the width left after gaps, split per column and capped at 160 dp. A 360
			// dp portrait width gives (360 - 8) / 2 = 176, capped to 160.
			side = Math.max(0, Math.min(dp(160),
					(width - gap * (columns - 1)) / columns));
			for (int index = 0; index < getChildCount(); index++) {
				getChildAt(index).measure(
						MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY));
			}
			// Height wraps the rows so the outer ScrollView can scroll; 11 tiles in 2 columns make
			// 6 rows, giving 6 sides plus 5 gaps.
			setMeasuredDimension(width,
					rows * side + Math.max(0, rows - 1) * gap);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top,
				int right, int bottom) {
			int occupiedWidth = columns * side + (columns - 1) * gap;
			// Centres the block of tiles horizontally. In right-to-left layout, column 0 starts at
			// the right edge, so the first tile appears on the right.
			int horizontalInset = Math.max(0,
					(getWidth() - occupiedWidth) / 2);
			boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
			for (int index = 0; index < getChildCount(); index++) {
				int column = index % columns;
				int row = index / columns;
				int tileLeft = rtl
						? getWidth() - horizontalInset - side
						- column * (side + gap)
						: horizontalInset + column * (side + gap);
				int tileTop = row * (side + gap);
				getChildAt(index).layout(tileLeft, tileTop,
						tileLeft + side, tileTop + side);
			}
		}
	}

	/**
	 * Lays out one TV category in up to 6 columns of square tiles. The tile side is the smaller of
	 * the width fit and the height fit, capped at 160 dp, so every tile fits the space the page's
	 * weight gives the grid; for example, 9 tiles give 6 columns and 2 rows.
	 */
	final class TvSettingsGrid extends ViewGroup {
		final int gap = dp(8);
		int columns = 6;
		int rows;
		int cellWidth;
		int cellHeight;

		TvSettingsGrid() {
			super(SettingsActivity.this);
			setClipToPadding(false);
		}

		@Override
		protected void onMeasure(int widthSpecification, int heightSpecification) {
			int width = MeasureSpec.getSize(widthSpecification);
			int height = MeasureSpec.getSize(heightSpecification);
			columns = Math.max(1, Math.min(6, getChildCount()));
			rows = Math.max(1, (getChildCount() + columns - 1) / columns);
			int fittedWidth = (width - gap * (columns - 1)) / columns;
			int fittedHeight = (height - gap * (rows - 1)) / rows;
			cellWidth = Math.max(0, Math.min(dp(160), Math.min(fittedWidth, fittedHeight)));
			cellHeight = cellWidth;
			for (int index = 0; index < getChildCount(); index++) {
				getChildAt(index).measure(
						MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
			}
			// Takes the full given size instead of wrapping, so it fills the weighted space and
			// centres its tiles inside it.
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			int occupiedHeight = rows * cellHeight + (rows - 1) * gap;
			// Any space left after the rows is split evenly above and below, which centres the
			// tiles vertically.
			int firstTop = Math.max(0, (getHeight() - occupiedHeight) / 2);
			int occupiedWidth = columns * cellWidth + (columns - 1) * gap;
			int horizontalInset = Math.max(0, (getWidth() - occupiedWidth) / 2);
			boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
			for (int index = 0; index < getChildCount(); index++) {
				int column = index % columns;
				int row = index / columns;
				int tileLeft = rtl
						? getWidth() - horizontalInset - cellWidth - column * (cellWidth + gap)
						: horizontalInset + column * (cellWidth + gap);
				int tileTop = firstTop + row * (cellHeight + gap);
				getChildAt(index).layout(tileLeft, tileTop,
						tileLeft + cellWidth, tileTop + cellHeight);
			}
		}
	}
}
