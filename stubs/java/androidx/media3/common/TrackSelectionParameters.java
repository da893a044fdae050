// Stand-in for androidx.media3.common.TrackSelectionParameters, written for this project.
package androidx.media3.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Limits and choices the player applies when it selects tracks. */
public final class TrackSelectionParameters {
    public static final TrackSelectionParameters DEFAULT = new Builder().build();

    public final int maxVideoWidth;
    public final int maxVideoHeight;
    public final int maxVideoBitrate;
    public final AudioOffloadPreferences audioOffloadPreferences;
    /** Track types (C.TRACK_TYPE_*) that are switched off. */
    public final Set<Integer> disabledTrackTypes;
    /** The forced track per track type. */
    public final Map<Integer, TrackSelectionOverride> overrides;

    private TrackSelectionParameters(Builder builder) {
        maxVideoWidth = builder.maxVideoWidth;
        maxVideoHeight = builder.maxVideoHeight;
        maxVideoBitrate = builder.maxVideoBitrate;
        audioOffloadPreferences = builder.audioOffloadPreferences;
        disabledTrackTypes = Collections.unmodifiableSet(new HashSet<>(builder.disabledTrackTypes));
        overrides = Collections.unmodifiableMap(new HashMap<>(builder.overrides));
    }

    public Builder buildUpon() { return new Builder(this); }

    public static final class Builder {
        private int maxVideoWidth = Integer.MAX_VALUE;
        private int maxVideoHeight = Integer.MAX_VALUE;
        private int maxVideoBitrate = Integer.MAX_VALUE;
        private AudioOffloadPreferences audioOffloadPreferences = AudioOffloadPreferences.DEFAULT;
        private final Set<Integer> disabledTrackTypes = new HashSet<>();
        private final Map<Integer, TrackSelectionOverride> overrides = new HashMap<>();

        /**
         * Private here, so new instances come only from DEFAULT.buildUpon(); the library's Builder
         * has public constructors, one taking a Context.
         */
        private Builder() {}

        private Builder(TrackSelectionParameters parameters) {
            maxVideoWidth = parameters.maxVideoWidth;
            maxVideoHeight = parameters.maxVideoHeight;
            maxVideoBitrate = parameters.maxVideoBitrate;
            audioOffloadPreferences = parameters.audioOffloadPreferences;
            disabledTrackTypes.addAll(parameters.disabledTrackTypes);
            overrides.putAll(parameters.overrides);
        }

        public Builder setAudioOffloadPreferences(AudioOffloadPreferences preferences) {
            audioOffloadPreferences = preferences;
            return this;
        }

        public Builder setMaxVideoSize(int maxVideoWidth, int maxVideoHeight) {
            this.maxVideoWidth = maxVideoWidth;
            this.maxVideoHeight = maxVideoHeight;
            return this;
        }

        public Builder setMaxVideoBitrate(int maxVideoBitrate) {
            this.maxVideoBitrate = maxVideoBitrate;
            return this;
        }

        public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
            if (disabled) disabledTrackTypes.add(trackType);
            else disabledTrackTypes.remove(trackType);
            return this;
        }

        /** Replaces any override for the same track type. */
        public Builder setOverrideForType(TrackSelectionOverride override) {
            // Keyed by track type, so one override per type; the library keys overrides by
            // TrackGroup, though its setOverrideForType likewise first clears overrides of the
            // same type.
            overrides.put(override.mediaTrackGroup.type, override);
            return this;
        }

        public TrackSelectionParameters build() { return new TrackSelectionParameters(this); }
    }

    public static final class AudioOffloadPreferences {
        public static final int AUDIO_OFFLOAD_MODE_DISABLED = 0;
        static final AudioOffloadPreferences DEFAULT = new Builder().build();

        public final int audioOffloadMode;

        private AudioOffloadPreferences(int audioOffloadMode) { this.audioOffloadMode = audioOffloadMode; }

        public static final class Builder {
            private int audioOffloadMode = AUDIO_OFFLOAD_MODE_DISABLED;

            public Builder() {}

            public Builder setAudioOffloadMode(int audioOffloadMode) {
                this.audioOffloadMode = audioOffloadMode;
                return this;
            }

            public AudioOffloadPreferences build() { return new AudioOffloadPreferences(audioOffloadMode); }
        }
    }
}
