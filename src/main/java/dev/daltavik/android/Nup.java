package dev.daltavik.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Single-file games. A .nup is a zip that holds the files of a dump folder (see {@link Pack}):
 * {@code base/exefs/main.npdm}, {@code base/romfs/...} and so on. An .nsp is recognised so that
 * it can be refused plainly ({@link Nsp}). The host opens a .nup by its lower-case extension, so
 * any other case has to be renamed first.
 */
final class Nup {

    private Nup() {}

    /** The extensions of single-file games, lower case. */
    private static final String[] EXTS = {".nup", ".nsp"};

    /** The game-file extension of a path in lower case (".nup", ".nsp"), any case; else null. */
    static String extOf(String path) {
        if (path == null) return null;
        String low = path.toLowerCase(Locale.ROOT);
        for (String e : EXTS) if (low.endsWith(e) && low.length() > e.length()) return e;
        return null;
    }

    /** Whether the path is a .nup game file (lower-case extension, not a folder). */
    static boolean isNup(File f) {
        return f != null && f.getName().endsWith(".nup") && f.getName().length() > 4 && !f.isDirectory();
    }

    /** Whether the path is a .nup whose extension is not in lower case (such as .NUP). */
    static boolean wrongCase(File f) {
        return f != null && !f.isDirectory() && ".nup".equals(extOf(f.getName()))
                && !f.getName().endsWith(".nup");
    }

    /**
     * Whether a picked game file can be opened for reading, which a file reached through a
     * picker grant allows even where {@link File#canRead} says no.
     */
    static boolean picked(File f) {
        if (f == null || extOf(f.getPath()) == null || f.isDirectory()) return false;
        try (InputStream in = new FileInputStream(f)) {
            return in.read() >= 0;
        } catch (IOException | SecurityException e) {
            return false;
        }
    }
}
