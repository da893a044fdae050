/*
 * Limits playback speed to a fixed list of ten steps, builds labels from the same values, and
 * applies the result to a Media3 player.
 */
package com.ralrevio.player;

import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;

/** Shared speed scale that keeps labels and player parameters identical. */
final class PlaybackSpeed {
    private static final float[] VALUES = {0.5f, 0.75f, 1f, 1.25f, 1.5f,
            2f, 3f, 4f, 5f, 6f};

    private PlaybackSpeed() {
    }

    static float[] values() {
        // A copy is returned so callers cannot change the shared scale.
        return VALUES.clone();
    }

    /**
     * Uses exact float equality, so any value not in the list, including NaN, falls back to 1.
     */
    static float sanitize(float speed) {
        for (float value : VALUES) {
            if (speed == value) {
                return value;
            }
        }
        return 1f;
    }

    static String label(float speed) {
        String value = Float.toString(sanitize(speed));
        // For example 2f gives "2.0", which becomes "2x", while 1.25f stays "1.25x".
        if (value.endsWith(".0")) {
            value = value.substring(0, value.length() - 2);
        }
        return value + "x";
    }

    /**
     * forceNormalSpeed overrides the requested speed, pitch always stays at 1, and a null player
     * is ignored.
     */
    static void apply(Player player, float speed, boolean forceNormalSpeed) {
        if (player != null) {
            player.setPlaybackParameters(new PlaybackParameters(
                    forceNormalSpeed ? 1f : sanitize(speed), 1f));
        }
    }
}
