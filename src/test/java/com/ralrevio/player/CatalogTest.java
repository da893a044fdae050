package com.ralrevio.player;

import static org.junit.Assert.*;

import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    static MainActivity signIn() {
        Drive.context().getSharedPreferences("preferences", 0).edit().putString("language", "en").putBoolean("setup_complete", true).commit();
        MainActivity main = (MainActivity) Drive.launch();
        Drive.until("the login form", () -> main.findViewById(R.id.login_connect) != null);
        main.loginMode.setSelection(1);
        Drive.later(10);
        main.server.setText("http://provider.example:2052");
        main.user.setText("demo");
        main.pass.setText("demo123");
        main.findViewById(R.id.login_connect).performClick();
        Drive.until("the home screen", () -> main.findViewById(R.id.home_cards) != null);
        return main;
    }

    @Test public void probe() {
        MainActivity main = signIn();
        System.out.println("HOME:\n" + Drive.texts());
        Drive.click("Movies");
        Drive.until("movies", () -> main.shown.size() > 3);
        Drive.later(500);
        System.out.println("CATALOG:\n" + Drive.texts());
    }
}
