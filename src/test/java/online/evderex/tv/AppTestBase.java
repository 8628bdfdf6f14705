/*
 * Base for the app tests: it runs each test on a 1920×1080 landscape mdpi TV screen, with the
 * PacedAudioTrack shadow and native graphics so that views really draw into bitmaps. Before each
 * test it starts the stub servers; after each test it stops them and clears the app's static
 * singletons and logo maps so the next test starts from scratch.
 */
package online.evderex.tv;

import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import androidx.media3.exoplayer.ExoPlayer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import stub.StubServer;

/** Runs each test on the TV screen with the stub servers, and clears the app's static state after. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi", shadows = PacedAudioTrack.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

    /**
     * The running stub servers; tests build their URLs from its directoryUrl.
     */
    StubServer stub;

    @Before
    public void startStub() throws Exception {
        stub = TvRemote.startStub();
    }

    @After
    public void reset() {
        stub.stop();
        // Stops the shared player and releases its ExoPlayer before the singleton is dropped, so
        // nothing from this test keeps playing into the next.
        RadioPlayer p = ReflectionHelpers.getStaticField(RadioPlayer.class, "instance");
        if (p != null) {
            p.stop();
            ExoPlayer exo = getField(p, "exo");
            if (exo != null) exo.release();
        }
        setStaticField(RadioPlayer.class, "instance", null);
        setStaticField(LogoCache.class, "instance", null);
        // Puts back the rotation period and empties the logo maps that tests change directly.
        AdView.rotateMs = 30000;
        Station.LOGO_FALLBACK.clear();
        Station.LOGO_OVERRIDE.clear();
        TvRemote.controller = null;
    }

    /** Pumps the app until the condition holds or ms pass. */
    static boolean waitFor(long ms, BooleanSupplier condition) {
        // The condition is checked once more after the loop, so one that turns true on the last
        // pump still counts; on timeout this returns false rather than throwing, so callers assert
        // on the result.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) TvRemote.pump(50);
        return condition.getAsBoolean();
    }

    /** Launches the app and waits for the first list. */
    static MainActivity launchWithList() {
        MainActivity a = TvRemote.launch(0);
        // The wait's result is ignored here; if the list never comes, the caller's next assertion
        // is the one that fails.
        waitFor(8000, () -> a.grid.selected() != null);
        return a;
    }
}
