package com.google.android.exoplayer2.ui;

import com.google.android.exoplayer2.Format;

/** Stand-in for ExoPlayer 2's TrackNameProvider. */
public interface TrackNameProvider {
    String getTrackName(Format format);
}
