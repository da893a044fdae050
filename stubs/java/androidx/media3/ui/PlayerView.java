// Stand-in for androidx.media3.ui.PlayerView, written for this project.
package androidx.media3.ui;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import androidx.media3.common.Player;

/** Shows a plain black area (nothing is decoded) with a subtitle layer on top. */
public final class PlayerView extends FrameLayout {
    private final SubtitleView subtitleView;
    private Player player;
    private boolean useController = true;
    private boolean keepContentOnPlayerReset;
    private int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;

    public PlayerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        subtitleView = new SubtitleView(context);
        addView(subtitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPlayer(Player player) { this.player = player; }
    public void setUseController(boolean useController) { this.useController = useController; }
    public void setKeepContentOnPlayerReset(boolean keep) { keepContentOnPlayerReset = keep; }
    public void setResizeMode(int resizeMode) { this.resizeMode = resizeMode; }
    public SubtitleView getSubtitleView() { return subtitleView; }
}
