package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer 2's Format: one HLS variant (bitrate and resolution, NO_VALUE when not given). */
public final class Format {
    public static final int NO_VALUE = -1;

    public final int bitrate;
    public final int width;
    public final int height;

    Format(int bitrate, int width, int height) {
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
    }
}
