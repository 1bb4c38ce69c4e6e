package dev.daltavik.android;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;

import java.util.Calendar;
import java.util.Locale;

/**
 * The time of day games see: the phone's, or the phone's moved by a fixed number of minutes
 * (set by picking the time the game should see now). Games that follow the clock use it.
 */
final class TimeOfDay {

    private TimeOfDay() {}

    private static final int DAY = 24 * 60;

    /** Minutes added to the phone's time, in (-12 h, +12 h]; 0 for the phone's time. */
    static int offset(Context c) {
        return Prefs.open(c, "time_of_day").getInt("offset", 0);
    }

    /** What the time-of-day row shows: "Phone's time", or the game's time now and the shift. */
    static String label(Context c) {
        int offset = offset(c);
        if (offset == 0) return Tx.s(R.string.settings_time_phone);
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE, offset);
        int abs = Math.abs(offset);
        String shift = (offset > 0 ? "+" : "\u2212")
                + String.format(Locale.ROOT, "%d:%02d", abs / 60, abs % 60);
        return Tx.s(R.string.settings_time_shifted, String.format(Locale.ROOT, "%02d:%02d",
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)), shift);
    }

    /** The choice: the phone's time, or a time picked now; {@code done} runs after a change. */
    static void dialog(Activity act, Runnable done) {
        String[] items = {Tx.s(R.string.settings_time_phone), Tx.s(R.string.settings_time_pick)};
        new PadFocus.Builder(act).setTitle(Tx.s(R.string.common_time_of_day))
                .setSingleChoiceItems(items, offset(act) == 0 ? 0 : 1, (d, which) -> {
                    d.dismiss();
                    if (which == 0) {
                        store(act, 0);
                        if (done != null) done.run();
                        return;
                    }
                    Calendar shown = Calendar.getInstance();
                    shown.add(Calendar.MINUTE, offset(act));
                    new TimePickerDialog(act, (picker, hour, minute) -> {
                        Calendar now = Calendar.getInstance();
                        int diff = hour * 60 + minute
                                - (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE));
                        // The nearest way round the clock: at most twelve hours either way.
                        diff = Math.floorMod(diff, DAY);
                        if (diff > DAY / 2) diff -= DAY;
                        store(act, diff);
                        if (done != null) done.run();
                    }, shown.get(Calendar.HOUR_OF_DAY), shown.get(Calendar.MINUTE), true).show();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    private static void store(Context c, int offset) {
        Prefs.open(c, "time_of_day").edit().putInt("offset", offset).apply();
    }
}
