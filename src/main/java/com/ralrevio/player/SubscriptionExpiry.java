/*
 * Turns an account's expiry field into one localized status line, choosing among demo mode,
 * sources without dates, an unknown date, expired, and a date with days left. epochMs reads the
 * field as Unix seconds.
 */
package com.ralrevio.player;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Subscription expiry calculation and display text. */
final class SubscriptionExpiry {
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;

    private SubscriptionExpiry() {}

    static String label(Core.Account account, long nowMillis, boolean arabic,
                        TimeZone displayZone) {
        if (account == null) {
            return arabic ? "وضع تجريبي • لا يوجد اشتراك فعّال"
                    : "Demo mode • No active subscription";
        }
        if ("m3u".equals(account.mode) || "m3u-file".equals(account.mode)) {
            return arabic ? "المصدر لا يوفّر تاريخ انتهاء الاشتراك"
                    : "This source does not provide a subscription expiry date";
        }
        long expiry = epochMs(account.expires);
        // 0 covers both a missing and an unparseable expiry value.
        if (expiry == 0) {
            return arabic ? "تاريخ انتهاء الاشتراك: غير محدد من المزود"
                    : "Subscription expiry: not specified by the provider";
        }
        SimpleDateFormat date = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        date.setTimeZone(displayZone == null ? TimeZone.getDefault() : displayZone);
        String formatted = date.format(new Date(expiry));
        // An expiry equal to now already counts as expired.
        if (expiry <= nowMillis) {
            return arabic ? "انتهى الاشتراك بتاريخ " + formatted + " • الأيام المتبقية: 0"
                    : "Subscription expired on " + formatted + " • Days remaining: 0";
        }
        long remaining = expiry - Math.max(0L, nowMillis);
        // Ceiling division: 1.5 days left shows 2, exactly 2 days shows 2, and one millisecond
        // left shows 1.
        long days = remaining / DAY_MS + (remaining % DAY_MS == 0 ? 0 : 1);
        return arabic ? "تاريخ انتهاء الاشتراك: " + formatted + " • المتبقي: " + days + " يوم"
                : "Subscription expiry: " + formatted + " • Days remaining: " + days;
    }

    static long epochMs(String raw) {
        if (raw == null) return 0;
        try {
            String v = raw.trim();
            // Only 1 to 12 plain digits pass, so signs, decimals and 13-digit millisecond
            // timestamps give 0.
            if (!v.matches("[0-9]{1,12}")) return 0;
            long seconds = Long.parseLong(v);
            // Zero and values past the upper bound give 0, which also keeps the multiplication in
            // range.
            if (seconds <= 0 || seconds > 253402300799L) return 0;
            return Math.multiplyExact(seconds, 1000L);
        } catch (ArithmeticException | NumberFormatException ignored) { return 0; }
    }
}
