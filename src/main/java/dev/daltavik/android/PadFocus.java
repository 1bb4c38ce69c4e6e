package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Game-controller focus: which views a pad can reach, which keys mean back and tab, a window
 * watcher that makes the first press and the A button work, and dialogs that a pad can drive.
 */
final class PadFocus {

    private PadFocus() {}

    /** The views under {@code root} that can take focus, in focus order. */
    static ArrayList<View> focusables(View root) {
        ArrayList<View> out = new ArrayList<>();
        root.addFocusables(out, View.FOCUS_FORWARD, View.FOCUSABLES_ALL);
        out.removeIf(v -> !v.isShown() || !v.isEnabled());
        return out;
    }

    /** Where a pad starts on a page: the first control past the page's back button, if any. */
    static View first(ArrayList<View> list) {
        for (View v : list) if (!"back".equals(v.getTag())) return v;
        return list.isEmpty() ? null : list.get(0);
    }

    /** Whether a game controller (not a virtual one) is connected. */
    static boolean hasGamepad() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d == null || d.isVirtual()) continue;
            int s = d.getSources();
            if ((s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) return true;
        }
        return false;
    }

    /** The pad's back button (B). The system back key is left to the callers. */
    static boolean isBack(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_BUTTON_B;
    }

    /** -1 for the previous tab (L1), +1 for the next (R1), 0 for any other key. */
    static int tabStep(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_BUTTON_L1) return -1;
        if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) return 1;
        return 0;
    }

    private static boolean steers(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_BUTTON_A;
    }

    /**
     * Watches the keys that no view took in {@code window}: with nothing focused, a D-pad or A
     * press focuses the first control; with a control focused, A presses it (a list presses its
     * selected item), so A works even where the system does not turn it into a centre press.
     */
    static void watch(Window window) {
        if (window == null) return;
        View decor = window.getDecorView();
        // Whether the last press of A was taken here; its release then is too.
        boolean[] tookA = new boolean[1];
        decor.addOnUnhandledKeyEventListener((v, e) -> {
            int k = e.getKeyCode();
            if (!steers(k)) return false;
            if (e.getAction() != KeyEvent.ACTION_DOWN) return k == KeyEvent.KEYCODE_BUTTON_A && tookA[0];
            if (k == KeyEvent.KEYCODE_BUTTON_A && e.getRepeatCount() > 0) return tookA[0];
            boolean took = press(window, decor, k);
            if (k == KeyEvent.KEYCODE_BUTTON_A) tookA[0] = took;
            return took;
        });
    }

    /** One unhandled press of a steering key; true when it was used. */
    private static boolean press(Window window, View decor, int k) {
        View focus = window.getCurrentFocus();
        if (focus == null) {
            View first = first(focusables(decor));
            return first != null && first.requestFocus();
        }
        if (k != KeyEvent.KEYCODE_BUTTON_A) return false;
        if (focus instanceof AbsListView) {
            AbsListView list = (AbsListView) focus;
            int at = list.getSelectedItemPosition();
            if (at < 0) return false;
            return list.performItemClick(list.getSelectedView(), at, list.getSelectedItemId());
        }
        return focus.isClickable() && focus.isEnabled() && focus.performClick();
    }

    /**
     * An AlertDialog.Builder whose dialogs a pad can drive: B cancels (when the dialog may be
     * cancelled), A presses, and outside touch mode the focus starts on the current choice,
     * the content's first control, or the safe button (Cancel before OK).
     */
    static final class Builder extends AlertDialog.Builder {
        private View content;

        Builder(Context c) {
            super(c);
        }

        @Override public AlertDialog.Builder setView(View view) {
            content = view;
            return super.setView(view);
        }

        @Override public AlertDialog create() {
            AlertDialog d = super.create();
            d.setOnShowListener(x -> ready(d));
            d.setOnKeyListener((dialog, code, e) -> {
                if (!isBack(code)) return false;
                // B acts on release, so its release never reaches the page under the dialog.
                if (e.getAction() == KeyEvent.ACTION_UP && !e.isCanceled()) d.onBackPressed();
                return true;
            });
            return d;
        }

        private void ready(AlertDialog d) {
            Window w = d.getWindow();
            if (w == null) return;
            watch(w);
            int accent = Ui.col(d.getContext(), R.color.bn_accent);
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE,
                    DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                Button b = d.getButton(which);
                // A button tagged with its kind (the red one of Ui.confirmDanger) keeps its colour.
                if (b != null && b.getTag() == null) b.setTextColor(accent);
            }
            if (w.getDecorView().isInTouchMode()) return;
            ListView list = d.getListView();
            if (list != null && list.getCount() > 0) {
                int checked = list.getCheckedItemPosition();
                list.requestFocus();
                list.setSelection(Math.max(0, checked));
                return;
            }
            if (content != null) {
                // The content's own controls first; the fold-out of an explanation does not count.
                for (View v : focusables(content)) {
                    if (v.getParent() instanceof Ui.Details) continue;
                    if (v.requestFocus()) return;
                }
            }
            for (int which : new int[]{DialogInterface.BUTTON_NEGATIVE,
                    DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL}) {
                Button b = d.getButton(which);
                if (b != null && b.isShown() && b.requestFocus()) return;
            }
        }
    }
}
