// Stand-in for androidx.media3.ui.SubtitleView, written for this project.
package androidx.media3.ui;

import android.content.Context;
import android.view.View;

/** Holds the subtitle look; the stand-in player produces no cues, so it draws nothing. */
public final class SubtitleView extends View {
    private boolean applyEmbeddedStyles = true;
    private boolean applyEmbeddedFontSizes = true;
    private float fractionalTextSize = 0.0533f;
    private float bottomPaddingFraction = 0.08f;
    private CaptionStyleCompat style;

    public SubtitleView(Context context) { super(context); }

    public void setApplyEmbeddedStyles(boolean apply) { applyEmbeddedStyles = apply; }
    public void setApplyEmbeddedFontSizes(boolean apply) { applyEmbeddedFontSizes = apply; }
    public void setFractionalTextSize(float fraction) { fractionalTextSize = fraction; }
    public void setBottomPaddingFraction(float fraction) { bottomPaddingFraction = fraction; }
    public void setStyle(CaptionStyleCompat style) { this.style = style; }
}
