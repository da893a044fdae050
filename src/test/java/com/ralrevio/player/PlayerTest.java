package com.ralrevio.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Test public void explore() {
        Drive.context().getSharedPreferences("preferences", 0).edit().putString("language", "en").putBoolean("setup_complete", true).apply();
        MainActivity main = (MainActivity) Drive.launch();
        Drive.until("login", () -> main.connect != null);
        main.loginMode.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        main.server.setText("http://provider.example:2052"); main.user.setText("demo"); main.pass.setText("demo123");
        main.connect.performClick();
        Drive.until("home", () -> !Drive.shows("Connect"));
        Drive.later(3000);
        System.out.println("HOME:\n" + Drive.texts());
        Drive.click("Movies");
        Drive.until("movies", () -> Drive.shows("Desert Wind"));
        System.out.println("MOVIES:\n" + Drive.texts());
        Drive.click("الطريق الطويل");
        TitleDetailsActivity d = Drive.follow(main, TitleDetailsActivity.class);
        Drive.until("details", () -> Drive.shows("supplied by your subscription provider") || Drive.shows("unavailable now"));
        System.out.println("DETAILS:\n" + Drive.texts());
    }
}
