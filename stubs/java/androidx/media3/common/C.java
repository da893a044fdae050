// Stand-in for androidx.media3.common.C, written for this project (constants it uses).
package androidx.media3.common;

/**
 * Holds only the constants this project uses, with media3's values.
 */
public final class C {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int LENGTH_UNSET = -1;
    public static final int PERCENTAGE_UNSET = -1;
    public static final int RESULT_END_OF_INPUT = -1;
    public static final int USAGE_MEDIA = 1;
    public static final int AUDIO_CONTENT_TYPE_MOVIE = 3;
    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int TRACK_TYPE_TEXT = 3;
    public static final int ENCODING_PCM_16BIT = 2;

    private C() {}
}
