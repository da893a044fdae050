/*
 * Shows a scrollable form with an optional name, a feedback type and a required message, then
 * opens WhatsApp with a prefilled draft built from them. compose lays out the text with fixed
 * version and device lines, and any non-empty CatalogTimings report is appended after it. The send
 * handler is attached after the dialog is shown, so an empty message or a missing WhatsApp app
 * keeps the form open.
 */
package com.ralrevio.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

/** Support and feedback form. */
public final class SupportFeedback {
    private SupportFeedback() {}

    private static String x(String arabic, String english) { return Lang.extra(arabic, english); }

    /**
     * Public entry point with an empty message field.
     */
    public static void show(Activity activity) { show(activity, ""); }

    /** Optionally prefills the message field. */
    static void show(Activity activity, String initialMessage) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(activity, 18);
        content.setPadding(pad, pad, pad, pad);
        content.setLayoutDirection(Lang.rtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

        content.addView(Ui.text(activity, x(
                "اكتب ملاحظتك أو المشكلة. تُرفق نسخة التطبيق ونوع الجهاز لمساعدة الدعم.",
                "Describe your feedback or issue. The app version and device model help support."), 14));
        // The name field is single-line and capped at 80 characters.
        EditText name = field(activity, content, R.id.support_name,
                x("اسمك (اختياري)", "Your name (optional)"), 80, false);
        Spinner kind = new Spinner(activity);
        kind.setId(R.id.support_kind);
        // Array order matches spinner positions, which the send handler uses as indexes.
        String[] kinds = new String[]{
                x("مشكلة في التطبيق", "App issue"),
                x("اقتراح", "Suggestion"),
                x("تقييم وتجربة جيدة", "Positive feedback")
        };
        kind.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, kinds));
        content.addView(kind, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(activity, 48)));
        // The message accepts up to 1200 characters over at least four lines.
        EditText message = field(activity, content, R.id.support_message,
                x("مثل: التطبيق يعمل بشكل جيد، أو يعلّق عند فتح قسم معين…",
                        "For example: works well, or freezes when opening a section…"), 1200, true);
        // Null or empty leaves the hint visible.
        if (initialMessage != null && !initialMessage.isEmpty()) message.setText(initialMessage);
        content.addView(Ui.text(activity, x(
                "يفتح واتساب برسالة جاهزة؛ اضغط إرسال هناك لتصل إلى الدعم.",
                "WhatsApp opens a draft; tap Send there to contact support."), 12));

        // The ScrollView keeps the lower fields reachable on short screens or with the keyboard
        // open.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        AlertDialog dialog = new Ui.DialogBuilder(activity)
                .setTitle(x("الدعم الفني والملاحظات", "Support and feedback"))
                .setView(scroll)
                .setPositiveButton(x("إرسال عبر واتساب", "Open WhatsApp"), null)
                .setNegativeButton(Lang.get("cancel"), null)
                .create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    // Whitespace-only input counts as empty and blocks sending, with the error
                    // shown on the field.
                    String note = message.getText().toString().trim();
                    if (note.isEmpty()) {
                        message.setError(x("اكتب ملاحظتك أولًا", "Enter your feedback first"));
                        message.requestFocus();
                        return;
                    }
                    String text = compose(name.getText().toString(), kinds[kind.getSelectedItemPosition()],
                            note, Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE);
                    // The report is added after a blank line only when it is non-empty.
                    String diagnostics = CatalogTimings.report(activity);
                    if (!diagnostics.isEmpty()) text += "\n\n" + diagnostics;
                    try {
                        // Uri.encode percent-encodes newlines and Arabic text so the whole draft
                        // travels in the text query parameter.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "https://wa.me/966500000000?text=" + Uri.encode(text))));
                        dialog.dismiss();
                    } catch (ActivityNotFoundException e) {
                        // Without an app for the link the dialog stays open, so the typed message
                        // is not lost.
                        Toast.makeText(activity,
                                x("افتح واتساب وتواصل مع 0500000000", "Open WhatsApp and contact 0500000000"),
                                Toast.LENGTH_LONG).show();
                    }
                }));
        dialog.show();
    }

    private static EditText field(Activity activity, LinearLayout parent, int id, String hint,
                                  int maxLength, boolean multiline) {
        EditText field = new EditText(activity);
        field.setId(id);
        field.setHint(hint);
        field.setTextColor(Ui.foregroundFor(activity));
        field.setHintTextColor(Ui.mutedFor(activity));
        // The length filter caps both typed and pasted text.
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        // Single-line fields use the person-name variation; multi-line ones allow line breaks and
        // show at least four lines.
        field.setInputType(InputType.TYPE_CLASS_TEXT | (multiline
                ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : InputType.TYPE_TEXT_VARIATION_PERSON_NAME));
        field.setSingleLine(!multiline);
        if (multiline) field.setMinLines(4);
        parent.addView(field, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return field;
    }

    static String compose(String userName, String kind, String message,
                          String manufacturer, String model, String androidRelease) {
        // A null or blank name is replaced by a generic user label.
        String name = userName == null ? "" : userName.trim();
        if (name.isEmpty()) name = x("مستخدم التطبيق", "App user");
        // Layout: header, name, type, a blank line, the trimmed message, a blank line, then a
        // fixed version string, the manufacturer and model joined by a space, and the Android
        // release.
        return x("الدعم الفني — ", "Support — ") + "سامر TV\n"
                + x("الاسم: ", "Name: ") + name + "\n"
                + x("نوع الملاحظة: ", "Feedback type: ") + kind + "\n\n"
                + message.trim() + "\n\n"
                + x("الإصدار: ", "Version: ") + "3.9.4 (29)\n"
                + x("الجهاز: ", "Device: ") + manufacturer + " " + model
                + "\nAndroid " + androidRelease;
    }
}
