package dev.daltavik.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * The titles this app version runs: one profile per title id, with the host bundle built for it,
 * the game versions that host runs, its game options and how its resolution is chosen.
 *
 * <p>Bundle names: {@code oot} (0400486024DEC000, Zelda: Ocarina of Time) and {@code dkb}
 * (040074A01BF12000, Donkey Kong Bananza). {@link Native#load} takes a bundle name and loads
 * libnxhost_&lt;bundle&gt;.so and libnxlaunch_&lt;bundle&gt;.so; the native host stand-in in
 * stubs/ builds both libraries for each bundle, reading the names from the
 * {@code new Profile(titleId, name, bundle, ...)} lines below (keep those three on one line).
 */
final class Profile {

    /** The render percentages a render-config title offers, lowest first. */
    static final int[] RENDER_PCTS = {50, 67, 75, 100};

    /** Window sizes of the two modes of a "modes" title: handheld, then console. */
    private static final String[] MODES = {"1280x720", "1920x1080"};

    /** Output sizes of a render-config title, smallest first. */
    private static final String[] OUTPUTS = {"1280x720", "1920x1080", "2560x1440"};

    /** Title id, upper-case hex. */
    final String titleId;
    /** The game's name as the list shows it. */
    final String name;
    /** The host bundle built for this title (see the class comment). */
    final String bundle;
    /** Game versions the host runs, oldest first; a build index names one of them. */
    final String[] versions;
    /**
     * How the resolution is chosen: empty for not at all, otherwise slash-separated flags:
     * {@code window} (a free choice of the game's window), {@code modes} (handheld or console
     * window only), {@code render} (output size, render percentage and quality),
     * {@code live} (changes reach a running game), {@code console} (windows taller than 720
     * run the game in console mode).
     */
    final String resolution;
    /** The title's own switches, passed to the host as environment variables. */
    final List<Option> options;

    private Profile(String titleId, String name, String bundle, String[] versions,
                    String resolution, Option... options) {
        this.titleId = titleId;
        this.name = name;
        this.bundle = bundle;
        this.versions = versions;
        this.resolution = resolution;
        this.options = Collections.unmodifiableList(Arrays.asList(options));
    }

    /** A game option: an environment variable set to 1 or 0 at start, or live through ctl.txt. */
    static final class Option {
        final String env;
        final String label;
        /** A line under the switch; empty for none. */
        final String description;
        /** Sent to a running game at once (Performance tab), not only read at start. */
        final boolean live;
        /** Set on the game's own settings page only, never in the side panel. */
        final boolean settingsOnly;
        /** Options forced on while this one is on. */
        private final List<String> implies;

        Option(String env, String label, String description, boolean live,
               boolean settingsOnly, String... implies) {
            this.env = env;
            this.label = label;
            this.description = description;
            this.live = live;
            this.settingsOnly = settingsOnly;
            this.implies = Arrays.asList(implies);
        }

        boolean hasImplies() {
            return !implies.isEmpty();
        }
    }

    /** A render state: output size (one of {@link #renderOutputs}), render percentage and quality. */
    static final class Render {
        final String out;
        final int pct;
        /** High graphics quality; false is the faster one. */
        final boolean quality;

        Render(String out, int pct, boolean quality) {
            this.out = out;
            this.pct = pct;
            this.quality = quality;
        }
    }

    private static List<Profile> table;

    /**
     * The table, built on first use: labels come from the string resources, which are there
     * once the app runs. It is built again when the app's language changed since (its first
     * option's label no longer reads as the resource does).
     */
    static synchronized List<Profile> all() {
        if (table == null || !table.get(0).options.get(0).label
                .equals(Tx.s(R.string.game_option_60_fps))) {
            List<Profile> t = new ArrayList<>();
            t.add(new Profile("0400486024DEC000", "Zelda: Ocarina of Time", "oot",
                    new String[]{"1.0.0", "1.0.1"}, "window/live/console",
                    new Option("NX_60FPS", Tx.s(R.string.game_option_60_fps),
                            Tx.s(R.string.game_option_60_fps_note), false, false),
                    new Option("NX_WIDESCREEN", Tx.s(R.string.game_option_widescreen),
                            Tx.s(R.string.game_option_widescreen_note), false, false),
                    new Option("NX_ENHANCED", Tx.s(R.string.game_option_enhanced),
                            "", false, false, "NX_60FPS", "NX_WIDESCREEN"),
                    new Option("NX_NO_FOG", Tx.s(R.string.game_option_no_fog), "", true, false)));
            t.add(new Profile("040074A01BF12000", "Donkey Kong Bananza", "dkb",
                    new String[]{"1.0.0", "1.0.1", "1.1.0"}, "render/live",
                    new Option("NX_SKIP_INTRO", Tx.s(R.string.game_option_skip_intro),
                            "", false, false),
                    new Option("NX_NO_MOTION_BLUR", Tx.s(R.string.game_option_no_motion_blur),
                            "", true, false),
                    new Option("NX_NO_DEPTH_BLUR", Tx.s(R.string.game_option_no_depth_blur),
                            Tx.s(R.string.game_option_no_depth_blur_note), true, false),
                    new Option("NX_ALL_SHADERS", Tx.s(R.string.game_option_all_shaders),
                            Tx.s(R.string.game_option_all_shaders_note), false, true)));
            table = Collections.unmodifiableList(t);
        }
        return table;
    }

    /** The profile of a title id (any case) or of a bundle name; null when this version lacks it. */
    static Profile of(String key) {
        if (key == null) return null;
        for (Profile p : all()) {
            if (p.titleId.equalsIgnoreCase(key) || p.bundle.equals(key)) return p;
        }
        return null;
    }

    /**
     * Null when this app version runs the title id or bundle {@code key}; otherwise the reason,
     * naming {@code name} (a file, pack or game name; null for just the key).
     */
    static String missing(String key, String name) {
        if (of(key) != null) return null;
        StringBuilder runs = new StringBuilder();
        for (Profile p : all()) {
            runs.append(runs.length() > 0 ? ", " : "").append(p.name);
        }
        return Tx.s(R.string.err_not_in_this_app_version,
                name == null ? key : name + " (" + key + ")", runs);
    }

    /** Whether any title has a window choice, so the default window setting means something. */
    static boolean anyResolution() {
        for (Profile p : all()) {
            if (p.hasResolution()) return true;
        }
        return false;
    }

    /** The option of {@code options} that is on ({@code on} tests an env) and forces {@code o} on. */
    static Option findImpliedBy(List<Option> options, Option o, Predicate<String> on) {
        for (Option p : options) {
            if (p != o && p.implies.contains(o.env) && on.test(p.env)) return p;
        }
        return null;
    }

    private boolean flag(String f) {
        return Arrays.asList(resolution.split("/")).contains(f);
    }

    /** The name of a build index of {@link #versions}, as a version number. */
    String buildName(int build) {
        return build >= 0 && build < versions.length ? versions[build] : "build " + build;
    }

    /* ---- window-based resolution ---- */

    /** A window or two-mode choice (not a render config). */
    boolean hasResolution() {
        return flag("window") || flag("modes");
    }

    /** Whether a running game takes a new window. */
    boolean resolutionLive() {
        return hasResolution() && flag("live");
    }

    /**
     * The graphics state that {@link Native#graphicsSet} sends for a window "WxH": width, height,
     * console mode (1) or handheld (0), and the 3D picture scale in percent (100: the window's
     * own size).
     * Null when the title takes no live change or the window cannot be read.
     */
    int[] resolutionLive(String window) {
        int[] wh = size(window);
        if (!resolutionLive() || wh == null) return null;
        return new int[]{wh[0], wh[1], console(wh) ? 1 : 0, 100};
    }

    /** The two mode windows (handheld, console) of a two-mode title; null for any other. */
    String[] modes() {
        return flag("modes") ? MODES.clone() : null;
    }

    String modeLabel(int i) {
        return Tx.s(i == 0 ? R.string.game_mode_handheld : R.string.game_mode_console,
                MODES[i].replace('x', '\u00d7'));
    }

    /** The index in {@link #modes} of a window, or -1. */
    int modeOf(String window) {
        return flag("modes") ? Arrays.asList(MODES).indexOf(window) : -1;
    }

    /** The label of a window in the free choice, marked when it runs console mode. */
    String windowLabel(String window, String plain) {
        int[] wh = size(window);
        return flag("console") && wh != null && console(wh)
                ? Tx.s(R.string.game_window_console_mode, plain) : plain;
    }

    private boolean console(int[] wh) {
        return flag("console") && wh[1] > 720;
    }

    /** A window "1280x720" as {width, height}; null for anything else. */
    private static int[] size(String window) {
        int x = window == null ? -1 : window.indexOf('x');
        if (x <= 0) return null;
        try {
            return new int[]{Integer.parseInt(window.substring(0, x).trim()),
                    Integer.parseInt(window.substring(x + 1).trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /* ---- render config: output, percentage, quality ---- */

    boolean renderCfg() {
        return flag("render");
    }

    /** The output sizes offered, smallest first; empty without a render config. */
    String[] renderOutputs() {
        return renderCfg() ? OUTPUTS.clone() : new String[0];
    }

    /**
     * What {@link Native#renderSet} gets when the render state goes from {@code was} to
     * {@code now}: the output's index, the percentage and the quality (1 or 0). Null when
     * the title takes no live change or neither output nor percentage changed (quality is read
     * at start only).
     */
    int[] renderLive(Render was, Render now) {
        if (!renderCfg() || !flag("live") || now == null) return null;
        if (was != null && was.out.equals(now.out) && was.pct == now.pct) return null;
        int idx = Arrays.asList(OUTPUTS).indexOf(now.out);
        return new int[]{Math.max(0, idx), now.pct, now.quality ? 1 : 0};
    }

    /**
     * Whether the chosen state ({@code pending} when given, else {@code now}) differs from the
     * one the game {@code booted} with in a way read only at start: the quality, anything for a
     * title without live changes, and the output on a low-RAM device (its buffers are sized
     * at start).
     */
    boolean renderRestartNote(Render now, Render booted, Render pending, boolean lowRam) {
        Render cur = pending != null ? pending : now;
        if (cur == null || booted == null) return false;
        boolean outDiffers = !cur.out.equals(booted.out);
        if (cur.quality != booted.quality) return true;
        if (!flag("live")) return outDiffers || cur.pct != booted.pct;
        return lowRam && outDiffers;
    }
}
