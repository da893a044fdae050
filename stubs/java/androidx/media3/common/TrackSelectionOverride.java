// Stand-in for androidx.media3.common.TrackSelectionOverride, written for this project.
package androidx.media3.common;

/** Forces one track of a group to be played. */
public final class TrackSelectionOverride {
    public final TrackGroup mediaTrackGroup;
    public final int trackIndex;

    public TrackSelectionOverride(TrackGroup mediaTrackGroup, int trackIndex) {
        if (trackIndex < 0 || trackIndex >= mediaTrackGroup.length()) throw new IndexOutOfBoundsException();
        this.mediaTrackGroup = mediaTrackGroup;
        this.trackIndex = trackIndex;
    }
}
