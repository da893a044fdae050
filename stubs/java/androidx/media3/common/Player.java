// Stand-in for androidx.media3.common.Player, written for this project.
package androidx.media3.common;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    void setPlaybackParameters(PlaybackParameters playbackParameters);

    /** Player events, called on the main looper. */
    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {}
        default void onIsPlayingChanged(boolean isPlaying) {}
        default void onVideoSizeChanged(VideoSize videoSize) {}
        default void onPlayerError(PlaybackException error) {}
    }
}
