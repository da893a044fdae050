// Stand-in for androidx.media3.common.TrackGroup, written for this project.
package androidx.media3.common;

/** Tracks of one type that carry the same content (e.g. the qualities of one video). */
public final class TrackGroup {
    public final int type;
    private final Format[] formats;

    public TrackGroup(int type, Format... formats) {
        this.type = type;
        this.formats = formats.clone();
    }

    public int length() { return formats.length; }

    public Format getFormat(int index) { return formats[index]; }
}
