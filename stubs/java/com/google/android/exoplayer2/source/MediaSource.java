package com.google.android.exoplayer2.source;

import android.net.Uri;

/** Stand-in for ExoPlayer 2's MediaSource: names the playlist that the stand-in player reads. */
public interface MediaSource {
    Uri getUri();
}
