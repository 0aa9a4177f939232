package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer 2's RenderersFactory: the stand-in player has no renderers to build. */
public interface RenderersFactory {
}
