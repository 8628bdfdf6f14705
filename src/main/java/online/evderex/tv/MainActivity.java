/*
 * Fullscreen TV radio screen that builds its whole view tree in code and links a shared player, a
 * station catalog and stored preferences. onCreate restores the saved group, category and
 * favorites, shows any cached catalog at once and then starts a background refresh whose result is
 * posted back to the main thread. setCatalog stores the full station list and applyFilters derives
 * the visible subset `shown`; the grid displays that subset, and the same list is handed to the
 * player as the playlist. Player changes come back through onPlayerChanged only between onStart
 * and onStop, when this activity is registered as a listener. Media keys and Menu are caught in
 * dispatchKeyEvent whatever has focus, while Back walks out of the menu and then needs a double
 * press to exit.
 */
package online.evderex.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Fullscreen TV radio: station tiles, now-playing bar, ad banner and visualizer. */
public class MainActivity extends Activity implements TileGridView.Host, RadioPlayer.Listener {
  /**
   * Shown in the About title and built into the user agent sent with logo and catalog requests.
   */
  static final String VERSION = "1.0.0";

  /**
   * Main-thread handler: background catalog results are posted through it, and exitAll uses it to
   * delay the process kill.
   */
  final Handler ui = new Handler(Looper.getMainLooper());

  /**
   * Filled from the asset banner list in onCreate; when it holds any entry, applyPlacements shows
   * it instead of the server's banners.
   */
  private final List<Placements.Banner> localAds = new ArrayList<>();

  /**
   * Uptime of the last Back press that did not exit; a second press within 2000 ms of it exits.
   */
  private long lastBack;

  /**
   * Makes maybeAutoplay run at most once per activity instance, on whichever setCatalog comes
   * first, cached or refreshed.
   */
  private boolean autoplayDone;
  private LogoCache logos;

  /**
   * Separate store for banners: 368 dp images with an explicit 28 * 1024 * 1024 = 29,360,128 byte
   * budget, unlike the 96 dp tile store.
   */
  private BitmapStore adBitmaps;
  RadioPlayer player;
  SharedPreferences prefs;
  String userAgent;

  private BitmapStore bitmaps;
  /**
   * 30 * 60 * 1000 = 1,800,000 ms; onStart skips refreshing if the last refresh started less than
   * this ago.
   */
  private static final long REFRESH_EVERY_MS = 30 * 60 * 1000L;
  NowBar nowBar;
  Catalog catalog;

  TileGridView grid;

  private ChipView chipAll, chipPl, chipUs, chipWorld, chipFav, chipCat, chipSearch;

  MenuPanel menu;

  ViewGroup content;

  private TextView message;

  private VisualizerView visualizer;

  AdView adView;
  /**
   * Full catalog list, replaced by reference on each setCatalog; every filter starts from it.
   */
  private List<Station> all = new ArrayList<>();
  /**
   * Filtered subset in grid order; it is also the playlist passed to the player, so next/prev
   * follow what the user sees.
   */
  private List<Station> shown = new ArrayList<>();
  /**
   * group is "all", "fav" or a station group id; an empty sub or query means no category or search
   * filter. group and sub are saved to prefs; query is not.
   */
  String group = "all", sub = "", query = "";
  /**
   * Station ids, saved under "fav"; toggled by onToggleFavorite and used by inGroup for the "fav"
   * group.
   */
  final Set<String> favorites = new HashSet<>();
  /**
   * Set when a refresh starts, not when it succeeds, so a failed refresh also resets the 30-minute
   * throttle.
   */
  private long lastRefresh;

  // Main menu.
  private final MenuPanel.Builder rootMenu =
      new MenuPanel.Builder() {
        // Item labels are computed when build runs, so Pause/Resume and the sleep minutes reflect
        // the player state at that moment.
        public List<MenuPanel.Item> build() {
          List<MenuPanel.Item> items = new ArrayList<>();
          items.add(new MenuPanel.Item("Stop", "", true, new Runnable() { public void run() {
            player.stop();
          }}));
          items.add(new MenuPanel.Item(player.state() == RadioPlayer.State.PLAYING ? "Pause" : "Resume", "", true, new Runnable() { public void run() {
            player.toggle();
          }}));
          items.add(new MenuPanel.Item("Add to favorites", "", false, new Runnable() { public void run() {
            // Toggles the favorite state of the highlighted tile; does nothing when the grid has
            // no selection.
            Station selected = grid.selected();
            if (selected != null) onToggleFavorite(selected);
          }}));

          // Switch the tile size and immediately see the result.
          items.add(new MenuPanel.Item("Layout", tileLabel(prefs.getInt("tile", 140)), false, new Runnable() {
            // Tile width defaults to 140 when unset, which tileLabel reports as the middle size.
            public void run() {
              menu.push("Layout", tileMenu); }}));

          // Sleep timer: play for the chosen time, then stop.
          int left = player.sleepMinutesLeft();
          // The secondary text shows the remaining minutes only while a timer runs.
          items.add(new MenuPanel.Item(
              "Sleep timer", left > 0 ? left + " min" : "", false,
              new Runnable() {
                public void run() {
                  menu.push("Sleep timer", sleepMenu);
                }}));

          items.add(new MenuPanel.Item("Refresh list", "", false, new Runnable() { public void run() {
            refreshAsync(true);
          }}));

          items.add(new MenuPanel.Item("About", "", false, new Runnable() { public void run() {
            showAbout();
          }}));

          items.add(new MenuPanel.Item("Exit", "", false, new Runnable() { public void run() {
            // Exit asks for confirmation first; Cancel has no listener and just closes the dialog.
            new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Dialog_Alert)
                .setMessage("Exit the radio?")
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { exitAll(); } })
                .setNegativeButton("Cancel", null)
                .show();}}));

          return items;
        }};

  // Sleep timer choices.
  final MenuPanel.Builder sleepMenu =
      new MenuPanel.Builder() {
        public List<MenuPanel.Item> build() {
          List<MenuPanel.Item> items = new ArrayList<>();
          // labels and values are parallel arrays of equal length; the value 0 turns the timer
          // off.
          String[] labels = {"Off", "15 minutes", "30 minutes", "1 hour", "1 hour 30 min", "2 hours"};

          int[] values = {0, 15, 30, 60, 90, 120};

          for (int i = 0; i < labels.length; i++)
            items.add(sleepItem(labels[i], values[i]));
          return items;
        }};

  // Tile size.
  private final MenuPanel.Builder tileMenu =
      new MenuPanel.Builder() {
        public List<MenuPanel.Item> build() {
          List<MenuPanel.Item> items = new ArrayList<>();
          // Widths are dp values stored under "tile"; tileItem marks the one currently saved.
          items.add(tileItem("Large", 170));
          items.add(tileItem("Middle", 140));
          items.add(tileItem("Small", 110));
          return items;
        }};

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    // Runs before the Ui.dpi calls below that size the bitmap stores and the layout.
    Ui.init(this);
    // Optional banner rotation interval passed with the launching intent.
    int adMs = getIntent().getIntExtra("ad_ms", 0);
    // A missing extra gives 0, and anything under 500 ms is ignored, so AdView keeps its own
    // default interval.
    if (adMs >= 500) AdView.rotateMs = adMs;
    prefs = getSharedPreferences("prtv", MODE_PRIVATE);
    group = prefs.getString("group", "all");
    sub = prefs.getString("sub", "");
    // Copied with addAll so the set held by SharedPreferences is never modified; onToggleFavorite
    // likewise writes a fresh copy.
    favorites.addAll(prefs.getStringSet("fav", new HashSet<>()));
    userAgent = "EvdeRexTV/" + VERSION;
    getWindow().setBackgroundDrawable(new ColorDrawable(0xFF000000));
    player = RadioPlayer.get(this);
    logos = LogoCache.get(getApplicationContext(), userAgent);
    // The ready callback repaints the grid and now bar; the null checks cover bitmaps finishing
    // before buildUi has created those views.
    bitmaps =
        new BitmapStore(
            logos,
            Ui.dpi(96),
            new Runnable() {
              public void run() {
                if (grid != null) grid.invalidate();
                if (nowBar != null) nowBar.onBitmapReady();
              }
            });
    adBitmaps = new BitmapStore(logos, Ui.dpi(368), 28 * 1024 * 1024, new Runnable() {
      public void run() { if (adView != null) adView.invalidate(); }});
    adBitmaps.setAssets(getAssets());
    bitmaps.setAssets(getAssets());
    // Runs before any catalog is set, so the fallback and override logo tables are filled before
    // tiles are drawn.
    loadBundledLogos();
    try { // Built-in ad banners listed in the APK assets.
      // The whole asset is read into memory, then split on newlines; each line is trimmed and kept
      // only if it ends in .jpg, .png or .webp in any case, so blank lines are dropped.
      InputStream ais = getAssets().open("ad_index.txt");
      try {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] ch = new byte[4096];
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = ais.read(ch)) > 0; )
          bo.write(ch, 0, n);
        for (String f : bo.toString("UTF-8").split("\n")) {
          f = f.trim();
          String fl = f.toLowerCase(Locale.ROOT);
          if (fl.endsWith(".jpg") || fl.endsWith(".png") || fl.endsWith(".webp"))
            localAds.add(
                new Placements.Banner("asset:" + f, "", f.contains("add-humor-") ? 1 : 2));
        }
      } finally {
        ais.close();
      }
    } catch (Exception e) {
      // With no list or a read error localAds stays empty, so server banners are used.
      Log.w("PRTV", "ads: no banner list in the APK: " + e); // no ads
    }
    Log.i("PRTV", "local ad banners: " + localAds.size());
    // Must come before setCatalog, because applyFilters uses the grid, the message view and the
    // chips that buildUi creates.
    buildUi();
    KeepAliveService.start(this);
    // Cached catalog first (instant), then refresh against the server.
    Catalog cached = Catalog.fromCache(this);
    // The cached catalog is applied synchronously; without one a loading message shows until the
    // refresh below succeeds.
    if (cached != null) setCatalog(cached);
    else showMessage("Pobieram listę stacji…");
    // This also sets lastRefresh, so the onStart that follows onCreate does not start a second
    // refresh.
    refreshAsync();
    // setDefaultFocusHighlightEnabled exists only from API 26, hence the version check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) grid.setDefaultFocusHighlightEnabled(false);
    // Posted so focus is requested after the view tree has been attached and laid out.
    grid.post(new Runnable() {
      public void run() {
        grid.requestFocus();
    }});
  }

  // UI
  private void buildUi() {
    // Builds root FrameLayout holding the main column, a centered message overlay and the menu
    // panel on top; the column holds the top bar, a divider and a body row split into grid plus
    // now bar on the left and banner plus visualizer on the right.
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(0xFF000000);
    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    // Top bar: logo + segmented group control + search/fav/cat chips.
    LinearLayout top = new LinearLayout(this);
    top.setOrientation(LinearLayout.HORIZONTAL);
    top.setGravity(Gravity.CENTER_VERTICAL);
    top.setPadding(Ui.dpi(18), Ui.dpi(6), Ui.dpi(18), Ui.dpi(4));
    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.logo_header);
    logo.setAdjustViewBounds(true);
    top.addView(logo, new LinearLayout.LayoutParams(Ui.dpi(150), Ui.dpi(37)));
    LinearLayout seg = new LinearLayout(this);
    seg.setOrientation(LinearLayout.HORIZONTAL);
    seg.setGravity(Gravity.CENTER_VERTICAL);
    seg.setPadding(Ui.dpi(3), Ui.dpi(3), Ui.dpi(3), Ui.dpi(3));
    GradientDrawable segBg = new GradientDrawable();
    segBg.setColor(0xFF0D1429);
    segBg.setCornerRadius(Ui.dp(40));
    segBg.setStroke(Ui.dpi(1), 0x99C9A24A);
    seg.setBackground(segBg);
    LinearLayout.LayoutParams seglp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    seglp.leftMargin = Ui.dpi(24);
    top.addView(seg, seglp);
    // Each segment sets the group id that updateChips and inGroup compare against.
    chipAll = segment(seg, "Wszystkie", groupClick("all"));
    chipPl = segment(seg, "Polska", groupClick("polska"));
    chipUs = segment(seg, "Polonia USA", groupClick("usa-polonia"));
    chipWorld = segment(seg, "Świat", groupClick("swiat"));
    // Weight-1 spacer that pushes the chips to the right edge.
    top.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
    chipSearch = chip(top, "Szukaj", new View.OnClickListener() { public void onClick(View v) {
       showSearch(); }});
    chipFav = chip(top, "★ Ulubione", groupClick("fav"));
    chipCat = chip(top, "Kategoria", new View.OnClickListener() { public void onClick(View v) {
       showCategories(); }});
    col.addView(top, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dpi(52)));
    // Divider.
    View div = new View(this);
    // Fades from transparent to gold and back across the width.
    div.setBackground(
        new GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            new int[] {0x00C9A24A, 0xCCC9A24A, 0x00C9A24A}));
    LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dpi(1));
    dlp.leftMargin = Ui.dpi(18);
    dlp.rightMargin = Ui.dpi(18);
    col.addView(div, dlp);
    // Body: [grid + now bar] | [ad + visualizer].
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setPadding(Ui.dpi(18), Ui.dpi(8), Ui.dpi(18), Ui.dpi(10));
    // Height 0 with weight 1 makes the body take all height left under the 52 dp bar and the 1 dp
    // divider.
    col.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    LinearLayout left = new LinearLayout(this);
    left.setOrientation(LinearLayout.VERTICAL);
    row.addView(left, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
    grid = new TileGridView(this, this, bitmaps);
    // The station grid is always 5 columns x 3 rows.
    grid.setFixedGrid(5, 3);
    grid.setTileWidth(Ui.dpi(prefs.getInt("tile", 140)));
    left.addView(grid, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    nowBar = new NowBar(this, bitmaps);
    LinearLayout.LayoutParams nb = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dpi(92));
    nb.topMargin = Ui.dpi(4);
    left.addView(nowBar, nb);
    DisplayMetrics dm = getResources().getDisplayMetrics();
    // Longer and shorter screen sides, so the result is the same whichever way the metrics report
    // orientation.
    int sw = Math.max(dm.widthPixels, dm.heightPixels);
    int sh = Math.min(dm.widthPixels, dm.heightPixels);
    // Side column width: the body height, but at most half of the usable width.
    int aw = Math.min(sh - Ui.dpi(52) - Ui.dpi(1) - Ui.dpi(8) - Ui.dpi(10) - Ui.dpi(10) - Ui.dpi(92), (sw - Ui.dpi(18) * 2 - Ui.dpi(12)) / 2);
    // Right side: ad on top, visualizer below.
    LinearLayout side = new LinearLayout(this);
    side.setOrientation(LinearLayout.VERTICAL);
    // -1 is MATCH_PARENT, so the side column takes the full row height at the computed width.
    LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(aw, -1);
    sl.leftMargin = Ui.dpi(12);
    row.addView(side, sl);
    adView = new AdView(this, adBitmaps);
    adView.setOnOpen(new AdView.OnOpen() { public void onOpen(String url) { openOffer(url); }});
    LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    alp.gravity = Gravity.CENTER_HORIZONTAL;
    side.addView(adView, alp);
    // Visualizer fills the rest of the side column.
    visualizer = new VisualizerView(this, player.analyzer());
    LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1);
    vlp.topMargin = Ui.dpi(10);
    side.addView(visualizer, vlp);
    // Saved placements until fresh ones arrive.
    applyPlacements(Placements.parse(prefs.getString("placements", "")));

    root.addView(col, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    // content is the view whose descendant focus toggleMenu blocks and the menu close handler
    // restores.
    content = col;
    message = new TextView(this);
    message.setTextColor(0xFF9AA4BF);
    message.setTextSize(18);
    message.setGravity(Gravity.CENTER);
    message.setVisibility(View.GONE);
    FrameLayout.LayoutParams mlp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    mlp.gravity = Gravity.CENTER;
    root.addView(message, mlp);
    // Added last so the panel draws above the column and the message.
    menu = new MenuPanel(this);
    // Undoes the focus block set in toggleMenu and returns the D-pad to the grid.
    menu.setOnClose(new MenuPanel.OnClose() { public void onClosed() {
      content.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
      if (grid != null) grid.requestFocus();
    }});
    root.addView(menu, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    setContentView(root);
    // Syncs chip highlights and the now bar with the restored filter and the player's current
    // state.
    updateChips();
    onPlayerChanged();
  }

  private ChipView chip(final LinearLayout to, String text, View.OnClickListener c) {
    // Top-bar chip: non-segment style with an 8 dp left gap, unlike segment, which adds the
    // segment style with no margin.
    ChipView ch = new ChipView(this, text, false);
    ch.setOnClickListener(c);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    lp.leftMargin = Ui.dpi(8);
    to.addView(ch, lp);
    return ch;
  }

  private ChipView segment(final LinearLayout to, String text, View.OnClickListener c) {
    ChipView ch = new ChipView(this, text, true);
    ch.setOnClickListener(c);
    to.addView(ch, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
    return ch;
  }

  /**
   * Switching group clears category and search and calls applyFilters(true), so the grid starts at
   * the first tile instead of pinning the old selection.
   */
  private View.OnClickListener groupClick(final String g) {
    return new View.OnClickListener() { public void onClick(View v) {
      group = g;
      sub = "";
      query = "";
      prefs.edit().putString("group", group).putString("sub", sub).apply();
      applyFilters(true);
    }};
  }

  // DATA
  final void setCatalog(Catalog c) {
    // Called for the cache and after every successful refresh; logos for the whole list are
    // prefetched, not just the visible ones.
    this.catalog = c;
    all = c.stations;
    applyFilters(false);
    logos.prefetch(all);
    if (!autoplayDone) {
      autoplayDone = true;
      maybeAutoplay();
    }
  }

  /**
   * Autoplay: when the player is idle and autoplay is on, resume the last-played station if it is
   * in the catalog.
   */
  private void maybeAutoplay() {
    // Autoplay defaults to on and only starts when the player is IDLE, so it never interrupts
    // playback already running.
    if (player.state() != RadioPlayer.State.IDLE || !prefs.getBoolean("autoplay", true)) return;
    String id = prefs.getString("last", "");
    if (id.isEmpty()) return; // nothing remembered - stay silent
    Station s = null;
    for (Station x : all) {
      if (x.id.equals(id)) { s = x; break; }
    }
    if (s == null) return;
    // The playlist is the current filtered list, which may omit the station if it is filtered out;
    // the grid is only moved when it is present.
    player.play(s, shown);
    int idx = shown.indexOf(s);
    if (idx >= 0) grid.select(idx);
  }

  final void applyFilters(boolean resort) {
    Station keep = grid.selected();
    // The query is normalized with Station.fold once, then each station is tested against it with
    // matches.
    String q = Station.fold(query);
    List<Station> out = new ArrayList<>();
    for (Station s : all) {
      if (!inGroup(s)) continue;
      if (!sub.isEmpty() && !s.sub.equals(sub)) continue;
      if (!s.matches(q)) continue;
      out.add(s);
    }
    shown = out;
    int pin = 0;
    // Without resort, the tile to keep is the selected station, or the playing one when nothing is
    // selected; it is found by id because a refresh replaces the Station objects. If that station
    // lands at index 7 of the new list, setItems receives 7; otherwise, or with resort, it
    // receives 0.
    if (!resort) {
      Station want = keep != null ? keep : player.current();
      if (want != null)
        for (int i = 0; i < out.size(); i++)
          if (out.get(i).id.equals(want.id)) {
            pin = i;
            break;
          }
    }
    grid.setItems(out, pin);
    // The empty text depends on the cause: no catalog yet, an empty favorites view with no other
    // filters, or filters that match nothing.
    if (out.isEmpty())
      showMessage(
          all.isEmpty()
              ? "Pobieram listę stacji…"
              : (group.equals("fav") && query.isEmpty() && sub.isEmpty()
                  ? "Brak ulubionych.\nPrzytrzymaj OK na stacji, żeby dodać ją do ulubionych."
                  : "Nic nie znaleziono."));
    else message.setVisibility(View.GONE);
    updateChips();
  }

  final void applyPlacements(Placements p) {
    // An empty partner name falls back to the fixed caption.
    visualizer.setCaption(p.partner.isEmpty()
        ? "Fala Polonijna  ·  największa sieć polonijna na świecie"
        : "Partner aplikacji:  " + p.partner);
    // Banners shipped in the APK take precedence over the server's list.
    adView.setBanners(localAds.isEmpty() ? p.banners : localAds);
  }

  /**
   * "all" accepts every station and "fav" tests the favorite ids; any other value must equal the
   * station's own group.
   */
  private boolean inGroup(Station s) {
    if (group.equals("all")) return true;
    if (group.equals("fav")) return favorites.contains(s.id);
    return s.group.equals(group);
  }

  final void showMessage(String t) {
    message.setText(t);
    message.setVisibility(View.VISIBLE);
  }

  // ACTIONS
  private void playSelected() {
    Station s = grid.selected();
    if (s != null) onPlay(s);
  }

  /**
   * After next/prev, moves the grid highlight to the playing station when it is in the shown list;
   * otherwise the highlight stays.
   */
  private void followPlaying() {
    Station cur = player.current();
    if (cur == null) return;
    int idx = shown.indexOf(cur);
    if (idx >= 0) grid.select(idx);
  }

  /**
   * Stops playback and the keep-alive service, removes the task, and 300 ms later ends the process
   * with System.exit.
   */
  final void exitAll() {
    player.stop();
    stopService(new Intent(this, KeepAliveService.class));
    finishAndRemoveTask();
    ui.postDelayed(new Runnable() { public void run() { System.exit(0); }}, 300);
  }

  /** Opens a partner's offer link, if Placements allows it; the radio keeps playing. */
  final void openOffer(String url) {
    // Links rejected by Placements.linkAllowed are dropped without any message.
    if (!Placements.linkAllowed(url)) return;
    try {
      // The offer opens in a new task; the station keeps playing underneath.
      Intent vi = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      vi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(vi);
      Toast.makeText(this, "Otwieram ofertę – radio gra dalej. Wstecz = powrót do radia.", Toast.LENGTH_LONG).show();
    } catch (Exception e) {
      Toast.makeText(this, "Tego linku nie da się otworzyć na tym urządzeniu.", Toast.LENGTH_LONG).show();
    }
  }

  // Logos bundled in the APK: lg_index.txt lists "id<TAB>logo[<TAB>override]". Entries marked
  // "override" replace any other logo of that station; the rest are only fallbacks.
  private void loadBundledLogos() {
    // Lines with fewer than two tab-separated fields are skipped; the third field must be exactly
    // "override" to mark an override. A later line with the same id replaces the earlier logo.
    try {
      InputStream lis = getAssets().open("lg_index.txt");
      try {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] ch = new byte[4096];
        for (int n; (n = lis.read(ch)) > 0; )
          bo.write(ch, 0, n);
        for (String line : bo.toString("UTF-8").split("\n")) {
          String[] parts = line.trim().split("\t");
          if (parts.length >= 2) {
            Station.LOGO_FALLBACK.put(parts[0], parts[1]);
            if (parts.length >= 3 && parts[2].equals("override")) Station.LOGO_OVERRIDE.add(parts[0]);
          }
        }
      } finally {
        lis.close();
      }
    } catch (Exception e) {
      Log.w("PRTV", "no bundled station logos: " + e);
    }
  }

  @Override
  public String activeId() {
    // Null when the player is inactive or has no station.
    return player.isActive() && player.current() != null ? player.current().id : null;
  }

  @Override
  public boolean isAudible() {
    return player.state() == RadioPlayer.State.PLAYING;
  }

  @Override
  public boolean isFavorite(Station s) {
    return favorites.contains(s.id);
  }

  // TileGridView.Host
  @Override
  public void onPlay(Station s) {
    // The keep-alive service is started before each play request.
    KeepAliveService.start(this);
    player.play(s, shown);
  }

  @Override
  public void onToggleFavorite(Station s) {
    // add returns false when the id is already present, and that case removes it, so the same call
    // both adds and removes.
    boolean added = favorites.add(s.id);
    if (!added) favorites.remove(s.id);
    prefs.edit().putStringSet("fav", new HashSet<>(favorites)).apply();
    Toast.makeText(this, added ? "Dodano do ulubionych: " + s.name : "Usunięto z ulubionych: " + s.name, Toast.LENGTH_SHORT).show();
    // Only the favorites view is refiltered, so a removed station drops out of it at once.
    if (group.equals("fav")) applyFilters(false);
  }

  // KEYS
  @Override
  public boolean dispatchKeyEvent(KeyEvent ev) {
    // Any key not in the list below goes to normal dispatch.
    int k = ev.getKeyCode();
    // Media keys and Menu are handled here, whatever currently has focus.
    boolean media =
        k == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
            || k == KeyEvent.KEYCODE_MEDIA_PLAY
            || k == KeyEvent.KEYCODE_MEDIA_STOP
            || k == KeyEvent.KEYCODE_MEDIA_NEXT
            || k == KeyEvent.KEYCODE_MEDIA_PREVIOUS
            || k == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
            || k == KeyEvent.KEYCODE_MEDIA_REWIND
            || k == KeyEvent.KEYCODE_MEDIA_PAUSE
            || k == KeyEvent.KEYCODE_MENU;
    if (!media) return super.dispatchKeyEvent(ev);
    // Only the first ACTION_DOWN acts; key-ups and auto-repeats are still consumed, so holding a
    // key cannot fire repeated toggles.
    if (ev.getAction() == KeyEvent.ACTION_DOWN && ev.getRepeatCount() == 0) {
      switch (k) {
        // With no current station, PLAY_PAUSE falls into the PLAY case, where current is still
        // null, so it plays the selected tile.
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
          // Toggle the current station; with none, play the selected one.
          if (player.current() != null) { player.toggle(); break; }
          // fall through to play the selected station
        case KeyEvent.KEYCODE_MEDIA_PLAY:
          if (player.current() != null) { player.resume(); break; }
          playSelected();
          break;
        case KeyEvent.KEYCODE_MEDIA_PAUSE:
          player.pause();
          break;
        case KeyEvent.KEYCODE_MEDIA_STOP:
          player.stop();
          break;
        case KeyEvent.KEYCODE_MEDIA_NEXT:
        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
          player.next();
          // The grid highlight follows the station the player switched to.
          followPlaying();
          break;
        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
        case KeyEvent.KEYCODE_MEDIA_REWIND:
          player.prev();
          followPlaying();
          break;
        case KeyEvent.KEYCODE_MENU:
          toggleMenu();
          break;
      }
    }
    return true; // fully consumed
  }

  /**
   * Opening blocks focus inside the main column; the menu close handler set in buildUi undoes it.
   */
  private void toggleMenu() {
    if (menu.isOpen()) menu.close();
    else {
      Station s = grid.selected();
      // Operate the menu as a menu: the grid must not keep consuming
      // the D-pad while the panel is up.
      content.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
      menu.open("Menu", s == null ? "" : "Zaznaczona: " + s.name, rootMenu);
    }
  }

  /**
   * Example: a press at 10,000 ms shows the toast; a second at 11,500 ms (1,500 ms later) exits,
   * while one at 12,500 ms (2,500 ms later) shows the toast again and restarts the window.
   */
  @Override
  public void onBackPressed() {
    // Back steps back through an open menu first; a second press within 2 s exits.
    if (menu != null && menu.isOpen()) {
      menu.back();
      return;
    }
    long now = SystemClock.uptimeMillis();
    if (now - lastBack < 2000) exitAll();
    else {
      lastBack = now;
      Toast.makeText(this, "Wstecz jeszcze raz = zamknij radio. Home = radio gra w tle.", Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void onWindowFocusChanged(boolean focus) {
    super.onWindowFocusChanged(focus);
    // Reapplied every time the window regains focus, for example after a dialog or a return from
    // another app.
    if (focus) getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
  }

  // PLAYER LISTENER
  @Override
  protected void onStart() {
    // Registers as listener and calls onPlayerChanged at once to catch changes made while stopped;
    // the catalog refresh below is skipped if the last one started under 30 minutes ago.
    super.onStart();
    player.addListener(this);
    onPlayerChanged();
    // Refresh on start, throttled.
    if (SystemClock.uptimeMillis() - lastRefresh > REFRESH_EVERY_MS) refreshAsync();
  }

  @Override
  protected void onStop() {
    // The listener is removed while the activity is not visible, so a stopped activity gets no
    // player callbacks.
    player.removeListener(this);
    super.onStop();
  }

  /** Refreshes the station catalog in the background; onStart repeats it at most every 30 min. */
  final void refreshAsync() {
    refreshAsync(false);
  }

  /**
   * The catalog is fetched on its own thread; any exception leaves c null.
   */
  final void refreshAsync(final boolean manual) {
    lastRefresh = SystemClock.uptimeMillis();
    new Thread(new Runnable() {
      public void run() {
        Catalog c = null;
        try {
          c = Catalog.refresh(MainActivity.this, userAgent);
        } catch (Exception e) {
          Log.w("PRTV", "catalog refresh failed: " + e);
        }
        // Results are applied on the main thread via ui. Toasts appear only for a manual refresh,
        // the menu's "Refresh list". Failed automatic refreshes are only logged.
        if (c != null) {
          // The new catalog replaces the list first, then its placements update the caption and
          // banners.
          final Catalog cc = c;
          ui.post(new Runnable() { public void run() {
            setCatalog(cc);
            applyPlacements(cc.placements);
            if (manual) Toast.makeText(MainActivity.this, "Uaktualniono listę stacji.", Toast.LENGTH_SHORT).show();
          }});
        } else if (manual)
          ui.post(new Runnable() { public void run() { Toast.makeText(MainActivity.this, "Brak połączenia — spróbuj później.", Toast.LENGTH_SHORT).show(); }});
      }
    },
        "prtv-catalog")
        .start();
  }

  @Override
  public void onPlayerChanged() {
    // The status text is empty for any state other than the four listed; the null checks cover
    // calls made before buildUi has finished.
    Station cur = player.current();
    String st = "";
    switch (player.state()) {
      case CONNECTING:
        st = "Łączę…";
        break;
      case PLAYING:
        st = "Gra";
        break;
      case PAUSED:
        st = "Pauza";
        break;
      case ERROR:
        st = "Brak sygnału - wybierz inną stację";
        break;
      default:
        st = "";
        break;
    }
    // Keep the screen awake only while the player is active.
    if (player.isActive()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Visualizer runs only while audio plays.
    if (visualizer != null) visualizer.setActive(player.state() == RadioPlayer.State.PLAYING);
    // The stream title is passed only while playing, and an empty title in every other state.
    if (nowBar != null)
      nowBar.set(cur, st, player.state() == RadioPlayer.State.PLAYING ? player.title() : "", player.formatLabel());
    if (grid != null) grid.invalidate(); // playing-dot follows state
  }

  // CHIPS
  final void updateChips() {
    // Recomputed after every filter change so chip highlights and labels match the group, category
    // and query.
    chipAll.setActive(group.equals("all"));
    chipPl.setActive(group.equals("polska"));
    chipUs.setActive(group.equals("usa-polonia"));
    chipWorld.setActive(group.equals("swiat"));
    chipFav.setActive(group.equals("fav"));
    chipCat.setActive(!sub.isEmpty());
    // Long categories are shortened: over 16 characters shows the first 15 plus an ellipsis, so a
    // 20-character name shows 15 + "…".
    chipCat.setText(sub.isEmpty() ? "Kategoria" : (sub.length() > 16 ? sub.substring(0, 15) + "…" : sub));
    chipSearch.setActive(!query.isEmpty());
    // A query over 14 characters shows its first 13 plus an ellipsis, wrapped in typographic
    // quotes.
    chipSearch.setText(query.isEmpty() ? "Szukaj" : "„" + (query.length() > 14 ? query.substring(0, 13) + "…" : query) + "”");
  }

  // DIALOGS / MENU
  final void showAbout() {
    // Counts the full catalog, not the filtered list.
    int count = all.size();
    new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
        .setTitle("Polskie Radio Online  " + VERSION)
        .setMessage("Fala Polonijna – największa sieć polonijna na świecie.\n\n" + count
            + " stacji, lista z katalog-stacji.example. Bez reklam wideo i audio.\n\nChcesz pokazać swoją firmę w aplikacji? Partner aplikacji, oznaczona stacja albo kategoria:\nkatalog-stacji.example/reklama")
        .setPositiveButton("OK", null)
        .show();
  }

  /**
   * Every keystroke sets the trimmed query and calls applyFilters(false), so the grid filters live
   * and keeps its highlight where it can. The query survives dismissal; only the neutral button
   * clears it.
   */
  final void showSearch() {
    final EditText e = new EditText(this);
    e.setSingleLine(true);
    e.setText(query);
    e.setSelection(query.length());
    e.setTextColor(0xFFFFFFFF);
    e.setHint("Nazwa stacji, miasto, gatunek…");
    e.setHintTextColor(0xFF9AA4BF);
    e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    e.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
    // Live grid filter: the tiles are the visual feedback.
    e.addTextChangedListener(
        new TextWatcher() {
          public void beforeTextChanged(CharSequence s, int st, int c, int a) {}

          public void onTextChanged(CharSequence s, int st, int b, int c) {
            query = s.toString().trim();
            applyFilters(false);
          }

          public void afterTextChanged(Editable s) {}
        });
    final AlertDialog d =
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle("Szukaj stacji")
            .setView(e)
            .setPositiveButton("Pokaż", null)
            .setNeutralButton("Wyczyść", new DialogInterface.OnClickListener() { public void onClick(DialogInterface di, int w) {
               query = "";
               applyFilters(false);
            }})
            .create();
    e.setOnEditorActionListener(
        new TextView.OnEditorActionListener() {
          // Any editor action, not only Search, closes the dialog.
          public boolean onEditorAction(TextView v, int a, KeyEvent ev) {
            d.dismiss();
            return true;
          }
        });
    // After the dialog, the D-pad goes back to the filtered grid.
    d.setOnDismissListener(new DialogInterface.OnDismissListener() { public void onDismiss(DialogInterface x) {
      grid.requestFocus();
    }});
    // The soft keyboard is requested as soon as the dialog shows.
    d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    d.show();
  }

  final void showCategories() {
    // Counts stations per category only within the current group, ignoring the search query;
    // stations without a category are left out.
    final Map<String, Integer> cnt = new HashMap<>();
    for (Station s : all) {
      if (!inGroup(s)) continue;
      if (!s.sub.isEmpty()) cnt.put(s.sub, (cnt.get(s.sub) != null ? cnt.get(s.sub) + 1 : 1));
    }
    final List<String> cats = new ArrayList<>(cnt.keySet());
    // Most populated categories first.
    Collections.sort(
        cats,
        new Comparator<String>() {
          public int compare(String a, String b) {
            // Higher counts first, ties by name: counts {Rock 5, Jazz 5, News 9} sort to News,
            // Jazz, Rock.
            int diff = cnt.get(b) - cnt.get(a);
            return diff != 0 ? diff : a.compareTo(b);
          }
        });
    // Entry 0 is the "all categories" choice, so a chosen index maps to cats at which - 1, and 0
    // clears the category.
    CharSequence[] items = new CharSequence[cats.size() + 1];
    items[0] = "Wszystkie kategorie";
    for (int i = 0; i < cats.size(); i++) items[i + 1] = cats.get(i) + "  (" + cnt.get(cats.get(i)) + ")";
    new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
        .setTitle("Kategoria")
        .setItems(
            items,
            new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int which) {
              sub = which == 0 ? "" : cats.get(which - 1);
              prefs.edit().putString("sub", sub).apply();
              applyFilters(true);
            }})
        .show();
  }

  // MENU HELPERS
  final MenuPanel.Item sleepItem(String label, final int minutes) {
    // The check mark is shown only on the off entry while no timer runs; timed entries are never
    // marked.
    boolean sel = minutes == 0 && player.sleepMinutesLeft() == 0;
    return new MenuPanel.Item(label, sel ? "\u2713" : "", false, new Runnable() { public void run() {
      player.setSleepMinutes(minutes);
      Toast.makeText(
              MainActivity.this,
              minutes == 0 ? "Wyłącznik czasowy: wyłączony" : "Radio wyłączy się za " + minutes + " min",
              Toast.LENGTH_SHORT)
          .show();
    }});
  }

  final MenuPanel.Item tileItem(String label, final int w) {
    // Marks the entry whose width equals the saved one, which defaults to 140.
    boolean sel = prefs.getInt("tile", 140) == w;
    return new MenuPanel.Item(label, sel ? "\u2713" : "", false, new Runnable() { public void run() {
      prefs.edit().putInt("tile", w).apply();
      // The new width is applied to the grid at once and also saved to prefs under "tile".
      grid.setTileWidth(Ui.dpi(w));
      Toast.makeText(MainActivity.this, "Rozmiar kafelków: " + tileLabel(w), Toast.LENGTH_SHORT).show();
    }});
  }

  /**
   * At least 170 is large, at most 120 is small, anything between is middle: 170 large, 140
   * middle, 110 small.
   */
  private static String tileLabel(int w) {
    return w >= 170 ? "duże" : (w <= 120 ? "małe" : "średnie");
  }
}
