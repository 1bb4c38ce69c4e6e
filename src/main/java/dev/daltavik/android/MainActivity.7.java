/*
 * Runs the home screen's add-game and relink flows. The user picks a folder or a game file through
 * the system pickers, and onActivityResult routes each result by its request code. The chosen file
 * reaches either relinkTo, which repoints one existing card, or addAll, which reads every game's
 * id on a worker thread and hands the results to added on the main thread. Picks that need a
 * second step keep state in fields between calls: relinkFor marks a card to repoint, and
 * pendingGame with pendingId wait for a pack folder that comes back under REQ_PACK_FOLDER.
 * relinkTo and removeEntries load, change and save the card list under the Game.class lock.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class MainActivity extends Activity {
    /**
     * Result of the background read in addAll for one file. When error is set, the loop moved on
     * early for that file, so pack, found, key and others stay unset.
     */
    private static final class Pick {
        final File game;
        /**
         * name starts as the file name and becomes the profile's game name once the id is
         * accepted. plain is the readable reason carried by an Nsp.Refused, and messages prefer it
         * over error.
         */
        String name, id, error, plain, key;
        /**
         * dump holds Pack.isDump and is used only by the batch summary. unsupported marks an id
         * that Profile.missing rejected, which is listed apart from other failures.
         */
        boolean dump, unsupported;
        /**
         * Set when a usable pack was found; when it is null, found holds the DumpLayout result
         * instead.
         */
        PackFind.Found pack;
        DumpLayout.Found found;
        final List<Game> others = new ArrayList<>();  // cards already on the list for the same game
        Pick(File game) { this.game = game; this.name = game.getName(); }
    }
    /**
     * Request codes that onActivityResult routes on. Each value has to stay distinct from the
     * others so that results reach the right branch.
     */
    private static final int REQ_GAME_FOLDER = 1;
    private static final int REQ_PACK_FOLDER = 2;
    private static final int REQ_BACKGROUND = 7;
    private static final int REQ_NUP = 5;
    private static final int REQ_NUP_HERE = 6;
    private static final int REQ_SOUND = 8;
    private static final int REQ_AVATAR = 9;
    /**
     * When set, build() redraws the page after an avatar pick (usersPage) or after a background or
     * sound pick (settingsPage).
     */
    private boolean usersPage;
    private boolean settingsPage;
    /** User whose photo is being picked. */
    private String usersEdit;
    private static final int REQ_LSFG = 3;
    private static final int REQ_GPU = 4;
    /**
     * pendingGame and pendingId are set by added or pickPackFor and read when a REQ_PACK_FOLDER
     * result arrives. pendingPackPick keeps the folder chosen for that game.
     */
    private File pendingGame, pendingPackPick;
    private String pendingId;
    /** A game card waiting for its file to be picked again; the next pick relinks it instead of
     *  adding a new game. */
    private Game relinkFor;
    private BananaBackgroundView bananas;

    /** Without all-files access, asks the user to allow it and offers the settings screen.
     *  Returns false when access is already granted. */
    boolean needAccess() {
        // Callers treat true as "stop here". The dialog only offers the settings screen, so the
        // action has to be started again once access is granted.
        if (Environment.isExternalStorageManager()) return false;
        new PadFocus.Builder(this)
            .setTitle(Tx.s(R.string.home_allow_file_access))
            .setMessage(Tx.s(R.string.home_the_app_needs_all_files))
            .setPositiveButton(Tx.s(R.string.common_open_settings), (d, w) -> openAccessSettings())
            .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
        return true;
    }

    /** Explains what a folder pick is for, then opens the system folder picker. */
    void pickFolder(int request, String explain) {
        Toast.makeText(this, explain, Toast.LENGTH_LONG).show();

        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Starts the tree picker at the shared-storage root named by this document URI. The picked
        // tree comes back under the given request code.
        pick.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
            Uri.parse("content://com.android.externalstorage.documents/document/primary%3A"));
        startActivityForResult(pick, request);
    }

    /** Starts the add-game flow: choose how the user's dump is provided, then ask for what is needed. */
    void addGame() {
        // Without all-files access the path-based options are not offered. A different menu is
        // shown instead, built on picker grants and on copying into the app.
        if (!Environment.isExternalStorageManager()) { addWithoutAccess(); return; }
        new PadFocus.Builder(this)
            .setTitle(Tx.s(R.string.home_add_game_your_dump_is))
            .setItems(new String[]{
                Tx.s(R.string.home_a_folder_with_base_and),
                Tx.s(R.string.home_a_nup_file_or_an)
            }, (dialog, which) -> {
                // Item 0 is a dump folder. Item 1 is a file picked through pickNup, which is used
                // by path when its document maps to one.
                if (which == 0) pickFolder(REQ_GAME_FOLDER, Tx.s(R.string.home_pick_your_dump_folder_with));
                else pickNup();
            })
            .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /** Add-game options without all-files access: pick a file through the system picker, copy a
     *  dump folder into the app, or go grant full access. */
    private void addWithoutAccess() {
        new PadFocus.Builder(this)
            .setTitle(Tx.s(R.string.home_add_game_your_dump_is))
            .setItems(new String[]{
                Tx.s(R.string.home_a_nup_or_nsp_file),
                Tx.s(R.string.home_a_dump_folder_copied_into),
                Tx.s(R.string.home_allow_all_files_access)
            }, (dialog, which) -> {
                // Items in order: a file read through its picker grant, a dump folder copied in by
                // GameCopy (its result is routed through GameCopy.activityResult), or the access
                // settings screen.
                if (which == 0) pickNupHere();
                else if (which == 1) {
                    Toast.makeText(this, Tx.s(R.string.home_pick_your_dump_folder_with), Toast.LENGTH_LONG).show();
                    GameCopy.pickTree(this);
                } else openAccessSettings();
            }).setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /** Opens the document picker for a game file that is read through its picker grant. */
    void pickNupHere() {
        Toast.makeText(this, Tx.s(R.string.home_pick_your_game_s_nup), Toast.LENGTH_LONG).show();
        startActivityForResult(PickedNup.pickIntent(), REQ_NUP_HERE);
    }

    /** Points a game card at a file or folder the user picks again. */
    void relink(Game game) {
        // A card whose path has a game-file extension is relinked to a file; otherwise it is
        // relinked to a folder. Folder picks are turned into storage paths, which is why they need
        // all-files access first.
        boolean file = Nup.extOf(game.gameDir) != null;
        if (!file && needAccess()) return;
        // Set before any picker opens. gamePicked or nupHere reads and clears it when the pick
        // comes back.
        relinkFor = game;
        if (!file) { pickFolder(REQ_GAME_FOLDER, Tx.s(R.string.home_pick_dump_folder_again, game.name)); return; }
        // With access, the file is picked so it can be used by path; without it, the file is read
        // through its picker grant.
        if (Environment.isExternalStorageManager()) pickNup();
        else pickNupHere();
    }

    /** Checks that the picked file is the same game, then stores the card with its new path. */
    private void relinkTo(Game game, File picked) {
        // Reading the id opens the picked file, so this work runs on a worker thread and reports
        // back through runOnUiThread.
        new Thread(() -> {
            String problem = null;
            try {
                String id = Pack.playableIdOf(picked);
                // relinkProblem compares the card's id and name with the picked file's id and
                // name, and returns null when the file is accepted. An I/O failure becomes the
                // problem text instead.
                problem = GameFile.relinkProblem(game.titleId, game.name, id, picked.getName());
            } catch (IOException e) { problem = e.getMessage(); }

            if (problem == null) {
                // Same lock as removeEntries, so this load-change-save cannot interleave with
                // another writer that uses it.
                synchronized (Game.class) {
                    List<Game> games = Game.load(this);
                    // The card is found by its old path. Its used value is taken from the stored
                    // copy rather than from the game passed in, and a card that has vanished from
                    // the list is appended again.
                    int at = GameFile.index(games, game.gameDir);
                    if (at >= 0) games.set(at, new Game(game.titleId, game.name, picked.getPath(),
                        game.packDir, games.get(at).used));
                    else games.add(new Game(game.titleId, game.name, picked.getPath(), game.packDir, game.used));
                    Game.save(this, games);
                }
                // On success the grant kept for the old file is dropped. On failure the grant for
                // the newly picked file is dropped instead. In both cases this is skipped when old
                // and new paths are equal, so the grant still in use survives.
                if (!picked.getPath().equals(game.gameDir)) PickedNup.forget(this, new File(game.gameDir));
            } else if (!picked.getPath().equals(game.gameDir)) PickedNup.forget(this, picked);

            // Copied into a final local because the lambda can only capture effectively final
            // values.
            String failure = problem;
            runOnUiThread(() -> {
                // The activity may have closed while the worker ran. In that case no dialog is
                // shown and no refresh happens.
                if (isFinishing()) return;
                if (failure != null) error(failure);
                else {
                    Toast.makeText(this, Tx.s(R.string.home_game_now_uses, game.name, picked.getName()), Toast.LENGTH_LONG).show();
                    refresh();
                }
            });
        }, "nx-relink").start();
    }

    /** Turns a picked document into a usable game file, then relinks or adds it. When the file can
     *  only be streamed, offers to copy it into the app instead. */
    private void nupHere(Uri document) {
        new Thread(() -> {
            File file = null;
            String detail = null;
            boolean streamed = false;
            // PickedNup.picked returns a file that can be used by path. Only a Streamed failure
            // offers the copy into the app; any other IOException just explains the error.
            try { file = PickedNup.picked(this, document); }
            catch (PickedNup.Streamed wrong) { detail = wrong.getMessage(); streamed = true; }
            catch (IOException e) { detail = e.getMessage(); }
            // Effectively final copies so the UI lambda can capture the outcome of the try block.
            File picked = file;
            String message = detail;
            final boolean withCopy = streamed;

            runOnUiThread(() -> {
                if (isFinishing()) return;
                if (picked == null) {
                    // A failed pick also cancels a waiting relink, so the next pick adds a game
                    // instead of repointing the card.
                    relinkFor = null;
                    AlertDialog.Builder dialog = Ui.explain(this,
                        Tx.s(R.string.home_cannot_use_this_file), message, document.toString())
                        .setNegativeButton(android.R.string.ok, null);
                    // The copy button appears only in the Streamed case and hands the same
                    // document to GameCopy.copyNup.
                    if (withCopy) dialog.setPositiveButton(Tx.s(R.string.home_copy_into_the_app),
                        (d, w) -> GameCopy.copyNup(this, document));
                    dialog.show();
                    return;
                }
                Game relink = relinkFor;
                if (relink != null) {  // the user is pointing an existing card at a new file
                    relinkFor = null;
                    relinkTo(relink, picked);
                    return;
                }
                // A file picked this way is always handled as one manual pick, with its own
                // dialogs.
                addAll(List.of(picked), true);
            });
        }, "nx-pick-nup").start();
    }

    /** Opens the document picker for a game file on shared storage. */
    private void pickNup() {

        Toast.makeText(this, Tx.s(R.string.home_pick_your_game_s_nup), Toast.LENGTH_LONG).show();

        // Any MIME type is allowed. Whether the file is a game is judged after the pick by
        // gamePicked and addAll.
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        pick.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
            Uri.parse("content://com.android.externalstorage.documents/document/primary%3A"));
        startActivityForResult(pick, REQ_NUP);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ondevice and Covers see every result first, including cancelled ones, and routing stops
        // when either claims it.
        if (Ondevice.activityResult(this, request, result, data)
                || Covers.activityResult(this, request, result, data)) return;
        if (request == REQ_BACKGROUND) {
            if (result == RESULT_FIRST_USER) {
                // RESULT_FIRST_USER from this request leads on to the GPU driver picker, whose
                // answer comes back as REQ_GPU.
                GpuDriver.dialog(this, REQ_GPU);
                return;
            }
        } else if (result == RESULT_OK && data != null && data.getData() != null) {
            if (request == REQ_BACKGROUND) {
                if (UiLook.pickBackground(this, data.getData())) {  // a custom picture, so show it
                    Prefs.background(this, 2);
                    bananas.setLook(2);
                } else Toast.makeText(this, Tx.s(R.string.home_that_file_is_not_a), Toast.LENGTH_LONG).show();
                if (settingsPage) build();
                return;
            }
            // With no user being edited the picture is ignored, but userChanged still runs.
            if (request == REQ_AVATAR) {
                if (usersEdit != null && !UsersUi.setPhoto(this, usersEdit, data.getData()))
                    Toast.makeText(this, Tx.s(R.string.settings_that_picture_could_not_be_read), Toast.LENGTH_LONG).show();
                userChanged();
                if (usersPage) build();
                return;
            }
            if (request == REQ_SOUND) {
                if (UiSound.pick(this, data.getData())) UiSound.select(this);
                else Toast.makeText(this, Tx.s(R.string.home_that_sound_could_not_be), Toast.LENGTH_LONG).show();
                if (settingsPage) build();
                return;
            }
            // Specific codes are checked before the shared helpers. Each helper returns true when
            // the request was its own, and routing stops there.
            if (request == REQ_GPU) { GpuDriver.picked(this, data.getData()); return; }
            if (GameCopy.activityResult(this, request, data)) return;
            if (PackUi.documentResult(this, request, data.getData())) return;
            if (SaveUi.documentResult(this, request, data.getData())) return;
            if (CheatsUi.documentResult(this, request, data.getData())) return;
            if (ModsUi.documentResult(this, request, data.getData())) return;
            if (request == REQ_NUP_HERE) { nupHere(data.getData()); return; }
            if (request == REQ_NUP) {
                // A document that maps to a file path is used in place; any other goes through
                // its picker grant.
                String asFile = PathUtil.documentToPath(data.getData());
                if (asFile == null) { nupHere(data.getData()); return; }
                gamePicked(new File(asFile));
                return;
            }
            if (request == REQ_LSFG) {
                // install returns null on success; otherwise it returns an error text that is
                // shown in the toast.
                String error = Lsfg.install(this, data.getData());
                Toast.makeText(this, error == null ? Tx.s(R.string.home_lossless_dll_installed)
                    : Tx.s(R.string.home_lossless_dll_not_installed, error), Toast.LENGTH_LONG).show();
                return;
            }
            // Any request not claimed above is taken to be a folder tree. If it cannot be turned
            // into a storage path, an error names the URI and no later handler sees it.
            String path = PathUtil.treeToPath(data.getData());
            if (path == null) { error(Tx.s(R.string.err_folder_not_on_storage, data.getData())); return; }
            File picked = new File(path);
            // Folders and PackUi get the path before the game-folder and pack-folder codes are
            // tested.
            if (Folders.activityResult(this, request, picked)) return;
            if (PackUi.activityResult(this, request, picked)) return;
            if (request == REQ_GAME_FOLDER) { gamePicked(picked); return; }
            // A pack folder is used only while a game is waiting; with no pendingGame the result
            // is dropped.
            if (request == REQ_PACK_FOLDER && pendingGame != null) {
                pendingPackPick = picked;
                addWithPack(pendingGame, pendingId, picked);
            }
        }
    }

    /** What to do with the folder or file the user picked: relink a waiting card, add a game file,
     *  or add the games found in a folder. */
    private void gamePicked(File picked) {
        // A waiting relink takes precedence over every other reading of the pick.
        Game relink = relinkFor;
        if (relink != null) { relinkFor = null; relinkTo(relink, picked); return; }
        // A file with a wrong-case extension still goes to nupPicked, which reports the rename it
        // needs.
        if (Nup.isNup(picked) || Nup.wrongCase(picked)) { nupPicked(picked); return; }
        // A folder that holds a game itself is added as one game.
        if (Pack.npdmOf(picked) != null) { addAll(List.of(picked), true); return; }

        // Example: a folder holding exactly one game is handled as if that game had been picked
        // directly, through a second call. Zero games gives an error naming the folder, and three
        // games are added as a batch with one summary.
        List<File> games = PackFind.gamesIn(picked);
        if (games.size() == 1) gamePicked(games.get(0));
        else if (games.isEmpty()) error(Tx.s(R.string.err_no_game_in_folder, picked));
        else addAll(games, false);
    }

    /** Adds a picked .nup file once its name and readability check out. */
    private void nupPicked(File game) {
        if (Nup.wrongCase(game)) { error(Tx.s(R.string.err_nup_rename, game.getName())); return; }
        // A file accepted by Nup.picked is added even when canRead is false.
        if (Nup.picked(game) || game.canRead()) addAll(List.of(game), true);
        else error(Tx.s(R.string.err_cannot_be_read, game.toString()));
    }

    /** Reads the id of every picked game off the main thread, looks for a usable pack and for other
     *  cards of the same game, then reports on the main thread. A bad game does not stop the others.
     *  {@code single} is one pick made by hand, which gets its own dialogs; otherwise the batch is
     *  summed up in one message. */
    private void addAll(List<File> games, boolean single) {
        // A single pick names its file in the toast; a batch shows the count through the plural
        // resource.
        Toast.makeText(this, single ? Tx.s(R.string.home_checking_name, games.get(0).getName())
                : Tx.n(R.plurals.home_checking_games, games.size(), games.size()), Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            List<Pick> picks = new ArrayList<>();
            for (File game : games) {
                // Every file gets a Pick, failed ones too, so the summary can account for each
                // file.
                Pick pick = new Pick(game);
                picks.add(pick);

                if (Nup.wrongCase(game)) { pick.error = Tx.s(R.string.err_nup_rename, game.getName()); continue; }

                try { pick.id = Pack.playableIdOf(game); }
                catch (IOException e) {
                    pick.error = e.getMessage();
                    // A refusal's plain text is kept so it can be shown in place of the raw
                    // exception message.
                    if (e instanceof Nsp.Refused) pick.plain = ((Nsp.Refused) e).plain;
                    Log.w("daltavik", "[RED] Add game: " + game.getName() + ": " + e);
                    continue;
                }
                // Checked before any pack work, so an unsupported version is reported plainly.
                String unsupported = Profile.missing(pick.id, single ? null : game.getName());
                if (unsupported != null) { pick.unsupported = true; pick.error = unsupported; continue; }
                pick.name = Profile.of(pick.id).name;
                pick.dump = Pack.isDump(game);

                // A stored pack pick is only used if it is a pack for this id.
                String stored = Folders.pickedPack(this, pick.id); File packDir = stored == null ? null : new File(stored);
                if (packDir != null) try { if (!Pack.read(packDir).titleId.equals(pick.id)) packDir = null; }
                    catch (IOException e) { packDir = null; }

                // When Folders.find gives no pack, DumpLayout.find decides whether the dump can be
                // used without one.
                pick.pack = Folders.find(this, packDir, game, pick.id);
                if (pick.pack == null) pick.found = DumpLayout.find(game);
                else if (!pick.pack.pack.gameVersion(game).equals(pick.pack.pack.version))
                    Log.i("daltavik", "Add game: " + game.getName() + " keeps the pack's build (version "
                        + pick.pack.pack.version + ") as version " + pick.pack.pack.gameVersion(game)
                        + ": same build IDs, same code");

                // Cards already on the list for another dump of the same game.
                pick.key = Game.key(game.getPath(), pick.id);
                // Loaded for each file, and no card is written during the loop. So every pick in a
                // batch compares against the list as it stood before the batch.
                List<Game> onList = Game.load(this);
                for (int at : GameList.others(onList, pick.id, game.getPath(), pick.key, Game::key)) pick.others.add(onList.get(at));

                Log.i("daltavik", "Add game: " + game + " (" + pick.id + ", " + pick.key + "): "
                    + (pick.pack == null ? "no usable pack" : "pack " + pick.pack.dir + (switch (pick.pack.tier) {
                        case 2 -> " (shaders on demand)"; case 0 -> " (ready)"; default -> " (shader update)"; }))
                    + (pick.others.isEmpty() ? "" : "; " + pick.others.size() + " other dump(s) of it on the list"));
            }

            // Results are dropped when the activity has finished meanwhile.
            runOnUiThread(() -> { if (!isFinishing()) added(picks, single); });
        }, "nx-add-game").start();
    }

    /** Continues {@link #addAll} on the main thread once every pick in the batch has been read. */
    private void added(List<Pick> picks, boolean single) {
        if (single) {
            Pick pick = picks.get(0);
            if (pick.error != null) {
                // With plain text, the user sees it in an explain dialog with the raw error as
                // detail; otherwise the raw error is shown alone.
                if (pick.plain != null)
                    Ui.explain(this, Tx.s(R.string.home_cannot_use_this_nsp),
                        pick.plain, pick.error).setPositiveButton(android.R.string.ok, null).show();
                else error(pick.error);
                return;
            }

            // Cancel in askReplace calls nothing back, so the game is not added and no card is
            // removed.
            askReplace(pick.name, pick.game, pick.others, replaced -> {
                // With a pack, the list of paths to replace goes to addWithPack unchanged.
                if (pick.pack != null) { addWithPack(pick.game, pick.id, pick.pack.dir, replaced); return; }
                // Without a pack, replaced cards are removed here, before any branch below runs.
                // That includes the branch that then waits for a pack folder.
                if (replaced != null) removeEntries(replaced);
                if (pick.found != null && pick.found.error == null) {  // ready as it stands
                    // A negative build skips the note. Otherwise a build that differs from the
                    // named version is only logged, and preparation goes ahead.
                    if (pick.found.build >= 0 && pick.found.build != pick.found.version)
                        Log.i("daltavik", "Add game: " + pick.game.getName() + " " + DumpLayout.name(pick.found.version)
                            + " is " + Profile.of(pick.id).buildName(pick.found.build) + " by its build IDs");
                    // A dump that DumpLayout found ready needs no pack folder; Ondevice.prepare
                    // takes over.
                    Ondevice.prepare(this, pick.game, false);
                    return;
                }
                // A dump recognised as another build also goes to preparation, even though
                // DumpLayout reported an error for it.
                if (pick.found != null && pick.found.otherBuild) { Ondevice.prepare(this, pick.game, false); return; }

                // Held back until the user picks a pack folder.
                pendingGame = pick.game; pendingId = pick.id;
                String file = Nup.isNup(pick.game) ? ".nup" : "folder";
                // DumpLayout's own error is preferred when it gave one; otherwise a generic
                // no-pack text naming the file kind is used.
                String why = pick.found != null && pick.found.error != null ? pick.found.error
                    : Tx.s(R.string.home_no_pack_found_for_this, file);
                Ui.explain(this, Tx.s(R.string.home_no_pack_for_this_what, file),
                        Tx.s(R.string.home_pick_a_pack_folder_hint, why, file),
                        pick.found != null ? pick.found.detail : "")
                    .setPositiveButton(android.R.string.ok, null)
                    .setNeutralButton(Tx.s(R.string.home_pick_a_pack_folder),
                        (d, w) -> pickFolder(REQ_PACK_FOLDER, Tx.s(R.string.home_pick_the_pack_folder_android)))
                    .show();
            });
            return;
        }

        // Each non-empty list becomes one paragraph of the batch summary.
        List<String> added = new ArrayList<>(), needPrep = new ArrayList<>(),
            rejected = new ArrayList<>(), noPack = new ArrayList<>(), problems = new ArrayList<>(),
            twin = new ArrayList<>();
        for (Pick pick : picks) {
            // Unsupported picks are shown with their id so the version can be told apart.
            if (pick.unsupported) { rejected.add(pick.game.getName() + " (" + pick.id + ")"); continue; }
            if (pick.error != null) { problems.add(pick.plain != null
                ? pick.game.getName() + ": " + pick.plain : pick.error); continue; }

            // A batch never replaces existing cards; both are kept.
            if (pick.pack != null) {
                // add returns null once the card is stored, or the reason it was not.
                String why = add(pick.game, pick.id, pick.pack.dir, null);
                // The pack's own name is preferred unless it is empty, in which case the profile
                // name is used.
                if (why == null) added.add(pick.pack.pack.name.isEmpty() ? pick.name : pick.pack.pack.name);
                else problems.add(pick.game.getName() + ": " + why);
            } else if (pick.dump) {
                // A dump without a pack gets its card now and is listed as needing preparation.
                cardFor(pick.game, pick.id);    // listed now, prepared later
                needPrep.add(pick.name);
            } else noPack.add(pick.game.getName());
            // Only picks that got or will get a card are named as kept next to an existing card.
            if (!pick.others.isEmpty() && (pick.pack != null || pick.dump))
                twin.add(pick.game.getName());
        }
        refresh();

        StringBuilder msg = new StringBuilder();
        // A blank line goes before every section except the first present one. problems is joined
        // with spaces because each entry is a full message.
        if (!added.isEmpty()) msg.append(Tx.s(R.string.home_added_list, TextUtils.join(", ", added)));
        if (!needPrep.isEmpty()) msg.append(msg.length() > 0 ? "\n\n" : "").append(Tx.s(R.string.home_needs_prepare_list, TextUtils.join(", ", needPrep)));
        if (!rejected.isEmpty()) msg.append(msg.length() > 0 ? "\n\n" : "")
            .append(Tx.s(R.string.home_not_in_version_list, TextUtils.join(", ", rejected)));
        if (!noPack.isEmpty()) msg.append(msg.length() > 0 ? "\n\n" : "")
            .append(Tx.s(R.string.home_no_pack_found_list, TextUtils.join(", ", noPack)));
        if (!problems.isEmpty()) msg.append(msg.length() > 0 ? "\n\n" : "")
            .append(Tx.s(R.string.home_not_added_list, TextUtils.join(" ", problems)));
        if (!twin.isEmpty()) msg.append(msg.length() > 0 ? "\n\n" : "")
            .append(Tx.s(R.string.home_both_cards_kept, TextUtils.join(", ", twin)));
        // Blank lines are replaced so the summary stays on one log line.
        Log.i("daltavik", "Add game: " + msg.toString().replace("\n\n", " | "));

        // The title says no game was added only when both added and needPrep are empty.
        new PadFocus.Builder(this)
            .setTitle(added.isEmpty() && needPrep.isEmpty() ? Tx.s(R.string.home_no_game_added) : Tx.s(R.string.home_games_added))
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, null).show();
    }

    /** Asks whether a new card should replace the listed {@code others} or join them. Passes the
     *  paths to replace, or null to keep both; with no others it goes straight on. */
    private void askReplace(String name, File game, List<Game> others, Consumer<List<String>> then) {
        // With no others the callback runs at once with null, so the caller goes on without a
        // dialog.
        if (others.isEmpty()) { then.accept(null); return; }
        List<String> paths = new ArrayList<>();
        StringBuilder list = new StringBuilder();
        // Example: two other cards give two bullet lines in the message, and paths holds both of
        // their gameDir values.
        for (Game other : others) { paths.add(other.gameDir); list.append("\n\u2022 ").append(other.gameDir); }
        // Replace passes every listed path, Keep both passes null, and Cancel ends the flow
        // without calling back.
        new PadFocus.Builder(this)
            .setTitle(Tx.s(R.string.home_replace_name, name))
            .setMessage(Tx.s(R.string.home_another_dump_message, name, list, game.getName()))
            .setPositiveButton(Tx.s(R.string.home_replace), (d, w) -> then.accept(paths))
            .setNeutralButton(Tx.s(R.string.home_keep_both), (d, w) -> then.accept(null))
            .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /** Removes the cards for the given game paths. */
    private void removeEntries(List<String> dirs) {
        synchronized (Game.class) {
            List<Game> games = Game.load(this);
            // Cards are matched by exact gameDir string, so a path written differently stays on
            // the list.
            games.removeIf(g -> dirs.contains(g.gameDir));
            Game.save(this, games);
        }
        // Runs after the lock is released.
        refresh();
    }

    /** Creates a list card for a game, or returns the card it already has. */
    Game cardFor(File game, String titleId) {
        List<Game> existing = Game.load(this);
        // Matching uses id, path and key in the same way as the others check. The first match is
        // returned, so picking the same game twice does not add a second card.
        List<Integer> same = GameList.matches(existing, titleId, game.getPath(),
            Game.key(game.getPath(), titleId), Game::key);
        if (!same.isEmpty()) return existing.get(same.get(0));
        Profile profile = Profile.of(titleId);
        // The name falls back to the title id when there is no profile. The pack folder is the
        // app's own pack location for that id.
        Game added = Game.put(this, new Game(titleId,
            profile == null ? titleId : profile.name, game.getPath(), AppStorage.pack(this, titleId).getPath()));
        // Refreshes only when a card was created; an existing card is returned without redrawing.
        refresh();
        return added;
    }

    /** Holds a game back until the user names its pack folder. */
    void pickPackFor(File game, String titleId) {
        // The game is held until a pack folder comes back under REQ_PACK_FOLDER, where addWithPack
        // takes it.
        pendingGame = game; pendingId = titleId;
        pickFolder(REQ_PACK_FOLDER, Tx.s(R.string.common_pick_the_pack_folder_the));
    }
}
