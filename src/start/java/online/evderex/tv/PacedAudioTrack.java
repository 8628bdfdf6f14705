package online.evderex.tv;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the TV's audio output (a device): an AudioTrack that plays its frames at the sample
 * rate on Robolectric's clock and refuses writes while its buffer is full, so that a real-time
 * stream plays steadily. Robolectric's own shadow takes every frame at once.
 */
@Implements(AudioTrack.class)
public class PacedAudioTrack extends ShadowAudioTrack {

    @RealObject private AudioTrack track;
    private long written;         // frames taken
    private long played;          // frames played up to runStart
    private long runStart = -1;   // uptime of the last re-base while playing, -1 while not

    /** Frames played so far: the clock's, but never ahead of what was written. */
    private long head() {
        if (runStart < 0) return played;
        long now = SystemClock.uptimeMillis();
        long p = played + (now - runStart) * track.getSampleRate() / 1000;
        if (p < written) return p;
        played = written;
        runStart = now;
        return written;
    }

    @Implementation
    @Override
    protected void play() {
        super.play();
        if (runStart < 0) runStart = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void pause() {
        played = head();
        runStart = -1;
        Shadow.directlyOn(track, AudioTrack.class, "pause");
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        written = played = 0;
        if (runStart >= 0) runStart = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        return (int) head();
    }

    @Implementation
    @Override
    protected int native_write_native_bytes(ByteBuffer buffer, int offset, int size, int format, boolean blocking) {
        int frameSize = track.getChannelCount() * (format == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2);
        long room = native_get_buffer_size_frames() - (written - head());
        int frames = (int) Math.min(size / frameSize, Math.max(0, room));
        written += frames;
        return frames * frameSize;
    }
}
