package dev.daltavik.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Notices a game that ended without being asked to. GameActivity records the running game
 * ({@link #started}); a stop the user asked for marks it ({@link #stopped}). Back on Home, a
 * record that is neither running nor marked means the game (and with it the app's process)
 * ended by itself: Home says so and offers its log to share.
 */
final class ExitWatch {

    private ExitWatch() {}

    private static final String FILE = "exit_watch";
    private static final Handler ui = new Handler(Looper.getMainLooper());
    /** The application context of the running game, for {@link #stopped()}. */
    private static Context app;
    /** Whether a GameActivity of this process is running its game now. */
    private static volatile boolean running;
    private static Runnable pending;

    /** Records a game that has just been started, with its log. */
    static void started(Context ctx, String titleId, String name, File log) {
        app = ctx.getApplicationContext();
        running = true;
        prefs(app).edit()
                .putString("title", titleId)
                .putString("name", name)
                .putString("log", log.getPath())
                .putInt("pid", android.os.Process.myPid())
                .putBoolean("asked", false)
                .commit();
    }

    /** The running game's activity has gone; the record stays until Home reads it. */
    static void ended() {
        running = false;
    }

    /**
     * The exit was asked for by the user. Written at once (commit), since the process is killed
     * right after.
     */
    static void stopped() {
        running = false;
        if (app != null) prefs(app).edit().putBoolean("asked", true).commit();
    }

    /** Home is shown: checks the record once Home is up. */
    static void resume(MainActivity home) {
        pause();
        pending = () -> {
            pending = null;
            check(home);
        };
        ui.postDelayed(pending, 300);
    }

    /** Home is left: a check not yet made waits for the next resume. */
    static void pause() {
        if (pending != null) ui.removeCallbacks(pending);
        pending = null;
    }

    private static void check(MainActivity home) {
        if (home.isFinishing() || home.isDestroyed()) return;
        final SharedPreferences p = prefs(home);
        final String title = p.getString("title", null);
        if (title == null) return;
        // The game of this process still runs: nothing to say yet.
        if (running && p.getInt("pid", -1) == android.os.Process.myPid()) return;
        final boolean asked = p.getBoolean("asked", false);
        final String name = p.getString("name", title);
        final File log = new File(p.getString("log", ""));
        p.edit().clear().apply();
        if (asked) return;
        final String nm = name == null || name.isEmpty() ? title : name;
        final PadFocus.Builder b = new PadFocus.Builder(home);
        b.setTitle(Tx.s(R.string.home_game_ended_title, nm))
                .setMessage(Tx.s(R.string.home_game_ended_message))
                .setNegativeButton(Tx.s(R.string.home_not_now), null);
        if (log.isFile()) {
            final File digest = new File(log.getParentFile(),
                    log.getName().replaceFirst("\\.log$", "") + LogProvider.DIGEST);
            b.setPositiveButton(Tx.s(R.string.common_share_log),
                    (d, w) -> home.shareLog(log, digest.isFile() ? digest : null));
        }
        b.show();
    }

    private static SharedPreferences prefs(Context ctx) {
        return Prefs.open(ctx, FILE);
    }
}
