// Stand-in for androidx.media3.common.Tracks, written for this project.
package androidx.media3.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The track groups of the current media, with what the player supports and has selected. */
public final class Tracks {
    public static final Tracks EMPTY = new Tracks();

    private final List<Group> groups;

    public Tracks(Group... groups) { this.groups = Collections.unmodifiableList(Arrays.asList(groups.clone())); }

    public List<Group> getGroups() { return groups; }

    public static final class Group {
        public final int length;
        private final TrackGroup mediaTrackGroup;
        private final boolean[] supported;
        private final boolean[] selected;

        /**
         * Unlike the library's Group, which takes int support levels plus an adaptive flag and
         * checks array lengths, this stub takes booleans and checks no lengths.
         */
        public Group(TrackGroup mediaTrackGroup, boolean[] supported, boolean[] selected) {
            this.mediaTrackGroup = mediaTrackGroup;
            this.length = mediaTrackGroup.length();
            this.supported = supported.clone();
            this.selected = selected.clone();
        }

        public int getType() { return mediaTrackGroup.type; }
        public boolean isTrackSupported(int trackIndex) { return supported[trackIndex]; }
        public boolean isTrackSelected(int trackIndex) { return selected[trackIndex]; }
        public Format getTrackFormat(int trackIndex) { return mediaTrackGroup.getFormat(trackIndex); }
        public TrackGroup getMediaTrackGroup() { return mediaTrackGroup; }
    }
}
