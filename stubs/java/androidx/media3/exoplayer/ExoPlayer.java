// Stand-in for androidx.media3.exoplayer.ExoPlayer, written for this project.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A player that decodes nothing. prepare() opens the media item's URI through the data source
 * factory on a background thread and reads its start; an opened source makes the player READY,
 * a failure reports a PlaybackException. The position advances with the clock while playing.
 * The duration is known only for an HLS playlist that ends (#EXT-X-ENDLIST: the sum of #EXTINF);
 * the player then ENDS when the position reaches it. Listeners are called on the main looper.
 */
public final class ExoPlayer implements Player {
    /** Bytes read from a source that is not an HLS playlist. */
    private static final int PROBE_BYTES = 64 * 1024;
    /** Most bytes read from an HLS playlist. */
    private static final int MAX_PLAYLIST_BYTES = 4 * 1024 * 1024;

    private final Context context;
    private final DataSource.Factory dataSourceFactory;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable endCheck = this::checkEnded;
    private final AudioSink audioSink;
    private MediaItem mediaItem;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long positionMs;
    private long anchorRealtimeMs;
    private long durationMs = C.TIME_UNSET;
    private int bufferedPercentage;
    private PlaybackParameters playbackParameters = new PlaybackParameters(1f, 1f);
    private TrackSelectionParameters trackSelectionParameters = TrackSelectionParameters.DEFAULT;
    private AudioAttributes audioAttributes = new AudioAttributes.Builder().build();
    private boolean handleAudioFocus;
    private float volume = 1f;
    private int loadGeneration;
    private boolean released;

    /**
     * The builder's load control and seek increments are never read, so they change nothing,
     * unlike media3, where they set buffering and the seekBack and seekForward steps.
     */
    private ExoPlayer(Builder builder) {
        context = builder.context.getApplicationContext() != null ? builder.context.getApplicationContext() : builder.context;
        dataSourceFactory = builder.mediaSourceFactory != null ? builder.mediaSourceFactory.dataSourceFactory()
                : new DefaultDataSource.Factory(context, new DefaultHttpDataSource.Factory());
        audioSink = builder.renderersFactory.buildAudioSink(context, false, true);
    }

    public static final class Builder {
        private final Context context;
        private final DefaultRenderersFactory renderersFactory;
        private DefaultMediaSourceFactory mediaSourceFactory;
        private DefaultLoadControl loadControl;
        private long seekBackIncrementMs = 5000;
        private long seekForwardIncrementMs = 15000;

        public Builder(Context context) { this(context, new DefaultRenderersFactory(context)); }

        public Builder(Context context, DefaultRenderersFactory renderersFactory) {
            this.context = context;
            this.renderersFactory = renderersFactory;
        }

        public Builder setLoadControl(DefaultLoadControl loadControl) { this.loadControl = loadControl; return this; }
        public Builder setSeekBackIncrementMs(long ms) { seekBackIncrementMs = ms; return this; }
        public Builder setSeekForwardIncrementMs(long ms) { seekForwardIncrementMs = ms; return this; }
        public Builder setMediaSourceFactory(DefaultMediaSourceFactory factory) { mediaSourceFactory = factory; return this; }
        public ExoPlayer build() { return new ExoPlayer(this); }
    }

    public void addListener(Listener listener) { listeners.add(listener); }

    public void setMediaItem(MediaItem item) {
        mediaItem = item;
        loadGeneration++;
        durationMs = C.TIME_UNSET;
        bufferedPercentage = 0;
        seekTo(0);
        if (playbackState != STATE_IDLE) load();
    }

    public void prepare() {
        if (!released && playbackState == STATE_IDLE && mediaItem != null) load();
    }

    public void stop() {
        loadGeneration++;
        setState(STATE_IDLE);
    }

    public void release() {
        stop();
        released = true;
        handler.removeCallbacks(endCheck);
        listeners.clear();
    }

    public boolean isPlaying() { return playWhenReady && playbackState == STATE_READY; }

    public boolean getPlayWhenReady() { return playWhenReady; }

    public void play() { setPlayWhenReady(true); }

    public void pause() { setPlayWhenReady(false); }

    /**
     * Only onIsPlayingChanged can follow; onPlayWhenReadyChanged, which media3 calls here, never
     * is.
     */
    public void setPlayWhenReady(boolean play) {
        if (play == playWhenReady) return;
        boolean wasPlaying = isPlaying();
        positionMs = getCurrentPosition();
        anchorRealtimeMs = SystemClock.elapsedRealtime();
        playWhenReady = play;
        changed(wasPlaying);
    }

    public long getCurrentPosition() {
        long position = positionMs;
        if (isPlaying())
            position += (long) ((SystemClock.elapsedRealtime() - anchorRealtimeMs) * playbackParameters.speed);
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    public long getDuration() { return durationMs; }

    /** C.TIME_UNSET: the stand-in knows no live edge. */
    public long getCurrentLiveOffset() { return C.TIME_UNSET; }

    public int getBufferedPercentage() { return bufferedPercentage; }

    public void seekTo(long position) {
        boolean wasPlaying = isPlaying();
        positionMs = Math.max(0, durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs));
        anchorRealtimeMs = SystemClock.elapsedRealtime();
        // A seek out of ENDED goes straight to READY, while media3 passes through BUFFERING first.
        if (playbackState == STATE_ENDED && (durationMs == C.TIME_UNSET || positionMs < durationMs)) {
            playbackState = STATE_READY;
            for (Listener listener : listeners) listener.onPlaybackStateChanged(STATE_READY);
        }
        changed(wasPlaying);
    }

    /**
     * No listener hears of the change, unlike media3, which calls onPlaybackParametersChanged.
     */
    @Override public void setPlaybackParameters(PlaybackParameters parameters) {
        positionMs = getCurrentPosition();
        anchorRealtimeMs = SystemClock.elapsedRealtime();
        playbackParameters = parameters;
        scheduleEndCheck();
    }

    public PlaybackParameters getPlaybackParameters() { return playbackParameters; }

    public TrackSelectionParameters getTrackSelectionParameters() { return trackSelectionParameters; }

    /**
     * Unlike media3, no listener is told through onTrackSelectionParametersChanged.
     */
    public void setTrackSelectionParameters(TrackSelectionParameters parameters) { trackSelectionParameters = parameters; }

    /**
     * Audio focus is never requested, even with handleAudioFocus true, unlike media3, which then
     * manages focus.
     */
    public void setAudioAttributes(AudioAttributes attributes, boolean handleAudioFocus) {
        audioAttributes = attributes;
        this.handleAudioFocus = handleAudioFocus;
    }

    /**
     * The volume is only stored and reaches no listener or audio output, unlike media3, which
     * applies it and calls onVolumeChanged.
     */
    public void setVolume(float volume) { this.volume = Math.max(0f, Math.min(1f, volume)); }

    /** Nothing is decoded, so no tracks and no formats are known. */
    public Tracks getCurrentTracks() { return Tracks.EMPTY; }

    public Format getVideoFormat() { return null; }

    public Format getAudioFormat() { return null; }

    private void load() {
        final int generation = ++loadGeneration;
        final DataSpec dataSpec = new DataSpec(mediaItem.localConfiguration.uri);
        setState(STATE_BUFFERING);
        Thread loader = new Thread(() -> {
            long started = SystemClock.elapsedRealtime();
            DataSource source = dataSourceFactory.createDataSource();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            long duration = C.TIME_UNSET;
            int buffered = 0;
            PlaybackException error = null;
            try {
                long length = source.open(dataSpec);
                byte[] buffer = new byte[8192];
                int limit = PROBE_BYTES;
                while (head.size() < limit) {
                    int read = source.read(buffer, 0, Math.min(buffer.length, limit - head.size()));
                    if (read == C.RESULT_END_OF_INPUT) break;
                    head.write(buffer, 0, read);
                    if (head.size() >= 7 && limit == PROBE_BYTES
                            && new String(head.toByteArray(), 0, 7, StandardCharsets.UTF_8).equals("#EXTM3U"))
                        limit = MAX_PLAYLIST_BYTES;
                }
                if (limit == MAX_PLAYLIST_BYTES) duration = playlistDurationMs(new String(head.toByteArray(), StandardCharsets.UTF_8));
                // The percentage is the probed bytes over the source's length, set once per load:
                // 64 KiB read of a 640 KiB source gives 10. Media3 derives it from the buffered
                // position over the duration.
                buffered = length > 0 ? (int) Math.min(100, head.size() * 100L / length) : 0;
                if (duration != C.TIME_UNSET) buffered = 100;
            } catch (HttpDataSource.InvalidResponseCodeException e) {
                error = new PlaybackException("Response code: " + e.responseCode, e, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
            } catch (IOException e) {
                // Every other IOException, a missing file or a failed connection alike, gets
                // ERROR_CODE_IO_UNSPECIFIED, where media3 reports more specific codes such as
                // ERROR_CODE_IO_FILE_NOT_FOUND.
                error = new PlaybackException("Source error", e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
            } catch (RuntimeException e) {
                error = new PlaybackException("Unexpected runtime error", e, PlaybackException.ERROR_CODE_UNSPECIFIED);
            } finally {
                try { source.close(); } catch (IOException ignored) {}
            }
            DefaultBandwidthMeter.getSingletonInstance(context).onTransfer(head.size(), SystemClock.elapsedRealtime() - started);
            final long knownDuration = duration;
            final int percentage = buffered;
            final PlaybackException failure = error;
            handler.post(() -> loaded(generation, knownDuration, percentage, failure));
        }, "ExoPlayer:Loader");
        loader.setDaemon(true);
        loader.start();
    }

    private void loaded(int generation, long duration, int percentage, PlaybackException error) {
        if (released || generation != loadGeneration) return;
        if (error != null) {
            setState(STATE_IDLE);
            for (Listener listener : listeners) listener.onPlayerError(error);
            return;
        }
        durationMs = duration;
        bufferedPercentage = percentage;
        if (duration != C.TIME_UNSET && positionMs > duration) positionMs = duration;
        setState(duration != C.TIME_UNSET && positionMs >= duration ? STATE_ENDED : STATE_READY);
    }

    /** Sum of #EXTINF durations of a playlist with #EXT-X-ENDLIST, else C.TIME_UNSET. */
    private static long playlistDurationMs(String playlist) {
        if (!playlist.contains("#EXT-X-ENDLIST")) return C.TIME_UNSET;
        double seconds = 0;
        for (String line : playlist.split("\r?\n")) {
            if (!line.startsWith("#EXTINF:")) continue;
            String value = line.substring(8);
            int comma = value.indexOf(',');
            try { seconds += Double.parseDouble((comma < 0 ? value : value.substring(0, comma)).trim()); }
            catch (NumberFormatException ignored) {}
        }
        return Math.round(seconds * 1000);
    }

    private void setState(int state) {
        if (state == playbackState) return;
        boolean wasPlaying = isPlaying();
        positionMs = getCurrentPosition();
        anchorRealtimeMs = SystemClock.elapsedRealtime();
        playbackState = state;
        for (Listener listener : listeners) listener.onPlaybackStateChanged(state);
        changed(wasPlaying);
    }

    private void changed(boolean wasPlaying) {
        if (wasPlaying != isPlaying())
            for (Listener listener : listeners) listener.onIsPlayingChanged(isPlaying());
        scheduleEndCheck();
    }

    private void scheduleEndCheck() {
        handler.removeCallbacks(endCheck);
        if (isPlaying() && durationMs != C.TIME_UNSET)
            handler.postDelayed(endCheck, Math.max(0, (long) Math.ceil((durationMs - getCurrentPosition()) / playbackParameters.speed)));
    }

    private void checkEnded() {
        if (isPlaying() && durationMs != C.TIME_UNSET && getCurrentPosition() >= durationMs) setState(STATE_ENDED);
        else scheduleEndCheck();
    }
}
