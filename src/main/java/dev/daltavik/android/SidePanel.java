/*
 * Shows the game's settings as an overlay that slides in from the right. A dim scrim fills the
 * frame and a sheet holds a tab strip above a scrolling column. The column is cleared and refilled
 * by build() whenever the panel opens, the tab changes or a row asks for a rebuild, and look()
 * then reapplies the user's sizes. Rows save each choice through Prefs and push it to the running
 * game through Native calls or appended ctl.txt lines. Gamepad keys and stick motion enter through
 * padKey() and padMotion() and drive focus with timed repeats. While the panel is open, refresh()
 * polls the host's status on a half-second or one-second tick and rewrites the live status lines
 * that build() keeps in fields.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * The in-game side panel: the game's settings in four tabs, sliding in from
 * the right. It is driven by touch or by a gamepad.
 */
final class SidePanel extends FrameLayout {

    /** The tabs, left to right. */
    private static final int TAB_PERF = 0, TAB_DISPLAY = 1, TAB_CONTROLS = 2, TAB_GENERAL = 3;
    /**
     * Within this class only the length of this array is read; the labels shown come from the
     * localized tab array, whose order must match the TAB_ constants.
     */
    static final String[] TAB_NAMES =
            {"Performance", "Display", "Controls", "General"};

    /* View ids of the rows that keep focus across a rebuild. */
    private static final int ID_SIZE = 5000;
    /**
     * Each base leaves room for a run of child ids: panelRows adds the option index to ID_SIZE or
     * ID_TEXT, and picture() adds 0 or 1 to ID_FIT, so a listener recovers the index as id minus
     * base.
     */
    private static final int ID_TEXT = 5100;
    private static final int ID_FIT = 5200;
    /**
     * Given to the button-mapping row so rebuild(ID_MAP) can hand focus back to it after the
     * mapping screen returns.
     */
    private static final int ID_MAP = 5300;
    /**
     * Given to the player-1 row; rebuild(ID_ONE) restores focus to it after a pick.
     */
    private static final int ID_ONE = 5400;
    private static final int ID_LABEL = 5450;
    private static final int ID_RES = 5500;
    /**
     * Given to the preset row, which is separate from ID_RES so each resolution path restores
     * focus to its own row.
     */
    private static final int ID_RES_PRESET = 5590;

    private final Activity act;
    /**
     * Run by open() on each change from closed to open, before the rows are built.
     */
    Runnable onOpen;
    /**
     * The column inside the scroll view; every row helper appends to it, and build() refills it
     * from empty.
     */
    private final LinearLayout box;
    private final ScrollView scroll;
    private final LinearLayout tabs;
    /**
     * The sliding part of the panel. Its layout width sets both its size and how far open() and
     * close() translate it off screen.
     */
    private final View sheet;
    /**
     * Owner-supplied rows: controls() asks for the on-screen control rows and picture() asks for
     * the position rows.
     */
    private final Rows rows;
    /**
     * Index of the tab being shown. close() leaves it alone, so reopening shows the last tab used.
     */
    private int tab = TAB_PERF;

    /** Rows the panel's owner builds into the panel. */
    interface Rows {
        /**
         * Called by controls() under the on-screen controls heading, appending to the given
         * column.
         */
        void controls(LinearLayout box);
        /**
         * Called at the end of picture() on the Display tab.
         */
        void position(LinearLayout box);
    }

    /**
     * The scrim is added before the sheet, so the sheet is drawn on top and catches its own
     * touches. The panel starts GONE until open() shows it.
     */
    SidePanel(Activity act, Rows rows) {
        super(act);
        this.act = act;
        this.rows = rows;
        // Scale from dp to pixels; at density 2, the 16 dp padding below becomes 32 px.
        final float d = getResources().getDisplayMetrics().density;
        /* A dim tint over the game; tapping it closes the panel. */
        View scrim = new View(act);
        scrim.setBackgroundColor(0x66000000);
        scrim.setOnClickListener(v -> close());
        // Fills the whole frame, so any tap outside the sheet lands here and closes the panel.
        addView(scrim, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        final int pad = Math.round(16 * d);
        box.setPadding(pad, pad, pad, pad);
        scroll = new ScrollView(act);
        // The column sits in a ScrollView so tabs with more rows than fit can scroll.
        scroll.addView(box);

        /* Rounded corners on the left side only. */
        LinearLayout sheet = new LinearLayout(act);
        sheet.setOrientation(LinearLayout.VERTICAL);
        final float radius = 24 * d;
        GradientDrawable sbg = new GradientDrawable();
        sbg.setColor(0xF01C1C1F);
        // GradientDrawable takes four x/y radius pairs in the order top-left, top-right,
        // bottom-right, bottom-left, so only the two left corners are rounded.
        sbg.setCornerRadii(new float[]{radius, radius, 0, 0, 0, 0, radius, radius});
        sheet.setBackground(sbg);
        /* The outline runs past the right edge, so only the left corners
         * are clipped round. */
        sheet.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override
            public void getOutline(View v, android.graphics.Outline o) {
                o.setRoundRect(0, 0, v.getWidth() + Math.round(radius),
                        v.getHeight(), radius);
            }
        });
        // Clipping to the outline also trims the tab strip's square background to the rounded
        // corners.
        sheet.setClipToOutline(true);
        /* A dark strip behind the tabs; the pills sit on top of it. */
        tabs = new LinearLayout(act);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setGravity(Gravity.CENTER_VERTICAL);
        final int bar = Math.round(6 * d);
        tabs.setPadding(bar, bar, bar, bar);
        GradientDrawable barBg = new GradientDrawable();
        barBg.setColor(0xFF2A2A2E);
        tabs.setBackground(barBg);
        sheet.addView(tabs, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 lets the scroll view take all the height the tab strip leaves.
        sheet.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        /* The width follows the user's panel size. */
        addView(sheet, new LayoutParams(
                PanelLook.widthPx(Prefs.panelSize(act), d,
                        act.getResources().getDisplayMetrics().widthPixels),
                LayoutParams.MATCH_PARENT, Gravity.END));
        // Kept as a field for the open and close animations and for inside(), which bounds pad
        // focus to this subtree.
        this.sheet = sheet;
        // The listener hears focus changes across the whole view tree; focusMoved() ignores those
        // outside the sheet.
        getViewTreeObserver().addOnGlobalFocusChangeListener(
                (o, n) -> focusMoved(o, n));
        setVisibility(GONE);
    }

    /* Key codes for confirm and back; B confirms and A goes back until
     * padButtons() says otherwise. */
    private int confirm = KeyEvent.KEYCODE_BUTTON_B;
    /**
     * padDialog() reads these fields at key time, so a later padButtons() call also changes how
     * open dialogs react.
     */
    private int back = KeyEvent.KEYCODE_BUTTON_A;

    /** The key codes the panel treats as confirm and back: {@code [confirm, back]}. */
    void padButtons(int[] buttons) {
        // The array needs at least two entries: index 0 becomes confirm and index 1 becomes back.
        confirm = buttons[0];
        back = buttons[1];
    }

    /**
     * Set by open() and cleared by close(). The closing animation is still running after this
     * turns false.
     */
    private boolean open;

    boolean isOpen() {
        return open;
    }

    /**
     * The touch path: unlike padToggle() it forces no focus, so touch mode is left as it is.
     */
    void toggle() {
        if (open) close();
        else open();
    }

    /** Opened by the pad, so focus follows: the pad has to be able to drive it. */
    void padToggle() {
        // ensureFocus is posted so it runs after open() has built and laid out the rows.
        if (open) close();
        else { open(); post(this::ensureFocus); }
    }

    void open() {
        // A second open() while open does nothing, so onOpen and the slide-in run once per
        // opening.
        if (open) return;
        open = true;
        if (onOpen != null) onOpen.run();
        // Rows are always built from scratch, so values changed elsewhere while closed show up on
        // opening.
        box.removeAllViews();
        build();
        look();
        setVisibility(VISIBLE);
        // With END gravity, translating by the full width starts the sheet just past the right
        // edge; it then slides to 0 over 180 ms.
        sheet.setTranslationX(sheet.getLayoutParams().width);
        sheet.animate().translationX(0).setDuration(180).start();
        // Posted so focus lands after layout. It checks open again because the panel may close
        // before the post runs.
        post(() -> {
            if (open && !isInTouchMode()) focusFirst();
        });
        // Dropping any pending tick before refresh() posts a new one leaves a single tick in the
        // queue.
        removeCallbacks(tick);
        refresh();
    }

    void close() {
        if (!open) return;
        open = false;
        // Clearing the held stick and direction means a direction held while closing does not
        // resume repeating on the next open.
        stickHeld = 0;
        heldDir = 0;
        removeCallbacks(repeat);
        // Slides out by the sheet's width over 150 ms. The end action hides the panel only if it
        // was not reopened during the animation.
        sheet.animate().translationX(sheet.getLayoutParams().width)
                .setDuration(150).withEndAction(() -> {
            if (!open) setVisibility(GONE);
        }).start();
    }

    /* ---- gamepad navigation: d-pad and sticks, with repeat while a
     * direction is held. ---- */

    private int heldDir;
    /**
     * The direction last derived from stick or hat motion, kept apart from heldDir so a stick move
     * can release exactly what it pressed.
     */
    private int stickHeld;
    /**
     * Count of repeats since the last press, passed to PadPanel.repeatDelay to set the next delay.
     */
    private int repeats;
    /**
     * One Runnable instance, so removeCallbacks can cancel the pending repeat.
     */
    private final Runnable repeat = this::repeatTick;

    /**
     * Handles a gamepad key while the panel is open: directions, back, the
     * shoulders for the tabs, and confirm. The system Back key passes
     * through; every other key is consumed.
     */
    boolean padKey(KeyEvent event) {
        // Events from a pad that reach here are consumed, apart from the system Back key.
        final int code = event.getKeyCode();
        if (code == KeyEvent.KEYCODE_BACK) return false;
        // Only the first down counts; the key's own auto-repeat is ignored because repeatTick()
        // times repeats itself.
        final boolean down = event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0;
        final boolean up = event.getAction() == KeyEvent.ACTION_UP;
        // A non-zero value marks a direction key; its down presses and its up releases, and every
        // event of it is consumed.
        final int held = PadPanel.ofKey(code);
        if (held != 0) {
            if (down) press(held);
            else if (up) release(held);
            return true;
        }
        // Other keys act only on their first down; repeats and releases are swallowed.
        if (!down) return true;
        final View focused = findFocus();
        // A focused view counts as a target only out of touch mode, since in touch mode the ring
        // is not drawn.
        final boolean hasTarget = focused != null && !isInTouchMode();
        // Back is tested first, so a code set as back never reaches the shoulder or confirm
        // branches, even if it equals one of them.
        if (code == back) close();
        else if (code == KeyEvent.KEYCODE_BUTTON_L1 || code == KeyEvent.KEYCODE_BUTTON_R1) {
            // Focus is secured before the switch so that showTab(), which focuses only out of
            // touch mode, leaves the pad a focused row.
            if (!hasTarget) ensureFocus();
            // PadPanel.tab gets the current tab, -1 for L1 or +1 for R1, and the tab count;
            // showTab() ignores a result equal to the current tab.
            showTab(PadPanel.tab(tab, code == KeyEvent.KEYCODE_BUTTON_L1 ? -1 : 1, TAB_NAMES.length));
        }
        else if (code == confirm || code == KeyEvent.KEYCODE_DPAD_CENTER
                || code == KeyEvent.KEYCODE_ENTER) {
            if (!hasTarget) {
                /* The first press only gives the pad a focused view. */
                ensureFocus();
            } else {
                activate();
            }
        }
        return true;
    }

    /**
     * Non-move events are consumed and ignored. The hat axes are read first, and the left stick
     * only when the hat gives no direction; the last stick direction is passed in with each.
     */
    boolean padMotion(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_MOVE) return true;
        int dir = PadPanel.stick(event.getAxisValue(MotionEvent.AXIS_HAT_X),
                event.getAxisValue(MotionEvent.AXIS_HAT_Y), stickHeld);
        if (dir == 0) dir = PadPanel.stick(event.getAxisValue(MotionEvent.AXIS_X),
                event.getAxisValue(MotionEvent.AXIS_Y), stickHeld);
        // Only a change of direction acts: the old one is released and the new one pressed. A
        // steady stick sends nothing more, and repeatTick() carries the repeat.
        if (dir != stickHeld) {
            if (stickHeld != 0) release(stickHeld);
            stickHeld = dir;
            if (dir != 0) press(dir);
        }
        return true;
    }

    /**
     * Pressing the direction already held does nothing, so a key and a stick on the same direction
     * do not restart the repeat. The first step happens at once and the first repeat waits
     * repeatDelay(0).
     */
    private void press(int dir) {
        if (dir == heldDir) return;
        heldDir = dir;
        repeats = 0;
        move(dir);
        removeCallbacks(repeat);
        postDelayed(repeat, PadPanel.repeatDelay(0));
    }

    /**
     * A release that does not match heldDir is ignored, so letting go of an older direction leaves
     * the newer one repeating.
     */
    private void release(int dir) {
        if (dir != heldDir) return;
        heldDir = 0;
        removeCallbacks(repeat);
    }

    /**
     * Stops when the panel closes or the direction is released. The counter is incremented before
     * the delay is read, so the second repeat uses repeatDelay(1).
     */
    private void repeatTick() {
        if (!open || heldDir == 0) return;
        move(heldDir);
        postDelayed(repeat, PadPanel.repeatDelay(++repeats));
    }

    /**
     * Turns a direction into a focus step. In touch mode or with nothing focused, the first
     * direction only calls ensureFocus().
     */
    private void move(int dir) {
        final View cur = findFocus();
        if (cur == null || isInTouchMode()) {
            /* Nothing focused yet: the first direction only takes focus. */
            ensureFocus();
            return;
        }
        /* Sideways, a SeekBar steps its own value and a radio row steps
         * its choice before focus moves on. */
        if (dir == 3 || dir == 4) {
            final int key = dir == 3 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
            // Passing the key to the SeekBar moves its progress one key increment, which its
            // change listener then reports.
            if (cur instanceof android.widget.SeekBar) {
                /* Dispatch the key itself so the bar steps and reports,
                 * the same call an arrow key makes. */
                cur.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
                return;
            }
            // When stepRadio() returns false, at a horizontal group's edge, the code falls through
            // to a normal focus search.
            if (cur instanceof RadioButton && cur.getParent() instanceof RadioGroup
                    && stepRadio((RadioGroup) cur.getParent(), cur, dir == 4 ? 1 : -1)) {
                return;
            }
        }
        final int focusDir = dir == 1 ? View.FOCUS_UP
                : dir == 2 ? View.FOCUS_DOWN
                : dir == 3 ? View.FOCUS_LEFT : View.FOCUS_RIGHT;
        View next = cur.focusSearch(focusDir);
        // inside() keeps pad focus within the sheet, so it never moves onto the scrim or the
        // game's views.
        if (next != null && inside(next)) {
            next.requestFocus();
            return;
        }
        /* Nothing further up or down: scroll the page instead. */
        if (focusDir == View.FOCUS_UP || focusDir == View.FOCUS_DOWN) {
            // Each press scrolls a third of the visible height; a 900 px viewport moves 300 px,
            // and a held direction keeps scrolling through repeats.
            scroll.smoothScrollBy(0, (focusDir == View.FOCUS_UP ? -1 : 1)
                    * scroll.getHeight() / 3);
        }
    }

    /**
     * Steps the choice of the radio group {@code cur} sits in by
     * {@code step}, focusing and clicking the new choice. A vertical group
     * always consumes the step; a horizontal one lets it go at its edges.
     */
    private boolean stepRadio(RadioGroup grp, View cur, int step) {
        // The mask marks the children a step may land on: visible, enabled RadioButtons only.
        // PadPanel.step picks the target index from it.
        final int n = grp.getChildCount();
        final boolean[] enabled = new boolean[n];
        for (int i = 0; i < n; i++) {
            final View c = grp.getChildAt(i);
            enabled[i] = c instanceof RadioButton && c.isEnabled()
                    && c.getVisibility() == View.VISIBLE;
        }
        /* A vertical group steps from its checked choice, a horizontal one
         * from the focused button. */
        final View checked = grp.getCheckedRadioButtonId() != View.NO_ID
                ? grp.findViewById(grp.getCheckedRadioButtonId()) : null;
        // A vertical group steps from its checked child when there is one; otherwise it steps from
        // the focused button.
        final int at = grp.getOrientation() == LinearLayout.VERTICAL && checked != null
                ? grp.indexOfChild(checked) : grp.indexOfChild(cur);
        final int to = PadPanel.step(enabled, at, step);
        // The same index means there is no neighbour to step to. A vertical group still consumes
        // the step so focus stays put, while a horizontal one returns false so move() can search
        // past it.
        if (to == at) {
            return grp.getOrientation() == LinearLayout.VERTICAL;
        }
        final View target = grp.getChildAt(to);
        // Focus moves first so the ring follows, and the click then checks the button and fires
        // the group's change listener.
        target.requestFocus();
        target.performClick();
        return true;
    }

    /** Presses whatever holds focus; a SeekBar is left alone. */
    private void activate() {
        final View cur = findFocus();
        if (cur == null || cur instanceof android.widget.SeekBar) return;
        cur.performClick();
    }

    /**
     * Walks up the parent chain until it meets the sheet or a parent that is not a View.
     */
    private boolean inside(View v) {
        for (Object p = v; p instanceof View; p = ((View) p).getParent()) {
            if (p == sheet) return true;
        }
        return false;
    }

    /** Gives the pad a focused view when nothing holds focus or touch mode is on. */
    private void ensureFocus() {
        if (!open) return;
        View cur = findFocus();
        if (cur != null && !isInTouchMode()) return;
        // Tab pills are the strip's first children in tab order, so the current tab's pill sits at
        // index tab. requestFocusFromTouch also takes the window out of touch mode, so
        // focusFirst() below can land.
        final View pill = tabs.getChildAt(tab);
        if (pill != null) pill.requestFocusFromTouch();
        focusFirst();
    }

    /**
     * Takes the first focusable in the column in forward order. It falls back to the current tab's
     * pill when the column has none.
     */
    private void focusFirst() {
        final ArrayList<View> items = box.getFocusables(
                View.FOCUS_FORWARD);
        final View target = items.isEmpty() ? tabs.getChildAt(tab) : items.get(0);
        if (target != null) target.requestFocus();
    }

    /* ---- focus ring ---- */

    private static final int FOCUS = 0xFFFFD54F;

    /**
     * The one view carrying the ring as its foreground; each focus change clears it first, so at
     * most one ring is drawn.
     */
    private View lit;

    /**
     * Draws a ring over the focused view inside the panel while not in
     * touch mode, clearing the ring of the view before it.
     */
    private void focusMoved(View old, View now) {
        if (lit != null) {
            lit.setForeground(null);
            lit = null;
        }
        if (now == null || !inside(now) || isInTouchMode()) return;
        final float d = getResources().getDisplayMetrics().density;
        GradientDrawable ring = new GradientDrawable();
        ring.setColor(0x26FFD54F);
        ring.setStroke(Math.round(2.5f * d), FOCUS);
        ring.setCornerRadius(14 * d);
        now.setForeground(ring);
        lit = now;
    }

    /**
     * Lets the pad's confirm and back keys drive a dialog: back cancels it,
     * confirm presses the focused item. Out of touch mode the negative
     * button takes focus first. Returns the dialog it was handed.
     */
    private AlertDialog padDialog(AlertDialog dlg) {
        dlg.setOnKeyListener((d, code, ev) -> {
            if (code != confirm && code != back) return false;
            if (ev.getAction() != KeyEvent.ACTION_DOWN || ev.getRepeatCount() != 0) {
                return true; /* repeats and releases are consumed too */
            }
            if (code == back) {
                d.cancel();
                return true;
            }
            /* Confirm is passed on as a D-pad centre press. */
            dlg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            dlg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
            return true;
        });
        // Buttons exist only once the dialog is shown; each caller passes the result of show(). A
        // dialog without a negative button yields null, and then no focus is moved.
        final Button cancel =
                dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (cancel != null && !isInTouchMode()) cancel.requestFocus();
        return dlg;
    }

    /* ---- the tab bar ---- */

    private void tabBar() {
        tabs.removeAllViews();
        final float d = getResources().getDisplayMetrics().density;
        // Bar height is at least 48 dp, or the panel's row height when that is larger.
        final int h = Math.max(Math.round(48 * d),
                PanelLook.rowPx(Prefs.panelSize(act), d));
        final int gap = Math.round(4 * d);
        for (int i = 0; i < TAB_NAMES.length; i++) {
            final boolean on = i == tab;
            TextView t = new TextView(act);
            t.setText(Tx.arr(R.array.arr_panel_tabs)[i]);
            t.setGravity(Gravity.CENTER);
            t.setMaxLines(1);
            t.setIncludeFontPadding(false);
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            /* The text size is fitted to the bar afterwards, in tabTextSize(). */
            t.setPadding(gap, 0, gap, 0);
            t.setTypeface(on ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            t.setTextColor(on ? Color.BLACK : 0xFFE8EAED);
            GradientDrawable pill = new GradientDrawable();
            pill.setColor(on ? FOCUS : Color.TRANSPARENT);
            // A radius far beyond the pill's height gives fully round ends whatever the height.
            pill.setCornerRadius(999 * d);
            t.setBackground(pill);
            t.setSelected(on);
            /* Focusable, so the arrows reach the tabs as well as the shoulders. */
            t.setFocusable(true);
            final int index = i;
            t.setOnClickListener(v -> showTab(index));
            // The description reads as the tab name with its position, such as 2 of 4, and the
            // selected tab gets an extra suffix.
            t.setContentDescription(Tx.s(R.string.game_tab_n_of_m,
                    Tx.arr(R.array.arr_panel_tabs)[i], i + 1, TAB_NAMES.length)
                    + (on ? Tx.s(R.string.game_selected) : ""));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, h, 1);
            lp.setMarginStart(Math.round(2 * d));
            lp.setMarginEnd(Math.round(2 * d));
            tabs.addView(t, lp);
        }
        /* A square close button at the end of the bar. */
        TextView closeButton = new TextView(act);
        closeButton.setText("✕");
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        closeButton.setTextColor(0xFFE8EAED);
        closeButton.setFocusable(true);
        closeButton.setOnClickListener(v -> close());
        closeButton.setContentDescription(Tx.s(R.string.game_close_the_panel_back_to));
        // h by h, so the close button is square and matches the pills' height.
        tabs.addView(closeButton, new LinearLayout.LayoutParams(h, h));
        // Posted because the pills' widths are known only after the bar is laid out.
        tabs.post(this::tabTextSize);
    }

    /**
     * Once the bar is laid out, fits the tab text to it (16 sp down to 9 sp,
     * in half steps) and weights each tab by the width of its name.
     */
    private void tabTextSize() {
        // Only a complete bar, four pills plus the close button, is measured; otherwise the method
        // returns early.
        if (tabs.getChildCount() <= TAB_NAMES.length) return;
        final float d = getResources().getDisplayMetrics().scaledDensity;
        Paint p = new Paint();
        p.setTypeface(Typeface.DEFAULT_BOLD);
        // Names are measured in bold at 16 sp, the widest state a pill can take.
        p.setTextSize(d * 16f);

        float sp = 16f;
        final String[] tabNames = Tx.arr(R.array.arr_panel_tabs);
        final float[] naturalPx = new float[TAB_NAMES.length];
        float naturalSum = 0f, cellTotal = 0f, gapTotal = 0f;
        for (int i = 0; i < TAB_NAMES.length; i++) {
            final TextView t = (TextView) tabs.getChildAt(i);
            final LinearLayout.LayoutParams lp =
                    (LinearLayout.LayoutParams) t.getLayoutParams();
            naturalPx[i] = p.measureText(tabNames[i]);
            naturalSum += naturalPx[i];
            cellTotal += t.getWidth();
            gapTotal += t.getPaddingLeft() + t.getPaddingRight()
                    + lp.getMarginStart() + lp.getMarginEnd();
        }
        if (naturalSum > 0 && cellTotal > 0) {
            // The text scales by the room left over the names' natural width, in half-sp steps.
            // For example, cells of 800 px with 64 px of padding and margins and names totalling
            // 920 px give 736 × 16 / 920 = 12.8; doubled and floored that is 25, which becomes
            // 12.5 sp.
            sp = Math.min(16f, (float) Math.floor(
                    Math.max(0, cellTotal - gapTotal) * sp / naturalSum * 2f) / 2f);
        }
        // Never below 9 sp; names that still do not fit are cut with an ellipsis.
        sp = Math.max(9f, sp);

        for (int i = 0; i < TAB_NAMES.length; i++) {
            final TextView t = (TextView) tabs.getChildAt(i);
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
            t.setEllipsize(android.text.TextUtils.TruncateAt.END);
            final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) t.getLayoutParams();
            // Weighting by natural width gives longer names wider cells. The minimum of 1 keeps an
            // empty name from getting zero weight.
            lp.weight = Math.max(1f, naturalPx[i]);
            t.setLayoutParams(lp);
        }
    }

    /**
     * Ignored when closed or already on that tab. The scroll resets to the top, and refresh()
     * restarts the ticker at the new tab's rate.
     */
    private void showTab(int t) {
        if (!open || t == tab) return;
        tab = t;
        box.removeAllViews();
        build();
        look();
        scroll.scrollTo(0, 0);
        if (!isInTouchMode()) focusFirst();
        refresh();
    }

    /**
     * Applies the user's panel size and text size: the sheet's width, the
     * text scale of every row, and the minimum height of the controls.
     */
    private void look() {
        final float d = getResources().getDisplayMetrics().density;
        final int size = Prefs.panelSize(act);
        final int w = PanelLook.widthPx(size, d,
                getResources().getDisplayMetrics().widthPixels);
        if (sheet.getLayoutParams().width != w) {
            sheet.getLayoutParams().width = w;
            sheet.requestLayout();
        }
        final float text = PanelLook.textScale(Prefs.panelText(act));
        final int row = PanelLook.rowPx(size, d);
        look(box, text, row);
    }

    /**
     * The tab strip is not under box, so its text is fitted by tabTextSize() rather than scaled
     * here.
     */
    private static void look(View v, float text, int row) {
        if (v instanceof TextView) {
            /* Every label is scaled from its current size. */
            final TextView t = (TextView) v;
            // Multiplies the current size, so each row must be scaled once. Every caller clears
            // and refills box just before, so a 14 px label at scale 1.2 becomes 16.8 px, never
            // compounded.
            if (text != 1f) t.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    t.getTextSize() * text);
            // The minimum height applies only to tappable controls; plain labels keep their own
            // height.
            if (v instanceof Button || v instanceof android.widget.CompoundButton) {
                t.setMinHeight(row); /* tap targets, not text */
            }
        } else if (v instanceof android.widget.SeekBar) {
            v.setMinimumHeight(row);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0, n = ((ViewGroup) v).getChildCount(); i < n; i++) {
                look(((ViewGroup) v).getChildAt(i), text, row);
            }
        }
    }

    /** Rebuilds the rows after a change, keeping the scroll position and
     * giving focus back to the control {@code want}. */
    private void rebuild(int want) {
        post(() -> {
            if (!open) return;
            // Read before clearing, then restored in a second post after layout; scrolling an
            // empty column at once would be clamped to 0.
            final int scrollTo = scroll.getScrollY();
            box.removeAllViews();
            build();
            look();
            scroll.post(() -> {
                scroll.scrollTo(0, scrollTo);
                /* The control that changed keeps the focus. */
                View v = want != 0 ? box.findViewById(want) : null;
                if (v != null) v.requestFocus();
            });
            refresh();
        });
    }

    /* ---- rows ---- */

    private TextView head(String title) {
        TextView t = new TextView(act);
        t.setText(title);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextSize(15);
        t.setPadding(0, Math.round(18 * getResources().getDisplayMetrics().density),
                0, 0);
        box.addView(t);
        return t;
    }

    /**
     * Returns the view so a status line can later be rewritten, as refresh() does.
     */
    private TextView note(String text) {
        TextView t = new TextView(act);
        t.setText(text);
        t.setTextSize(12);
        t.setTextColor(0xFFCCCCCC);
        box.addView(t);
        return t;
    }

    /**
     * String.valueOf turns a missing extra into the text "null", so lookups always get a non-null
     * key.
     */
    private String game() {
        return String.valueOf(act.getIntent().getStringExtra("title_id"));
    }

    /**
     * Live lines that refresh() rewrites. build() nulls them each time, so refresh() skips lines
     * from another tab.
     */
    private TextView layerNow;
    private TextView lsfgNow;

    private TextView fpsNow;

    /**
     * Built only on the Performance tab. refresh() reaches it only on that tab, after build() has
     * made it.
     */
    private RadioGroup caps;

    /**
     * The tab strip is redone first. Display, Controls and General return early, and Performance
     * is the rows that follow.
     */
    private void build() {
        tabBar();
        layerNow = null;
        lsfgNow = null;
        fpsNow = null;
        caps = null;
        if (tab == TAB_DISPLAY) { display(); return; }
        if (tab == TAB_CONTROLS) { controls(); return; }
        if (tab == TAB_GENERAL) { general(); return; }
        head(Tx.s(R.string.common_frame_rate_cap));
        caps = new RadioGroup(act);
        // Limited titles choose from the pace caps. Button ids are 3000 plus the index, and the
        // listener maps id − 3000 back into PACE_CAPS.
        if (Prefs.limited(game())) {
            final int active = Prefs.paceCap(act, game());
            for (int i = 0; i < Prefs.PACE_CAPS.length; i++) {
                RadioButton rb = new RadioButton(act);
                rb.setId(3000 + i);
                rb.setText(Prefs.paceLabel(Prefs.PACE_CAPS[i]));
                if (Prefs.PACE_CAPS[i] == active) rb.setChecked(true);
                caps.addView(rb);
            }
            caps.setOnCheckedChangeListener((g, id) -> {
                final int cap = Prefs.PACE_CAPS[id - 3000];
                Prefs.fpsCap(act, game(), cap);
                // A cap of 0 sends 60 when the title is paced, and 0 otherwise.
                Native.fpsLimitSet(cap > 0 ? cap : Prefs.paced(game()) ? 60 : 0);
                refresh();
            });
        } else {
            /* The host reports the cap in force; the stored choice is only
             * the fallback when it reports none. */
            final int active = Integer.parseInt(Native.fpsCapStatus().split(" ")[0]);
            final int shown = active >= 0 ? active : Prefs.fpsCap(act, game());
            for (int i = 0; i < Prefs.FPS_CAPS.length; i++) {
                final int fps = Prefs.FPS_CAPS[i];
                RadioButton rb = new RadioButton(act);
                rb.setId(2000 + i);
                rb.setText(fps == 0 ? Tx.s(R.string.game_the_game_s_own)
                        : Tx.s(R.string.game_n_fps, fps));
                // "The game's own" (0) is also checked when the value shown is negative, so some
                // button is checked.
                if (fps == shown || (fps == 0 && shown < 0)) rb.setChecked(true);
                caps.addView(rb);
            }
            // The same scheme with a 2000 base; the choice is saved first, then sent to the host.
            caps.setOnCheckedChangeListener((g, id) -> {
                final int fps = Prefs.FPS_CAPS[id - 2000];
                Prefs.fpsCap(act, game(), fps);
                Native.fpsCapSet(fps);
                refresh();
            });
        }
        box.addView(caps);
        if (Prefs.limited(game()) && Prefs.presentOnly(game())) note(Prefs.PRESENT_ONLY_NOTE());

        if (Prefs.fullSpeed(game())) {
            CheckBox decouple = new CheckBox(act);
            decouple.setText(Tx.s(R.string.game_full_game_speed_at_low));
            decouple.setChecked(Prefs.decouple(act, game()));
            decouple.setOnCheckedChangeListener((b, on) -> {
                Prefs.decouple(act, game(), on);
                Native.decoupleSet(on);
            });
            box.addView(decouple);
        }
        if (Prefs.steps(game())) {
            final CheckBox hold = new CheckBox(act);
            hold.setText(Tx.s(R.string.game_hold_60_fps_never_drop));
            hold.setChecked(Prefs.hold60(act, game()));
            hold.setOnCheckedChangeListener((b, on) -> {
                Prefs.hold60(act, game(), on);
                Native.hold60Set(on);
            });
            box.addView(hold);
        }

        // The frame-rate status line; for limited titles refresh() hides it unless it has a
        // whole-frames message.
        fpsNow = note(""); /* refresh() fills it */
        final boolean simple = Prefs.simpleRes(act, game());
        // The upscaler rows are hidden while the simple resolution mode is on.
        if (!simple && (Prefs.dlssGame(game()) || GameUpscaler.shown(act, game()))) {
            GameUpscaler.rows(act, game(), box);
            note(act instanceof GameActivity && ((GameActivity) act).live()
                    ? Tx.s(R.string.game_applies_from_the_next_frame)
                    : Tx.s(R.string.game_applies_at_the_next_start));
        }
        final Profile prof = Profile.of(game());
        if (prof != null && prof.renderCfg()) {
            renderQuality(prof);
        }
        /* Dynamic-resolution games only. */
        if (Prefs.drsGame(game()) && !simple) {
            final TextView drsHeading = head(Tx.s(R.string.common_dynamic_resolution));
            box.addView(DrsSlider.view(act, Prefs.drs(act, game()), drsHeading::setText,
                    sel -> {
                        Prefs.drs(act, game(), sel);
                        Native.drsSet(Prefs.DRS[sel][0], Prefs.DRS[sel][1]);
                    }));
        }
        /* Frame generation; a change is pushed to the running game. */
        lsfgNow = Lsfg.rows(act, box, "", () -> {
            Lsfg.push(act);
            refresh();
        });
        /* Game options that apply live are sent to the running game
         * through ctl.txt. */
        final Profile gp = Profile.of(game());
        // Only live options appear here; the rest appear under the next-start heading on the
        // Controls tab.
        if (gp != null) for (Profile.Option o : gp.options) {
            if (!o.live) continue;
            CheckBox b = new CheckBox(act);
            b.setText(o.label);
            b.setChecked(Prefs.gameOption(act, game(), o.env));
            b.setOnCheckedChangeListener((c, on) -> {
                Prefs.gameOption(act, game(), o.env, on);
                pushLiveOption(o.env, on);
            });
            box.addView(b);
            if (!o.description.isEmpty()) note(o.description);
        }
        liveChoices(box);
    }

    /**
     * A step slider for each live advanced setting that applies to this
     * game, with Auto as the first step.
     */
    private void liveChoices(LinearLayout b) {
        for (AdvancedTable.Row row : AdvancedSettings.table(act)) {
            if (!row.live() || !row.forGame(game())) continue;
            final List<String[]> choices = row.options();
            if (choices.isEmpty()) continue; /* free-text: no live fixed choice */
            final String[] labels = new String[1 + choices.size()];
            labels[0] = Tx.s(R.string.game_auto);
            for (int j = 0; j < choices.size(); j++) labels[j + 1] = choices.get(j)[0];
            final String cur = AdvancedSettings.effective(act, row.name, game());
            int sel = 0;
            for (int j = 0; j < choices.size(); j++) {
                if (choices.get(j)[1].equals(cur)) sel = j + 1;
            }
            final TextView heading = head(row.title());
            b.addView(StepSlider.view(act, row.title(), labels, sel,
                    Tx.s(R.string.game_auto_colon,
                            row.deflt.isEmpty() ? Tx.s(R.string.game_the_game_s_own_2) : row.deflt),
                    choices.get(choices.size() - 1)[0], heading::setText, index -> {
                        // Auto (index 0) stores null and pushes an empty value, sending "NAME=" to
                        // the game.
                        final String value = index == 0 ? null : choices.get(index - 1)[1];
                        AdvancedSettings.set(act, row.name, game(), value);
                        pushLiveEnv(row.name, value == null ? "" : value);
                    }));
            note(act instanceof GameActivity && ((GameActivity) act).live()
                    ? Tx.s(R.string.game_applies_at_once_kept_for)
                    : Tx.s(R.string.game_applies_at_the_next_start));
        }
    }

    /** Sends one live game option to the running game as an
     *  {@code env NAME=1/0} line appended to ctl.txt. */
    private void pushLiveOption(String env, boolean on) {
        pushLiveEnv(env, on ? "1" : "0");
    }

    /**
     * Appends one line per change and never truncates the file. With no external files directory
     * nothing is sent; a write error only leaves a note in the log.
     */
    private void pushLiveEnv(String env, String value) {
        File dir = act.getExternalFilesDir(null);
        if (dir == null) return;
        try (FileWriter w = new FileWriter(new File(dir, "ctl.txt"), true)) {
            w.write("env " + env + "=" + value + "\n");
        } catch (IOException e) {
            Native.note("[RED] game option " + env + ": the setting could not be sent to the game (" + e.getMessage() + "); it applies at the next start");
        }
    }

    /* ---- the Display tab ---- */

    private void display() {
        resolutionRow();
        if (!Prefs.simpleRes(act, game()) && Prefs.dlssGame(game())) {
            GameUpscaler.screenRows(act, game(), box);
            note(act instanceof GameActivity && ((GameActivity) act).live()
                    ? Tx.s(R.string.game_applies_from_the_next_frame_2)
                    : Tx.s(R.string.game_applies_at_the_next_start));
        }
        picture();
        /* One title has a companion HUD drawer that can be toggled here. */
        if ("0400486024DEC000".equals(game()) && act instanceof GameActivity) {
            final GameActivity ga = (GameActivity) act;
            head("Companion HUD");
            CheckBox drawerBox = new CheckBox(act);
            drawerBox.setText("Companion HUD drawer (Zero-Pause Radar, Gear & Ocarina)");
            drawerBox.setChecked(ga.companionDrawerOpen());
            drawerBox.setOnCheckedChangeListener((v, on) -> ga.companionDrawer(on));
            box.addView(drawerBox);
            note("Automatically shown on external/Display 4 screens when present");
        }
        head(Tx.s(R.string.settings_overlay));
        Overlay.rows(act, box, null);
    }

    /** The Controls tab. */
    private void controls() {
        playerOneRow();
        head(Tx.s(R.string.common_on_screen_controls));
        rows.controls(box);
        CheckBox rumble = new CheckBox(act);
        rumble.setText(Tx.s(R.string.game_rumble_the_game_s_vibration));
        rumble.setChecked(Prefs.rumble(act, game()));
        rumble.setOnCheckedChangeListener((b, on) -> {
            // Inside a game the activity is handed the change; elsewhere only the preference is
            // stored.
            if (act instanceof GameActivity) {
                /* A running game applies it at once. */
                ((GameActivity) act).rumble(on);
            } else {
                Prefs.rumble(act, game(), on);
            }
        });
        box.addView(rumble);
        /* Motion sensitivity, per game. */
        final TextView motionHeading = head(Tx.s(R.string.game_motion_sensitivity));
        // The stored value is an index into MOTION_NAMES and MOTION_PCT; the host gets the
        // percentage as a fraction, so 150 would be sent as 1.5.
        box.addView(StepSlider.view(act, Tx.s(R.string.game_motion_sensitivity),
                Prefs.MOTION_NAMES, Prefs.motionSens(act, game()), "Slower", "Faster",
                motionHeading::setText, sel -> {
                    Prefs.motionSens(act, game(), sel);
                    Native.motionSens(Prefs.MOTION_PCT[sel] / 100f);
                }));
        nextStartRows();
    }

    /**
     * Cheat switches for the running game, grouped by section. Each applies
     * at once and is saved. Only GameActivity has the cheat list, so the
     * rows are not shown anywhere else.
     */
    private void cheatRows() {
        if (!(act instanceof GameActivity)) return;
        final List<Cheats.Entry> list = ((GameActivity) act).cheats();
        if (list.isEmpty()) return;
        head(act.getString(R.string.cheats_title));
        note(act.getString(R.string.cheats_caution));
        final Set<String> on = Prefs.cheatsOn(act, game());
        String group = null;
        for (final Cheats.Entry e : list) {
            if (!e.section.equals(group)) {
                group = e.section;
                if (!group.isEmpty()) note(group).setTypeface(Typeface.DEFAULT_BOLD);
            }
            final CheckBox b = new CheckBox(act);
            b.setText(e.name);
            b.setChecked(on.contains(e.key));
            b.setOnCheckedChangeListener((v, checked) -> {
                // The choice is saved before the host is asked, so a refused cheat still stays
                // saved. Only a result of 1 counts as accepted, and 0, -1 and anything else get
                // their own notes.
                Prefs.cheatOn(act, game(), e.key, checked);
                final int r = Native.cheatSet(e.key, checked);
                /* 1 means the host took it. */
                if (r != 1) Native.note("[RED] [nxlaunch] cheat \"" + e.key + "\" "
                        + (checked ? "on" : "off") + ": the host did not take it (" + r
                        + (r == 0 ? ": no plain cheat, see the cheats lines above"
                                : r == -1 ? ": no such cheat" : ": not in this host") + ")");
            });
            box.addView(b);
        }
    }

    /** The shader build status line and the choice of its on-screen label. */
    private void shaderRows() {
        // Shown only while the activity reports the shader layer as shown.
        if (!(act instanceof GameActivity)
                || !((GameActivity) act).layerShown()) return;
        head(Tx.s(R.string.game_shaders));
        // Kept so refresh() can rewrite the build status each second while it is on screen.
        layerNow = note(((GameActivity) act).layerLine());
        note(Tx.s(R.string.game_shaders_the_game_lacks_are_3));
        // Shows the current label choice; a pick saves it, closes the dialog and rebuilds with
        // focus on this row.
        row(ID_LABEL, Tx.s(R.string.game_building_shaders_label),
                Overlay.labelChoices()[Prefs.layerLabel(act)])
                .setOnClickListener(v -> padDialog(new AlertDialog.Builder(act)
                        .setTitle(Tx.s(R.string.game_building_shaders_label))
                        .setSingleChoiceItems(Overlay.labelChoices(),
                                Prefs.layerLabel(act), (d, w) -> {
                                    Prefs.layerLabel(act, w);
                                    d.dismiss();
                                    rebuild(ID_LABEL);
                                })
                        .setNegativeButton(Tx.s(R.string.common_cancel), null)
                        .show()));
    }

    /**
     * Order: panel look, cheats, shader status, then the clean, pause, stop and return buttons.
     */
    private void general() {
        note(Tx.s(R.string.game_the_game_runs_on_behind));
        panelRows();
        cheatRows();
        shaderRows();
        final boolean clean = Prefs.clean(act);
        Button cleanBtn = new Button(act);
        cleanBtn.setText(Tx.s(clean ? R.string.game_show_everything
                : R.string.game_hide_everything_clean_picture));
        // Flips the value read when the tab was built, then closes the panel.
        cleanBtn.setOnClickListener(v -> {
            if (act instanceof GameActivity) ((GameActivity) act).clean(!clean);
            close();
        });
        box.addView(cleanBtn);
        Button pause = new Button(act);
        pause.setText(Tx.s(R.string.game_pause_the_game));
        // The panel closes before the game pauses.
        pause.setOnClickListener(v -> {
            close();
            if (act instanceof GameActivity) ((GameActivity) act).pause();
        });
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pp.topMargin = Math.round(24 * getResources().getDisplayMetrics().density);
        box.addView(pause, pp);
        CheckBox ret = new CheckBox(act);
        ret.setText(Tx.s(R.string.game_pause_when_the_game_comes));
        ret.setChecked(Prefs.pauseOnReturn(act, game()));
        ret.setOnCheckedChangeListener((b, on) -> Prefs.pauseOnReturn(act, game(), on));
        box.addView(ret);
        /* Stopping the game asks first. */
        Button stop = new Button(act);
        stop.setText(Tx.s(R.string.game_stop_the_game));
        // The confirm dialog goes through padDialog(), so the pad can cancel it or press the
        // focused button.
        stop.setOnClickListener(v -> padDialog(new AlertDialog.Builder(act)
                .setTitle(Tx.s(R.string.game_stop_the_game_2))
                .setMessage(Tx.s(R.string.game_the_game_ends_unsaved_progress))
                .setPositiveButton(Tx.s(R.string.common_stop), (d, w) -> {
                    // Order on confirm: log the stop, mark it as user-asked, hand back to the
                    // frontend in a game, then end the process.
                    Native.note("stopped by the user");
                    ExitWatch.stopped(); /* the exit was asked for by the user */
                    if (act instanceof GameActivity) {
                        ((GameActivity) act).backToFrontend();
                    }
                    /* Kill the whole process, not just the activity. */
                    android.os.Process.killProcess(android.os.Process.myPid());
                })
                .setNegativeButton(Tx.s(R.string.game_keep_running), null)
                .show()));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sp.topMargin = Math.round(24 * getResources().getDisplayMetrics().density);
        box.addView(stop, sp);

        Button play = new Button(act);
        play.setText(Tx.s(R.string.game_back_to_the_game));
        play.setOnClickListener(v -> close());
        box.addView(play, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /* ---- resolution: per-game presets, or the game's window size ---- */

    private void resolutionRow() {
        final Profile prof = Profile.of(game());
        if (prof != null && prof.renderCfg()) {
            renderResolution(prof);
            return;
        }
        if (prof == null || !prof.hasResolution()) return;
        head(Tx.s(R.string.render_res_title));
        /* Only some games take a resolution change while they run. */
        final boolean live = prof.resolutionLive() && act instanceof GameActivity;
        final List<ResPresets.Preset> presets = ResPresets.presets(prof);
        if (!presets.isEmpty()) {
            final String choice = Prefs.resolutionChoice(act, game());
            final boolean simple = Prefs.simpleRes(act, game());
            // In simple mode an advanced pin reads as "Custom setup" rather than a preset name.
            final Button row = row(ID_RES_PRESET, Tx.s(R.string.render_res_title),
                    "advanced".equals(choice) && simple
                            ? "Custom setup"
                            : ResPresets.label(presets, choice));
            row.setOnClickListener(v -> {
                final String own = Prefs.rec(act, game(), "res_preset");
                // Simple mode drops the final "advanced" item.
                final String[] items = new String[presets.size() + (simple ? 0 : 1)];
                for (int i = 0; i < presets.size(); i++) {
                    items[i] = ResPresets.itemText(presets.get(i), i == 0,
                            presets.get(i).id.equals(own));
                }
                if (!simple) items[presets.size()] = Tx.s(R.string.game_advanced_for_testers_nwindow_and);
                final ResPresets.Preset now = ResPresets.of(presets,
                        Prefs.resolutionChoice(act, game()));
                // Checks the preset in force. With none, simple mode checks nothing (-1), and
                // otherwise the advanced item at the end.
                new AlertDialog.Builder(act).setTitle(Tx.s(R.string.common_resolution))
                        .setSingleChoiceItems(items, now != null ? presets.indexOf(now)
                                : simple ? -1 : presets.size(), (d, w) -> {
                            /* A preset id, or the advanced pin. */
                            Prefs.resPreset(act, game(),
                                    w < presets.size() ? presets.get(w).id : "advanced");
                            /* A running game gets the new window at once. */
                            if (live) {
                                // A running game that supports it gets the start window at once; a
                                // false result from the host becomes a note in the log.
                                int[] wh = prof.resolutionLive(Prefs.startWindow(act, game()));
                                if (wh != null && !Native.graphicsSet(wh)) {
                                    Native.note("Resolution: this host cannot change the window live; it applies at the next start");
                                }
                            }
                            d.dismiss();
                            rebuild(ID_RES_PRESET);
                        })
                        .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
            });
            note("Window and 3D picture together; lower is faster and softer. "
                    + "In a running game the window changes at once, the 3D picture the next time the game starts. "
                    + Tx.s(R.string.game_kept_for_game_resolution));
            // Returns unless the advanced pin is set outside simple mode. In that case the window
            // chooser below follows the preset row.
            if (!"advanced".equals(choice) || simple) return;
        }
        /* Advanced: a free choice of the game's window. */
        final String head = presets.isEmpty() ? Tx.s(R.string.home_game_resolution)
                : Tx.s(R.string.game_advanced_u00b7_window);
        final String cur = Prefs.gameWindow(act, game());
        final String[] modes = prof.modes();
        if (modes != null) {
            RadioGroup modeRows = new RadioGroup(act);
            // Two modes, with ids 5501 and 5502; the listener maps id − 5501 into modes.
            for (int i = 0; i < 2; i++) {
                RadioButton rb = new RadioButton(act);
                rb.setId(5501 + i);
                rb.setText(prof.modeLabel(i));
                modeRows.addView(rb);
            }
            // Nothing is checked when the stored window matches neither mode.
            if (prof.modeOf(cur) >= 0) modeRows.check(5501 + prof.modeOf(cur));
            modeRows.setOnCheckedChangeListener((g, id) -> {
                Prefs.gameWindow(act, game(), modes[id - 5501]);
                // Picking a window directly pins the preset to advanced, so the preset row shows
                // the custom state.
                if (!presets.isEmpty()) Prefs.resPreset(act, game(), "advanced");
                if (live) {
                    int[] wh = prof.resolutionLive(Prefs.gameWindow(act, game()));
                    if (wh != null && !Native.graphicsSet(wh)) {
                        Native.note("Game resolution: this host cannot change it live; it applies at the next start");
                    }
                }
                rebuild(id);
            });
            box.addView(modeRows);
            return;
        }
        // The "Default · " prefix shows when no window of the user's own is stored.
        final Button res = row(ID_RES, head,
                (Prefs.ownWindow(act, game()) ? "" : "Default \u00b7 ")
                        + Prefs.windowName(cur, false));
        res.setOnClickListener(v -> {
            // Item 0 is the default window and items 1 and up are WINDOWS in order, labelled by
            // the profile when there is one.
            final String[] items = new String[Prefs.WINDOWS.length + 1];
            items[0] = Tx.s(R.string.game_default_value, Prefs.windowName(Prefs.defaultWindow(act, game()), false));
            final Profile profile = Profile.of(game());
            for (int i = 0; i < Prefs.WINDOWS.length; i++) {
                items[i + 1] = profile != null
                        ? profile.windowLabel(Prefs.WINDOWS[i], Prefs.WINDOW_NAMES[i])
                        : Prefs.WINDOW_NAMES[i];
            }
            // With a stored window, its index plus one is checked; a value not in WINDOWS maps to
            // the first window. Without one, item 0 is checked.
            new AlertDialog.Builder(act).setTitle(head)
                    .setSingleChoiceItems(items, Prefs.ownWindow(act, game())
                            ? Math.max(0, java.util.Arrays.asList(Prefs.WINDOWS).indexOf(cur)) + 1 : 0,
                            (d, w) -> {
                                // Choosing Default stores null.
                                Prefs.gameWindow(act, game(),
                                        w == 0 ? null : Prefs.WINDOWS[w - 1]);
                                if (!presets.isEmpty()) Prefs.resPreset(act, game(), "advanced");
                                if (live) {
                                    int[] wh = prof.resolutionLive(Prefs.gameWindow(act, game()));
                                    if (wh != null && !Native.graphicsSet(wh)) {
                                        Native.note("Game resolution: this host cannot change it live; it applies at the next start");
                                    }
                                }
                                d.dismiss();
                                rebuild(ID_RES);
                            })
                    .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
        });
        note(live
                ? Tx.s(R.string.game_applies_now_resizes_picture)
                        + (prof.resolution.contains("/console")
                                ? Tx.s(R.string.game_the_larger_sizes_run_the) : "")
                : Tx.s(R.string.game_applies_at_the_next_start_2));
    }

    /**
     * The action shared by the render rows: saves the new render state,
     * applies it to the running game where the host can, and rebuilds with
     * focus on the given row.
     */
    private BiConsumer<Profile.Render, Integer> renderPick(final Profile prof,
                                                                  final Profile.Render was) {
        final boolean running = act instanceof GameActivity;
        return (r, rowId) -> {
            Prefs.render(act, game(), r);
            final int[] wh = prof.renderLive(was, r);
            if (running && wh != null && !Native.renderSet(wh[0], wh[1], wh[2])) {
                Native.note("Resolution: this host cannot change it live; it applies at the next start");
            }
            // Rebuilds with focus on the radio id that was picked, which stays the same across
            // builds.
            rebuild(rowId);
        };
    }

    private void renderNote(Profile prof, Profile.Render was,
                                   RenderLabels labels) {
        /* Says a restart is pending when the running game booted with a
         * render state that differs in a way it only reads at start. */
        final Profile.Render booted = act instanceof GameActivity
                ? ((GameActivity) act).startRender() : null;
        // Only a running activity with a known boot state can need the note.
        if (booted != null && prof.renderRestartNote(was, booted, null,
                Prefs.lowRam(act))) {
            note(labels.restartNote);
        }
    }

    private void renderResolution(Profile prof) {
        // Each pick keeps the other two fields of the render state and changes one.
        final Profile.Render r = Prefs.render(act, prof, game());
        final RenderLabels labels = new RenderLabels(act);
        final String[] outs = prof.renderOutputs();
        final BiConsumer<Profile.Render, Integer> apply = renderPick(prof, r);

        head(labels.resTitle);
        RadioGroup outRows = new RadioGroup(act);
        for (int i = 0; i < outs.length; i++) {
            RadioButton rb = new RadioButton(act);
            rb.setId(5501 + i);
            rb.setText(labels.out(prof, outs[i]));
            outRows.addView(rb);
        }
        // An output not listed falls back to the first button.
        outRows.check(5501 + Math.max(0, java.util.Arrays.asList(outs).indexOf(r.out)));
        outRows.setOnCheckedChangeListener((g, id) ->
                apply.accept(new Profile.Render(outs[id - 5501], r.pct, r.quality), id));
        box.addView(outRows);
        renderNote(prof, r, labels);
    }

    /** The render percentage and graphics quality rows. */
    private void renderQuality(Profile prof) {
        final Profile.Render r = Prefs.render(act, prof, game());
        final RenderLabels labels = new RenderLabels(act);
        final BiConsumer<Profile.Render, Integer> apply = renderPick(prof, r);

        head(labels.upscaleTitle);
        RadioGroup pcts = new RadioGroup(act);
        for (int i = 0; i < Profile.RENDER_PCTS.length; i++) {
            RadioButton rb = new RadioButton(act);
            rb.setId(5520 + i);
            rb.setText(labels.pct(Profile.RENDER_PCTS[i]));
            pcts.addView(rb);
        }
        // An unknown percentage falls back to the first step.
        pcts.check(5520 + Math.max(0, GameSettings.indexOfPct(r.pct)));
        pcts.setOnCheckedChangeListener((g, id) ->
                apply.accept(new Profile.Render(r.out,
                        Profile.RENDER_PCTS[id - 5520], r.quality), id));
        box.addView(pcts);

        head(labels.gfxTitle);
        RadioGroup gfx = new RadioGroup(act);
        for (int i = 0; i < 2; i++) {
            RadioButton rb = new RadioButton(act);
            rb.setId(5540 + i);
            rb.setText(labels.gfx[i]);
            gfx.addView(rb);
        }
        // Id 5540 is quality on and 5541 is off, so the listener reads quality as id == 5540.
        gfx.check(5540 + (r.quality ? 0 : 1));
        gfx.setOnCheckedChangeListener((g, id) ->
                apply.accept(new Profile.Render(r.out, r.pct, id == 5540), id));
        box.addView(gfx);
        renderNote(prof, r, labels);
    }

    /* ---- picture: fit or stretch, and its size ---- */

    private void picture() {
        head(Tx.s(R.string.game_picture));
        final GameActivity g = act instanceof GameActivity ? (GameActivity) act : null;
        final boolean live = g != null && g.live();
        /* A running game shows the values in force. */
        final boolean stretch = live ? g.runStretch() : Prefs.stretch(act, game());
        final int ppct = live ? g.runPictureSize() : Prefs.pictureSize(act, game());
        RadioGroup mode = new RadioGroup(act);
        mode.setOrientation(LinearLayout.HORIZONTAL);
        String[] names = {Tx.s(R.string.game_fit), Tx.s(R.string.game_stretch)};
        for (int i = 0; i < names.length; i++) {
            RadioButton rb = new RadioButton(act);
            rb.setId(ID_FIT + i);
            rb.setText(names[i]);
            mode.addView(rb);
        }
        mode.check(ID_FIT + (stretch ? 1 : 0));
        box.addView(mode);

        /* The picture size, in PictureFit's steps. */
        final TextView sizeNow = new TextView(act);
        final android.widget.SeekBar size = new android.widget.SeekBar(act);
        // The bar runs from 0 to PictureFit.steps(), and sizes are converted to and from steps at
        // each edge.
        size.setMax(PictureFit.steps());
        size.setProgress(PictureFit.stepOfSize(ppct));
        // An increment of 1 makes each pad left or right move exactly one step.
        size.setKeyProgressIncrement(1);
        /* The size label, flagged when it is the full size. */
        final Runnable label = () -> sizeNow.setText(Tx
                .s(R.string.game_size_percent, PictureFit.sizeOfStep(size.getProgress()))
                + (size.getProgress() == PictureFit.steps() ? Tx.s(R.string.game_full) : ""));
        label.run();

        /* Sends the current mode and size to a running game. */
        final Runnable send = () -> {
            // Only a GameActivity receives the change; stretch is true when the second button is
            // checked.
            if (g != null) g.picture(mode.getCheckedRadioButtonId() == ID_FIT + 1,
                    PictureFit.sizeOfStep(size.getProgress()));
        };
        mode.setOnCheckedChangeListener((m, i) -> send.run());
        size.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(android.widget.SeekBar s, int v, boolean u) {
                // Runs for every progress change, user-made or not, so the label and the game
                // never fall behind the bar.
                label.run();
                send.run();
            }

            @Override
            public void onStartTrackingTouch(android.widget.SeekBar s) {}

            @Override
            public void onStopTrackingTouch(android.widget.SeekBar s) {}
        });
        box.addView(sizeNow);
        box.addView(size);
        note(live ? Tx.s(R.string.game_fit_keeps_shape_note)
                : Tx.s(R.string.game_applies_at_the_next_start));
        rows.position(box);
    }

    /**
     * Both choices share the same option labels. A pick saves id − base and rebuilds, which reruns
     * look(); choosing the third text option, id 5102, stores 2 and applies the new scale at once.
     */
    private void panelRows() {
        head(Tx.s(R.string.game_panel));
        /* Panel size and panel text size. */
        String[] labels = {Tx.s(R.string.game_size), Tx.s(R.string.game_text_size)};
        int[] ids = {ID_SIZE, ID_TEXT};
        int[] vals = {Prefs.panelSize(act), Prefs.panelText(act)};
        for (int r = 0; r < 2; r++) {
            TextView lab = new TextView(act);
            lab.setText(labels[r]);
            box.addView(lab);
            RadioGroup g = new RadioGroup(act);
            g.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < Tx.arr(R.array.arr_panel_look).length; i++) {
                RadioButton rb = new RadioButton(act);
                rb.setId(ids[r] + i);
                rb.setText(Tx.arr(R.array.arr_panel_look)[i]);
                g.addView(rb);
            }
            g.check(ids[r] + vals[r]);
            final int base = ids[r];
            g.setOnCheckedChangeListener((gp, id) -> {
                if (base == ID_SIZE) Prefs.panelSize(act, id - base);
                else Prefs.panelText(act, id - base);
                rebuild(id);
            });
            box.addView(g);
        }
    }

    /**
     * The choices read at the next start: the game options that do not
     * apply live, and the button mapping.
     */
    private void nextStartRows() {
        if (!(act instanceof GameActivity)) return;
        final GameActivity g = (GameActivity) act;
        head(Tx.s(R.string.game_next_start));
        final Profile profile = Profile.of(game());
        if (profile != null && !profile.options.isEmpty()) {
            for (final Profile.Option o : profile.options) {
                if (o.live) continue; /* already a live toggle on the Performance tab */
                if (o.settingsOnly) continue; /* managed elsewhere */
                final CheckBox b = new CheckBox(act);
                b.setText(o.label);
                // A non-null result names an option that is on and implies this one, so this box
                // is shown checked and locked, with no listener.
                final Profile.Option parent = Profile.findImpliedBy(profile.options, o,
                        env -> Prefs.gameOption(act, game(), env));
                if (parent != null) {
                    /* Forced on by another option that is on: checked and
                     * locked. */
                    b.setChecked(true);
                    b.setEnabled(false);
                } else {
                    b.setChecked(Prefs.gameOption(act, game(), o.env));
                    b.setOnCheckedChangeListener((c, on) -> {
                        Prefs.gameOption(act, game(), o.env, on);
                        /* Turning a parent off can free a child; rebuild
                         * so that shows. */
                        if (o.hasImplies()) rebuild(0);
                    });
                }
                box.addView(b);
            }
        }
        final String mapLabel = PadMapUi.label(act, game());
        final Button map = row(ID_MAP,
                Tx.s(R.string.common_button_mapping), mapLabel);
        map.setContentDescription(Tx.s(R.string.game_button_mapping_applies, mapLabel));
        // The mapping screen gets the activity's own game id and rebuilds with focus here when it
        // returns.
        map.setOnClickListener(v -> PadMapUi.forGame(act, g.game(), () -> rebuild(ID_MAP)));
    }

    /** A value row: the name on the left, what is chosen on the right. */
    private Button row(int id, String label, String value) {
        Button b = new Button(act);
        b.setId(id);
        /* Styled as a flat settings row rather than a raised button. */
        b.setAllCaps(false);
        TypedValue tv = new TypedValue();
        act.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
        b.setBackgroundResource(tv.resourceId);
        b.setStateListAnimator(null);
        b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        b.setTextColor(new TextView(act).getTextColors());
        b.setTextSize(14);
        b.setSingleLine(true);
        b.setEllipsize(android.text.TextUtils.TruncateAt.END);
        b.setMinWidth(0); /* width comes from the column, not the button's floor */
        b.setMinimumWidth(0);
        final int v = Math.round(4 * getResources().getDisplayMetrics().density);
        b.setPadding(0, v, 0, v);
        android.text.SpannableStringBuilder st = new android.text.SpannableStringBuilder(label + "  ");
        int s = st.length();
        st.append(value).append("  ›");
        st.setSpan(new android.text.style.ForegroundColorSpan(0xFFCCCCCC), s, st.length(),
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        b.setText(st);
        box.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return b;
    }

    /**
     * Which connected controller is player 1: one picked by the user, or
     * automatic. Not shown without a controller.
     */
    private void playerOneRow() {
        if (!(act instanceof GameActivity)) return;
        final GameActivity g = (GameActivity) act;
        final List<PadOrder.Pad> pads = g.gamepads();
        if (pads.isEmpty()) return; /* without a controller there is nothing to choose */
        head(Tx.s(R.string.game_controllers));
        final PadOrder.Pad one = g.playerOne();
        final String pinned = Prefs.padFirst(act);
        row(ID_ONE, Tx.s(R.string.game_player_1),
                (one != null ? one.name : Tx.s(R.string.game_none_lower)) + (pinned.isEmpty() ? Tx.s(R.string.game_automatic_paren) : ""))
                .setOnClickListener(v -> {
                    final String[] items = new String[pads.size() + 1];
                    items[0] = Tx.s(R.string.game_automatic);
                    int sel = 0;
                    for (int i = 0; i < pads.size(); i++) {
                        items[i + 1] = pads.get(i).name;
                        if (!pinned.isEmpty() && pinned.equals(pads.get(i).key)) sel = i + 1;
                    }
                    padDialog(new AlertDialog.Builder(act).setTitle(Tx.s(R.string.game_player_1))
                            .setSingleChoiceItems(items, sel, (dialog, which) -> {
                                // Automatic is sent as an empty key; the activity applies the
                                // choice, then the row is rebuilt with focus.
                                g.choosePlayerOne(which == 0 ? "" : pads.get(which - 1).key);
                                dialog.dismiss();
                                rebuild(ID_ONE);
                            })
                            .setNegativeButton(Tx.s(R.string.common_cancel), null).show());
                });
    }

    /**
     * Re-runs refresh() while the panel is open: every half second on the
     * Performance tab, every second elsewhere while a shader line is shown.
     */
    private final Runnable tick = this::refresh;

    private void refresh() {
        if (!open) return;
        /* The shader build line changes mid-run, so it follows the game. */
        if (layerNow != null) {
            // layerNow is set only in a GameActivity, so the cast holds whenever the line exists.
            layerNow.setText(((GameActivity) act).layerLine());
        }
        if (tab != TAB_PERF) {
            removeCallbacks(tick);
            /* The shader line is the only live line on the other tabs. */
            if (layerNow != null) postDelayed(tick, 1000);
            return;
        }
        // The status words are read as the active cap, a bitmask of working modes, the current
        // rate and, if present, a whole-frames count.
        final String[] parts = Native.fpsCapStatus().split(" ");
        final int active = Integer.parseInt(parts[0]);
        final int working = Integer.parseInt(parts[1]);
        final int rate = Integer.parseInt(parts[2]);
        final boolean limited = Prefs.limited(game());
        if (limited) {
            final int cap = Prefs.paceCap(act, game());
            final int whole = parts.length > 3 ? Integer.parseInt(parts[3]) : 0;
            /* The whole-frames line is shown only for a cap that does not
             * divide 60 and is not reached. */
            final boolean wholeFrames = rate > 0 && cap > 0 && whole > 0
                    && 60 % cap != 0 && whole < cap;
            fpsNow.setVisibility(wholeFrames ? View.VISIBLE : View.GONE);
            if (wholeFrames) {
                fpsNow.setText(Tx.s(R.string.game_whole_frames, cap, whole));
            }
        } else {
            /* Caps the host cannot carry are disabled; "the game's own" is
             * always available. */
            for (int i = 0; i < Prefs.FPS_CAPS.length; i++) {
                final int fps = Prefs.FPS_CAPS[i];
                // 15, 20 and 30 fps test bits 0, 1 and 2, and any other cap tests bit 5. For
                // example, a mask of 4 enables only 30 fps besides the game's own.
                final int mode = fps == 15 ? 0 : fps == 20 ? 1 : fps == 30 ? 2 : 5;
                caps.getChildAt(i).setEnabled(fps == 0 || (active >= 0 && (working & 1 << mode) != 0));
            }
            /* The game picks its own rate: a cap is supported, no mode works,
             * and frames are running. */
            final boolean ownPick = active >= 0 && working == 0 && rate > 0;
            /* Without a cap, or when the game picks its own rate, there is
             * nothing to choose. */
            final boolean hideCaps = active < 0 || ownPick;
            caps.setVisibility(hideCaps ? View.GONE : View.VISIBLE);
            if (active >= 0 && rate > 0) {
                // The own-rate flag is stored only once the host reports both a cap and a running
                // rate.
                Prefs.ownRate(act, game(), ownPick);
            }
            // Checked in order: no cap support, not yet running, game picks its own rate, capped,
            // then uncapped.
            final String status = active < 0
                    ? Tx.s(R.string.game_this_build_has_no_frame)
                    : rate <= 0 ? Tx.s(R.string.settings_starting)
                    : ownPick ? Tx.s(R.string.game_this_game_picks_its_own_2)
                    : active > 0 ? Tx.s(R.string.game_now_fps_capped, rate, active)
                    : Tx.s(R.string.game_now_fps_own, rate);
            fpsNow.setText(status);
        }

        /* The frame-generation state as the host reports it, without its
         * first word. */
        if (lsfgNow != null) {
            final String s = Native.frameGenStatus();
            // Drops the first word: a status of "X Y Z" shows "Y Z", and one with no space, or a
            // leading space, is shown whole.
            final int sp = s.indexOf(' ');
            lsfgNow.setText(Tx.s(R.string.game_now_status, sp > 0 ? s.substring(sp + 1) : s));
        }
        removeCallbacks(tick);
        // The Performance tab refreshes every 500 ms while open.
        postDelayed(tick, 500);
    }

}
