package dev.daltavik.android;

import java.util.ArrayList;
import java.util.List;

/**
 * The resolution presets of a game: each one a game window the game's profile supports, named the
 * way the profile names it. The first preset is the game's default. A preset's id is its window
 * (one of the profile's modes, or of {@link Prefs#WINDOWS}), so a stored choice reads back as the
 * window to start with; "advanced" is the free choice kept apart from the presets.
 */
final class ResPresets {

    /** One preset: its stored id, its name, and the game window it sets. */
    static final class Preset {
        final String id;
        final String name;
        final String window;

        Preset(String id, String name, String window) {
            this.id = id;
            this.name = name;
            this.window = window;
        }
    }

    private ResPresets() {}

    /** The presets of a profile: none without a profile or without a resolution setting. */
    static List<Preset> presets(Profile prof) {
        List<Preset> out = new ArrayList<>();
        if (prof == null || !prof.hasResolution()) return out;
        String[] modes = prof.modes();
        if (modes != null) {
            for (int i = 0; i < modes.length; i++)
                out.add(new Preset(modes[i], prof.modeLabel(i), modes[i]));
            return out;
        }
        for (int i = 0; i < Prefs.WINDOWS.length; i++)
            out.add(new Preset(Prefs.WINDOWS[i],
                    prof.windowLabel(Prefs.WINDOWS[i], Prefs.WINDOW_NAMES[i]), Prefs.WINDOWS[i]));
        return out;
    }

    /**
     * The preset a stored choice names: the first (default) one for no choice, null for the
     * advanced pin or an id that is not in the list.
     */
    static Preset of(List<Preset> presets, String choice) {
        if (presets.isEmpty()) return null;
        if (choice == null || choice.isEmpty()) return presets.get(0);
        for (Preset p : presets) if (p.id.equals(choice)) return p;
        return null;
    }

    /** The name shown for a stored choice; an unknown choice shows as the default preset. */
    static String label(List<Preset> presets, String choice) {
        if (presets.isEmpty()) return "";
        Preset p = of(presets, choice);
        return (p != null ? p : presets.get(0)).name;
    }

    /**
     * A preset's line in the choice list, marked when it is the game's default and when it is the
     * one suggested for this phone.
     */
    static String itemText(Preset p, boolean first, boolean own) {
        return p.name + (first ? Tx.s(R.string.game_dot_default) : "")
                + (own ? Tx.s(R.string.game_dot_suggested_for_this_phone) : "");
    }
}
