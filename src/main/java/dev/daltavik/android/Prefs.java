package dev.daltavik.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The app's settings, kept in SharedPreferences. Most live in the file "settings"; a per-game
 * setting is stored under its key followed by "@" and the upper-cased title id, and reads the
 * value for all games (the same key alone) when the game has none of its own.
 */
final class Prefs {

    private Prefs() {}

    /** Frame-rate caps offered for a game; 0 leaves the rate to the game. */
    static final int[] FPS_CAPS = {0, 15, 20, 30, 60};

    /**
     * Caps for a game whose frames the host paces itself ({@link #limited}); 0 is the game's own
     * pace. Caps that do not divide 60 run as whole frames where they can.
     */
    static final int[] PACE_CAPS = {0, 20, 30, 40, 45};

    /** Game windows, width x height, from the console's handheld size up. */
    static final String[] WINDOWS = {"1280x720", "1600x900", "1920x1080", "2560x1440", "3840x2160"};

    /** Short names of {@link #WINDOWS}, index for index. */
    static final String[] WINDOW_NAMES = {"720p", "900p", "1080p", "1440p", "2160p (4K)"};

    /**
     * Dynamic-resolution steps as sent to the host ({@code Native.drsSet(kind, n)}): kind 0 is the
     * game's own scaling, kind 1 holds the picture at n percent, kind 2 lets it scale but never
     * below n percent.
     */
    static final int[][] DRS = {{0, 0}, {1, 100}, {2, 85}, {2, 70}, {2, 50}};

    /** Names of the {@link #DRS} steps. */
    static final String[] DRS_NAMES = {
            Tx.s(R.string.game_the_game_s_own), Tx.s(R.string.game_off_full_resolution),
            Tx.s(R.string.game_dynamic_at_least, 85), Tx.s(R.string.game_dynamic_at_least, 70),
            Tx.s(R.string.game_dynamic_at_least, 50)};

    /** Motion sensitivity steps, in percent of the controller's own. */
    static final int[] MOTION_PCT = {25, 50, 75, 100, 125, 150, 200};

    /** Names of the {@link #MOTION_PCT} steps. */
    static final String[] MOTION_NAMES = {"25%", "50%", "75%", "100%", "125%", "150%", "200%"};

    /** The note shown under the caps of a game whose pacing changes only what is shown. */
    static String PRESENT_ONLY_NOTE() {
        return Tx.s(R.string.game_this_game_keeps_its_own_pace);
    }

    // ---- what the host knows of some games, by title id ----

    /** The host paces this game's frames itself, so it gets {@link #PACE_CAPS}. */
    private static final int LIMITED = 1;
    /** A cap of 0 is sent as 60: the game's own pace is 60. */
    private static final int PACED = 2;
    /** The pace changes only how often frames are shown, not how fast the game runs. */
    private static final int PRESENT_ONLY = 4;
    /** The game can keep full speed while showing fewer frames (decouple). */
    private static final int FULL_SPEED = 8;
    /** The game steps its rate down under load, which "hold 60" prevents. */
    private static final int STEPS = 16;
    /** The game has its own upscaler settings. */
    private static final int DLSS = 32;
    /** The game scales its resolution dynamically. */
    private static final int DRS_GAME = 64;

    /** Traits of the games the host knows; a title not listed has none. */
    private static final Map<String, Integer> TRAITS = Map.of(
            "0400486024DEC000", LIMITED | PACED | PRESENT_ONLY | FULL_SPEED,
            "040074A01BF12000", STEPS | DRS_GAME | DLSS);

    private static boolean trait(String titleId, int bit) {
        Integer t = titleId == null ? null : TRAITS.get(titleId.toUpperCase(Locale.ROOT));
        return t != null && (t & bit) != 0;
    }

    static boolean limited(String titleId) { return trait(titleId, LIMITED); }

    static boolean paced(String titleId) { return trait(titleId, PACED); }

    static boolean presentOnly(String titleId) { return trait(titleId, PRESENT_ONLY); }

    static boolean fullSpeed(String titleId) { return trait(titleId, FULL_SPEED); }

    static boolean steps(String titleId) { return trait(titleId, STEPS); }

    static boolean dlssGame(String titleId) { return trait(titleId, DLSS); }

    static boolean drsGame(String titleId) { return trait(titleId, DRS_GAME); }

    // ---- storage ----

    /** The named preferences file of the app (for example "games"). */
    static SharedPreferences open(Context c, String name) {
        return c.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static SharedPreferences p(Context c) {
        return open(c, "settings");
    }

    private static String key(String key, String titleId) {
        return key + "@" + String.valueOf(titleId).toUpperCase(Locale.ROOT);
    }

    private static boolean bool(Context c, String key, boolean def) {
        return p(c).getBoolean(key, def);
    }

    private static void setB(Context c, String key, boolean on) {
        p(c).edit().putBoolean(key, on).apply();
    }

    private static int num(Context c, String key, int def) {
        return p(c).getInt(key, def);
    }

    private static void setN(Context c, String key, int v) {
        p(c).edit().putInt(key, v).apply();
    }

    private static String text(Context c, String key, String def) {
        return p(c).getString(key, def);
    }

    private static void setT(Context c, String key, String v) {
        if (v == null) p(c).edit().remove(key).apply();
        else p(c).edit().putString(key, v).apply();
    }

    /** A per-game flag, or the flag for all games when the game has none. */
    private static boolean gameBool(Context c, String titleId, String key, boolean def) {
        return bool(c, key(key, titleId), bool(c, key, def));
    }

    private static int gameNum(Context c, String titleId, String key, int def) {
        return num(c, key(key, titleId), num(c, key, def));
    }

    // ---- Home and the app ----

    /** The manual order of the games, as GameOrder ids. */
    static List<String> gameOrder(Context c) {
        return GameOrder.decode(text(c, "game_order", ""));
    }

    static void gameOrder(Context c, List<String> ids) {
        setT(c, "game_order", GameOrder.encode(ids));
    }

    /** Home layout: HomeLayout.ROW, GRID or LIST. */
    static int homeLayout(Context c) { return num(c, "home_layout", HomeLayout.ROW); }

    static void homeLayout(Context c, int mode) { setN(c, "home_layout", mode); }

    /** The background: 0 bananas, 1 plain, 2 own picture (arr_background). */
    static int background(Context c) { return num(c, "background", 0); }

    static void background(Context c, int look) { setN(c, "background", look); }

    static long bananasPopped(Context c) { return p(c).getLong("bananas_popped", 0); }

    /** Counts one more popped banana and returns the new total. */
    static synchronized long addBananaPopped(Context c) {
        long total = bananasPopped(c) + 1;
        p(c).edit().putLong("bananas_popped", total).apply();
        return total;
    }

    /** The theme: 0 system, 1 light, 2 dark (arr_theme). */
    static int theme(Context c) { return num(c, "theme", 0); }

    static void theme(Context c, int theme) { setN(c, "theme", theme); }

    static boolean uiSounds(Context c) { return bool(c, "ui_sounds", true); }

    static void uiSounds(Context c, boolean on) { setB(c, "ui_sounds", on); }

    /** Whether the check for updates also offers small fixes between releases. */
    static boolean hotfixUpdates(Context c) { return bool(c, "hotfix_updates", true); }

    static void hotfixUpdates(Context c, boolean on) { setB(c, "hotfix_updates", on); }

    /** Whether the app's launch intents (add_game, game, frontend_game) are obeyed. */
    static boolean adbControl(Context c) { return bool(c, "adb_control", false); }

    static void adbControl(Context c, boolean on) { setB(c, "adb_control", on); }

    static boolean testerRows(Context c) { return bool(c, "tester_rows", false); }

    static void testerRows(Context c, boolean on) { setB(c, "tester_rows", on); }

    static boolean keepScreenPreparing(Context c) { return bool(c, "keep_screen_preparing", true); }

    static void keepScreenPreparing(Context c, boolean on) { setB(c, "keep_screen_preparing", on); }

    /** Whether Home shows the demo games. */
    static boolean demoGames(Context c) { return bool(c, "demo_games", false); }
    static void demoGames(Context c, boolean on) { setB(c, "demo_games", on); }

    /** A folder the user bound to a key (for example "save_" and a title id); null when none. */
    static String folder(Context c, String key) { return text(c, "folder_" + key, null); }

    static void folder(Context c, String key, String path) { setT(c, "folder_" + key, path); }

    /** The app's version and build, as shown in Settings › About. */
    static String buildTag(Context c) {
        long code = 0;
        try {
            code = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).getLongVersionCode();
        } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {
            // The app always finds itself; 0 stands for an unknown build.
        }
        return Tx.s(R.string.settings_version_build, Updater.version(c), code);
    }

    /** Whether the device counts as short of memory: under 6 GiB, or Android says so. */
    static boolean lowRam(Context c) {
        ActivityManager am = c.getSystemService(ActivityManager.class);
        if (am == null) return false;
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return am.isLowRamDevice() || (mi.totalMem > 0 && mi.totalMem < 6L << 30);
    }

    // ---- in-game look ----

    /** Whether the in-game overlay is shown. */
    static boolean overlay(Context c) { return bool(c, "overlay", false); }

    static void overlay(Context c, boolean on) { setB(c, "overlay", on); }

    /** Whether one overlay item (Overlay.ITEMS key) is shown. */
    static boolean overlayItem(Context c, String item) { return bool(c, "overlay_" + item, false); }

    static void overlayItem(Context c, String item, boolean on) { setB(c, "overlay_" + item, on); }

    /** The label shown while shaders build: an index into Overlay.labelChoices(). */
    static int layerLabel(Context c) { return num(c, "layer_label", 0); }

    static void layerLabel(Context c, int which) { setN(c, "layer_label", which); }

    /** Whether the game follows the device's rotation instead of staying landscape. */
    static boolean rotationAuto(Context c) { return bool(c, "rotation_auto", false); }

    static void rotationAuto(Context c, boolean on) { setB(c, "rotation_auto", on); }

    /** How a controller opens the side panel: an index into arr_pad_open. */
    static int panelPad(Context c) { return num(c, "panel_pad", 1); }

    static void panelPad(Context c, int which) { setN(c, "panel_pad", which); }

    /** The side panel's size, an index into arr_panel_look. */
    static int panelSize(Context c) { return num(c, "panel_size", 1); }

    static void panelSize(Context c, int which) { setN(c, "panel_size", which); }

    /** The side panel's text size, an index into arr_panel_look. */
    static int panelText(Context c) { return num(c, "panel_text", 1); }

    static void panelText(Context c, int which) { setN(c, "panel_text", which); }

    /** Whether the game shows its picture alone, with no overlay or touch controls. */
    static boolean clean(Context c) { return bool(c, "clean", false); }

    static void clean(Context c, boolean on) { setB(c, "clean", on); }

    /** The key of the controller pinned as player 1; empty for automatic. */
    static String padFirst(Context c) { return text(c, "pad_first", ""); }

    static void padFirst(Context c, String key) { setT(c, "pad_first", key == null ? "" : key); }

    /** The game's companion drawer is open. */
    static boolean companionDrawer(Context c, String titleId) {
        return bool(c, key("companion_drawer", titleId), true);
    }

    static void companionDrawer(Context c, String titleId, boolean open) {
        setB(c, key("companion_drawer", titleId), open);
    }

    // ---- the default for all games, and each game's own ----

    /** The frame-rate cap for all games; -1 when none is chosen. */
    static int fpsCap(Context c) { return num(c, "fps_cap", -1); }

    static void fpsCap(Context c, int cap) { setN(c, "fps_cap", cap); }

    /** The game's frame-rate cap, or the one for all games; -1 when neither is chosen. */
    static int fpsCap(Context c, String titleId) { return gameNum(c, titleId, "fps_cap", -1); }

    /** A negative cap takes the game's own value away, so the one for all games applies again. */
    static void fpsCap(Context c, String titleId, int cap) {
        if (cap < 0) p(c).edit().remove(key("fps_cap", titleId)).apply();
        else setN(c, key("fps_cap", titleId), cap);
    }

    /** The cap of a paced game: its stored cap when it is one of {@link #PACE_CAPS}, else 0. */
    static int paceCap(Context c, String titleId) {
        int cap = fpsCap(c, titleId);
        for (int p : PACE_CAPS) if (p == cap) return cap;
        return 0;
    }

    static String paceLabel(int cap) {
        return cap == 0 ? Tx.s(R.string.game_the_game_s_own) : Tx.s(R.string.game_n_fps, cap);
    }

    /** Records that the game picks its own rate, as the host last reported it. */
    static void ownRate(Context c, String titleId, boolean own) {
        setB(c, key("own_rate", titleId), own);
    }

    /** Full game speed while fewer frames are shown. */
    static boolean decouple(Context c, String titleId) {
        return gameBool(c, titleId, "decouple", false);
    }

    static void decouple(Context c, String titleId, boolean on) {
        setB(c, key("decouple", titleId), on);
    }

    /** Hold 60 fps: the game never steps its rate down. */
    static boolean hold60(Context c, String titleId) { return gameBool(c, titleId, "hold60", false); }

    static void hold60(Context c, String titleId, boolean on) { setB(c, key("hold60", titleId), on); }

    /** The dynamic-resolution step for all games, an index into {@link #DRS}. */
    static int drs(Context c) { return step(num(c, "drs", 0), DRS.length); }

    static void drsDefault(Context c, int step) { setN(c, "drs", step); }

    /** The game's dynamic-resolution step, or the one for all games. */
    static int drs(Context c, String titleId) {
        return step(gameNum(c, titleId, "drs", 0), DRS.length);
    }

    static void drs(Context c, String titleId, int step) { setN(c, key("drs", titleId), step); }

    private static int step(int v, int n) {
        return Math.max(0, Math.min(n - 1, v));
    }

    /** Rumble for all games. */
    static boolean rumble(Context c) { return bool(c, "rumble", true); }

    static void rumbleDefault(Context c, boolean on) { setB(c, "rumble", on); }

    static boolean rumble(Context c, String titleId) { return gameBool(c, titleId, "rumble", true); }

    static void rumble(Context c, String titleId, boolean on) { setB(c, key("rumble", titleId), on); }

    /** Keep the game's busiest threads on the fast cores (for all games). */
    static boolean pinThreads(Context c) { return bool(c, "pin_threads", true); }

    static void pinThreadsDefault(Context c, boolean on) { setB(c, "pin_threads", on); }

    /** Button labels for all games: an index into arr_xbox. */
    static int xboxButtons(Context c) { return num(c, "xbox_buttons", 2); }

    static void xboxButtonsDefault(Context c, int which) { setN(c, "xbox_buttons", which); }

    static String xboxLabel(int which) {
        return Tx.arr(R.array.arr_xbox)[step(which, Tx.arr(R.array.arr_xbox).length)];
    }

    /** The game's motion sensitivity, an index into {@link #MOTION_PCT} (100% by default). */
    static int motionSens(Context c, String titleId) {
        return step(gameNum(c, titleId, "motion", 3), MOTION_PCT.length);
    }

    static void motionSens(Context c, String titleId, int step) { setN(c, key("motion", titleId), step); }

    /** Whether the game comes back paused after the app was left. */
    static boolean pauseOnReturn(Context c, String titleId) {
        return gameBool(c, titleId, "pause_on_return", false);
    }

    static void pauseOnReturn(Context c, String titleId, boolean on) {
        setB(c, key("pause_on_return", titleId), on);
    }

    /** One of the game's own options (Profile.Option, by its env name). */
    static boolean gameOption(Context c, String titleId, String env) {
        return bool(c, key("opt_" + env, titleId), false);
    }

    static void gameOption(Context c, String titleId, String env, boolean on) {
        setB(c, key("opt_" + env, titleId), on);
    }

    /** The keys of the cheats switched on for the game. */
    static Set<String> cheatsOn(Context c, String titleId) {
        return new HashSet<>(p(c).getStringSet(key("cheats", titleId), new HashSet<>()));
    }

    static void cheatOn(Context c, String titleId, String cheat, boolean on) {
        Set<String> set = cheatsOn(c, titleId);
        if (on) set.add(cheat);
        else set.remove(cheat);
        p(c).edit().putStringSet(key("cheats", titleId), set).apply();
    }

    // ---- picture and resolution ----

    /** Stretch the picture to the screen instead of fitting its shape. */
    static boolean stretch(Context c, String titleId) { return gameBool(c, titleId, "stretch", false); }

    /** The picture size in percent of the screen. */
    static int pictureSize(Context c, String titleId) { return gameNum(c, titleId, "picture_size", 100); }

    /** Saves the picture's mode and size for the game. */
    static void picture(Context c, String titleId, boolean stretch, int size) {
        p(c).edit().putBoolean(key("stretch", titleId), stretch)
                .putInt(key("picture_size", titleId), size).apply();
    }

    /** The window for all games, one of {@link #WINDOWS}. */
    static String window(Context c) { return text(c, "window", WINDOWS[0]); }

    static void window(Context c, String window) { setT(c, "window", window); }

    /** The window a game gets when it has none of its own. */
    static String defaultWindow(Context c, String titleId) { return window(c); }

    /** Whether the game has a window of its own. */
    static boolean ownWindow(Context c, String titleId) {
        return p(c).contains(key("window", titleId));
    }

    /** The game's window, or the one for all games. */
    static String gameWindow(Context c, String titleId) {
        return text(c, key("window", titleId), defaultWindow(c, titleId));
    }

    /** Sets the game's own window; null goes back to the one for all games. */
    static void gameWindow(Context c, String titleId, String window) {
        setT(c, key("window", titleId), window);
    }

    /** The window the game starts in: the chosen resolution preset's, else the game's window. */
    static String startWindow(Context c, String titleId) {
        ResPresets.Preset p = ResPresets.of(ResPresets.presets(Profile.of(titleId)),
                resolutionChoice(c, titleId));
        return p != null && p.window != null ? p.window : gameWindow(c, titleId);
    }

    /**
     * The name of a window: its short name ("1080p"), with its size after it when {@code full};
     * a window not in {@link #WINDOWS} is named by its size.
     */
    static String windowName(String window, boolean full) {
        int i = Arrays.asList(WINDOWS).indexOf(window);
        if (i < 0) return String.valueOf(window).replace('x', '\u00d7');
        return full ? WINDOW_NAMES[i] + " (" + WINDOWS[i].replace('x', '\u00d7') + ")" : WINDOW_NAMES[i];
    }

    /** The game's own stored value for a key, with no fallback; empty when it has none. */
    static String rec(Context c, String titleId, String key) {
        return text(c, key(key, titleId), "");
    }

    /** The resolution preset chosen for the game (a preset id, or "advanced"); empty for the first. */
    static String resolutionChoice(Context c, String titleId) { return rec(c, titleId, "res_preset"); }

    static void resPreset(Context c, String titleId, String preset) {
        setT(c, key("res_preset", titleId), preset);
    }

    /** Only the resolution presets, without the free window choice (the tester rows are off). */
    static boolean simpleRes(Context c, String titleId) { return !testerRows(c); }

    /**
     * The game's render state (output, percent, quality), or the profile's first output at
     * 100 percent (or the largest offered) with full quality.
     */
    static Profile.Render render(Context c, Profile prof, String titleId) {
        String[] s = text(c, key("render", titleId), "").split("\\|");
        if (s.length == 3) {
            try {
                return new Profile.Render(s[0], Integer.parseInt(s[1]), Boolean.parseBoolean(s[2]));
            } catch (NumberFormatException e) {
                // A broken record reads as none.
            }
        }
        String[] outs = prof.renderOutputs();
        int pct = Profile.RENDER_PCTS[Profile.RENDER_PCTS.length - 1];
        for (int v : Profile.RENDER_PCTS) if (v == 100) pct = 100;
        return new Profile.Render(outs.length > 0 ? outs[0] : "", pct, true);
    }

    static void render(Context c, String titleId, Profile.Render r) {
        setT(c, key("render", titleId), r.out + "|" + r.pct + "|" + r.quality);
    }

    // ---- shader layer (building missing shaders while the game runs) ----

    /** Builds the game's missing shaders while it plays. */
    static boolean layerBuild(Context c, String titleId) {
        return gameBool(c, titleId, "layer_build", true);
    }

    static void layerBuild(Context c, String titleId, boolean on) {
        setB(c, key("layer_build", titleId), on);
    }

    /**
     * The shader layer switch as the host's environment carries it for this game: "1" builds
     * missing shaders while playing, "0" does not.
     */
    static String layerEnv(Context c, String titleId) {
        return layerBuild(c, titleId) ? "1" : "0";
    }

    /** Whether the note on shaders built while playing has been shown for this game. */
    static boolean layerExplained(Context c, String titleId) {
        return bool(c, key("layer_explained", titleId), false);
    }

    static void markLayerExplained(Context c, String titleId) {
        setB(c, key("layer_explained", titleId), true);
    }
}
