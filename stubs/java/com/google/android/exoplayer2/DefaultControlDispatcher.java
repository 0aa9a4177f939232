package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer 2's DefaultControlDispatcher (created but not called by the app). */
public class DefaultControlDispatcher {
}
