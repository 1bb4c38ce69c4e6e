package dev.daltavik.android;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Where a game's pack and save folders are: the pack picked for a title, the packs folder and the
 * saves folder for all games (Settings › Folders), a game's own save folder, and the search for a
 * usable pack next to a game. Paths are stored through {@link Prefs#folder}: "pack_&lt;id&gt;" (the
 * pack picked for a title), "save_&lt;id&gt;" (a title's save folder), "packs" and "saves".
 */
final class Folders {

    /** Request codes of the folder picks made here; distinct from every other request code. */
    private static final int REQ_PACKS = 4101;
    private static final int REQ_SAVES = 4102;
    private static final int REQ_GAME_SAVE = 4103;

    /** The game whose save folder is being picked (REQ_GAME_SAVE). */
    private static Game saveFor;

    private Folders() {}

    /* ---- packs ---- */

    /** The pack folder picked by hand for a title, or null. */
    static String pickedPack(Context c, String titleId) {
        return Prefs.folder(c, "pack_" + titleId.toUpperCase(java.util.Locale.ROOT));
    }

    /** Remembers the pack folder picked by hand for a title. */
    static void pickedPack(Context c, String titleId, String path) {
        Prefs.folder(c, "pack_" + titleId.toUpperCase(java.util.Locale.ROOT), path);
    }

    /**
     * The best usable pack for {@code game} (a dump folder or game file) with title id {@code id}:
     * a pack whose pack.tsv names the id, whose modules are all rewritten and that fits the
     * game's build. Looked for in {@code picked} (a pack chosen before, may be null), the folders
     * beside the game and in it, the packs folder of Settings › Folders, and the app's own pack
     * of the title. The lowest shader tier wins (0 ready, 1 shader update, 2 shaders on demand);
     * among equal tiers the first found. Null when none is usable.
     */
    static PackFind.Found find(Context c, File picked, File game, String id) {
        PackFind.Found best = null;
        String env = Prefs.layerEnv(c, id);
        for (File dir : candidates(c, picked, game, id)) {
            Pack p;
            try {
                p = Pack.read(dir);
            } catch (IOException | RuntimeException e) {
                continue;
            }
            if (!p.titleId.equalsIgnoreCase(id) || p.unfinishedModule() != null) continue;
            try {
                if (!BuildCheck.build(p, game).ok()) continue;
            } catch (RuntimeException e) {
                Log.w("daltavik", "Folders: build check of " + dir + " failed: " + e);
                continue;
            }
            int tier = Pack.libraryProblem(dir, id) == null ? 0
                    : Pack.shadersOnDemand(dir, id, env) ? 2 : 1;
            if (best == null || tier < best.tier) best = new PackFind.Found(p, dir, tier);
            if (tier == 0) break;
        }
        return best;
    }

    /** The folder of the best usable pack for a game ({@link #find}), or null. */
    static File packFor(Context c, File game, String id) {
        String picked = pickedPack(c, id);
        PackFind.Found f = find(c, picked == null ? null : new File(picked), game, id);
        return f == null ? null : f.dir;
    }

    /** Folders that may hold a pack for the title, in the order they are tried, without repeats. */
    private static List<File> candidates(Context c, File picked, File game, String id) {
        List<File> out = new ArrayList<>();
        if (picked != null) out.add(picked);
        File parent = game.getAbsoluteFile().getParentFile();
        addPacksIn(out, parent);
        if (game.isDirectory()) addPacksIn(out, game);
        String packs = Prefs.folder(c, "packs");
        if (packs != null) {
            out.add(new File(packs, id));
            addPacksIn(out, new File(packs));
        }
        out.add(AppStorage.pack(c, id));
        List<File> distinct = new ArrayList<>();
        for (File f : out) if (!distinct.contains(f)) distinct.add(f);
        return distinct;
    }

    /** Adds the folders directly inside {@code dir} that hold a pack.tsv. */
    private static void addPacksIn(List<File> out, File dir) {
        File[] kids = dir == null ? null : dir.listFiles(File::isDirectory);
        if (kids == null) return;
        java.util.Arrays.sort(kids);
        for (File k : kids) if (new File(k, "pack.tsv").isFile()) out.add(k);
    }

    /**
     * The entry with a usable pack: {@code g} itself when its pack reads, is for its title, is
     * fully rewritten and fits the game's build; otherwise, when {@link #find} gives another
     * pack, the entry is stored with that pack folder and the stored entry is returned.
     * Runs off the UI thread (it reads the game).
     */
    static Game repack(Context c, Game g) {
        File game = new File(g.gameDir), pack = new File(g.packDir);
        try {
            Pack p = Pack.read(pack);
            if (p.titleId.equalsIgnoreCase(g.titleId) && p.unfinishedModule() == null
                    && BuildCheck.build(p, game).ok()) {
                return g;
            }
        } catch (IOException | RuntimeException e) {
            // falls through to the search
        }
        if (!game.exists()) return g;
        String stored = pickedPack(c, g.titleId);
        PackFind.Found f = find(c, stored == null ? null : new File(stored), game, g.titleId);
        if (f == null || f.dir.getPath().equals(g.packDir)) return g;
        synchronized (Game.class) {
            List<Game> list = Game.load(c);
            Game moved = null;
            for (int i = 0; i < list.size(); i++) {
                Game x = list.get(i);
                if (x.gameDir.equals(g.gameDir) && x.packDir.equals(g.packDir)) {
                    moved = new Game(x.titleId, x.name, x.gameDir, f.dir.getPath(), x.used);
                    list.set(i, moved);
                }
            }
            if (moved == null) return g;
            Game.save(c, list);
            Log.i("daltavik", g.titleId + " " + g.gameDir + ": pack " + g.packDir
                    + " is not usable, now uses " + f.dir);
            return moved;
        }
    }

    /* ---- saves ---- */

    /**
     * The save folder the user set for the game's title: its own one (also set by the launcher
     * intent's save extra), else the title's folder inside the saves folder of Settings ›
     * Folders; null when neither is set.
     */
    static File userSave(Context c, Game g) {
        String own = Prefs.folder(c, "save_" + g.titleId);
        if (own != null) return new File(own);
        String all = Prefs.folder(c, "saves");
        return all != null ? new File(all, g.titleId.toUpperCase(java.util.Locale.ROOT)) : null;
    }

    /**
     * Where the game's saves are: the folder the user set ({@link #userSave}), else the app's own
     * save folder of the title once the game has written one; null when there is none yet.
     */
    static File save(Context c, Game g) {
        File user = userSave(c, g);
        if (user != null) return user;
        File own = new File(AppStorage.saves(c), g.titleId.toUpperCase(java.util.Locale.ROOT));
        return own.isDirectory() ? own : null;
    }

    /**
     * The save folder the user set for the game when it is no longer there (a removed card, a
     * deleted folder); null when it is there, not set, or cannot be told without all-files access.
     */
    static File goneSave(Context c, Game g) {
        File s = userSave(c, g);
        // A folder in the app's own storage is made by the game when it first saves.
        if (s == null || CopyPlan.inApp(AppStorage.root(c), s.getPath())) return null;
        // Its parent being there is enough for a saves-folder subfolder the game has not written yet.
        boolean own = Prefs.folder(c, "save_" + g.titleId) != null;
        File probe = own ? s : s.getParentFile();
        return GameFile.gone(probe.exists(), Environment.isExternalStorageManager()) ? s : null;
    }

    /** Offers to pick another save folder for the game, or to keep its saves in the app. */
    static void saveGoneDialog(MainActivity home, Game g, File gone) {
        Ui.explain(home, Tx.s(R.string.prepare_save_folder_gone),
                GameFile.saveGoneText(gone.getName()), gone.getPath())
                .setPositiveButton(Tx.s(R.string.home_pick_another_folder),
                        (d, w) -> pickSave(home, g))
                .setNeutralButton(Tx.s(R.string.home_keep_saves_in_the_app), (d, w) -> {
                    // With a saves folder for all games set, this title alone is pointed at the
                    // app's own save folder; the other games keep theirs.
                    Prefs.folder(home, "save_" + g.titleId, Prefs.folder(home, "saves") == null
                            ? null : new File(AppStorage.saves(home),
                            g.titleId.toUpperCase(java.util.Locale.ROOT)).getPath());
                    home.refresh();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    private static void pickSave(MainActivity home, Game g) {
        if (home.needAccess()) return;
        saveFor = g;
        home.pickFolder(REQ_GAME_SAVE, Tx.s(R.string.home_pick_the_save_folder_of, g.name));
    }

    /* ---- the dialogs ---- */

    /** Settings › Folders: the packs folder and the saves folder for all games. */
    static void dialog(MainActivity home) {
        String packs = Prefs.folder(home, "packs"), saves = Prefs.folder(home, "saves");
        new PadFocus.Builder(home)
                .setTitle(Tx.s(R.string.common_folders))
                .setItems(new String[]{
                        Tx.s(R.string.settings_packs_folder_value,
                                packs != null ? packs : Tx.s(R.string.home_not_set)),
                        Tx.s(R.string.settings_saves_folder_value,
                                saves != null ? saves : Tx.s(R.string.home_in_the_app))
                }, (d, which) -> {
                    final String key = which == 0 ? "packs" : "saves";
                    final int req = which == 0 ? REQ_PACKS : REQ_SAVES;
                    final String explain = Tx.s(which == 0 ? R.string.home_pick_the_packs_folder
                            : R.string.home_pick_the_saves_folder);
                    if (Prefs.folder(home, key) == null) {
                        if (!home.needAccess()) home.pickFolder(req, explain);
                        return;
                    }
                    new PadFocus.Builder(home)
                            .setTitle(Tx.s(R.string.common_folders))
                            .setItems(new String[]{Tx.s(R.string.home_pick_another_folder),
                                    Tx.s(R.string.home_forget_this_folder)}, (d2, w) -> {
                                if (w == 0) {
                                    if (!home.needAccess()) home.pickFolder(req, explain);
                                } else {
                                    Prefs.folder(home, key, null);
                                    home.refresh();
                                }
                            })
                            .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    /** A game's folders: its game file or folder, its pack and its save folder, each changeable. */
    static void dialog(MainActivity home, Game g) {
        File save = userSave(home, g);
        new PadFocus.Builder(home)
                .setTitle(Tx.s(R.string.common_folders))
                .setItems(new String[]{
                        Tx.s(R.string.home_game_folder_value, g.gameDir),
                        Tx.s(R.string.home_pack_folder_value, g.packDir),
                        Tx.s(R.string.home_save_folder_value,
                                save != null ? save.getPath() : Tx.s(R.string.home_in_the_app))
                }, (d, which) -> {
                    if (which == 0) {
                        home.relink(g);
                    } else if (which == 1) {
                        if (!home.needAccess()) home.pickPackFor(new File(g.gameDir), g.titleId);
                    } else if (Prefs.folder(home, "save_" + g.titleId) == null) {
                        pickSave(home, g);
                    } else {
                        new PadFocus.Builder(home)
                                .setTitle(Tx.s(R.string.home_save_folder_value, save.getPath()))
                                .setItems(new String[]{Tx.s(R.string.home_pick_another_folder),
                                        Tx.s(R.string.home_forget_this_folder)}, (d2, w) -> {
                                    if (w == 0) pickSave(home, g);
                                    else {
                                        Prefs.folder(home, "save_" + g.titleId, null);
                                        home.refresh();
                                    }
                                })
                                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
                    }
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    /** Takes the folder picks made here; false for any other request. */
    static boolean activityResult(MainActivity home, int request, File picked) {
        if (request == REQ_PACKS) {
            Prefs.folder(home, "packs", picked.getPath());
        } else if (request == REQ_SAVES) {
            Prefs.folder(home, "saves", picked.getPath());
        } else if (request == REQ_GAME_SAVE) {
            Game g = saveFor;
            saveFor = null;
            if (g == null) return true;
            Prefs.folder(home, "save_" + g.titleId, picked.getPath());
        } else {
            return false;
        }
        home.refresh();
        return true;
    }
}
