package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

/** Stand-in for ExoPlayer 2's TrackGroup: formats of the same content (the HLS variants). */
public final class TrackGroup {
    public final int length;
    private final Format[] formats;

    public TrackGroup(Format... formats) {
        this.formats = formats;
        length = formats.length;
    }

    public Format getFormat(int index) {
        return formats[index];
    }
}
