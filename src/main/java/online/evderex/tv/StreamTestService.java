/*
 * Plays each station of a freshly loaded catalog in turn, in a foreground service, and logs one OK
 * or FAIL line per station with its timing and audio format. The catalog is fetched on a
 * background thread, then everything else runs on the main looper: next() loads a station and arms
 * a timeout, the player listener reports readiness or errors, and done() records the outcome and
 * schedules the following next(). The shared fields current, finished and fallbackTried tie these
 * callbacks to the station under test, and one Handler carries every pending check, so clearing it
 * cancels them all.
 */
package online.evderex.tv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Format;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class StreamTestService extends Service {
    private static final String TAG = "PRTEST";
    /**
     * Delay after STATE_READY before deciding whether audio is really playing.
     */
    private static final int PLAY_CHECK_MS = 4000;
    /**
     * A station that never gets past preparing within this time is logged as a failure.
     */
    private static final int PREPARE_TIMEOUT_MS = 15000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String userAgent = "EvdeRexTV/test";

    List<Station> stations;
    ExoPlayer exoPlayer;
    int index;
    int endIndex;
    Station current;
    long startTime;
    /**
     * finished is set once a station's result is logged, so later callbacks for the same station
     * are ignored; fallbackTried limits the http retry to one per station; destroyed stops the
     * catalog callback from building a player after onDestroy.
     */
    boolean finished, fallbackTried, destroyed;
    private int okCount, failCount;
    /**
     * When set from the "list" extra, these indexes are tested in the given order and the
     * start/end range is still applied as a bound.
     */
    private int[] onlyIndexes;
    /**
     * Position in onlyIndexes; starts at -1 because next() pre-increments it.
     */
    private int pos = -1;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Once a catalog has been loaded, further start commands do not restart the run.
        if (stations != null) return START_NOT_STICKY;
        // Without extras the run covers every station from 0 to the end of the catalog.
        final int from = intent == null ? 0 : intent.getIntExtra("start", 0);
        final int to = intent == null ? Integer.MAX_VALUE : intent.getIntExtra("end", Integer.MAX_VALUE);
        String list = intent == null ? null : intent.getStringExtra("list");
        if (list != null && !list.isEmpty()) {
            // Example: "5, 9" becomes {5, 9}; each part is trimmed, and a non-numeric part throws
            // NumberFormatException.
            String[] parts = list.split(",");
            onlyIndexes = new int[parts.length];
            for (int i = 0; i < parts.length; i++) onlyIndexes[i] = Integer.parseInt(parts[i].trim());
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("stream-test", "Stream test", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, "stream-test");
        } else { builder = new Notification.Builder(this); }
        // The service goes to the foreground before the network work starts.
        startForeground(2, builder.setContentTitle("Stream test").setSmallIcon(R.drawable.ic_notification).build());
        new Thread(new Runnable() {
            @Override public void run() {
                // The catalog refresh runs off the main thread, and its result is handed back to
                // the main looper through handler.
                final Catalog catalog = Catalog.refresh(getApplicationContext(), userAgent);
                handler.post(new Runnable() {
                    @Override public void run() {
                        if (destroyed) return;
                        if (catalog == null) { Log.i(TAG, "no catalog"); stopSelf(); return; }
                        stations = catalog.stations;
                        // One below the start, because next() increments before use: from=3 tests
                        // index 3 first.
                        index = from - 1;
                        // A larger "end" than the catalog size is clamped, e.g. end=MAX_VALUE with
                        // 120 stations gives 120.
                        endIndex = Math.min(to, stations.size());
                        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                                .setUserAgent("EvdeRexTV/" + MainActivity.VERSION)
                                .setAllowCrossProtocolRedirects(true)
                                .setConnectTimeoutMs(DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS)
                                .setReadTimeoutMs(DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS);
                        exoPlayer = new ExoPlayer.Builder(getApplicationContext())
                                .setMediaSourceFactory(new DefaultMediaSourceFactory(getApplicationContext()).setDataSourceFactory(httpFactory))
                                .setAudioAttributes(new AudioAttributes.Builder()
                                        .setUsage(C.USAGE_MEDIA)
                                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                                        .build(), false)
                                .setWakeMode(C.WAKE_MODE_NETWORK)
                                .build();
                        exoPlayer.setVolume(1.0f);
                        exoPlayer.addListener(new Player.Listener() {
                            @Override public void onPlaybackStateChanged(int state) {
                                // Ignores state changes after a result was logged or before any
                                // station was loaded.
                                if (finished || current == null) return;
                                if (state == Player.STATE_READY) {
                                    // Ready is not enough: check again after a delay that audio is really playing
                                    final Station station = current; long elapsed = SystemClock.uptimeMillis() - startTime;
                                    // Cancels the pending prepare timeout, so only the delayed
                                    // play check decides this station.
                                    handler.removeCallbacksAndMessages(null);
                                    handler.postDelayed(new Runnable() { public void run() {
                                        // elapsed was taken at the moment of readiness, so the
                                        // logged time excludes the PLAY_CHECK_MS wait.
                                        boolean playing = exoPlayer.isPlaying();
                                        Format f = exoPlayer.getAudioFormat();
                                        String desc = f == null ? "?" : f.sampleMimeType + "/" + f.codecs + "/" + f.sampleRate + "Hz";
                                        done(station, playing, playing ? desc : "not playing after ready, " + desc, elapsed);
                                    } }, PLAY_CHECK_MS);
                                } else if (state == Player.STATE_ENDED) {
                                    done(current, false, "ended", SystemClock.uptimeMillis() - startTime);
                                }
                            }
                            @Override public void onPlayerError(PlaybackException error) {
                                // On a TLS failure retry the same stream once over plain http
                                if (current != null && !fallbackTried && current.stream.startsWith("https://") && RadioPlayer.isTlsProblem(error)) {
                                    fallbackTried = true;
                                    exoPlayer.setMediaItems(ImmutableList.of(MediaItem.fromUri(current.stream.replaceFirst("^https://", "http://"))));
                                    exoPlayer.prepare(); exoPlayer.setPlayWhenReady(true); return;
                                }
                                // Any other error, including one after the http retry, is a
                                // failure.
                                if (current != null) done(current, false, error.getErrorCodeName() + " " + error.getCause(), SystemClock.uptimeMillis() - startTime);
                            }
                        });
                        Log.i(TAG, "START total=" + stations.size() + " from=" + from + " to=" + endIndex);
                        next();
                    }
                });
            }
        }).start();
        return START_NOT_STICKY;
    }

    final void next() {
        // In list mode, running past the last entry yields MAX_VALUE, which the range check below
        // turns into the end of the run.
        index = onlyIndexes != null ? (++pos < onlyIndexes.length ? onlyIndexes[pos] : Integer.MAX_VALUE) : index + 1;
        fallbackTried = false;
        if (index >= endIndex || index >= stations.size()) { Log.i(TAG, "DONE ok=" + okCount + " fail=" + failCount); stopSelf(); return; }
        current = stations.get(index); finished = false; startTime = SystemClock.uptimeMillis();
        // Stopping and clearing the previous item before the new one, so the player never carries
        // over a finished or failing stream.
        exoPlayer.stop();
        exoPlayer.removeMediaItems(0, Integer.MAX_VALUE);
        exoPlayer.setMediaItems(ImmutableList.of(MediaItem.fromUri(current.stream)));
        exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(true);
        final Station s = current;
        // The timeout captures this station, so if it fires after the station changed, done()
        // drops it.
        handler.postDelayed(new Runnable() { public void run() { done(s, false, "no audio within " + PREPARE_TIMEOUT_MS + " ms", PREPARE_TIMEOUT_MS); } }, PREPARE_TIMEOUT_MS);
    }

    final void done(Station station, boolean ok, String detail, long elapsed) {
        // Guards against a second result for one station and against stale callbacks for an
        // earlier station.
        if (finished || station != current) return;
        // Clears the timeout and any delayed play check for this station.
        finished = true; handler.removeCallbacksAndMessages(null);
        if (ok) okCount++; else failCount++;
        Log.i(TAG, (ok ? "OK" : "FAIL") + "|" + index + "|" + station.id + "|" + station.name + "|" + station.format + "|" + station.bitrate + "|" + elapsed + "ms|" + detail + "|" + station.stream);
        // next() is posted rather than called, so it runs after the current listener or runnable
        // has returned.
        handler.post(new Runnable() { public void run() { next(); } });
    }

    /**
     * Marks the service destroyed, cancels pending checks and releases the player, if one was
     * built.
     */
    @Override public void onDestroy() { destroyed = true; handler.removeCallbacksAndMessages(null); if (exoPlayer != null) { exoPlayer.release(); exoPlayer = null; } super.onDestroy(); }
}
