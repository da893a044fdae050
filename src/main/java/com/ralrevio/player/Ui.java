/*
 * Keeps one process-wide visual state in static fields (palette colors, light and high-contrast
 * flags, text scale, cached font), which init fills from the "preferences" SharedPreferences. The
 * builders and drawables read those fields at the moment they run, so init must come first or they
 * use the dark defaults; a Grid keeps the colors it saw when it was built. protectActivityContent
 * and applySafeInsets make the window edge-to-edge and pad content children by bar, cutout and
 * keyboard insets. fontTree, scaleText and preserveArabicDots walk view trees to apply the font,
 * scaled sizes, adaptive text color and extra descent under a trailing Arabic Yeh. Small Drawable
 * classes draw card states, a back chevron, a settings glyph wrapper, two social badges and an
 * animated grid background.
 */
package com.ralrevio.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.LineHeightSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/** Shared visual system: palettes, font, text scaling and reusable card drawables. */
public final class Ui {
  /**
   * Dark-theme defaults; init overwrites all four palette fields, and every builder below reads
   * them when it is called.
   */
  public static int background = 0xFF07090E;
  public static int foreground = 0xFFFFFFFF;
  public static int muted = 0xFFA6B5C8;
  public static int accent = 0xFF52BAFF;
  /**
   * True only when the stored theme is exactly "light"; it selects light system-bar icons and the
   * "paper" card colors.
   */
  private static boolean light;

  private static boolean highContrast;

  /**
   * Multiplier applied by scaleText; init clamps it to 0.85..1.5.
   */
  private static float textScale = 1f;

  /**
   * Filled by font on first use and shared by every later caller.
   */
  private static Typeface typeface;

  private Ui() {}

  /** Keeps Android window insets from covering app controls on edge-to-edge devices. */
  public static void protectActivityContent(Activity activity) {
    // These two activities are left with their own window setup.
    if (activity instanceof PlayerActivity || activity instanceof SplashActivity) return;
    final View root = activity.findViewById(android.R.id.content);
    if (root == null) return;
    // On API 30+ the mask names both light-bar flags, so the dark theme clears them and the light
    // theme sets them.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      activity.getWindow().setDecorFitsSystemWindows(false);
      final WindowInsetsController controller = activity.getWindow().getInsetsController();
      if (controller != null)
        controller.setSystemBarsAppearance(
            light
                ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                : 0,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    } else {
      // Before API 30 the existing flags are kept, the layout flags let content draw behind the
      // bars, and only the light-bar bits are toggled.
      final View decor = activity.getWindow().getDecorView();
      final int flags = decor.getSystemUiVisibility();
      decor.setSystemUiVisibility(
          light
              ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                  | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              : (flags | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                  & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
    // Bars become transparent because content now lays out beneath them; the inset padding below
    // supplies the spacing.
    activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
    activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);
    // Disables the system scrim that would otherwise tint the transparent bars.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      activity.getWindow().setNavigationBarContrastEnforced(false);
      activity.getWindow().setStatusBarContrastEnforced(false);
    }
    // Lets the window extend into the cutout area: ALWAYS on API 30+, SHORT_EDGES on API 28 and
    // 29.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      final WindowManager.LayoutParams params = activity.getWindow().getAttributes();
      params.layoutInDisplayCutoutMode =
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
              ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
              : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      activity.getWindow().setAttributes(params);
    }
    // Root padding is zeroed so only its children receive inset padding; the palette background
    // shows through the transparent bars.
    root.setPadding(0, 0, 0, 0);
    root.setBackgroundColor(background);
    // The tag ensures the listeners are installed once per root even when this method runs again,
    // for example after a theme change.
    if (root.getTag(R.id.ui_safe_area_listener) == null) {
      root.setTag(R.id.ui_safe_area_listener, Boolean.TRUE);
      root.setOnApplyWindowInsetsListener(
          (view, insets) -> {
            // Pads each direct child rather than the root, and returns the insets unconsumed so
            // children can still read them.
            if (view instanceof ViewGroup) {
              ViewGroup group = (ViewGroup) view;
              for (int child = 0; child < group.getChildCount(); child++)
                applySafeInsets(group.getChildAt(child), insets);
            } else applySafeInsets(view, insets);
            return insets;
          });
      // Insets dispatched before attachment can be missed, so they are requested again whenever
      // the root attaches.
      root.addOnAttachStateChangeListener(
          new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
              view.requestApplyInsets();
            }

            @Override
            public void onViewDetachedFromWindow(View view) {}
          });
    }
    // Covers a root that is already attached, where the attach callback will not fire.
    root.requestApplyInsets();
  }

  /**
   * Adds the current safe insets to the view's original padding, which is captured once in a tag
   * so repeated dispatches do not pile up. Example: base top 16 px with a 24 px status bar gives
   * 40 px, and a second dispatch with the same insets still gives 40 px, not 64 px.
   */
  public static void applySafeInsets(View view, WindowInsets insets) {
    Object stored = view.getTag(R.id.ui_safe_area_base);
    final int[] base =
        stored instanceof int[]
            ? (int[]) stored
            : new int[] {
              view.getPaddingLeft(), view.getPaddingTop(),
              view.getPaddingRight(), view.getPaddingBottom()
            };
    if (!(stored instanceof int[])) view.setTag(R.id.ui_safe_area_base, base);
    final int left;
    final int top;
    final int right;
    final int bottom;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      final Insets safe =
          insets.getInsets(
              WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
      final Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
      left = safe.left;
      top = safe.top;
      right = safe.right;
      // The bottom takes the larger of the bar and keyboard insets, so an open keyboard pushes
      // content up instead of stacking on the navigation bar.
      bottom = Math.max(safe.bottom, keyboard.bottom);
    } else {
      int l = insets.getSystemWindowInsetLeft();
      int t = insets.getSystemWindowInsetTop();
      int r = insets.getSystemWindowInsetRight();
      int b = insets.getSystemWindowInsetBottom();
      // Before API 30 each side is the larger of the system-window inset and the cutout's safe
      // inset (cutout data exists only from API 28).
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
        l = Math.max(l, insets.getDisplayCutout().getSafeInsetLeft());
        t = Math.max(t, insets.getDisplayCutout().getSafeInsetTop());
        r = Math.max(r, insets.getDisplayCutout().getSafeInsetRight());
        b = Math.max(b, insets.getDisplayCutout().getSafeInsetBottom());
      }
      left = l;
      top = t;
      right = r;
      bottom = b;
    }
    view.setPadding(
        base[0] + left, base[1] + top, base[2] + right, base[3] + bottom);
  }

  /**
   * Forces one ellipsized line and auto-sizes from 12 sp up to maxSp in 1 sp steps; the auto-size
   * API rejects a maxSp that is not above 12.
   */
  public static void compactHeading(TextView view, int maxSp) {
    view.setSingleLine(true);
    view.setMaxLines(1);
    view.setEllipsize(TextUtils.TruncateAt.END);
    view.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
    view.setIncludeFontPadding(false);
    view.setAutoSizeTextTypeUniformWithConfiguration(12, maxSp, 1, TypedValue.COMPLEX_UNIT_SP);
  }

  /**
   * Pairs the unscaled size with the size scaleText applied, so a later pass can tell whether the
   * view still shows a size this class set.
   */
  private static final class TextMetrics {
    final float basePixels;
    final float appliedPixels;

    TextMetrics(float basePixels, float appliedPixels) {
      this.basePixels = basePixels;
      this.appliedPixels = appliedPixels;
    }
  }

  /**
   * Loaded from assets only once; later calls return the cached face and ignore their context.
   */
  public static Typeface font(Context context) {
    if (typeface == null)
      typeface = Typeface.createFromAsset(context.getAssets(), "ralrevio.otf");
    return typeface;
  }

  /**
   * The player screen keeps fixed light-on-dark text colors whatever the theme.
   */
  private static boolean playback(Context context) {
    return context instanceof PlayerActivity;
  }

  public static int foregroundFor(Context context) {
    return playback(context) ? Color.WHITE : foreground;
  }

  public static int mutedFor(Context context) {
    return playback(context) ? 0xFFB4C3D7 : muted;
  }

  /**
   * Recursively applies the font and text scale to every TextView. Non-buttons are recolored only
   * if their color is plain white or equals the tint this class last recorded, so text given
   * another color (such as accent) keeps it. Example: light-theme text tagged 0xFF111C2D still
   * matches its tag after the theme turns dark, so it becomes white; retagging lets the next pass
   * find it again.
   */
  public static void fontTree(View view) {
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      text.setTypeface(font(view.getContext()));
      scaleText(text);
      Object tagged = text.getTag(R.id.ui_text_tint);
      int color = text.getCurrentTextColor();
      if (!(text instanceof Button)
          && (color == Color.WHITE
              || tagged instanceof Integer && color == (Integer) tagged)) {
        int adaptive = foregroundFor(view.getContext());
        text.setTextColor(adaptive);
        text.setTag(R.id.ui_text_tint, adaptive);
      }
    }
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) fontTree(((ViewGroup) view).getChildAt(i));
  }

  /**
   * Adds extra line descent to text containing a final Arabic Yeh (ي) so the dots below it are
   * not clipped. Editable fields are left untouched.
   */
  public static void preserveArabicDots(TextView view) {
    // Returns early for EditText and for text with no word-final Yeh.
    if (view instanceof EditText || !hasFinalArabicYeh(view.getText(), 0, view.length())) return;
    // A span already covering the whole text means the work is done; returning avoids resetting
    // the text again.
    if (view.getText() instanceof Spanned) {
      Spanned existing = (Spanned) view.getText();
      for (ArabicDotHeight span : existing.getSpans(0, existing.length(), ArabicDotHeight.class))
        if (existing.getSpanStart(span) == 0 && existing.getSpanEnd(span) == existing.length())
          return;
    }
    // Any partial spans are removed so exactly one span covers the full range.
    SpannableString spannable = new SpannableString(view.getText());
    for (ArabicDotHeight span : spannable.getSpans(0, spannable.length(), ArabicDotHeight.class))
      spannable.removeSpan(span);
    spannable.setSpan(
        new ArabicDotHeight(), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    view.setText(spannable);
  }

  public static void preserveArabicDotsTree(View view) {
    if (view instanceof TextView) preserveArabicDots((TextView) view);
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        preserveArabicDotsTree(((ViewGroup) view).getChildAt(i));
  }

  /**
   * Scans [start, end), clamped to the text, for a Yeh that ends a word. Non-spacing and spacing
   * combining marks after it are skipped, and this lookahead may run past end to the end of the
   * whole text. The Yeh counts when nothing follows or the next character is not an Arabic letter.
   * Example: a Yeh followed by a space gives true; a Yeh, a mark, then an Arabic letter gives
   * false.
   */
  static boolean hasFinalArabicYeh(CharSequence text, int start, int end) {
    for (int i = Math.max(0, start); i < Math.min(end, text.length()); i++) {
      if (text.charAt(i) == 'ي') {
        int next = i + 1;
        while (next < text.length()) {
          int type = Character.getType(text.charAt(next));
          if (type != Character.NON_SPACING_MARK && type != Character.COMBINING_SPACING_MARK) break;
          next++;
        }
        if (next >= text.length() || !arabicLetter(text.charAt(next))) return true;
      }
    }
    return false;
  }

  /**
   * Only letters in the five Arabic blocks continue a word; digits, punctuation and Latin letters
   * end it.
   */
  private static boolean arabicLetter(char value) {
    Character.UnicodeBlock block = Character.UnicodeBlock.of(value);
    return Character.isLetter(value)
        && (block == Character.UnicodeBlock.ARABIC
            || block == Character.UnicodeBlock.ARABIC_SUPPLEMENT
            || block == Character.UnicodeBlock.ARABIC_EXTENDED_A
            || block == Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_A
            || block == Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_B);
  }

  /**
   * Layout calls the density-aware chooseHeight for a span implementing WithDensity; the plain
   * overload stays empty.
   */
  static final class ArabicDotHeight implements LineHeightSpan.WithDensity {
    @Override
    public void chooseHeight(
        CharSequence text,
        int start,
        int end,
        int spanStart,
        int lineTop,
        Paint.FontMetricsInt metrics,
        TextPaint paint) {
      // Only lines that themselves hold a final Yeh are deepened. Example: 40 px text needs a
      // descent of ceil(22.0) = 22 px; bottom is raised to match so the extra space is actually
      // reserved.
      if (hasFinalArabicYeh(text, start, end)) {
        int required = (int) Math.ceil(paint.getTextSize() * 0.55f);
        metrics.descent = Math.max(metrics.descent, required);
        metrics.bottom = Math.max(metrics.bottom, metrics.descent);
      }
    }

    @Override
    public void chooseHeight(
        CharSequence text,
        int start,
        int end,
        int spanStart,
        int lineTop,
        Paint.FontMetricsInt metrics) {}
  }

  /**
   * Keeps scaling idempotent: if the current size is within 0.1 px of what was last applied, the
   * stored base is reused; otherwise the size was changed elsewhere and becomes the new base.
   * Example: base 42 px at scale 1.2 gives 50.4 px, and a second call yields 50.4 px again, not
   * 60.48.
   */
  private static void scaleText(TextView text) {
    float current = text.getTextSize();
    Object storedMetrics = text.getTag(R.id.ui_text_metrics);
    if (storedMetrics instanceof TextMetrics) {
      TextMetrics metrics = (TextMetrics) storedMetrics;
      if (Math.abs(metrics.appliedPixels - current) < .1f) {
        current = metrics.basePixels;
      }
    }
    float scaled = current * textScale;
    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaled);
    text.setTag(
        R.id.ui_text_metrics,
        new TextMetrics(current, scaled));
  }

  public static void init(Context context) {
    SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    String theme = preferences.getString("theme", "dark");
    light = "light".equals(theme);
    highContrast = preferences.getBoolean("high_contrast", false);
    // getFloat throws ClassCastException when the key holds another type; the scale then falls
    // back to 1. Example: a stored 2.0 clamps to 1.5, and 0.5 to 0.85.
    try {
      textScale =
          Math.max(0.85f, Math.min(1.5f, preferences.getFloat("text_scale", 1f)));
    } catch (ClassCastException ignored) {
      textScale = 1f;
    }
    // Theme names other than "light", "sport" and "cinema" take the dark branch here and in
    // background below.
    int defaultAccent =
        light ? 0xFF005A9C : "sport".equals(theme) ? 0xFF35E39C : "cinema".equals(theme) ? 0xFFFFC46B : 0xFF52BAFF;
    accent = preferences.getInt("accent", defaultAccent);
    // An accent that equals the dark default is treated as not chosen under any other theme name
    // and replaced by that theme's default.
    if (!"dark".equals(theme) && accent == 0xFF52BAFF) accent = defaultAccent;
    // Light high-contrast always overrides the stored accent.
    if (light && highContrast) accent = 0xFF004781;
    foreground = light ? 0xFF111C2D : 0xFFFFFFFF;
    muted = light ? 0xFF46556B : highContrast ? 0xFFDCE6F5 : 0xFFA6B5C8;
    background = light ? 0xFFEEF3FA : "sport".equals(theme) ? 0xFF061712 : "cinema".equals(theme) ? 0xFF130D18 : 0xFF07090E;
    Lang.init(context);
    // Window animations are turned off (0) when Glitch.reduced is true.
    if (context instanceof Activity)
      ((Activity) context)
          .getWindow()
          .setWindowAnimations(Glitch.reduced(context) ? 0 : R.style.GlitchWindow);
    // Non-player activities get bars painted in the background color with matching icon contrast;
    // protectActivityContent later sets those bars transparent.
    if (context instanceof Activity && !playback(context)) {
      Activity activity = (Activity) context;
      activity.getWindow().setStatusBarColor(background);
      activity.getWindow().setNavigationBarColor(background);
      View decor = activity.getWindow().getDecorView();
      int flags = decor.getSystemUiVisibility();
      decor.setSystemUiVisibility(
          light
              ? flags
                  | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                  | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
              : flags
                  & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                  & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
  }

  /**
   * Converts dp to px, rounding halves up for positive values. Example: 3 dp at density 2.625 is
   * 7.875 + 0.5 = 8.375, giving 8 px.
   */
  public static int dp(Context context, float value) {
    return (int) (value * context.getResources().getDisplayMetrics().density + .5f);
  }

  /**
   * Clamps alpha to 0..255 and puts it over the accent's RGB. Example: tint(0x40) with accent
   * 0xFF52BAFF gives 0x4052BAFF; tint(300) uses alpha 255.
   */
  public static int tint(int alpha) {
    return Math.max(0, Math.min(255, alpha)) << 24 | (accent & 0x00FFFFFF);
  }

  public static GradientDrawable shape(
      int fill, int stroke, int strokeDp, int radiusDp, Context context) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fill);
    drawable.setCornerRadius(dp(context, radiusDp));
    // A zero or negative stroke width gives a fill-only shape.
    if (strokeDp > 0) drawable.setStroke(dp(context, strokeDp), stroke);
    return drawable;
  }

  /**
   * StateListDrawable uses the first entry whose states match, so focus outranks pressed, pressed
   * outranks activated, and the empty fallback must stay last.
   */
  public static Drawable card(Context context) {
    // Pale fills apply only in the light theme outside the player.
    boolean paper = light && !playback(context);
    StateListDrawable state = new StateListDrawable();
    state.addState(
        new int[] {android.R.attr.state_focused},
        shape(paper ? 0xFFD2E8FF : 0xFF203B52, accent, highContrast ? 4 : 3, 16, context));
    state.addState(
        new int[] {android.R.attr.state_pressed},
        shape(paper ? 0xFFC1DEF9 : 0xFF294963, accent, 2, 16, context));
    state.addState(
        new int[] {android.R.attr.state_activated},
        shape(paper ? 0xFFE0EDFC : 0xFF162D40, accent, 2, 16, context));
    state.addState(
        new int[] {},
        shape(
            paper ? 0xF7FFFFFF : highContrast ? 0xFF080F18 : 0xEE10151E,
            paper ? 0xFF8191A8 : highContrast ? 0xFFD0DCEC : 0xFF344257,
            highContrast ? 2 : 1,
            16,
            context));
    return state;
  }

  public static TextView text(Context context, String value, int size) {
    TextView view = new TextView(context);
    view.setTypeface(font(context));
    view.setText(value);
    view.setTextColor(foregroundFor(context));
    // The tag lets fontTree recognize this color as adaptive and recolor it on a later theme pass.
    view.setTag(R.id.ui_text_tint, foregroundFor(context));
    // Size is set in sp first; scaleText then records that pixel size as the base and multiplies
    // it by textScale.
    view.setTextSize(size);
    scaleText(view);
    view.setFontFeatureSettings("kern");
    return view;
  }

  public static Button button(Context context, String value, Runnable action) {
    Button b = new Button(context);
    b.setTypeface(font(context));
    b.setText(value);
    // Accent text, except in the player under the light theme, which uses a fixed color meant for
    // its dark surface.
    b.setTextColor(playback(context) && light ? 0xFF75C5FF : accent);
    b.setAllCaps(false);
    b.setTextSize(13f);
    scaleText(b);
    // Clearing the framework minimum sizes lets the padding alone decide the button's size.
    b.setMinWidth(0);
    b.setMinimumWidth(0);
    b.setMinHeight(0);
    b.setMinimumHeight(0);
    b.setPadding(dp(context, 14), dp(context, 8), dp(context, 14), dp(context, 8));
    b.setBackground(card(context));
    b.setOnClickListener(
        view -> {
          // Glitch.panel runs before the action, and only when the context is an Activity.
          if (context instanceof Activity) Glitch.panel((Activity) context, b);
          action.run();
        });
    return b;
  }

  /**
   * The chevron takes the button's text color and the layout direction at call time; later color
   * changes are not picked up.
   */
  public static void centerBackIcon(Button button) {
    button.setText("");
    button.setPadding(0, 0, 0, 0);
    button.setGravity(Gravity.CENTER);
    button.setIncludeFontPadding(false);
    button.setForeground(
        new BackChevron(button.getContext(), Lang.rtl(), button.getCurrentTextColor()));
    button.setForegroundGravity(Gravity.CENTER);
  }

  public static void centerSettingsIcon(Button button, String iconKey) {
    button.setText("");
    button.setPadding(0, 0, 0, 0);
    button.setGravity(Gravity.CENTER);
    button.setIncludeFontPadding(false);
    button.setForeground(new SettingsGlyph(button.getContext(), iconKey));
    button.setForegroundGravity(Gravity.CENTER);
  }

  public static void leadingSettingsIcon(Button button, String iconKey) {
    button.setCompoundDrawablesRelativeWithIntrinsicBounds(
        new SettingsGlyph(button.getContext(), iconKey), null, null, null);
    button.setCompoundDrawablePadding(dp(button.getContext(), 6));
  }

  /**
   * Wraps a SettingsIcon with a 24 dp intrinsic size and forwards bounds, alpha and color filter
   * to it.
   */
  static final class SettingsGlyph extends Drawable {
    private final SettingsIcon vector;
    private final int size;

    SettingsGlyph(Context context, String iconKey) {
      vector = new SettingsIcon(iconKey);
      size = Ui.dp(context, 24);
    }

    String key() {
      return vector.key();
    }

    @Override public void draw(Canvas canvas) {vector.setBounds(getBounds());vector.draw(canvas);}

    @Override public int getIntrinsicWidth() {return size;}

    @Override public int getIntrinsicHeight() {return size;}

    @Override public void setAlpha(int alpha) {vector.setAlpha(alpha);invalidateSelf();}

    @Override public void setColorFilter(ColorFilter filter) {vector.setColorFilter(filter);invalidateSelf();}

    @Override public int getOpacity() {return PixelFormat.TRANSLUCENT;}
  }

  /**
   * Adds the app's window animation and Glitch effects to every dialog built through it.
   */
  public static class DialogBuilder extends AlertDialog.Builder {
    private final Activity activity;

    public DialogBuilder(Activity activity) {
      super(activity);
      this.activity = activity;
    }

    @Override
    public AlertDialog create() {
      final AlertDialog dialog = super.create();
      if (dialog.getWindow() != null) {
        dialog.getWindow().setWindowAnimations(
            Glitch.reduced(activity) ? 0 : R.style.GlitchWindow);
        dialog.getWindow().getDecorView().addOnAttachStateChangeListener(
            new View.OnAttachStateChangeListener() {
              @Override
              public void onViewAttachedToWindow(View view) {Glitch.panel(activity, view);}

              @Override
              public void onViewDetachedFromWindow(View view) {
                // Skipped while the activity is finishing or destroyed.
                if (!activity.isFinishing() && !activity.isDestroyed()) Glitch.screen(activity);
              }
            });
      }
      return dialog;
    }

    @Override
    public AlertDialog show() {
      // Calls this class's create so the extras above are added; the Arabic pass waits until after
      // show, when the dialog's content views exist.
      AlertDialog dialog = create();
      dialog.show();
      if (activity instanceof SettingsActivity)
        preserveArabicDotsTree(dialog.getWindow().getDecorView());
      return dialog;
    }
  }

  static final class BackChevron extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final int size;
    private final float direction;

    BackChevron(Context context, boolean rtl, int color) {
      size = Ui.dp(context, 24);
      direction = rtl ? 1f : -1f;
      paint.setColor(color);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(Ui.dp(context, 2));
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Drawn on a 24-unit grid scaled to the smaller side. With direction -1 (left to right) the
     * points are (cx+3, cy-6), (cx, cy) shifted to cx-3, then (cx+3, cy+6), so the tip points
     * left; right to left mirrors it.
     */
    @Override public void draw(Canvas canvas) {
      Rect b = getBounds();
      float cx = b.exactCenterX();
      float cy = b.exactCenterY();
      float unit = Math.min(b.width(), b.height()) / 24f;
      path.rewind();
      path.moveTo(cx - 3f * direction * unit, cy - 6f * unit);
      path.lineTo(cx + 3f * direction * unit, cy);
      path.lineTo(cx - 3f * direction * unit, cy + 6f * unit);
      canvas.drawPath(path, paint);
    }

    @Override
    public int getIntrinsicWidth() {
      return size;
    }

    @Override
    public int getIntrinsicHeight() {
      return size;
    }

    @Override public void setAlpha(int alpha) {paint.setAlpha(alpha);invalidateSelf();}

    @Override public void setColorFilter(ColorFilter filter) {paint.setColorFilter(filter);invalidateSelf();}

    @Override public int getOpacity() {return PixelFormat.TRANSLUCENT;}
  }

  public static class Social extends Drawable {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final boolean snap;
    int alpha = 255;
    ColorFilter filter;

    public Social(boolean snap) {this.snap = snap;}

    /**
     * setColor replaces the paint's alpha, so the drawable's alpha is applied again after every
     * color change.
     */
    void color(int value) {paint.setColor(value);paint.setAlpha(alpha);}

    /**
     * Works in a 64-unit square centered in the bounds and scaled to its smaller side; there is no
     * intrinsic size, so callers must set bounds.
     */
    @Override public void draw(Canvas canvas) {
      Rect b = getBounds();
      if (b.isEmpty() || alpha == 0) return;
      int save = canvas.save();
      float unit = Math.min(b.width(), b.height()) / 64f;
      canvas.translate(b.exactCenterX() - 32f * unit, b.exactCenterY() - 32f * unit);
      canvas.scale(unit, unit);
      paint.setColorFilter(filter);
      paint.setStyle(Paint.Style.FILL);
      color(snap ? 0xFFFFFC00 : 0xFF25D366);
      canvas.drawRoundRect(0f, 0f, 64f, 64f, 16f, 16f, paint);
      color(snap ? Color.BLACK : Color.WHITE);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(3f);
      paint.setStrokeJoin(Paint.Join.ROUND);
      paint.setStrokeCap(Paint.Cap.ROUND);
      Path p = new Path();
      if (snap) {
        // Ghost outline.
        p.moveTo(22f, 30f); p.cubicTo(18f, 10f, 46f, 10f, 42f, 30f); p.lineTo(49f, 27f);
        p.lineTo(44f, 35f); p.quadTo(44f, 42f, 52f, 44f); p.lineTo(43f, 47f);
        p.lineTo(41f, 52f); p.lineTo(32f, 49f); p.lineTo(23f, 52f); p.lineTo(21f, 47f);
        p.lineTo(12f, 44f); p.quadTo(20f, 42f, 20f, 35f); p.lineTo(15f, 27f); p.close();
        canvas.drawPath(p, paint);
      } else {
        // Speech bubble with a tail and a handset inside.
        canvas.drawCircle(32f, 30f, 19f, paint);
        p.moveTo(17f, 42f); p.lineTo(13f, 53f); p.lineTo(26f, 48f); canvas.drawPath(p, paint);
        p.reset();
        p.moveTo(25f, 20f); p.cubicTo(20f, 24f, 31f, 39f, 39f, 39f); p.lineTo(43f, 34f);
        p.lineTo(36f, 31f); p.lineTo(33f, 34f); p.lineTo(27f, 27f); p.lineTo(29f, 24f); p.close();
        canvas.drawPath(p, paint);
      }
      // Style is returned to FILL so the next draw starts in the state its first fill expects.
      paint.setStyle(Paint.Style.FILL);
      canvas.restoreToCount(save);
    }

    @Override public void setAlpha(int value) {alpha = Math.max(0, Math.min(255, value));invalidateSelf();}

    @Override public void setColorFilter(ColorFilter value) {filter = value;invalidateSelf();}

    @Override public int getOpacity() {return PixelFormat.TRANSLUCENT;}
  }

  public static class Grid extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final boolean motion;
    private final long period;
    private final float density;
    private final boolean pale;
    private final int baseColor;
    private final int gridColor;
    private final int glowColor;
    private RadialGradient glow;
    private int alpha = 255;
    private boolean scheduled;

    /**
     * The palette and high-contrast colors are read once here, so a Grid keeps the theme that was
     * active when it was built.
     */
    public Grid(Context context) {
      SharedPreferences preferences =
          context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
      String speed = preferences.getString("background_speed", "standard");
      motion = !"off".equals(speed) && !Glitch.reduced(context);
      // Time in ms for the grid to drift one cell horizontally: 1900 when "fast", otherwise 3200.
      period = "fast".equals(speed) ? 1900L : 3200L;
      density = context.getResources().getDisplayMetrics().density;
      pale = light;
      baseColor = background;
      gridColor = light ? 0x29435F85 : highContrast ? 0x50DCECFF : 0x2B9BB3D3;
      glowColor = (light ? 0x22000000 : 0x42000000) | (accent & 0x00FFFFFF);
    }

    /**
     * Frames continue only while motion is on, the drawable is visible and has a callback, and a
     * View callback is attached and shown.
     */
    private boolean canAnimate() {
      return motion && isVisible() && getCallback() != null
          && (!(getCallback() instanceof View)
              || (((View) getCallback()).isAttachedToWindow()
                  && ((View) getCallback()).isShown()));
    }

    /**
     * Clears the pending flag before invalidating, so the resulting draw can schedule the next
     * frame.
     */
    private final Runnable frame =
        () -> {
          scheduled = false;
          if (canAnimate()) invalidateSelf();
        };

    @Override
    protected void onBoundsChange(Rect bounds) {
      // Rebuilt on every bounds change: centered 63% across and 25% down with radius 72% of the
      // longer side, floored at 1 because RadialGradient needs a positive radius.
      glow =
          new RadialGradient(
              bounds.left + bounds.width() * .63f,
              bounds.top + bounds.height() * .25f,
              Math.max(1, Math.max(bounds.width(), bounds.height()) * .72f),
              glowColor,
              Color.TRANSPARENT,
              Shader.TileMode.CLAMP);
    }

    @Override
    public void draw(Canvas canvas) {
      Rect bounds = getBounds();
      long now = SystemClock.uptimeMillis();
      paint.setShader(null);
      paint.setColor(baseColor);
      paint.setAlpha(alpha);
      canvas.drawRect(bounds, paint);
      if (glow != null) {
        // 6.2831855 is 2π, so the glow orbits once every 18 s, up to 20% of the width sideways and
        // 12% of the height vertically.
        float angle = motion ? (now % 18_000L) / 18_000f * 6.2831855f : 0f;
        matrix.setTranslate(
            (float) Math.sin(angle) * bounds.width() * .20f,
            (float) Math.cos(angle) * bounds.height() * .12f);
        glow.setLocalMatrix(matrix);
        paint.setShader(glow);
        paint.setAlpha(alpha);
        canvas.drawRect(bounds, paint);
        paint.setShader(null);
      }
      paint.setColor(gridColor);
      // Scales the grid's own alpha by the drawable alpha. Example: 0x2B (43) at alpha 128 gives
      // 21.
      paint.setAlpha(Color.alpha(gridColor) * alpha / 255);
      paint.setStrokeWidth(density * (highContrast ? .95f : .7f));
      float cell = 40f * density;
      // The vertical period is 7/5 of the horizontal one (3200 ms gives 4480 ms), so the two
      // drifts stay out of step. Lines start one cell before the edge so the shifted grid still
      // fills it.
      float offsetX = motion ? (now % period) / (float) period * cell : 0f;
      long verticalPeriod = period * 7L / 5L;
      float offsetY = motion ? (now % verticalPeriod) / (float) verticalPeriod * cell : 0f;
      for (float x = bounds.left - cell + offsetX; x < bounds.right + cell; x += cell)
        canvas.drawLine(x, bounds.top, x, bounds.bottom, paint);
      for (float y = bounds.top - cell + offsetY; y < bounds.bottom + cell; y += cell)
        canvas.drawLine(bounds.left, y, bounds.right, y, paint);
      // Schedules about 30 frames per second, at most one pending frame at a time.
      if (canAnimate() && !scheduled) {
        scheduled = true;
        scheduleSelf(frame, now + 33L);
      }
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
      boolean changed = super.setVisible(visible, restart);
      // Hiding cancels the pending frame; showing again invalidates so draw restarts the loop.
      if (!visible) {
        unscheduleSelf(frame);
        scheduled = false;
      } else if (changed || restart) {
        invalidateSelf();
      }
      return changed;
    }

    @Override
    public void setAlpha(int value) {
      alpha = Math.max(0, Math.min(255, value));
      invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter value) {paint.setColorFilter(value);invalidateSelf();}

    /**
     * Opaque only at full alpha, since the base color fills every pixel.
     */
    @Override public int getOpacity() {return alpha == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;}
  }
}
