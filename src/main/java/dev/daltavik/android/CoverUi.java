/*
 * Delegates cover actions to Covers: start opens the image picker with an empty follow-up, and
 * reset deletes the cover, then refreshes.
 */
package dev.daltavik.android;

/**
 * Entry points for the cover flow.
 */
final class CoverUi {

    private CoverUi() { }

    static void start(MainActivity activity, Game game) {
        Covers.pick(activity, game, () -> { });
    }

    static void reset(MainActivity activity, Game game) {
        Covers.delete(activity, game);
        // Runs after the delete, so the redraw no longer finds the cover file.
        activity.refresh();
    }

    static boolean has(MainActivity activity, Game game) {
        return Covers.has(activity, game);
    }
}
