/*
 * Home-screen activity that keeps the loaded game list, rebuilds its cards on refresh, and routes
 * launcher intents (frontend handoff, add game, or game plus pack with an optional save folder and
 * launch) after a gate strips command extras. While the activity is resumed, two self-rescheduling
 * 2-second polls on the main-thread handler watch library sampling and per-card update jobs, and
 * either one can end in a full refresh. The refresh works from shared state: keepSelected is a
 * one-shot focus target, and the updating map links card labels to their games. A move flow uses
 * moveId and moveOrig to let taps and keys reorder the games, saving each step to prefs and
 * restoring the snapshot on cancel.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class MainActivity extends Activity {

    // ---- Games snapshot and refresh state ----
    private final List<Game> games = new ArrayList<>();
    /**
     * Set as soon as the background list merge starts, so Game.collapse runs at most once per
     * activity instance.
     */
    private boolean merged;
    /**
     * orderId of the game whose card the next refresh focuses and highlights; refresh clears it
     * after that one use.
     */
    private String keepSelected;
    private View selectedTile;
    /**
     * Cleared at the start of each non-empty refresh before prep or game tiles are added back
     * through workTile.
     */
    private final List<TileInfo> workTiles = new ArrayList<>();
    /**
     * Layout mode read by refresh and moveKey: in 0 the card itself is the tile and left/right
     * follow the layout direction; in 1 up/down step by the column count; in 2 up/down step by one
     * place.
     */
    private int layoutNow = 0;

    // ---- Home views ----
    private LinearLayout gameBox;
    private View accessCard;        // all-files access card
    private View addFab;            // add-game button
    private BananaBackgroundView bananas;
    /**
     * True only between onResume and onPause; both poll ticks return early while it is false.
     */
    private boolean resumed;

    // ---- Settings page state ----
    private boolean settingsPage;
    private Game settingsGame;

    // ---- Move flow ----
    private String moveId;
    /**
     * Display order as it was when the move started, written back if the move is cancelled.
     */
    private List<String> moveOrig;

    // ---- Update progress driver (onResume → onPause only) ----
    private final Map<TextView, Float> shaderProgress = new WeakHashMap<>();
    private final Map<TextView, Game> updating = new HashMap<>();   // card label → its game
    private final Handler updateUi = new Handler(Looper.getMainLooper());
    private final Runnable updateRun = this::updateTick;
    /**
     * Labels that showed sampling on an earlier tick; removing one on a tick with no job is how
     * the end of sampling is detected.
     */
    private final Set<TextView> sampleSeen = new HashSet<>();
    /**
     * Sampling signature captured at the last refresh; sampleTick refreshes when the current
     * signature differs from it.
     */
    private String sampleSig = "";
    private final Runnable sampleRun = this::sampleTick;
    /**
     * Comparing path plus modification time means the same finished job triggers only one refresh
     * rather than one on every tick.
     */
    private String updateDone;          // last finished job seen, as "path:mtime"

    // ---- Settings page rows ----
    private Ui.Setting overlayRow, resRow, capRow, upsRow, sharpRow, drsRow, lsfgRow, updateRow, timeRow, gpuRow;

    /** Adds a list card to the settings page with a gap of 8. */
    private LinearLayout settingsCard(LinearLayout page) {
        return Ui.add(page, Ui.listCard(this), 8);
    }

    private void refreshSettings() {
        if (overlayRow == null) return; // settings rows not built
        // The app-only suffix is appended only when Updater reports no update available.
        updateRow.value(Tx.s(R.string.settings_banana_native_version, Updater.version(this))
                + (Updater.available(this) ? "" : Tx.s(R.string.home_release_app_only)));
        boolean on = Prefs.overlay(this);
        // The toggle is only set when its state differs from the saved overlay pref.
        if (overlayRow.toggle.isChecked() != on) overlayRow.toggle.setChecked(on);
        int selected = 0;
        // Counts the overlay items switched on, shown for example as 3 of Overlay.ITEMS.length
        // when three prefs are set.
        for (String[] item : Overlay.ITEMS) if (Prefs.overlayItem(this, item[0])) selected++;
        overlayRow.value(on ? Tx.s(R.string.home_on_n_of_m_items, selected, Overlay.ITEMS.length)
                : Tx.s(R.string.game_off));
        resRow.value(resLabel());
        capRow.value(capLabel(Prefs.fpsCap(this)));
        upsRow.value(Tx.arr(R.array.arr_upscaler_modes)[GameUpscaler.mode(this)]);
        sharpRow.value(GameUpscaler.sharpName(GameUpscaler.sharp(this)));
        // The sharpness row only shows while the upscaler mode is 2.
        sharpRow.view.setVisibility(GameUpscaler.mode(this) == 2 ? View.VISIBLE : View.GONE);
        drsRow.value(Prefs.DRS_NAMES[Prefs.drs(this)]);
        lsfgRow.value(Lsfg.on(this)
                ? Tx.s(R.string.home_on_multiplier, Lsfg.multiplier(this))
                        + (Lsfg.find(this) == null ? Tx.s(R.string.home_lossless_dll_missing) : "")
                : Tx.s(R.string.game_off));
        GpuDriver.Info gpu = GpuDriver.selected(this);
        gpuRow.value(gpu == null ? Tx.s(R.string.common_system) : gpu.label());
        timeRow.value(TimeOfDay.label(this));
    }

    /**
     * Re-read every setting row's summary from saved prefs whenever the activity
     * regains focus, so a value changed while a dialog was open shows on return.
     */
    @Override public void onWindowFocusChanged(boolean gained) {
        super.onWindowFocusChanged(gained);
        if (gained) refreshSettings();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        fromIntent(intent);
    }

    private void fromIntent(Intent intent) {
        // Gating runs first so that stripped command extras never reach any of the handlers below.
        intent = gated(intent);
        // Head back home so a new game or dump shows instead of completing behind
        // the settings page.
        if ((settingsPage || settingsGame != null)
                && (intent.hasExtra("game") || intent.hasExtra("add_game")
                || intent.hasExtra("ondevice_dump") || intent.hasExtra("ondevice_pause"))) {
            page(false);
        }
        // These three handlers see every intent before the game extras are examined, whichever
        // branch follows.
        Ondevice.fromIntent(this, intent);
        GpuDriver.fromIntent(this, intent);
        PackUi.fromIntent(this, intent);
        String frontend = intent.getStringExtra("frontend_game");
        // A frontend game takes precedence over add_game and game, and the method ends after
        // handling it.
        if (frontend != null) { fromFrontend(new File(frontend)); return; }
        String add = intent.getStringExtra("add_game");
        if (add != null) {
            // When needAccess returns true, the add is dropped here.
            if (needAccess(new File(add))) return;
            gamePicked(new File(add));
            return;
        }
        String from = intent.getStringExtra("game");
        if (from == null) return;
        File in = new File(from);
        String id;
        // The playable id decides the pack lookup; a read failure shows its message and stops.
        try { id = Pack.playableIdOf(in); } catch (IOException e) { error(e.getMessage()); return; }
        String p = intent.getStringExtra("pack");
        // An explicit pack extra wins; otherwise Folders looks for a pack next to the game by its
        // id.
        File pack = p != null ? new File(p) : Folders.packFor(this, in, id);
        if (pack == null) { error(Tx.s(R.string.err_no_pack_found_next_to, id, from)); return; }
        if (addWithPack(in, id, pack)) {
            // Optionally bind a save folder to this game, and optionally launch it.
            String save = intent.getStringExtra("save");
            // The save folder is stored under the pref key "save_" followed by the game id.
            if (save != null) Prefs.folder(this, "save_" + id, new File(save).getPath());
            if (intent.getBooleanExtra("run", false))
                for (Game g : games) if (GameList.samePath(g.gameDir, in.getPath())) {
                    launch(g);
                    break;
                }
        }
    }

    /**
     * Automation gate (Settings › Help › ADB control): with the switch off, the
     * command extras of a launcher intent are stripped and a Toast tells the user
     * that the command was ignored.
     */
    private Intent gated(Intent intent) {
        // A null intent, or ADB control switched on, passes through unchanged.
        if (intent == null || Prefs.adbControl(this)) return intent;
        // Names of the command extras present on this intent; with none present, nothing is
        // stripped.
        List<String> asked = AdbControl.asked(intent::hasExtra);
        if (asked.isEmpty()) return intent;
        Log.w("daltavik", "launcher intent from " + getReferrer() + " with "
                + asked + " ignored: ADB control is off (Settings › Help › ADB control)");
        Toast.makeText(this, Tx.s(R.string.home_a_command_from_another_app), Toast.LENGTH_LONG).show();
        // Extras are removed from a copy, so the caller's intent keeps its extras.
        Intent sanitized = new Intent(intent);
        for (String e : asked) sanitized.removeExtra(e);
        return sanitized;
    }

    /** Frontend handoff: land on Home, reload the list, and either play the known
     *  game on the spot or hand it to the add-game flow. */
    private void fromFrontend(File root) {
        // Refreshing before the loop makes the match run against the list as currently saved.
        if (!onHome()) page(false);
        refresh();
        if (needAccess(root)) return;
        for (Game g : games) if (GameList.samePath(g.gameDir, root.getPath())) {
            launch(g);
            return;
        }
        gamePicked(root);
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // Cheap re-read that only rebuilds the list when its size changed.
        if (gameBox != null && Game.load(this).size() != games.size()) refresh();
        onResumeViews();
        Ondevice.resume(this);
        Updater.resume(this);
        ExitWatch.resume(this);
        // Both ticks are started here; each reposts itself while its condition holds.
        sampleTick();
        updateTick();
    }

    private void onResumeViews() {
        if (accessCard != null)
            accessCard.setVisibility(!Environment.isExternalStorageManager()
                    && listNeedsAccess() ? View.VISIBLE : View.GONE);
        bananas.setRunning(true);
        refreshSettings();
        workTick();
    }

    @Override protected void onPause() {
        resumed = false;
        UsersUi.commitName(this);
        bananas.setRunning(false);
        Ondevice.pause(this);
        ExitWatch.pause();
        updateUi.removeCallbacks(updateRun); // stop the 2s update poll while away
        super.onPause();
    }

    /**
     * Library sampling sync on home: polls every 2 s while anything is still sampling,
     * and does a full refresh once the sampling signature changes.
     */
    private void sampleTick() {
        // Removing any pending post first means repeated calls never stack duplicate timers.
        updateUi.removeCallbacks(sampleRun);
        if (!resumed) return;
        // A changed signature hands over to refresh, which captures the new signature and reposts
        // this tick if sampling continues.
        if (!Ondevice.sampleSignature().equals(sampleSig)) { refresh(); return; }
        if (Ondevice.sampleAny()) updateUi.postDelayed(sampleRun, 2000);
    }

    /**
     * Card state line per game, polled every 2 s while Home is in the foreground:
     * sampling progress, the idle/waiting text, shader or game-code update progress
     * (running or paused); a newly finished job triggers one full refresh. The
     * progress ratio is only kept while the job reports a total.
     */
    private void updateTick() {
        // As in sampleTick, this clears any pending post so only one timer runs.
        updateUi.removeCallbacks(updateRun);
        if (!resumed || updating.isEmpty()) return;
        boolean finished = false;
        for (Map.Entry<TextView, Game> e : updating.entrySet()) {
            if (e.getKey().getParent() == null) continue; // card left the screen
            Game g = e.getValue();
            // Progress is dropped first, so a card whose branch sets no ratio this tick shows no
            // bar.
            shaderProgress.remove(e.getKey());
            Job j = Ondevice.cardJob(this, g);
            if (j == null && Ondevice.sampling(new File(g.packDir))) {
                // sampling is running — its own progress text, not a bare label
                Ondevice.SampleView sv = Ondevice.sampleView(new File(g.packDir));
                state(e.getKey(), sv != null ? sv.text : PrepareText.CHECKING_SHADERS(), R.color.bn_leaf, 3);
                // sv.bar is in thousandths: 500 becomes a ratio of 0.5.
                if (sv != null && sv.bar > 0) shaderProgress.put(e.getKey(), sv.bar / 1000f);
                sampleSeen.add(e.getKey());
                continue;
            } else if (j == null && sampleSeen.remove(e.getKey())) {
                // sampling just finished: toast once and refresh
                if (Pack.libraryOf(new File(g.packDir)) != null)
                    Toast.makeText(this, PrepareText.SHADERS_UP_TO_DATE(), Toast.LENGTH_SHORT).show();
                finished = true;
                continue;
            }
            if (j == null) { // no job for this card right now
                // Idle text: "waits" while Ondevice is busy, "ready update" when deltaShaders is
                // negative, otherwise "starting".
                String idle = Ondevice.busy(this)
                        ? Tx.s(R.string.home_ready_shader_update_waits)
                        : Ondevice.deltaShaders(new File(g.packDir), g.titleId) < 0
                                ? Tx.s(R.string.home_ready_update)
                                : Tx.s(R.string.home_ready_shader_update_starting);
                state(e.getKey(), idle, R.color.bn_leaf, 1);
                continue;
            }
            String st = j.state();
            long total = j.shadersTotal();
            // Example: 120 of 480 shaders done gives a ratio of 0.25.
            if (total > 0)
                shaderProgress.put(e.getKey(), (float) j.shadersDone() / total);
            else
                shaderProgress.remove(e.getKey()); // no number to show yet → no bar
            if (!st.equals("done")) {
                // The last state argument is 3 while the job is running and 1 otherwise, here and
                // in the shader branch below.
                if (j.currentStep().equals("rewrite"))
                    // no shader counts — the step is one native rewrite
                    state(e.getKey(), st.equals("running")
                            ? Tx.s(R.string.home_ready_updating_game_code)
                            : Tx.s(R.string.home_ready_game_code_update_paused),
                        R.color.bn_leaf, st.equals("running") ? 3 : 1);
                else
                    state(e.getKey(), ShaderLibs.updatingText(Locale.getDefault(),
                            j.shadersDone(), j.shadersTotal(), Job.etaText(j.shadersEta()),
                            !st.equals("running")), R.color.bn_leaf,
                            st.equals("running") ? 3 : 1);
                continue;
            }
            // finished since last tick — handle once per finished job
            String key = j.file.getPath() + ":" + j.file.lastModified();
            if (key.equals(updateDone)) continue;
            updateDone = key;
            finished = true;
        }
        // A finish ends this round with a refresh instead of another 2-second post.
        if (finished) refresh();
        else updateUi.postDelayed(updateRun, 2000);
    }

    /** Opens the document picker for an audio file. */
    private void pickSound() {
        // The result comes back under request code 8.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*"), 8);
    }

    /**
     * Converts dp to pixels with rounding, e.g. 10 dp at density 2.75 gives 27.5, which rounds to
     * 28.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    // =========================================================== HOME SCREEN
    void refresh() {
        updating.clear(); // rebuilt by the card builders below
        sampleSig = Ondevice.sampleSignature();
        updateUi.removeCallbacks(sampleRun);
        // The sampling poll is restarted from here, with a delay, only while some library is still
        // sampling.
        if (Ondevice.sampleAny()) updateUi.postDelayed(sampleRun, 2000);
        games.clear();
        games.addAll(Game.load(this));
        // Without the home views only the game data is reloaded.
        if (gameBox == null) return;
        // Background merge of the list, once per launch; refresh again if it changed anything.
        if (!merged && games.size() > 1) {
            merged = true;
            new Thread(() -> {
                if (Game.collapse(this))
                    runOnUiThread(() -> { if (!isFinishing()) refresh(); });
            }, "nx-list-merge").start();
        }
        gameBox.removeAllViews();
        selectedTile = null; // refresh rebuilds the cards — drop the old highlight
        if (addFab != null) addFab.setVisibility(View.VISIBLE);
        // The empty hint only shows when no on-device work is being displayed either.
        if (games.isEmpty() && !Ondevice.showing()) {
            gameBox.addView(emptyHint(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            noFocusTint(gameBox);
            // an empty list focuses the add button for keys and gamepads; deferred
            // so the views are attached when focus lands
            if (addFab != null) addFab.post(() -> {
                if (addFab.isAttachedToWindow()
                        && (!addFab.isInTouchMode() || PadFocus.hasGamepad())
                        && getCurrentFocus() == null) addFab.requestFocus();
            });
            hintUpdate();
            return;
        }
        workTiles.clear();
        ViewGroup box = homeBox();
        // a prepare tile of its own when no listed game shows the running work
        boolean banner = Ondevice.showing();
        boolean banned = false;
        // banned becomes true if any listed game already shows the running work, in which case no
        // separate prep tile is added.
        if (banner) for (Game g : games) banned |= Ondevice.shows(g);
        if (banner && !banned) {
            View prep = prepTile();
            addTile(box, prep);
            workTile(prep);
        }
        View keep = null;
        for (Game g : shownGames()) {
            View card = gameCard(g);
            addTile(box, card);
            if (banner && Ondevice.shows(g)) workTile(card);
            // In layout 0 the card itself is kept; in other layouts it is the card's parent.
            if (g.orderId().equals(keepSelected)) keep = layoutNow == 0 ? card : (View) card.getParent();
        }
        startSelection(box);
        if (keep != null) {
            // Focus is only requested outside touch mode; the highlight is applied in both modes.
            if (!keep.isInTouchMode()) keep.requestFocus();
            selectTile(keep, false);
            final View kept = keep;
            // The selection is applied again after 250 ms, and only if the tile is still attached.
            gameBox.postDelayed(() -> {
                if (kept.isAttachedToWindow()) selectTile(kept, true);
            }, 250);
        }
        // Cleared here so that a later refresh does not reselect the same game.
        keepSelected = null;
        if (moveId != null && keep != null) {
            // the tile being moved is shown lifted and scaled
            keep.setTranslationY(-dp(10));
            keep.setScaleX(1.06f);
            keep.setScaleY(1.06f);
            keep.setTranslationZ(dp(12));
        }
        hintUpdate();
    }

    /** The display order — the single definition every list renders and steps. */
    private List<Game> shownGames() {
        return GameOrder.sort(games, Prefs.gameOrder(this), Game::orderId);
    }

    private void optionsMenu(Game g) {
        if (moveId != null) return; // the move flow
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        // Moving is only offered when at least two games are shown.
        if (shownGames().size() > 1) {
            labels.add(Tx.s(R.string.home_move_game));
            actions.add(() -> startMove(g));
        }
        labels.add(Tx.s(R.string.game_cover_set));
        actions.add(() -> CoverUi.start(this, g));
        if (CoverUi.has(this, g)) {
            labels.add(Tx.s(R.string.game_cover_reset));
            actions.add(() -> CoverUi.reset(this, g));
        }
        labels.add(Tx.s(R.string.home_delete_game_menu));
        actions.add(() -> GameDelete.ask(this, g));
        new PadFocus.Builder(this)
                .setTitle(g.name)
                .setItems(labels.toArray(new String[0]), (d, i) -> actions.get(i).run())
                .show();
    }

    /** Enter the move flow for this game, remembering the original order. */
    private void startMove(Game g) {
        moveId = g.orderId();
        moveOrig = new ArrayList<>();
        // The order is snapshotted before anything changes, so endMove(false) can restore it.
        for (Game o : shownGames()) moveOrig.add(o.orderId());
        // Keeping the moved game selected makes refresh lift and focus its tile.
        keepSelected = moveId;
        refresh();
        hintUpdate();
    }

    /** Steps the moved game by this many places in the display order and saves it. */
    private void stepMove(int delta) {
        List<String> ids = new ArrayList<>();
        for (Game g : shownGames()) ids.add(g.orderId());
        List<String> next = GameOrder.move(ids, moveId, delta);
        // When the move leaves the order unchanged, nothing is saved or refreshed.
        if (next.equals(ids)) return;
        Prefs.gameOrder(this, GameOrder.write(next));
        keepSelected = moveId;
        refresh();
    }

    /** Ends the move flow; without saveOrder the original order is restored. */
    private void endMove(boolean saveOrder) {
        // Guards against a second end, such as a BACK key up arriving after A has already dropped
        // the game.
        if (moveId == null) return;
        if (!saveOrder) Prefs.gameOrder(this, GameOrder.write(moveOrig));
        keepSelected = moveId;
        moveId = null;
        moveOrig = null;
        refresh();
        hintUpdate();
    }

    /** Tap during a move: the moved card drops it, another card moves it to that place. */
    private void tapMove(Game g) {
        if (g.orderId().equals(moveId)) {
            endMove(true);
            return;
        }
        List<Game> order = shownGames();
        int from = -1, to = -1;
        for (int i = 0; i < order.size(); i++) {
            if (order.get(i).orderId().equals(moveId)) from = i;
            if (order.get(i).orderId().equals(g.orderId())) to = i;
        }
        // Example: the moved game at index 1 and a tap on index 4 gives stepMove(3), which lands
        // it in the tapped place.
        if (from >= 0 && to >= 0) stepMove(to - from);
    }

    /** D-pad steps, A/Enter drops, BACK cancels. Other keys are passed through. */
    private boolean moveKey(KeyEvent event) {
        int code = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        // Back is consumed on both down and up, but cancelling only happens on the key up.
        if (PadFocus.isBack(code) || code == KeyEvent.KEYCODE_BACK) {
            if (!down) endMove(false); // cancel on key up
            return true;
        }
        if (code == KeyEvent.KEYCODE_BUTTON_A || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_DPAD_CENTER) {
            // Held A or Enter repeats are consumed without dropping again.
            if (down && event.getRepeatCount() == 0) endMove(true);
            return true;
        }
        // Left and right are mirrored only in layout 0 when the layout direction is right-to-left.
        boolean rtl = layoutNow == 0 && getResources().getConfiguration().getLayoutDirection()
                == android.util.LayoutDirection.RTL;
        // In the grid, up and down move a whole row: with 4 columns, up from index 6 gives a step
        // of -4, landing on index 2.
        int cols = layoutNow == 1 ? HomeLayout.columns(gameBox) : 1;
        int step;
        if (code == KeyEvent.KEYCODE_DPAD_LEFT)
            step = rtl ? +1 : -1;
        else if (code == KeyEvent.KEYCODE_DPAD_RIGHT)
            step = rtl ? -1 : +1;
        else if (code == KeyEvent.KEYCODE_DPAD_UP)
            step = layoutNow == 1 ? -cols : layoutNow == 2 ? -1 : 0;
        else if (code == KeyEvent.KEYCODE_DPAD_DOWN)
            step = layoutNow == 1 ? cols : layoutNow == 2 ? +1 : 0;
        else return false;
        // Key up events and steps of zero, such as up/down in layout 0, are still consumed but
        // move nothing.
        if (down && step != 0) stepMove(step);
        return true;
    }
}
