package dev.daltavik.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * The launcher intent's command extras, which only run with ADB control on (Settings › Help ›
 * ADB control); with it off MainActivity strips them.
 */
final class AdbControl {

    private AdbControl() {}

    /**
     * Extras that make the app do something: add or play a game, prepare or pause, import a pack,
     * install a GPU driver, set the update feed.
     */
    static final List<String> COMMANDS = Collections.unmodifiableList(Arrays.asList(
            "add_game", "game", "pack", "save", "run", "frontend_game",
            "ondevice_dump", "ondevice_pause", "import_pack", GpuDriver.EXTRA,
            Updater.EXTRA_FEED));

    /** The command extras an intent carries ({@code has} tells whether it has an extra). */
    static List<String> asked(Predicate<String> has) {
        List<String> out = new ArrayList<>();
        for (String e : COMMANDS) if (has.test(e)) out.add(e);
        return out;
    }
}
