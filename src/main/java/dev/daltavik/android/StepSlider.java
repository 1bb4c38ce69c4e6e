package dev.daltavik.android;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * A slider over a fixed list of steps, with a word under each end. It works by touch and by the
 * pad or keys (left and right move one step), and says its step through the heading the caller
 * owns.
 */
final class StepSlider {

    private StepSlider() {}

    /**
     * The slider for {@code labels}, set to step {@code sel}. {@code heading} is given
     * "title: label of the step" at once and after each move; {@code changed} gets each step the
     * user moves to (not the first one).
     */
    static LinearLayout view(Activity act, String title, String[] labels, int sel, String left,
                             String right, Consumer<String> heading, IntConsumer changed) {
        LinearLayout box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        int start = Math.max(0, Math.min(sel, labels.length - 1));
        SeekBar bar = new SeekBar(act);
        bar.setMax(Math.max(0, labels.length - 1));
        bar.setProgress(start);
        bar.setFocusable(true);
        bar.setKeyProgressIncrement(1);
        bar.setStateDescription(labels.length == 0 ? "" : labels[start]);
        bar.setContentDescription(title);
        if (labels.length > 0) heading.accept(title + ": " + labels[start]);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private int last = start;

            @Override public void onProgressChanged(SeekBar s, int step, boolean fromUser) {
                if (step < 0 || step >= labels.length) return;
                heading.accept(title + ": " + labels[step]);
                s.setStateDescription(labels[step]);
                // Only a real move is passed on, so dragging over one step calls back once.
                if (fromUser && step != last) {
                    last = step;
                    changed.accept(step);
                }
            }

            @Override public void onStartTrackingTouch(SeekBar s) {}

            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        box.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout ends = new LinearLayout(act);
        ends.addView(end(act, left, Gravity.START), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        ends.addView(end(act, right, Gravity.END), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        box.addView(ends, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return box;
    }

    /** The small word under one end of the slider. */
    private static TextView end(Activity act, String text, int gravity) {
        TextView t = new TextView(act);
        t.setText(text == null ? "" : text);
        t.setTextSize(12);
        t.setAlpha(0.7f);
        t.setGravity(gravity);
        int pad = Math.round(16 * act.getResources().getDisplayMetrics().density);
        t.setPadding(pad, 0, pad, 0);
        return t;
    }
}
