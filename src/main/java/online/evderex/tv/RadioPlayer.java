/*
 * Keeps one process-wide radio player that turns a chosen station into an ExoPlayer stream, maps
 * the player's callbacks onto a five-value State and notifies registered listeners after every
 * change. play or step set the current station and call startStream, which arms a connect timeout.
 * Player errors, timeouts and server-closed streams all go through failed, which retries with
 * growing delays before settling on ERROR. A TLS error on an https stream gets one extra attempt
 * over plain http. Decoded audio is also copied into an analyzer, and a separate handler runs a
 * sleep timer that ends in stop.
 */
package online.evderex.tv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.OptIn;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.TeeAudioProcessor;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLException;

/**
 * Thin ExoPlayer wrapper with bounded reconnect logic and a listener fan-out.
 */
@OptIn(markerClass = UnstableApi.class)
final class RadioPlayer {

    /**
     * CONNECTING covers both the first connect and the wait before a retry; isActive counts only
     * CONNECTING and PLAYING.
     */
    enum State { IDLE, CONNECTING, PLAYING, PAUSED, ERROR }

    /**
     * Takes no arguments; it fires after every state assignment and after title changes, and
     * listeners read the new values through the getters.
     */
    interface Listener { void onPlayerChanged(); }

    private static final String TAG = "PRTV";
    private static final int MAX_RETRIES = 3;
    /**
     * Serves as the HTTP connect and read timeout and also as the delay after which a station
     * still CONNECTING is failed.
     */
    private static final int CONNECT_TIMEOUT_MS = 15_000;

    @SuppressLint("StaticFieldLeak")   // application context only, never an Activity
    private static RadioPlayer instance;

    /**
     * Lazily creates the single instance; synchronized so two first callers cannot build two
     * players. Only the application context is kept, so an Activity passed in is not held.
     */
    static synchronized RadioPlayer get(Context context) {
        if (instance == null) {
            instance = new RadioPlayer(context.getApplicationContext());
        }
        return instance;
    }

    private final Context app;
    /**
     * Holds only connect-timeout and retry callbacks, which many paths clear with
     * removeCallbacksAndMessages(null) so no stale callback acts on a newer stream; the sleep
     * timer has its own handler so those clears leave it running.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    final AudioAnalyzer analyzer = new AudioAnalyzer();

    private ExoPlayer exo;
    Station current;
    /**
     * Replaced only when play gets a non-null list; next and prev cycle through it.
     */
    private List<Station> queue = new ArrayList<>();

    State state = State.IDLE;
    String title = "";

    /**
     * Attempts used for the current station; reset by play, resume, the http fallback and on
     * reaching STATE_READY.
     */
    int retries;
    // Set once a TLS failure made us retry the current stream over plain http.
    boolean httpFallback;
    private final Handler sleepHandler = new Handler(Looper.getMainLooper());
    private long sleepAt;               // uptimeMillis target, 0 = off

    private RadioPlayer(Context app) {
        this.app = app;
    }

    /**
     * Builds the player on first use and returns the same one afterwards, so the listener below is
     * registered exactly once.
     */
    private ExoPlayer exo() {
        if (exo != null) {
            return exo;
        }
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent("EvdeRexTV/" + MainActivity.VERSION)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(CONNECT_TIMEOUT_MS)
                .setReadTimeoutMs(CONNECT_TIMEOUT_MS);

        // Keeps between 5 and 30 s buffered and starts after 1.5 s of data, or after 3 s following
        // a rebuffer.
        DefaultLoadControl load = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(5_000, 30_000, 1_500, 3_000)
                .build();

        // Tee the decoded PCM into the analyzer.
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(app) {
            @Override
            protected AudioSink buildAudioSink(Context context, boolean floats, boolean playbackParams) {
                return new DefaultAudioSink.Builder(context)
                        .setEnableFloatOutput(floats)
                        .setAudioProcessors(new AudioProcessor[]{new TeeAudioProcessor(analyzer)})
                        .build();
            }
        };

        // The true flag lets ExoPlayer handle audio focus itself, noisy handling pauses when
        // output stops going to headphones, and network wake mode keeps the device and Wi-Fi awake
        // while streaming.
        exo = new ExoPlayer.Builder(app, renderers)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(app).setDataSourceFactory(http))
                .setLoadControl(load)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                        .build(), true)
                .setHandleAudioBecomingNoisy(true)
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .build();

        exo.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int s) { sync(); }

            @Override
            public void onPlayWhenReadyChanged(boolean play, int reason) { sync(); }

            @Override
            public void onMediaMetadataChanged(MediaMetadata md) {
                // ICY titles that only repeat the station name are dropped.
                String incoming = md.title == null ? "" : md.title.toString().trim();
                // Example: a station named Radio X whose stream sends radio x as its title ends up
                // with an empty title.
                if (current != null && incoming.equalsIgnoreCase(current.name)) {
                    incoming = "";
                }
                // Listeners are told only when the filtered title actually differs; the state is
                // passed along unchanged.
                if (!incoming.equals(title)) {
                    title = incoming;
                    changed(state);
                }
            }

            @Override
            public void onPlayerError(PlaybackException e) {
                // On a TLS failure, retry the stream once over plain http before reporting
                // the station as dead.
                if (!httpFallback
                        && current != null
                        && current.stream.startsWith("https://")
                        && isTlsProblem(e)) {
                    Log.w(TAG, "TLS problem on " + current.name + ", trying plain http once");
                    // The flag is set before restarting so a second TLS error on this station
                    // falls through to failed; the retry count starts over for the http attempt.
                    httpFallback = true;
                    retries = 0;
                    startStream();
                    return;
                }
                failed(e.getErrorCodeName());
            }
        });
        return exo;
    }

    /**
     * Clearing main first drops any pending timeout or retry from an earlier attempt before the
     * title is reset and the current station's URL is loaded and played at once.
     */
    final void startStream() {
        main.removeCallbacksAndMessages(null);
        if (current == null) {
            return;
        }
        title = "";
        ExoPlayer p = exo();
        String url = httpFallback
                ? current.stream.replaceFirst("^https://", "http://")
                : current.stream;
        p.setMediaItem(MediaItem.fromUri(url));
        p.prepare();
        p.setPlayWhenReady(true);
        changed(State.CONNECTING);

        // Give up if the same station is still connecting after CONNECT_TIMEOUT_MS.
        final Station expected = current;
        // The captured station makes the check ignore the timeout if a different station has been
        // started meanwhile.
        main.postDelayed(() -> {
            if (current == expected && state == State.CONNECTING) {
                failed("timeout");
            }
        }, CONNECT_TIMEOUT_MS);
    }

    /**
     * Stops playback and schedules a reconnect, up to MAX_RETRIES times, before reporting ERROR.
     */
    final void failed(String reason) {
        Log.w(TAG, "stream problem (" + (current == null ? "?" : current.name) + "): " + reason);
        // Cancels the pending connect timeout so it cannot call failed a second time for the same
        // attempt.
        main.removeCallbacksAndMessages(null);
        if (exo != null) {
            exo.stop();
            exo.clearMediaItems();
        }
        if (current == null) {
            changed(State.ERROR);
            return;
        }
        // Delays grow linearly: retries 1, 2 and 3 wait 1.2 s, 2.4 s and 3.6 s; the fourth failure
        // in a row leaves the state at ERROR.
        if (retries < MAX_RETRIES) {
            retries++;
            changed(State.CONNECTING);
            main.postDelayed(() -> {
                // Restarts only while still CONNECTING, so a wait interrupted by a state change
                // does not reopen the stream.
                if (state == State.CONNECTING) {
                    startStream();
                }
            }, 1_200L * retries);
        } else {
            changed(State.ERROR);
        }
    }

    /**
     * Stops and empties the player without touching state or listeners; every caller sets the
     * state itself afterwards.
     */
    private void halt() {
        title = "";
        if (exo != null) {
            exo.stop();
            exo.clearMediaItems();
        }
    }

    // --- controls -------------------------------------------------------------------------

    void play(Station station, List<Station> queue) {
        // A null queue keeps the previous list, which is how step plays within the same queue.
        if (queue != null) {
            this.queue = queue;
        }
        current = station;
        retries = 0;
        httpFallback = false;
        // Stores the station id under the key last in the prtv preferences; apply writes it in the
        // background.
        app.getSharedPreferences("prtv", Context.MODE_PRIVATE)
                .edit().putString("last", station.id).apply();
        startStream();
    }

    /** TLS failures usually arrive wrapped a few causes deep. */
    static boolean isTlsProblem(Throwable t) {
        // Bounds the walk to eight getCause levels, so a long or cyclic cause chain cannot loop
        // forever.
        for (int depth = 0; t != null && depth < 8; depth++, t = t.getCause()) {
            if (t instanceof SSLException
                    || t instanceof CertificateException
                    || t instanceof CertPathValidatorException) {
                return true;
            }
        }
        return false;
    }

    /**
     * CONNECTING counts as active, so toggling while connecting or waiting for a retry pauses.
     */
    void toggle() {
        if (isActive()) {
            pause();
        } else {
            resume();
        }
    }

    void pause() {
        main.removeCallbacksAndMessages(null);
        // The stream is stopped and cleared rather than paused in the player, so resume opens it
        // anew through startStream; with no station the state becomes IDLE instead of PAUSED.
        halt();
        changed(current == null ? State.IDLE : State.PAUSED);
    }

    void resume() {
        // Does nothing without a station or while already active; unlike play it keeps
        // httpFallback, so a station that needed http resumes over http.
        if (current == null || isActive()) {
            return;
        }
        retries = 0;
        startStream();
    }

    void next() {
        step(+1);
    }

    void prev() {
        step(-1);
    }

    /**
     * Finds the current station by id, then moves one place with wrap-around. With 5 stations,
     * next from index 4 gives (4+1+5)%5 = 0 and prev from 0 gives (0-1+5)%5 = 4; if the station is
     * not in the queue, next starts at the first and prev at the last.
     */
    private void step(int direction) {
        if (queue.isEmpty()) {
            return;
        }
        int pos = -1;
        if (current != null) {
            for (int i = 0; i < queue.size(); i++) {
                if (queue.get(i).id.equals(current.id)) {
                    pos = i;
                    break;
                }
            }
        }
        int size = queue.size();
        int at = pos < 0 ? (direction > 0 ? 0 : size - 1) : (pos + direction + size) % size;
        play(queue.get(at), null);
    }

    void stop() {
        // Unlike pause, also cancels the sleep timer and reports IDLE even with a station
        // selected; current is kept, so resume can restart it.
        sleepHandler.removeCallbacksAndMessages(null);
        sleepAt = 0;
        main.removeCallbacksAndMessages(null);
        halt();
        changed(State.IDLE);
    }

    /** Minutes from now, or 0 to cancel. Fires a plain stop() – same endpoint as the user hitting stop. */
    void setSleepMinutes(int minutes) {
        sleepHandler.removeCallbacksAndMessages(null);
        sleepAt = 0;
        if (minutes <= 0) {
            return;
        }
        // uptimeMillis is the clock postDelayed uses, so sleepAt matches when stop fires; the long
        // literal keeps the multiplication from overflowing int.
        sleepAt = SystemClock.uptimeMillis() + minutes * 60_000L;
        sleepHandler.postDelayed(this::stop, minutes * 60_000L);
    }

    /** Whole minutes left on the timer, rounded up, or 0 when nothing is pending. */
    int sleepMinutesLeft() {
        if (sleepAt == 0) {
            return 0;
        }
        long ms = sleepAt - SystemClock.uptimeMillis();
        // Rounds up: 61 s left gives (61000+59999)/60000 = 2, and anything from 1 ms to 60 s gives
        // 1.
        return ms <= 0 ? 0 : (int) Math.max(1, (ms + 59_999) / 60_000);
    }

    // --- plumbing -------------------------------------------------------------------------

    final void sync() {
        // Acts while the wrapper believes a stream is running, or when the player is ready and set
        // to play although the state says PAUSED, IDLE or ERROR, so a player that became ready
        // again is picked back up.
        if (exo != null && current != null
                && ((state != State.PAUSED && state != State.IDLE
                && state != State.ERROR)
                || (exo.getPlayWhenReady()
                && exo.getPlaybackState() == Player.STATE_READY))) {
            int ps = exo.getPlaybackState();
            // A running stream that reports STATE_ENDED was closed by the server; treat it as
            // a failure so it reconnects.
            if (ps == Player.STATE_ENDED) {
                failed("stream ended");
                return;
            }
            // play-when-ready turned off by the player itself, such as on audio becoming noisy,
            // turns PLAYING or CONNECTING into PAUSED and drops the pending timeout.
            if (!exo.getPlayWhenReady()) {
                if (state == State.PLAYING || state == State.CONNECTING) {
                    main.removeCallbacksAndMessages(null);
                    changed(State.PAUSED);
                }
                return;
            }
            switch (ps) {
                case Player.STATE_READY:
                    main.removeCallbacksAndMessages(null);
                    // Reaching READY ends the connect attempt: the timeout is cancelled and the
                    // retry budget refilled.
                    retries = 0;
                    if (state != State.PLAYING) {
                        changed(State.PLAYING);
                    }
                    break;
                case Player.STATE_BUFFERING:
                    if (state != State.CONNECTING) {
                        changed(State.CONNECTING);
                    }
                    break;
                // STATE_IDLE leaves the state as it is; errors arrive through onPlayerError
                // instead.
                default:
                    break;
            }
        }
    }

    final void changed(State s) {
        state = s;
        // Runs even when the state did not change, which the title update relies on; iterating the
        // copy-on-write list lets a listener add or remove listeners during the callback.
        for (Listener l : listeners) {
            l.onPlayerChanged();
        }
    }

    void addListener(Listener l) {
        // Duplicates are ignored, so each listener is called once per change.
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    void removeListener(Listener l) {
        listeners.remove(l);
    }

    Station current() {
        return current;
    }

    String title() {
        return title;
    }

    State state() {
        return state;
    }

    AudioAnalyzer analyzer() {
        return analyzer;
    }

    boolean isActive() {
        return state == State.CONNECTING || state == State.PLAYING;
    }

    /**
     * Short format label for the TV badge – read from what is actually decoding while playing,
     * otherwise the directory's format.
     */
    String formatLabel() {
        String fallback = current == null ? "" : current.format;
        // The live decoder format is read only while PLAYING; any other state, a missing format or
        // an unlisted mime type falls back to the directory's format text.
        if (exo == null || state != State.PLAYING) {
            return fallback;
        }
        Format f = exo.getAudioFormat();
        if (f == null || f.sampleMimeType == null) {
            return fallback;
        }
        String codecs = f.codecs == null ? "" : f.codecs;
        switch (f.sampleMimeType) {
            case MimeTypes.AUDIO_MPEG:
            case MimeTypes.AUDIO_MPEG_L2:
                return "MP3";
            // In mp4a codec strings object types 40.5 and 40.29 are the HE-AAC profiles, so
            // mp4a.40.5 gives AAC+ while mp4a.40.2 gives AAC unless the directory format already
            // says AAC+.
            case MimeTypes.AUDIO_AAC:
                // ExoPlayer reports one mime for both AAC profiles; HE-AAC is the "+" variant.
                return codecs.contains("40.5") || codecs.contains("40.29")
                        || fallback.toUpperCase().contains("AAC+") ? "AAC+" : "AAC";
            case MimeTypes.AUDIO_FLAC:
                return "FLAC";
            case MimeTypes.AUDIO_VORBIS:
                return "OGG";
            case MimeTypes.AUDIO_OPUS:
                return "OPUS";
            default:
                return fallback;
        }
    }
}
