// Stand-in for androidx.media3.common.PlaybackParameters, written for this project.
package androidx.media3.common;

/**
 * Lacks media3's DEFAULT and speed-only constructor.
 */
public final class PlaybackParameters {
    public final float speed;
    public final float pitch;

    public PlaybackParameters(float speed, float pitch) {
        if (!(speed > 0) || !(pitch > 0)) throw new IllegalArgumentException("speed and pitch must be > 0");
        this.speed = speed;
        this.pitch = pitch;
    }
}
