/*
 * Turns the PCM audio being played into 32 spectrum levels for display. handleBuffer receives
 * buffers through media3's AudioBufferSink, averages each frame's channels to one float and
 * appends it to a ring buffer. bands() takes the newest 1024 samples, applies a Hann window and an
 * in-place FFT, averages magnitudes into log-spaced bands from 55 Hz up to 14 kHz, and normalizes
 * them against a slowly decaying reference. flush sets the format handleBuffer decodes, and
 * written and lastWriteMs are volatile so a reader on another thread sees new samples.
 */
package online.evderex.tv;

import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.exoplayer.audio.TeeAudioProcessor.AudioBufferSink;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Lokalna analiza widma z TEGO co gra na urządzeniu — przez AudioBufferSink doklejony
 * do TeeAudioProcessor. Cichy stream = cichy pasek — to poprawne dane.
 * Brak/zatrzymanie audio > 500 ms = "nie gra".
 */
final class AudioAnalyzer implements AudioBufferSink {

    static final int BANDS = 32;
    private static final int N = 1024;
    /**
     * A power of two, so index & MASK wraps; it holds eight FFT windows.
     */
    private static final int RING = 8192;
    private static final int MASK = RING - 1;

    private final float[] ring = new float[RING];
    /**
     * Total mono samples ever written; the next sample's slot is written & MASK.
     */
    private volatile long written;
    private volatile int sampleRate = 44100;
    private int channels = 2;
    private int encoding = C.ENCODING_PCM_16BIT;
    private volatile long lastWriteMs;

    private final float[] re = new float[N], im = new float[N], win = new float[N];
    private final float[] cosT = new float[N / 2], sinT = new float[N / 2];
    private final int[] rev = new int[N];
    /**
     * Level that maps to 1.0; it never drops below 0.02.
     */
    private float ref = 0.02f; // zgrubny autogain: decay + wolny wzrost

    AudioAnalyzer() {
        // Hann window, tapering the ends to zero to reduce leakage between bins.
        for (int i = 0; i < N; i++) win[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (N - 1)));
        for (int i = 0; i < N / 2; i++) {
            // Twiddle factors e^(-2πik/N) for k from 0 to N/2-1.
            double a = -2 * Math.PI * i / N;
            cosT[i] = (float) Math.cos(a);
            sinT[i] = (float) Math.sin(a);
        }
        int bits = Integer.numberOfTrailingZeros(N);
        // Bit-reversed index over 10 bits, so 1 maps to 512.
        for (int i = 0; i < N; i++) rev[i] = Integer.reverse(i) >>> (32 - bits);
    }

    /** Wypełnia out poziomami BANDS pasm (0..1); zera, gdy nic nie gra. */
    void bands(float[] out) {
        // Returns silence when no buffer arrived for 500 ms or fewer than N samples exist.
        if (!isLive() || written < N) {
            for (int b = 0; b < BANDS; b++) out[b] = 0f;
            return;
        }
        // chronologiczne okno N próbek + okno Hanninga
        long start = written - N;
        for (int i = 0; i < N; i++) {
            re[i] = ring[(int) ((start + i) & MASK)] * win[i];
            im[i] = 0f;
        }
        fft();
        float nyq = sampleRate / 2f;
        // hi is capped just below Nyquist; at 22050 Hz it becomes 11024.
        float lo = 55f, hi = Math.min(14000f, nyq - 1f);
        float[] vals = new float[BANDS];
        float peak = 0f;
        for (int b = 0; b < BANDS; b++) {
            float f0 = (float) (lo * Math.pow(hi / lo, b / (double) BANDS));
            float f1 = (float) (lo * Math.pow(hi / lo, (b + 1) / (double) BANDS));
            // Band edges are converted to bins with f*N/sampleRate; 55 Hz at 44100 gives 1.28,
            // rounded to 1, and the floor of 1 skips the DC bin.
            int i0 = Math.max(1, Math.round(f0 * N / sampleRate));
            // At least one bin per band, so narrow low bands may share a bin.
            int i1 = Math.max(i0 + 1, Math.round(f1 * N / sampleRate));
            float s = 0f;
            // Only bins below N/2 are positive frequencies.
            for (int k = i0; k < i1 && k < N / 2; k++) s += (float) Math.sqrt(re[k] * re[k] + im[k] * im[k]);
            vals[b] = s / (i1 - i0);
            // Band 31 is multiplied by 2.86, band 0 by 1.
            vals[b] *= 1f + b * 0.06f;               // tilt: wyższe pasma podbite
            if (vals[b] > peak) peak = vals[b];
        }
        // The reference jumps to a louder peak at once and decays 1.5% per call otherwise.
        ref = Math.max(0.02f, Math.max(ref * 0.985f, peak));
        for (int b = 0; b < BANDS; b++) {
            // Square root lifts quiet bands: a ratio of 0.25 shows as 0.5.
            out[b] = (float) Math.sqrt(Math.min(1f, vals[b] / ref)); // gamma: głośne nie płaskie
        }
    }

    @Override public void flush(int sr, int ch, int enc) {
        // A sample rate of 0 falls back to 44100, and at least one channel is assumed.
        sampleRate = sr > 0 ? sr : 44100;
        channels = Math.max(1, ch);
        encoding = enc;
    }

    @Override public void handleBuffer(ByteBuffer in) {
        // Duplicate keeps the caller's buffer position; PCM here is read little-endian.
        ByteBuffer b = in.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int ch = channels;
        long w = written;
        if (encoding == C.ENCODING_PCM_16BIT) {
            // A 16-bit frame's channels are averaged and divided by 32768 into -1..1; a trailing
            // partial frame is ignored.
            while (b.remaining() >= 2 * ch) {
                float sum = 0f;
                for (int c = 0; c < ch; c++) sum += b.getShort();
                ring[(int) (w++ & MASK)] = sum / (32768f * ch);
            }
        } else if (encoding == C.ENCODING_PCM_FLOAT) {
            while (b.remaining() >= 4 * ch) {
                float sum = 0f;
                for (int c = 0; c < ch; c++) sum += b.getFloat();
                ring[(int) (w++ & MASK)] = sum / ch;
            }
        } else {
            // Nothing is written and lastWriteMs is not updated, so isLive turns false after 500
            // ms.
            return; // inny (np. PCM 24-bit) — brak analizy, pasek zostaje zimny
        }
        written = w;
        lastWriteMs = SystemClock.uptimeMillis();
    }

    /** Czy coś grało w ostatnich 500 ms. */
    boolean isLive() {
        return SystemClock.uptimeMillis() - lastWriteMs < 500;
    }

    // FFT radix-2 in-place — 1024 pkt, bez alokacji.
    private void fft() {
        // Swaps each bit-reversed pair once, since r > i skips the mirror and fixed points.
        for (int i = 0; i < N; i++) {
            int r = rev[i];
            if (r > i) {
                float t = re[i];
                re[i] = re[r];
                re[r] = t;
                t = im[i];
                im[i] = im[r];
                im[r] = t;
            }
        }
        // Butterfly stages double the span from 2 to N; step spreads the twiddle index across N/2
        // entries.
        for (int s = 2; s <= N; s <<= 1) {
            int h = s >> 1, step = N / s;
            for (int i = 0; i < N; i += s) {
                for (int k = 0; k < h; k++) {
                    float wr = cosT[k * step], wi = sinT[k * step];
                    int a = i + k, b = a + h;
                    float tr = re[b] * wr - im[b] * wi;
                    float ti = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - tr;
                    im[b] = im[a] - ti;
                    re[a] += tr;
                    im[a] += ti;
                }
            }
        }
    }
}
