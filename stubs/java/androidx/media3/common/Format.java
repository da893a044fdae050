// Stand-in for androidx.media3.common.Format, written for this project.
package androidx.media3.common;

/** What is known of one track; -1 where a number is unknown. */
public final class Format {
    public final String sampleMimeType;
    public final String language;
    public final String label;
    public final int width;
    public final int height;
    public final int channelCount;

    public Format(String sampleMimeType, String language, String label, int width, int height, int channelCount) {
        this.sampleMimeType = sampleMimeType;
        this.language = language;
        this.label = label;
        this.width = width;
        this.height = height;
        this.channelCount = channelCount;
    }
}
