package dev.daltavik.android;

import android.content.Context;

import java.io.File;

/**
 * The app's own storage on the device: the app-specific folder on shared storage (reachable
 * without all-files access), or the internal files folder when that is not mounted. Packs the
 * app prepares, copies of games and saves it keeps live here.
 */
final class AppStorage {

    private AppStorage() {}

    /** The root of the app's own storage, created if needed. */
    static File root(Context c) {
        File ext = c.getExternalFilesDir(null);
        File root = ext != null ? ext : c.getFilesDir();
        root.mkdirs();
        return root;
    }

    /** The app's own pack folder of a title: packs/&lt;title id&gt; under {@link #root}. */
    static File pack(Context c, String titleId) {
        return new File(packs(c), titleId.toUpperCase(java.util.Locale.ROOT));
    }

    /** The folder that holds the app's own packs. */
    static File packs(Context c) {
        return new File(root(c), "packs");
    }

    /** The folder that holds games copied into the app ({@link GameCopy}). */
    static File copies(Context c) {
        return new File(root(c), "copies");
    }

    /** The folder that holds the saves the app keeps itself, one folder per title. */
    static File saves(Context c) {
        return new File(root(c), "saves");
    }
}
