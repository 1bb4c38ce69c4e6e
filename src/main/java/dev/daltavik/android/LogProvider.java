package dev.daltavik.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Read-only content access to the log files in {@link #dir(Context)}.
 * Only names ending in ".log" or {@link #DIGEST} are served; anything else
 * is FileNotFound.
 */
public final class LogProvider extends ContentProvider {

    /**
     * Must match the authority the provider is registered under, or URIs from uri() will not
     * resolve.
     */
    static final String AUTHORITY = "io.github.example.oot.logs";
    static final String DIGEST = ".digest.txt";

    /** The "logs" directory under the app's external files dir, created if needed. */
    static File dir(Context ctx) {
        File d = new File(ctx.getExternalFilesDir(null), "logs");
        // The mkdirs result is ignored because it is false when the directory already exists.
        d.mkdirs();
        return d;
    }

    /** Newest .log file whose name starts with {@code stem + "-"} (any
     *  .log file when stem is null), or null. */
    static File newest(Context ctx, String stem) {
        File[] all = dir(ctx).listFiles(
                (d, n) -> n.endsWith(".log")
                        && (stem == null || n.startsWith(stem + "-")));
        // listFiles returns null on an I/O error or when the path is not a directory; both are
        // treated like an empty directory.
        if (all == null || all.length == 0) return null;
        // The list is non-empty here, so get() cannot fail.
        return Arrays.stream(all)
                .max(Comparator.comparingLong(File::lastModified)).get();
    }

    /** Newest log of any origin. */
    static File newest(Context ctx) { return newest(ctx, null); }

    /** Content URI for a stored log file. */
    static Uri uri(File f) {
        // Encoding keeps the name a single path segment; file() receives it decoded through
        // getLastPathSegment.
        return Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(f.getName()));
    }

    /** Map a URI back to a real file — only ever names under dir(), so a
     *  crafted uri can't escape the log directory. */
    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // The last segment arrives decoded, so an encoded "%2F" shows up here as "/"; rejecting it
        // keeps every resolved file directly inside dir().
        if (name == null || name.contains("/")
                || !(name.endsWith(".log") || name.endsWith(DIGEST))) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        File f = new File(dir(getContext()), name);
        if (!f.isFile()) throw new FileNotFoundException(f.getPath());
        return f;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", including "rw" and "w", is refused before the file is
        // looked up.
        if (!"r".equals(mode)) throw new SecurityException("logs are read-only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) {
        File f;
        // An unknown or refused name yields no cursor instead of an exception.
        try { f = file(uri); } catch (FileNotFoundException e) { return null; }
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE});
        c.addRow(new Object[]{f.getName(), f.length()});
        return c;
    }

    @Override public String getType(Uri uri) { return "text/plain"; }
    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri u, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
}
