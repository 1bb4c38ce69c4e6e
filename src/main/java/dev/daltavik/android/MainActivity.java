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
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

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

  /**
   * Distinct powers of two, so the flags can be OR-ed together and tested one by one.
   */
  static final int ST_SOFT = 1, ST_WORKING = 2, ST_HIDDEN = 4;
  /**
   * Page state that build() reads. Home is when settingsPage, usersPage and settingsGame are all
   * off; advancedOpen is checked on top of that and overrides every other page.
   */
  private boolean settingsPage;
  private boolean advancedOpen;
  private String advancedTitleId, advancedName;

  private Game settingsGame;
  private HintBar hint;
  /**
   * Gates the onResumeViews calls made after a rebuild, so views are only resumed while the
   * activity is.
   */
  private boolean resumed;

  /**
   * Reset to null by every build(), so a pop only rewrites the line while the current page has
   * one.
   */
  private TextView poppedText;
  private LinearLayout dockRow;
  private String pendingId;
  private TextView userButton;
  /**
   * A value of -1 means no settings section is open; narrow-screen back and page() both reset to
   * it.
   */
  private int settingsOpen = -1;
  /**
   * Both handlers post to the main looper, so the tick runnables run on the UI thread and may
   * touch views.
   */
  private final Handler updateUi = new Handler(Looper.getMainLooper());
  private final Runnable updateRun = this::updateTick;
  private final Handler workUi = new Handler(Looper.getMainLooper());

  @Override protected void attachBaseContext(android.content.Context base) {
    super.attachBaseContext(base);
    applyOverrideConfiguration(NxApp.night(base));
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
      // Posted so focus is requested after the rebuilt page has been laid out; it is skipped in
      // touch mode, where no focus is shown.
      pageRoot().post(() -> {
        ArrayList<View> f = PadFocus.focusables(pageRoot());
        if (focusIdx < f.size()) f.get(focusIdx).requestFocus();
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
        // The variable tap is true only for a tap that stayed within touch slop on both axes and
        // lifted before the long-press timeout.
        float slop = ViewConfiguration.get(this).getScaledTouchSlop();
        boolean tap = Math.abs(ev.getRawX() - tapX) <= slop
            && Math.abs(ev.getRawY() - tapY) <= slop
            && ev.getEventTime() - tapAt < ViewConfiguration.getLongPressTimeout();
        if (tap && clickableAt(getWindow().getDecorView(), ev.getRawX(), ev.getRawY()))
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
    if (v instanceof ScrollView || v instanceof HorizontalScrollView)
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
    final float slop = ViewConfiguration.get(this).getScaledTouchSlop();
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
    return WIKI_URL;
  }

    /*
    * Builds the two pages of this activity: the home screen and the Settings page. buildHome
    * assembles a top bar with the app badge and a translucent dock, a file-access card, and the game
    * list with a floating add button. Game tiles are driven through selectTile, which centres the
    * chosen tile in its horizontal row and enlarges it, and through overlay, which reads the kind
    * stored by state on a status line to choose between a progress ring and a tinted label.
    * buildSettings builds every setting into a detached column and splits it into sections at each
    * section label. It then shows one section beside a side nav on wide screens, or a drill-down list
    * on narrow ones. Section choices live in settingsGroup and settingsOpen, and each choice calls
    * build() to rebuild the page from scratch.
    */
    /**
     * The tile currently marked selected; selectTile compares against it to skip repeat selections
     * and to clear the previous tile.
     */
    private View selectedTile;
    private Ui.Setting overlayRow;

    private void buildHome(LinearLayout col) {
        // Clears references left over from a previous build, so that selectTile never deselects a
        // tile that is no longer on screen.
        Ondevice.closeSheet();
        overlayRow = null;
        selectedTile = null;
        LinearLayout top = Ui.row(this);
        ImageView app = Ui.badge(this, 36);
        app.setContentDescription(Tx.s(R.string.app_name));
        app.setImportantForAccessibility(ImageView.IMPORTANT_FOR_ACCESSIBILITY_YES);
        top.addView(app);
        // A zero-width spacer with weight 1 takes the free width and pushes the dock to the end of
        // the row.
        top.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1f));
        top.addView(dock(), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(48)));
        col.addView(top, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)));

        accessCard = accessCard();
        Ui.add(col, accessCard, 8);
        Ondevice.attach(this);
        // Runs after Ondevice.attach, so any view that attach adds to col also gets the 12dp gap;
        // children that already carry a top margin keep it.
        fixGap(col, 12);
        gameBox = new LinearLayout(this);
        gameBox.setOrientation(LinearLayout.VERTICAL);
        FrameLayout fill = new FrameLayout(this);
        // Lets the children of this frame draw past its bounds instead of being cut off at its
        // edges.
        fill.setClipChildren(false);
        fill.addView(gameBox, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The add-game button floats over the bottom-end corner of the list.
        addFab = addButton();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(52), dp(52),
                Gravity.BOTTOM | Gravity.END);
        lp.setMarginEnd(dp(4));
        lp.bottomMargin = dp(10);
        fill.addView(addFab, lp);
        // Height 0 with weight 1 gives the list frame all the vertical space left below the top
        // bar and the card.
        col.addView(fill, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        // Runs last, once gameBox and addFab both exist.
        refresh();
    }

    private View dock() {
        dockRow = new LinearLayout(this);
        dockRow.setOrientation(LinearLayout.HORIZONTAL);
        dockRow.setGravity(Gravity.CENTER_VERTICAL);
        // Translucent pill with a soft top highlight and a thin rim.
        GradientDrawable pill = new GradientDrawable();
        // Keeps the RGB of bn_card and replaces its alpha with 0xc8, which is 200 of 255, or about
        // 78% opaque.
        pill.setColor((Ui.col(this, R.color.bn_card) & 0x00ffffff) | 0xc8000000);
        // A radius far larger than half the height gives fully rounded ends at any size.
        pill.setCornerRadius(dp(999));
        // The highlight fades from white at alpha 0x30 at the top to fully transparent at the
        // bottom; it is layered over the pill below, together with its stroke.
        GradientDrawable rim = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x30ffffff, 0x00ffffff});
        rim.setCornerRadius(dp(999));
        rim.setStroke(dp(1), 0x40ffffff);
        dockRow.setBackground(new LayerDrawable(new Drawable[]{pill, rim}));
        dockRow.setPadding(dp(6), dp(4), dp(6), dp(4));

        userButton = Ui.text(this, "", 16, R.color.bn_on_leaf, 800);
        userButton.setGravity(Gravity.CENTER);
        userButton.setIncludeFontPadding(false);
        styleUserButton();
        // Called with select false, so the user button shows only the focus and pressed states.
        userButton.setForeground(ring(999, false));
        userButton.setContentDescription(Tx.s(R.string.common_users));
        userButton.setTooltipText(Tx.s(R.string.common_users));
        userButton.setFocusable(true);
        userButton.setClickable(true);
        userButton.setOnClickListener(view -> openUsers());
        LinearLayout.LayoutParams user = new LinearLayout.LayoutParams(dp(36), dp(36));
        user.leftMargin = user.rightMargin = dp(3);
        dockRow.addView(userButton, user);

        dockRow.addView(dockButton(R.drawable.ic_wiki, Tx.s(R.string.settings_player_wiki),
                false, view -> openLink(wikiUrl())));
        dockRow.addView(dockButton(R.drawable.ic_settings, Tx.s(R.string.home_settings),
                false, view -> page(true)));
        return dockRow;
    }

    private void styleUserButton() {
        // Guard so this can be called before dock() has created the button.
        if (userButton == null) return;
        UsersUi.styleButton(this, userButton);
    }

    private View dockButton(int icon, String label, boolean primary,
            View.OnClickListener action) {
        ImageView b = new ImageView(this);
        // primary switches both the icon and background colours to the banana set; every call in
        // this class passes false.
        b.setImageDrawable(Ui.icon(this, icon,
                primary ? R.color.bn_on_banana : R.color.bn_text));
        b.setPadding(dp(8), dp(8), dp(8), dp(8));
        b.setBackground(Ui.round(
                Ui.col(this, primary ? R.color.bn_banana : R.color.bn_tint), dp(999), 0, 0));
        b.setForeground(ring(999, false));
        b.setContentDescription(label);
        b.setTooltipText(label);
        b.setTag(label);
        b.setFocusable(true);
        b.setClickable(true);
        b.setOnClickListener(action);
        // A 36dp square with 3dp side margins, matching the user button, so all dock chips line
        // up.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(36), dp(36));
        lp.leftMargin = lp.rightMargin = dp(3);
        b.setLayoutParams(lp);
        return b;
    }

    /** Focus/item ring overlay for dock chips and game tiles. */
    Drawable ring(int radius, boolean select) {
        // A StateListDrawable uses the first state that matches, in the order they were added.
        // Focus therefore wins over selected, and the pressed tint shows only when neither
        // applies.
        StateListDrawable states = new StateListDrawable();
        GradientDrawable banana = Ui.round(0, dp(radius),
                Ui.col(this, R.color.bn_banana_deep), Ui.dp(this, 3.5f));
        states.addState(new int[]{android.R.attr.state_focused}, banana);
        // The selected state is added only for tiles, so dock chips never show a ring when
        // selected.
        if (select) states.addState(new int[]{android.R.attr.state_selected}, banana);
        states.addState(new int[]{android.R.attr.state_pressed}, Ui.round(0x22000000, dp(radius), 0, 0));
        return states;
    }

    /** Selects a tile: scrolls it to the centre of its horizontal row and enlarges and raises it,
     *  while the other tiles return to their normal size. */
    private void selectTile(View tile) {
        selectTile(tile, true);
    }

    void selectTile(View tile, boolean bringIntoView) {
        // Scrolling applies only to a tile with TileInfo that sits in a LinearLayout directly
        // inside a HorizontalScrollView.
        if (tile != null && bringIntoView && tile.getParent() instanceof LinearLayout
                && tile.getParent().getParent() instanceof HorizontalScrollView
                && tile.getTag() instanceof TileInfo) {
            HorizontalScrollView bar = (HorizontalScrollView) tile.getParent().getParent();
            // Scroll offset that puts the tile's centre at the bar's centre; for example, left
            // 600, width 200 and bar width 400 give 600 + 100 - 200 = 500. Tiles near the start
            // give a negative value, which is clamped to 0.
            int centered = tile.getLeft() + tile.getWidth() / 2 - bar.getWidth() / 2;
            int target = Math.max(0, centered);
            // A bar width of 0 means the bar has not been laid out yet. Moves of 2dp or less are
            // skipped so that a smooth scroll already in progress is not restarted.
            if (bar.getWidth() > 0 && Math.abs(target - bar.getScrollX()) > dp(2)) {
                bar.smoothScrollTo(target, 0);
            }
        }
        View displayed = selectedTile;
        // The scroll above still runs for a tile that is already selected; only the selection
        // change and the animation are skipped.
        if (tile == displayed) return;
        if (displayed != null) displayed.setSelected(false);
        selectedTile = tile;
        if (selectedTile != null) selectedTile.setSelected(true);

        // When clearing the selection with null, the previous tile's row is used, so its tiles
        // shrink back to normal size.
        ViewGroup parent = (ViewGroup) (tile != null ? tile.getParent() :
                displayed != null ? displayed.getParent() : null);
        if (parent == null || layoutNow != HomeLayout.ROW) return;
        int focused = tile == null ? -1 : parent.indexOfChild(tile);
        float[] scales = {1.20f};
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!(child.getTag() instanceof TileInfo)) continue;
            // With nothing focused, distance 99 sends every tile back to scale 1.
            int distance = focused < 0 ? 99 : Math.abs(i - focused);
            // scales is indexed by distance from the focused tile, so only the focused tile
            // (distance 0) grows to 1.20 and is raised by 10dp; all others return to 1 and 0.
            float scale = distance < scales.length ? scales[distance] : 1f;
            child.animate().scaleX(scale).scaleY(scale)
                    .translationZ(distance < 1 ? dp(10) : 0)
                    .setDuration(140).start();
        }
    }

    private static void state(TextView view, CharSequence text, int colour, int kind) {
        Ui.status(view, text, colour);
        // The kind is stored as the view's tag, where kindOf and overlay read it back.
        view.setTag(kind);
    }

    static int kindOf(TextView view) {
        Object tag = view.getTag();
        // An untagged view, or a tag that is not an Integer, counts as kind 0.
        return tag instanceof Integer ? (Integer) tag : 0;
    }

    /** Mirrors a tile's status line onto its overlay: a progress ring when bits 1 and 2 of the
     *  status kind are both set, otherwise a tinted label with an optional progress bar. Hidden
     *  for an empty line or an error (bit 4). */
    private void overlay(View overlay, TextView label, ProgressBar bar, ProgressRing ring,
                         TextView status) {
        // A tagged overlay is left alone.
        if (overlay.getTag() != null) return;
        // Kind bits: 1 means ok, 2 means busy, 4 means error. For example, 5 hides the overlay, 3
        // shows the ring, and 2 shows the tinted label with the bar.
        int kind = kindOf(status);
        ring.setVisibility(View.GONE);
        // Strips a leading run of the bullet characters and whitespace listed in the pattern, so a
        // line made only of markers counts as empty.
        String line = status.getText().toString()
                .replaceFirst("^[\\u25CF\\u2022\\s]+", "").trim();
        if (line.isEmpty() || (kind & ST_HIDDEN) != 0) {
            overlay.setVisibility(View.GONE);
            return;
        }
        boolean busy = (kind & ST_WORKING) != 0, ok = (kind & ST_SOFT) != 0;
        if (busy && ok) {
            overlay.setVisibility(View.GONE);
            Float progress = shaderProgress.get(status);
            // The last fraction saved for this status view drives the ring; with none saved, -1 is
            // passed.
            ring.set(progress != null ? progress : -1f); // -1: indeterminate
            ring.setContentDescription(line);
            ring.setVisibility(View.VISIBLE);
        } else {
            // An ok line gets the lighter tint (alpha 0x66) and any other line the darker one
            // (alpha 0xB3).
            int tint = ok ? 0x66000000 : 0xB3000000;
            overlay.setBackground(Ui.round(tint, dp(22), 0, 0));
            // For ok lines, drops everything up to and including the first middle dot (U+00B7) and
            // the spaces after it, so "Name · 40%" becomes "40%"; other lines are shown whole.
            label.setText(ok ? line.replaceFirst("^[^\\u00b7]*\\u00b7\\s*", "") : line);
            bar.setVisibility(busy ? View.VISIBLE : View.GONE);
            overlay.setVisibility(View.VISIBLE);
        }
    }

    /** Gives every child below the first a top margin of {@code dp}, unless it already has one. */
    private void fixGap(LinearLayout col, int dp) {
        // Starts at index 1, so the first child never gets a gap; only LinearLayout params are
        // changed, and the gap is converted with dp().
        for (int i = 1; i < col.getChildCount(); i++) {
            ViewGroup.LayoutParams lp = col.getChildAt(i).getLayoutParams();
            if (lp instanceof LinearLayout.LayoutParams && ((LinearLayout.LayoutParams) lp).topMargin == 0)
                ((LinearLayout.LayoutParams) lp).topMargin = dp(dp);
        }
    }

    private View accessCard() {
        LinearLayout card = Ui.card(this);
        card.setBackground(Ui.round(Ui.col(this, R.color.bn_warn_tint), dp(20),
                Ui.col(this, R.color.bn_banana_deep), dp(1)));
        card.addView(Ui.heading(this, Tx.s(R.string.home_allow_file_access)));
        Ui.add(card, Ui.body(this, Tx.s(R.string.home_needed_to_read_a_dump)), 4);
        Ui.add(card, Ui.button(this, Tx.s(R.string.home_allow),
                Ui.Kind.PRIMARY, view -> openAccessSettings()), 14, Ui.wrap());
        return card;
    }

    private void buildSettings(LinearLayout col) {
        // 600dp of screen width is the threshold for the side-nav layout; anything narrower uses
        // narrowSettings.
        boolean tablet = getResources().getConfiguration().screenWidthDp >= 600;
        LinearLayout flat = new LinearLayout(this);
        flat.setOrientation(LinearLayout.VERTICAL);
        // Settings are built into a column that is never attached; its children are later moved
        // into the visible layout.
        buildSettingsInto(flat);
        List<String> keys = new ArrayList<>();
        List<List<View>> groups = new ArrayList<>();
        List<View> top = new ArrayList<>();
        // Starts at index 1, so the first child of flat is neither grouped nor moved. Each section
        // label opens a new group, and children before the first label go to top; for example, [h,
        // x, A, a1, B, b1] gives top [x], keys [A, B] and groups [[A, a1], [B, b1]].
        for (int i = 1; i < flat.getChildCount(); i++) {
            View child = flat.getChildAt(i);
            TextView heading = sectionLabel(child);
            if (heading != null) {
                keys.add(heading.getText().toString());
                groups.add(new ArrayList<>());
            }
            if (groups.isEmpty()) top.add(child);
            else groups.get(groups.size() - 1).add(child);
        }
        // With no sections at all, settings are built a second time directly into col.
        if (groups.isEmpty()) { buildSettingsInto(col); return; }
        if (!tablet) {
            narrowSettings(col, flat, keys, groups, top);
            return;
        }
        // The index is static and survives rebuilds, so it is clamped to the sections that exist
        // now; for example, 5 with three sections becomes 2.
        if (settingsGroup >= groups.size()) settingsGroup = groups.size() - 1;
        if (settingsGroup < 0) settingsGroup = 0;

        LinearLayout split = new LinearLayout(this);
        split.setOrientation(LinearLayout.HORIZONTAL);
        col.addView(split, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout nav = new LinearLayout(this);
        nav.setOrientation(LinearLayout.VERTICAL);
        ScrollView navScroll = new ScrollView(this);
        navScroll.setVerticalScrollBarEnabled(false);
        navScroll.addView(nav);
        split.addView(navScroll, new LinearLayout.LayoutParams(dp(200), LinearLayout.LayoutParams.MATCH_PARENT));

        LinearLayout header = Ui.row(this);
        header.addView(Ui.back(this, view -> page(false)));
        TextView title = Ui.text(this, Tx.s(R.string.home_settings), 20, R.color.bn_text, 800);
        title.setAccessibilityHeading(true);
        title.setPadding(dp(10), 0, 0, 0);
        header.addView(title);
        nav.addView(header);

        for (int i = 0; i < keys.size(); i++) {
            String icon = sectionEmoji(keys.get(i));
            // Only the first character is upper-cased for display, while keys keep their original
            // text for sectionEmoji.
            String label = keys.get(i).substring(0, 1).toUpperCase() + keys.get(i).substring(1);
            boolean selected = i == settingsGroup;
            int section = i;
            TextView item = Ui.navItem(this, icon, label, selected, view -> {
                settingsGroup = section;
                // Rebuilds the whole page so the nav highlight and the pane reflect the new
                // section.
                build();
            });
            item.setMinHeight(dp(38));
            Ui.add(nav, item, i == 0 ? 8 : 0);
        }

        LinearLayout pane = newPane(split);
        // A view can have only one parent, so each child is removed from flat before being added
        // to the pane.
        for (View child : top) { flat.removeView(child); pane.addView(child); }
        // Iterates over a copy of the group list.
        for (View child : new ArrayList<>(groups.get(settingsGroup))) {
            flat.removeView(child);
            pane.addView(child);
        }
    }

    /** Icon for a Settings section title. */
    private static String sectionEmoji(String key) {
        // Matches on the current translated titles, so a key counts only if it equals one of these
        // strings exactly.
        String[][] map = {
                {Tx.s(R.string.settings_updates), "\ud83d\udd04"},
                {Tx.s(R.string.common_appearance), "\ud83c\udf17"},
                {Tx.s(R.string.common_display), "\ud83d\udda5\ufe0f"},
                {Tx.s(R.string.common_controls), "\ud83d\udd79\ufe0f"},
                {Tx.s(R.string.common_defaults_for_all_games), "\ud83c\udf9b\ufe0f"},
                {Tx.s(R.string.common_system), "\u2699\ufe0f"},
                {Tx.s(R.string.common_help), "\ud83d\udedf"},
                {Tx.s(R.string.common_about), "\u2139\ufe0f"}};
        for (String[] entry : map) if (entry[0].equals(key)) return entry[1];
        // Any section without an entry falls back to a plain bullet.
        return "\u2022";
    }

    private void narrowSettings(LinearLayout root, LinearLayout flat, List<String> keys,
                                List<List<View>> groups, List<View> top) {
        // An index left over from a build with more sections falls back to the root list.
        if (settingsOpen >= groups.size()) settingsOpen = -1;
        if (settingsOpen < 0) {
            root.addView(Ui.header(this, Ui.back(this, view -> page(false)),
                    Tx.s(R.string.settings_settings), null));
            for (View child : top) { flat.removeView(child); root.addView(child); }
            LinearLayout card = Ui.add(root, Ui.listCard(this), 10);
            for (int i = 0; i < keys.size(); i++) {
                String label = keys.get(i);
                int section = i;
                TextView item = Ui.navItem(this, sectionEmoji(label),
                        label.substring(0, 1).toUpperCase() + label.substring(1),
                        false, view -> { settingsOpen = section; build(); });
                item.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                        Ui.icon(this, R.drawable.ic_chevron, R.color.bn_text_2), null);
                card.addView(item);
            }
            return;
        }

        String label = keys.get(settingsOpen);
        // Back from a section returns to the root list by rebuilding; back from the root list
        // calls page(false) instead.
        root.addView(Ui.header(this, Ui.back(this, view -> {
            settingsOpen = -1;
            build();
        }), label.substring(0, 1).toUpperCase() + label.substring(1), null));
        for (View child : top) { flat.removeView(child); root.addView(child); }
        // The mobile detail header already identifies the section; its heading marker stays hidden.
        for (View child : new ArrayList<>(groups.get(settingsOpen))) {
            flat.removeView(child);
            // Only views tagged "section" themselves are skipped, since the header above already
            // shows the section's title.
            if (!"section".equals(child.getTag())) root.addView(child);
        }
    }

    /** The section label of {@code view}: the view itself or, for a container, the label found
     *  through its first child. Null for anything that is not a section. */
    private static TextView sectionLabel(View view) {
        // Only the first child is followed at each level, so a label nested deeper than the first
        // child of each container is not found.
        if ("section".equals(view.getTag()) && view instanceof TextView) return (TextView) view;
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0)
            return sectionLabel(((ViewGroup) view).getChildAt(0));
        return null;
    }

    private Ui.Setting languageRow() {
        Ui.Setting row = new Ui.Setting(this, "\ud83c\udf10",
                Tx.s(R.string.settings_language_title), null).chevron(this);
        row.value(Languages.current(this));
        row.view.setOnClickListener(view -> {
            // Entry 0 is the system default and entry i + 1 is LIST[i], so the dialog indices are
            // offset by one from LIST.
            String[] labels = new String[Languages.LIST.length + 1];
            labels[0] = Languages.systemLabel();
            for (int i = 0; i < Languages.LIST.length; i++) labels[i + 1] = Languages.LIST[i].label();
            Languages.Lang current = Languages.picked(this);
            // Stays 0, the system entry, when the picked language is not in LIST, for example when
            // none has been picked.
            int checked = 0;
            for (int i = 0; i < Languages.LIST.length; i++)
                if (Languages.LIST[i] == current) checked = i + 1;
            new PadFocus.Builder(this).setTitle(Tx.s(R.string.settings_language_title))
                    .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                        // The dialog is dismissed before the language is applied; choice 0 applies
                        // null.
                        dialog.dismiss();
                        Languages.apply(this, which == 0 ? null : Languages.LIST[which - 1]);
                    })
                    .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
        });
        return row;
    }

    /*
    * Builds the settings page of the main activity by filling a given container with section titles
    * and cards of setting rows. Each row reads its current value from Prefs or a helper class when it
    * is built, and its dialog or toggle writes the new choice back and updates the row's own label.
    * Several rows are kept in fields, and refreshSettings runs once after the whole page exists.
    * defaultsGroup adds a collapsible card whose open state lives only in this activity instance.
    */
    /**
     * Set to null whenever the settings page is built, so any code that reads it must allow for
     * null.
     */
    private View accessCard;        // all-files access card
    private Ui.Setting capRow;
    /**
     * Whether the card of defaults for all games is expanded. It is not saved in Prefs, so it
     * starts false (collapsed) in each new activity, but it carries over when the page is rebuilt
     * in the same instance.
     */
    private boolean defaultsOpen;
    private Ui.Setting drsRow;
    private Ui.Setting gpuRow;
    private Ui.Setting lsfgRow;
    /**
     * Assigned and added even when the row is hidden, so the field is never null after a build.
     */
    private Ui.Setting resRow;
    private Ui.Setting sharpRow;
    private Ui.Setting timeRow;
    private Ui.Setting updateRow;
    private Ui.Setting upsRow;

    /**
     * Fills content from top to bottom. The order in which the cards are created fixes the order
     * on screen. Rows added later to display, controls, system or defaults land in their own card,
     * whatever order the addView calls come in. Must run on the UI thread, because it creates and
     * attaches views.
     */
    private void buildSettingsInto(LinearLayout content) {
        // Both are reset before the new page is built, so no reference to a view from the previous
        // page is kept.
        accessCard = null;
        gameBox = null;
        content.addView(Ui.header(this, Ui.back(this, v -> page(false)), Tx.s(R.string.settings_settings), null));

        Ui.add(content, Ui.section(this, Tx.s(R.string.settings_updates)), 16);
        LinearLayout updates = settingsCard(content);
        // The assignment inside the expression keeps the row in a field as well as adding its view
        // to the card.
        updates.addView((updateRow = new Ui.Setting(this, "\ud83d\udd04", Tx.s(R.string.common_check_for_updates),
                v -> Updater.checkNow(this)).chevron(this)).view);
        updates.addView(new Ui.Setting(this, "\ud83e\ude79", Tx.s(R.string.settings_small_fix_updates), null)
                .toggle(this, Prefs.hotfixUpdates(this), (button, on) -> Prefs.hotfixUpdates(this, on))
                .value(Tx.s(R.string.settings_small_fix_updates_help)).view);
        updates.addView(new Ui.Setting(this, "\ud83d\udcd6", Tx.s(R.string.settings_player_wiki),
                v -> openLink(wikiUrl())).chevron(this)
                .value(Tx.s(R.string.settings_guides_what_every_setting_does)).view);

        Ui.add(content, Ui.section(this, Tx.s(R.string.common_appearance)), 24);
        LinearLayout appearance = settingsCard(content);
        appearance.addView(languageRow().view);
        // The row takes no click handler here, because its listener is set just below and needs
        // the row itself to already exist.
        Ui.Setting themeRow = new Ui.Setting(this, "\ud83c\udf17", Tx.s(R.string.settings_theme), null).chevron(this);
        themeRow.view.setOnClickListener(v -> new PadFocus.Builder(this).setTitle(Tx.s(R.string.settings_theme))
                .setSingleChoiceItems(Tx.arr(R.array.arr_theme), Prefs.theme(this), (d, which) -> {
            Prefs.theme(this, which);
            d.dismiss();
            // The theme is saved before applyTheme runs, so the newly chosen index is in Prefs
            // when it is applied.
            NxApp.applyTheme(this);
        }).setNegativeButton(Tx.s(R.string.common_cancel), null).show());
        themeRow.value(Tx.arr(R.array.arr_theme)[Prefs.theme(this)]);
        appearance.addView(themeRow.view);
        Ui.Setting backgroundRow = new Ui.Setting(this, "\ud83d\uddbc\ufe0f", Tx.s(R.string.settings_background), null)
                .chevron(this);
        backgroundRow.view.setOnClickListener(v -> new PadFocus.Builder(this)
                .setTitle(Tx.s(R.string.settings_background))
                .setSingleChoiceItems(Tx.arr(R.array.arr_background), Prefs.background(this), (d, which) -> {
            d.dismiss();
            // The third choice lets the user pick an own image; the result comes back with request code REQ_BACKGROUND.
            if (which == 2) {
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), REQ_BACKGROUND);
                return;
            }
            // Every other choice is saved, shown on the background view and written into the row
            // label right away. For example, choosing 1 stores 1 and the label becomes
            // arr_background[1].
            Prefs.background(this, which);
            bananas.setLook(which);
            backgroundRow.value(Tx.arr(R.array.arr_background)[which]);
        }).setNegativeButton(Tx.s(R.string.common_cancel), null).show());
        backgroundRow.value(Tx.arr(R.array.arr_background)[Prefs.background(this)]);
        appearance.addView(backgroundRow.view);
        Ui.Setting homeLayoutRow = new Ui.Setting(this, "\ud83d\uddc2\ufe0f", Tx.s(R.string.settings_home_layout), null)
                .chevron(this);
        homeLayoutRow.view.setOnClickListener(v -> new PadFocus.Builder(this)
                .setTitle(Tx.s(R.string.settings_home_layout))
                .setSingleChoiceItems(Tx.arr(R.array.arr_home_layout), HomeLayout.mode(this), (d, which) -> {
            d.dismiss();
            Prefs.homeLayout(this, which);
            homeLayoutRow.value(Tx.arr(R.array.arr_home_layout)[which]);
        }).setNegativeButton(Tx.s(R.string.common_cancel), null).show());
        homeLayoutRow.value(Tx.arr(R.array.arr_home_layout)[HomeLayout.mode(this)]);
        appearance.addView(homeLayoutRow.view);
        appearance.addView(new Ui.Setting(this, "\ud83d\udd0a", Tx.s(R.string.settings_ui_sounds), null)
                .toggle(this, Prefs.uiSounds(this), (button, on) -> {
            Prefs.uiSounds(this, on);
            // Plays the select sound only when the switch turns on, so the user hears a sample.
            // Turning it off stays silent.
            if (on) {
                UiSound.select(this);
            }
        }).value(Tx.s(R.string.settings_a_tick_when_the_focus)).view);
        Ui.Setting soundRow = new Ui.Setting(this, "\ud83c\udfb5", Tx.s(R.string.settings_my_sound), null).chevron(this);
        soundRow.view.setOnClickListener(v -> {
            // When a custom sound file exists, a two-item menu offers to pick another one (index
            // 0) or go back to the built-in sounds. With no file, the click goes straight to the
            // sound picker.
            if (UiSound.custom(this).isFile()) {
                new PadFocus.Builder(this).setTitle(Tx.s(R.string.settings_my_sound))
                        .setItems(new String[]{Tx.s(R.string.settings_pick_another_sound),
                        Tx.s(R.string.settings_use_the_built_in_sounds)}, (d, which) -> {
                    if (which == 0) {
                        pickSound();
                        return;
                    }
                    UiSound.clearCustom(this);
                    // The "Built-in" label is a plain literal, not a string resource, here and in
                    // the initial value below.
                    soundRow.value("Built-in");
                }).setNegativeButton(Tx.s(R.string.common_cancel), null).show();
                return;
            }
            pickSound();
        });
        soundRow.value(UiSound.custom(this).isFile() ? Tx.s(R.string.settings_your_sound) : "Built-in");
        appearance.addView(soundRow.view);

        // All four cards, and the collapsible defaults card, are created before any of their rows.
        // This keeps the sections in a fixed order even though the rows below are added to them in
        // a mixed order.
        Ui.add(content, Ui.section(this, Tx.s(R.string.common_display)), 24);
        LinearLayout display = settingsCard(content);
        Ui.add(content, Ui.section(this, Tx.s(R.string.common_controls)), 24);
        LinearLayout controls = settingsCard(content);
        Ui.add(content, Ui.section(this, Tx.s(R.string.common_system)), 24);
        LinearLayout system = settingsCard(content);
        LinearLayout defaults = defaultsGroup(content);

        // This row has two actions: tapping it opens overlayItems, and its switch saves the
        // overlay flag and then calls refreshSettings.
        display.addView((overlayRow = new Ui.Setting(this, "\ud83d\udc40", Tx.s(R.string.settings_overlay),
                v -> overlayItems()).toggle(this, Prefs.overlay(this), (button, on) -> {
            Prefs.overlay(this, on);
            refreshSettings();
        })).view);
        Ui.Setting labelRow = new Ui.Setting(this, "\ud83d\udd28", Tx.s(R.string.settings_building_shaders_label), null)
                .chevron(this);
        // The saved label index is used directly as a position in Overlay.labelChoices(), so it
        // must be smaller than that array's length.
        labelRow.value(Overlay.labelChoices()[Prefs.layerLabel(this)])
                .note(Tx.s(R.string.settings_building_shaders_label_note));
        labelRow.view.setOnClickListener(v -> new PadFocus.Builder(this)
                .setTitle(Tx.s(R.string.settings_building_shaders_label))
                .setSingleChoiceItems(Overlay.labelChoices(), Prefs.layerLabel(this), (d, which) -> {
            Prefs.layerLabel(this, which);
            labelRow.value(Overlay.labelChoices()[which]);
            d.dismiss();
        }).setNegativeButton(Tx.s(R.string.common_cancel), null).show());
        display.addView(labelRow.view);
        Ui.Setting touchRow = new Ui.Setting(this, "\ud83c\udfae", Tx.s(R.string.common_on_screen_controls), null)
                .chevron(this);
        touchRow.view.setOnClickListener(v -> new PadFocus.Builder(this)
                .setTitle(Tx.s(R.string.common_on_screen_controls))
                .setSingleChoiceItems(Tx.arr(R.array.arr_touch_mode), TouchControls.mode(this), (d, which) -> {
            TouchControls.mode(this, which);
            touchRow.value(touchLabel(which));
            d.dismiss();
        }).setNegativeButton(Tx.s(R.string.common_cancel), null).show());
        touchRow.value(touchLabel(TouchControls.mode(this)));
        controls.addView(touchRow.view);
        Ui.Setting rotationRow = new Ui.Setting(this, "\ud83d\udd04", Tx.s(R.string.common_screen_rotation), null)
                .chevron(this);
        rotationRow.view.setOnClickListener(v -> new PadFocus.Builder(this)
                .setTitle(Tx.s(R.string.common_screen_rotation))
                .setSingleChoiceItems(Tx.arr(R.array.arr_rotation), Prefs.rotationAuto(this) ? 1 : 0, (d, which) -> {
            Prefs.rotationAuto(this, which == 1);
            rotationRow.value(rotationLabel(which == 1));
            d.dismiss();
        }).setNegativeButton(Tx.s(R.string.common_cancel), null).show());
        rotationRow.value(rotationLabel(Prefs.rotationAuto(this)));
        display.addView(rotationRow.view);
        controls.addView(new Ui.Setting(this, "\ud83d\udd18", Tx.s(R.string.settings_show_hide_button), null)
                .toggle(this, TouchControls.toggleButton(this), (button, on) -> TouchControls.toggleButton(this, on))
                .value(Tx.s(R.string.settings_the_small_button_at_the)).view);
        Ui.Setting padPanelRow = new Ui.Setting(this, "\ud83c\udf9b\ufe0f",
                Tx.s(R.string.settings_controller_in_game_panel), null).chevron(this);
        padPanelRow.view.setOnClickListener(v -> new PadFocus.Builder(this)
                .setTitle(Tx.s(R.string.common_open_the_in_game_panel))
                .setSingleChoiceItems(Tx.arr(R.array.arr_pad_open), Prefs.panelPad(this), (d, which) -> {
            Prefs.panelPad(this, which);
            padPanelRow.value(padPanelLabel(which));
            d.dismiss();
        }).setNegativeButton(Tx.s(R.string.common_cancel), null).show());
        padPanelRow.value(padPanelLabel(Prefs.panelPad(this)));
        controls.addView(padPanelRow.view);
        defaults.addView((resRow = new Ui.Setting(this, "\ud83d\uddbc\ufe0f", Tx.s(R.string.common_resolution),
                v -> gameRes()).chevron(this)).view);
        // The resolution default is hidden when no profile supports a resolution setting. The row
        // still exists in resRow.
        if (!Profile.anyResolution()) {
            resRow.view.setVisibility(View.GONE);
        }
        defaults.addView((capRow = new Ui.Setting(this, "\u23f1\ufe0f", Tx.s(R.string.common_frame_rate_cap),
                v -> fpsCap()).chevron(this)).view);
        controls.addView(new Ui.Setting(this, "\ud83d\udcf3", Tx.s(R.string.common_rumble), null)
                .toggle(this, Prefs.rumble(this), (button, on) -> Prefs.rumbleDefault(this, on))
                .value(Tx.s(R.string.settings_on_the_controller_or_the)).view);
        defaults.addView(new Ui.Setting(this, "\ud83d\ude80", Tx.s(R.string.common_use_fast_cores), null)
                .toggle(this, Prefs.pinThreads(this), (button, on) -> Prefs.pinThreadsDefault(this, on))
                .value(Tx.s(R.string.settings_keeps_the_busiest_threads_off)).view);
        Ui.Setting xboxRow = new Ui.Setting(this, "\ud83c\udd70\ufe0f",
                Tx.s(R.string.settings_xbox_button_label_swap), null).chevron(this);
        xboxRow.view.setOnClickListener(v -> new PadFocus.Builder(this)
                .setTitle(Tx.s(R.string.settings_xbox_button_label_swap))
                .setSingleChoiceItems(Tx.arr(R.array.arr_xbox), Prefs.xboxButtons(this), (d, which) -> {
            Prefs.xboxButtonsDefault(this, which);
            xboxRow.value(Prefs.xboxLabel(which));
            d.dismiss();
        }).setNegativeButton(Tx.s(R.string.common_cancel), null).show());
        xboxRow.value(Prefs.xboxLabel(Prefs.xboxButtons(this)));
        controls.addView(xboxRow.view);
        Ui.Setting mappingRow = new Ui.Setting(this, "\ud83d\udd79\ufe0f", Tx.s(R.string.common_button_mapping), null)
                .chevron(this);
        // The done callback runs PadMapUi.label again with a null profile, so the row shows the
        // default mapping after editing.
        mappingRow.view.setOnClickListener(v -> PadMapUi.forDefault(this,
                () -> mappingRow.value(PadMapUi.label(this, null))));
        mappingRow.value(PadMapUi.label(this, null));
        controls.addView(mappingRow.view);
        defaults.addView((upsRow = new Ui.Setting(this, "\ud83d\udd0d", Tx.s(R.string.common_upscaler),
                v -> pick(Tx.s(R.string.common_upscaler), Tx.arr(R.array.arr_upscaler_modes),
                GameUpscaler.mode(this), which -> GameUpscaler.modeDefault(this, which))).chevron(this)).view);
        defaults.addView((sharpRow = new Ui.Setting(this, "\u2728", Tx.s(R.string.common_fsr_sharpness),
                v -> pick(Tx.s(R.string.common_fsr_sharpness), Tx.arr(R.array.arr_fsr_sharp),
                GameUpscaler.sharpIndex(GameUpscaler.sharp(this)),
                which -> GameUpscaler.sharpDefault(this, GameUpscaler.SHARPS[which]))).chevron(this)).view);
        defaults.addView((drsRow = new Ui.Setting(this, "\ud83d\udcd0", Tx.s(R.string.common_dynamic_resolution),
                v -> DrsSlider.dialog(this, "", Prefs.drs(this), null, true,
                percent -> Prefs.drsDefault(this, percent), this::refreshSettings)).chevron(this)).view);
        display.addView((lsfgRow = new Ui.Setting(this, "\u2728", Tx.s(R.string.settings_frame_generation),
                v -> frameGen()).chevron(this)).view);
        system.addView((gpuRow = new Ui.Setting(this, "\ud83c\udfae", Tx.s(R.string.common_gpu_driver),
                v -> GpuDriver.dialog(this, REQ_GPU)).chevron(this)).view);
        // After a time-of-day change, the page refreshes through refreshSettings rather than
        // through a label set directly.
        system.addView((timeRow = new Ui.Setting(this, "\ud83d\udd52", Tx.s(R.string.common_time_of_day),
                v -> TimeOfDay.dialog(this, this::refreshSettings)).chevron(this)).view);
        Ui.Setting advancedRow = new Ui.Setting(this, "\ud83d\udee0\ufe0f", Tx.s(R.string.settings_advanced), null)
                .chevron(this);
        advancedRow.view.setOnClickListener(v -> AdvancedPage.show(this, null, null,
                () -> advancedRow.value(AdvancedSettings.count(this, null) == 0
                ? Tx.s(R.string.common_search_every_switch_each_starts)
                : Tx.n(R.plurals.common_n_set, AdvancedSettings.count(this, null),
                AdvancedSettings.count(this, null)))));
        advancedRow.value(AdvancedSettings.count(this, null) == 0 ? Tx.s(R.string.common_search_every_switch_each_starts)
                : Tx.n(R.plurals.common_n_set, AdvancedSettings.count(this, null),
                AdvancedSettings.count(this, null)));
        system.addView(advancedRow.view);
        system.addView(new Ui.Setting(this, "\ud83d\udcc1", Tx.s(R.string.common_folders),
                v -> Folders.dialog(this)).value(Tx.s(R.string.common_game_pack_and_save_folders)).chevron(this).view);
        system.addView(new Ui.Setting(this, "\ud83e\uddf9", Tx.s(R.string.settings_storage),
                v -> StorageUi.dialog(this)).value(Tx.s(R.string.settings_remove_leftovers_and_old_files))
                .chevron(this).view);
        system.addView(new Ui.Setting(this, "\ud83d\udd06", Tx.s(R.string.settings_keep_the_screen_on_while), null)
                .toggle(this, Prefs.keepScreenPreparing(this), (button, on) -> Prefs.keepScreenPreparing(this, on))
                .value(Tx.s(R.string.settings_while_home_shows_a_game)).view);

        Ui.add(content, Ui.section(this, Tx.s(R.string.common_help)), 24);
        LinearLayout help = settingsCard(content);
        help.addView(new Ui.Setting(this, "\ud83d\udccb", Tx.s(R.string.common_readiness_check),
                v -> startActivityForResult(new Intent(this, ReadinessActivity.class), REQ_BACKGROUND))
                .value(Tx.s(R.string.settings_can_this_phone_run_your)).chevron(this).view);
        help.addView(new Ui.Setting(this, "\ud83e\uddea", Tx.s(R.string.settings_graphics_self_test),
                v -> startActivity(new Intent(this, SelftestActivity.class)))
                .value(Tx.s(R.string.settings_needs_no_game)).chevron(this).view);
        help.addView(new Ui.Setting(this, "\ud83d\udce8", Tx.s(R.string.common_share_log), v -> shareLog())
                .value(Tx.s(R.string.settings_the_newest_log)).chevron(this).view);
        help.addView(new Ui.Setting(this, "\ud83e\uddf0", Tx.s(R.string.settings_tester_settings), null)
                .toggle(this, Prefs.testerRows(this), (button, on) -> Prefs.testerRows(this, on))
                .says(Tx.s(R.string.settings_showing_the_rows_made_for),
                Tx.s(R.string.settings_hidden_a_game_with_resolution)).view);
        help.addView(new Ui.Setting(this, "\ud83c\udf4c", Tx.s(R.string.settings_demo_games), null)
                .toggle(this, Prefs.demoGames(this), this::onDemoGamesToggled)
                .value(Tx.s(R.string.settings_demo_games_help)).view);
        Ui.Setting adbRow = new Ui.Setting(this, "\ud83d\udee0", Tx.s(R.string.settings_adb_control_debug), null)
                .value(Tx.s(R.string.settings_lets_adb_commands_add_games));
        adbRow.toggle(this, Prefs.adbControl(this), (button, on) -> {
            // Returns early when the switch already matches the saved value. This stops the
            // setChecked calls below from running the confirm logic a second time.
            if (on == Prefs.adbControl(this)) {
                return;
            }
            if (!on) {
                Prefs.adbControl(this, false);
                return;
            }
            // Turning it on needs a confirmation first; the switch stays off until then.
            button.setChecked(false);
            Ui.confirmDanger(this, Tx.s(R.string.settings_turn_adb_control_on),
                    Tx.s(R.string.settings_adb_control_warning), Tx.s(R.string.settings_turn_on), () -> {
                // The pref is saved before the switch is checked. The listener call caused by
                // setChecked(true) then finds on equal to the saved true value and returns,
                // instead of asking for confirmation again.
                Prefs.adbControl(this, true);
                button.setChecked(true);
            });
        });
        help.addView(adbRow.view);

        Ui.add(content, Ui.section(this, Tx.s(R.string.common_about)), 24);
        LinearLayout about = Ui.add(content, Ui.card(this), 8);
        TextView buildChip = Ui.chip(this, Prefs.buildTag(this));
        // The build tag and the games list can be selected, so the user can copy them.
        buildChip.setTextIsSelectable(true);
        about.addView(buildChip, Ui.wrap());
        Ui.add(about, poppedText = Ui.small(this, poppedLine(Prefs.bananasPopped(this))), 10);
        StringBuilder gameLines = new StringBuilder();
        // Each profile adds its own line in the form "\n· name (titleId)". For two games, the text
        // starts with a line break and has two bullet lines. With no profiles, an empty list goes
        // into the about text.
        for (Profile profile : Profile.all()) {
            gameLines.append("\n\u00b7 ").append(profile.name).append(" (").append(profile.titleId).append(")");
        }
        TextView gamesText = Ui.small(this, Tx.s(R.string.settings_about_games, gameLines));
        gamesText.setTextIsSelectable(true);
        Ui.add(about, gamesText, 10);
        // Runs last, once every row field above has been assigned.
        refreshSettings();
    }

    /**
     * Its signature fits a CompoundButton checked-change listener, so it can serve as a method
     * reference. It saves the demo-games flag and then calls refresh.
     */
    private void onDemoGamesToggled(CompoundButton button, boolean on) {
        Prefs.demoGames(this, on);
        refresh();
    }

    // A collapsible header with the settings card that holds the defaults for all games.
    private LinearLayout defaultsGroup(LinearLayout content) {
        // Builds the header row, a help line and the card, and returns the card so the caller can
        // add the default rows to it. The header's clicks flip defaultsOpen, and the update
        // runnable brings the card, the state text, the chevron and the description into line with
        // it.
        LinearLayout header = Ui.row(this);
        header.setMinimumHeight(dp(44));
        header.setBackground(Ui.ripple(this, Ui.round(0, dp(12), 0, 0)));
        header.addView(Ui.section(this, Tx.s(R.string.common_defaults_for_all_games)), Ui.weight());
        // Starts empty. The first update.run call fills it with the show or hide text.
        TextView state = Ui.text(this, "", 13.0F, R.color.bn_accent, 700);
        state.setPadding(dp(8), 0, dp(4), 0);
        header.addView(state);
        ImageView chevron = new ImageView(this);
        chevron.setImageDrawable(Ui.icon(this, R.drawable.ic_chevron, R.color.bn_accent));
        // The chevron is skipped by accessibility services, because the header carries its own
        // content description that says whether the card is open.
        chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(chevron, new LinearLayout.LayoutParams(dp(20), dp(20)));
        // Clickable and focusable, so the header can be reached by touch and by focus navigation.
        header.setClickable(true);
        header.setFocusable(true);
        Ui.add(content, header, 24);
        TextView help = Ui.small(this, Tx.s(R.string.settings_each_game_s_page_can));
        help.setPadding(dp(4), 0, dp(4), 0);
        Ui.add(content, help, 4);
        LinearLayout card = settingsCard(content);
        Runnable update = () -> {
            card.setVisibility(defaultsOpen ? View.VISIBLE : View.GONE);
            state.setText(defaultsOpen ? Tx.s(R.string.common_hide) : Tx.s(R.string.settings_show));
            // The chevron points one way when closed and is turned 180 degrees when open: 90
            // degrees while collapsed and -90 degrees while expanded.
            chevron.setRotation(defaultsOpen ? -90.0F : 90.0F);
            header.setContentDescription(defaultsOpen ? Tx.s(R.string.home_hide_defaults_for_all_games)
                    : Tx.s(R.string.home_show_defaults_for_all_games));
        };
        header.setOnClickListener(v -> {
            defaultsOpen = !defaultsOpen;
            update.run();
        });
        // Runs once right away, so a rebuilt page shows the card open or closed to match the
        // current defaultsOpen, not just the layout's default.
        update.run();
        return card;
    }

    /*
    * Home-screen activity that keeps the loaded game list, rebuilds its cards on refresh, and routes
    * launcher intents (frontend handoff, add game, or game plus pack with an optional save folder and
    * launch) after a gate strips command extras. While the activity is resumed, two self-rescheduling
    * 2-second polls on the main-thread handler watch library sampling and per-card update jobs, and
    * either one can end in a full refresh. The refresh works from shared state: keepSelected is a
    * one-shot focus target, and the updating map links card labels to their games. A move flow uses
    * moveId and moveOrig to let taps and keys reorder the games, saving each step to prefs and
    * restoring the snapshot on cancel.
    */
    // ---- Games snapshot and refresh state ----
    private final List<Game> games = new ArrayList<>();
    /**
     * Set as soon as the background list merge starts, so Game.collapse runs at most once per
     * activity instance.
     */
    private boolean merged;
    /**
     * orderId of the game whose card the next refresh focuses and highlights; refresh clears it
     * after that one use.
     */
    private String keepSelected;
    /**
     * Cleared at the start of each non-empty refresh before prep or game tiles are added back
     * through workTile.
     */
    private final List<TileInfo> workTiles = new ArrayList<>();
    /**
     * Layout mode read by refresh and moveKey: in 0 the card itself is the tile and left/right
     * follow the layout direction; in 1 up/down step by the column count; in 2 up/down step by one
     * place.
     */
    private int layoutNow = HomeLayout.ROW;

    // ---- Home views ----
    private LinearLayout gameBox;
    private View addFab;            // add-game button
    private BananaBackgroundView bananas;
    /**
     * Display order as it was when the move started, written back if the move is cancelled.
     */
    private List<String> moveOrig;
    /**
     * Labels that showed sampling on an earlier tick; removing one on a tick with no job is how
     * the end of sampling is detected.
     */
    private final Set<TextView> sampleSeen = new HashSet<>();
    /**
     * Sampling signature captured at the last refresh; sampleTick refreshes when the current
     * signature differs from it.
     */
    private String sampleSig = "";
    /**
     * Comparing path plus modification time means the same finished job triggers only one refresh
     * rather than one on every tick.
     */
    private String updateDone;          // last finished job seen, as "path:mtime"

    // ---- Settings page rows ----

    /** Adds a list card to the settings page with a gap of 8. */
    private LinearLayout settingsCard(LinearLayout page) {
        return Ui.add(page, Ui.listCard(this), 8);
    }

    private void refreshSettings() {
        if (overlayRow == null) return; // settings rows not built
        // The app-only suffix is appended only when Updater reports no update available.
        updateRow.value(Tx.s(R.string.settings_banana_native_version, Updater.version(this))
                + (Updater.available(this) ? "" : Tx.s(R.string.home_release_app_only)));
        boolean on = Prefs.overlay(this);
        // The toggle is only set when its state differs from the saved overlay pref.
        if (overlayRow.toggle.isChecked() != on) overlayRow.toggle.setChecked(on);
        int selected = 0;
        // Counts the overlay items switched on, shown for example as 3 of Overlay.ITEMS.length
        // when three prefs are set.
        for (String[] item : Overlay.ITEMS) if (Prefs.overlayItem(this, item[0])) selected++;
        overlayRow.value(on ? Tx.s(R.string.home_on_n_of_m_items, selected, Overlay.ITEMS.length)
                : Tx.s(R.string.game_off));
        resRow.value(resLabel());
        capRow.value(capLabel(Prefs.fpsCap(this)));
        upsRow.value(Tx.arr(R.array.arr_upscaler_modes)[GameUpscaler.mode(this)]);
        sharpRow.value(GameUpscaler.sharpName(GameUpscaler.sharp(this)));
        // The sharpness row only shows while the upscaler mode is FSR.
        sharpRow.view.setVisibility(GameUpscaler.mode(this) == GameUpscaler.FSR ? View.VISIBLE : View.GONE);
        drsRow.value(Prefs.DRS_NAMES[Prefs.drs(this)]);
        lsfgRow.value(Lsfg.on(this)
                ? Tx.s(R.string.home_on_multiplier, Lsfg.multiplier(this))
                        + (Lsfg.find(this) == null ? Tx.s(R.string.home_lossless_dll_missing) : "")
                : Tx.s(R.string.game_off));
        GpuDriver.Info gpu = GpuDriver.selected(this);
        gpuRow.value(gpu == null ? Tx.s(R.string.common_system) : gpu.label());
        timeRow.value(TimeOfDay.label(this));
    }

    /**
     * Re-read every setting row's summary from saved prefs whenever the activity
     * regains focus, so a value changed while a dialog was open shows on return.
     */
    @Override public void onWindowFocusChanged(boolean gained) {
        super.onWindowFocusChanged(gained);
        if (gained) refreshSettings();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        fromIntent(intent);
    }

    private void fromIntent(Intent intent) {
        // Gating runs first so that stripped command extras never reach any of the handlers below.
        intent = gated(intent);
        // Head back home so a new game or dump shows instead of completing behind
        // the settings page.
        if ((settingsPage || settingsGame != null)
                && (intent.hasExtra("game") || intent.hasExtra("add_game")
                || intent.hasExtra("ondevice_dump") || intent.hasExtra("ondevice_pause"))) {
            page(false);
        }
        // These three handlers see every intent before the game extras are examined, whichever
        // branch follows.
        Ondevice.fromIntent(this, intent);
        GpuDriver.fromIntent(this, intent);
        PackUi.fromIntent(this, intent);
        String frontend = intent.getStringExtra("frontend_game");
        // A frontend game takes precedence over add_game and game, and the method ends after
        // handling it.
        if (frontend != null) { fromFrontend(new File(frontend)); return; }
        String add = intent.getStringExtra("add_game");
        if (add != null) {
            // When needAccess returns true, the add is dropped here.
            if (needAccess(new File(add))) return;
            gamePicked(new File(add));
            return;
        }
        String from = intent.getStringExtra("game");
        if (from == null) return;
        File in = new File(from);
        String id;
        // The playable id decides the pack lookup; a read failure shows its message and stops.
        try { id = Pack.playableIdOf(in); } catch (IOException e) { error(e.getMessage()); return; }
        String p = intent.getStringExtra("pack");
        // An explicit pack extra wins; otherwise Folders looks for a pack next to the game by its
        // id.
        File pack = p != null ? new File(p) : Folders.packFor(this, in, id);
        if (pack == null) { error(Tx.s(R.string.err_no_pack_found_next_to, id, from)); return; }
        if (addWithPack(in, id, pack)) {
            // Optionally bind a save folder to this game, and optionally launch it.
            String save = intent.getStringExtra("save");
            // The save folder is stored under the pref key "save_" followed by the game id.
            if (save != null) Prefs.folder(this, "save_" + id, new File(save).getPath());
            if (intent.getBooleanExtra("run", false))
                for (Game g : games) if (GameList.samePath(g.gameDir, in.getPath())) {
                    launch(g);
                    break;
                }
        }
    }

    /**
     * Automation gate (Settings › Help › ADB control): with the switch off, the
     * command extras of a launcher intent are stripped and a Toast tells the user
     * that the command was ignored.
     */
    private Intent gated(Intent intent) {
        // A null intent, ADB control switched on, or one of this app's own game shortcuts passes
        // through unchanged.
        if (intent == null || Prefs.adbControl(this) || Shortcuts.trusted(this, intent)) return intent;
        // Names of the command extras present on this intent; with none present, nothing is
        // stripped.
        List<String> asked = AdbControl.asked(intent::hasExtra);
        if (asked.isEmpty()) return intent;
        Log.w("daltavik", "launcher intent from " + getReferrer() + " with "
                + asked + " ignored: ADB control is off (Settings › Help › ADB control)");
        Toast.makeText(this, Tx.s(R.string.home_a_command_from_another_app), Toast.LENGTH_LONG).show();
        // Extras are removed from a copy, so the caller's intent keeps its extras.
        Intent sanitized = new Intent(intent);
        for (String e : asked) sanitized.removeExtra(e);
        return sanitized;
    }

    /** Frontend handoff: land on Home, reload the list, and either play the known
     *  game on the spot or hand it to the add-game flow. */
    private void fromFrontend(File root) {
        // Refreshing before the loop makes the match run against the list as currently saved.
        if (!onHome()) page(false);
        refresh();
        if (needAccess(root)) return;
        for (Game g : games) if (GameList.samePath(g.gameDir, root.getPath())) {
            launch(g);
            return;
        }
        gamePicked(root);
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // Cheap re-read that only rebuilds the list when its size changed.
        if (gameBox != null && Game.load(this).size() != games.size()) refresh();
        onResumeViews();
        Ondevice.resume(this);
        Updater.resume(this);
        ExitWatch.resume(this);
        // Both ticks are started here; each reposts itself while its condition holds.
        sampleTick();
        updateTick();
    }

    private void onResumeViews() {
        if (accessCard != null)
            accessCard.setVisibility(!Environment.isExternalStorageManager()
                    && listNeedsAccess() ? View.VISIBLE : View.GONE);
        bananas.setRunning(true);
        refreshSettings();
        workTick();
    }

    @Override protected void onPause() {
        resumed = false;
        UsersUi.commitName(this);
        bananas.setRunning(false);
        Ondevice.pause(this);
        ExitWatch.pause();
        updateUi.removeCallbacks(updateRun); // stop the 2s update poll while away
        super.onPause();
    }

    /**
     * Library sampling sync on home: polls every 2 s while anything is still sampling,
     * and does a full refresh once the sampling signature changes.
     */
    private void sampleTick() {
        // Removing any pending post first means repeated calls never stack duplicate timers.
        updateUi.removeCallbacks(sampleRun);
        if (!resumed) return;
        // A changed signature hands over to refresh, which captures the new signature and reposts
        // this tick if sampling continues.
        if (!Ondevice.sampleSignature().equals(sampleSig)) { refresh(); return; }
        if (Ondevice.sampleAny()) updateUi.postDelayed(sampleRun, 2000);
    }

    /**
     * Card state line per game, polled every 2 s while Home is in the foreground:
     * sampling progress, the idle/waiting text, shader or game-code update progress
     * (running or paused); a newly finished job triggers one full refresh. The
     * progress ratio is only kept while the job reports a total.
     */
    private void updateTick() {
        // As in sampleTick, this clears any pending post so only one timer runs.
        updateUi.removeCallbacks(updateRun);
        if (!resumed || updating.isEmpty()) return;
        boolean finished = false;
        for (Map.Entry<TextView, Game> e : updating.entrySet()) {
            if (e.getKey().getParent() == null) continue; // card left the screen
            Game g = e.getValue();
            // Progress is dropped first, so a card whose branch sets no ratio this tick shows no
            // bar.
            shaderProgress.remove(e.getKey());
            Job j = Ondevice.cardJob(this, g);
            if (j == null && Ondevice.sampling(new File(g.packDir))) {
                // sampling is running — its own progress text, not a bare label
                Ondevice.SampleView sv = Ondevice.sampleView(new File(g.packDir));
                state(e.getKey(), sv != null ? sv.text : PrepareText.CHECKING_SHADERS(), R.color.bn_leaf, ST_SOFT | ST_WORKING);
                // sv.bar is in thousandths: 500 becomes a ratio of 0.5.
                if (sv != null && sv.bar > 0) shaderProgress.put(e.getKey(), sv.bar / 1000f);
                sampleSeen.add(e.getKey());
                continue;
            } else if (j == null && sampleSeen.remove(e.getKey())) {
                // sampling just finished: toast once and refresh
                if (Pack.libraryOf(new File(g.packDir)) != null)
                    Toast.makeText(this, PrepareText.SHADERS_UP_TO_DATE(), Toast.LENGTH_SHORT).show();
                finished = true;
                continue;
            }
            if (j == null) { // no job for this card right now
                // Idle text: "waits" while Ondevice is busy, "ready update" when deltaShaders is
                // negative, otherwise "starting".
                String idle = Ondevice.busy(this)
                        ? Tx.s(R.string.home_ready_shader_update_waits)
                        : Ondevice.deltaShaders(new File(g.packDir), g.titleId) < 0
                                ? Tx.s(R.string.home_ready_update)
                                : Tx.s(R.string.home_ready_shader_update_starting);
                state(e.getKey(), idle, R.color.bn_leaf, ST_SOFT);
                continue;
            }
            String st = j.state();
            long total = j.shadersTotal();
            // Example: 120 of 480 shaders done gives a ratio of 0.25.
            if (total > 0)
                shaderProgress.put(e.getKey(), (float) j.shadersDone() / total);
            else
                shaderProgress.remove(e.getKey()); // no number to show yet → no bar
            if (!st.equals("done")) {
                // The last state argument is 3 while the job is running and 1 otherwise, here and
                // in the shader branch below.
                if (j.currentStep().equals("rewrite"))
                    // no shader counts — the step is one native rewrite
                    state(e.getKey(), st.equals("running")
                            ? Tx.s(R.string.home_ready_updating_game_code)
                            : Tx.s(R.string.home_ready_game_code_update_paused),
                        R.color.bn_leaf, st.equals("running") ? ST_SOFT | ST_WORKING : ST_SOFT);
                else
                    state(e.getKey(), ShaderLibs.updatingText(Locale.getDefault(),
                            j.shadersDone(), j.shadersTotal(), Job.etaText(j.shadersEta()),
                            !st.equals("running")), R.color.bn_leaf,
                            st.equals("running") ? ST_SOFT | ST_WORKING : ST_SOFT);
                continue;
            }
            // finished since last tick — handle once per finished job
            String key = j.file.getPath() + ":" + j.file.lastModified();
            if (key.equals(updateDone)) continue;
            updateDone = key;
            finished = true;
        }
        // A finish ends this round with a refresh instead of another 2-second post.
        if (finished) refresh();
        else updateUi.postDelayed(updateRun, 2000);
    }

    /** Opens the document picker for an audio file. */
    private void pickSound() {
        // The result comes back under request code REQ_SOUND.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*"), REQ_SOUND);
    }

    /**
     * Converts dp to pixels with rounding, e.g. 10 dp at density 2.75 gives 27.5, which rounds to
     * 28.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    // =========================================================== HOME SCREEN
    void refresh() {
        updating.clear(); // rebuilt by the card builders below
        sampleSig = Ondevice.sampleSignature();
        updateUi.removeCallbacks(sampleRun);
        // The sampling poll is restarted from here, with a delay, only while some library is still
        // sampling.
        if (Ondevice.sampleAny()) updateUi.postDelayed(sampleRun, 2000);
        games.clear();
        games.addAll(Game.load(this));
        // Without the home views only the game data is reloaded.
        if (gameBox == null) return;
        if (Prefs.demoGames(this)) { refreshDemo(); return; }
        // Background merge of the list, once per launch; refresh again if it changed anything.
        if (!merged && games.size() > 1) {
            merged = true;
            new Thread(() -> {
                if (Game.collapse(this))
                    runOnUiThread(() -> { if (!isFinishing()) refresh(); });
            }, "nx-list-merge").start();
        }
        gameBox.removeAllViews();
        selectedTile = null; // refresh rebuilds the cards — drop the old highlight
        if (addFab != null) addFab.setVisibility(View.VISIBLE);
        // The empty hint only shows when no on-device work is being displayed either.
        if (games.isEmpty() && !Ondevice.showing()) {
            gameBox.addView(emptyHint(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            noFocusTint(gameBox);
            // an empty list focuses the add button for keys and gamepads; deferred
            // so the views are attached when focus lands
            if (addFab != null) addFab.post(() -> {
                if (addFab.isAttachedToWindow()
                        && (!addFab.isInTouchMode() || PadFocus.hasGamepad())
                        && getCurrentFocus() == null) addFab.requestFocus();
            });
            hintUpdate();
            return;
        }
        workTiles.clear();
        ViewGroup box = homeBox();
        // a prepare tile of its own when no listed game shows the running work
        boolean banner = Ondevice.showing();
        boolean shownByGame = false;
        // shownByGame becomes true if any listed game already shows the running work, in which case no
        // separate prep tile is added.
        if (banner) for (Game g : games) shownByGame |= Ondevice.shows(g);
        if (banner && !shownByGame) {
            View prep = prepTile();
            addTile(box, prep);
            workTile(prep);
        }
        View keep = null;
        for (Game g : shownGames()) {
            View card = gameCard(g);
            addTile(box, card);
            if (banner && Ondevice.shows(g)) workTile(card);
            // In layout 0 the card itself is kept; in other layouts it is the card's parent.
            if (g.orderId().equals(keepSelected)) keep = layoutNow == HomeLayout.ROW ? card : (View) card.getParent();
        }
        startSelection(box);
        if (keep != null) {
            // Focus is only requested outside touch mode; the highlight is applied in both modes.
            if (!keep.isInTouchMode()) keep.requestFocus();
            selectTile(keep, false);
            final View kept = keep;
            // The selection is applied again after 250 ms, and only if the tile is still attached.
            gameBox.postDelayed(() -> {
                if (kept.isAttachedToWindow()) selectTile(kept, true);
            }, 250);
        }
        // Cleared here so that a later refresh does not reselect the same game.
        keepSelected = null;
        if (moveId != null && keep != null) {
            // the tile being moved is shown lifted and scaled
            keep.setTranslationY(-dp(10));
            keep.setScaleX(1.06f);
            keep.setScaleY(1.06f);
            keep.setTranslationZ(dp(12));
        }
        hintUpdate();
    }

    /** The display order — the single definition every list renders and steps. */
    private List<Game> shownGames() {
        return GameOrder.sort(games, Prefs.gameOrder(this), Game::orderId);
    }

    private void optionsMenu(Game g) {
        if (moveId != null) return; // the move flow
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        // Moving is only offered when at least two games are shown.
        if (shownGames().size() > 1) {
            labels.add(Tx.s(R.string.home_move_game));
            actions.add(() -> startMove(g));
        }
        labels.add(Tx.s(R.string.game_cover_set));
        actions.add(() -> CoverUi.start(this, g));
        if (CoverUi.has(this, g)) {
            labels.add(Tx.s(R.string.game_cover_reset));
            actions.add(() -> CoverUi.reset(this, g));
        }
        labels.add(Tx.s(R.string.home_delete_game_menu));
        actions.add(() -> GameDelete.ask(this, g));
        new PadFocus.Builder(this)
                .setTitle(g.name)
                .setItems(labels.toArray(new String[0]), (d, i) -> actions.get(i).run())
                .show();
    }

    /** Enter the move flow for this game, remembering the original order. */
    private void startMove(Game g) {
        moveId = g.orderId();
        moveOrig = new ArrayList<>();
        // The order is snapshotted before anything changes, so endMove(false) can restore it.
        for (Game o : shownGames()) moveOrig.add(o.orderId());
        // Keeping the moved game selected makes refresh lift and focus its tile.
        keepSelected = moveId;
        refresh();
        hintUpdate();
    }

    /** Steps the moved game by this many places in the display order and saves it. */
    private void stepMove(int delta) {
        List<String> ids = new ArrayList<>();
        for (Game g : shownGames()) ids.add(g.orderId());
        List<String> next = GameOrder.move(ids, moveId, delta);
        // When the move leaves the order unchanged, nothing is saved or refreshed.
        if (next.equals(ids)) return;
        Prefs.gameOrder(this, GameOrder.copy(next));
        keepSelected = moveId;
        refresh();
    }

    /** Ends the move flow; without saveOrder the original order is restored. */
    private void endMove(boolean saveOrder) {
        // Guards against a second end, such as a BACK key up arriving after A has already dropped
        // the game.
        if (moveId == null) return;
        if (!saveOrder) Prefs.gameOrder(this, GameOrder.copy(moveOrig));
        keepSelected = moveId;
        moveId = null;
        moveOrig = null;
        refresh();
        hintUpdate();
    }

    /** Tap during a move: the moved card drops it, another card moves it to that place. */
    private void tapMove(Game g) {
        if (g.orderId().equals(moveId)) {
            endMove(true);
            return;
        }
        List<Game> order = shownGames();
        int from = -1, to = -1;
        for (int i = 0; i < order.size(); i++) {
            if (order.get(i).orderId().equals(moveId)) from = i;
            if (order.get(i).orderId().equals(g.orderId())) to = i;
        }
        // Example: the moved game at index 1 and a tap on index 4 gives stepMove(3), which lands
        // it in the tapped place.
        if (from >= 0 && to >= 0) stepMove(to - from);
    }

    /** D-pad steps, A/Enter drops, BACK cancels. Other keys are passed through. */
    private boolean moveKey(KeyEvent event) {
        int code = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        // Back is consumed on both down and up, but cancelling only happens on the key up.
        if (PadFocus.isBack(code) || code == KeyEvent.KEYCODE_BACK) {
            if (!down) endMove(false); // cancel on key up
            return true;
        }
        if (code == KeyEvent.KEYCODE_BUTTON_A || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_DPAD_CENTER) {
            // Held A or Enter repeats are consumed without dropping again.
            if (down && event.getRepeatCount() == 0) endMove(true);
            return true;
        }
        // Left and right are mirrored only in layout 0 when the layout direction is right-to-left.
        boolean rtl = layoutNow == HomeLayout.ROW && getResources().getConfiguration().getLayoutDirection()
                == android.util.LayoutDirection.RTL;
        // In the grid, up and down move a whole row: with 4 columns, up from index 6 gives a step
        // of -4, landing on index 2.
        int cols = layoutNow == HomeLayout.GRID ? HomeLayout.columns(gameBox) : 1;
        int step;
        if (code == KeyEvent.KEYCODE_DPAD_LEFT)
            step = rtl ? +1 : -1;
        else if (code == KeyEvent.KEYCODE_DPAD_RIGHT)
            step = rtl ? -1 : +1;
        else if (code == KeyEvent.KEYCODE_DPAD_UP)
            step = layoutNow == HomeLayout.GRID ? -cols : layoutNow == HomeLayout.LIST ? -1 : 0;
        else if (code == KeyEvent.KEYCODE_DPAD_DOWN)
            step = layoutNow == HomeLayout.GRID ? cols : layoutNow == HomeLayout.LIST ? +1 : 0;
        else return false;
        // Key up events and steps of zero, such as up/down in layout 0, are still consumed but
        // move nothing.
        if (down && step != 0) stepMove(step);
        return true;
    }

    /*
    * Builds the home screen of game tiles and keeps its hint bar and live job tiles current. Each
    * tile is a FrameLayout tagged with a TileInfo holding its overlay views; selection, snapping,
    * resizing and the work ticker all find tiles by that tag. A tile is built by artTile, added by
    * addTile into the container from homeBox (which sets layoutNow first), and optionally turned into
    * a work tile that workTick refreshes every 700 ms while the activity is resumed. A non-null
    * moveId puts the screen in move mode, which changes both tile taps and hints.
    */
  /**
   * Non-null only while a game is being moved; tile clicks and hints both check it first.
   */
  private String moveId;
  /**
   * Weak keys let entries for status views from a discarded layout drop out without explicit
   * removal.
   */
  private final Map<TextView, Float> shaderProgress = new WeakHashMap<>();
  /**
   * A single Runnable instance so removeCallbacks can cancel the pending tick.
   */
  private final Runnable workRun = this::workTick;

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
    status.setTag(ST_HIDDEN);
    LinearLayout bottom = new LinearLayout(this);
    View.OnClickListener open = v -> Ondevice.sheet(this);
    // The empty bottom box stays hidden, because artTile sets it GONE.
    FrameLayout tile = artTile(Ondevice.jobName(), status, bottom, open);
    // artTile adds the art TextView first, so child 0 is always that view.
    TextView art = (TextView) tile.getChildAt(0);
    /* Show the job's icon once its metadata has loaded. */
    File dump = Ondevice.jobDump();
    // The icon appears only if a dump file exists, and only after the callback delivers its
    // metadata.
    if (dump != null) GameMeta.load(dump, m -> {
      if (m.icon != null) Ui.tileIcon(art, m.icon);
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
      ti.ring.look(state == 3 ? Ui.col(this, R.color.bn_danger) : state == 2 ? Color.WHITE : ti.ring.baseColor(), state == 3 ? "!" : state == 2 ? "II" : null);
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
    scroll.addView(row, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
    /* Phone portrait: a fixed-height, vertically centered row. Elsewhere it
       keeps the remaining space. */
    if (phone) {
      // Precondition: gameBox must already exist, as the scroll is added to it here.
      gameBox.setGravity(Gravity.CENTER_VERTICAL);
      /* Leave room below the row. */
      gameBox.setPadding(0, 0, 0, dp(64));
      // The scroll height is 1.3 times the tile, leaving room for shadows and the caption.
      int h = Math.round(tile * 1.3f);
      gameBox.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h));
      /* After scrolling stops, select the tile nearest the center and snap
         it into the middle. */
      Runnable settle = () -> {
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
        scroll.removeCallbacks(settle);
        // Debounce: each scroll change pushes settle back, so it runs 140 ms after the last one.
        scroll.postDelayed(settle, 140);
      });
    } else gameBox.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    /* Resize the tiles and the side padding whenever the row is laid out. */
    scroll.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or_, ob) -> {
      // Off phones a tile is 68% of the scroll height, capped at 180dp; a 300 px tall scroll gives
      // 204 px before the cap.
      int ts = phone ? tile : Math.min(dp(180), Math.round((b - t) * 0.68f));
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
    if (mode == HomeLayout.ROW) return tileRow();
    ViewGroup box = HomeLayout.container(this, gameBox, mode);
    // Like the row's scroller, the grid's or list's scroll view pops a banana on empty space.
    ViewGroup scroll = (ViewGroup) box.getParent();
    scroll.setOnTouchListener(popListener(scroll));
    return box;
  }

  private void addTile(ViewGroup box, View tile) {
    if (layoutNow != HomeLayout.ROW) {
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

  /* Square game tile: art, a hidden status box, a work overlay drawn over
     the tile, and a corner badge. */
  private FrameLayout artTile(String name, TextView status, LinearLayout box, View.OnClickListener open) {
    // Child order is relied on elsewhere: art must stay at index 0, since prepTile, gameCard and
    // refreshDemo cast child 0 to TextView.
    FrameLayout tile = new FrameLayout(this);
    TextView art = Ui.tile(this, name, 64);
    art.setTextSize(48f);
    tile.addView(art, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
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
    percent.setTextColor(Color.WHITE);
    percent.setGravity(Gravity.CENTER);
    percent.setPadding(dp(10), 0, dp(10), 0);
    overlay.addView(percent);
    ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    bar.setIndeterminate(true);
    bar.setIndeterminateTintList(ColorStateList.valueOf(Ui.col(this, R.color.bn_banana)));
    LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(4));
    barLp.setMargins(dp(14), dp(8), dp(14), 0);
    overlay.addView(bar, barLp);
    tile.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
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
    status.setTag(ST_HIDDEN);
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
      status.setTag(row[1].contains("ing shaders") ? ST_SOFT | ST_WORKING : row[1].startsWith("Ready") && !row[1].contains("update") ? ST_HIDDEN : row[1].startsWith("Ready") ? ST_SOFT : 0);
      if (row[1].contains("updating shaders")) shaderProgress.put(status, 0.4f);
      // Donkey rows get one fixed title id and all other rows another fixed id; tapping opens the
      // settings for that game.
      FrameLayout tile = artTile(row[0], status, new LinearLayout(this), v -> gameSettings(new Game(
          row[0].startsWith("Donkey") ? "040074A01BF12000" : "0000000000000000", row[0],
          "/sdcard/Download/demo/" + row[0], "/sdcard/Download/demo/pack")));
      /* Demo tiles have no icon: paint them in the color from the demo table. */
      TextView art = (TextView) tile.getChildAt(0);
      art.setBackground(Ui.round(Color.parseColor(row[2]), dp(22), 0, 0));
      art.setTextColor(Color.WHITE);
      addTile(box, tile);
      // Rows starting with "Prepar" become live work tiles driven by workTick.
      if (row[1].startsWith("Prepar")) workTile(tile);
    }
    // Runs after all tiles are added, so the first tile is selected once the row is complete.
    startSelection(box);
  }

    /*
    * Works out and shows each listed game's state in the activity, and builds a game's tab page.
    * problem() runs a fixed chain of checks on the game's save folder, game files, pack, running
    * rewrite, build match and shader library, and returns the first problem it finds or null when the
    * game is ready. check() calls it on a background thread, then on the UI thread turns the result
    * into the card's status line, warning chips and action button. Lines that keep changing are put
    * in the shared updating map, and updateUi and sampleRun refresh them. gameTab() fills either the
    * saves page or the files, pack and more page, and the access helpers decide when all-files access
    * is needed.
    */
    /**
     * Order matters because the first matching check returns. Save and file checks run before the
     * pack is read, and a pack that cannot be read or has an unfinished module returns early, so
     * every later step has a non-null p. A null result means nothing blocks the game.
     */
    private Problem problem(Game g) {
        File pack = new File(g.packDir);
        File gameDir = new File(g.gameDir);
        File savedGone = Folders.goneSave(this, g);
        if (savedGone != null) {
            Problem pr = new Problem(Tx.s(R.string.prepare_save_folder_gone), false);
            pr.saveGone = savedGone;
            pr.reason = GameFile.saveGoneText(savedGone.getName());
            pr.detail = savedGone.getPath();
            return pr;
        }
        String gone = gone(g);
        if (gone != null) {
            Problem pr = new Problem(Tx.s(R.string.home_game_file_gone), false);
            pr.repick = true;
            pr.reason = GameFile.goneText(gameDir.getName());
            pr.detail = gone;
            return pr;
        }
        // Only a dump, or a stopped job that can be resumed, lets the problem offer preparing on
        // the device.
        boolean dump = Ondevice.isDump(gameDir);
        Pack p;
        String readError = null;
        try {
            p = Pack.read(pack);
        } catch (IOException e) {
            readError = e.getMessage();
            p = null;
        }
        // bad names the module whose rewrite did not finish; it stays null when the pack could not
        // be read.
        String bad = p == null ? null : p.unfinishedModule();
        if (p == null || bad != null) {
            Job stopped = stoppedJob(gameDir, g.titleId);
            // A stopped job wins over the dump case, which wins over a missing pack, which wins
            // over an unfinished one. For example, p == null with no stopped job and no dump gives
            // home_no_pack with prepare false.
            Problem pr = new Problem(stopped != null ? Tx.s(R.string.home_preparing_not_finished)
                    : dump ? Tx.s(R.string.home_needs_preparing)
                    : p == null ? Tx.s(R.string.home_no_pack) : Tx.s(R.string.home_pack_unfinished),
                    dump || stopped != null);
            pr.resume = stopped != null;
            // The first flag is true only when the pack folder holds pack.tsv but reading it still
            // failed.
            pr.reason = dump || stopped != null ? PrepareText.needsPreparing(pack.isDirectory()
                    && readError != null && new File(pack, "pack.tsv").isFile(),
                    bad != null, stopped != null) : Tx.s(R.string.home_this_game_has_no_pack_3);
            // With no stopped job and bad = "main", the detail is "main.android.key is missing:
            // the rewrite of main did not finish." followed by the pack path.
            pr.detail = (stopped != null ? stopped.statusText(false) + "\n\n" : "")
                    + (readError != null ? readError : bad + ".android.key is missing: the rewrite of " + bad
                    + " did not finish.") + "\nPack: " + pack
                    + (stopped != null ? "\n" + stopped.errorDetail() : "");
            return pr;
        }
        // A rewrite of this pack is still running.
        if (PackCheck.rewriting(this, pack, gameDir, p.titleId) != null) {
            // working makes check() show this label with state 2 instead of 0.
            Problem pr = new Problem(Tx.s(R.string.home_preparing), false);
            pr.working = true;
            return pr;
        }
        BuildCheck.Result build = BuildCheck.build(p, gameDir);
        if (!build.ok()) {
            Log.w("daltavik", g.titleId + " " + g.gameDir + " with pack "
                    + g.packDir + ": " + build.label() + ": " + build.detail);
            // Preparing is offered only for a dump whose pack was built for another build or is
            // missing. UNSUPPORTED and ROMFS set anyway instead, and any other kind gets an empty
            // reason.
            Problem pr = new Problem(build.label(), dump
                    && (build.kind == BuildCheck.Kind.OTHER_BUILD || build.kind == BuildCheck.Kind.MISSING));
            pr.anyway = build.kind == BuildCheck.Kind.UNSUPPORTED || build.kind == BuildCheck.Kind.ROMFS;
            pr.reason = pr.anyway ? Tx.s(R.string.home_unsupported_version_parts_of_the)
                    : pr.prepare ? Tx.s(R.string.home_the_pack_is_for_another) : "";
            pr.detail = build.message + "\n\n" + build.detail + "\nPack: " + pack;
            return pr;
        }
        // Missing shaders that can be built on demand still count as ready: onDemand also lets
        // check() run the game-code check, as it does for a null problem.
        if (Pack.libraryProblem(pack, g.titleId) != null
                && Pack.shadersOnDemand(pack, g.titleId, Prefs.layerEnv(this, g.titleId))) {
            Problem pr = new Problem(Tx.s(R.string.home_ready), false);
            pr.onDemand = true;
            pr.shadersOnly = true;
            pr.reason = Tx.s(R.string.prepare_no_shaders_yet) + " "
                    + Tx.s(dump ? R.string.prepare_build_all_makes_set
                            : R.string.prepare_import_library_makes_set);
            pr.detail = Pack.libraryProblem(pack, g.titleId);
            return pr;
        }
        if (Pack.libraryProblem(pack, g.titleId) != null) {
            // A playable library takes precedence over a legacy one. off, reason and detail are
            // filled only when neither is present, because check() shows the why chip only in that
            // case.
            Problem pr = new Problem(Tx.s(R.string.game_shaders_needed), dump);
            pr.shadersOnly = true;
            pr.playable = Pack.playableLibrary(pack, g.titleId) != null;
            pr.legacy = !pr.playable && Pack.legacyLibrary(pack, g.titleId) != null;
            if (!pr.playable && !pr.legacy) {
                pr.off = GameSettings.layerOff(this, pack, g.titleId);
                pr.reason = GameSettings.neededText(pack, g.titleId, pr.off, dump);
                pr.detail = Pack.libraryProblem(pack, g.titleId);
            }
            return pr;
        }
        return null;
    }

    /** Why the game's files can no longer be reached, or null when they can. */
    String gone(Game g) {
        File gameDir = new File(g.gameDir);
        if (PickedNup.is(this, g.gameDir)) {
            return PickedNup.problem(this, gameDir);
        }
        boolean readable = Environment.isExternalStorageManager()
                || CopyPlan.inApp(AppStorage.root(this), g.gameDir);
        if (GameFile.gone(gameDir.exists(), readable)) {
            return Tx.s(R.string.err_path_is_not_there, gameDir.getPath());
        }
        return null;
    }

    /**
     * Returns null when there is no job file or reading it throws IOException, so a read error
     * looks the same as no job.
     */
    private static Job stoppedJob(File root, String titleId) {
        // A job counts as stopped when its state is neither "done" nor empty.
        try {
            File work = DumpCheck.workOf(root, titleId);
            File f = Job.fileOf(work);
            Job j = f.isFile() ? Job.read(f) : null;
            if (j != null && !"done".equals(j.state()) && !j.state().isEmpty()) return j;
        } catch (IOException ignored) {
        }
        return null;
    }

    /**
     * Status lines that are still changing, keyed by their TextView and mapped to the game they
     * describe; updateTick and check() both use it.
     */
    private final Map<TextView, Game> updating = new HashMap<>();
    /**
     * Kept as one instance so that removeCallbacks can cancel a pending sample before a new one is
     * posted.
     */
    private final Runnable sampleRun = this::sampleTick;

    /**
     * label and prepare are fixed when the problem is made; the other fields are set only by the
     * check that made it. reason and detail start empty, so check() can call isEmpty on them
     * without null checks.
     */
    private static final class Problem {
        final String label;
        final boolean prepare;
        boolean anyway, repick, playable, resume, legacy, onDemand, shadersOnly, working;
        File saveGone;
        ShaderState.Off off = ShaderState.Off.NONE;
        String reason = "", detail = "";

        Problem(String label, boolean prepare) {
            this.label = label;
            this.prepare = prepare;
        }
    }

    /**
     * The pack work runs on its own thread, and all view changes are made on the UI thread.
     * Folders.repack may return a different Game, so everything after it uses used, not g.
     * Restamping runs before problem() so the library checks see its result.
     */
    private void check(Game g, TextView line, Ui.Action act, LinearLayout col) {
        new Thread(() -> {
            Game used = Folders.repack(this, g);
            File pack = new File(used.packDir);
            File gameDir = new File(used.gameDir);
            String rebased = Pack.restamp(pack, used.titleId);
            if (rebased != null) Log.i("daltavik", used.titleId
                    + ": shader library v-" + rebased + " taken over as v-" + Pack.LIBRARY + " (restamp)");
            Problem pr = problem(used);
            Boolean code = null;
            // The game-code check runs only for a ready or on-demand game. An IOException leaves
            // code null, which counts as neither current nor out of date.
            if (pr == null || pr.onDemand) try {
                code = PackCheck.code(this, Pack.read(pack), gameDir);
            } catch (IOException ignored) { }
            // own needs code to be exactly FALSE; a null code never starts the automatic update.
            boolean own = Boolean.FALSE.equals(code)
                    && Ondevice.ownPack(gameDir, pack, used.titleId);
            final Boolean checked = code;
            runOnUiThread(() -> {
                if (col.getParent() == null) return; // the card is no longer shown
                // A shaders-only problem that can be prepared tries the automatic update before
                // the status is drawn.
                if (pr != null && pr.shadersOnly && pr.prepare)
                    Ondevice.autoUpdate(this, gameDir, pack, used.titleId);
                // The first matching branch sets the status; playable cases are checked in order:
                // older-but-ready, sampling, layer fills, negative shader delta, then updating.
                if (pr == null) {
                    state(line, Tx.s(R.string.home_ready), R.color.bn_leaf, ST_HIDDEN);
                } else if (pr.onDemand) {
                    state(line, pr.label, R.color.bn_leaf, ST_HIDDEN);
                } else if (pr.playable && !pr.prepare) {
                    state(line, PrepareText.READY_OLDER(), R.color.bn_leaf, ST_SOFT);
                } else if (pr.playable && Ondevice.sampling(pack)) {
                    // The line is registered for updates and refreshed at once. Any earlier sample
                    // is removed before a new one is posted 2000 ms later, so at most one sample
                    // is ever pending.
                    state(line, PrepareText.CHECKING_SHADERS(), R.color.bn_leaf, ST_SOFT | ST_WORKING);
                    updating.put(line, used);
                    updateTick();
                    updateUi.removeCallbacks(sampleRun);
                    updateUi.postDelayed(sampleRun, 2000);
                } else if (pr.playable && Pack.shaderLayerFills(pack, used.titleId,
                        Prefs.layerEnv(this, used.titleId))) {
                    state(line, Tx.s(R.string.home_ready), R.color.bn_leaf, ST_HIDDEN);
                } else if (pr.playable && Pack.deltaShaders(pack, used.titleId) < 0) {
                    state(line, Tx.s(R.string.home_ready_update),
                            R.color.bn_accent, ST_SOFT);
                } else if (pr.playable) {
                    state(line, Tx.s(R.string.home_ready_updating_shaders),
                            R.color.bn_leaf, ST_SOFT | ST_WORKING);
                    updating.put(line, used);
                    updateTick();
                } else if (pr.legacy) {
                    state(line, Tx.s(R.string.home_ready_shaders_need_one_update),
                            R.color.bn_accent, ST_SOFT);
                } else {
                    // Danger colour is used only when the problem can be neither prepared nor run
                    // anyway; state 2 marks a rewrite in progress.
                    state(line, pr.label,
                            !pr.prepare && !pr.anyway ? R.color.bn_danger : R.color.bn_accent,
                            pr.working ? ST_WORKING : 0);
                }
                // The why chip appears only for problems that are not playable, legacy or on
                // demand and that have some text. Its dialog falls back to the label when reason
                // is empty.
                if (pr != null && !pr.playable && !pr.legacy && !pr.onDemand
                        && (!pr.reason.isEmpty() || !pr.detail.isEmpty())) {
                    TextView why = Ui.warnChip(this, Tx.s(R.string.home_why), pr.label, pr.reason);
                    why.setOnClickListener(v -> Ui.explain(this, pr.label,
                            pr.reason.isEmpty() ? pr.label : pr.reason, pr.detail)
                            .setPositiveButton(android.R.string.ok, null).show());
                    LinearLayout.LayoutParams lp = Ui.wrap();
                    lp.topMargin = dp(6);
                    col.addView(why, lp);
                }
                // saveGone and repick come from different early returns in problem(), so only one
                // of them can rewire the action. Clicking the status line forwards to the button,
                // and the content description reads both.
                if (pr != null && pr.saveGone != null) {
                    act.setText(Tx.s(R.string.home_fix_the_save_folder));
                    act.setOnClickListener(v -> Folders.saveGoneDialog(this, used, pr.saveGone));
                    line.setOnClickListener(v -> act.performClick());
                    line.setContentDescription(act.label.getText() + ": " + line.getText());
                }
                if (pr != null && pr.repick) {
                    act.setText(Tx.s(R.string.home_pick_it_again));
                    act.setIcon(R.drawable.ic_add);
                    act.setOnClickListener(v -> relink(used));
                    line.setOnClickListener(v -> act.performClick());
                    line.setContentDescription(act.label.getText() + ": " + line.getText());
                }
                if (pr != null && pr.legacy) {
                    TextView why = Ui.warnChip(this,
                            Tx.s(R.string.home_shaders_need_one_update),
                            Tx.s(R.string.home_shaders_need_one_update),
                            ShaderLibs.legacyWarning(pr.prepare));
                    LinearLayout.LayoutParams lp = Ui.wrap();
                    lp.topMargin = dp(6);
                    col.addView(why, lp);
                }
                // Skipped for playable and legacy libraries, which already have their own status.
                // The click starts preparing only when needAccess reports that no access is
                // needed.
                if (pr != null && pr.prepare && !pr.playable && !pr.legacy) {
                    act.setText(pr.resume ? Tx.s(R.string.home_continue_preparing)
                            : pr.shadersOnly ? Tx.s(R.string.common_prepare_shaders) : Tx.s(R.string.common_prepare));
                    act.setIcon(R.drawable.ic_build);
                    act.setOnClickListener(v -> {
                        if (!needAccess(gameDir))
                            Ondevice.prepare(this, gameDir, false);
                    });
                    line.setOnClickListener(v -> act.performClick());
                    line.setContentDescription(act.label.getText() + ": " + line.getText());
                }
                // Our own pack's game code is out of date: try the automatic update.
                if (Boolean.FALSE.equals(checked) && own) {
                    // This runs after the status above has been set and replaces it. If the update
                    // does not start, gave is true only when an update was already tried and
                    // nothing is busy, and tapping the line then starts a prepare with true.
                    if (Ondevice.autoCodeUpdate(this, gameDir, pack)) {
                        state(line, Tx.s(R.string.home_ready_updating_game_code),
                                R.color.bn_leaf, ST_SOFT | ST_WORKING);
                        updating.put(line, used);
                        updateTick();
                    } else {
                        boolean gave = Ondevice.codeUpdateTried(gameDir)
                                && !Ondevice.busy(this);
                        state(line, Tx.s(gave ? R.string.home_ready_game_code_update_stopped
                                        : R.string.home_ready_game_code_update_waits),
                                gave ? R.color.bn_accent : R.color.bn_leaf, ST_SOFT);
                        line.setOnClickListener(v -> {
                            if (!needAccess(gameDir))
                                Ondevice.prepare(this, gameDir, true);
                        });
                    }
                }
            });
        }, "nx-pack-check").start();
    }

    void manageGame(Game g) {
        manage(g);
    }

    /**
     * Closes the page first; it differs from prepareShaders only in the flag passed to
     * Ondevice.prepare.
     */
    void updateShaders(Game g) {
        page(false);
        Ondevice.prepare(this, new File(g.gameDir), true);
    }

    void prepareShaders(Game g) {
        page(false);
        Ondevice.prepare(this, new File(g.gameDir), false);
    }

    private void manage(Game g) {
        GameSettings.open(this, g);
    }

    /**
     * The saves page returns early after its own rows. A non-null unsupported hides Prepare again, Import
     * pack and the home-screen shortcut.
     */
    void gameTab(LinearLayout col, Game g, boolean savesPage) {
        String unsupported = Profile.missing(g.titleId, g.name);
        if (savesPage) {
            LinearLayout sg = Ui.add(col, Ui.listCard(this), 16);
            sg.addView(new Ui.Setting(this, "💾", Tx.s(R.string.home_back_up_saves),
                        v -> SaveUi.backup(this, g)).value(SaveUi.backupLine(this, g))
                    .chevron(this).view);
            sg.addView(new Ui.Setting(this, "♻️", Tx.s(R.string.home_restore_saves),
                        v -> SaveUi.restoreList(this, g))
                    .value(Tx.s(R.string.home_from_a_backup_the_current)).chevron(this).view);
            sg.addView(new Ui.Setting(this, "📥", Tx.s(R.string.home_import_save),
                        v -> SaveUi.importPick(this, g)).value(Tx.s(R.string.home_a_zip_or_a_save))
                    .chevron(this).view);
            File su = Folders.userSave(this, g);
            TextView p = Ui.add(col, Ui.small(this, Tx.s(R.string.home_the_save_at, su != null ? su.getPath()
                    : Tx.s(R.string.home_not_set))), 6);
            p.setTextSize(12);
            p.setTextIsSelectable(true);
            p.setPadding(dp(4), 0, dp(4), 0);
            return;
        }
        Ui.add(col, Ui.section(this, Tx.s(R.string.home_game_files)), 16);
        LinearLayout dg = Ui.add(col, Ui.listCard(this), 6);
        TextView readFiles = Ui.small(this, Tx.s(R.string.home_reading_the_game_files));
        readFiles.setPadding(dp(10), dp(10), dp(10), dp(10));
        dg.addView(readFiles);
        // Reading the dump's contents happens off the UI thread.
        new Thread(() -> {
            List<DumpLayout.Item> items = DumpLayout.contents(new File(g.gameDir),
                    Profile.of(g.titleId));
            runOnUiThread(() -> {
                // The thread may finish after the activity is closing; in that case the card is
                // left as it is.
                if (isFinishing()) return;
                dg.removeAllViews();
                for (DumpLayout.Item d : items) {
                    // Kinds other than base, update and dlc get the warning icon, and "problem"
                    // rows also show their title as status.
                    String icon = d.kind.equals("base") ? "🎮" : d.kind.equals("update") ? "⬆️"
                            : d.kind.equals("dlc") ? "🧩" : "⚠️";
                    Ui.Setting row = new Ui.Setting(this, icon, d.title, null)
                            .value(d.detail);
                    if (d.kind.equals("problem")) row.status(d.title);
                    // Rows are created with no listener, so they are made neither clickable nor
                    // focusable.
                    row.view.setClickable(false);
                    row.view.setFocusable(false);
                    dg.addView(row.view);
                }
            });
        }, "nx-game-files").start();

        Ui.add(col, Ui.section(this, Tx.s(R.string.home_pack)), 16);
        LinearLayout pcol = Ui.add(col, Ui.listCard(this), 6);
        // Preparing again is offered only for a dump whose profile lacks nothing.
        if (Ondevice.isDump(new File(g.gameDir)) && unsupported == null) {
            pcol.addView(new Ui.Setting(this, "🔁", Tx.s(R.string.common_prepare_again),
                        v -> {
                    page(false);
                    Ondevice.prepare(this, new File(g.gameDir), true);
                }).value(Tx.s(R.string.home_remakes_what_does_not_fit)).chevron(this).view);
        }
        // The job row is added only when Ondevice.shows(g) holds, and it closes the page before
        // opening the job.
        if (Ondevice.shows(g))
            pcol.addView(new Ui.Setting(this, "⏳", Tx.s(R.string.common_preparing),
                        v -> {
                    page(false);
                    Ondevice.manageJob(this);
                }).value(Tx.s(R.string.home_forget_the_job_or_delete)).chevron(this).view);
        pcol.addView(new Ui.Setting(this, "📦", Tx.s(R.string.home_export_pack),
                    v -> PackUi.exportPick(this, g))
                .value(Tx.s(R.string.home_one_zip_into_a_folder)).chevron(this).view);
        if (unsupported == null)
            pcol.addView(new Ui.Setting(this, "📲", Tx.s(R.string.common_import_pack),
                        v -> PackUi.importPick(this, g)).value(Tx.s(R.string.home_a_zip_or_a_pack))
                    .chevron(this).view);
        pcol.addView(new Ui.Setting(this, "📁", Tx.s(R.string.common_folders),
                        v -> Folders.dialog(this, g))
                .value(Tx.s(R.string.common_game_pack_and_save_folders)).chevron(this).view);

        Ui.add(col, Ui.section(this, Tx.s(R.string.home_more)), 16);
        LinearLayout mg = Ui.add(col, Ui.listCard(this), 6);
        if (unsupported == null && Shortcuts.supported(this))
            mg.addView(new Ui.Setting(this, "🏠", Tx.s(R.string.home_add_to_home_screen),
                        v -> Shortcuts.pin(this, g))
                    .value(Tx.s(R.string.home_a_shortcut_that_starts_this)).chevron(this).view);
        mg.addView(new Ui.Setting(this, "📨", Tx.s(R.string.common_share_log),
                        v -> shareLog(g.titleId))
                .value(Tx.s(R.string.home_this_game_s_newest_log)).chevron(this).view);
        // A null library problem means the shaders are present, and the details then show that
        // text instead of the problem.
        String libProblem = Pack.libraryProblem(new File(g.packDir), g.titleId);
        File save = Folders.save(this, g);
        Ui.Details gi = Ui.details(this, Tx.s(R.string.home_game_details, g.titleId,
                PickedNup.is(this, g.gameDir)
                        ? Tx.s(R.string.home_nup_in_place, new File(g.gameDir).getName())
                        : g.gameDir + (Nup.isNup(new File(g.gameDir))
                        ? Tx.s(R.string.home_nup) : ""),
                g.packDir, libProblem == null ? Tx.s(R.string.home_shaders_present, Pack.LIBRARY) : libProblem,
                save != null ? save.getPath() : Tx.s(R.string.home_not_set)));
        gi.text.setTextSize(12);
        Ui.add(col, gi, 8);

        Ui.add(col, Ui.divider(this), 12,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));
        // Closing the page before asking keeps the confirmation from sitting over the tab.
        Ui.add(col, Ui.button(this, Tx.s(R.string.home_remove_from_list), Ui.Kind.DANGER,
                v -> { page(false); confirmRemove(g); }), 12, Ui.wrap());
        Ui.add(col, Ui.small(this, Tx.s(R.string.home_delete_game_hint)), 6);
        Ui.add(col, Ui.button(this, Tx.s(R.string.home_delete_game), Ui.Kind.DANGER,
                v -> GameDelete.ask(this, g)), 8, Ui.wrap());
    }

    /** Opens the "all files access" settings page for this app, or the general one. */
    private void openAccessSettings() {
        // If the app-specific settings page cannot be started, for any exception, the general
        // all-files page opens instead.
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
        }
    }

    /** Whether reaching this path needs all-files access: paths inside the app's
     *  own storage never do. */
    boolean needAccess(File path) {
        // A null path is never treated as in-app, so it falls through to the general access check.
        boolean inApp = path != null && CopyPlan.inApp(AppStorage.root(this), path.getPath());
        return !inApp && needAccess();
    }

    /** True when the list is empty or any listed game lies outside the app's storage. */
    private boolean listNeedsAccess() {
        List<Game> gs = Game.load(this);
        // An empty list counts as needing access, as does any game outside the app's storage.
        if (gs.isEmpty()) return true;
        for (Game g : gs)
            if (!CopyPlan.inApp(AppStorage.root(this), g.gameDir)) return true;
        return false;
    }

    void copied(File dir) {
        // After the toast, the copied folder goes through the same path as a freshly picked game.
        Toast.makeText(this, Tx.s(R.string.home_copied_into_the_app, dir.getName()), Toast.LENGTH_LONG).show();
        gamePicked(dir);
    }

    /*
    * Runs the home screen's add-game and relink flows. The user picks a folder or a game file through
    * the system pickers, and onActivityResult routes each result by its request code. The chosen file
    * reaches either relinkTo, which repoints one existing card, or addAll, which reads every game's
    * id on a worker thread and hands the results to added on the main thread. Picks that need a
    * second step keep state in fields between calls: relinkFor marks a card to repoint, and
    * pendingGame with pendingId wait for a pack folder that comes back under REQ_PACK_FOLDER.
    * relinkTo and removeEntries load, change and save the card list under the Game.class lock.
    */
    /**
     * Result of the background read in addAll for one file. When error is set, the loop moved on
     * early for that file, so pack, found, key and others stay unset.
     */
    private static final class Pick {
        final File game;
        /**
         * name starts as the file name and becomes the profile's game name once the id is
         * accepted. plain is the readable reason carried by an Nsp.Refused, and messages prefer it
         * over error.
         */
        String name, id, error, plain, key;
        /**
         * dump holds Pack.isDump and is used only by the batch summary. unsupported marks an id
         * that Profile.missing rejected, which is listed apart from other failures.
         */
        boolean dump, unsupported;
        /**
         * Set when a usable pack was found; when it is null, found holds the DumpLayout result
         * instead.
         */
        PackFind.Found pack;
        DumpLayout.Found found;
        final List<Game> others = new ArrayList<>();  // cards already on the list for the same game
        Pick(File game) { this.game = game; this.name = game.getName(); }
    }
    /**
     * Request codes that onActivityResult routes on. Each value has to stay distinct from the
     * others so that results reach the right branch.
     */
    private static final int REQ_GAME_FOLDER = 1;
    private static final int REQ_PACK_FOLDER = 2;
    private static final int REQ_BACKGROUND = 7;
    private static final int REQ_NUP = 5;
    private static final int REQ_NUP_HERE = 6;
    private static final int REQ_SOUND = 8;
    private static final int REQ_AVATAR = 9;
    /**
     * When set, build() redraws the page after an avatar pick (usersPage) or after a background or
     * sound pick (settingsPage).
     */
    private boolean usersPage;
    /** User whose photo is being picked. */
    private String usersEdit;
    private static final int REQ_LSFG = 3;
    private static final int REQ_GPU = 4;
    /** A game card waiting for its file to be picked again; the next pick relinks it instead of
     *  adding a new game. */
    private Game relinkFor;

    /** Without all-files access, asks the user to allow it and offers the settings screen.
     *  Returns false when access is already granted. */
    boolean needAccess() {
        // Callers treat true as "stop here". The dialog only offers the settings screen, so the
        // action has to be started again once access is granted.
        if (Environment.isExternalStorageManager()) return false;
        new PadFocus.Builder(this)
            .setTitle(Tx.s(R.string.home_allow_file_access))
            .setMessage(Tx.s(R.string.home_the_app_needs_all_files))
            .setPositiveButton(Tx.s(R.string.common_open_settings), (d, w) -> openAccessSettings())
            .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
        return true;
    }

    /** Explains what a folder pick is for, then opens the system folder picker. */
    void pickFolder(int request, String explain) {
        Toast.makeText(this, explain, Toast.LENGTH_LONG).show();

        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Starts the tree picker at the shared-storage root named by this document URI. The picked
        // tree comes back under the given request code.
        pick.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
            Uri.parse("content://com.android.externalstorage.documents/document/primary%3A"));
        startActivityForResult(pick, request);
    }

    /** Starts the add-game flow: choose how the user's dump is provided, then ask for what is needed. */
    void addGame() {
        relinkFor = null;
        // Without all-files access the path-based options are not offered. A different menu is
        // shown instead, built on picker grants and on copying into the app.
        if (!Environment.isExternalStorageManager()) { addWithoutAccess(); return; }
        new PadFocus.Builder(this)
            .setTitle(Tx.s(R.string.home_add_game_your_dump_is))
            .setItems(new String[]{
                Tx.s(R.string.home_a_folder_with_base_and),
                Tx.s(R.string.home_a_nup_file_or_an)
            }, (dialog, which) -> {
                // Item 0 is a dump folder. Item 1 is a file picked through pickNup, which is used
                // by path when its document maps to one.
                if (which == 0) pickFolder(REQ_GAME_FOLDER, Tx.s(R.string.home_pick_your_dump_folder_with));
                else pickNup();
            })
            .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /** Add-game options without all-files access: pick a file through the system picker, copy a
     *  dump folder into the app, or go grant full access. */
    private void addWithoutAccess() {
        new PadFocus.Builder(this)
            .setTitle(Tx.s(R.string.home_add_game_your_dump_is))
            .setItems(new String[]{
                Tx.s(R.string.home_a_nup_or_nsp_file),
                Tx.s(R.string.home_a_dump_folder_copied_into),
                Tx.s(R.string.home_allow_all_files_access)
            }, (dialog, which) -> {
                // Items in order: a file read through its picker grant, a dump folder copied in by
                // GameCopy (its result is routed through GameCopy.activityResult), or the access
                // settings screen.
                if (which == 0) pickNupHere();
                else if (which == 1) {
                    Toast.makeText(this, Tx.s(R.string.home_pick_your_dump_folder_with), Toast.LENGTH_LONG).show();
                    GameCopy.pickTree(this);
                } else openAccessSettings();
            }).setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /** Opens the document picker for a game file that is read through its picker grant. */
    void pickNupHere() {
        Toast.makeText(this, Tx.s(R.string.home_pick_your_game_s_nup), Toast.LENGTH_LONG).show();
        startActivityForResult(PickedNup.pickIntent(), REQ_NUP_HERE);
    }

    /** Points a game card at a file or folder the user picks again. */
    void relink(Game game) {
        // A card whose path has a game-file extension is relinked to a file; otherwise it is
        // relinked to a folder. Folder picks are turned into storage paths, which is why they need
        // all-files access first.
        boolean file = Nup.extOf(game.gameDir) != null;
        if (!file && needAccess()) return;
        // Set before any picker opens. gamePicked or nupHere reads and clears it when the pick
        // comes back.
        relinkFor = game;
        if (!file) { pickFolder(REQ_GAME_FOLDER, Tx.s(R.string.home_pick_dump_folder_again, game.name)); return; }
        // With access, the file is picked so it can be used by path; without it, the file is read
        // through its picker grant.
        if (Environment.isExternalStorageManager()) pickNup();
        else pickNupHere();
    }

    /** Checks that the picked file is the same game, then stores the card with its new path. */
    private void relinkTo(Game game, File picked) {
        // Reading the id opens the picked file, so this work runs on a worker thread and reports
        // back through runOnUiThread.
        new Thread(() -> {
            String problem = null;
            try {
                String id = Pack.playableIdOf(picked);
                // relinkProblem compares the card's id and name with the picked file's id and
                // name, and returns null when the file is accepted. An I/O failure becomes the
                // problem text instead.
                problem = GameFile.relinkProblem(game.titleId, game.name, id, picked.getName());
            } catch (IOException e) { problem = e.getMessage(); }

            if (problem == null) {
                // Same lock as removeEntries, so this load-change-save cannot interleave with
                // another writer that uses it.
                synchronized (Game.class) {
                    List<Game> games = Game.load(this);
                    // The card is found by its old path. Its used value is taken from the stored
                    // copy rather than from the game passed in, and a card that has vanished from
                    // the list is appended again.
                    int at = GameFile.index(games, game.gameDir);
                    if (at >= 0) games.set(at, new Game(game.titleId, game.name, picked.getPath(),
                        game.packDir, games.get(at).used));
                    else games.add(new Game(game.titleId, game.name, picked.getPath(), game.packDir, game.used));
                    Game.save(this, games);
                }
                // On success the grant kept for the old file is dropped. On failure the grant for
                // the newly picked file is dropped instead. In both cases this is skipped when old
                // and new paths are equal, so the grant still in use survives.
                if (!picked.getPath().equals(game.gameDir)) PickedNup.forget(this, new File(game.gameDir));
            } else if (!picked.getPath().equals(game.gameDir)) PickedNup.forget(this, picked);

            // Copied into a final local because the lambda can only capture effectively final
            // values.
            String failure = problem;
            runOnUiThread(() -> {
                // The activity may have closed while the worker ran. In that case no dialog is
                // shown and no refresh happens.
                if (isFinishing()) return;
                if (failure != null) error(failure);
                else {
                    Toast.makeText(this, Tx.s(R.string.home_game_now_uses, game.name, picked.getName()), Toast.LENGTH_LONG).show();
                    refresh();
                    // An open game page follows the relinked card.
                    if (settingsGame != null && settingsGame.gameDir.equals(game.gameDir)) {
                        settingsGame = games.get(GameFile.index(games, picked.getPath()));
                        gameSettingsAgain();
                    }
                }
            });
        }, "nx-relink").start();
    }

    /** Turns a picked document into a usable game file, then relinks or adds it. When the file can
     *  only be streamed, offers to copy it into the app instead. */
    private void nupHere(Uri document) {
        new Thread(() -> {
            File file = null;
            String detail = null;
            boolean streamed = false;
            // PickedNup.picked returns a file that can be used by path. Only a Streamed failure
            // offers the copy into the app; any other IOException just explains the error.
            try { file = PickedNup.picked(this, document); }
            catch (PickedNup.Streamed wrong) { detail = wrong.getMessage(); streamed = true; }
            catch (IOException e) { detail = e.getMessage(); }
            // Effectively final copies so the UI lambda can capture the outcome of the try block.
            File picked = file;
            String message = detail;
            final boolean withCopy = streamed;

            runOnUiThread(() -> {
                if (isFinishing()) return;
                if (picked == null) {
                    // A failed pick also cancels a waiting relink, so the next pick adds a game
                    // instead of repointing the card.
                    relinkFor = null;
                    AlertDialog.Builder dialog = Ui.explain(this,
                        Tx.s(R.string.home_cannot_use_this_file), message, document.toString())
                        .setNegativeButton(android.R.string.ok, null);
                    // The copy button appears only in the Streamed case and hands the same
                    // document to GameCopy.copyNup.
                    if (withCopy) dialog.setPositiveButton(Tx.s(R.string.home_copy_into_the_app),
                        (d, w) -> GameCopy.copyNup(this, document));
                    dialog.show();
                    return;
                }
                Game relink = relinkFor;
                if (relink != null) {  // the user is pointing an existing card at a new file
                    relinkFor = null;
                    relinkTo(relink, picked);
                    return;
                }
                // A file picked this way is always handled as one manual pick, with its own
                // dialogs.
                addAll(List.of(picked), true);
            });
        }, "nx-pick-nup").start();
    }

    /** Opens the document picker for a game file on shared storage. */
    private void pickNup() {

        Toast.makeText(this, Tx.s(R.string.home_pick_your_game_s_nup), Toast.LENGTH_LONG).show();

        // Any MIME type is allowed. Whether the file is a game is judged after the pick by
        // gamePicked and addAll.
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        pick.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
            Uri.parse("content://com.android.externalstorage.documents/document/primary%3A"));
        startActivityForResult(pick, REQ_NUP);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ondevice and Covers see every result first, including cancelled ones, and routing stops
        // when either claims it.
        if (Ondevice.activityResult(this, request, result, data)
                || Covers.activityResult(this, request, result, data)) return;
        if (request == REQ_BACKGROUND) {
            if (result == RESULT_FIRST_USER) {
                // RESULT_FIRST_USER from this request leads on to the GPU driver picker, whose
                // answer comes back as REQ_GPU.
                GpuDriver.dialog(this, REQ_GPU);
                return;
            }
        }
        if (result == RESULT_OK && data != null && data.getData() != null) {
            if (request == REQ_BACKGROUND) {
                if (UiLook.pickBackground(this, data.getData())) {  // a custom picture, so show it
                    Prefs.background(this, 2);
                    bananas.setLook(2);
                } else Toast.makeText(this, Tx.s(R.string.home_that_file_is_not_a), Toast.LENGTH_LONG).show();
                if (settingsPage) build();
                return;
            }
            // With no user being edited the picture is ignored, but userChanged still runs.
            if (request == REQ_AVATAR) {
                if (usersEdit != null && !UsersUi.setPhoto(this, usersEdit, data.getData()))
                    Toast.makeText(this, Tx.s(R.string.settings_that_picture_could_not_be_read), Toast.LENGTH_LONG).show();
                userChanged();
                if (usersPage) build();
                return;
            }
            if (request == REQ_SOUND) {
                if (UiSound.pick(this, data.getData())) UiSound.select(this);
                else Toast.makeText(this, Tx.s(R.string.home_that_sound_could_not_be), Toast.LENGTH_LONG).show();
                if (settingsPage) build();
                return;
            }
            // Specific codes are checked before the shared helpers. Each helper returns true when
            // the request was its own, and routing stops there.
            if (request == REQ_GPU) { GpuDriver.picked(this, data.getData()); return; }
            if (GameCopy.activityResult(this, request, data)) return;
            if (PackUi.documentResult(this, request, data.getData())) return;
            if (SaveUi.documentResult(this, request, data.getData())) return;
            if (CheatsUi.documentResult(this, request, data.getData())) return;
            if (ModsUi.documentResult(this, request, data.getData())) return;
            if (request == REQ_NUP_HERE) { nupHere(data.getData()); return; }
            if (request == REQ_NUP) {
                // A document that maps to a file path is used in place; any other goes through
                // its picker grant.
                String asFile = PathUtil.documentToPath(data.getData());
                if (asFile == null) { nupHere(data.getData()); return; }
                gamePicked(new File(asFile));
                return;
            }
            if (request == REQ_LSFG) {
                // install returns null on success; otherwise it returns an error text that is
                // shown in the toast.
                String error = Lsfg.install(this, data.getData());
                Toast.makeText(this, error == null ? Tx.s(R.string.home_lossless_dll_installed)
                    : Tx.s(R.string.home_lossless_dll_not_installed, error), Toast.LENGTH_LONG).show();
                return;
            }
            // Any request not claimed above is taken to be a folder tree. If it cannot be turned
            // into a storage path, an error names the URI and no later handler sees it.
            String path = PathUtil.treeToPath(data.getData());
            if (path == null) { error(Tx.s(R.string.err_folder_not_on_storage, data.getData())); return; }
            File picked = new File(path);
            // Folders and PackUi get the path before the game-folder and pack-folder codes are
            // tested.
            if (Folders.activityResult(this, request, picked)) return;
            if (PackUi.activityResult(this, request, picked)) return;
            if (request == REQ_GAME_FOLDER) { gamePicked(picked); return; }
            // A pack folder is used only while a game is waiting; with no pendingGame the result
            // is dropped.
            if (request == REQ_PACK_FOLDER && pendingGame != null) {
                pendingPackPick = picked;
                addWithPack(pendingGame, pendingId, picked);
            }
        }
    }

    /** What to do with the folder or file the user picked: relink a waiting card, add a game file,
     *  or add the games found in a folder. */
    private void gamePicked(File picked) {
        // A waiting relink takes precedence over every other reading of the pick.
        Game relink = relinkFor;
        if (relink != null) { relinkFor = null; relinkTo(relink, picked); return; }
        // A file with a wrong-case extension still goes to nupPicked, which reports the rename it
        // needs.
        if (!picked.isDirectory() && Nup.extOf(picked.getName()) != null) { nupPicked(picked); return; }
        // A folder that holds a game itself is added as one game.
        if (Pack.npdmOf(picked) != null) { addAll(List.of(picked), true); return; }

        // Example: a folder holding exactly one game is handled as if that game had been picked
        // directly, through a second call. Zero games gives an error naming the folder, and three
        // games are added as a batch with one summary.
        List<File> games = PackFind.gamesIn(picked);
        if (games.size() == 1) gamePicked(games.get(0));
        else if (games.isEmpty()) error(Tx.s(R.string.err_no_game_in_folder, picked));
        else addAll(games, false);
    }

    /** Adds a picked .nup file once its name and readability check out. */
    private void nupPicked(File game) {
        if (Nup.wrongCase(game)) { error(Tx.s(R.string.err_nup_rename, game.getName())); return; }
        // A file accepted by Nup.picked is added even when canRead is false.
        if (Nup.picked(game) || game.canRead()) addAll(List.of(game), true);
        else error(Tx.s(R.string.err_cannot_be_read, game.toString()));
    }

    /** Reads the id of every picked game off the main thread, looks for a usable pack and for other
     *  cards of the same game, then reports on the main thread. A bad game does not stop the others.
     *  {@code single} is one pick made by hand, which gets its own dialogs; otherwise the batch is
     *  summed up in one message. */
    private void addAll(List<File> games, boolean single) {
        // A single pick names its file in the toast; a batch shows the count through the plural
        // resource.
        Toast.makeText(this, single ? Tx.s(R.string.home_checking_name, games.get(0).getName())
                : Tx.n(R.plurals.home_checking_games, games.size(), games.size()), Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            List<Pick> picks = new ArrayList<>();
            for (File game : games) {
                // Every file gets a Pick, failed ones too, so the summary can account for each
                // file.
                Pick pick = new Pick(game);
                picks.add(pick);

                if (Nup.wrongCase(game)) { pick.error = Tx.s(R.string.err_nup_rename, game.getName()); continue; }

                try { pick.id = Pack.playableIdOf(game); }
                catch (IOException e) {
                    pick.error = e.getMessage();
                    // A refusal's plain text is kept so it can be shown in place of the raw
                    // exception message.
                    if (e instanceof Nsp.Refused) pick.plain = ((Nsp.Refused) e).plain;
                    Log.w("daltavik", "[RED] Add game: " + game.getName() + ": " + e);
                    continue;
                }
                // Checked before any pack work, so an unsupported version is reported plainly.
                String unsupported = Profile.missing(pick.id, single ? null : game.getName());
                if (unsupported != null) { pick.unsupported = true; pick.error = unsupported; continue; }
                pick.name = Profile.of(pick.id).name;
                pick.dump = Pack.isDump(game);

                // A stored pack pick is only used if it is a pack for this id.
                String stored = Folders.pickedPack(this, pick.id); File packDir = stored == null ? null : new File(stored);
                if (packDir != null) try { if (!Pack.read(packDir).titleId.equals(pick.id)) packDir = null; }
                    catch (IOException e) { packDir = null; }

                // When Folders.find gives no pack, DumpLayout.find decides whether the dump can be
                // used without one.
                pick.pack = Folders.find(this, packDir, game, pick.id);
                if (pick.pack == null) pick.found = DumpLayout.find(game);
                else if (!pick.pack.pack.gameVersion(game).equals(pick.pack.pack.version))
                    Log.i("daltavik", "Add game: " + game.getName() + " keeps the pack's build (version "
                        + pick.pack.pack.version + ") as version " + pick.pack.pack.gameVersion(game)
                        + ": same build IDs, same code");

                // Cards already on the list for another dump of the same game.
                pick.key = Game.key(game.getPath(), pick.id);
                // Loaded for each file, and no card is written during the loop. So every pick in a
                // batch compares against the list as it stood before the batch.
                List<Game> onList = Game.load(this);
                for (int at : GameList.others(onList, pick.id, game.getPath(), pick.key, Game::key)) pick.others.add(onList.get(at));

                Log.i("daltavik", "Add game: " + game + " (" + pick.id + ", " + pick.key + "): "
                    + (pick.pack == null ? "no usable pack" : "pack " + pick.pack.dir + (switch (pick.pack.tier) {
                        case 2 -> " (shaders on demand)"; case 0 -> " (ready)"; default -> " (shader update)"; }))
                    + (pick.others.isEmpty() ? "" : "; " + pick.others.size() + " other dump(s) of it on the list"));
            }

            // Results are dropped when the activity has finished meanwhile.
            runOnUiThread(() -> { if (!isFinishing()) added(picks, single); });
        }, "nx-add-game").start();
    }

    /** Continues {@link #addAll} on the main thread once every pick in the batch has been read. */
    private void added(List<Pick> picks, boolean single) {
        if (single) {
            Pick pick = picks.get(0);
            if (pick.error != null) {
                // With plain text, the user sees it in an explain dialog with the raw error as
                // detail; otherwise the raw error is shown alone.
                if (pick.plain != null)
                    Ui.explain(this, Tx.s(R.string.home_cannot_use_this_nsp),
                        pick.plain, pick.error).setPositiveButton(android.R.string.ok, null).show();
                else error(pick.error);
                return;
            }

            // Cancel in askReplace calls nothing back, so the game is not added and no card is
            // removed.
            askReplace(pick.name, pick.game, pick.others, replaced -> {
                // With a pack, the list of paths to replace goes to addWithPack unchanged.
                if (pick.pack != null) { addWithPack(pick.game, pick.id, pick.pack.dir, replaced); return; }
                // Without a pack, replaced cards are removed here, before any branch below runs.
                // That includes the branch that then waits for a pack folder.
                if (replaced != null) removeEntries(replaced);
                if (pick.found != null && pick.found.error == null) {  // ready as it stands
                    // A negative build skips the note. Otherwise a build that differs from the
                    // named version is only logged, and preparation goes ahead.
                    if (pick.found.build >= 0 && pick.found.build != pick.found.version)
                        Log.i("daltavik", "Add game: " + pick.game.getName() + " " + DumpLayout.name(pick.found.version)
                            + " is " + Profile.of(pick.id).buildName(pick.found.build) + " by its build IDs");
                    // A dump that DumpLayout found ready needs no pack folder; Ondevice.prepare
                    // takes over.
                    Ondevice.prepare(this, pick.game, false);
                    return;
                }
                // A dump recognised as another build also goes to preparation, even though
                // DumpLayout reported an error for it.
                if (pick.found != null && pick.found.otherBuild) { Ondevice.prepare(this, pick.game, false); return; }

                // Held back until the user picks a pack folder.
                pendingGame = pick.game; pendingId = pick.id;
                String file = Nup.isNup(pick.game) ? ".nup" : "folder";
                // DumpLayout's own error is preferred when it gave one; otherwise a generic
                // no-pack text naming the file kind is used.
                String why = pick.found != null && pick.found.error != null ? pick.found.error
                    : Tx.s(R.string.home_no_pack_found_for_this, file);
                Ui.explain(this, Tx.s(R.string.home_no_pack_for_this_what, file),
                        Tx.s(R.string.home_pick_a_pack_folder_hint, why, file),
                        pick.found != null ? pick.found.detail : "")
                    .setPositiveButton(android.R.string.ok, null)
                    .setNeutralButton(Tx.s(R.string.home_pick_a_pack_folder),
                        (d, w) -> pickFolder(REQ_PACK_FOLDER, Tx.s(R.string.home_pick_the_pack_folder_android)))
                    .show();
            });
            return;
        }

        // Each non-empty list becomes one paragraph of the batch summary.
        List<String> added = new ArrayList<>(), needPrep = new ArrayList<>(),
            rejected = new ArrayList<>(), noPack = new ArrayList<>(), problems = new ArrayList<>(),
            twin = new ArrayList<>();
        for (Pick pick : picks) {
            // Unsupported picks are shown with their id so the version can be told apart.
            if (pick.unsupported) { rejected.add(pick.game.getName() + " (" + pick.id + ")"); continue; }
            if (pick.error != null) { problems.add(pick.plain != null
                ? pick.game.getName() + ": " + pick.plain : pick.error); continue; }

            // A batch never replaces existing cards; both are kept.
            if (pick.pack != null) {
                // add returns null once the card is stored, or the reason it was not.
                String why = add(pick.game, pick.id, pick.pack.dir, null);
                // The pack's own name is preferred unless it is empty, in which case the profile
                // name is used.
                if (why == null) added.add(pick.pack.pack.name.isEmpty() ? pick.name : pick.pack.pack.name);
                else problems.add(pick.game.getName() + ": " + why);
            } else if (pick.dump) {
                // A dump without a pack gets its card now and is listed as needing preparation.
                cardFor(pick.game, pick.id);    // listed now, prepared later
                needPrep.add(pick.name);
            } else noPack.add(pick.game.getName());
            // Only picks that got or will get a card are named as kept next to an existing card.
            if (!pick.others.isEmpty() && (pick.pack != null || pick.dump))
                twin.add(pick.game.getName());
        }
        refresh();

        StringBuilder msg = new StringBuilder();
        // A blank line goes before every section except the first present one. problems is joined
        // with spaces because each entry is a full message.
        if (!added.isEmpty()) msg.append(Tx.s(R.string.home_added_list, TextUtils.join(", ", added)));
        if (!needPrep.isEmpty()) msg.append(msg.length() > 0 ? "\n\n" : "").append(Tx.s(R.string.home_needs_prepare_list, TextUtils.join(", ", needPrep)));
        if (!rejected.isEmpty()) msg.append(msg.length() > 0 ? "\n\n" : "")
            .append(Tx.s(R.string.home_not_in_version_list, TextUtils.join(", ", rejected)));
        if (!noPack.isEmpty()) msg.append(msg.length() > 0 ? "\n\n" : "")
            .append(Tx.s(R.string.home_no_pack_found_list, TextUtils.join(", ", noPack)));
        if (!problems.isEmpty()) msg.append(msg.length() > 0 ? "\n\n" : "")
            .append(Tx.s(R.string.home_not_added_list, TextUtils.join(" ", problems)));
        if (!twin.isEmpty()) msg.append(msg.length() > 0 ? "\n\n" : "")
            .append(Tx.s(R.string.home_both_cards_kept, TextUtils.join(", ", twin)));
        // Blank lines are replaced so the summary stays on one log line.
        Log.i("daltavik", "Add game: " + msg.toString().replace("\n\n", " | "));

        // The title says no game was added only when both added and needPrep are empty.
        new PadFocus.Builder(this)
            .setTitle(added.isEmpty() && needPrep.isEmpty() ? Tx.s(R.string.home_no_game_added) : Tx.s(R.string.home_games_added))
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, null).show();
    }

    /** Asks whether a new card should replace the listed {@code others} or join them. Passes the
     *  paths to replace, or null to keep both; with no others it goes straight on. */
    private void askReplace(String name, File game, List<Game> others, Consumer<List<String>> then) {
        // With no others the callback runs at once with null, so the caller goes on without a
        // dialog.
        if (others.isEmpty()) { then.accept(null); return; }
        List<String> paths = new ArrayList<>();
        StringBuilder list = new StringBuilder();
        // Example: two other cards give two bullet lines in the message, and paths holds both of
        // their gameDir values.
        for (Game other : others) { paths.add(other.gameDir); list.append("\n\u2022 ").append(other.gameDir); }
        // Replace passes every listed path, Keep both passes null, and Cancel ends the flow
        // without calling back.
        new PadFocus.Builder(this)
            .setTitle(Tx.s(R.string.home_replace_name, name))
            .setMessage(Tx.s(R.string.home_another_dump_message, name, list, game.getName()))
            .setPositiveButton(Tx.s(R.string.home_replace), (d, w) -> then.accept(paths))
            .setNeutralButton(Tx.s(R.string.home_keep_both), (d, w) -> then.accept(null))
            .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /** Removes the cards for the given game paths. */
    private void removeEntries(List<String> dirs) {
        synchronized (Game.class) {
            List<Game> games = Game.load(this);
            // Cards are matched by exact gameDir string, so a path written differently stays on
            // the list.
            games.removeIf(g -> dirs.contains(g.gameDir));
            Game.save(this, games);
        }
        // Runs after the lock is released.
        refresh();
    }

    /** Creates a list card for a game, or returns the card it already has. */
    Game cardFor(File game, String titleId) {
        List<Game> existing = Game.load(this);
        // Matching uses id, path and key in the same way as the others check. The first match is
        // returned, so picking the same game twice does not add a second card.
        List<Integer> same = GameList.matches(existing, titleId, game.getPath(),
            Game.key(game.getPath(), titleId), Game::key);
        if (!same.isEmpty()) return existing.get(same.get(0));
        Profile profile = Profile.of(titleId);
        // The name falls back to the title id when there is no profile. The pack folder is the
        // app's own pack location for that id.
        Game added = Game.put(this, new Game(titleId,
            profile == null ? titleId : profile.name, game.getPath(), AppStorage.pack(this, titleId).getPath()));
        // Refreshes only when a card was created; an existing card is returned without redrawing.
        refresh();
        return added;
    }

    /** Holds a game back until the user names its pack folder. */
    void pickPackFor(File game, String titleId) {
        // The game is held until a pack folder comes back under REQ_PACK_FOLDER, where addWithPack
        // takes it.
        pendingGame = game; pendingId = titleId;
        pickFolder(REQ_PACK_FOLDER, Tx.s(R.string.common_pick_the_pack_folder_the));
    }

    /*
    * Handles the home screen's library actions: adding a game folder or .nup with its pack, removing
    * entries, launching a game, the settings pickers and sharing logs. launch runs a fixed chain of
    * gates: edition redirect, repack, missing save, missing game file, profile, busy save or pack,
    * pack read, build check, and shader library state. Each failing gate shows its own dialog and
    * returns, and only start opens GameActivity. Dialog buttons that settle a problem call launch
    * again or start directly, so the remaining checks run after the user's choice. The static
    * playAnyway set is shared by every instance of this activity.
    */
	// Game folders the user chose to play despite an unsupported game version; the
	// choice holds for the game folder it was made for, not for the title.
	private static final Set<String> playAnyway = new HashSet<>();
	/**
	 * Set by repickPack just before the pack folder picker opens, together with pendingId, so the
	 * picker round trip knows which game the pack is for.
	 */
	private File pendingGame;
	/**
	 * addWithPack compares the pack it gets with this file using equals, so a pack is remembered
	 * for the title only when it is this same path.
	 */
	private File pendingPackPick;

	/**
	 * Passes no copies list through to Game.put.
	 */
	private boolean addWithPack(File game, String titleId, File pack) {
		return addWithPack(game, titleId, pack, null);
	}

	// Adds the game with its pack to the library and reports the result to the user.
	private boolean addWithPack(File game, String titleId, File pack, List<String> copies) {
		// On failure only the error dialog appears, and the library, the remembered pack and the
		// shelf stay as they were.
		String err = add(game, titleId, pack, copies);
		if (err != null) {
			error(err);
			return false;
		}
		refresh();
		// A pack the picker handed over is remembered under the game's ID.
		if (pack.equals(pendingPackPick)) {
			Folders.pickedPack(this, titleId, pack.getPath());
		}
		// A shader library note is appended to the toast. When shaders build on demand, the
		// on-demand note, which differs for a dump, replaces the raw problem text.
		String note = Pack.libraryProblem(pack, titleId);
		String lib = "";
		if (note != null) {
			lib = " " + (Pack.shadersOnDemand(pack, titleId, Prefs.layerEnv(this, titleId))
				? ShaderState.onDemandNote(Pack.isDump(game)) : note);
		}
		// An unreadable pack or an empty pack name falls back to the title ID, so the toast always
		// names something.
		String packName;
		try {
			packName = Pack.read(pack).name;
		} catch (IOException e) {
			packName = titleId;
		}
		Toast.makeText(this, Tx.s(R.string.home_added_name, packName.isEmpty() ? titleId : packName) + lib,
			Toast.LENGTH_LONG).show();
		return true;
	}

	// Checks the game and the pack against each other and writes them to the library.
	// Returns the reason when they do not fit, or null once the game is added.
	private String add(File game, String titleId, File pack, List<String> copies) {
		Pack p;
		try {
			// An unreadable pack returns the exception message itself as the reason.
			p = Pack.read(pack);
		} catch (IOException e) {
			return e.getMessage();
		}
		// The pack must match the titleId passed in. For example, a pack for A with titleId B
		// gives "The pack is for A, the game folder holds B.", or ".nup" in place of "folder" for
		// a .nup.
		if (!p.titleId.equals(titleId)) {
			return "The pack is for " + p.titleId + ", the game " + (Nup.isNup(game)
				? ".nup" : "folder") + " holds " + titleId + ".";
		}
		// An empty pack name is passed as null to Profile.missing, and any text it returns stops
		// the add.
		String error = Profile.missing(titleId, p.name.isEmpty() ? null : p.name);
		if (error != null) {
			return error;
		}
		// A .nup needs its romfs path resolved through the pack, which can fail on reading or give
		// null. A folder only needs p.romfs to find the pack's relative romfsRel inside it.
		if (Nup.isNup(game)) {
			String romfs;
			try {
				romfs = p.romfsPath(game);
			} catch (IOException e) {
				return Tx.s(R.string.err_game_cannot_be_used, game.getName(), e.getMessage());
			}
			if (romfs == null) {
				return Tx.s(R.string.err_game_has_no_romfs, game.getName(), p.romfsSelector(), p.version);
			}
		} else if (p.romfs(game) == null) {
			return Tx.s(R.string.err_no_romfs_in, game.toString(), p.romfsRel);
		}
		// The entry's name falls back to the title ID, and the copies list goes to Game.put
		// unchanged.
		Game.put(this, new Game(titleId, p.name.isEmpty() ? titleId : p.name,
			game.getPath(), pack.getPath()), copies);
		return null;
	}

	// Removes the game's entry from the library; a copy in the app's own storage
	// gets its own dialog, which can also delete the copy.
	private void confirmRemove(Game g) {
		File save = Folders.save(this, g);
		// CopyPlan.isCopy decides from the app storage root and gameDir. Copies never reach the
		// plain removal dialog below.
		if (CopyPlan.isCopy(AppStorage.root(this), g.gameDir)) {
			confirmRemoveCopy(g, save);
			return;
		}
		Ui.confirmDanger(this, Tx.s(R.string.home_remove_name, g.name),
			save != null
				? Tx.s(R.string.home_remove_entry_message_save, save.getPath())
				: Tx.s(R.string.home_remove_entry_message),
			Tx.s(R.string.common_remove), () -> {
				// Entries are matched by gameDir, so every entry for this folder is removed, not
				// only g. This path also forgets the picked .nup record for the folder.
				List<Game> all = Game.load(this);
				all.removeIf(o -> o.gameDir.equals(g.gameDir));
				Game.save(this, all);
				PickedNup.forget(this, new File(g.gameDir));
				refresh();
			});
	}

	// A copy can lose only its library entry, or be deleted from disk as well.
	private void confirmRemoveCopy(Game g, File save) {
		// Shared by both buttons, so the entry leaves the library the same way whether or not the
		// copy is deleted.
		Runnable removeRecord = () -> {
			List<Game> all = Game.load(this);
			all.removeIf(o -> o.gameDir.equals(g.gameDir));
			Game.save(this, all);
			refresh();
		};
		new PadFocus.Builder(this)
			.setTitle(Tx.s(R.string.home_remove_name, g.name))
			.setMessage(save != null
				? Tx.s(R.string.home_remove_copy_message_save, g.gameDir, save.getPath())
				: Tx.s(R.string.home_remove_copy_message, g.gameDir))
			.setPositiveButton(Tx.s(R.string.home_remove_only),
				(d, w) -> removeRecord.run())
			.setNeutralButton(Tx.s(R.string.home_delete_the_copy), (d, w) ->
				Ui.confirmDanger(this, Tx.s(R.string.home_delete_the_copy_2),
					Tx.s(R.string.home_delete_copy_confirm, g.gameDir),
					Tx.s(R.string.home_delete), () -> {
						// The record is removed before deletion, so a partial delete leaves no
						// entry pointing at the copy. Only the error dialog reports what remained.
						removeRecord.run();
						if (!GameCopy.deleteCopy(this, new File(g.gameDir))) {
							error(Tx.s(R.string.err_not_all_deleted, g.gameDir));
						}
					}))
			.setNegativeButton(Tx.s(R.string.common_cancel), null)
			.show();
	}

	/**
	 * Does nothing further while needAccess returns true for the game folder. Otherwise every gate
	 * below either returns after a dialog or falls through to the next, ending in start.
	 */
	void launch(Game picked) {
		if (!needAccess(new File(picked.gameDir))) {
			// With the Switch edition on, the game plays through its edition entry;
			// without a pack for that edition, say so and stop.
			if (Edition.on(this, picked.titleId) && Edition.offered(picked)) {
				Game editionGame = Edition.forPlay(this, picked);
				if (editionGame == null) {
					Ui.explain(this, Tx.s(R.string.home_no_pack_for_the_switch),
						Tx.s(R.string.home_edition_needs_pack,
							Edition.name(picked), Edition.program1(new File(picked.gameDir))),
						"Game: " + picked.gameDir)
						.setPositiveButton(android.R.string.ok, null).show();
					return;
				}
				// From here on the edition entry stands in for the picked game.
				picked = editionGame;
			}
			// repack may return a different Game. Every later check, and start, uses g, not
			// picked.
			Game g = Folders.repack(this, picked);
			// A save that went missing gets its own dialog before anything else.
			File savedGone = Folders.goneSave(this, g);
			if (savedGone != null) {
				Folders.saveGoneDialog(this, g, savedGone);
				return;
			}
			// The game file itself is gone: offer to pick it again or remove the entry.
			String gone = gone(g);
			if (gone != null) {
				Ui.explain(this, Tx.s(R.string.home_game_file_gone),
					GameFile.goneText(new File(g.gameDir).getName()), gone)
					.setPositiveButton(Tx.s(R.string.home_pick_it_again), (d, w) -> relink(g))
					.setNeutralButton(Tx.s(R.string.home_remove), (d, w) -> confirmRemove(g))
					.setNegativeButton(Tx.s(R.string.common_cancel), null)
					.show();
				return;
			}
			// A missing profile stops the launch with a plain error, before the busy checks.
			String lacks = Profile.missing(g.titleId, g.name);
			if (lacks != null) {
				error(lacks);
				return;
			}
			// Do not start while the save or the pack of this title is being worked on.
			if (SaveUi.busy(g.titleId)) {
				error(Tx.s(R.string.err_save_busy, g.name));
				return;
			}
			if (PackUi.busy(g.titleId)) {
				error(Tx.s(R.string.err_pack_busy, g.name));
				return;
			}
			File game = new File(g.gameDir);
			// dump decides whether later dialogs offer Prepare or only a new pack folder.
			boolean dump = Ondevice.isDump(game);
			// Opens the folder picker for a new pack for this game.
			Runnable repickPack = () -> {
				pendingGame = game;
				pendingId = g.titleId;
				pickFolder(REQ_PACK_FOLDER, Tx.s(R.string.common_pick_the_pack_folder_the));
			};
			// An unreadable pack stops the launch. A dump gets the pack problem dialog with a
			// repick, and any other game gets only an explanation.
			Pack pack;
			try {
				pack = Pack.read(new File(g.packDir));
			} catch (IOException e) {
				if (dump) {
					packProblem(g, Tx.s(R.string.home_this_game_has_no_pack_2), e.getMessage(),
						repickPack);
					return;
				}
				Ui.explain(this, Tx.s(R.string.home_no_pack_for_this_game),
					Tx.s(R.string.home_this_game_has_no_pack),
					e.getMessage() + "\nPack: " + g.packDir)
					.setPositiveButton(android.R.string.ok, null)
					.show();
				return;
			}
			// A null blocker passes straight to the shader checks. Otherwise BuildCheck decides
			// whether this is a pack fault or a version question the user may override.
			String blocker = PackCheck.blocking(this, pack, game);
			if (blocker != null) {
				BuildCheck.Result check = BuildCheck.build(pack, game);
				// Anything but an unsupported game version or a romfs mismatch is a pack
				// problem: the blocker's first paragraph leads, the rest is the detail.
				if (pack.unfinishedModule() != null
					|| PackCheck.rewriting(this, pack.dir, game, pack.titleId) != null
					|| check.kind != BuildCheck.Kind.UNSUPPORTED && check.kind != BuildCheck.Kind.ROMFS) {
					// For example, "Bad pack\n\nmodule missing" splits into the lead "Bad pack"
					// and the rest "module missing". With no blank line, or one at index 0, the
					// whole text is the lead and the rest is empty.
					int cut = blocker.indexOf("\n\n");
					String lead = cut > 0 ? blocker.substring(0, cut) : blocker;
					String rest = cut > 0 ? blocker.substring(cut + 2) : "";
					packProblem(g, lead, rest, repickPack);
					return;
				}
				// An unsupported version may still be played once the user agrees.
				if (!playAnyway.contains(g.gameDir)) {
					Ui.explain(this, Tx.s(R.string.home_unsupported_game_version),
						check.message + "\n\n" + (check.kind == BuildCheck.Kind.UNSUPPORTED
							? PrepareText.UNSUPPORTED_WARNING()
							: PrepareText.ANYWAY_WARNING()),
						check.detail + "\nPack: " + g.packDir)
						.setPositiveButton(Tx.s(R.string.home_play_anyway), (d, w) -> {
							// The folder is recorded before relaunching, so the rerun passes this
							// gate and only logs a warning. The choice lasts while the static set
							// lives.
							playAnyway.add(g.gameDir);
							launch(g);
						})
						.setNegativeButton(Tx.s(R.string.common_cancel), null)
						.show();
					return;
				}
				Log.w("daltavik", g.titleId + ": Play anyway: " + check.kind + ": " + check.detail);
			}
			// Shader library problems: some still let the game start, others ask first.
			String problem = Pack.libraryProblem(new File(g.packDir), g.titleId);
			// The branches are tried in order, so on-demand shaders win over a playable, legacy or
			// switched-off library.
			if (problem != null && Pack.shadersOnDemand(new File(g.packDir), g.titleId,
				Prefs.layerEnv(this, g.titleId))) {
				// Once the explanation has been shown for this title, on-demand shaders fall
				// through to start with no dialog.
				if (!Prefs.layerExplained(this, g.titleId)) {
					// Explained once per game.
					Prefs.markLayerExplained(this, g.titleId);
					new PadFocus.Builder(this)
						.setTitle(Tx.s(R.string.home_shaders_build_as_you_play))
						.setMessage(PrepareText.LAYER_FIRST_RUN())
						.setPositiveButton(Tx.s(R.string.common_play),
							(d, w) -> start(g))
						.setNegativeButton(Tx.s(R.string.common_cancel), null)
						.show();
					return;
				}
			} else if (problem != null && Pack.playableLibrary(new File(g.packDir), g.titleId) != null) {
				if (dump) {
					Ondevice.autoUpdate(this, game, new File(g.packDir), g.titleId);
				}
			} else if (problem != null && Pack.legacyLibrary(new File(g.packDir), g.titleId) != null) {
				// A legacy library: warn and start anyway.
				if (dump) {
					Ondevice.autoUpdate(this, game, new File(g.packDir), g.titleId);
				}
				Toast.makeText(this, ShaderLibs.legacyWarning(dump),
					Toast.LENGTH_LONG).show();
			} else if (problem != null
				&& GameSettings.layerOff(this, new File(g.packDir), g.titleId) == ShaderState.Off.SWITCH
				&& Pack.libraryOf(new File(g.packDir)) == null) {
				// The shader layer is switched off while the pack holds no library of its own.
				AlertDialog.Builder missing = new PadFocus.Builder(this)
					.setTitle(Tx.s(R.string.home_shaders_missing))
					.setMessage(GameSettings.neededText(new File(g.packDir), g.titleId,
						ShaderState.Off.SWITCH, dump))
					.setPositiveButton(Tx.s(R.string.home_turn_on_and_play), (d, w) -> {
						// Turns the layer build on for this title, then launch reruns every check
						// with the new setting.
						Prefs.layerBuild(this, g.titleId, true);
						refresh();
						launch(g);
					})
					.setNegativeButton(Tx.s(R.string.common_cancel), null);
				if (dump) {
					missing.setNeutralButton(Tx.s(R.string.common_prepare),
						(d, w) -> Ondevice.prepare(this, game, false));
				} else {
					missing.setNeutralButton(Tx.s(R.string.home_pick_pack_folder),
						(d, w) -> repickPack.run());
				}
				missing.show();
				return;
			} else if (problem != null) {
				// Any other library problem: a dump is offered Prepare, a folder may start without
				// shaders, and both may repick the pack.
				AlertDialog.Builder warn = new PadFocus.Builder(this)
					.setTitle(Tx.s(R.string.home_shaders_missing))
					.setMessage((dump ? Ondevice.shadersText(new File(g.packDir), g.titleId)
						: Tx.s(R.string.home_without_them_the_game_draws))
						+ "\n\n" + problem)
					.setNeutralButton(Tx.s(R.string.home_pick_pack_folder),
						(d, w) -> repickPack.run())
					.setNegativeButton(Tx.s(R.string.common_cancel), null);
				if (dump) {
					warn.setPositiveButton(Tx.s(R.string.common_prepare),
						(d, w) -> Ondevice.prepare(this, game, false));
				} else {
					warn.setPositiveButton(Tx.s(R.string.home_start_anyway),
						(d, w) -> start(g));
				}
				warn.show();
				return;
			}
			// Reached only when no gate above returned.
			start(g);
		}
	}

	// Explains why the pack cannot start the game; a dump can also be prepared again.
	private void packProblem(Game g, String lead, String raw, Runnable repick) {
		File dump = new File(g.gameDir);
		boolean prepare = Ondevice.isDump(dump);
		// The Prepare again text and button are added only for a dump. A non-empty raw detail goes
		// before the pack path in the detail text.
		AlertDialog.Builder b = Ui.explain(this, Tx.s(R.string.home_the_pack_cannot_start_this),
			lead + (prepare ? Tx.s(R.string.home_n_nprepare_again_rewrites_the) : ""),
			(raw.isEmpty() ? "" : raw + "\n") + "Pack: " + g.packDir)
			.setNegativeButton(Tx.s(R.string.common_cancel), null)
			.setNeutralButton(Tx.s(R.string.home_pick_pack_folder), (d, w) -> repick.run());
		if (prepare) {
			b.setPositiveButton(Tx.s(R.string.common_prepare_again),
				(d, w) -> Ondevice.prepare(this, dump, false));
		}
		b.show();
	}

	/**
	 * Calls Ondevice.playTakesLead and Game.touch, then hands the title ID, name, game path and
	 * pack path to GameActivity as extras.
	 */
	private void start(Game g) {
		Ondevice.playTakesLead(this);
		Game.touch(this, g);
		Intent intent = new Intent(this, GameActivity.class)
			.putExtra("title_id", g.titleId)
			.putExtra("name", g.name)
			.putExtra("game", g.gameDir)
			.putExtra("pack", g.packDir);
		// Passes the no-pause request this screen was started with on to the game.
		if (getIntent().getBooleanExtra("no_pause", false)) {
			intent.putExtra("no_pause", true);
		}
		startActivity(intent);
	}

	// The overlay settings sheet.
	private void overlayItems() {
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		Overlay.rows(this, box, null);
		// Closing the sheet in any way refreshes the settings rows.
		Ui.sheet(this, Tx.s(R.string.home_overlay), box)
			.setPositiveButton(Tx.s(R.string.common_done), null)
			.setOnDismissListener(d -> refreshSettings())
			.show();
	}

	// The label of the chosen game resolution.
	private String resLabel() {
		return Prefs.windowName(Prefs.window(this), true);
	}

	private void gameRes() {
		// A stored window that is not in WINDOWS gives index -1, which max turns into 0, so the
		// first entry shows as checked.
		int cur = Math.max(0, Arrays.asList(Prefs.WINDOWS).indexOf(Prefs.window(this)));
		new PadFocus.Builder(this)
			.setTitle(Tx.s(R.string.home_game_resolution))
			.setSingleChoiceItems(Prefs.WINDOW_NAMES, cur, (d, which) -> {
				// The chosen index goes straight into WINDOWS, so WINDOW_NAMES must list the same
				// entries in the same order.
				Prefs.window(this, Prefs.WINDOWS[which]);
				refreshSettings();
				d.dismiss();
			})
			.setNegativeButton(Tx.s(R.string.common_cancel), null)
			.show();
	}

	// A negative cap is the default, zero leaves the frame rate to the game.
	static String capLabel(int cap) {
		if (cap < 0) {
			return Tx.s(R.string.home_default);
		}
		return cap == 0 ? Tx.s(R.string.game_the_game_s_own) : cap + " fps";
	}

	private void fpsCap() {
		int cur = Prefs.fpsCap(this);
		// labels has one extra leading slot for the default (-1), so FPS_CAPS[i] sits at i + 1.
		// For example, with caps {30, 60} and a stored 60, the labels are default, "30 fps", "60
		// fps" and index 2 is checked.
		String[] labels = new String[Prefs.FPS_CAPS.length + 1];
		labels[0] = capLabel(-1);
		int checked = 0;
		for (int i = 0; i < Prefs.FPS_CAPS.length; i++) {
			labels[i + 1] = capLabel(Prefs.FPS_CAPS[i]);
			if (Prefs.FPS_CAPS[i] == cur) {
				checked = i + 1;
			}
		}
		new PadFocus.Builder(this)
			.setTitle(Tx.s(R.string.common_frame_rate_cap))
			.setSingleChoiceItems(labels, checked, (d, which) -> {
				// Index 0 maps back to -1, and other indexes shift down by one into FPS_CAPS. A
				// stored cap not in the list leaves the default checked.
				Prefs.fpsCap(this, which == 0 ? -1 : Prefs.FPS_CAPS[which - 1]);
				refreshSettings();
				d.dismiss();
			})
			.setNegativeButton(Tx.s(R.string.common_cancel), null)
			.show();
	}

	// The frame generation sheet, with a button to pick the DLL it needs.
	private void frameGen() {
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		// The note asks for the DLL only when Lsfg.find returned null.
		File dll = Lsfg.find(this);
		Lsfg.rows(this, box, Lsfg.note
			+ (dll != null ? "" : Tx.s(R.string.game_put_dll_in_documents)),
			() -> { });
		Ui.add(box, Ui.small(this,
			Tx.s(R.string.home_ported_from_eden_gpl_3)), 10);
		Ui.sheet(this, Tx.s(R.string.home_frame_generation), box)
			.setPositiveButton(Tx.s(R.string.common_done), null)
			.setOnDismissListener(d -> refreshSettings())
			.setNeutralButton(Tx.s(R.string.home_pick_lossless_dll), (d, w) -> startActivityForResult(
				new Intent(Intent.ACTION_OPEN_DOCUMENT)
					.addCategory(Intent.CATEGORY_OPENABLE)
					.setType("*/*"),
				REQ_LSFG))
			.show();
	}

	// Shares the newest log, of one game when a title ID is given.
	private void shareLog() {
		shareLog((String) null);
	}

	/**
	 * A null titleId asks for the newest log of any game, and the error text differs for the two
	 * cases.
	 */
	private void shareLog(String titleId) {
		File log = LogProvider.newest(this, titleId);
		if (log == null) {
			error(titleId == null ? Tx.s(R.string.home_no_log_yet)
				: Tx.s(R.string.home_no_log_of_this_game));
		} else {
			shareLog(log);
		}
	}

	// Shares one log, or two when a second file is given.
	void shareLog(File log) {
		shareLog(log, null);
	}

	/**
	 * With digest set, both uris go out as a multiple send. The subject always names log.
	 */
	void shareLog(File log, File digest) {
		Uri uri = LogProvider.uri(log);
		Intent send;
		if (digest == null) {
			send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_STREAM, uri);
		} else {
			send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
					new ArrayList<>(List.of(uri, LogProvider.uri(digest))));
		}
		send.putExtra(Intent.EXTRA_SUBJECT, "daltavik log " + log.getName());
		// The read grant reaches only the uris named in the clip data.
		ClipData clip = ClipData.newRawUri(log.getName(), uri);
		if (digest != null) {
			clip.addItem(new ClipData.Item(LogProvider.uri(digest)));
		}
		send.setClipData(clip);
		// The grant applies to the uris in the clip data set just above, which is why digest is
		// added there as well.
		send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(send, "Share " + log.getName()));
	}

	// Opens a link in whatever app handles it, or says that none can.
	void openLink(String url) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			// Only a missing handler is caught. The url is shown in the error as given.
			error(Tx.s(R.string.err_no_app_can_open, url));
		}
	}

	/**
	 * Shows the text in a single OK dialog. The launch gates use it to stop with a message.
	 */
	void error(String text) {
		new PadFocus.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
	}

	// Labels of picker values, taken from the string arrays in the resources.
	private static String padPanelLabel(int value) {
		// value indexes straight into arr_pad_open, so it must be within the array's bounds.
		return Tx.arr(R.array.arr_pad_open)[value]
			+ Tx.s(R.string.game_by_touch_swipe_or_back);
	}

	private static String touchLabel(int mode) {
		// Mode 0 has its own text, and other modes index arr_touch_mode.
		return mode == 0 ? Tx.s(R.string.home_auto_hidden_while_a_controller)
			: Tx.arr(R.array.arr_touch_mode)[mode];
	}

	private static String rotationLabel(boolean portraitLock) {
		return portraitLock
			? Tx.s(R.string.home_automatic_the_game_follows_the)
			: Tx.s(R.string.home_landscape_the_game_window_stays);
	}

	/**
	 * Shared single-choice picker: set receives the chosen index, then the settings rows refresh
	 * and the dialog closes.
	 */
	private void pick(String title, String[] labels, int current, IntConsumer set) {
		new PadFocus.Builder(this)
			.setTitle(title)
			.setSingleChoiceItems(labels, current, (dialog, which) -> {
				set.accept(which);
				refreshSettings();
				dialog.dismiss();
			})
			.setNegativeButton(Tx.s(R.string.common_cancel), null)
			.show();
	}

	// The views and state of one game tile on the shelf.
	static final class TileInfo {
		final String name;
		final TextView st;
		final View.OnClickListener open;
		/**
		 * The fields below are not final and are filled in after construction.
		 */
		TextView sub;
		ProgressBar pb;
		ProgressRing ring;
		ProgressRing badge;
		View ov;
		TextView ot;
		boolean work;
		// The progress line of the work in progress.
		String workLine;
		String version;

		TileInfo(String name, TextView st, View.OnClickListener open) {
			this.name = name;
			this.st = st;
			this.open = open;
		}
	}
}
