/*
 * Shows a dialog with a prompt and the subscription phone number, offering to open a WhatsApp
 * chat, copy the number, or close. The WhatsApp button's handler is attached once the dialog is
 * shown, so a failed launch leaves the dialog open and a toast gives the number instead.
 */
package com.ralrevio.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** Subscription contact dialog. */
public final class SubscriptionContact {
    /**
     * The number displayed, copied to the clipboard and quoted in the failure toast.
     */
    private static final String PHONE = "0500000000";

    private SubscriptionContact() {}

    /**
     * Picks the Arabic or English text through Lang.extra.
     */
    private static String x(String arabic, String english) { return Lang.extra(arabic, english); }

    public static void show(Activity activity) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(activity, 18);
        content.setPadding(pad, pad, pad, pad);
        content.setLayoutDirection(Lang.rtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

        TextView text = Ui.text(activity, x("للاشتراك تواصل مع سامر على الرقم:",
                "Contact Samer to subscribe:"), 15);
        text.setGravity(Gravity.CENTER);
        content.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView number = Ui.text(activity, PHONE, 24);
        // Forcing left-to-right keeps the digits in order inside a right-to-left layout;
        // selectable text also allows manual copying.
        number.setTextDirection(View.TEXT_DIRECTION_LTR);
        number.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        number.setGravity(Gravity.CENTER);
        number.setTextIsSelectable(true);
        number.setPadding(0, Ui.dp(activity, 12), 0, Ui.dp(activity, 8));
        content.addView(number, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The positive button gets no listener here because AlertDialog dismisses after a
        // builder-set handler runs; its real handler is installed at show time.
        final AlertDialog dialog = new Ui.DialogBuilder(activity)
                .setTitle(x("اشتراك في التطبيق", "App subscription"))
                .setView(content)
                .setPositiveButton(x("مراسلة واتساب", "Message on WhatsApp"), null)
                .setNeutralButton(x("نسخ الرقم", "Copy number"), (d, w) -> {
                    // Copying goes through the builder handler, so the dialog closes after the
                    // toast is queued.
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(
                            android.content.Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText(
                            x("رقم الاشتراك", "Subscription number"), PHONE));
                    Toast.makeText(activity, x("تم نسخ الرقم", "Number copied"),
                            Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(Lang.get("close"), null)
                .create();
        // getButton returns the button only once the dialog is shown, which is why the listener is
        // set in the show callback.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://wa.me/966500000000")));
                        // Dismissal happens only after the chat opens; without an app for the link
                        // the dialog stays and the toast repeats the number.
                        dialog.dismiss();
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(activity,
                                x("تعذر فتح واتساب. يمكنك نسخ الرقم والتواصل على ",
                                        "Could not open WhatsApp. Copy the number to contact ")
                                        + PHONE, Toast.LENGTH_LONG).show();
                    }
                }));
        dialog.show();
    }
}
