package dev.daltavik.android;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.LinearLayout;

/**
 * The in-game overlay: a master switch ({@link Prefs#overlay}) and the items it shows, each
 * switched on its own ({@link Prefs#overlayItem}). Also the choices of the label shown while
 * shaders are built.
 */
final class Overlay {

    private Overlay() {}

    /** Each item as {key, label}; the key is what Prefs stores. */
    static final String[][] ITEMS = {
            {"fps", Tx.s(R.string.settings_overlay_fps)},
            {"frame_time", Tx.s(R.string.settings_overlay_frame_time)},
            {"cpu", Tx.s(R.string.settings_overlay_cpu)},
            {"gpu", Tx.s(R.string.settings_overlay_gpu)},
            {"ram", Tx.s(R.string.settings_overlay_ram)},
            {"battery", Tx.s(R.string.settings_overlay_battery)},
            {"temperature", Tx.s(R.string.settings_overlay_temperature)},
    };

    /** The choices of the building-shaders label, by {@link Prefs#layerLabel} index. */
    static String[] labelChoices() {
        return new String[]{Tx.s(R.string.settings_label_full), Tx.s(R.string.settings_label_short),
                Tx.s(R.string.settings_label_hidden)};
    }

    /**
     * Adds the overlay's switches to {@code box}: the master switch, then one per item (greyed
     * while the master switch is off). Each change is stored at once; {@code changed}, when not
     * null, runs after it.
     */
    static void rows(Activity act, LinearLayout box, Runnable changed) {
        CheckBox master = new CheckBox(act);
        master.setText(Tx.s(R.string.settings_overlay_show));
        master.setChecked(Prefs.overlay(act));
        box.addView(master);
        CheckBox[] items = new CheckBox[ITEMS.length];
        for (int i = 0; i < ITEMS.length; i++) {
            String key = ITEMS[i][0];
            CheckBox item = new CheckBox(act);
            item.setText(ITEMS[i][1]);
            item.setChecked(Prefs.overlayItem(act, key));
            item.setEnabled(master.isChecked());
            item.setOnCheckedChangeListener((b, on) -> {
                Prefs.overlayItem(act, key, on);
                if (changed != null) changed.run();
            });
            items[i] = item;
            box.addView(item);
        }
        master.setOnCheckedChangeListener((b, on) -> {
            Prefs.overlay(act, on);
            for (CheckBox item : items) item.setEnabled(on);
            if (changed != null) changed.run();
        });
    }
}
