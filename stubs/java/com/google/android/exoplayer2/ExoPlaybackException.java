package com.google.android.exoplayer2;

import java.io.IOException;

/** Stand-in for ExoPlayer 2's ExoPlaybackException: the error a failed playlist load reports. */
public final class ExoPlaybackException extends Exception {
    private ExoPlaybackException(Throwable cause) {
        super(cause);
    }

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(cause);
    }
}
