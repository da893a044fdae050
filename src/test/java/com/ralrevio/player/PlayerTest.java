package com.ralrevio.player;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    static boolean playing(PlayerActivity player) {
        try { return player.remoteState().getBoolean("isPlaying"); } catch (Exception e) { throw new RuntimeException(e); }
    }
}
