package dev.daltavik.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * The on-screen controls. The host draws them over the game and reads the touches; this class
 * keeps their settings (when they show, and the small show/hide button), gives the host their
 * layout, and owns the button in the game screen.
 */
final class TouchControls {

    /** Modes, as arr_touch_mode: hidden while a controller is connected, always, never. */
    static final int AUTO = 0, ALWAYS = 1, HIDDEN = 2;

    private static final String FILE = "touch_controls";
    private static final int ID_MODE = 5600;

    private static SharedPreferences prefs(Context ctx) {
        return Prefs.open(ctx, FILE);
    }

    /** When the controls show: {@link #AUTO}, {@link #ALWAYS} or {@link #HIDDEN}. */
    static int mode(Context ctx) {
        return prefs(ctx).getInt("mode", AUTO);
    }

    static void mode(Context ctx, int mode) {
        prefs(ctx).edit().putInt("mode", mode).apply();
    }

    /** Whether the small show/hide button sits in the game's corner. */
    static boolean toggleButton(Context ctx) {
        return prefs(ctx).getBoolean("button", true);
    }

    static void toggleButton(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean("button", on).apply();
    }

    /**
     * Whether the controls show for a mode: always, never, or in Auto only without a
     * controller; a user hiding them with the button, or a clean picture, hides them too.
     */
    static boolean shown(int mode, boolean hasPad, boolean hiddenByUser, boolean clean) {
        if (clean || hiddenByUser || mode == HIDDEN) return false;
        return mode == ALWAYS || !hasPad;
    }

    /**
     * The default layout for a w×h surface, as {x, y, radius} in px per control: left stick,
     * d-pad, right stick, face buttons, L, R, ZL, ZR, minus, plus.
     */
    static float[] layout(int w, int h) {
        final float u = Math.min(w, h);
        final float big = u * 0.16f, small = u * 0.07f;
        return new float[]{
                w * 0.12f, h * 0.45f, big,          // left stick
                w * 0.22f, h * 0.78f, big * 0.8f,   // d-pad
                w * 0.78f, h * 0.78f, big * 0.8f,   // right stick
                w * 0.88f, h * 0.45f, big,          // A B X Y
                w * 0.08f, h * 0.12f, small,        // L
                w * 0.92f, h * 0.12f, small,        // R
                w * 0.18f, h * 0.12f, small,        // ZL
                w * 0.82f, h * 0.12f, small,        // ZR
                w * 0.42f, h * 0.92f, small * 0.8f, // minus
                w * 0.58f, h * 0.92f, small * 0.8f, // plus
        };
    }

    // ── in game ─────────────────────────────────────────────────────────

    private final GameActivity game;
    private final TextView button;
    private boolean hiddenByUser;

    /** Adds the show/hide button to the game's root. */
    TouchControls(GameActivity game, FrameLayout root) {
        this.game = game;
        final float d = game.getResources().getDisplayMetrics().density;
        button = new TextView(game);
        button.setText("\ud83c\udfae");
        button.setGravity(Gravity.CENTER);
        button.setTextSize(16);
        button.setAlpha(0.6f);
        final GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(0x66000000);
        button.setBackground(bg);
        button.setContentDescription(Tx.s(R.string.settings_show_hide_button));
        button.setOnClickListener(v -> {
            hiddenByUser = !hiddenByUser;
            game.controlsChanged();
        });
        final int size = Math.round(36 * d);
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size,
                Gravity.TOP | Gravity.START);
        lp.setMargins(Math.round(8 * d), Math.round(8 * d), 0, 0);
        root.addView(button, lp);
    }

    /** Shows or hides the controls and the button for the current pads and picture. */
    void update(boolean hasPad, boolean clean) {
        final int mode = mode(game);
        Native.touchControlsEnable(shown(mode, hasPad, hiddenByUser, clean));
        button.setVisibility(!clean && mode != HIDDEN && toggleButton(game)
                ? View.VISIBLE : View.GONE);
    }

    /** Gives the host the layout for a surface of w×h px. */
    void place(int w, int h) {
        if (w <= 0 || h <= 0) return;
        Native.touchControlsSet(layout(w, h));
    }

    /** The panel's rows: when the controls show, and the button. */
    void rows(LinearLayout box) {
        final RadioGroup modes = new RadioGroup(game);
        final String[] names = Tx.arr(R.array.arr_touch_mode);
        for (int i = 0; i < names.length; i++) {
            final RadioButton rb = new RadioButton(game);
            rb.setId(ID_MODE + i);
            rb.setText(names[i]);
            modes.addView(rb);
        }
        modes.check(ID_MODE + mode(game));
        modes.setOnCheckedChangeListener((g, id) -> {
            mode(game, id - ID_MODE);
            hiddenByUser = false;
            game.controlsChanged();
        });
        box.addView(modes);
        final CheckBox btn = new CheckBox(game);
        btn.setText(Tx.s(R.string.settings_show_hide_button));
        btn.setChecked(toggleButton(game));
        btn.setOnCheckedChangeListener((b, on) -> {
            toggleButton(game, on);
            game.controlsChanged();
        });
        box.addView(btn);
    }
}
