package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.source.TrackGroupArray;

/** Stand-in for ExoPlayer 2's MappingTrackSelector: maps the player's track groups to renderer 0 (video). */
public abstract class MappingTrackSelector extends TrackSelector {
    private MappedTrackInfo currentMappedTrackInfo;

    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    @Override
    public final void selectTracks(TrackGroupArray trackGroups) {
        // Only renderer 0 gets groups, so any other renderer index throws, unlike ExoPlayer.
        currentMappedTrackInfo = new MappedTrackInfo(new TrackGroupArray[] {trackGroups});
    }

    /** Every listed format is handled, since the stand-in decodes nothing. */
    public static final class MappedTrackInfo {
        private final TrackGroupArray[] rendererTrackGroups;

        MappedTrackInfo(TrackGroupArray[] rendererTrackGroups) {
            this.rendererTrackGroups = rendererTrackGroups;
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return rendererTrackGroups[rendererIndex];
        }

        public int getTrackSupport(int rendererIndex, int groupIndex, int trackIndex) {
            return RendererCapabilities.FORMAT_HANDLED;
        }

        public int getAdaptiveSupport(int rendererIndex, int groupIndex, boolean includeCapabilitiesExceededTracks) {
            // Seamless whenever the group has two or more tracks, without checking any renderer
            // capabilities.
            return rendererTrackGroups[rendererIndex].get(groupIndex).length > 1
                    ? RendererCapabilities.ADAPTIVE_SEAMLESS : RendererCapabilities.ADAPTIVE_NOT_SUPPORTED;
        }
    }
}
