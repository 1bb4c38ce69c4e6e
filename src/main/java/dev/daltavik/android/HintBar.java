package dev.daltavik.android;

import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The floating strip of hints at the bottom of the page: each hint is a controller button (drawn
 * as a coloured key cap) and what it does, or, for touch, a plain line of text.
 */
final class HintBar extends LinearLayout {

    private final MainActivity home;

    HintBar(MainActivity a) {
        super(a);
        home = a;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackground(Ui.round(0xCC1A1408, Ui.dp(a, 999), 0x33FFFFFF, Ui.dp(a, 1)));
        setPadding(Ui.dp(a, 14), Ui.dp(a, 6), Ui.dp(a, 14), Ui.dp(a, 6));
        // Hints only describe; they take no focus and no touch.
        setFocusable(false);
        setClickable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setVisibility(GONE);
    }

    /**
     * Shows the hints, each {key, label}; a null key gives a plain label (touch). No hints hide
     * the bar.
     */
    void set(String[]... hints) {
        removeAllViews();
        for (String[] hint : hints) {
            if (hint == null || hint.length < 2 || hint[1] == null) continue;
            if (getChildCount() > 0) {
                View gap = new View(home);
                addView(gap, new LayoutParams(Ui.dp(home, 14), 1));
            }
            if (hint[0] != null) {
                TextView key = Ui.text(home, hint[0], 12, R.color.bn_on_leaf, 900);
                key.setGravity(Gravity.CENTER);
                key.setIncludeFontPadding(false);
                key.setBackground(Ui.round(keyColour(hint[0]), Ui.dp(home, 999), 0, 0));
                LayoutParams kp = new LayoutParams(Ui.dp(home, 22), Ui.dp(home, 22));
                kp.setMarginEnd(Ui.dp(home, 6));
                addView(key, kp);
            }
            TextView label = Ui.text(home, hint[1], 13, R.color.bn_on_leaf, 600);
            label.setMaxLines(1);
            addView(label, Ui.wrap());
        }
        setVisibility(getChildCount() == 0 ? GONE : VISIBLE);
    }

    /** The cap colour of a controller button: A green, B red, X blue, Y banana, others grey. */
    private int keyColour(String key) {
        switch (key) {
            case "A": return Ui.col(home, R.color.bn_leaf);
            case "B": return Ui.col(home, R.color.bn_danger);
            case "X": return Ui.col(home, R.color.bn_accent);
            case "Y": return Ui.col(home, R.color.bn_banana_deep);
            default: return 0x66FFFFFF;
        }
    }

    /**
     * Whether to show controller hints: the page is being driven by keys (not in touch mode)
     * and a controller is connected, or the device is a TV.
     */
    static boolean hasPad(MainActivity a) {
        if (a.getWindow().getDecorView().isInTouchMode()) return false;
        int type = a.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        return PadFocus.hasGamepad() || type == Configuration.UI_MODE_TYPE_TELEVISION;
    }
}
