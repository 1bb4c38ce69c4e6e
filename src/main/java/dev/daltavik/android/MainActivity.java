/*
 * Hosts every page of the app in one activity, drawn over a banana background that fills the
 * window. A handful of state fields decide which page is shown: settingsPage, usersPage,
 * settingsGame and advancedOpen. Each navigation method sets them, and build() then tears down and
 * redraws everything above the background. When the activity is resumed, the method also calls
 * onResumeViews. Key and touch dispatch add gamepad shortcuts, select and tick sounds, and focus
 * handling. A tap on empty page space pops a banana and adds to a stored popped count.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class MainActivity extends Activity {
  /**
   * Distinct values 1 to 8, one for each kind of pick.
   */
  private static final int PICK_GAME = 1, PICK_PACK = 2, PICK_DLL = 3,
      PICK_DRIVER = 4, PICK_NUP = 5, PICK_NUP_HERE = 6, PICK_BG = 7,
      PICK_SND = 8;
  static final String WIKI_URL = "https://git.example/app/wiki";

  /** Demo tiles: title, status, colour. */
  private static final String[][] DEMO = {
      {"Mario Kart World", "Ready", "#2B6FD1"},
      {"Donkey Kong Bananza", "Ready", "#E8A317"},
      {"Zelda: Ocarina of Time", "Needs preparing", "#2E9D5B"},
      {"Pokémon Pokopia", "Ready · update", "#C0392B"},
      {"Star Fox", "Preparing…", "#6C5CE7"},
      {"Mario Tennis Fever", "Not in this app version", "#8A5A2B"},
      {"Splatoon Raiders", "Ready · updating shaders", "#D35400"},
      {"Metroid Prime 4", "Ready · checking shaders", "#16A085"},
  };

  /**
   * Static, so these outlive a recreated activity for as long as the process lives, and every
   * instance shares them.
   */
  private static int settingsGroup;
  private static final Set<String> playAnyway = new HashSet<>();

  private final List<Game> games = new ArrayList<>();
  private BananaBackgroundView bananas;

  /**
   * Distinct powers of two, so the flags can be OR-ed together and tested one by one.
   */
  static final int ST_SOFT = 1, ST_WORKING = 2, ST_HIDDEN = 4;

  private boolean merged;
  /**
   * Page state that build() reads. Home is when settingsPage, usersPage and settingsGame are all
   * off; advancedOpen is checked on top of that and overrides every other page.
   */
  private boolean settingsPage;
  private boolean advancedOpen;
  private String advancedTitleId, advancedName;

  private boolean usersPage;
  private String usersEdit;

  private Game settingsGame;
  private HintBar hint;
  private boolean defaultsOpen;
  /**
   * Gates the onResumeViews calls made after a rebuild, so views are only resumed while the
   * activity is.
   */
  private boolean resumed;

  /**
   * Reset to null by every build(), so a pop only rewrites the line while the current page has
   * one.
   */
  private android.widget.TextView poppedText;

  private View accessCard;
  private View addFab;
  private LinearLayout dockRow;
  private LinearLayout gameBox;
  private Ui.Setting capRow, drsRow, gpuRow, lsfgRow, overlayRow, resRow, sharpRow,
      timeRow, updateRow, upsRow;
  private String keepSelected;
  private String moveId;
  private List<String> moveOrig;
  private File pendingGame;
  private String pendingId;
  private File pendingPackPick;
  private Game relinkFor;
  private View selectedTile;
  private String updateDone;
  private TextView userButton;
  /**
   * A value of -1 means no settings section is open; narrow-screen back and page() both reset to
   * it.
   */
  private int settingsOpen = -1;
  /**
   * Keys are held weakly, so entries go away once their tile views are dropped by a rebuild.
   */
  private final Map<TextView, Float> shaderProgress = new WeakHashMap<>();
  private final Map<TextView, Game> updating = new HashMap<>();
  /**
   * Both handlers post to the main looper, so the tick runnables run on the UI thread and may
   * touch views.
   */
  private final Handler updateUi = new Handler(Looper.getMainLooper());
  private final Runnable updateRun = this::updateTick;
  private final Set<TextView> sampleSeen = new HashSet<>();
  private String sampleSig = "";
  private final Runnable sampleRun = this::sampleTick;
  private final List<TileInfo> workTiles = new ArrayList<>();
  private final Handler workUi = new Handler(Looper.getMainLooper());
  private final Runnable workRun = this::workTick;
  private int layoutNow = 0;

  /**
   * Stored as a tile view's tag. The focus listener selects any view tagged this way, and the X
   * and Y keys skip tiles whose work flag is set.
   */
  static final class TileInfo {
    final String name;
    final android.widget.TextView st;
    final View.OnClickListener open;
    boolean work;
    String workLine;
    String version;
    ProgressRing ring, badge;
    ProgressBar pb;
    TextView sub;
    View ov;
    TextView ot;
    TileInfo(String n, android.widget.TextView s, View.OnClickListener o) {
      name = n;
      st = s;
      open = o;
    }
  }

  /**
   * Restores only the settings flag and the game settings page, found by matching gameDir against
   * freshly loaded games. If no game matches, settingsGame stays null and Home is shown.
   */
  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    if (state != null) settingsPage = state.getBoolean("settings");
    if (state != null && state.getString("game_settings") != null)
      for (Game g : Game.load(this))
        if (g.gameDir.equals(state.getString("game_settings"))) { settingsGame = g; break; }

    // The background is always child 0 of the shell; build() removes only the children above it,
    // and pageScroll() expects the page at index 1.
    FrameLayout shell = new FrameLayout(this);
    bananas = new BananaBackgroundView(this);
    shell.addView(bananas, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    bananas.setOnPop(() -> {
      long total = Prefs.addBananaPopped(this);
      bananas.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK);
      if (poppedText != null) poppedText.setText(poppedLine(total));
    });
    bananas.setLook(Prefs.background(this));
    setContentView(shell);
    // Focus moves tick outside touch mode, and a focused tile becomes the selected one.
    shell.getViewTreeObserver().addOnGlobalFocusChangeListener((oldF, newF) -> {
      if (newF == null) return;
      if (!newF.isInTouchMode()) UiSound.tick(this);
      if (newF.getTag() instanceof TileInfo) selectTile(newF);
      hintUpdate();   // the hint follows whatever is focused
    });
    PadFocus.watch(getWindow());
    build();

    if (state == null) {
      // Runs only on a fresh start, so a recreated activity does not handle its intent again;
      // setIntent makes later getIntent calls return the gated intent.
      setIntent(gated(getIntent()));
      fromIntent(getIntent());
    }

    GpuGl.probe(this, () -> {
      // The probe's callback rebuilds game settings only if that page is still open and the
      // activity is not finishing.
      if (!isFinishing() && settingsGame != null) gameSettingsAgain();
    });
    Updater.onStart(this);
  }

  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    out.putBoolean("settings", settingsPage);
    // The users and Advanced pages are not saved, so after recreation they fall back to their
    // defaults.
    if (settingsGame != null) out.putString("game_settings", settingsGame.gameDir);
  }

  /** Rebuilds the views for the new configuration, keeping the game-settings
      scroll position. */
  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Read before build(), because build() replaces the scroll view.
    int scroll = settingsGame != null ? scrollY() : 0;
    build();
    if (settingsGame != null) scrollTo(scroll);
    if (resumed) {
      onResumeViews();
      if (onHome()) Ondevice.resume(this);
    }
  }

  // ── navigation ──

  private boolean onHome() {
    // advancedOpen is not part of this test, which is why the key handlers check it separately.
    return !settingsPage && !usersPage && settingsGame == null;
  }

  void openAdvanced(String tid, String name) {
    // Other page flags are left alone, so closeAdvanced() returns to whatever page was under
    // Advanced.
    advancedOpen = true;
    advancedTitleId = tid;
    advancedName = name;
    build();
  }

  private void closeAdvanced() {
    advancedOpen = false;
    build();
    if (resumed) onResumeViews();
  }

  void page(boolean isSettings) {
    advancedOpen = false;
    settingsOpen = -1;
    boolean wasUsers = usersPage;
    usersPage = false;
    usersEdit = null;
    // Returns early when users was not open, the requested page is already showing and no game
    // page is open. For example, page(false) on Home changes nothing.
    if (!wasUsers && this.settingsPage == isSettings && settingsGame == null) return;
    this.settingsPage = isSettings;
    settingsGame = null;
    // The on-device work is paused when entering Settings and resumed only when returning Home
    // while resumed.
    if (isSettings) Ondevice.pause(this);
    build();
    if (resumed) {
      onResumeViews();
      if (!isSettings) Ondevice.resume(this);
    }
  }

  private void openUsers() {
    advancedOpen = false;
    settingsPage = false;
    settingsGame = null;
    usersPage = true;
    usersEdit = null;
    Ondevice.pause(this);
    build();
    if (resumed) onResumeViews();
  }

  /** Open a user's editor on the users page. */
  void usersEdit(String uid) {
    usersEdit = uid;
    build();
  }

  /** Back from an editor to the user list. */
  void usersBack() {
    usersEdit = null;
    build();
  }

  void userChanged() {
    styleUserButton();
  }

  void rebuildUsers() {
    build();
  }

  void gameSettings(Game g) {
    advancedOpen = false;
    settingsGame = g;
    settingsPage = false;
    Ondevice.pause(this);
    build();
    if (resumed) onResumeViews();
  }

  /** Rebuilds the game-settings page in place, keeping the scroll position and
      the index of the focused control. */
  private void gameSettingsAgain() {
    if (settingsGame == null) return;
    int scroll = scrollY();
    View current = getCurrentFocus();
    // The position in the focusables list stands in for the view, since the rebuild replaces every
    // view; it relies on the rebuilt page listing controls in the same order.
    int focusIdx = current == null ? -1 : PadFocus.focusables(pageRoot()).indexOf(current);
    build();
    scrollTo(scroll);
    if (focusIdx >= 0 && !pageRoot().isInTouchMode()) {
      int keep = focusIdx;
      // Posted so focus is requested after the rebuilt page has been laid out; it is skipped in
      // touch mode, where no focus is shown.
      pageRoot().post(() -> {
        ArrayList<View> f = PadFocus.focusables(pageRoot());
        if (keep < f.size()) f.get(keep).requestFocus();
      });
    }
  }

  /** The root holding the page: the parent of the banana background when it has one. */
  private View pageRoot() {
    // The parent is the shell FrameLayout, which holds the page and the hint bar.
    return bananas.getParent() instanceof View ? (View) bananas.getParent() : bananas;
  }

  // ── keys and taps ──

  @Override public boolean dispatchKeyEvent(KeyEvent e) {
    int k = e.getKeyCode();
    // B/Back backs out of Settings, Users, game settings and Advanced on key up;
    // on Home it is left to the system.
    if (PadFocus.isBack(k) && (settingsPage || usersPage || settingsGame != null || advancedOpen)) {
      if (e.getAction() == KeyEvent.ACTION_UP) onBackPressed();
      return true;
    }
    // Only the first down of a confirm key plays the sound, so auto-repeat stays silent.
    if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0
        && (k == KeyEvent.KEYCODE_BUTTON_A || k == KeyEvent.KEYCODE_ENTER
            || k == KeyEvent.KEYCODE_DPAD_CENTER)) UiSound.select(this);
    // While a game is being moved on Home, the move keys go to moveKey().
    if (moveId != null && onHome()) {
      if (moveKey(e)) return true;
    }
    // X held (first repeat) long-presses the focused game tile.
    if (k == KeyEvent.KEYCODE_BUTTON_X && onHome() && !advancedOpen) {
      View f = getCurrentFocus();
      if (f != null && f.getTag() instanceof TileInfo && !((TileInfo) f.getTag()).work) {
        // Repeat count 1 is the first auto-repeat, so X acts only after being held; every X event
        // on a non-working tile is consumed either way.
        if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 1)
          f.performLongClick();
        return true;
      }
    }
    // Y long-presses the focused game tile once per press.
    if (k == KeyEvent.KEYCODE_BUTTON_Y && !settingsPage && !usersPage
        && settingsGame == null && !advancedOpen) {
      View f = getCurrentFocus();
      if (f != null && f.getTag() instanceof TileInfo && !((TileInfo) f.getTag()).work) {
        if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0)
          f.performLongClick();
        return true;
      }
    }
    // Tab keys step the game-settings tabs; the key is consumed either way.
    int tab = PadFocus.tabStep(k);
    if (tab != 0 && settingsGame != null) {
      if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0
          && GameSettings.stepTab(settingsGame, tab)) gameSettingsTop();
      return true;
    }
    return super.dispatchKeyEvent(e);
  }

  private float tapX, tapY;
  private long tapAt;

  @Override public boolean dispatchTouchEvent(MotionEvent ev) {
    // A short, unmoved tap on something clickable plays the select sound.
    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        tapX = ev.getRawX();
        tapY = ev.getRawY();
        tapAt = ev.getEventTime();
        break;
      case MotionEvent.ACTION_UP:
        // The variable held is true only for a tap that stayed within touch slop on both axes and
        // lifted before the long-press timeout.
        float slop = ViewConfiguration.get(this).getScaledTouchSlop();
        boolean held = Math.abs(ev.getRawX() - tapX) <= slop
            && Math.abs(ev.getRawY() - tapY) <= slop
            && ev.getEventTime() - tapAt < ViewConfiguration.getLongPressTimeout();
        if (held && clickableAt(getWindow().getDecorView(), ev.getRawX(), ev.getRawY()))
          UiSound.select(this);
        break;
    }
    return super.dispatchTouchEvent(ev);
  }

  /** Whether a visible, enabled view with a click listener lies under a raw screen point. */
  private static boolean clickableAt(View v, float x, float y) {
    int[] loc = new int[2];
    v.getLocationOnScreen(loc);
    if (v.getVisibility() != View.VISIBLE || x < loc[0] || y < loc[1]
        || x >= loc[0] + v.getWidth() || y >= loc[1] + v.getHeight()) return false;
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = g.getChildCount() - 1; i >= 0; i--)
        if (clickableAt(g.getChildAt(i), x, y)) return true;
    }
    return v.hasOnClickListeners() && v.isEnabled();
  }

  /** Rebuilds the game-settings page after a tab change. */
  void gameSettingsTop() {
    // Uses a plain rebuild with no scroll restore, so the new tab opens at the top.
    if (settingsGame != null) build();
  }

  private ScrollView pageScroll() {
    FrameLayout shell = (FrameLayout) bananas.getParent();
    // Null when the page is not a ScrollView at index 1.
    return shell.getChildCount() > 1 && shell.getChildAt(1) instanceof ScrollView
        ? (ScrollView) shell.getChildAt(1) : null;
  }

  /** The visible page's scroll position: the split pane's when there is one,
      else the page scroll view's. */
  private int scrollY() {
    ScrollView sv = splitScroll != null ? splitScroll : pageScroll();
    return sv == null ? 0 : sv.getScrollY();
  }

  private void scrollTo(int y) {
    ScrollView sv = splitScroll != null ? splitScroll : pageScroll();
    // A position of 0 needs no scroll; posting waits until the new page has been laid out.
    if (sv != null && y > 0) sv.post(() -> sv.scrollTo(0, y));
  }

  /** Right-hand pane for the wide layout, with its own scroll view. */
  LinearLayout newPane(LinearLayout row) {
    ScrollView sv = new ScrollView(this);
    sv.setClipToPadding(false);
    sv.setVerticalScrollBarEnabled(false);
    sv.setOverScrollMode(View.OVER_SCROLL_NEVER);
    LinearLayout pane = new LinearLayout(this);
    pane.setOrientation(LinearLayout.VERTICAL);
    pane.setPadding(0, dp(4), dp(4), dp(16));
    sv.addView(pane, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT, 1f);
    lp.setMarginStart(dp(16));
    row.addView(sv, lp);
    // build() resets splitScroll to null first, so only a pane made during the current build
    // counts.
    splitScroll = sv;
    return pane;
  }

  /** The split pane's scroll view; null whenever the page isn't split. */
  private ScrollView splitScroll;

  // The physical back/B key. Takes the topmost open layer first; with nothing to
  // close it is the normal system back.
  @Override public void onBackPressed() {
    // Layers are tried in order: release page, an active move, Advanced, users, a narrow settings
    // section, then Home. Home hands back to the system; every other page goes home.
    if (ReleasePage.back(this)) return;
    // A game being moved is put back where it was.
    if (moveId != null) { endMove(false); return; }
    if (advancedOpen) { closeAdvanced(); return; }
    if (usersPage) {
      // Back from an editor lands on the user list; from the list it goes home.
      if (usersEdit != null) { usersBack(); return; }
      page(false);
      return;
    }
    // On a narrow screen an open settings section backs out to the index.
    if (settingsPage && settingsGame == null && settingsOpen >= 0
        && getResources().getConfiguration().screenWidthDp < 600) {
      settingsOpen = -1;
      build();
      return;
    }
    if (!settingsPage && settingsGame == null) { super.onBackPressed(); return; }
    page(false);
  }

  /** (Re)build the current page. */
  private void build() {
    FrameLayout shell = (FrameLayout) bananas.getParent();
    while (shell.getChildCount() > 1) shell.removeViewAt(1);
    // A move can't outlive the home page.
    if (!onHome()) { moveId = null; moveOrig = null; }
    boolean wide = getResources().getConfiguration().screenWidthDp >= 600;
    boolean splitEverywhere = settingsGame == null && !settingsPage && !usersPage;
    splitScroll = null;
    // Home always uses the 4000-wide page. Other pages use it only on screens at least 600dp wide
    // and when Advanced and users are closed. For example, Settings on a 700dp screen gets the
    // wide page, and on a 400dp screen the 640 column.
    LinearLayout c = (!splitEverywhere && (!wide || advancedOpen || usersPage))
        ? Ui.page(this, shell, 640)
        : Ui.page(this, shell, 4000, false, true);
    poppedText = null;
    // Reloads the game so changes saved since the last build show up.
    if (settingsGame != null)
      for (Game g : Game.load(this))
        if (g.gameDir.equals(settingsGame.gameDir)) { settingsGame = g; break; }

    if (advancedOpen) {
      // Home-only views are cleared so they don't point at removed views.
      gameBox = null; overlayRow = null; accessCard = null;
      AdvancedPage.build(this, c, advancedTitleId, advancedName, this::closeAdvanced);
    } else if (settingsGame != null) {
      gameBox = null; overlayRow = null; accessCard = null;
      GameSettings.build(this, c, settingsGame, this::gameSettingsAgain,
          () -> page(false));
    } else if (usersPage) {
      gameBox = null; overlayRow = null; accessCard = null;
      UsersUi.build(this, c, usersEdit);
    } else if (settingsPage) {
      buildSettings(c);
    } else {
      buildHome(c);
    }

    // The floating hint strip, pinned over the page.
    hint = new HintBar(this);
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    lp.bottomMargin = dp(12);
    shell.addView(hint, lp);
    hintUpdate();

    // Must run after the page is added, because pageScroll() looks for it at index 1.
    bananaTaps(shell);

    noFocusTint(shell);

    // Off Home, outside touch mode, focus the first control when nothing on the
    // page holds focus.
    if ((settingsGame != null || settingsPage || usersPage || advancedOpen)) shell.post(() -> {
      if (!shell.isInTouchMode() && (getCurrentFocus() == null || !shell.hasFocus())) {
        View first = PadFocus.first(PadFocus.focusables(shell));
        if (first != null) first.requestFocus();
      }
    });
  }

  /** Turns off the default focus highlight across a view tree. */
  private static void noFocusTint(View v) {
    v.setDefaultFocusHighlightEnabled(false);
    // Scroll views are not focus targets.
    if (v instanceof android.widget.ScrollView || v instanceof HorizontalScrollView)
      v.setFocusable(false);
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) noFocusTint(((ViewGroup) v).getChildAt(i));
  }

  // ── banana-tap field ──

  /** Pop a banana where empty space in the page scroll view is tapped. */
  private void bananaTaps(FrameLayout shell) {
    ScrollView sv = pageScroll();
    if (sv == null) return;
    sv.setOnTouchListener(popListener(sv));
  }

  /** Touch listener that pops a banana on a short, unmoved tap over empty space. */
  private View.OnTouchListener popListener(ViewGroup root) {
    // The array holds mutable per-listener state for the lambda: down position, and 1 or 0 for
    // whether the tap is still a pop candidate.
    final float slop = android.view.ViewConfiguration.get(this).getScaledTouchSlop();
    // 0=downX 1=downY 2=candidate.
    final float[] s = new float[3];
    return (v, e) -> {
      switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          s[0] = e.getX(); s[1] = e.getY();
          // Whether the tap landed on empty space is decided once, at touch down.
          s[2] = emptyAt(root, e.getX(), e.getY()) ? 1 : 0; break;
        case MotionEvent.ACTION_MOVE:
          // A move beyond slop on either axis cancels the pop, so a scroll never pops.
          if (Math.abs(e.getX() - s[0]) > slop || Math.abs(e.getY() - s[1]) > slop) s[2] = 0;
          break;
        case MotionEvent.ACTION_UP:
          if (s[2] == 1
              && e.getEventTime() - e.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
            // e is in the scroll view's frame; translate into the bananas view's frame.
            int[] a = new int[2], b = new int[2]; v.getLocationInWindow(a); bananas.getLocationInWindow(b);
            // For example, with the scroll view at window (0,100), the background at (0,0) and a
            // tap at (50,20), the pop lands at (50,120).
            bananas.popAt(e.getX() + a[0] - b[0], e.getY() + a[1] - b[1]);
          }
          s[2] = 0; break;
        default:
          // Cancel and other actions clear the candidate.
          s[2] = 0;
      }
      return false;   // never consume — the tap continues to what's on top
    };
  }

  /** True when (sx,sy) — this view's own coordinates — fall on no visible child
      that paints a background there. */
  private static boolean emptyAt(ViewGroup g, float sx, float sy) {
    for (int i = g.getChildCount() - 1; i >= 0; i--) {
      View c = g.getChildAt(i);
      // Adds the parent's scroll offset to get content coordinates. For example, with scrollY 300,
      // a tap at y 50 and a child top of 200, ly is 150.
      float lx = g.getScrollX() + sx - c.getLeft(), ly = g.getScrollY() + sy - c.getTop();
      if (lx < 0 || ly < 0 || lx >= c.getWidth() || ly >= c.getHeight() || c.getVisibility() != View.VISIBLE)
        continue;
      // A child with no background is recursed into if it is a group; a leaf without a background
      // counts as empty.
      if (c.getBackground() != null) return false;          // painted there
      if (c instanceof ViewGroup && !emptyAt((ViewGroup) c, lx, ly)) return false;
    }
    return true;
  }

  private String poppedLine(long n) {
    // Uses the default locale's integer format, so in US English 12345 reads as "12,345".
    return "Bananas Popped: " + NumberFormat.getIntegerInstance().format(n);
  }

  private static String wikiUrl() {
    if (!"https://repo.example/app".isEmpty()) {
      return "https://repo.example/app";
    }
    return "https://git.example/app/wiki";
  }
}
