/*
 * Builds the home screen of game tiles and keeps its hint bar and live job tiles current. Each
 * tile is a FrameLayout tagged with a TileInfo holding its overlay views; selection, snapping,
 * resizing and the work ticker all find tiles by that tag. A tile is built by artTile, added by
 * addTile into the container from homeBox (which sets layoutNow first), and optionally turned into
 * a work tile that workTick refreshes every 700 ms while the activity is resumed. A non-null
 * moveId puts the screen in move mode, which changes both tile taps and hints.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The fields are touched from click handlers, posted runnables and layout listeners, all of which
 * run on the main thread.
 */
public final class MainActivity extends Activity {
  private LinearLayout gameBox;
  private HintBar hint;
  /**
   * Non-null only while a game is being moved; tile clicks and hints both check it first.
   */
  private String moveId;
  /**
   * Gates workTick: with it false the ticker stops rescheduling itself.
   */
  private boolean resumed;
  private View selectedTile;
  private final List<Game> games = new ArrayList<>();
  /**
   * Weak keys let entries for status views from a discarded layout drop out without explicit
   * removal.
   */
  private final Map<TextView, Float> shaderProgress = new WeakHashMap<>();
  /**
   * Tiles that workTick refreshes; refreshDemo clears it whenever the tiles are rebuilt.
   */
  private final List<TileInfo> workTiles = new ArrayList<>();
  private final Handler workUi = new Handler(Looper.getMainLooper());
  /**
   * A single Runnable instance so removeCallbacks can cancel the pending tick.
   */
  private final Runnable workRun = this::workTick;
  /**
   * Layout mode chosen by homeBox and read by addTile, so homeBox must run before any addTile.
   */
  private int layoutNow = 0;

  /**
   * Picks hints in priority order: move mode overrides everything, then home versus other screens,
   * then pad versus touch.
   */
  void hintUpdate() {
    if (hint == null) return;
    boolean pad = HintBar.hasPad(this);
    if (moveId != null) {
      if (pad) hint.set(new String[]{"\u2194", Tx.s(R.string.hint_move)}, new String[]{"A", Tx.s(R.string.hint_place)}, new String[]{"B", Tx.s(R.string.hint_cancel)});
      else hint.set(new String[][]{{null, Tx.s(R.string.hint_tap_move)}});
      return;
    }
    if (onHome()) {
      View f = getCurrentFocus();
      // A pad user gets open and options hints only while focus is on a tile, since only tiles
      // carry a TileInfo tag.
      boolean onGame = f != null && f.getTag() instanceof TileInfo;
      if (games.isEmpty()) {
        if (pad) hint.set(new String[][]{{"A", Tx.s(R.string.home_add_game)}});
        else hint.set();
      } else if (pad && onGame) hint.set(new String[]{"A", Tx.s(R.string.hint_open)}, new String[]{"X", Tx.s(R.string.hint_options_hold)});
      else if (!pad) hint.set(new String[][]{{null, Tx.s(R.string.hint_hold_for_options)}});
      else hint.set();
    } else {
      if (pad) hint.set(new String[]{"A", Tx.s(R.string.hint_select)}, new String[]{"B", Tx.s(R.string.hint_back)});
      else hint.set();
    }
  }

  /* Tile for the running on-device job. Tap opens the detail sheet. */
  private View prepTile() {
    // Tag 4 on a status view matches the tag refreshDemo gives plain "Ready" rows.
    TextView status = Ui.status(this, "", R.color.bn_text_2);
    status.setTag(4);
    LinearLayout bottom = new LinearLayout(this);
    View.OnClickListener open = v -> Ondevice.sheet(this);
    // The empty bottom box stays hidden, because artTile sets it GONE.
    FrameLayout tile = artTile(Ondevice.jobName(), status, bottom, open);
    // artTile adds the art TextView first, so child 0 is always that view.
    TextView top = (TextView) tile.getChildAt(0);
    /* Show the job's icon once its metadata has loaded. */
    File dump = Ondevice.jobDump();
    // The icon appears only if a dump file exists, and only after the callback delivers its
    // metadata.
    if (dump != null) GameMeta.load(dump, m -> {
      if (m.icon != null) Ui.tileIcon(top, m.icon);
    });
    return tile;
  }

  /**
   * Turns an existing tile into a live job tile: both tap and long press now open the job sheet,
   * replacing artTile's handlers.
   */
  private void workTile(View tile) {
    TileInfo ti = (TileInfo) tile.getTag();
    ti.work = true;
    // A Boolean.TRUE tag marks the overlay as a work overlay; artTile starts it as null.
    ti.ov.setTag(Boolean.TRUE);
    View.OnClickListener open = v -> Ondevice.sheet(this);
    tile.setOnClickListener(open);
    tile.setOnLongClickListener(v -> {
      open.onClick(v);
      return true;
    });
    // Dims the whole tile with a translucent black layer using the same 22dp corners as the art.
    ti.ov.setBackground(Ui.round(0xB3000000, dp(22), 0, 0));
    ti.ov.setVisibility(View.VISIBLE);
    ti.ring.setVisibility(View.VISIBLE);
    ti.pb.setVisibility(View.GONE);
    ti.badge.setVisibility(View.GONE);
    ti.ot.setMaxLines(3);
    ti.ot.setEllipsize(TextUtils.TruncateAt.END);
    ti.ot.setPadding(dp(12), dp(8), dp(12), 0);
    // Appends without a duplicate check, so calling this twice for one tile refreshes it twice per
    // tick.
    workTiles.add(ti);
    // Ticks right away so the tile shows progress now rather than after 700 ms.
    workTick();
  }

  /**
   * Refreshes every work tile from the shared job status, then schedules itself again in 700 ms.
   */
  private void workTick() {
    // Dropping any pending tick first keeps a single loop running even though workTile calls this
    // directly each time.
    workUi.removeCallbacks(workRun);
    if (!resumed || workTiles.isEmpty()) return;
    float frac = Ondevice.progress();
    String line = Ondevice.progressLine();
    int state = Ondevice.tileState();
    int colon = line.indexOf(": ");
    // Keeps the text before the first ": ", so "Compiling: 12/40" shows as "Compiling"; a line
    // with no colon, or one starting with ": ", is kept whole.
    String shortLine = colon > 0 ? line.substring(0, colon) : line;
    for (TileInfo ti : workTiles) {
      // State 1 passes -1, state 3 or 4 fills the ring, and any other state shows the fraction
      // from Ondevice.progress().
      ti.ring.set(state == 1 ? -1 : state == 3 || state == 4 ? 1f : frac);
      // State 3 gets the danger color and "!", state 2 white and "II", and the rest the ring's
      // base color with no mark.
      ti.ring.look(state == 3 ? Ui.col(this, R.color.bn_danger) : state == 2 ? 0xFFFFFFFF : ti.ring.baseColor(), state == 3 ? "!" : state == 2 ? "II" : null);
      ti.workLine = shortLine;
      HomeLayout.caption(ti);
      ti.ot.setText(shortLine + "\n" + Tx.s(R.string.home_tile_details));
      ti.ring.setContentDescription(null);
    }
    workUi.postDelayed(workRun, 700);
  }

  /**
   * Selects the first tile in the box, skipping non-tile children, and takes focus only if nothing
   * holds it.
   */
  private void startSelection(ViewGroup box) {
    if (gameBox != null) noFocusTint(gameBox);
    for (int i = 0; i < box.getChildCount(); i++) {
      if (!(box.getChildAt(i).getTag() instanceof TileInfo)) continue;
      View first = box.getChildAt(i);
      selectTile(first, false);
      if (getCurrentFocus() == null) first.requestFocus();
      return;
    }
  }

  /* Horizontal home layout: a scrolling row of tiles. On phones in portrait
     the tiles are centered and the row snaps to the middle tile. */
  private LinearLayout tileRow() {
    HorizontalScrollView scroll = new HorizontalScrollView(this);
    scroll.setHorizontalScrollBarEnabled(false);
    scroll.setClipToPadding(false);
    scroll.setClipChildren(false);
    // The row is wrapped in scroll, which gets its own touch listener from popListener.
    scroll.setOnTouchListener(popListener(scroll));
    /* Fade both edges: partial tiles peeking in from the sides read as
       "there's more that way". */
    scroll.setHorizontalFadingEdgeEnabled(true);
    scroll.setFadingEdgeLength(dp(40));
    scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
    /* Phone portrait: narrower than 600dp and upright. */
    boolean phone = getResources().getConfiguration().screenWidthDp < 600
        && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    /* Phone tile size: 56% of the screen width. */
    int tile = dp(Math.round(getResources().getConfiguration().screenWidthDp * 0.56f));
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    /* Let tile shadows draw past the row's bounds. */
    row.setClipChildren(false);
    row.setClipToPadding(false);
    /* On phones the right padding lets the last tile reach the center. */
    int side = phone ? (getResources().getDisplayMetrics().widthPixels - tile) / 2 : dp(14);
    // The left padding is capped at 14dp; the layout listener below later resets both sides to the
    // same value.
    row.setPadding(phone ? Math.min(dp(14), side) : dp(14), 0, side, 0);
    scroll.addView(row, new FrameLayout.LayoutParams(-2, -1));
    /* Phone portrait: a fixed-height, vertically centered row. Elsewhere it
       keeps the remaining space. */
    if (phone) {
      // Precondition: gameBox must already exist, as the scroll is added to it here.
      gameBox.setGravity(Gravity.CENTER_VERTICAL);
      /* Leave room below the row. */
      gameBox.setPadding(0, 0, 0, dp(64));
      // The scroll height is 1.3 times the tile, leaving room for shadows and the caption.
      int h = Math.round(tile * 1.3f);
      gameBox.addView(scroll, new LinearLayout.LayoutParams(-1, h));
      /* After scrolling stops, select the tile nearest the center and snap
         it into the middle. */
      Runnable[] settle = new Runnable[1];
      settle[0] = () -> {
        // mid is the viewport center in row coordinates; for example scrollX 300 and width 1000
        // give 800.
        int mid = scroll.getScrollX() + scroll.getWidth() / 2, best = Integer.MAX_VALUE, to = scroll.getScrollX();
        View target = null;
        for (int i = 0; i < row.getChildCount(); i++) {
          View child = row.getChildAt(i);
          if (!(child.getTag() instanceof TileInfo)) continue;
          int c = child.getLeft() + child.getWidth() / 2;
          if (Math.abs(c - mid) < best) {
            best = Math.abs(c - mid);
            // The scroll offset that would center this child; a child spanning 700 to 900 gives
            // 800 - 500 = 300.
            to = c - scroll.getWidth() / 2;
            target = child;
          }
        }
        if (target != null) {
          selectTile(target, false);
          // Scrolls only when more than 2dp off, so a settled row does not keep nudging itself,
          // and never below offset 0.
          if (Math.abs(to - scroll.getScrollX()) > dp(2)) scroll.smoothScrollTo(Math.max(0, to), 0);
        }
      };
      scroll.setOnScrollChangeListener((v, sx, sy, ox, oy) -> {
        scroll.removeCallbacks(settle[0]);
        // Debounce: each scroll change pushes settle back, so it runs 140 ms after the last one.
        scroll.postDelayed(settle[0], 140);
      });
    } else gameBox.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    final boolean phone2 = phone;
    /* Resize the tiles and the side padding whenever the row is laid out. */
    scroll.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or_, ob) -> {
      // Off phones a tile is 68% of the scroll height, capped at 180dp; a 300 px tall scroll gives
      // 204 px before the cap.
      int ts = phone2 ? tile : Math.min(dp(180), Math.round((b - t) * 0.68f));
      for (int i = 0; i < row.getChildCount(); i++) {
        View child = row.getChildAt(i);
        if (!(child.getTag() instanceof TileInfo)) continue;
        ViewGroup.LayoutParams p = child.getLayoutParams();
        // Skipping unchanged tiles matters: setLayoutParams triggers another layout, which would
        // call this listener again without end.
        if (p.width == ts && p.height == ts) continue;
        p.width = p.height = ts;
        child.setLayoutParams(p);
      }
      /* First and last must reach center: pad to panel minus one tile. */
      int m = Math.max(dp(14), (r - l - ts) / 2);
      // The same guard against a layout loop, applied to padding.
      if (row.getPaddingLeft() == m && row.getPaddingRight() == m) return;
      row.setPadding(m, 0, m, 0);
    });
    return row;
  }

  private View addButton() {
    ImageView b = new ImageView(this);
    b.setImageDrawable(Ui.icon(this, R.drawable.ic_add, R.color.bn_on_banana));
    b.setPadding(dp(13), dp(13), dp(13), dp(13));
    // A 999dp corner radius rounds the button fully at any size.
    b.setBackground(Ui.round(Ui.col(this, R.color.bn_banana), dp(999), 0, 0));
    b.setForeground(ring(999, false));
    b.setElevation(dp(4));
    b.setContentDescription(Tx.s(R.string.home_add_game));
    b.setTooltipText(Tx.s(R.string.home_add_game));
    b.setClickable(true);
    b.setFocusable(true);
    b.setOnClickListener(v -> addGame());
    return b;
  }

  /* Container for the current home layout; mode 0 is the horizontal row. */
  private ViewGroup homeBox() {
    // Mode 0 builds the horizontal row here; every other mode is built by HomeLayout.
    int mode = HomeLayout.mode(this);
    layoutNow = mode;
    if (mode == 0) return tileRow();
    return HomeLayout.container(this, gameBox, mode);
  }

  private void addTile(ViewGroup box, View tile) {
    if (layoutNow != 0) {
      // Non-row layouts place tiles through HomeLayout, which expects the FrameLayout that artTile
      // returns.
      HomeLayout.add(this, box, layoutNow, (FrameLayout) tile);
      return;
    }
    // Starting size only: in mode 0 the row's layout listener resizes each tile.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(150), dp(150));
    // Only the tiles after the first get a start margin, so the row's padding alone sets the
    // leading gap.
    if (box.getChildCount() > 0) lp.setMarginStart(dp(16));
    box.addView(tile, lp);
  }

  /* Views and state a tile carries. */
  static final class TileInfo {
    ProgressRing badge;
    TextView ot;
    View ov;
    ProgressBar pb;
    ProgressRing ring;
    TextView sub;
    String version;
    /* work overlay */
    boolean work;
    String workLine;
    /**
     * Only the constructor arguments are final; the view fields are set by artTile after
     * construction.
     */
    final String name;
    final TextView st;
    final View.OnClickListener open;
    TileInfo(String name, TextView st, View.OnClickListener open) {
      this.name = name;
      this.st = st;
      this.open = open;
    }
  }

  /* Square game tile: art, a hidden status box, a work overlay drawn over
     the tile, and a corner badge. */
  private FrameLayout artTile(String name, TextView status, LinearLayout box, View.OnClickListener open) {
    // Child order is relied on elsewhere: art must stay at index 0, since prepTile, gameCard and
    // refreshDemo cast child 0 to TextView.
    FrameLayout tile = new FrameLayout(this);
    TextView art = Ui.tile(this, name, 64);
    art.setTextSize(48f);
    tile.addView(art, new FrameLayout.LayoutParams(-1, -1));
    /* Work overlay: ring, text line and an indeterminate bar, hidden until
       needed. */
    LinearLayout overlay = new LinearLayout(this);
    overlay.setOrientation(LinearLayout.VERTICAL);
    overlay.setGravity(Gravity.CENTER);
    overlay.setVisibility(View.GONE);
    // The overlay's ring is built with true and the corner badge with false.
    ProgressRing ring = new ProgressRing(this, Ui.col(this, R.color.bn_banana), true);
    ring.setVisibility(View.GONE);
    overlay.addView(ring, new LinearLayout.LayoutParams(dp(64), dp(64)));
    TextView percent = Ui.text(this, "", 12f, R.color.bn_on_leaf, 700);
    // The text color passed to Ui.text is overridden here with white for contrast on the dimmed
    // overlay.
    percent.setTextColor(0xFFFFFFFF);
    percent.setGravity(Gravity.CENTER);
    percent.setPadding(dp(10), 0, dp(10), 0);
    overlay.addView(percent);
    ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    bar.setIndeterminate(true);
    bar.setIndeterminateTintList(ColorStateList.valueOf(Ui.col(this, R.color.bn_banana)));
    LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(-1, dp(4));
    barLp.setMargins(dp(14), dp(8), dp(14), 0);
    overlay.addView(bar, barLp);
    tile.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
    /* Badge: small ring in the tile's top-end corner. */
    ProgressRing badge = new ProgressRing(this, Ui.col(this, R.color.bn_banana), false);
    badge.setBackground(Ui.round(0x99000000, dp(999), 0, 0));
    badge.setPadding(dp(4), dp(4), dp(4), dp(4));
    badge.setVisibility(View.GONE);
    FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.TOP | Gravity.END);
    badgeLp.setMargins(dp(10), dp(10), dp(10), dp(10));
    tile.addView(badge, badgeLp);
    // The status box is hidden but stays in the tile, so its text changes still drive the overlay.
    box.setVisibility(View.GONE);
    box.addView(status);
    tile.addView(box);
    final TileInfo info = new TileInfo(name, status, open);
    info.ov = overlay;
    info.ot = percent;
    info.pb = bar;
    info.badge = badge;
    info.ring = ring;
    // A null tag marks this overlay as a plain status overlay until workTile sets it to
    // Boolean.TRUE.
    overlay.setTag(null);
    tile.setTag(info);
    tile.setForeground(ring(22, true));
    /* The whole tile is the target. While the overlay is up and the status
       has its own click handler, a tap goes to the status instead. */
    tile.setFocusable(true);
    tile.setClickable(true);
    tile.setContentDescription(name);
    tile.setOnClickListener(v -> {
      // Move mode bypasses the redirect, so tapping a tile while moving always reaches the open
      // handler.
      if (moveId == null && overlay.getVisibility() == View.VISIBLE && status.hasOnClickListeners()) status.performClick();
      else open.onClick(v);
    });
    tile.setOnLongClickListener(v -> {
      open.onClick(v);
      return true;
    });
    /* Touching a tile selects it. */
    tile.setOnTouchListener((v, e) -> {
      // Returns false so the tap still reaches the click and long-click handlers.
      if (e.getActionMasked() == MotionEvent.ACTION_DOWN) selectTile(tile, false);
      return false;
    });
    status.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int a, int c, int d) {}

      @Override
      public void onTextChanged(CharSequence s, int a, int b, int c) {}

      @Override
      public void afterTextChanged(Editable e) {
        // Posting defers the overlay refresh until the text change has returned.
        tile.post(() -> overlay(overlay, percent, bar, badge, status));
      }
    });
    // Runs once at build time so the tile matches its starting status before any text change.
    overlay(overlay, percent, bar, badge, status);
    return tile;
  }

  /* Tile for an installed game: tap manages it (or places it while moving),
     long-press opens the options menu. */
  private View gameCard(final Game game) {
    TextView status = Ui.status(this, Tx.s(R.string.home_checking), R.color.bn_text_2);
    status.setTag(4);
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    // In move mode a tap places the moved game at this tile instead of opening its management
    // screen.
    FrameLayout tile = artTile(game.name, status, box, v -> {
      if (moveId != null) {
        tapMove(game);
        return;
      }
      manage(game);
    });
    tile.setOnLongClickListener(v -> {
      optionsMenu(game);
      return true;
    });
    TextView art = (TextView) tile.getChildAt(0);
    /* Cover first; the control data's icon is used only without a cover. */
    boolean cover = Covers.show(art, game);
    GameMeta.loadControl(new File(game.gameDir), Edition.control(this, game), m -> {
      if (m.icon != null && !cover) Ui.tileIcon(art, m.icon);
      // The TileInfo is read inside the callback, which runs after artTile has already tagged the
      // tile.
      TileInfo ti = (TileInfo) tile.getTag();
      ti.version = m.version;
      HomeLayout.caption(ti);
    });
    if (Profile.of(game.titleId) == null) {
      /* No profile for this game in this app version: it can't be launched. */
      state(status, Tx.s(R.string.common_not_in_this_app_version), R.color.bn_danger, 0);
      return tile;
    }
    check(game, status, Ui.action(this, 0, "", Ui.Kind.PRIMARY, v -> launch(game)), box);
    return tile;
  }

  private View emptyHint() {
    TextView empty = Ui.small(this, Tx.s(R.string.home_add_a_game_to_start));
    empty.setGravity(Gravity.CENTER);
    empty.setTextSize(15);
    return empty;
  }

  /**
   * Rebuilds the home screen from the DEMO table, each row giving a name, a status line and a
   * color.
   */
  private void refreshDemo() {
    gameBox.removeAllViews();
    // selectedTile and workTiles are reset so nothing keeps referring to the views just removed.
    selectedTile = null;
    workTiles.clear();
    ViewGroup box = homeBox();
    for (String[] row : DEMO) {
      // "Not…" is shown as danger, "Ready" without "update" as leaf, and everything else as
      // accent.
      TextView status = Ui.status(this, row[1], row[1].startsWith("Not") ? R.color.bn_danger : row[1].startsWith("Ready") && !row[1].contains("update") ? R.color.bn_leaf : R.color.bn_accent);
      // Tags work out as: "…ing shaders" gives 3, plain "Ready" 4, a "Ready" that mentions an
      // update 1, and anything else 0.
      status.setTag(row[1].contains("ing shaders") ? 3 : row[1].startsWith("Ready") && !row[1].contains("update") ? 4 : row[1].startsWith("Ready") ? 1 : 0);
      if (row[1].contains("updating shaders")) shaderProgress.put(status, 0.4f);
      // Donkey rows get one fixed title id and all other rows another fixed id; tapping opens the
      // settings for that game.
      FrameLayout tile = artTile(row[0], status, new LinearLayout(this), v -> gameSettings(new Game(
          row[0].startsWith("Donkey") ? "040074A01BF12000" : "0000000000000000", row[0],
          "/sdcard/Download/demo/" + row[0], "/sdcard/Download/demo/pack")));
      /* Demo tiles have no icon: paint them in the color from the demo table. */
      TextView art = (TextView) tile.getChildAt(0);
      art.setBackground(Ui.round(Color.parseColor(row[2]), dp(22), 0, 0));
      art.setTextColor(0xFFFFFFFF);
      addTile(box, tile);
      // Rows starting with "Prepar" become live work tiles driven by workTick.
      if (row[1].startsWith("Prepar")) workTile(tile);
    }
    // Runs after all tiles are added, so the first tile is selected once the row is complete.
    startSelection(box);
  }

}
