package dev.daltavik.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;
import java.util.Map;

/**
 * Drives the Bifrost app's stick LEDs from the game's companion state when
 * Bifrost is installed, and quietly does nothing otherwise.
 *
 * All Bifrost traffic runs on a worker looper. Any failure disables this
 * bridge for the session and leaves the game untouched.
 */
final class BifrostBridge {
    private static final String TAG = "OotBifrost";
    private static final String OOT_TITLE_ID = "0400486024DEC000";
    private final Context context;
    private final BifrostLooks.Feed feed;
    /**
     * Reused buffer for the native read, touched only by the worker loop.
     */
    private final long[] words = new long[8];
    private final CompanionState companion = new CompanionState();
    private final BifrostLooks.State state = new BifrostLooks.State();
    /**
     * Last mute reason logged; read and written only on the worker.
     */
    private String said = "";
    private HandlerThread thread;
    private volatile Handler worker;
    private volatile boolean dead;
    private volatile boolean running;
    /**
     * Bumped by start, stop and close. A queued task carrying an older value returns without
     * acting or rescheduling, so only the newest loop runs.
     */
    private volatile int generation;

    private BifrostBridge(Context context, boolean classic) {
        this.context = context;
        feed = new BifrostLooks.Feed(classic);
    }

    /**
     * The bridge, when the running game is the one that feeds it and the
     * setting is not off; null otherwise.
     */
    static BifrostBridge create(Activity activity, String titleId) {
        if (!OOT_TITLE_ID.equals(titleId)) {
            return null;
        }
        // 0 = off, 2 = classic looks.
        int mode = Native.bifrostMode();
        if (mode == 0) {
            return null;
        }
        return new BifrostBridge(activity.getApplicationContext(), mode == 2);
    }

    void start() {
        if (running || dead) {
            return;
        }
        try {
            if (worker == null) {
                // Throws NameNotFoundException when Bifrost is absent. This is checked only when
                // the worker is created, so a restart after stop() reuses the thread without
                // checking again.
                context.getPackageManager().getPackageInfo(BifrostLooks.PACKAGE, 0);
                thread = new HandlerThread("oot-bifrost", Process.THREAD_PRIORITY_BACKGROUND);
                thread.start();
                worker = new Handler(thread.getLooper());
                Log.i(TAG, "Bifrost installed: stick LEDs active"
                        + (feed.classic() ? " (classic)" : ""));
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            // Not installed — the feature is simply unavailable.
            return;
        } catch (Throwable t) {
            fail(t);
            return;
        }
        running = true;
        final int token = ++generation;
        final Handler loop = worker;
        loop.post(new Runnable() {
            @Override
            public void run() {
                // dead is checked too, so a failure raised elsewhere ends this loop on its next
                // turn.
                if (token != generation || dead) {
                    return;
                }
                try {
                    // A failed native read is passed to the feed as no state.
                    boolean held = Native.companionState(words)
                            && companion.set(words)
                            && BifrostLooks.fromState(companion, state);
                    long now = SystemClock.elapsedRealtime();
                    List<BifrostLooks.Command> commands;
                    String note;
                    // The feed is also touched by result callbacks and by close() on the caller's
                    // thread, so every access holds its lock.
                    synchronized (feed) {
                        commands = feed.poll(now, held ? state : null);
                        note = feed.muteReason(now);
                    }
                    send(commands);
                    // Log a mute reason once, and again only when it changes,
                    // so the 8 Hz loop does not flood the log.
                    if (!note.equals(said)) {
                        said = note;
                        if (!note.isEmpty()) {
                            Log.i(TAG, note + "; retrying later");
                        }
                    }
                } catch (Throwable t) {
                    fail(t);  // never wedge the bridge with an infinite reschedule
                    return;
                }
                if (token == generation) {
                    // 125 ms gives the 8 Hz loop. The check drops the reschedule once a newer
                    // start, stop or close has bumped the generation.
                    loop.postDelayed(this, BifrostLooks.Feed.POLL_MS);
                }
            }
        });
    }

    void stop() {
        if (!running) {
            return;
        }
        running = false;
        // Send the off state on the worker so it is ordered after any
        // in-flight commands.
        final int gen = ++generation;
        final Handler loop = worker;
        if (loop != null) {
            loop.post(() -> {
                if (gen != generation) {
                    return;  // superseded by a later start()
                }
                try {
                    send(stopped());
                } catch (Throwable t) {
                    fail(t);
                }
            });
        }
    }

    /** The feed's commands for turning the LEDs off. */
    private List<BifrostLooks.Command> stopped() {
        synchronized (feed) {
            return feed.stop(SystemClock.elapsedRealtime());
        }
    }

    void close() {
        // Bumping the generation also cancels a pending stop task.
        running = false;
        generation++;
        HandlerThread t = thread;
        thread = null;
        Handler h = worker;
        worker = null;
        if (t != null) {
            if (h != null) {
                // Pending loop and stop tasks are dropped before the looper quits.
                h.removeCallbacksAndMessages(null);
            }
            t.quitSafely();
            try {
                // Waits at most 200 ms for the worker to finish.
                t.join(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            try {
                // Runs on the caller's thread after the worker is gone. With worker already null,
                // commands that want a result go as plain broadcasts and no result reaches the
                // feed.
                send(stopped());
            } catch (Throwable e) {
                fail(e);
            }
        }
    }

    private void fail(Throwable t) {
        // Only the first failure is logged; later ones just keep the bridge disabled.
        if (!dead) {
            Log.w(TAG, "Bifrost bridge disabled for this session", t);
        }
        dead = true;
        running = false;
    }

    private void send(List<BifrostLooks.Command> commands) {
        for (BifrostLooks.Command command : commands) {
            // Explicit component, so only Bifrost's receiver gets the intent.
            Intent intent = new Intent(command.action)
                    .setClassName(BifrostLooks.PACKAGE, BifrostLooks.RECEIVER);
            for (Map.Entry<String, Object> entry : command.extras.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Integer) {
                    intent.putExtra(entry.getKey(), ((Integer) value).intValue());
                } else if (value instanceof Long) {
                    intent.putExtra(entry.getKey(), ((Long) value).longValue());
                } else if (value instanceof Float) {
                    intent.putExtra(entry.getKey(), ((Float) value).floatValue());
                } else if (value instanceof Boolean) {
                    intent.putExtra(entry.getKey(), ((Boolean) value).booleanValue());
                } else {
                    // Any other type, null included, is sent as its String.valueOf text, so null
                    // arrives as "null".
                    intent.putExtra(entry.getKey(), String.valueOf(value));
                }
            }
            // Commands that want a result go as ordered broadcasts; the result
            // code is fed back to the feed on the worker.
            Handler callback = worker;
            if (command.wantsResult && callback != null) {
                // RESULT_UNHANDLED is the initial result code, so the feed sees it when Bifrost sets no
                // result.
                context.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent result) {
                        try {
                            synchronized (feed) {
                                feed.result(SystemClock.elapsedRealtime(), getResultCode());
                            }
                        } catch (Throwable ignored) {
                            // Arrives on the worker thread: an escape here
                            // would kill the loop silently.
                        }
                    }
                }, callback, BifrostLooks.RESULT_UNHANDLED, null, null);
            } else {
                context.sendBroadcast(intent);
            }
        }
    }
}
