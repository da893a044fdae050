// Stand-in for androidx.media3.common.MimeTypes, written for this project.
package androidx.media3.common;

public final class MimeTypes {
    public static final String APPLICATION_M3U8 = "application/x-mpegURL";
    public static final String VIDEO_MP2T = "video/mp2t";

    private MimeTypes() {}
}
