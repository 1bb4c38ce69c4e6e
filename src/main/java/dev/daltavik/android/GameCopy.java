package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies a game into the app's storage, for use without all-files access: a dump folder picked as
 * a tree, or a single game file that can only be streamed. The copy goes to copies/&lt;name&gt;
 * ({@link CopyPlan#target}), shows its progress and can be cancelled (the partial copy is
 * removed); a finished copy is handed to {@link MainActivity#copied}.
 */
final class GameCopy {

    /** Request code of the tree pick; distinct from every other request code. */
    private static final int REQ_TREE = 4111;

    /** Set while a copy runs; a second one is refused. */
    private static volatile boolean running;

    private GameCopy() {}

    /** Whether a copy is running now (its partial folder is not a leftover). */
    static boolean running() {
        return running;
    }

    /** Opens the system folder picker for the dump folder to copy. */
    static void pickTree(MainActivity home) {
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        pick.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                Uri.parse("content://com.android.externalstorage.documents/document/primary%3A"));
        home.startActivityForResult(pick, REQ_TREE);
    }

    /** Takes the tree pick and copies that folder; false for any other request. */
    static boolean activityResult(MainActivity home, int request, Intent data) {
        if (request != REQ_TREE) return false;
        Uri tree = data.getData();
        if (tree == null) return true;
        String rootId = DocumentsContract.getTreeDocumentId(tree);
        copy(home, tree, DocumentsContract.buildDocumentUriUsingTree(tree, rootId), true);
        return true;
    }

    /** Copies one picked game file into the app. */
    static void copyNup(MainActivity home, Uri document) {
        copy(home, null, document, false);
    }

    /**
     * Deletes a copy made here; anything that is not below copies/ is left alone. True when it is
     * gone afterwards.
     */
    static boolean deleteCopy(Context c, File copy) {
        if (!CopyPlan.isCopy(AppStorage.root(c), copy.getPath())) return false;
        deleteTree(copy);
        return !copy.exists();
    }

    static boolean deleteTree(File f) {
        // A link is removed itself, never followed.
        if (f.isDirectory() && !java.nio.file.Files.isSymbolicLink(f.toPath())) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) deleteTree(k);
        }
        return f.delete() || !f.exists();
    }

    /** One document to copy: its URI, its path below the copy, its size. */
    private static final class Part {
        final Uri uri;
        final String rel;
        final long size;

        Part(Uri uri, String rel, long size) {
            this.uri = uri;
            this.rel = rel;
            this.size = size;
        }
    }

    private static void copy(MainActivity home, Uri tree, Uri top, boolean folder) {
        if (running) {
            home.error(Tx.s(R.string.err_copy_already_running));
            return;
        }
        running = true;
        final boolean[] cancel = {false};
        AlertDialog progress = new PadFocus.Builder(home)
                .setTitle(Tx.s(R.string.home_copying_into_the_app))
                .setMessage(Tx.s(R.string.home_looking_at_what_to_copy))
                .setCancelable(false)
                .setNegativeButton(Tx.s(R.string.common_cancel), (d, w) -> cancel[0] = true)
                .show();
        Context app = home.getApplicationContext();
        new Thread(() -> {
            File out = null;
            String error = null;
            try {
                ContentResolver cr = app.getContentResolver();
                String name = name(cr, top);
                List<Part> parts = new ArrayList<>();
                if (folder) {
                    list(cr, tree, DocumentsContract.getDocumentId(top), "", parts);
                } else {
                    parts.add(new Part(top, "", size(cr, top)));
                }
                if (parts.isEmpty()) throw new IOException(Tx.s(R.string.err_no_game_in_folder, name));
                long total = 0;
                for (Part p : parts) total += Math.max(0, p.size);
                File root = AppStorage.root(app);
                if (!CopyPlan.fits(root, total)) {
                    throw new IOException(Tx.s(R.string.err_not_enough_space,
                            StorageScan.bytes(total), StorageScan.bytes(root.getUsableSpace())));
                }
                out = CopyPlan.target(root, name);
                long done = 0, shown = 0;
                byte[] buf = new byte[1 << 20];
                for (Part p : parts) {
                    File dest = p.rel.isEmpty() ? out : new File(out, p.rel);
                    File parent = dest.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException(Tx.s(R.string.err_cannot_be_written, parent));
                    }
                    try (InputStream in = cr.openInputStream(p.uri);
                         OutputStream o = new FileOutputStream(dest)) {
                        if (in == null) throw new IOException(Tx.s(R.string.err_cannot_be_read, p.uri));
                        for (int n; (n = in.read(buf)) > 0; ) {
                            if (cancel[0]) throw new IOException(Tx.s(R.string.home_copy_cancelled));
                            o.write(buf, 0, n);
                            done += n;
                            if (done - shown >= (32 << 20)) {
                                shown = done;
                                final String line = Tx.s(R.string.home_copied_of,
                                        StorageScan.bytes(done), StorageScan.bytes(total));
                                home.runOnUiThread(() -> progress.setMessage(line));
                            }
                        }
                    }
                }
                // A folder with no game in it is not kept: the message names the picked folder.
                if (folder && Pack.npdmOf(out) == null && PackFind.gamesIn(out).isEmpty())
                    throw new IOException(Tx.s(R.string.err_no_game_in_folder, name));
            } catch (IOException | RuntimeException e) {
                error = e.getMessage() == null ? e.toString() : e.getMessage();
                Log.w("daltavik", "Copy into the app failed: " + e);
                if (out != null) deleteTree(out);
            } finally {
                running = false;
            }
            final File copied = out;
            final String failure = error;
            final boolean cancelled = cancel[0];
            home.runOnUiThread(() -> {
                progress.dismiss();
                if (home.isFinishing() || home.isDestroyed()) return;
                if (failure == null) home.copied(copied);
                else if (!cancelled) home.error(Tx.s(R.string.err_copy_failed, failure));
            });
        }, "nx-copy").start();
    }

    /** Adds every file below the tree document {@code id} to {@code parts}, paths under {@code rel}. */
    private static void list(ContentResolver cr, Uri tree, String id, String rel, List<Part> parts)
            throws IOException {
        Uri kids = DocumentsContract.buildChildDocumentsUriUsingTree(tree, id);
        try (Cursor c = cr.query(kids, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE}, null, null, null)) {
            if (c == null) throw new IOException(Tx.s(R.string.err_cannot_be_read, kids));
            while (c.moveToNext()) {
                String kid = c.getString(0);
                String name = c.getString(1).replace('/', '_');
                String path = rel.isEmpty() ? name : rel + "/" + name;
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2))) {
                    list(cr, tree, kid, path, parts);
                } else {
                    parts.add(new Part(DocumentsContract.buildDocumentUriUsingTree(tree, kid), path,
                            c.isNull(3) ? -1 : c.getLong(3)));
                }
            }
        }
    }

    private static String name(ContentResolver cr, Uri doc) {
        try (Cursor c = cr.query(doc, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
        } catch (RuntimeException e) {
            // the name comes from the URI below
        }
        String last = doc.getLastPathSegment();
        if (last == null) return "game";
        last = last.substring(last.lastIndexOf(':') + 1);
        return last.substring(last.lastIndexOf('/') + 1);
    }

    private static long size(ContentResolver cr, Uri doc) {
        try (Cursor c = cr.query(doc, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getLong(0);
        } catch (RuntimeException e) {
            // unknown size
        }
        return -1;
    }
}
