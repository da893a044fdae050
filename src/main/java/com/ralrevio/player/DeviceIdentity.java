package com.ralrevio.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;
import java.util.UUID;

/** Stable identity of this device for Stalker portals, pairing and the phone remote. */
public final class DeviceIdentity {
    private DeviceIdentity() {}

    /**
     * The Stalker player's MAC: the MAG prefix 00:1A:79 and three bytes of the device id, upper
     * case, e.g. "00:1A:79:4F:0C:9B". It stays the same because the user registers it with a provider.
     */
    public static String mac(Context context) {
        String hash = Core.hash("mac|" + id(context)).toUpperCase(Locale.ROOT);
        return "00:1A:79:" + hash.substring(0, 2) + ":" + hash.substring(2, 4) + ":" + hash.substring(4, 6);
    }

    /**
     * 16 hex characters derived from ANDROID_ID. Without one, a random id is made once and kept
     * in the prefs file "device_pairing".
     */
    public static synchronized String id(Context context) {
        String seed = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (seed == null || seed.isEmpty()) {
            SharedPreferences prefs = context.getSharedPreferences("device_pairing", Context.MODE_PRIVATE);
            seed = prefs.getString("device_seed", "");
            if (seed.isEmpty()) { seed = UUID.randomUUID().toString(); prefs.edit().putString("device_seed", seed).apply(); }
        }
        return Core.hash("device|" + seed).substring(0, 16);
    }

    /** Manufacturer and model, e.g. "Google Pixel 8"; the manufacturer is not repeated. */
    public static String name() {
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        if (!maker.isEmpty()) maker = maker.substring(0, 1).toUpperCase(Locale.ROOT) + maker.substring(1);
        String name = model.toLowerCase(Locale.ROOT).startsWith(maker.toLowerCase(Locale.ROOT)) ? model : (maker + " " + model).trim();
        return name.isEmpty() ? "Android" : name;
    }
}
