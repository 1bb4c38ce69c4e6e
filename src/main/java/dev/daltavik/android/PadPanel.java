package dev.daltavik.android;

import android.view.KeyEvent;

/**
 * The rules by which a gamepad drives the side panel: which keys are directions, how a stick
 * reading becomes one, how held directions repeat, how a radio row steps and how the shoulders
 * step the tabs. Directions are 1 up, 2 down, 3 left, 4 right and 0 for none.
 */
final class PadPanel {

    private PadPanel() {}

    /** A stick further out than this presses its direction. */
    static final float PRESS = 0.5f;
    /** A held direction is let go only once the stick is back inside this. */
    static final float RELEASE = 0.3f;

    /** The direction a d-pad key stands for, or 0 for any other key. */
    static int ofKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: return 1;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 2;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 3;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 4;
            default: return 0;
        }
    }

    /**
     * The direction a stick or hat reading points to, given the direction held now. The
     * stronger axis wins; a new direction needs {@link #PRESS}, and the held one stays until its
     * axis falls back inside {@link #RELEASE}, so a stick resting near the edge does not flicker.
     */
    static int stick(float x, float y, int held) {
        if (held != 0) {
            final float along = held == 1 ? -y : held == 2 ? y : held == 3 ? -x : x;
            final boolean vertical = held <= 2;
            final float across = Math.abs(vertical ? x : y);
            // The held direction keeps going unless the other axis has clearly taken over.
            if (along > RELEASE && !(across > PRESS && across > along)) return held;
        }
        final float ax = Math.abs(x), ay = Math.abs(y);
        if (Math.max(ax, ay) < PRESS) return 0;
        if (ay >= ax) return y < 0 ? 1 : 2;
        return x < 0 ? 3 : 4;
    }

    /**
     * Delay in ms before the next repeat of a held direction; {@code repeats} is the number of
     * repeats so far. The first waits longest, then the steps quicken down to a floor.
     */
    static int repeatDelay(int repeats) {
        if (repeats <= 0) return 400;
        // 160, 140, 120, 100, then 80 from the fifth repeat on.
        return Math.max(80, 180 - 20 * repeats);
    }

    /**
     * The index {@code step} places away from {@code at} in that direction, skipping entries that
     * are not enabled, or {@code at} itself when there is no enabled entry that way. It does not
     * wrap.
     */
    static int step(boolean[] enabled, int at, int step) {
        if (step == 0) return at;
        final int dir = step > 0 ? 1 : -1;
        int left = Math.abs(step);
        int found = at;
        for (int i = at + dir; i >= 0 && i < enabled.length && left > 0; i += dir) {
            if (enabled[i]) {
                found = i;
                left--;
            }
        }
        return found;
    }

    /** The tab {@code delta} away from {@code tab}, wrapping around {@code count} tabs. */
    static int tab(int tab, int delta, int count) {
        return Math.floorMod(tab + delta, count);
    }
}
