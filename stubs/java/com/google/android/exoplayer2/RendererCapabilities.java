package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer 2's RendererCapabilities: the support flag values. */
public interface RendererCapabilities {
    int FORMAT_HANDLED = 4;
    int ADAPTIVE_SEAMLESS = 16;
    int ADAPTIVE_NOT_SUPPORTED = 0;
}
