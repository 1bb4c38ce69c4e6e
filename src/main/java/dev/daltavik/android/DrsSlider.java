package dev.daltavik.android;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

/** The dynamic-resolution choice: a step slider over {@link Prefs#DRS_NAMES}. */
final class DrsSlider {

    private DrsSlider() {}

    /**
     * The slider set to step {@code sel}; {@code heading} gets "Dynamic resolution: step" and
     * {@code changed} each step moved to.
     */
    static View view(Activity act, int sel, Consumer<String> heading, IntConsumer changed) {
        String[] names = Prefs.DRS_NAMES;
        return StepSlider.view(act, Tx.s(R.string.common_dynamic_resolution), names, sel,
                names[0], names[names.length - 1], heading, changed);
    }

    /**
     * A dialog with the slider. Done passes the step shown to {@code save} and then runs
     * {@code done}; Cancel keeps the old value.
     *
     * @param game     a game's name for the title, or "" for none
     * @param reset    when not null, a "Use default" button runs it (then {@code done})
     * @param defaults true when this is the default for all games, which the dialog says
     */
    static void dialog(Activity act, String game, int sel, Runnable reset, boolean defaults,
                       IntConsumer save, Runnable done) {
        LinearLayout box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(20 * act.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);
        TextView heading = new TextView(act);
        heading.setTextSize(15);
        box.addView(heading);
        int[] chosen = {sel};
        box.addView(view(act, sel, heading::setText, step -> chosen[0] = step));
        TextView note = new TextView(act);
        note.setTextSize(12);
        note.setAlpha(0.7f);
        note.setText(defaults ? Tx.s(R.string.settings_drs_note_defaults)
                : Tx.s(R.string.settings_drs_note));
        box.addView(note);
        String title = Tx.s(R.string.common_dynamic_resolution)
                + (game == null || game.isEmpty() ? "" : " \u00b7 " + game);
        PadFocus.Builder b = new PadFocus.Builder(act);
        b.setTitle(title).setView(box)
                .setPositiveButton(Tx.s(R.string.common_done), (d, w) -> {
                    save.accept(chosen[0]);
                    if (done != null) done.run();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null);
        if (reset != null) {
            b.setNeutralButton(Tx.s(R.string.settings_use_default), (d, w) -> {
                reset.run();
                if (done != null) done.run();
            });
        }
        b.show();
    }
}
