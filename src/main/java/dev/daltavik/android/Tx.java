package dev.daltavik.android;

import android.content.res.Resources;

/**
 * User-visible text from the app's resources, read through the Application ({@link NxApp#app}),
 * so a static call works anywhere once the app has started.
 */
final class Tx {

    private Tx() {}

    private static Resources res() {
        return NxApp.app.getResources();
    }

    /** The string {@code id}, formatted with {@code args} when there are any. */
    static String s(int id, Object... args) {
        return args.length == 0 ? res().getString(id) : res().getString(id, args);
    }

    /** The string array {@code id}. */
    static String[] arr(int id) {
        return res().getStringArray(id);
    }

    /** The plural form of {@code id} for {@code count}, formatted with {@code args} when given. */
    static String n(int id, int count, Object... args) {
        return args.length == 0 ? res().getQuantityString(id, count)
                : res().getQuantityString(id, count, args);
    }
}
