/*
 * Works out and shows each listed game's state in the activity, and builds a game's tab page.
 * problem() runs a fixed chain of checks on the game's save folder, game files, pack, running
 * rewrite, build match and shader library, and returns the first problem it finds or null when the
 * game is ready. check() calls it on a background thread, then on the UI thread turns the result
 * into the card's status line, warning chips and action button. Lines that keep changing are put
 * in the shared updating map, and updateUi and sampleRun refresh them. gameTab() fills either the
 * saves page or the files, pack and more page, and the access helpers decide when all-files access
 * is needed.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MainActivity extends Activity {

    /**
     * Order matters because the first matching check returns. Save and file checks run before the
     * pack is read, and a pack that cannot be read or has an unfinished module returns early, so
     * every later step has a non-null p. A null result means nothing blocks the game.
     */
    private Problem problem(Game g) {
        File pack = new File(g.packDir);
        File gameDir = new File(g.gameDir);
        File savedGone = Folders.goneSave(this, g);
        if (savedGone != null) {
            Problem pr = new Problem(Tx.s(R.string.prepare_save_folder_gone), false);
            pr.saveGone = savedGone;
            pr.reason = GameFile.saveGoneText(savedGone.getName());
            pr.detail = savedGone.getPath();
            return pr;
        }
        String gone = gone(g);
        if (gone != null) {
            Problem pr = new Problem(Tx.s(R.string.home_game_file_gone), false);
            pr.repick = true;
            pr.reason = GameFile.goneText(gameDir.getName());
            pr.detail = gone;
            return pr;
        }
        // Only a dump, or a stopped job that can be resumed, lets the problem offer preparing on
        // the device.
        boolean dump = Ondevice.isDump(gameDir);
        Pack p;
        String none = null;
        try {
            p = Pack.read(pack);
        } catch (IOException e) {
            none = e.getMessage();
            p = null;
        }
        // bad names the module whose rewrite did not finish; it stays null when the pack could not
        // be read.
        String bad = p == null ? null : p.unfinishedModule();
        if (p == null || bad != null) {
            Job stopped = stoppedJob(gameDir, g.titleId);
            // A stopped job wins over the dump case, which wins over a missing pack, which wins
            // over an unfinished one. For example, p == null with no stopped job and no dump gives
            // home_no_pack with prepare false.
            Problem pr = new Problem(stopped != null ? Tx.s(R.string.home_preparing_not_finished)
                    : dump ? Tx.s(R.string.home_needs_preparing)
                    : p == null ? Tx.s(R.string.home_no_pack) : Tx.s(R.string.home_pack_unfinished),
                    dump || stopped != null);
            pr.resume = stopped != null;
            // The first flag is true only when the pack folder holds pack.tsv but reading it still
            // failed.
            pr.reason = dump || stopped != null ? PrepareText.needsPreparing(pack.isDirectory()
                    && none != null && new File(pack, "pack.tsv").isFile(),
                    bad != null, stopped != null) : Tx.s(R.string.home_this_game_has_no_pack_3);
            // With no stopped job and bad = "main", the detail is "main.android.key is missing:
            // the rewrite of main did not finish." followed by the pack path.
            pr.detail = (stopped != null ? stopped.statusText(false) + "\n\n" : "")
                    + (none != null ? none : bad + ".android.key is missing: the rewrite of " + bad
                    + " did not finish.") + "\nPack: " + pack
                    + (stopped != null ? "\n" + stopped.errorDetail() : "");
            return pr;
        }
        // A rewrite of this pack is still running.
        if (PackCheck.rewriting(this, pack, gameDir, p.titleId) != null) {
            // working makes check() show this label with state 2 instead of 0.
            Problem pr = new Problem(Tx.s(R.string.home_preparing), false);
            pr.working = true;
            return pr;
        }
        BuildCheck.Result build = BuildCheck.build(p, gameDir);
        if (!build.ok()) {
            Log.w("daltavik", g.titleId + " " + g.gameDir + " with pack "
                    + g.packDir + ": " + build.label() + ": " + build.detail);
            // Preparing is offered only for a dump whose pack was built for another build or is
            // missing. UNSUPPORTED and ROMFS set anyway instead, and any other kind gets an empty
            // reason.
            Problem pr = new Problem(build.label(), dump
                    && (build.kind == BuildCheck.Kind.OTHER_BUILD || build.kind == BuildCheck.Kind.MISSING));
            pr.anyway = build.kind == BuildCheck.Kind.UNSUPPORTED || build.kind == BuildCheck.Kind.ROMFS;
            pr.reason = pr.anyway ? Tx.s(R.string.home_unsupported_version_parts_of_the)
                    : pr.prepare ? Tx.s(R.string.home_the_pack_is_for_another) : "";
            pr.detail = build.message + "\n\n" + build.detail + "\nPack: " + pack;
            return pr;
        }
        // Missing shaders that can be built on demand still count as ready: onDemand also lets
        // check() run the game-code check, as it does for a null problem.
        if (Pack.libraryProblem(pack, g.titleId) != null
                && Pack.shadersOnDemand(pack, g.titleId, Prefs.layerEnv(this, g.titleId))) {
            Problem pr = new Problem(Tx.s(R.string.home_ready), false);
            pr.onDemand = true;
            pr.shadersOnly = true;
            pr.reason = Tx.s(R.string.prepare_no_shaders_yet) + " "
                    + Tx.s(dump ? R.string.prepare_build_all_makes_set
                            : R.string.prepare_import_library_makes_set);
            pr.detail = Pack.libraryProblem(pack, g.titleId);
            return pr;
        }
        if (Pack.libraryProblem(pack, g.titleId) != null) {
            // A playable library takes precedence over a legacy one. off, reason and detail are
            // filled only when neither is present, because check() shows the why chip only in that
            // case.
            Problem pr = new Problem(Tx.s(R.string.game_shaders_needed), dump);
            pr.shadersOnly = true;
            pr.playable = Pack.playableLibrary(pack, g.titleId) != null;
            pr.legacy = !pr.playable && Pack.legacyLibrary(pack, g.titleId) != null;
            if (!pr.playable && !pr.legacy) {
                pr.off = GameSettings.layerOff(this, pack, g.titleId);
                pr.reason = GameSettings.neededText(pack, g.titleId, pr.off, dump);
                pr.detail = Pack.libraryProblem(pack, g.titleId);
            }
            return pr;
        }
        return null;
    }

    /** Why the game's files can no longer be reached, or null when they can. */
    String gone(Game g) {
        File gameDir = new File(g.gameDir);
        if (PickedNup.is(this, g.gameDir)) {
            return PickedNup.problem(this, gameDir);
        }
        boolean readable = Environment.isExternalStorageManager()
                || CopyPlan.inApp(AppStorage.root(this), g.gameDir);
        if (GameFile.gone(gameDir.exists(), readable)) {
            return Tx.s(R.string.err_path_is_not_there, gameDir.getPath());
        }
        return null;
    }

    /**
     * Returns null when there is no job file or reading it throws IOException, so a read error
     * looks the same as no job.
     */
    private static Job stoppedJob(File root, String titleId) {
        // A job counts as stopped when its state is neither "done" nor empty.
        try {
            File work = DumpCheck.workOf(root, titleId);
            File f = Job.fileOf(work);
            Job j = f.isFile() ? Job.read(f) : null;
            if (j != null && !"done".equals(j.state()) && !j.state().isEmpty()) return j;
        } catch (IOException ignored) {
        }
        return null;
    }

    /**
     * Status lines that are still changing, keyed by their TextView and mapped to the game they
     * describe; updateTick and check() both use it.
     */
    private final Map<TextView, Game> updating = new HashMap<>();
    /**
     * Bound to the main looper, so delayed callbacks posted here run on the UI thread and may
     * touch views.
     */
    private final Handler updateUi = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so that removeCallbacks can cancel a pending sample before a new one is
     * posted.
     */
    private final Runnable sampleRun = this::sampleTick;

    /**
     * label and prepare are fixed when the problem is made; the other fields are set only by the
     * check that made it. reason and detail start empty, so check() can call isEmpty on them
     * without null checks.
     */
    private static final class Problem {
        final String label;
        final boolean prepare;
        boolean anyway, repick, playable, resume, legacy, onDemand, shadersOnly, working;
        File saveGone;
        ShaderState.Off off = ShaderState.Off.NONE;
        String reason = "", detail = "";

        Problem(String label, boolean prepare) {
            this.label = label;
            this.prepare = prepare;
        }
    }

    /**
     * The pack work runs on its own thread, and all view changes are made on the UI thread.
     * Folders.repack may return a different Game, so everything after it uses used, not g.
     * Restamping runs before problem() so the library checks see its result.
     */
    private void check(Game g, TextView line, Ui.Action act, LinearLayout col) {
        new Thread(() -> {
            Game used = Folders.repack(this, g);
            File pack = new File(used.packDir);
            File gameDir = new File(used.gameDir);
            String rebased = Pack.restamp(pack, used.titleId);
            if (rebased != null) Log.i("daltavik", used.titleId
                    + ": shader library v-" + rebased + " taken over as v-19662e4c4a25 (restamp)");
            Problem pr = problem(used);
            Boolean code = null;
            // The game-code check runs only for a ready or on-demand game. An IOException leaves
            // code null, which counts as neither current nor out of date.
            if (pr == null || pr.onDemand) try {
                code = PackCheck.code(this, Pack.read(pack), gameDir);
            } catch (IOException ignored2) { }
            // own needs code to be exactly FALSE; a null code never starts the automatic update.
            boolean own = Boolean.FALSE.equals(code)
                    && Ondevice.ownPack(gameDir, pack, used.titleId);
            final Boolean checked = code;
            runOnUiThread(() -> {
                if (col.getParent() == null) return; // the card is no longer shown
                // A shaders-only problem that can be prepared tries the automatic update before
                // the status is drawn.
                if (pr != null && pr.shadersOnly && pr.prepare)
                    Ondevice.autoUpdate(this, gameDir, pack, used.titleId);
                // The first matching branch sets the status; playable cases are checked in order:
                // older-but-ready, sampling, layer fills, negative shader delta, then updating.
                if (pr == null) {
                    state(line, Tx.s(R.string.home_ready), R.color.bn_leaf, 4);
                } else if (pr.onDemand) {
                    state(line, pr.label, R.color.bn_leaf, 4);
                } else if (pr.playable && !pr.prepare) {
                    state(line, PrepareText.READY_OLDER(), R.color.bn_leaf, 1);
                } else if (pr.playable && Ondevice.sampling(pack)) {
                    // The line is registered for updates and refreshed at once. Any earlier sample
                    // is removed before a new one is posted 2000 ms later, so at most one sample
                    // is ever pending.
                    state(line, PrepareText.CHECKING_SHADERS(), R.color.bn_leaf, 3);
                    updating.put(line, used);
                    updateTick();
                    updateUi.removeCallbacks(sampleRun);
                    updateUi.postDelayed(sampleRun, 2000);
                } else if (pr.playable && Pack.shaderLayerFills(pack, used.titleId,
                        Prefs.layerEnv(this, used.titleId))) {
                    state(line, Tx.s(R.string.home_ready), R.color.bn_leaf, 4);
                } else if (pr.playable && Pack.deltaShaders(pack, used.titleId) < 0) {
                    state(line, Tx.s(R.string.home_ready_update),
                            R.color.bn_accent, 1);
                } else if (pr.playable) {
                    state(line, Tx.s(R.string.home_ready_updating_shaders),
                            R.color.bn_leaf, 3);
                    updating.put(line, used);
                    updateTick();
                } else if (pr.legacy) {
                    state(line, Tx.s(R.string.home_ready_shaders_need_one_update),
                            R.color.bn_accent, 1);
                } else {
                    // Danger colour is used only when the problem can be neither prepared nor run
                    // anyway; state 2 marks a rewrite in progress.
                    state(line, pr.label,
                            !pr.prepare && !pr.anyway ? R.color.bn_danger : R.color.bn_accent,
                            pr.working ? 2 : 0);
                }
                // The why chip appears only for problems that are not playable, legacy or on
                // demand and that have some text. Its dialog falls back to the label when reason
                // is empty.
                if (pr != null && !pr.playable && !pr.legacy && !pr.onDemand
                        && (!pr.reason.isEmpty() || !pr.detail.isEmpty())) {
                    TextView why = Ui.warnChip(this, Tx.s(R.string.home_why), pr.label, pr.reason);
                    why.setOnClickListener(v -> Ui.explain(this, pr.label,
                            pr.reason.isEmpty() ? pr.label : pr.reason, pr.detail)
                            .setPositiveButton(android.R.string.ok, null).show());
                    LinearLayout.LayoutParams lp = Ui.wrap();
                    lp.topMargin = dp(6);
                    col.addView(why, lp);
                }
                // saveGone and repick come from different early returns in problem(), so only one
                // of them can rewire the action. Clicking the status line forwards to the button,
                // and the content description reads both.
                if (pr != null && pr.saveGone != null) {
                    act.setText(Tx.s(R.string.home_fix_the_save_folder));
                    act.setOnClickListener(v -> Folders.saveGoneDialog(this, used, pr.saveGone));
                    line.setOnClickListener(v -> act.performClick());
                    line.setContentDescription(act.label.getText() + ": " + line.getText());
                }
                if (pr != null && pr.repick) {
                    act.setText(Tx.s(R.string.home_pick_it_again));
                    act.setIcon(R.drawable.ic_add);
                    act.setOnClickListener(v -> relink(used));
                    line.setOnClickListener(v -> act.performClick());
                    line.setContentDescription(act.label.getText() + ": " + line.getText());
                }
                if (pr != null && pr.legacy) {
                    TextView why = Ui.warnChip(this,
                            Tx.s(R.string.home_shaders_need_one_update),
                            Tx.s(R.string.home_shaders_need_one_update),
                            ShaderLibs.legacyWarning(pr.prepare));
                    LinearLayout.LayoutParams lp = Ui.wrap();
                    lp.topMargin = dp(6);
                    col.addView(why, lp);
                }
                // Skipped for playable and legacy libraries, which already have their own status.
                // The click starts preparing only when needAccess reports that no access is
                // needed.
                if (pr != null && pr.prepare && !pr.playable && !pr.legacy) {
                    act.setText(pr.resume ? Tx.s(R.string.home_continue_preparing)
                            : pr.shadersOnly ? Tx.s(R.string.common_prepare_shaders) : Tx.s(R.string.common_prepare));
                    act.setIcon(R.drawable.ic_build);
                    act.setOnClickListener(v -> {
                        if (!needAccess(gameDir))
                            Ondevice.prepare(this, gameDir, false);
                    });
                    line.setOnClickListener(v -> act.performClick());
                    line.setContentDescription(act.label.getText() + ": " + line.getText());
                }
                // Our own pack's game code is out of date: try the automatic update.
                if (Boolean.FALSE.equals(checked) && own) {
                    // This runs after the status above has been set and replaces it. If the update
                    // does not start, gave is true only when an update was already tried and
                    // nothing is busy, and tapping the line then starts a prepare with true.
                    if (Ondevice.autoCodeUpdate(this, gameDir, pack)) {
                        state(line, Tx.s(R.string.home_ready_updating_game_code),
                                R.color.bn_leaf, 3);
                        updating.put(line, used);
                        updateTick();
                    } else {
                        boolean gave = Ondevice.codeUpdateTried(gameDir)
                                && !Ondevice.busy(this);
                        state(line, Tx.s(gave ? R.string.home_ready_game_code_update_stopped
                                        : R.string.home_ready_game_code_update_waits),
                                gave ? R.color.bn_accent : R.color.bn_leaf, 1);
                        line.setOnClickListener(v -> {
                            if (!needAccess(gameDir))
                                Ondevice.prepare(this, gameDir, true);
                        });
                    }
                }
            });
        }, "nx-pack-check").start();
    }

    void manageGame(Game g) {
        manage(g);
    }

    /**
     * Closes the page first; it differs from prepareShaders only in the flag passed to
     * Ondevice.prepare.
     */
    void updateShaders(Game g) {
        page(false);
        Ondevice.prepare(this, new File(g.gameDir), true);
    }

    void prepareShaders(Game g) {
        page(false);
        Ondevice.prepare(this, new File(g.gameDir), false);
    }

    private void manage(Game g) {
        GameSettings.open(this, g);
    }

    /**
     * The saves page returns early after its own rows. A non-null cut hides Prepare again, Import
     * pack and the home-screen shortcut.
     */
    void gameTab(LinearLayout col, Game g, boolean savesPage) {
        String cut = Profile.missing(g.titleId, g.name);
        if (savesPage) {
            LinearLayout sg = Ui.add(col, Ui.listCard(this), 16);
            sg.addView(new Ui.Setting(this, "💾", Tx.s(R.string.home_back_up_saves),
                        v -> SaveUi.backup(this, g)).value(SaveUi.backupLine(this, g))
                    .chevron(this).view);
            sg.addView(new Ui.Setting(this, "♻️", Tx.s(R.string.home_restore_saves),
                        v -> SaveUi.restoreList(this, g))
                    .value(Tx.s(R.string.home_from_a_backup_the_current)).chevron(this).view);
            sg.addView(new Ui.Setting(this, "📥", Tx.s(R.string.home_import_save),
                        v -> SaveUi.importPick(this, g)).value(Tx.s(R.string.home_a_zip_or_a_save))
                    .chevron(this).view);
            File su = Folders.userSave(this, g);
            TextView p = Ui.add(col, Ui.small(this, Tx.s(R.string.home_the_save_at, su != null ? su.getPath()
                    : Tx.s(R.string.home_not_set))), 6);
            p.setTextSize(12);
            p.setTextIsSelectable(true);
            p.setPadding(dp(4), 0, dp(4), 0);
            return;
        }
        Ui.add(col, Ui.section(this, Tx.s(R.string.home_game_files)), 16);
        LinearLayout dg = Ui.add(col, Ui.listCard(this), 6);
        TextView readFiles = Ui.small(this, Tx.s(R.string.home_reading_the_game_files));
        readFiles.setPadding(dp(10), dp(10), dp(10), dp(10));
        dg.addView(readFiles);
        // Reading the dump's contents happens off the UI thread.
        new Thread(() -> {
            List<DumpLayout.Item> items = DumpLayout.contents(new File(g.gameDir),
                    Profile.of(g.titleId));
            runOnUiThread(() -> {
                // The thread may finish after the activity is closing; in that case the card is
                // left as it is.
                if (isFinishing()) return;
                dg.removeAllViews();
                for (DumpLayout.Item d : items) {
                    // Kinds other than base, update and dlc get the warning icon, and "problem"
                    // rows also show their title as status.
                    String icon = d.kind.equals("base") ? "🎮" : d.kind.equals("update") ? "⬆️"
                            : d.kind.equals("dlc") ? "🧩" : "⚠️";
                    Ui.Setting row = new Ui.Setting(this, icon, d.title, null)
                            .value(d.detail);
                    if (d.kind.equals("problem")) row.status(d.title);
                    // Rows are created with no listener, so they are made neither clickable nor
                    // focusable.
                    row.view.setClickable(false);
                    row.view.setFocusable(false);
                    dg.addView(row.view);
                }
            });
        }, "nx-game-files").start();

        Ui.add(col, Ui.section(this, Tx.s(R.string.home_pack)), 16);
        LinearLayout pcol = Ui.add(col, Ui.listCard(this), 6);
        // Preparing again is offered only for a dump whose profile lacks nothing.
        if (Ondevice.isDump(new File(g.gameDir)) && cut == null) {
            pcol.addView(new Ui.Setting(this, "🔁", Tx.s(R.string.common_prepare_again),
                        v -> {
                    page(false);
                    Ondevice.prepare(this, new File(g.gameDir), true);
                }).value(Tx.s(R.string.home_remakes_what_does_not_fit)).chevron(this).view);
        }
        // The job row is added only when Ondevice.shows(g) holds, and it closes the page before
        // opening the job.
        if (Ondevice.shows(g))
            pcol.addView(new Ui.Setting(this, "⏳", Tx.s(R.string.common_preparing),
                        v -> {
                    page(false);
                    Ondevice.manageJob(this);
                }).value(Tx.s(R.string.home_forget_the_job_or_delete)).chevron(this).view);
        pcol.addView(new Ui.Setting(this, "📦", Tx.s(R.string.home_export_pack),
                    v -> PackUi.exportPick(this, g))
                .value(Tx.s(R.string.home_one_zip_into_a_folder)).chevron(this).view);
        if (cut == null)
            pcol.addView(new Ui.Setting(this, "📲", Tx.s(R.string.common_import_pack),
                        v -> PackUi.importPick(this, g)).value(Tx.s(R.string.home_a_zip_or_a_pack))
                    .chevron(this).view);
        pcol.addView(new Ui.Setting(this, "📁", Tx.s(R.string.common_folders),
                        v -> Folders.dialog(this, g))
                .value(Tx.s(R.string.common_game_pack_and_save_folders)).chevron(this).view);

        Ui.add(col, Ui.section(this, Tx.s(R.string.home_more)), 16);
        LinearLayout mg = Ui.add(col, Ui.listCard(this), 6);
        if (cut == null && Shortcuts.supported(this))
            mg.addView(new Ui.Setting(this, "🏠", Tx.s(R.string.home_add_to_home_screen),
                        v -> Shortcuts.pin(this, g))
                    .value(Tx.s(R.string.home_a_shortcut_that_starts_this)).chevron(this).view);
        mg.addView(new Ui.Setting(this, "📨", Tx.s(R.string.common_share_log),
                        v -> shareLog(g.titleId))
                .value(Tx.s(R.string.home_this_game_s_newest_log)).chevron(this).view);
        // A null library problem means the shaders are present, and the details then show that
        // text instead of the problem.
        String shipped = Pack.libraryProblem(new File(g.packDir), g.titleId);
        File save = Folders.save(this, g);
        Ui.Details gi = Ui.details(this, Tx.s(R.string.home_game_details, g.titleId,
                PickedNup.is(this, g.gameDir)
                        ? Tx.s(R.string.home_nup_in_place, new File(g.gameDir).getName())
                        : g.gameDir + (Nup.isNup(new File(g.gameDir))
                        ? Tx.s(R.string.home_nup) : ""),
                g.packDir, shipped == null ? Tx.s(R.string.home_shaders_present, "19662e4c4a25") : shipped,
                save != null ? save.getPath() : Tx.s(R.string.home_not_set)));
        gi.text.setTextSize(12);
        Ui.add(col, gi, 8);

        Ui.add(col, Ui.divider(this), 12,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));
        // Closing the page before asking keeps the confirmation from sitting over the tab.
        Ui.add(col, Ui.button(this, Tx.s(R.string.home_remove_from_list), Ui.Kind.DANGER,
                v -> { page(false); confirmRemove(g); }), 12, Ui.wrap());
        Ui.add(col, Ui.small(this, Tx.s(R.string.home_delete_game_hint)), 6);
        Ui.add(col, Ui.button(this, Tx.s(R.string.home_delete_game), Ui.Kind.DANGER,
                v -> GameDelete.ask(this, g)), 8, Ui.wrap());
    }

    /** Opens the "all files access" settings page for this app, or the general one. */
    private void openAccessSettings() {
        // If the app-specific settings page cannot be started, for any exception, the general
        // all-files page opens instead.
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
        }
    }

    /** Whether reaching this path needs all-files access: paths inside the app's
     *  own storage never do. */
    boolean needAccess(File path) {
        // A null path is never treated as in-app, so it falls through to the general access check.
        boolean inApp = path != null && CopyPlan.inApp(AppStorage.root(this), path.getPath());
        return !inApp && needAccess();
    }

    /** True when the list is empty or any listed game lies outside the app's storage. */
    private boolean listNeedsAccess() {
        List<Game> gs = Game.load(this);
        // An empty list counts as needing access, as does any game outside the app's storage.
        if (gs.isEmpty()) return true;
        for (Game g : gs)
            if (!CopyPlan.inApp(AppStorage.root(this), g.gameDir)) return true;
        return false;
    }

    void copied(File dir) {
        // After the toast, the copied folder goes through the same path as a freshly picked game.
        Toast.makeText(this, Tx.s(R.string.home_copied_into_the_app, dir.getName()), Toast.LENGTH_LONG).show();
        gamePicked(dir);
    }
}
