/*
 * Drives MainActivity end to end the way a viewer would: TvRemote launches it, presses remote keys
 * and pumps the main looper, while AppTestBase keeps the stub servers running. Each test then
 * reads private fields with getField and checks toasts, player state and the "prtv" preferences.
 * Menu rows are reached by counting DPAD_DOWN presses from the top row, so these tests depend on
 * the root menu's row order: two downs reach the favourite toggle, three the tile size submenu,
 * four the sleep timer and five the list refresh. Tests of persistence destroy the controller and
 * launch again, so the new activity reads back what the first one stored.
 */
package online.evderex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** The jobs, run from the start as a user would: MainActivity with the stub servers. */
public class AppTest extends AppTestBase {

    /**
     * A short press; TvRemote.press with true is the long press that the favourites test uses to
     * toggle a favourite without playing.
     */
    private static void key(int code) {
        TvRemote.press(code, false);
    }

    /**
     * The activity's private list of stations that pass the current group, category and search
     * filters; the element type is inferred from the assignment.
     */
    private static List<Station> shown(MainActivity a) {
        return getField(a, "shown");
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Mode 0 is MODE_PRIVATE, and this is the same file where the app keeps "last", "fav" and
     * "placements", so tests can seed or read it directly.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("prtv", 0);
    }

    @Test
    public void startShowsLoadingThenFreshListThenCachedListAndRefreshesFromMenu() {
        MainActivity a = TvRemote.launch(0);
        TextView message = getField(a, "message");
        assertEquals("Pobieram listę stacji…", message.getText().toString());
        // A non-null grid selection is the sign that the first list has arrived and been shown.
        assertTrue(waitFor(8000, () -> a.grid.selected() != null));
        assertEquals(View.GONE, message.getVisibility());
        // The stub catalog holds 20 stations; the later counts of 10, 2 and 1 are subsets of it.
        assertEquals(20, a.catalog.stations.size());
        // Refresh on start at most every 30 min.
        long first = getField(a, "lastRefresh");
        // Restarting within 30 minutes of the last refresh must not fetch again, so lastRefresh
        // keeps its value.
        TvRemote.controller.stop().start();
        assertEquals(first, (long) getField(a, "lastRefresh"));
        // Moving the clock 31 minutes past the last refresh makes the next onStart start a new
        // refresh.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        TvRemote.controller.stop().start();
        assertTrue((long) getField(a, "lastRefresh") > first);
        // Gives that refresh time to land and write the cache before the activity is destroyed.
        TvRemote.pump(500);
        TvRemote.controller.pause().stop().destroy();
        // The next start shows the cached list before any refresh lands.
        MainActivity b = TvRemote.launch(0);
        // Checked right after launch with no wait, so the 20 stations can only have come from the
        // cache.
        assertEquals(20, shown(b).size());
        // Menu > Refresh list: ok, then with no server.
        key(KeyEvent.KEYCODE_MENU);
        for (int i = 0; i < 5; i++) key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(waitFor(5000, () -> "Uaktualniono listę stacji.".equals(toast())));
        // Points the catalog at a local port where nothing listens, so the next refresh fails to
        // connect.
        System.setProperty("catalog.url", "https://127.0.0.1:1/stations.json");
        // Called directly rather than through the menu, so only the failure toast is being tested.
        b.refreshAsync(true);
        assertTrue(waitFor(5000, () -> "Brak połączenia — spróbuj później.".equals(toast())));
    }

    @Test
    public void groupsAndCategoriesFilterCountAndSurviveRestart() {
        MainActivity a = launchWithList();
        ((View) getField(a, "chipPl")).performClick();
        // Half of the 20 stations belong to the "polska" group chip.
        assertEquals(10, shown(a).size());
        a.showCategories();
        AlertDialog d = (AlertDialog) TvRemote.dialog();
        // Row 0 clears the category; each other row shows a category and its station count in that
        // group, and the counts 5+2+1+1+1 add up to the group's 10.
        assertEquals(Arrays.asList("Wszystkie kategorie", "regionalne  (5)", "muzyka  (2)", "disco polo  (1)",
                "informacje  (1)", "religijne  (1)"), Arrays.asList(shadowOf(d).getItems()).stream()
                .map(Object::toString).collect(java.util.stream.Collectors.toList()));
        // Position 2 is the second category row ("muzyka", 2 stations), because position 0 is the
        // row that clears the filter.
        d.getListView().performItemClick(null, 2, 0);
        assertEquals(2, shown(a).size());
        TvRemote.controller.pause().stop().destroy();
        MainActivity b = TvRemote.launch(0);
        // Both the group and the category are stored and restored on the next launch, with the
        // filtered list.
        assertEquals("polska", b.group);
        assertEquals("muzyka", b.sub);
        assertEquals(2, shown(b).size());
        b.showCategories();
        ((AlertDialog) TvRemote.dialog()).getListView().performItemClick(null, 0, 0);
        // Clearing the category on position 0 keeps the group filter, so 10 stations remain, not
        // 20.
        assertEquals(10, shown(b).size());
    }

    @Test
    public void searchIgnoresDiacriticsAndClears() throws Exception {
        MainActivity a = launchWithList();
        a.showSearch();
        // Matching folds case and diacritics, so plain "lodz" finds the station whose name has
        // Polish letters.
        TvRemote.step("TYPE lodz");
        assertEquals(1, shown(a).size());
        assertEquals("Radio Łódź", shown(a).get(0).name);
        // The search chip shows the active query in quotes and falls back to its plain label once
        // the query is cleared.
        assertEquals("„lodz”", ((TextView) getField(a, "chipSearch")).getText().toString());
        TvRemote.step("BUTTON Wyczyść");
        assertEquals(20, shown(a).size());
        assertEquals("Szukaj", ((TextView) getField(a, "chipSearch")).getText().toString());
    }

    @Test
    public void okPlaysTheSelectedStationWithTitleAndSpectrum() {
        MainActivity a = launchWithList();
        // One step right from the first tile selects the second station, which is the one checked
        // as playing below.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        View root = a.getWindow().getDecorView(); // OK without letting time pass
        // Dispatching straight to the decor view runs the OK handler without pumping the looper,
        // so the CONNECTING state can be seen before the stream connects.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(RadioPlayer.State.CONNECTING, a.player.state());
        assertEquals("Łączę…", getField(a.nowBar, "status"));
        // PLAYING alone is not enough: the stub stream's metadata must also have delivered a track
        // title.
        assertTrue(waitFor(10000, () -> a.player.state() == RadioPlayer.State.PLAYING && !a.player.title().isEmpty()));
        assertEquals("Trójka Polska", a.player.current().name);
        assertEquals("Gra", getField(a.nowBar, "status"));
        assertTrue(((String) getField(a.nowBar, "title")).startsWith("Utwór"));
        assertEquals("AAC+", a.player.formatLabel());
        // While a station plays, the window carries FLAG_KEEP_SCREEN_ON.
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The id of the played station is saved as "last"; lastStationResumesOnTheFirstList relies
        // on it.
        assertEquals("pl-trojka", prefs().getString("last", ""));
        // The analyzer is fed from the played audio through the PacedAudioTrack shadow; a band
        // above 0.5 shows the spectrum actually got sound.
        float[] bands = new float[AudioAnalyzer.BANDS];
        a.player.analyzer().bands(bands);
        float max = 0;
        for (float v : bands) max = Math.max(max, v);
        assertTrue(max > 0.5f);
    }

    @Test
    public void transportKeysStepOverTheShownListWithWrapAround() {
        MainActivity a = launchWithList();
        // Index 19 is the last of the 20 shown stations, so the next step must wrap around.
        a.grid.select(19);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // NEXT wraps from index 19 to index 0, and the grid selection follows the player.
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("pl-jedynka", a.player.current().id);
        assertEquals("pl-jedynka", a.grid.selected().id);
        // REWIND steps back, wrapping from 0 to the last station again.
        key(KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals("sw-paryz", a.player.current().id);
        assertEquals("sw-paryz", a.grid.selected().id);
        // PAUSE only pauses, while STOP goes back to IDLE; PLAY_PAUSE and PLAY both make the
        // player active again from either state.
        key(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(RadioPlayer.State.PAUSED, a.player.state());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(a.player.isActive());
        key(KeyEvent.KEYCODE_MEDIA_STOP);
        assertEquals(RadioPlayer.State.IDLE, a.player.state());
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(a.player.isActive());
    }

    @Test
    public void longOkAndTheMenuToggleFavouritesWithoutPlaying() {
        MainActivity a = launchWithList();
        ((View) getField(a, "chipFav")).performClick();
        TextView message = getField(a, "message");
        // With no favourites, the favourites chip shows this hint in place of an empty grid.
        assertEquals("Brak ulubionych.\nPrzytrzymaj OK na stacji, żeby dodać ją do ulubionych.", message.getText().toString());
        ((View) getField(a, "chipAll")).performClick();
        // The grid needs focus so the long press reaches it and not the chip that was last
        // clicked.
        a.grid.requestFocus();
        // A long OK toggles the favourite on the selected first station and must leave the player
        // IDLE.
        TvRemote.press(KeyEvent.KEYCODE_DPAD_CENTER, true);
        assertEquals("Dodano do ulubionych: Radio Jedynka", toast());
        assertEquals(RadioPlayer.State.IDLE, a.player.state());
        // Favourites are stored as a set of station ids under "fav".
        assertTrue(prefs().getStringSet("fav", null).contains("pl-jedynka"));
        ((View) getField(a, "chipFav")).performClick();
        assertEquals(1, shown(a).size());
        // Two downs from the top reach the favourite toggle row, at index 2.
        key(KeyEvent.KEYCODE_MENU);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Usunięto z ulubionych: Radio Jedynka", toast());
        assertEquals(2, a.menu.indexOfFocused()); // the rebuilt menu keeps the focused row
        // The favourites filter is still on, so removing the only favourite empties the list and
        // brings the hint back.
        assertEquals(0, shown(a).size());
        assertEquals(View.VISIBLE, message.getVisibility());
    }

    @Test
    public void menuOpensASubmenuAndBackStepsBackThenCloses() {
        MainActivity a = launchWithList();
        key(KeyEvent.KEYCODE_MENU);
        assertTrue(a.menu.isOpen());
        // Three downs reach the tile size row, which opens a submenu and pushes a second builder
        // onto the menu's stack.
        for (int i = 0; i < 3; i++) key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(2, a.menu.builders.size());
        // BACK pops one level while the menu stays open; a BACK at the root closes it and hands
        // focus back to the grid.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(1, a.menu.builders.size());
        assertTrue(a.menu.isOpen());
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(a.menu.isOpen());
        assertTrue(a.grid.isFocused());
        // MENU toggles the panel, so two presses leave it closed.
        key(KeyEvent.KEYCODE_MENU);
        key(KeyEvent.KEYCODE_MENU);
        assertFalse(a.menu.isOpen());
    }

    @Test
    public void sleepTimerStopsTheRadioAndShowsMinutesLeft() {
        MainActivity a = launchWithList();
        // OK first starts the selected station, so the timer has something to stop.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        key(KeyEvent.KEYCODE_MENU);
        // Four downs open the sleep submenu, where one down picks its second option, 15 minutes.
        for (int i = 0; i < 4; i++) key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Radio wyłączy się za 15 min", toast());
        // Rebuilding the root menu shows the timer's remaining time as the value of row 4.
        MenuPanel.Builder root = getField(a, "rootMenu");
        assertEquals("15 min", root.build().get(4).value);
        // Running the main looper for the full 15 minutes lets the timer's posted stop run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertEquals(RadioPlayer.State.IDLE, a.player.state());
        assertEquals(0, a.player.sleepMinutesLeft());
    }

    /** Whether the grid draws a tile at x, y (dp), as the screen shows it. */
    private static boolean tileAt(TileGridView g, int x, int y) {
        // The whole grid is rendered to an ARGB bitmap (native graphics mode), and a pixel with
        // non-zero alpha means a tile was painted there.
        Bitmap b = Bitmap.createBitmap(g.getWidth(), g.getHeight(), Bitmap.Config.ARGB_8888);
        g.draw(new Canvas(b));
        return Color.alpha(b.getPixel(Ui.dpi(x), Ui.dpi(y))) != 0;
    }

    @Test
    public void tileSizeIsAppliedAndKeptAcrossRestart() {
        MainActivity a = launchWithList();
        // x = 146 dp lies in the gap between 140 and 152 dp, so no tile is painted there.
        assertFalse(tileAt(a.grid, 146, 20)); // Middle: 140 dp and a 12 dp gap
        key(KeyEvent.KEYCODE_MENU);
        for (int i = 0; i < 3; i++) key(KeyEvent.KEYCODE_DPAD_DOWN);
        // The first OK opens the tile size submenu, and the second picks its first row, which sets
        // large tiles, as the toast shows.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Rozmiar kafelków: duże", toast());
        // With 170 dp tiles, x = 146 now falls inside the first tile.
        assertTrue(tileAt(a.grid, 146, 20)); // Large: 170 dp
        TvRemote.controller.pause().stop().destroy();
        MainActivity b = TvRemote.launch(0);
        // tileWidth is held in pixels, so the expected width goes through Ui.dpi as well.
        assertEquals(Ui.dpi(170), (int) getField(b.grid, "tileWidth"));
        // The item for the current size shows a check mark as its value.
        assertEquals("\u2713", b.tileItem("Large", 170).value);
    }

    @Test
    public void lastStationResumesOnTheFirstList() {
        // apply() updates the in-memory preferences at once, so the launch below already sees the
        // seeded station.
        prefs().edit().putString("last", "pl-lodz").apply();
        MainActivity a = launchWithList();
        // When the first list arrives, the last station is played and selected.
        assertEquals("pl-lodz", a.player.current().id);
        assertTrue(a.player.isActive());
        assertEquals("pl-lodz", a.grid.selected().id);
    }

    @Test
    public void adsRotateSkipTheDeadImageAndOpenOnlyAllowedLinks() {
        MainActivity a = TvRemote.launch(600);
        // The stub placements carry three banners.
        assertTrue(waitFor(8000, () -> a.adView.banners.size() == 3));
        // The visualizer caption shows the partner text from the placements.
        assertTrue(((String) getField(getField(a, "visualizer"), "caption")).startsWith("Partner aplikacji:  Sklep Orzeł"));
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        // Samples the shown index on every pump until banners 0 and 1 have both been shown and
        // banner 2's image is marked failed, so rotation never stops on the dead banner.
        assertTrue(waitFor(10000, () -> {
            seen.add(a.adView.index);
            return seen.contains(0) && seen.contains(1) && a.adView.bitmaps.isFailed(a.adView.banners.get(2).image);
        }));
        // Waits for banner 0 to come round again so OK opens its link and not banner 1's.
        assertTrue(waitFor(5000, () -> a.adView.index == 0));
        a.adView.requestFocus();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // OK on the focused ad view starts an activity for the banner's link.
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals("https://station-host.example/oferta", opened.getDataString());
        // A link on a host that is not allowed starts nothing.
        a.openOffer("https://elsewhere.example/promo");
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void backTwiceExitsAndStopsTheRadio() {
        MainActivity a = launchWithList();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3)); // the clock starts near 0 here
        // The first BACK only warns with a toast; a second BACK closes the app.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals("Wstecz jeszcze raz = zamknij radio. Home = radio gra w tle.", toast());
        assertFalse(a.isFinishing());
        // The second BACK finishes the activity, stops the radio and stops KeepAliveService.
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
        assertEquals(RadioPlayer.State.IDLE, a.player.state());
        assertEquals(KeepAliveService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void streamTestCountsOkAndFail() {
        // Tests the streams of the stations at list positions 0 and 12 and logs one line per
        // station under PRTEST.
        TvRemote.streamTest("list=0,12");
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("PRTEST");
        // Entry 0 is a leading line; each result line reads status|position|id, and a summary line
        // with the totals comes last.
        assertTrue(log.get(1).msg.startsWith("OK|0|pl-jedynka"));
        assertTrue(log.get(2).msg.startsWith("FAIL|12|us-jackowo"));
        assertEquals("DONE ok=1 fail=1", log.get(3).msg);
    }

    @Test
    public void gridMovesPagesAndLetsFocusGoAtItsEdges() {
        MainActivity a = launchWithList();
        // Three downs from index 0 land on 15, so a row holds five tiles; topRow 1 shows the grid
        // scrolled down one row to keep the fourth row in view.
        for (int i = 0; i < 3; i++) key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(15, shown(a).indexOf(a.grid.selected()));
        assertEquals(1, (int) getField(a.grid, "topRow"));
        // There is no row below, so DOWN keeps the selection at 15.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(15, shown(a).indexOf(a.grid.selected()));
        for (int i = 0; i < 4; i++) key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(19, shown(a).indexOf(a.grid.selected()));
        // RIGHT on the last tile lets focus leave the grid for the ad view.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(a.adView.isFocused());
        // Selecting index 0 scrolls back to the first row.
        a.grid.select(0);
        a.grid.requestFocus();
        assertEquals(0, (int) getField(a.grid, "topRow"));
        // UP from the top row lets focus leave the grid while the selection stays at 0.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertFalse(a.grid.isFocused());
        assertEquals(0, shown(a).indexOf(a.grid.selected()));
    }
}
