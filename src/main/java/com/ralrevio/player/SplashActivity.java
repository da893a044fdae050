/*
 * Shows the bitmap from Logo.get centred on an empty screen, starts MainActivity, and finishes
 * itself at once. Because of that finish, Back from MainActivity does not return to the logo.
 */
package com.ralrevio.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

/** Launcher screen: shows the logo, then hands the launch over to MainActivity. */
public final class SplashActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        ImageView logo = new ImageView(this);
        logo.setImageBitmap(Logo.get(this));
        FrameLayout root = new FrameLayout(this);
        root.addView(logo, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
