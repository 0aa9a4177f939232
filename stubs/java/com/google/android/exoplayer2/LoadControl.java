package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer 2's LoadControl: the stand-in player buffers nothing. */
public interface LoadControl {
}
