package dev.daltavik.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * A game's saves on its page: back up the save folder as a zip kept in the app, restore one of
 * those zips, or import a save from a zip or a folder the user picks. Each job runs on a worker
 * thread and marks the title busy, so the game does not start and no other save or pack job of
 * that title begins meanwhile. Before a restore or an import replaces the save, the current one
 * is backed up. Also holds the zip and copy helpers that {@link PackUi} shares.
 */
final class SaveUi {

    /** Request codes of the import pickers; distinct from every other pick of MainActivity. */
    static final int REQ_IMPORT_ZIP = 4601, REQ_IMPORT_DIR = 4602;
    /** The comment our backup zips carry, so an import knows their paths start at the save root. */
    private static final String MARK = "daltavik save backup";

    /** Title ids with a save job running. */
    private static final Set<String> busy = Collections.synchronizedSet(new HashSet<>());
    /** The game an import pick is for; null after a process restart, when the result is dropped. */
    private static Game pending;

    private SaveUi() {}

    /** Whether a save job of this title is running. */
    static boolean busy(String titleId) {
        return busy.contains(titleId);
    }

    /**
     * The save folder the page works on: the one Folders names for the game, else the app's own
     * save folder of the title, which the game uses once it saves.
     */
    static File saveDir(MainActivity a, Game g) {
        File s = Folders.save(a, g);
        return s != null ? s : new File(AppStorage.saves(a), g.titleId.toUpperCase(Locale.ROOT));
    }

    /** Where this game's backups are kept. */
    static File backupsDir(MainActivity a, Game g) {
        return new File(new File(new File(AppStorage.root(a), "backups"), "saves"), g.titleId);
    }

    /** The backups of a game, newest first. */
    static List<File> backups(MainActivity a, Game g) {
        File[] all = backupsDir(a, g).listFiles((d, n) -> n.endsWith(".zip"));
        List<File> out = new ArrayList<>(all == null ? List.of() : Arrays.asList(all));
        out.sort((x, y) -> Long.compare(y.lastModified(), x.lastModified()));
        return out;
    }

    /** The value line of the Back up row: when the newest backup was made, or that there is none. */
    static String backupLine(MainActivity a, Game g) {
        List<File> all = backups(a, g);
        if (all.isEmpty()) return Tx.s(R.string.game_no_backup_yet);
        return Tx.n(R.plurals.game_n_backups_newest, all.size(), all.size(),
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                        .format(new Date(all.get(0).lastModified())));
    }

    /**
     * Refuses, with a message, while a save or pack job of this title runs; true when free.
     */
    static boolean free(MainActivity a, Game g) {
        if (busy(g.titleId)) { a.error(Tx.s(R.string.err_save_busy, g.name)); return false; }
        if (PackUi.busy(g.titleId)) { a.error(Tx.s(R.string.err_pack_busy, g.name)); return false; }
        return true;
    }

    /** Backs up the save folder into a new zip. */
    static void backup(MainActivity a, Game g) {
        if (!free(a, g)) return;
        File save = saveDir(a, g);
        String[] has = save.list();
        if (has == null || has.length == 0) {
            a.error(Tx.s(R.string.err_there_is_no_save_to_back, save.getPath()));
            return;
        }
        run(a, g, "nx-save-backup", () -> {
            File zip = backupNow(a, g, save, "");
            return Tx.s(R.string.game_saves_backed_up_as, zip.getName());
        });
    }

    /** Writes one backup of the save folder and returns its file. */
    private static File backupNow(MainActivity a, Game g, File save, String suffix) throws IOException {
        File dir = backupsDir(a, g);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot make " + dir);
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT).format(new Date());
        File out = new File(dir, stamp + suffix + ".zip");
        for (int i = 2; out.exists(); i++) out = new File(dir, stamp + suffix + "-" + i + ".zip");
        zip(save, out, null, MARK);
        return out;
    }

    /** Lists the backups; the one picked replaces the current save, after asking. */
    static void restoreList(MainActivity a, Game g) {
        List<File> all = backups(a, g);
        if (all.isEmpty()) { a.error(Tx.s(R.string.game_no_backup_yet)); return; }
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        String[] items = new String[all.size()];
        for (int i = 0; i < items.length; i++)
            items[i] = df.format(new Date(all.get(i).lastModified())) + " \u00b7 "
                    + sizeText(all.get(i).length())
                    + (all.get(i).getName().contains("-before") ? Tx.s(R.string.game_dot_made_before_a_restore) : "");
        new PadFocus.Builder(a).setTitle(Tx.s(R.string.home_restore_saves))
                .setItems(items, (d, which) -> {
                    File zip = all.get(which);
                    new PadFocus.Builder(a).setTitle(Tx.s(R.string.game_restore_this_backup))
                            .setMessage(Tx.s(R.string.game_the_save_of_replaces_the_current, items[which]))
                            .setPositiveButton(Tx.s(R.string.game_restore), (d2, w) -> restore(a, g, zip))
                            .setNeutralButton(Tx.s(R.string.game_delete_backup), (d2, w) -> {
                                if (!zip.delete()) Log.w("daltavik", "cannot delete " + zip);
                                a.gameSettingsTop();
                            })
                            .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    private static void restore(MainActivity a, Game g, File zip) {
        if (!free(a, g)) return;
        File save = saveDir(a, g);
        run(a, g, "nx-save-restore", () -> {
            replace(a, g, save, zip);
            return Tx.s(R.string.game_save_of_restored_the_save_before, g.name);
        });
    }

    /** Offers a zip or a save folder to import. */
    static void importPick(MainActivity a, Game g) {
        if (!free(a, g)) return;
        new PadFocus.Builder(a).setTitle(Tx.s(R.string.home_import_save))
                .setItems(new String[]{Tx.s(R.string.game_a_zip_file), Tx.s(R.string.game_a_save_folder)},
                        (d, which) -> {
                    pending = g;
                    if (which == 0) {
                        a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQ_IMPORT_ZIP);
                    } else {
                        a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_IMPORT_DIR);
                    }
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /** Takes the picked zip or folder of an import; false for any other request. */
    static boolean documentResult(MainActivity a, int request, Uri uri) {
        if (request != REQ_IMPORT_ZIP && request != REQ_IMPORT_DIR) return false;
        Game g = pending;
        pending = null;
        if (g == null || uri == null || !free(a, g)) return true;
        File save = saveDir(a, g);
        run(a, g, "nx-save-import", () -> {
            File tmp = new File(a.getCacheDir(), "save-import-" + System.nanoTime());
            try {
                File zip;
                if (request == REQ_IMPORT_ZIP) {
                    zip = new File(a.getCacheDir(), tmp.getName() + ".zip");
                    try (InputStream in = a.getContentResolver().openInputStream(uri)) {
                        if (in == null) throw new IOException(Tx.s(R.string.err_cannot_be_read, uri));
                        copy(in, zip);
                    }
                    if (!isZip(zip)) throw new IOException(Tx.s(R.string.err_that_file_is_not_a_zip));
                } else {
                    // A folder: read by path where it maps to one, else through the picker grant.
                    copyFolder(a, uri, tmp);
                    zip = new File(a.getCacheDir(), tmp.getName() + ".zip");
                    zip(tmp, zip, null, MARK);
                }
                try {
                    replace(a, g, save, zip);
                } finally {
                    delete(zip);
                }
            } finally {
                delete(tmp);
            }
            return Tx.s(R.string.game_save_imported_for_the_save_before, g.name);
        });
        return true;
    }

    /**
     * Backs up the current save (when it has anything), then empties the save folder and unpacks
     * the zip into it. A zip not made here whose files all sit in one top folder is unpacked from
     * inside that folder.
     */
    private static void replace(MainActivity a, Game g, File save, File zip) throws IOException {
        String[] now = save.list();
        if (now != null && now.length > 0) backupNow(a, g, save, "-before");
        File tmp = new File(save.getParentFile(), "." + save.getName() + ".restore");
        delete(tmp);
        unzip(zip, tmp, true);
        if (save.isDirectory()) clear(save);
        else if (!save.mkdirs()) throw new IOException("cannot make " + save);
        moveInto(tmp, save);
        delete(tmp);
    }

    /** A job's work: returns what to tell the user when it ends well. */
    interface Job {
        String run() throws IOException;
    }

    /** Runs a save job off the UI thread with the title marked busy, then reports and rebuilds. */
    private static void run(MainActivity a, Game g, String thread, Job job) {
        run(a, g, thread, busy, R.string.game_working_on_the_saves_of,
                R.string.err_the_save_job_did_not_finish, job);
    }

    /**
     * Runs a save or pack job off the UI thread with the title in {@code marked} while it works,
     * then tells how it ended, refreshes Home and rebuilds the game page.
     */
    static void run(MainActivity a, Game g, String thread, Set<String> marked, int working,
            int failedText, Job job) {
        marked.add(g.titleId);
        Toast.makeText(a, Tx.s(working, g.name), Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            String done = null, failed = null;
            try {
                done = job.run();
            } catch (IOException | RuntimeException e) {
                Log.w("daltavik", thread + " " + g.titleId + ": " + e);
                failed = e.getMessage() == null ? e.toString() : e.getMessage();
            } finally {
                marked.remove(g.titleId);
            }
            String ok = done, bad = failed;
            a.runOnUiThread(() -> {
                if (a.isFinishing()) return;
                if (bad != null) a.error(Tx.s(failedText, bad));
                else Toast.makeText(a, ok, Toast.LENGTH_LONG).show();
                a.refresh();
                a.gameSettingsTop();
            });
        }, thread).start();
    }

    // ── file helpers, shared with PackUi ──

    static String sizeText(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024f);
        if (bytes < 1024L * 1024 * 1024) return String.format(Locale.ROOT, "%.1f MB", bytes / 1048576f);
        return String.format(Locale.ROOT, "%.2f GB", bytes / 1073741824f);
    }

    /** Whether a file starts with a zip header. */
    static boolean isZip(File f) {
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[4];
            return in.read(b) == 4 && b[0] == 'P' && b[1] == 'K' && b[2] == 3 && b[3] == 4;
        } catch (IOException e) {
            return false;
        }
    }

    static void copy(InputStream in, File out) throws IOException {
        File parent = out.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("cannot make " + parent);
        try (OutputStream o = new FileOutputStream(out)) {
            copy(in, o);
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[1 << 16];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }

    /**
     * Zips a folder's contents into out, written to a temporary name and renamed once whole. With
     * a top name the entries sit in a folder of that name.
     */
    static void zip(File dir, File out, String top, String comment) throws IOException {
        File part = new File(out.getPath() + ".part");
        try (OutputStream os = new FileOutputStream(part)) {
            zip(dir, os, top, comment);
        } catch (IOException e) {
            delete(part);
            throw e;
        }
        if (!part.renameTo(out)) { delete(part); throw new IOException("cannot write " + out); }
    }

    /** Zips a folder's contents into a stream, which is finished but left open for its owner. */
    static void zip(File dir, OutputStream os, String top, String comment) throws IOException {
        ZipOutputStream z = new ZipOutputStream(os);
        if (comment != null) z.setComment(comment);
        addTo(z, dir, top == null ? "" : top + "/");
        z.finish();
        z.flush();
    }

    private static void addTo(ZipOutputStream z, File dir, String prefix) throws IOException {
        File[] list = dir.listFiles();
        if (list == null) return;
        Arrays.sort(list);
        if (list.length == 0 && !prefix.isEmpty()) {
            z.putNextEntry(new ZipEntry(prefix));
            z.closeEntry();
        }
        for (File f : list) {
            if (f.isDirectory()) { addTo(z, f, prefix + f.getName() + "/"); continue; }
            ZipEntry e = new ZipEntry(prefix + f.getName());
            e.setTime(f.lastModified());
            z.putNextEntry(e);
            try (InputStream in = new FileInputStream(f)) {
                copy(in, z);
            }
            z.closeEntry();
        }
    }

    /**
     * Unpacks a zip into dir. Entries that would land outside dir are refused. With unwrap, a zip
     * not made here whose entries all sit in one top folder is unpacked from inside it.
     */
    static void unzip(File zip, File dir, boolean unwrap) throws IOException {
        try (ZipFile zf = new ZipFile(zip)) {
            String strip = "";
            if (unwrap && !MARK.equals(zf.getComment())) strip = commonTop(zf);
            String root = dir.getCanonicalPath() + File.separator;
            Enumeration<? extends ZipEntry> all = zf.entries();
            while (all.hasMoreElements()) {
                ZipEntry e = all.nextElement();
                String name = e.getName().replace('\\', '/');
                if (!name.startsWith(strip)) continue;
                name = name.substring(strip.length());
                if (name.isEmpty()) continue;
                File out = new File(dir, name);
                if (!(out.getCanonicalPath() + (e.isDirectory() ? File.separator : "")).startsWith(root))
                    throw new IOException(Tx.s(R.string.err_the_zip_holds_a_path_outside, e.getName()));
                if (e.isDirectory()) {
                    if (!out.isDirectory() && !out.mkdirs()) throw new IOException("cannot make " + out);
                    continue;
                }
                try (InputStream in = zf.getInputStream(e)) {
                    copy(in, out);
                }
                if (e.getTime() > 0 && !out.setLastModified(e.getTime()))
                    Log.w("daltavik", "cannot stamp " + out);
            }
        }
    }

    /** The one top folder ("name/") every entry of a zip sits in, or "" when there is none. */
    private static String commonTop(ZipFile zf) {
        String top = null;
        Enumeration<? extends ZipEntry> all = zf.entries();
        while (all.hasMoreElements()) {
            String name = all.nextElement().getName().replace('\\', '/');
            int cut = name.indexOf('/');
            if (cut <= 0) return "";
            String first = name.substring(0, cut + 1);
            if (top == null) top = first;
            else if (!top.equals(first)) return "";
        }
        return top == null ? "" : top;
    }

    /** Copies a picked folder into dir: by path when the tree maps to one, else through its grant. */
    static void copyFolder(MainActivity a, Uri tree, File dir) throws IOException {
        String path = PathUtil.treeToPath(tree);
        if (path != null && Environment.isExternalStorageManager() && new File(path).isDirectory()) {
            copyDir(new File(path), dir);
            return;
        }
        copyDoc(a, tree, DocumentsContract.getTreeDocumentId(tree), dir);
    }

    private static void copyDoc(MainActivity a, Uri tree, String docId, File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot make " + dir);
        Uri kids = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId);
        try (android.database.Cursor c = a.getContentResolver().query(kids, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            if (c == null) throw new IOException(Tx.s(R.string.err_cannot_be_read, tree));
            while (c.moveToNext()) {
                String id = c.getString(0), name = c.getString(1), mime = c.getString(2);
                if (name == null || name.contains("/") || name.equals("..")) continue;
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    copyDoc(a, tree, id, new File(dir, name));
                } else {
                    try (InputStream in = a.getContentResolver().openInputStream(
                            DocumentsContract.buildDocumentUriUsingTree(tree, id))) {
                        if (in == null) throw new IOException(Tx.s(R.string.err_cannot_be_read, name));
                        copy(in, new File(dir, name));
                    }
                }
            }
        }
    }

    static void copyDir(File from, File to) throws IOException {
        if (!to.isDirectory() && !to.mkdirs()) throw new IOException("cannot make " + to);
        File[] list = from.listFiles();
        if (list == null) throw new IOException(Tx.s(R.string.err_cannot_be_read, from));
        for (File f : list) {
            File t = new File(to, f.getName());
            if (f.isDirectory()) copyDir(f, t);
            else try (InputStream in = new FileInputStream(f)) {
                copy(in, t);
                if (!t.setLastModified(f.lastModified())) Log.w("daltavik", "cannot stamp " + t);
            }
        }
    }

    /** Moves every entry of from into to, which must exist. */
    static void moveInto(File from, File to) throws IOException {
        File[] list = from.listFiles();
        if (list == null) return;
        for (File f : list) {
            File t = new File(to, f.getName());
            if (!f.renameTo(t)) {
                if (f.isDirectory()) copyDir(f, t);
                else try (InputStream in = new FileInputStream(f)) { copy(in, t); }
            }
        }
    }

    /** Deletes everything inside a folder, keeping the folder. */
    static void clear(File dir) throws IOException {
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            delete(f);
            if (f.exists()) throw new IOException("cannot delete " + f);
        }
    }

    /** Deletes a file or a whole folder; a missing one is fine. */
    static void delete(File f) {
        if (f == null || !f.exists() && !isLink(f)) return;
        if (f.isDirectory() && !isLink(f)) {
            File[] list = f.listFiles();
            if (list != null) for (File c : list) delete(c);
        }
        if (!f.delete()) Log.w("daltavik", "cannot delete " + f);
    }

    private static boolean isLink(File f) {
        return java.nio.file.Files.isSymbolicLink(f.toPath());
    }
}
