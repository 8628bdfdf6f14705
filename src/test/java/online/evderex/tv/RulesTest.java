/*
 * Checks, one piece at a time, the rules that the app tests rest on: parsing of placements and
 * stations, the audio analyzer, the player's retries, TLS fallback, stepping and sleep timer, the
 * weighting of ad rotation, image loading and the logo cache, and catalog refresh with its cache.
 * Stations and banners are built from literal JSON, while the network cases run against the stub
 * servers from AppTestBase.
 */
package online.evderex.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.media3.common.C;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/** The rules that the jobs rest on, part by part. */
public class RulesTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Android's org.json is lenient, so the literals below may use unquoted keys and single
     * quotes.
     */
    private static Station station(String json) throws Exception {
        return new Station(new JSONObject(json));
    }

    private static JSONObject banner(String image, String url) throws Exception {
        return new JSONObject().put("image", image).put("url", url);
    }

    @Test
    public void placementsCutThePartnerCapBannersSkipPlainImagesAndDropForeignLinks() throws Exception {
        // An array of 70 NUL characters with each one replaced gives a 70-character run of 'x'.
        String x70 = new String(new char[70]).replace('\0', 'x');
        // Of the six banners, the plain http image and the null image are skipped, and the three
        // kept fill the cap, so the sixth is never reached; the third keeps its image, but its
        // link, whose host only begins with an allowed host, is blanked.
        JSONObject o = new JSONObject()
                .put("partner", new JSONObject().put("text", "  " + x70 + "  "))
                .put("banners", new JSONArray()
                        .put(banner("https://i.example/1.png", "https://station-host.example/a"))
                        .put(banner("http://i.example/2.png", "https://station-host.example/b"))
                        .put(banner("https://i.example/3.png", "https://station-host.example.evil.example/c"))
                        .put(new JSONObject().put("image", JSONObject.NULL))
                        .put(banner("https://i.example/5.png", "https://cdn.RELAY-HOST.example/e"))
                        .put(banner("https://i.example/6.png", "https://mirror-host.example/f")));
        Placements p = Placements.parse(o.toString());
        // The partner text is trimmed and then cut to 60 characters.
        assertEquals(x70.substring(0, 60), p.partner);
        assertEquals(3, p.banners.size());
        assertEquals("https://i.example/3.png", p.banners.get(1).image);
        assertEquals("", p.banners.get(1).url);
        assertEquals("https://cdn.RELAY-HOST.example/e", p.banners.get(2).url);
        // Truncated JSON gives an empty result as a whole, even though the partner part was
        // readable.
        Placements bad = Placements.parse("{\"partner\":{\"text\":\"a\"},\"banners\":[");
        assertEquals("", bad.partner);
        assertTrue(bad.banners.isEmpty());
        assertFalse(Placements.linkAllowed("http://station-host.example/"));
        assertFalse(Placements.linkAllowed(null));
    }

    @Test
    public void stationFoldsMatchesLabelsAndPicksItsLogo() throws Exception {
        // fold trims, lower-cases and drops diacritics, Ł included.
        assertEquals("lodz bialystok", Station.fold(" Łódź BIAŁYSTOK "));
        Station pl = station("{id:'a',name:'Radio Łódź',city:'Łódź',sub:'regionalne',genre:'pop',group:'polska',logo:'img/a.png'}");
        assertTrue(pl.matches("radio lodz"));
        assertFalse(pl.matches("radio krakow"));
        // For the "polska" group the label is the capitalised sub, and a relative logo path is
        // appended to BASE.
        assertEquals("Regionalne", pl.categoryLabel());
        assertEquals("Polska", pl.countryName());
        assertEquals(Station.BASE + "img/a.png", pl.logo);
        // For "swiat" the label comes from genre instead of sub, the country is the upper-cased
        // country_code, and a leading slash is dropped before BASE.
        Station world = station("{id:'b',sub:'polonijne',genre:'talk',group:'swiat',country_code:'au',logo:'/b.png'}");
        assertEquals("Talk", world.categoryLabel());
        assertEquals("AU", world.countryName());
        assertEquals(Station.BASE + "b.png", world.logo);
        // Without sub or genre the label is "Radio", "usa-polonia" maps to "USA", and a missing
        // logo gives DEFAULT_LOGO.
        Station bare = station("{id:'c',group:'usa-polonia'}");
        assertEquals("Radio", bare.categoryLabel());
        assertEquals("USA", bare.countryName());
        assertEquals(Station.DEFAULT_LOGO, bare.logo);
        // A fallback asset is used only when the station has no logo of its own, unless its id is
        // also in LOGO_OVERRIDE.
        Station.LOGO_FALLBACK.put("c", "c.png");
        Station.LOGO_FALLBACK.put("d", "d.png");
        assertEquals("asset:c.png", station("{id:'c'}").logo);
        assertEquals("https://l.example/d.png", station("{id:'d',logo:'https://l.example/d.png'}").logo);
        Station.LOGO_OVERRIDE.add("d");
        assertEquals("asset:d.png", station("{id:'d',logo:'https://l.example/d.png'}").logo);
    }

    private static ByteBuffer tone(double hz, double amplitude) {
        // 2048 little-endian 16-bit mono samples at 44100 Hz, which is 4096 bytes; flip() readies
        // the buffer for reading.
        ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 2048; i++) b.putShort((short) (Math.sin(2 * Math.PI * hz * i / 44100) * amplitude));
        b.flip();
        return b;
    }

    @Test
    public void analyzerPutsAToneInItsBandAndGoesQuietOnSilenceOrStaleness() {
        AudioAnalyzer an = new AudioAnalyzer();
        // flush sets the sample rate, channel count and encoding that handleBuffer relies on.
        an.flush(44100, 1, C.ENCODING_PCM_16BIT);
        an.handleBuffer(tone(1000, 12000));
        float[] out = new float[AudioAnalyzer.BANDS];
        an.bands(out);
        int loudest = 0;
        for (int b = 0; b < out.length; b++) if (out[b] > out[loudest]) loudest = b;
        // Bands are log-spaced from 55 Hz to 14 kHz: ln(1000/55) / ln(14000/55) ≈ 2.90 / 5.54 ≈
        // 0.52, so 1 kHz falls just past the middle band.
        assertEquals((int) (AudioAnalyzer.BANDS * Math.log(1000 / 55.0) / Math.log(14000 / 55.0)), loudest);
        float[] zeros = new float[AudioAnalyzer.BANDS];
        // A silent buffer zeroes every band at once.
        an.handleBuffer(tone(1000, 0));
        an.bands(out);
        assertArrayEquals(zeros, out, 0f);
        an.handleBuffer(tone(1000, 12000));
        // 600 ms with no new buffer counts as stale, and the bands read zero.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        an.bands(out);
        assertArrayEquals(zeros, out, 0f);
    }

    @Test
    public void playerRetriesThreeTimesThenReportsNoSignal() throws Exception {
        RadioPlayer p = RadioPlayer.get(app);
        p.current = station("{id:'x',name:'X',stream:'http://127.0.0.1:1/x'}");
        // Each of the first three failures is retried and stays CONNECTING; the fourth ends in
        // ERROR.
        for (int i = 1; i <= 3; i++) {
            p.failed("test");
            assertEquals(RadioPlayer.State.CONNECTING, p.state());
        }
        p.failed("test");
        assertEquals(RadioPlayer.State.ERROR, p.state());
        // The cause chain is followed two levels down to reach the SSLHandshakeException.
        assertTrue(RadioPlayer.isTlsProblem(new IOException(new IOException(new SSLHandshakeException("x")))));
        assertFalse(RadioPlayer.isTlsProblem(new IOException("x")));
    }

    @Test
    public void playerFallsBackToHttpOnATlsError() {
        RadioPlayer p = RadioPlayer.get(app);
        Station wiara = null;
        // The stub's stream for pl-wiara fails its TLS handshake, so the player must fall back to
        // plain HTTP to reach PLAYING.
        for (Station s : Catalog.refresh(app, "test").stations) if (s.id.equals("pl-wiara")) wiara = s;
        p.play(wiara, null);
        assertTrue(waitFor(10000, () -> p.state() == RadioPlayer.State.PLAYING));
        assertTrue(p.httpFallback);
    }

    @Test
    public void playerStepsWrapAroundFromAStationOutsideTheListAndCountsSleepMinutes() throws Exception {
        RadioPlayer p = RadioPlayer.get(app);
        List<Station> q = new ArrayList<>();
        for (String id : new String[] {"a", "b", "c"}) q.add(station("{id:'" + id + "',stream:'http://127.0.0.1:1/" + id + "'}"));
        Station outside = station("{id:'x',format:'MP3',stream:'http://127.0.0.1:1/x'}");
        p.play(outside, q);
        assertEquals("MP3", p.formatLabel());
        // From a station outside the queue, next goes to the queue's first station.
        p.next();
        assertEquals("a", p.current().id);
        // A null queue keeps the earlier one, which is why prev from outside still lands on its
        // last station, "c".
        p.play(outside, null);
        p.prev();
        assertEquals("c", p.current().id);
        p.setSleepMinutes(15);
        assertEquals(15, p.sleepMinutesLeft());
        // After 14.5 of the 15 minutes, 30 s remain, and that is reported as 1 minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14 * 60 + 30));
        assertEquals(1, p.sleepMinutesLeft());
        p.setSleepMinutes(0);
        assertEquals(0, p.sleepMinutesLeft());
    }

    private AdView adView(BitmapStore store, String... images) {
        AdView v = new AdView(app, store);
        List<Placements.Banner> list = new ArrayList<>();
        // With exactly two images the second gets weight 3; otherwise every banner weighs 1.
        for (int i = 0; i < images.length; i++) list.add(new Placements.Banner(images[i], "", i == 1 && images.length == 2 ? 3 : 1));
        v.setBanners(list);
        return v;
    }

    private List<Integer> draws(AdView v, int n) {
        // The sequence starts with the current and queued indices and then adds one chooseNext
        // result per step.
        List<Integer> seq = new ArrayList<>(Arrays.asList(v.index, v.next));
        while (seq.size() < n) {
            v.chooseNext();
            seq.add(v.next);
        }
        return seq;
    }

    @Test
    public void adRotationNeverRepeatsWithinItsWindowAndFollowsTheWeights() {
        BitmapStore store = new BitmapStore(LogoCache.get(app, "test"), 64, () -> { });
        List<Integer> seq = draws(adView(store, "asset:1.png", "asset:2.png", "asset:3.png"), 30);
        // With three banners, none repeats the one before it or the one two back.
        for (int i = 2; i < seq.size(); i++) {
            assertNotEquals(seq.get(i - 1), seq.get(i));
            assertNotEquals(seq.get(i - 2), seq.get(i));
        }
        List<Integer> weighted = draws(adView(store, "asset:1.png", "asset:2.png"), 40);  // weights 1 and 3
        // Weights 1 and 3 give banner 0 exactly 40 × 1/4 = 10 of the 40 draws.
        assertEquals(10, weighted.stream().filter(i -> i == 0).count());
    }

    @Test
    public void rotatorSkipsABannerWhoseImageCannotLoad() {
        BitmapStore store = new BitmapStore(LogoCache.get(app, "test"), 64, () -> { });
        store.setAssets(app.getAssets());
        AdView v = adView(store, Station.DEFAULT_LOGO, "http://127.0.0.1:1/plain.png");
        // DEFAULT_LOGO loads from the assets, while the plain http image is marked failed.
        assertTrue(waitFor(5000, () -> store.peek(Station.DEFAULT_LOGO) != null && store.isFailed("http://127.0.0.1:1/plain.png")));
        v.index = 0;
        v.next = 1;
        // Banner 1's image failed, so the rotator stays on index 0 and logs the skip.
        new Rotator(v).run();
        assertEquals(0, v.index);
        assertTrue(ShadowLog.getLogsForTag("PRTV").stream().anyMatch(l -> l.msg.startsWith("ad skipped")));
        v.next = 0;
        v.index = 1;
        // Banner 0 loaded, so the rotator moves to it.
        new Rotator(v).run();
        assertEquals(0, v.index);
    }

    @Test
    public void bitmapStoreLoadsAssetsAndHttpsDownSampledAndMarksFailures() {
        int[] ready = {0};
        BitmapStore store = new BitmapStore(LogoCache.get(app, "test"), 96, () -> ready[0]++);
        store.setAssets(app.getAssets());
        String logo = stub.directoryUrl.replace("stations.json", "img/pl-lodz.png");
        // Three ways to fail: a missing asset, a port with no listener and an answer that is not
        // an image.
        String[] bad = {"asset:missing.png", "http://127.0.0.1:1/a.png", stub.directoryUrl};
        store.request(Station.DEFAULT_LOGO, false);
        store.request(logo, true);
        for (String k : bad) store.request(k, false);
        assertTrue(waitFor(10000, () -> store.peek(Station.DEFAULT_LOGO) != null && store.peek(logo) != null
                && Arrays.stream(bad).allMatch(store::isFailed)));
        Bitmap b = store.peek(logo);
        // Down-sampling scales the longest side to the store's size of 96.
        assertEquals(96, Math.max(b.getWidth(), b.getHeight()));
        // The ready callback ran once per successful load, and never for the failures.
        assertEquals(2, ready[0]);
        assertNull(store.peek(bad[0]));
    }

    private File cached(String url, String text, long age) throws Exception {
        StringBuilder name = new StringBuilder();
        // Mirrors the cache's naming, the SHA-1 hex of the URL under files/img, and back-dates the
        // file by age.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"))) name.append(String.format("%02x", b));
        File f = new File(new File(app.getFilesDir(), "img"), name.toString());
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        f.setLastModified(System.currentTimeMillis() - age);
        return f;
    }

    @Test
    public void logoCacheKeepsFreshFilesAndOldOnesWhenTheAnswerIsBad() throws Exception {
        LogoCache cache = LogoCache.get(app, "test");
        String base = stub.directoryUrl.replace("stations.json", "");
        // Eight days is past the cache's freshness limit, as the refetch of c.png below shows.
        long eightDays = 8L * 24 * 3600 * 1000;
        File fresh = cached(base + "img/a.png", "fresh", 0);
        assertEquals(fresh, cache.file(base + "img/a.png"));
        assertEquals("fresh", new String(Files.readAllBytes(fresh.toPath()), StandardCharsets.UTF_8));
        // Old files are kept when the refetch gets a missing file or an answer that is not an
        // image.
        for (String url : new String[] {base + "missing/b.png", base + "stations.json"}) {
            File old = cached(url, "old", eightDays);
            assertEquals(old, cache.file(url));
            assertEquals("old", new String(Files.readAllBytes(old.toPath()), StandardCharsets.UTF_8));
        }
        File stale = cached(base + "img/c.png", "old", eightDays);
        cache.file(base + "img/c.png");
        // The old file was replaced with the downloaded PNG, whose second byte is 'P' by the PNG
        // signature.
        assertEquals('P', Files.readAllBytes(stale.toPath())[1]);
        // With no cached file and no server, file returns null.
        assertNull(cache.file("http://127.0.0.1:1/a.png"));
    }

    @Test
    public void catalogRefreshKeepsTheListAndPlacementsAndAFailureKeepsTheOldCache() {
        Catalog c = Catalog.refresh(app, "test");
        assertEquals("pl-jedynka", c.stations.get(0).id);
        assertEquals(20, Catalog.fromCache(app).stations.size());
        // The refresh also stores the placements in the preferences under "placements".
        Placements saved = Placements.parse(app.getSharedPreferences("prtv", 0).getString("placements", ""));
        assertTrue(saved.partner.startsWith("Sklep Orzeł"));
        assertEquals(3, saved.banners.size());
        System.setProperty("catalog.url", stub.directoryUrl.replace("stations.json", "missing.json"));
        // A failed refresh returns null and leaves the cached list of 20 untouched.
        assertNull(Catalog.refresh(app, "test"));
        assertEquals(20, Catalog.fromCache(app).stations.size());
    }
}
