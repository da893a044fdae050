package com.ralrevio.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** The app logo, decoded once and shared. Callers never recycle it (GlitchLogo draws it on every pulse). */
final class Logo {
    private static Bitmap logo;

    private Logo() {}

    static synchronized Bitmap get(Context context) {
        if (logo == null || logo.isRecycled()) logo = BitmapFactory.decodeResource(context.getApplicationContext().getResources(), R.drawable.brand);
        return logo;
    }
}
