/*
 * Builds a game's page into a given column and keeps, per game folder, which of its three tabs is
 * showing. build picks a side list or a header row by screen width and fills the content column
 * with either the settings tab here or the saves or files tab from the activity. Every row reads
 * its value from Prefs or a helper class when the page is built, and its dialog or sheet writes
 * back and then runs the page's rebuild callback so the row shows the new value. The tab map is
 * static and never cleared, so the last tab picked survives rebuilds until the page is opened
 * again.
 */
package dev.daltavik.android;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A game's page, opened by a tap on its tile. Three tabs: the game's own settings (which override
 * the defaults for all games, and are what the game and its side panel read), its saves, and its
 * files, pack and more (both of these through {@link MainActivity#gameTab}). The tabs sit in a
 * side list on a wide screen and in a row under the header on a narrow one; the pad's shoulder
 * keys step them. Also holds the shader-layer texts the Home checks use.
 */
final class GameSettings {

    /**
     * The tab numbers index both names() and ICONS, so all three orders must agree; TABS is their
     * count and bounds stepping and the tab loops.
     */
    static final int TAB_SETTINGS = 0, TAB_SAVES = 1, TAB_FILES = 2;
    private static final int TABS = 3;

    /** The tab shown for each game's page, by game folder; it lives as long as the process. */
    private static final Map<String, Integer> tabs = new HashMap<>();

    /**
     * Only static members; there are no instances.
     */
    private GameSettings() {}

    /** Opens the game's page on its first tab. */
    static void open(MainActivity a, Game g) {
        // Writing the settings tab before building means a page opened from its tile always starts
        // there, whatever tab it was left on.
        tabs.put(g.gameDir, TAB_SETTINGS);
        a.gameSettings(g);
    }

    private static int tab(Game g) {
        // A game with no entry yet, never opened or stepped, reads as the settings tab.
        Integer t = tabs.get(g.gameDir);
        return t == null ? TAB_SETTINGS : t;
    }

    /** Steps the page's tab by step (wrapping around); true when the tab changed. */
    static boolean stepTab(Game g, int step) {
        int now = tab(g);
        // The next index comes from PadPanel.tab bounded by TABS; it is stored even when
        // unchanged, and the return value tells the caller whether anything moved.
        int next = PadPanel.tab(now, step, TABS);
        tabs.put(g.gameDir, next);
        return next != now;
    }

    /** The index of a render percentage in {@link Profile#RENDER_PCTS}, or -1. */
    static int indexOfPct(int pct) {
        // Exact match only: a stored percentage missing from the list gives -1, which renderRows
        // clamps to the first entry with Math.max(0, …).
        for (int i = 0; i < Profile.RENDER_PCTS.length; i++)
            if (Profile.RENDER_PCTS[i] == pct) return i;
        return -1;
    }

    /**
     * Whether the shader layer is off for the game while it would build the missing shaders:
     * {@code SWITCH} when its switch is off and turning it on would let the game build them.
     */
    static ShaderState.Off layerOff(Context c, File pack, String titleId) {
        // SWITCH needs both conditions: the game's build switch is off and the pack reports
        // on-demand shaders for this title with "1"; with the switch already on, or no on-demand
        // shaders, the answer is NONE.
        return !Prefs.layerBuild(c, titleId) && Pack.shadersOnDemand(pack, titleId, "1")
                ? ShaderState.Off.SWITCH : ShaderState.Off.NONE;
    }

    /** Why the game needs shaders, and what gets them: for the why chip and the launch dialog. */
    static String neededText(File pack, String titleId, ShaderState.Off off, boolean dump) {
        // SWITCH explains the switch and suggests turning it on, plus preparing (for a dump) or
        // picking a pack; any other value falls through to the text that the pack lacks shaders.
        if (off == ShaderState.Off.SWITCH)
            return Tx.s(R.string.game_building_shaders_while_playing_is_switched) + " "
                    + Tx.s(dump ? R.string.game_turn_the_switch_on_or_prepare : R.string.game_turn_the_switch_on_or_pick);
        // For a dump the remedy comes from Ondevice.shadersText; otherwise the user is told to
        // pick a pack that has them.
        return Tx.s(R.string.game_the_pack_has_no_shaders_for) + " "
                + (dump ? Ondevice.shadersText(pack, titleId) : Tx.s(R.string.game_pick_a_pack_that_has_its));
    }

    /** The tab names, in tab order. */
    private static String[] names() {
        // Built on each call so the names follow the current language; the order must match
        // TAB_SETTINGS, TAB_SAVES, TAB_FILES.
        return new String[]{Tx.s(R.string.game_settings), Tx.s(R.string.game_saves),
                Tx.s(R.string.game_files_and_pack)};
    }

    /**
     * One icon per tab, at the same index as its name.
     */
    private static final String[] ICONS = {"\ud83c\udf9b\ufe0f", "\ud83d\udcbe", "\ud83d\udce6"};

    /**
     * Builds the page into c. again rebuilds it in place (after a change), close goes Home.
     */
    static void build(MainActivity a, LinearLayout c, Game g, Runnable again, Runnable close) {
        // 600dp is the split point: a screen 600dp wide or more gets the side list, one of 599dp
        // gets the tab row under the header.
        boolean wide = a.getResources().getConfiguration().screenWidthDp >= 600;
        // Read once per build; tabItem compares against this value to mark the highlighted entry.
        int tab = tab(g);
        String[] names = names();
        // Play runs the launch gates, as the tile's action would.
        View play = Ui.action(a, 0, Tx.s(R.string.common_play), Ui.Kind.PRIMARY, v -> a.launch(g));
        // Where the tab's content goes: a pane next to the side list when wide, or c itself when
        // narrow.
        LinearLayout col;
        if (wide) {
            // A side list with the header and the tabs; the tab's content scrolls in the pane.
            LinearLayout split = new LinearLayout(a);
            split.setOrientation(LinearLayout.HORIZONTAL);
            // Height 0 with weight 1 lets the split take all the height of c left after its other
            // children.
            c.addView(split, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            LinearLayout nav = new LinearLayout(a);
            nav.setOrientation(LinearLayout.VERTICAL);
            ScrollView navScroll = new ScrollView(a);
            navScroll.setVerticalScrollBarEnabled(false);
            navScroll.addView(nav);
            // The side list is a fixed 240dp wide and scrolls on its own, so the header and tabs
            // stay reachable on short screens.
            split.addView(navScroll, new LinearLayout.LayoutParams(Ui.dp(a, 240f), LinearLayout.LayoutParams.MATCH_PARENT));
            nav.addView(Ui.header(a, Ui.back(a, v -> close.run()), g.name, play));
            // Only the first tab entry gets the 8dp gap, separating the tabs from the header above
            // them.
            for (int i = 0; i < TABS; i++) Ui.add(nav, tabItem(a, g, i, names, tab), i == 0 ? 8 : 0);
            // The content pane is created by the activity inside split, beside the side list.
            col = a.newPane(split);
        } else {
            c.addView(Ui.header(a, Ui.back(a, v -> close.run()), g.name, play));
            LinearLayout row = Ui.row(a);
            // Each entry keeps its natural width; the horizontal scroller lets the row slide
            // sideways when the names don't fit.
            for (int i = 0; i < TABS; i++) row.addView(tabItem(a, g, i, names, tab), Ui.wrap());
            HorizontalScrollView hs = new HorizontalScrollView(a);
            hs.setHorizontalScrollBarEnabled(false);
            hs.addView(row);
            Ui.add(c, hs, 8);
            col = c;
        }
        // The same gameTab call serves both other tabs, with true for saves and false for files;
        // any other value gets the settings tab.
        if (tab == TAB_SAVES) a.gameTab(col, g, true);
        else if (tab == TAB_FILES) a.gameTab(col, g, false);
        else settingsTab(a, col, g, again);
    }

    /** One tab's entry: selected shows it highlighted; a tap shows that tab. */
    private static TextView tabItem(MainActivity a, Game g, int i, String[] names, int now) {
        TextView t = Ui.navItem(a, ICONS[i], names[i], i == now, v -> {
            // Tapping the tab already shown does nothing; otherwise the new tab is stored first,
            // since the rebuild reads it from the map.
            if (tab(g) == i) return;
            tabs.put(g.gameDir, i);
            a.gameSettingsTop();
        });
        // For screen readers: position is 1-based, so the saves tab reads as 2 of 3, with the
        // selected suffix added only on the current tab.
        t.setContentDescription(Tx.s(R.string.game_tab_n_of_m, names[i], i + 1, TABS)
                + (i == now ? Tx.s(R.string.game_selected) : ""));
        return t;
    }

    // ── the game's own settings ──

    private static void settingsTab(MainActivity a, LinearLayout col, Game g, Runnable again) {
        String tid = g.titleId;
        Profile prof = Profile.of(tid);
        // The simple flag hides the upscaler, screen filter and dynamic resolution rows and the
        // advanced window entry of the resolution choice.
        boolean simple = Prefs.simpleRes(a, tid);

        LinearLayout top = Ui.add(col, Ui.listCard(a), 12);
        // The cover row gets the rebuild callback so a cover change redraws the page.
        top.addView(Covers.row(a, g, again).view);

        TextView help = Ui.add(col, Ui.small(a, Tx.s(R.string.game_these_settings_are_for_this_game)), 16);
        help.setPadding(Ui.dp(a, 4f), 0, Ui.dp(a, 4f), 0);

        // Display: resolution, upscaling, picture.
        Ui.add(col, Ui.section(a, Tx.s(R.string.common_display)), 16);
        LinearLayout display = Ui.add(col, Ui.listCard(a), 6);
        // Render-config games get three render rows; other games get resolution rows only when
        // their profile has a resolution, so a game with no profile shows no resolution row.
        if (prof != null && prof.renderCfg()) renderRows(a, display, prof, tid, again);
        else if (prof != null && prof.hasResolution()) resolutionRows(a, display, prof, tid, simple, again);
        // The value line names the mode, and only while the mode is FSR does it append the
        // sharpness name after a middle dot.
        if (!simple && (Prefs.dlssGame(tid) || GameUpscaler.shown(a, tid))) {
            display.addView(new Ui.Setting(a, "\ud83d\udd0d", Tx.s(R.string.common_upscaler),
                    v -> sheet(a, Tx.s(R.string.common_upscaler), again,
                            box -> GameUpscaler.rows(a, tid, box)))
                    .value(Tx.arr(R.array.arr_upscaler_modes)[GameUpscaler.mode(a, tid)]
                            + (GameUpscaler.mode(a, tid) == GameUpscaler.FSR
                            ? " \u00b7 " + GameUpscaler.sharpName(GameUpscaler.sharp(a, tid)) : ""))
                    .chevron(a).view);
        }
        // The screen filter row appears only for games Prefs.dlssGame accepts, and never in simple
        // mode.
        if (!simple && Prefs.dlssGame(tid)) {
            display.addView(new Ui.Setting(a, "\ud83d\udcfa", Tx.s(R.string.settings_screen_filter),
                    v -> sheet(a, Tx.s(R.string.settings_screen_filter), again,
                            box -> GameUpscaler.screenRows(a, tid, box)))
                    .value(Tx.arr(R.array.arr_upscaler_modes)[GameUpscaler.screen(a, tid)])
                    .chevron(a).view);
        }
        // The dialog starts at the game's stored step and writes each step through Prefs.drs; the
        // value line names the step from DRS_NAMES.
        if (!simple && Prefs.drsGame(tid)) {
            display.addView(new Ui.Setting(a, "\ud83d\udcd0", Tx.s(R.string.common_dynamic_resolution),
                    v -> DrsSlider.dialog(a, g.name, Prefs.drs(a, tid), null, false,
                            step -> Prefs.drs(a, tid, step), again))
                    .value(Prefs.DRS_NAMES[Prefs.drs(a, tid)]).chevron(a).view);
        }
        // Always shown: fit or stretch, then the size as a percent, both read from the game's
        // stored picture settings.
        display.addView(new Ui.Setting(a, "\ud83d\uddbc\ufe0f", Tx.s(R.string.game_picture),
                v -> pictureSheet(a, tid, again))
                .value(Tx.s(Prefs.stretch(a, tid) ? R.string.game_stretch : R.string.game_fit)
                        + " \u00b7 " + Tx.s(R.string.game_size_percent, Prefs.pictureSize(a, tid)))
                .chevron(a).view);

        // Performance: frame rate and shaders.
        Ui.add(col, Ui.section(a, Tx.s(R.string.game_performance)), 16);
        LinearLayout perf = Ui.add(col, Ui.listCard(a), 6);
        // The value line comes from capText, so it names either the game's own cap or the default
        // for all games it follows.
        perf.addView(new Ui.Setting(a, "\u23f1\ufe0f", Tx.s(R.string.common_frame_rate_cap),
                v -> capDialog(a, tid, again)).value(capText(a, tid)).chevron(a).view);
        // These toggles store their state at once and don't rebuild the page, since no other row
        // depends on them.
        if (Prefs.fullSpeed(tid))
            perf.addView(new Ui.Setting(a, "\ud83c\udfc3", Tx.s(R.string.game_full_game_speed_at_low), null)
                    .toggle(a, Prefs.decouple(a, tid), (b, on) -> Prefs.decouple(a, tid, on)).view);
        if (Prefs.steps(tid))
            perf.addView(new Ui.Setting(a, "\ud83d\udd12", Tx.s(R.string.game_hold_60_fps_never_drop), null)
                    .toggle(a, Prefs.hold60(a, tid), (b, on) -> Prefs.hold60(a, tid, on)).view);
        perf.addView(new Ui.Setting(a, "\ud83d\udd28", Tx.s(R.string.game_build_shaders_while_playing), null)
                .toggle(a, Prefs.layerBuild(a, tid), (b, on) -> Prefs.layerBuild(a, tid, on))
                .says(Tx.s(R.string.game_on_shaders_the_pack_lacks_are), Tx.s(R.string.game_off_missing_shaders_are_not_built)).view);
        // A dump's pack without a current library: prepare its shaders, or update an older one.
        File pack = new File(g.packDir);
        // Shown only when the pack has a library problem and the game folder is a dump.
        if (Pack.libraryProblem(pack, tid) != null && Ondevice.isDump(new File(g.gameDir))) {
            // An existing playable or legacy library means an older one is present, so the row
            // offers an update instead of a first preparation.
            boolean older = Pack.playableLibrary(pack, tid) != null || Pack.legacyLibrary(pack, tid) != null;
            perf.addView(new Ui.Setting(a, "\ud83e\uddf1", Tx.s(older ? R.string.home_shaders_need_one_update
                    : R.string.common_prepare_shaders), v -> {
                if (older) a.updateShaders(g);
                else a.prepareShaders(g);
            }).chevron(a).view);
        }

        // Controls.
        Ui.add(col, Ui.section(a, Tx.s(R.string.common_controls)), 16);
        LinearLayout controls = Ui.add(col, Ui.listCard(a), 6);
        controls.addView(new Ui.Setting(a, "\ud83d\udcf3", Tx.s(R.string.common_rumble), null)
                .toggle(a, Prefs.rumble(a, tid), (b, on) -> Prefs.rumble(a, tid, on))
                .value(Tx.s(R.string.game_rumble_the_game_s_vibration)).view);
        // The dialog stores the picked index, which the value line uses to index MOTION_NAMES.
        controls.addView(new Ui.Setting(a, "\ud83e\udded", Tx.s(R.string.game_motion_sensitivity),
                v -> choose(a, Tx.s(R.string.game_motion_sensitivity), Prefs.MOTION_NAMES,
                        Prefs.motionSens(a, tid), which -> Prefs.motionSens(a, tid, which), again))
                .value(Prefs.MOTION_NAMES[Prefs.motionSens(a, tid)]).chevron(a).view);
        controls.addView(new Ui.Setting(a, "\ud83d\udd79\ufe0f", Tx.s(R.string.common_button_mapping),
                v -> PadMapUi.forGame(a, tid, again)).value(PadMapUi.label(a, tid)).chevron(a).view);
        controls.addView(new Ui.Setting(a, "\u23f8\ufe0f", Tx.s(R.string.game_pause_when_the_game_comes), null)
                .toggle(a, Prefs.pauseOnReturn(a, tid), (b, on) -> Prefs.pauseOnReturn(a, tid, on)).view);

        // The game's own options.
        if (prof != null && !prof.options.isEmpty()) {
            Ui.add(col, Ui.section(a, Tx.s(R.string.game_game_options)), 16);
            LinearLayout opts = Ui.add(col, Ui.listCard(a), 6);
            for (Profile.Option o : prof.options) {
                // Asks, using the game's stored option states, whether some other option that is
                // on forces this one; null when none does.
                Profile.Option parent = Profile.findImpliedBy(prof.options, o,
                        env -> Prefs.gameOption(a, tid, env));
                Ui.Setting s = new Ui.Setting(a, o.live ? "\u26a1" : "\ud83e\udde9", o.label, null);
                if (parent != null) {
                    // Forced on by another option that is on: shown on and locked.
                    s.toggle(a, true, null).value(Tx.s(R.string.game_on_while_name_is_on, parent.label));
                    // Disabling the switch and dropping the row's click keeps a forced option from
                    // being turned off while its parent is on.
                    s.toggle.setEnabled(false);
                    s.view.setOnClickListener(null);
                    s.view.setClickable(false);
                } else {
                    // The new state is stored first; the page is rebuilt only for options that
                    // force others, so their dependants lock or unlock, while plain options skip
                    // the rebuild.
                    s.toggle(a, Prefs.gameOption(a, tid, o.env), (b, on) -> {
                        Prefs.gameOption(a, tid, o.env, on);
                        // Turning a parent on or off locks or frees the ones it forces.
                        if (o.hasImplies()) again.run();
                    }).value(o.description);
                }
                opts.addView(s.view);
            }
        }

        // More: cheats, mods and the advanced switches of this game.
        Ui.add(col, Ui.section(a, Tx.s(R.string.home_more)), 16);
        LinearLayout more = Ui.add(col, Ui.listCard(a), 6);
        more.addView(new Ui.Setting(a, "\ud83e\ude84", Tx.s(R.string.cheats_title), v -> CheatsUi.open(a, g, again))
                .value(CheatsUi.line(a, g)).chevron(a).view);
        more.addView(new Ui.Setting(a, "\ud83e\uddf0", Tx.s(R.string.game_mods), v -> ModsUi.open(a, g, again))
                .value(ModsUi.line(a, g)).chevron(a).view);
        // The count picks the value line: 0 gives the none-set text, anything else the plural
        // count.
        int set = AdvancedSettings.count(a, tid);
        more.addView(new Ui.Setting(a, "\ud83d\udee0\ufe0f", Tx.s(R.string.settings_advanced),
                v -> a.openAdvanced(tid, g.name))
                .value(set == 0 ? Tx.s(R.string.game_none_set_for_this_game)
                        : Tx.n(R.plurals.common_n_set, set, set)).chevron(a).view);
        // The GPU line is left out when the name is empty; it is selectable so the text can be
        // copied.
        String gpu = GpuGl.line(a);
        if (!gpu.isEmpty()) {
            TextView line = Ui.add(col, Ui.small(a, Tx.s(R.string.game_gpu_name, gpu)), 12);
            line.setPadding(Ui.dp(a, 4f), 0, Ui.dp(a, 4f), 0);
            line.setTextIsSelectable(true);
        }
    }

    /** The cap's value line: the game's own cap, or the default for all games it follows. */
    private static String capText(MainActivity a, String tid) {
        // Games under Prefs.limited use pace caps instead of the frame-rate caps.
        if (Prefs.limited(tid)) return Prefs.paceLabel(Prefs.paceCap(a, tid));
        int cap = Prefs.fpsCap(a, tid);
        // A negative cap means the game follows the default for all games, e.g. -1 shows
        // allGamesCap's text.
        return cap < 0 ? allGamesCap(a) : MainActivity.capLabel(cap);
    }

    /** The "default" choice of the cap: it names the cap for all games when one is chosen. */
    private static String allGamesCap(MainActivity a) {
        // When the default for all games is itself unset (negative) the plain -1 label is shown;
        // otherwise it is wrapped as "default (…)".
        int all = Prefs.fpsCap(a);
        return all < 0 ? MainActivity.capLabel(-1)
                : Tx.s(R.string.game_default_value, MainActivity.capLabel(all));
    }

    private static void capDialog(MainActivity a, String tid, Runnable again) {
        // Pace-cap games get a list of PACE_CAPS with no default entry; the checked entry stays 0
        // when the stored pace cap matches none.
        if (Prefs.limited(tid)) {
            String[] labels = new String[Prefs.PACE_CAPS.length];
            int checked = 0;
            for (int i = 0; i < labels.length; i++) {
                labels[i] = Prefs.paceLabel(Prefs.PACE_CAPS[i]);
                if (Prefs.PACE_CAPS[i] == Prefs.paceCap(a, tid)) checked = i;
            }
            choose(a, Tx.s(R.string.common_frame_rate_cap), labels, checked,
                    which -> Prefs.fpsCap(a, tid, Prefs.PACE_CAPS[which]), again);
            return;
        }
        // Entry 0 follows the default for all games (-1); FPS_CAPS[i] sits at i + 1.
        String[] labels = new String[Prefs.FPS_CAPS.length + 1];
        labels[0] = allGamesCap(a);
        // checked starts at 0, the default entry, so a stored -1 or a cap not in FPS_CAPS
        // preselects the default.
        int cur = Prefs.fpsCap(a, tid), checked = 0;
        for (int i = 0; i < Prefs.FPS_CAPS.length; i++) {
            labels[i + 1] = MainActivity.capLabel(Prefs.FPS_CAPS[i]);
            // The shift by one keeps entry 0 free: FPS_CAPS[2], for example, is entry 3.
            if (Prefs.FPS_CAPS[i] == cur) checked = i + 1;
        }
        choose(a, Tx.s(R.string.common_frame_rate_cap), labels, checked,
                which -> Prefs.fpsCap(a, tid, which == 0 ? -1 : Prefs.FPS_CAPS[which - 1]), again);
    }

    /** The preset row, and for testers the free window choice under the "advanced" pin. */
    private static void resolutionRows(MainActivity a, LinearLayout card, Profile prof, String tid,
                                       boolean simple, Runnable again) {
        List<ResPresets.Preset> presets = ResPresets.presets(prof);
        String choice = Prefs.resolutionChoice(a, tid);
        // Pinned means the stored choice is "advanced"; simple mode ignores the pin.
        boolean pinned = "advanced".equals(choice) && !simple;
        if (!presets.isEmpty()) {
            card.addView(new Ui.Setting(a, "\ud83d\uddbc\ufe0f", Tx.s(R.string.common_resolution), v -> {
                String own = Prefs.rec(a, tid, "res_preset");
                // One item per preset, plus a trailing advanced item unless in simple mode.
                String[] items = new String[presets.size() + (simple ? 0 : 1)];
                for (int i = 0; i < presets.size(); i++)
                    items[i] = ResPresets.itemText(presets.get(i), i == 0, presets.get(i).id.equals(own));
                if (!simple) items[presets.size()] = Tx.s(R.string.game_advanced_for_testers_nwindow_and);
                ResPresets.Preset now = ResPresets.of(presets, Prefs.resolutionChoice(a, tid));
                choose(a, Tx.s(R.string.common_resolution), items,
                        now != null ? presets.indexOf(now) : simple ? -1 : presets.size(), which -> {
                    if (which < presets.size()) {
                        // The preset and the window it names go together, so the game starts in
                        // it; Default leaves both to the choice for all games.
                        Prefs.resPreset(a, tid, which == 0 ? null : presets.get(which).id);
                        Prefs.gameWindow(a, tid, presets.get(which).window);
                    } else {
                        // Choosing advanced stores only the pin and keeps the window; the rebuild
                        // that follows then shows the window row below.
                        Prefs.resPreset(a, tid, "advanced");
                    }
                }, again);
            }).value(pinned ? Tx.s(R.string.game_custom_name, Prefs.windowName(Prefs.gameWindow(a, tid), true))
                    : ResPresets.of(presets, choice) == presets.get(0)
                    ? Tx.s(R.string.game_default_value, Prefs.windowName(Prefs.defaultWindow(a, tid), false))
                    : ResPresets.label(presets, choice)).chevron(a).view);
            // Without the pin the window row is skipped; it appears only when pinned or when the
            // game has no presets at all.
            if (!pinned) return;
        }
        String cur = Prefs.gameWindow(a, tid);
        String[] items = new String[Prefs.WINDOWS.length + 1];
        items[0] = Tx.s(R.string.game_default_value, Prefs.windowName(Prefs.defaultWindow(a, tid), false));
        for (int i = 0; i < Prefs.WINDOWS.length; i++)
            items[i + 1] = prof.windowLabel(Prefs.WINDOWS[i], Prefs.WINDOW_NAMES[i]);
        // With a window of its own the game preselects it at index + 1; a stored window not in
        // WINDOWS gives max(0, -1) + 1 = 1, the first window; without one, entry 0, the default.
        int checked = Prefs.ownWindow(a, tid)
                ? Math.max(0, Arrays.asList(Prefs.WINDOWS).indexOf(cur)) + 1 : 0;
        String title = presets.isEmpty() ? Tx.s(R.string.home_game_resolution)
                : Tx.s(R.string.game_advanced_u00b7_window);
        card.addView(new Ui.Setting(a, "\ud83e\ude9f", title, v -> choose(a, title, items, checked, which -> {
            // Entry 0 clears the game's window; any other stores WINDOWS[which - 1].
            Prefs.gameWindow(a, tid, which == 0 ? null : Prefs.WINDOWS[which - 1]);
            // When presets exist, any pick here, even Default, pins the preset choice to advanced
            // so the preset row shows the custom window.
            if (!presets.isEmpty()) Prefs.resPreset(a, tid, "advanced");
        }, again)).value((Prefs.ownWindow(a, tid) ? "" : Tx.s(R.string.game_default_dot))
                + Prefs.windowName(cur, true)).chevron(a).view);
    }

    /** Output size, 3D picture and graphics quality of a render-config game. */
    private static void renderRows(MainActivity a, LinearLayout card, Profile prof, String tid,
                                   Runnable again) {
        RenderLabels labels = new RenderLabels(a);
        Profile.Render r = Prefs.render(a, prof, tid);
        String[] outs = prof.renderOutputs();
        String[] outNames = new String[outs.length];
        // outNames keeps the order of outs, so a picked index maps straight back to an output.
        for (int i = 0; i < outs.length; i++) outNames[i] = labels.out(prof, outs[i]);
        // An output not in the list preselects the first. Each pick builds a new Render from the r
        // read at build time, changing only its own field; the rebuild then re-reads it.
        card.addView(new Ui.Setting(a, "\ud83d\uddbc\ufe0f", labels.resTitle, v -> choose(a, labels.resTitle,
                outNames, Math.max(0, Arrays.asList(outs).indexOf(r.out)),
                which -> Prefs.render(a, tid, new Profile.Render(outs[which], r.pct, r.quality)), again))
                .value(labels.out(prof, r.out)).chevron(a).view);
        String[] pcts = new String[Profile.RENDER_PCTS.length];
        for (int i = 0; i < pcts.length; i++) pcts[i] = labels.pct(Profile.RENDER_PCTS[i]);
        card.addView(new Ui.Setting(a, "\ud83d\udd0e", labels.upscaleTitle, v -> choose(a, labels.upscaleTitle,
                pcts, Math.max(0, indexOfPct(r.pct)),
                which -> Prefs.render(a, tid, new Profile.Render(r.out, Profile.RENDER_PCTS[which], r.quality)),
                again)).value(labels.pct(r.pct)).chevron(a).view);
        // Entry 0 is quality on and entry 1 off, both for the preselected index and for what a
        // pick stores.
        card.addView(new Ui.Setting(a, "\u2728", labels.gfxTitle, v -> choose(a, labels.gfxTitle,
                labels.gfx, r.quality ? 0 : 1,
                which -> Prefs.render(a, tid, new Profile.Render(r.out, r.pct, which == 0)), again))
                .value(labels.gfx[r.quality ? 0 : 1]).chevron(a).view);
    }

    /** Fit or stretch, and the picture's size, stored for the game. */
    private static void pictureSheet(MainActivity a, String tid, Runnable again) {
        LinearLayout box = sheetBox(a);
        RadioGroup mode = new RadioGroup(a);
        mode.setOrientation(LinearLayout.HORIZONTAL);
        String[] names = {Tx.s(R.string.game_fit), Tx.s(R.string.game_stretch)};
        for (int i = 0; i < names.length; i++) {
            RadioButton rb = new RadioButton(a);
            rb.setId(View.generateViewId());
            rb.setText(names[i]);
            // The tag holds the button's index, which save uses to tell Stretch (1) from Fit (0).
            rb.setTag(i);
            mode.addView(rb);
            // Checks Stretch when the game stretches and Fit otherwise. The check happens before
            // the listener is set, so it stores nothing.
            if ((i == 1) == Prefs.stretch(a, tid)) mode.check(rb.getId());
        }
        box.addView(mode);
        TextView sizeNow = Ui.add(box, Ui.small(a, ""), 12);
        SeekBar size = new SeekBar(a);
        // The slider counts steps from 0 to PictureFit.steps(); PictureFit converts between steps
        // and size percentages both ways.
        size.setMax(PictureFit.steps());
        size.setProgress(PictureFit.stepOfSize(Prefs.pictureSize(a, tid)));
        size.setKeyProgressIncrement(1);
        Runnable label = () -> sizeNow.setText(Tx.s(R.string.game_size_percent,
                PictureFit.sizeOfStep(size.getProgress()))
                + (size.getProgress() == PictureFit.steps() ? Tx.s(R.string.game_full) : ""));
        label.run();
        Runnable save = () -> {
            View checked = mode.findViewById(mode.getCheckedRadioButtonId());
            // With no button checked the picture is saved as fit.
            boolean stretch = checked != null && Integer.valueOf(1).equals(checked.getTag());
            // Mode and size are stored together on every change; Done only closes the sheet.
            Prefs.picture(a, tid, stretch, PictureFit.sizeOfStep(size.getProgress()));
        };
        mode.setOnCheckedChangeListener((m, id) -> save.run());
        // The listener is attached after the initial setProgress, so opening the sheet writes
        // nothing; each later change relabels and stores at once.
        size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int v, boolean user) {
                label.run();
                save.run();
            }
            @Override public void onStartTrackingTouch(SeekBar s) { }
            @Override public void onStopTrackingTouch(SeekBar s) { }
        });
        Ui.add(box, size, 4);
        Ui.add(box, Ui.small(a, Tx.s(R.string.game_applies_at_the_next_start)), 8);
        Ui.sheet(a, Tx.s(R.string.game_picture), box)
                .setPositiveButton(Tx.s(R.string.common_done), null)
                .setOnDismissListener(d -> again.run())
                .show();
    }

    /** A sheet holding rows another class builds; the page is rebuilt when it closes. */
    private static void sheet(MainActivity a, String title, Runnable again,
                              java.util.function.Consumer<LinearLayout> fill) {
        LinearLayout box = sheetBox(a);
        // The rows fill the box before the sheet is shown; they store their own changes, and the
        // page is rebuilt only when the sheet closes.
        fill.accept(box);
        Ui.sheet(a, title, box)
                .setPositiveButton(Tx.s(R.string.common_done), null)
                .setOnDismissListener(d -> again.run())
                .show();
    }

    /** The padded column a sheet's rows go in. */
    private static LinearLayout sheetBox(MainActivity a) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(a, 16f);
        // 16dp at the sides and half that, 8dp, above and below.
        box.setPadding(pad, pad / 2, pad, pad / 2);
        return box;
    }

    /** A single-choice dialog: set gets the index picked, then the page is rebuilt. */
    private static void choose(MainActivity a, String title, String[] labels, int checked,
                               java.util.function.IntConsumer set, Runnable again) {
        // A pick stores its index, closes the dialog and rebuilds the page; Cancel changes
        // nothing. A checked index of -1 preselects no item.
        new PadFocus.Builder(a).setTitle(title)
                .setSingleChoiceItems(labels, checked, (d, which) -> {
                    set.accept(which);
                    d.dismiss();
                    again.run();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }
}
