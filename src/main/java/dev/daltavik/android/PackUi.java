package dev.daltavik.android;

import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A game's pack on its page: export it as one zip into a folder the user picks, or import a pack
 * from a zip or a pack folder. An imported pack is checked to be a pack of this title, then put in
 * the app's own pack place for the title, and the game's card is pointed at it. A job marks the
 * title busy, so the game does not start and no other save or pack job of it begins meanwhile.
 * A launcher intent with {@code import_pack} (a zip or a folder path) imports for the listed game
 * of that pack's title, like the other launcher commands only with ADB control on.
 */
final class PackUi {

    /** Request codes of the pickers; distinct from every other pick of MainActivity. */
    static final int REQ_EXPORT = 4611, REQ_IMPORT_ZIP = 4612, REQ_IMPORT_DIR = 4613;

    private static final Set<String> busy = Collections.synchronizedSet(new HashSet<>());
    /** The game a pick is for; null after a process restart, when the result is dropped. */
    private static Game pending;

    private PackUi() {}

    /** Whether a pack job of this title is running. */
    static boolean busy(String titleId) {
        return busy.contains(titleId);
    }

    /** Asks for the folder the pack zip goes into. */
    static void exportPick(MainActivity a, Game g) {
        if (!SaveUi.free(a, g)) return;
        if (!new File(g.packDir).isDirectory()) {
            a.error(Tx.s(R.string.err_path_is_not_there, g.packDir));
            return;
        }
        pending = g;
        Toast.makeText(a, Tx.s(R.string.game_pick_the_folder_the_pack_zip), Toast.LENGTH_LONG).show();
        a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_EXPORT);
    }

    /** Refuses, with a message, while preparing this game is at work in its pack; true when free. */
    private static boolean notPreparing(MainActivity a, Game g) {
        if (!Ondevice.shows(g) || !Ondevice.busy(a)) return true;
        a.error(Tx.s(R.string.err_preparing_runs_wait, g.name));
        return false;
    }

    /** Offers a zip or a pack folder to import. */
    static void importPick(MainActivity a, Game g) {
        if (!SaveUi.free(a, g) || !notPreparing(a, g)) return;
        new PadFocus.Builder(a).setTitle(Tx.s(R.string.common_import_pack))
                .setItems(new String[]{Tx.s(R.string.game_a_zip_file), Tx.s(R.string.game_a_pack_folder)},
                        (d, which) -> {
                    pending = g;
                    if (which == 0) {
                        a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQ_IMPORT_ZIP);
                    } else {
                        // A pack folder is read by path, which needs all-files access.
                        if (a.needAccess()) { pending = null; return; }
                        a.pickFolder(REQ_IMPORT_DIR, Tx.s(R.string.home_pick_the_pack_folder_android));
                    }
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /**
     * The export folder and the import zip, both taken through their picker grants; false for
     * any other request, the import folder included (it comes to {@link #activityResult}).
     */
    static boolean documentResult(MainActivity a, int request, Uri uri) {
        if (request != REQ_EXPORT && request != REQ_IMPORT_ZIP) return false;
        Game g = pending;
        pending = null;
        if (g == null || uri == null || !SaveUi.free(a, g)) return true;
        if (request == REQ_EXPORT) {
            String name = zipName(g);
            run(a, g, "nx-pack-export", () -> {
                Uri dir = DocumentsContract.buildDocumentUriUsingTree(uri,
                        DocumentsContract.getTreeDocumentId(uri));
                Uri doc = DocumentsContract.createDocument(a.getContentResolver(), dir,
                        "application/zip", name);
                if (doc == null) throw new IOException(Tx.s(R.string.err_name_cannot_be_written_there, name));
                try (OutputStream os = a.getContentResolver().openOutputStream(doc)) {
                    if (os == null) throw new IOException(Tx.s(R.string.err_name_cannot_be_written_there, name));
                    SaveUi.zip(new File(g.packDir), os, new File(g.packDir).getName(), null);
                }
                return Tx.s(R.string.game_pack_exported_as, name);
            });
            return true;
        }
        if (!notPreparing(a, g)) return true;
        run(a, g, "nx-pack-import", () -> {
            File zip = new File(a.getCacheDir(), "pack-import-" + System.nanoTime() + ".zip");
            try {
                try (InputStream in = a.getContentResolver().openInputStream(uri)) {
                    if (in == null) throw new IOException(Tx.s(R.string.err_cannot_be_read, uri));
                    SaveUi.copy(in, zip);
                }
                install(a, g, zip);
            } finally {
                SaveUi.delete(zip);
            }
            return Tx.s(R.string.game_new_pack_in_place_for, g.name);
        });
        return true;
    }

    /** The picked pack folder of an import, as a path; false for any other request. */
    static boolean activityResult(MainActivity a, int request, File picked) {
        if (request != REQ_IMPORT_DIR) return false;
        Game g = pending;
        pending = null;
        if (g == null || !SaveUi.free(a, g) || !notPreparing(a, g)) return true;
        run(a, g, "nx-pack-import", () -> {
            install(a, g, picked);
            return Tx.s(R.string.game_new_pack_in_place_for, g.name);
        });
        return true;
    }

    /** A launcher intent's {@code import_pack}: a zip or a pack folder for a listed game. */
    static void fromIntent(MainActivity a, Intent intent) {
        String path = intent == null ? null : intent.getStringExtra("import_pack");
        if (path == null) return;
        // A command from another app, so it stays behind the ADB-control switch.
        if (!Prefs.adbControl(a)) {
            Log.w("daltavik", "import_pack " + path + " ignored: ADB control is off");
            return;
        }
        File from = new File(path);
        if (!from.exists()) { a.error(Tx.s(R.string.err_path_is_not_there, path)); return; }
        new Thread(() -> {
            String tid = null, problem = null;
            File tmp = new File(a.getCacheDir(), "pack-peek-" + System.nanoTime());
            try {
                File dir = from;
                if (from.isFile()) { SaveUi.unzip(from, tmp, false); dir = packIn(tmp); }
                tid = Pack.read(dir).titleId;
            } catch (IOException e) {
                problem = e.getMessage();
            } finally {
                SaveUi.delete(tmp);
            }
            String id = tid, bad = problem;
            a.runOnUiThread(() -> {
                if (a.isFinishing()) return;
                if (bad != null) { a.error(Tx.s(R.string.err_name_is_not_a_pack, path, bad)); return; }
                for (Game g : Game.load(a)) {
                    if (!g.titleId.equalsIgnoreCase(id)) continue;
                    if (!SaveUi.free(a, g) || !notPreparing(a, g)) return;
                    run(a, g, "nx-pack-import", () -> {
                        install(a, g, from);
                        return Tx.s(R.string.game_new_pack_in_place_for, g.name);
                    });
                    return;
                }
                a.error(Tx.s(R.string.err_no_game_on_the_list_has, id));
            });
        }, "nx-pack-peek").start();
    }

    /** The zip's name: the game's name made safe for a file name, with the title id. */
    private static String zipName(Game g) {
        return g.name.replaceAll("[\\\\/:*?\"<>|]", "_") + " pack " + g.titleId + ".zip";
    }

    /**
     * The pack folder inside an unpacked tree: the tree itself, or its single folder when the zip
     * wrapped the pack in one.
     */
    private static File packIn(File dir) {
        try {
            Pack.read(dir);
            return dir;
        } catch (IOException e) {
            File[] list = dir.listFiles();
            if (list != null && list.length == 1 && list[0].isDirectory()) return list[0];
            return dir;
        }
    }

    /**
     * Installs a pack from a zip or a folder: unpacked or copied beside the app's pack place of
     * the title, checked to be a pack of this title, then swapped in, and the card repointed.
     */
    private static void install(MainActivity a, Game g, File from) throws IOException {
        File target = AppStorage.pack(a, g.titleId);
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("cannot make " + parent);
        File tmp = new File(parent, "." + target.getName() + ".import");
        SaveUi.delete(tmp);
        try {
            if (from.isDirectory()) SaveUi.copyDir(from, tmp);
            else if (SaveUi.isZip(from)) SaveUi.unzip(from, tmp, false);
            else throw new IOException(Tx.s(R.string.err_name_is_neither_a_zip_nor, from.getName()));
            File dir = packIn(tmp);
            Pack p = Pack.read(dir);
            if (!g.titleId.equalsIgnoreCase(p.titleId))
                throw new IOException(Tx.s(R.string.err_this_pack_is_for_title_not, p.titleId, g.titleId));
            File old = new File(parent, "." + target.getName() + ".old");
            SaveUi.delete(old);
            if (target.exists() && !target.renameTo(old)) throw new IOException("cannot replace " + target);
            if (!dir.renameTo(target)) {
                if (old.exists() && !old.renameTo(target)) Log.w("daltavik", "cannot put back " + target);
                throw new IOException("cannot write " + target);
            }
            SaveUi.delete(old);
        } finally {
            SaveUi.delete(tmp);
        }
        repoint(a, g, target);
    }

    /**
     * Points the game's card at its new pack folder, under the list's lock, and remembers it as
     * the pack picked for the title, so the pack search prefers it.
     */
    private static void repoint(MainActivity a, Game g, File pack) {
        Folders.pickedPack(a, g.titleId, pack.getPath());
        if (pack.getPath().equals(g.packDir)) return;
        synchronized (Game.class) {
            List<Game> games = Game.load(a);
            for (int i = 0; i < games.size(); i++) {
                Game x = games.get(i);
                if (x.gameDir.equals(g.gameDir) && x.packDir.equals(g.packDir))
                    games.set(i, new Game(x.titleId, x.name, x.gameDir, pack.getPath(), x.used));
            }
            Game.save(a, games);
        }
    }

    /** Runs a pack job off the UI thread with the title marked busy, then reports and refreshes. */
    private static void run(MainActivity a, Game g, String thread, SaveUi.Job job) {
        SaveUi.run(a, g, thread, busy, R.string.game_working_on_the_pack_of,
                R.string.err_the_pack_job_did_not_finish, job);
    }
}
