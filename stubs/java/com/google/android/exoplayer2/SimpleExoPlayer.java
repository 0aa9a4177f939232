package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for ExoPlayer 2's SimpleExoPlayer. It decodes nothing: prepare reads the HLS playlist the media source
 * names on a background thread, offers its variants as renderer 0's one track group and reports READY on the main
 * looper (or onPlayerError). Play, pause and seek keep plain state; the position runs with the clock while playing.
 */
public class SimpleExoPlayer implements ExoPlayer {
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;
    /**
     * Only BANDWIDTH and RESOLUTION are read from each variant; codecs and frame rate are ignored,
     * unlike ExoPlayer's playlist parser.
     */
    private static final Pattern BANDWIDTH = Pattern.compile("[:,]BANDWIDTH=(\\d+)");
    private static final Pattern RESOLUTION = Pattern.compile("[:,]RESOLUTION=(\\d+)x(\\d+)");

    private final TrackSelector trackSelector;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new ArrayList<>();
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private boolean loading;
    private long position;
    private long since;
    private long duration = TIME_UNSET;
    private float volume = 1;
    private int generation;

    SimpleExoPlayer(TrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(MediaSource mediaSource) {
        int prepared = ++generation;
        String uri = mediaSource.getUri().toString();
        update(playWhenReady, STATE_BUFFERING);
        loading = true;
        // The playlist text is fetched with HttpURLConnection on a plain daemon thread, not
        // through a data source.
        Thread thread = new Thread(() -> {
            Runnable result;
            try {
                URL url = new URL(uri);
                List<String> lines = read(url);
                List<Format> formats = new ArrayList<>();
                URL media = url;
                for (int i = 0; i < lines.size(); i++) {
                    String line = lines.get(i);
                    if (!line.startsWith("#EXT-X-STREAM-INF:")) {
                        continue;
                    }
                    Matcher bandwidth = BANDWIDTH.matcher(line);
                    Matcher resolution = RESOLUTION.matcher(line);
                    boolean sized = resolution.find();
                    formats.add(new Format(bandwidth.find() ? Integer.parseInt(bandwidth.group(1)) : Format.NO_VALUE,
                            sized ? Integer.parseInt(resolution.group(1)) : Format.NO_VALUE,
                            sized ? Integer.parseInt(resolution.group(2)) : Format.NO_VALUE));
                    if (formats.size() == 1) {
                        // Only the first variant's media playlist is read, and only for the
                        // duration; later track selections never change what is loaded, unlike
                        // ExoPlayer.
                        media = new URL(url, lines.get(i + 1));
                    }
                }
                if (formats.isEmpty()) {
                    formats.add(new Format(Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE));
                } else {
                    lines = read(media);
                }
                long length = duration(lines);
                TrackGroupArray groups = new TrackGroupArray(new TrackGroup(formats.toArray(new Format[0])));
                result = () -> {
                    loading = false;
                    duration = length;
                    trackSelector.selectTracks(groups);
                    update(playWhenReady, STATE_READY);
                };
            } catch (IOException | RuntimeException e) {
                ExoPlaybackException error = ExoPlaybackException.createForSource(
                        e instanceof IOException ? (IOException) e : new IOException(e));
                result = () -> {
                    loading = false;
                    for (EventListener listener : listeners) {
                        listener.onPlayerError(error);
                    }
                    update(playWhenReady, STATE_IDLE);
                };
            }
            Runnable report = result;
            handler.post(() -> {
                if (prepared == generation) {
                    report.run();
                }
            });
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static List<String> read(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                lines.add(line.trim());
            }
        } finally {
            connection.disconnect();
        }
        if (lines.isEmpty() || !lines.get(0).startsWith("#EXTM3U")) {
            throw new IOException("Not an HLS playlist: " + url);
        }
        return lines;
    }

    /** The #EXTINF sum of a finished (VOD) media playlist; a live one has no known duration. */
    private static long duration(List<String> lines) {
        if (!lines.contains("#EXT-X-ENDLIST")) {
            return TIME_UNSET;
        }
        double seconds = 0;
        for (String line : lines) {
            if (line.startsWith("#EXTINF:")) {
                int comma = line.indexOf(',');
                seconds += Double.parseDouble(line.substring(8, comma < 0 ? line.length() : comma));
            }
        }
        return (long) (seconds * 1000);
    }

    private void update(boolean playWhenReady, int state) {
        if (playWhenReady == this.playWhenReady && state == this.state) {
            return;
        }
        position = getCurrentPosition();
        since = SystemClock.elapsedRealtime();
        this.playWhenReady = playWhenReady;
        this.state = state;
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        update(playWhenReady, state);
    }

    public boolean isLoading() {
        return loading;
    }

    public void seekTo(long positionMs) {
        position = positionMs;
        since = SystemClock.elapsedRealtime();
    }

    public long getCurrentPosition() {
        // The position only advances with the clock while playing in READY, since nothing is
        // rendered; ExoPlayer reports the rendered position.
        long now = position + (playWhenReady && state == STATE_READY ? SystemClock.elapsedRealtime() - since : 0);
        return duration == TIME_UNSET ? now : Math.min(now, duration);
    }

    public long getContentPosition() {
        return getCurrentPosition();
    }

    public long getDuration() {
        return duration;
    }

    public void setVolume(float volume) {
        // The volume is only stored, as no audio is played.
        this.volume = volume;
    }

    public void stop() {
        generation++;
        loading = false;
        update(playWhenReady, STATE_IDLE);
    }

    public void release() {
        generation++;
        loading = false;
        listeners.clear();
        position = getCurrentPosition();
        state = STATE_IDLE;
    }
}
