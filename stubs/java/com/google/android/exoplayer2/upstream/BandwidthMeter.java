package com.google.android.exoplayer2.upstream;

/** Stand-in for ExoPlayer 2's BandwidthMeter: the stand-in player measures nothing. */
public interface BandwidthMeter {
}
