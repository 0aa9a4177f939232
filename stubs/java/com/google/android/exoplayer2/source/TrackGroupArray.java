package com.google.android.exoplayer2.source;

/** Stand-in for ExoPlayer 2's TrackGroupArray. */
public final class TrackGroupArray {
    public final int length;
    private final TrackGroup[] trackGroups;

    /**
     * Lacks ExoPlayer's equals and hashCode, so map keys compare by identity.
     */
    public TrackGroupArray(TrackGroup... trackGroups) {
        this.trackGroups = trackGroups;
        length = trackGroups.length;
    }

    public TrackGroup get(int index) {
        return trackGroups[index];
    }
}
