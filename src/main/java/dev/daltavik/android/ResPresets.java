package dev.daltavik.android;

import java.util.ArrayList;
import java.util.List;

/**
 * The resolution presets of a game. The first preset is Default (id "", no window of its own):
 * the game starts in the window chosen for all games. Each further preset is one game window the
 * game's profile supports, named the way the profile names it; its id is that window (one of the
 * profile's modes, or of {@link Prefs#WINDOWS}), so a stored choice reads back as the window to
 * start with. "advanced" is the free window choice, kept apart from the presets.
 */
final class ResPresets {

    /** One preset: its stored id, its name, and the game window it sets (null for Default). */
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

    /** The presets of a profile, Default first: none without a profile or a resolution setting. */
    static List<Preset> presets(Profile prof) {
        List<Preset> out = new ArrayList<>();
        if (prof == null || !prof.hasResolution()) return out;
        out.add(new Preset("", Tx.s(R.string.home_default), null));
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
     * The preset a stored choice names: Default for no choice, null for the advanced pin or an
     * id that is not in the list.
     */
    static Preset of(List<Preset> presets, String choice) {
        if (presets.isEmpty()) return null;
        if (choice == null || choice.isEmpty()) return presets.get(0);
        for (Preset p : presets) if (p.id.equals(choice)) return p;
        return null;
    }

    /** The name shown for a stored choice; an unknown choice shows as Default. */
    static String label(List<Preset> presets, String choice) {
        if (presets.isEmpty()) return "";
        Preset p = of(presets, choice);
        return (p != null ? p : presets.get(0)).name;
    }

    /**
     * A preset's line in the choice list: Default says it follows the window for all games, and
     * the preset this game has stored ({@code own}) is marked as its own.
     */
    static String itemText(Preset p, boolean first, boolean own) {
        if (first) return Tx.s(R.string.game_default_follows_the_window_for_all);
        return own ? p.name + Tx.s(R.string.game_dot_set_for_this_game) : p.name;
    }
}
