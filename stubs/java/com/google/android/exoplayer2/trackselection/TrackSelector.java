package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

/** Stand-in for ExoPlayer 2's TrackSelector: the stand-in player hands it the track groups it has read. */
public abstract class TrackSelector {
    public abstract void selectTracks(TrackGroupArray trackGroups);
}
