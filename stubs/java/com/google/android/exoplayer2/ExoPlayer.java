package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer 2's ExoPlayer: a Player (its STATE_* constants). */
public interface ExoPlayer extends Player {
}
