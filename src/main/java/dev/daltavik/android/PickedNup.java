package dev.daltavik.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * A game file picked through the document picker and used in place, without all-files access:
 * the app keeps a persistable read grant for the document and an open descriptor of it, and
 * gives the game a path inside its own storage, picked/&lt;key&gt;/&lt;file name&gt;, that is a
 * link to that descriptor (/proc/self/fd/N), or to the file the document maps to when only that
 * can be read. The path stays the same across restarts; the
 * descriptor and the link are made again from the stored grant when the path is next checked
 * ({@link #problem}). The paths and their documents are kept in the "picked" preferences.
 */
final class PickedNup {

    /** Open descriptors of the picked files, by path. */
    private static final Map<String, ParcelFileDescriptor> open = new HashMap<>();

    private PickedNup() {}

    /** The picked document can only be streamed (a pipe, not a file that can be read in place). */
    static final class Streamed extends IOException {
        Streamed(String message) {
            super(message);
        }
    }

    /** The document picker for any file, with a read grant that can be kept. */
    static Intent pickIntent() {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    }

    private static SharedPreferences prefs(Context c) {
        return Prefs.open(c, "picked");
    }

    /**
     * Makes a picked document usable by path: keeps its grant, opens it and links its path.
     * Throws {@link Streamed} when the document is not a file that can be read in place, and
     * IOException when it cannot be opened.
     */
    static synchronized File picked(Context c, Uri document) throws IOException {
        ContentResolver cr = c.getContentResolver();
        try {
            cr.takePersistableUriPermission(document, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException e) {
            // The provider gives no lasting grant: the file is usable while the app runs.
            Log.w("daltavik", "Picked file: no lasting grant for " + document + ": " + e.getMessage());
        }
        String name = displayName(cr, document);
        File path = new File(new File(AppStorage.root(c), "picked"),
                Integer.toHexString(document.toString().hashCode()) + "/" + name);
        link(c, path, document);
        prefs(c).edit().putString(path.getPath(), document.toString()).commit();
        return path;
    }

    /** Whether the game path is a picked file used through its grant. */
    static boolean is(Context c, String gameDir) {
        return gameDir != null && prefs(c).contains(gameDir);
    }

    /**
     * Why the picked file at {@code path} cannot be used now (its grant is gone, it was deleted),
     * or null when it can; makes its descriptor and link again when they are not there.
     */
    static synchronized String problem(Context c, File path) {
        String doc = prefs(c).getString(path.getPath(), null);
        if (doc == null) return Tx.s(R.string.err_picked_file_not_known, path.getName());
        ParcelFileDescriptor pfd = open.get(path.getPath());
        if (pfd != null && pfd.getFileDescriptor().valid() && path.exists()) return null;
        try {
            link(c, path, Uri.parse(doc));
            return null;
        } catch (SecurityException e) {
            return Tx.s(R.string.err_picked_file_grant_gone, path.getName());
        } catch (IOException e) {
            return Tx.s(R.string.err_picked_file_cannot_open, path.getName(), e.getMessage());
        }
    }

    /** The paths of all picked files kept now. */
    static synchronized java.util.Set<String> paths(Context c) {
        return new java.util.HashSet<>(prefs(c).getAll().keySet());
    }

    /** Drops a picked file: closes it, removes its link and gives its grant back. */
    static synchronized void forget(Context c, File path) {
        String doc = prefs(c).getString(path.getPath(), null);
        if (doc == null) return;
        close(path.getPath());
        try {
            Files.deleteIfExists(path.toPath());
        } catch (IOException ignored) {
            // left for Settings › Storage
        }
        File dir = path.getParentFile();
        if (dir != null) dir.delete();
        prefs(c).edit().remove(path.getPath()).commit();
        try {
            c.getContentResolver().releasePersistableUriPermission(Uri.parse(doc),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException e) {
            // no lasting grant was held
        }
    }

    /**
     * Opens the document and points {@code path} at it: at its open descriptor
     * (/proc/self/fd/N), or, where that cannot be read through, at the file the document maps to
     * on shared storage when that can be read. The descriptor stays open while the app runs.
     */
    private static void link(Context c, File path, Uri document) throws IOException {
        ParcelFileDescriptor pfd;
        try {
            pfd = c.getContentResolver().openFileDescriptor(document, "r");
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new IOException(e.getMessage(), e);
        }
        if (pfd == null) throw new IOException(Tx.s(R.string.err_no_app_can_open, document));
        long size = pfd.getStatSize();
        // A pipe or socket has no size: it can only be streamed.
        if (size < 0) {
            pfd.close();
            throw new Streamed(Tx.s(R.string.err_picked_file_streamed, path.getName()));
        }
        File dir = path.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            pfd.close();
            throw new IOException(Tx.s(R.string.err_cannot_be_read, dir.getPath()));
        }
        close(path.getPath());
        String byFd;
        try {
            byFd = "/proc/self/fd/" + pfd.getFd();
        } catch (RuntimeException e) {
            byFd = null; // a descriptor without a number here
        }
        for (String target : new String[]{byFd, PathUtil.documentToPath(document)}) {
            if (target == null) continue;
            Files.deleteIfExists(path.toPath());
            try {
                Files.createSymbolicLink(path.toPath(), Paths.get(target));
            } catch (IOException | UnsupportedOperationException e) {
                continue;
            }
            if (readable(path, size)) {
                open.put(path.getPath(), pfd);
                return;
            }
        }
        Files.deleteIfExists(path.toPath());
        pfd.close();
        throw new IOException(Tx.s(R.string.err_picked_file_not_in_place, path.getName()));
    }

    /** Whether the file can be opened and has the document's size. */
    private static boolean readable(File f, long size) {
        try (FileInputStream in = new FileInputStream(f)) {
            return f.length() == size;
        } catch (IOException e) {
            return false;
        }
    }

    private static void close(String path) {
        ParcelFileDescriptor old = open.remove(path);
        if (old == null) return;
        try {
            old.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    /** The document's file name; from its id when the provider does not say. */
    private static String displayName(ContentResolver cr, Uri document) {
        try (Cursor q = cr.query(document, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (q != null && q.moveToFirst() && !q.isNull(0)) return clean(q.getString(0));
        } catch (RuntimeException e) {
            // falls back to the id
        }
        String id;
        try {
            id = DocumentsContract.getDocumentId(document);
        } catch (RuntimeException e) {
            id = document.getLastPathSegment();
        }
        if (id == null) return "game";
        id = id.substring(id.lastIndexOf('/') + 1);
        return clean(id.substring(id.lastIndexOf(':') + 1));
    }

    private static String clean(String name) {
        String n = name.replace('/', '_').trim();
        return n.isEmpty() || n.equals(".") || n.equals("..") ? "game" : n;
    }
}
