package com.google.android.exoplayer2.ui;

import android.content.res.Resources;

import com.google.android.exoplayer2.Format;

import java.util.Locale;

/** Stand-in for ExoPlayer 2's DefaultTrackNameProvider: names a track by its resolution and bitrate. */
public class DefaultTrackNameProvider implements TrackNameProvider {
    /**
     * Resources are ignored here, unlike ExoPlayer, which builds names from their strings.
     */
    public DefaultTrackNameProvider(Resources resources) {
    }

    @Override
    public String getTrackName(Format format) {
        String size = format.width == Format.NO_VALUE ? "" : format.width + " × " + format.height;
        String rate = format.bitrate == Format.NO_VALUE ? ""
                : String.format(Locale.US, "%.2f Mbps", format.bitrate / 1000000f);
        String name = size.isEmpty() || rate.isEmpty() ? size + rate : size + ", " + rate;
        return name.isEmpty() ? "Unknown" : name;
    }
}
