package dev.daltavik.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * How a game's picture is scaled up: Off, Bilinear or FSR (the modes of arr_upscaler_modes), and
 * FSR's sharpness. The values for all games hold for every game that sets none of its own. A
 * running game takes a change through {@link Native#graphicsModeSet}.
 */
final class GameUpscaler {

    private GameUpscaler() {}

    /** FSR sharpness steps in percent, in the order of arr_fsr_sharp. */
    static final int[] SHARPS = {25, 50, 75, 100};

    /** Mode index of FSR, the one mode with a sharpness. */
    static final int FSR = 2;

    /** What {@link Native#graphicsModeSet} is told about: the mode, the sharpness, the screen filter. */
    private static final int SET_MODE = 0, SET_SHARP = 1, SET_SCREEN = 2;

    private static final int MODE_DEFAULT = 0, SHARP_DEFAULT = 50, SCREEN_DEFAULT = 1;

    private static SharedPreferences prefs(Context c) {
        return Prefs.open(c, "upscaler");
    }

    /** The upscaler mode for all games. */
    static int mode(Context c) {
        return clampMode(prefs(c).getInt("mode", MODE_DEFAULT));
    }

    static void modeDefault(Context c, int mode) {
        prefs(c).edit().putInt("mode", clampMode(mode)).apply();
    }

    /** The mode {@code game} runs with: its own, or the one for all games. */
    static int mode(Context c, String game) {
        return clampMode(prefs(c).getInt("mode." + game, mode(c)));
    }

    /** The FSR sharpness for all games, one of {@link #SHARPS}. */
    static int sharp(Context c) {
        return SHARPS[sharpIndex(prefs(c).getInt("sharp", SHARP_DEFAULT))];
    }

    static void sharpDefault(Context c, int sharp) {
        prefs(c).edit().putInt("sharp", SHARPS[sharpIndex(sharp)]).apply();
    }

    /** The sharpness {@code game} runs with: its own, or the one for all games. */
    static int sharp(Context c, String game) {
        return SHARPS[sharpIndex(prefs(c).getInt("sharp." + game, sharp(c)))];
    }

    /** Index in {@link #SHARPS} of the step nearest to {@code sharp}. */
    static int sharpIndex(int sharp) {
        int best = 0;
        for (int i = 1; i < SHARPS.length; i++) {
            if (Math.abs(SHARPS[i] - sharp) < Math.abs(SHARPS[best] - sharp)) best = i;
        }
        return best;
    }

    /** The name of a sharpness, from arr_fsr_sharp. */
    static String sharpName(int sharp) {
        return Tx.arr(R.array.arr_fsr_sharp)[sharpIndex(sharp)];
    }

    private static int clampMode(int mode) {
        return Math.max(0, Math.min(mode, Tx.arr(R.array.arr_upscaler_modes).length - 1));
    }

    /**
     * Whether the side panel offers the upscaler for {@code game}: when the game has a
     * resolution of its own to scale, or when it already runs with an upscaler.
     */
    static boolean shown(Activity act, String game) {
        Profile profile = Profile.of(game);
        return (profile != null && profile.hasResolution()) || mode(act, game) != 0;
    }

    /**
     * The game's own upscaler: "Default (…)" and each mode, then the FSR sharpness while FSR is
     * on. Changes are stored for the game and sent to it when it runs.
     */
    static void rows(Activity act, String game, LinearLayout box) {
        heading(act, box, Tx.s(R.string.common_upscaler));
        String[] modes = Tx.arr(R.array.arr_upscaler_modes);
        String[] names = Tx.arr(R.array.arr_fsr_sharp);
        LinearLayout sharpBox = new LinearLayout(act);
        sharpBox.setOrientation(LinearLayout.VERTICAL);
        TextView sharpHead = heading(act, sharpBox, "");
        sharpBox.addView(StepSlider.view(act, Tx.s(R.string.common_fsr_sharpness), names,
                sharpIndex(sharp(act, game)), names[0], names[names.length - 1],
                sharpHead::setText, step -> {
                    prefs(act).edit().putInt("sharp." + game, SHARPS[step]).apply();
                    push(act, SET_SHARP, SHARPS[step]);
                }));
        RadioGroup group = choices(act, modes, Tx.s(R.string.game_default_value, modes[mode(act)]),
                prefs(act).contains("mode." + game) ? mode(act, game) : -1, which -> {
                    if (which < 0) prefs(act).edit().remove("mode." + game).apply();
                    else prefs(act).edit().putInt("mode." + game, which).apply();
                    sharpBox.setVisibility(mode(act, game) == FSR ? View.VISIBLE : View.GONE);
                    push(act, SET_MODE, mode(act, game));
                    push(act, SET_SHARP, sharp(act, game));
                });
        box.addView(group);
        sharpBox.setVisibility(mode(act, game) == FSR ? View.VISIBLE : View.GONE);
        box.addView(sharpBox);
    }

    /**
     * For games that scale their own picture: the filter that takes the finished picture to the
     * screen, stored for the game.
     */
    static void screenRows(Activity act, String game, LinearLayout box) {
        heading(act, box, Tx.s(R.string.settings_screen_filter));
        String[] modes = Tx.arr(R.array.arr_upscaler_modes);
        box.addView(choices(act, modes, Tx.s(R.string.game_default_value, modes[SCREEN_DEFAULT]),
                prefs(act).contains("screen." + game) ? screen(act, game) : -1, which -> {
                    if (which < 0) prefs(act).edit().remove("screen." + game).apply();
                    else prefs(act).edit().putInt("screen." + game, which).apply();
                    push(act, SET_SCREEN, screen(act, game));
                }));
    }

    /** The screen filter {@code game} runs with. */
    static int screen(Context c, String game) {
        return clampMode(prefs(c).getInt("screen." + game, SCREEN_DEFAULT));
    }

    /** Radio buttons: {@code first} (answered as -1), then each of {@code labels} (its index). */
    private static RadioGroup choices(Activity act, String[] labels, String first, int checked,
                                      java.util.function.IntConsumer picked) {
        RadioGroup group = new RadioGroup(act);
        for (int i = -1; i < labels.length; i++) {
            RadioButton b = new RadioButton(act);
            b.setId(View.generateViewId());
            b.setText(i < 0 ? first : labels[i]);
            b.setTag(i);
            group.addView(b);
            if (i == checked) b.setChecked(true);
        }
        group.setOnCheckedChangeListener((g, id) -> {
            View b = g.findViewById(id);
            if (b != null && ((RadioButton) b).isChecked()) picked.accept((Integer) b.getTag());
        });
        return group;
    }

    private static TextView heading(Activity act, LinearLayout box, String text) {
        TextView t = new TextView(act);
        t.setText(text);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextSize(14);
        t.setPadding(0, Math.round(8 * act.getResources().getDisplayMetrics().density), 0, 0);
        box.addView(t);
        return t;
    }

    /** Tells a running game about a change; otherwise it applies at the next start. */
    private static void push(Activity act, int what, int value) {
        if (!(act instanceof GameActivity) || !((GameActivity) act).live()) return;
        if (!Native.graphicsModeSet(what, value)) {
            Native.note("Upscaler: this host cannot change it live; it applies at the next start");
        }
    }
}
