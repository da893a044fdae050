package com.ralrevio.player;

import android.app.Activity;
import android.content.Context;
import android.widget.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BgScratchTest {
    @Test public void explore() throws Exception {
        Context c = Drive.context();
        System.out.println("CLOCK " + System.currentTimeMillis() + " real " + java.time.Instant.now());
        c.getSharedPreferences("preferences", 0).edit().putString("language", "en").putBoolean("setup_complete", true).apply();
        MainActivity main = (MainActivity) Drive.launch();
        Drive.until("login", () -> main.findViewById(R.id.login_connect) != null);
        System.out.println("TEXTS1\n" + Drive.texts());
        main.loginMode.setSelection(1);
        Drive.later(10);
        main.server.setText("http://provider.example:2052");
        main.user.setText("demo");
        main.pass.setText("demo123");
        main.findViewById(R.id.login_connect).performClick();
        Drive.until("home", () -> main.findViewById(R.id.home_card_live) != null);
        Drive.later(1000);
        System.out.println("TEXTS2\n" + Drive.texts());
        Drive.later(60000);
        System.out.println("CLOCK2 " + System.currentTimeMillis());
    }
}
