/*
 * Drives the ocarina companion UI for a single title, feeding one shared model to up to two views.
 * One view sits in a Presentation on a secondary display; the other is a drawer inserted into the
 * game's root layout. A self-reposting pollTask on the ui handler asks the native side for detail
 * every POLL_MS, updates the model and invalidates whichever views exist. It runs only while not
 * closed, resumed, and something is visible. Activity lifecycle calls flip started/resumed,
 * display-listener callbacks rebuild the presentation, and every state change goes through
 * schedulePoll to restart or stop the loop.
 */
package dev.daltavik.android;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * OoT-only controller for the ocarina companion. The factory returns null
 * for any other title.
 *
 * Two output paths:
 *  - secondary display: an OotCompanionPresentation, tracked through the
 *    DisplayListener callbacks.
 *  - drawer: an OotCompanionView added to the game's root layout, toggled
 *    by the user.
 *
 * One shared OotCompanionModel and one poll loop serve both views.
 */
final class OotCompanionController implements DisplayManager.DisplayListener {

    /**
     * The only title id for which create() returns a controller.
     */
    private static final String OOT_TITLE_ID = "0400486024DEC000";
    /**
     * Delay between refreshes. Because the task reposts after its own work, the period is 50 ms
     * plus the time refreshNow takes.
     */
    private static final long POLL_MS = 50L;

    private final GameActivity activity;
    private final FrameLayout rootView;
    private final Handler ui;
    private final DisplayManager dm;

    private final OotCompanionModel model = new OotCompanionModel();

    // Single poll loop serves both views.
    private final int[] ints = new int[OotCompanionModel.DETAIL_INTS];
    /**
     * Both arrays are reused on every poll: passed to companionDetail, then to model.update, so a
     * tick allocates no arrays.
     */
    private final float[] flts = new float[OotCompanionModel.DETAIL_FLOATS];

    private OotCompanionPresentation presentation;
    /**
     * Exists only together with presentation and is cleared with it in dismissPresentation.
     */
    private OotCompanionView presView;
    private OotCompanionView drawerView;

    /**
     * started follows onStart/onStop and resumed follows onResume/onPause. closed is set once by
     * close() and never cleared.
     */
    private boolean started;
    private boolean resumed;
    private boolean closed;
    private boolean drawerOpen;

    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // The loop ends by simply not reposting. schedulePoll is the only way it restarts.
            if (closed || !resumed || !anyVisible()) return;
            refreshNow();
            ui.postDelayed(this, POLL_MS);
        }
    };

    /**
     * started is still false here, so ensurePresentation builds but does not show a presentation.
     * The schedulePoll in applyDrawerVisibility posts nothing until onResume sets resumed.
     */
    private OotCompanionController(GameActivity activity, FrameLayout rootView, Handler ui) {
        this.activity = activity;
        this.rootView = rootView;
        this.ui = ui;
        dm = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        // Drawer open state is restored per title from Prefs.
        drawerOpen = Prefs.companionDrawer(activity, OOT_TITLE_ID);
        // Listener callbacks run on the ui handler, the same handler as pollTask.
        if (dm != null) dm.registerDisplayListener(this, ui);
        ensurePresentation();
        applyDrawerVisibility();
    }

    static OotCompanionController create(GameActivity activity, FrameLayout rootView, Handler ui, String titleId) {
        // Any other title id, including null, yields null, so callers must null-check.
        if (!OOT_TITLE_ID.equals(titleId)) return null;
        return new OotCompanionController(activity, rootView, ui);
    }

    // ─── view actions ──────────────────────────────────────────────────

    private OotCompanionView.Actions makeActions() {
        return new OotCompanionView.Actions() {
            @Override public void onSelectTab(int tab) {
                Native.companionSetPage(tab);
            }

            @Override public void onPlaySong(int song) {
                // The bank flag for songs and notes comes from the model's current classic-ocarina
                // state.
                Native.companionPlaySong(song, model.isClassicOcarina());
            }

            @Override public void onTapNote(int note) {
                Native.companionTapNote(note, model.isClassicOcarina());
            }

            @Override public void onAbortSeq() {
                Native.companionAbortSeq();
            }

            @Override public void onPinAdd() {
                // Pin command 0 is sent for add, 1 for remove with a slot, and 2 for clear; slot
                // -1 is passed where no slot applies. Each action refreshes at once so the pin
                // list changes without waiting for the next tick.
                Native.companionPin(0, -1, null);
                refreshNow();
            }

            @Override public void onPinClear() {
                Native.companionPin(2, -1, null);
                refreshNow();
            }

            @Override public void onPinRemove(int slot) {
                Native.companionPin(1, slot, null);
                refreshNow();
            }

            @Override public void onCloseDrawer() {
                setDrawerOpen(false);
            }
        };
    }

    // ─── display selection ─────────────────────────────────────────────

    /**
     * Picks a non-default, non-private display: display id 4 or a
     * presentation display right away, otherwise the first other candidate.
     */
    private Display pickSecondaryDisplay() {
        // For example, with displays 0, 2 and 4 (none private or presentation-flagged), 2 becomes
        // best but 4 is returned when reached. With only 0, 2 and 3, 2 is returned. The order is
        // that of getDisplays().
        if (dm == null) return null;
        Display best = null;
        for (Display d : dm.getDisplays()) {
            if (d == null) continue;
            if (d.getDisplayId() == Display.DEFAULT_DISPLAY) continue;
            if ((d.getFlags() & Display.FLAG_PRIVATE) != 0) continue;
            if (d.getDisplayId() == 4 || (d.getFlags() & Display.FLAG_PRESENTATION) != 0) {
                return d;
            }
            if (best == null) best = d;
        }
        return best;
    }

    // ─── presentation ──────────────────────────────────────────────────

    private void ensurePresentation() {
        if (closed) return;
        Display want = pickSecondaryDisplay();
        if (want == null) {
            dismissPresentation();
            return;
        }
        // The same display id keeps the existing presentation and its view. Any other id tears it
        // down and builds a fresh pair.
        if (presentation != null && presentation.getDisplay() != null
                && presentation.getDisplay().getDisplayId() == want.getDisplayId()) {
            return;
        }
        dismissPresentation();
        presView = new OotCompanionView(activity, model, false, makeActions());
        presentation = new OotCompanionPresentation(activity, want, presView);
        // Shown only while started. Otherwise onStart shows it.
        if (started) presentation.show();
    }

    private void dismissPresentation() {
        if (presentation == null) return;
        // Any failure from dismiss is ignored, so the references are always cleared afterwards.
        try { presentation.dismiss(); } catch (Throwable t) { /* already gone */ }
        presentation = null;
        presView = null;
    }

    // ─── drawer ────────────────────────────────────────────────────────

    private void applyDrawerVisibility() {
        if (drawerOpen) {
            if (drawerView == null && rootView != null) {
                drawerView = new OotCompanionView(activity, model, true, makeActions());
                int w = rootView.getWidth();
                // Falls back to the screen width before layout has measured the root. With 1080 px
                // the drawer is 432 px; with 600 px, 40% is 240, raised to the 320 px minimum.
                if (w <= 0) w = activity.getResources().getDisplayMetrics().widthPixels;
                int drawerW = Math.max(320, Math.round(w * 0.40f));
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        drawerW, ViewGroup.LayoutParams.MATCH_PARENT,
                        Gravity.START);
                // Insert below the settings panel so the panel stays on top.
                View panel = activity.panelView();
                // With the panel at index 2, the drawer goes in at 2 and pushes the panel to 3,
                // drawing beneath it. If the panel is not a child, indexOfChild gives -1 and the
                // drawer goes to 0. Without a panel it is appended on top.
                int targetIdx = panel != null ? Math.max(0, rootView.indexOfChild(panel))
                        : rootView.getChildCount();
                rootView.addView(drawerView, targetIdx, lp);
            }
            if (drawerView != null) drawerView.setVisibility(View.VISIBLE);
        } else {
            if (drawerView != null) drawerView.setVisibility(View.GONE);
        }
        // Called in both branches so opening starts the loop and closing can stop it.
        schedulePoll();
    }

    void setDrawerOpen(boolean open) {
        drawerOpen = open;
        Prefs.companionDrawer(activity, OOT_TITLE_ID, open);
        applyDrawerVisibility();
        // An immediate refresh keeps a just-opened drawer from showing stale data until the next
        // tick.
        if (open) refreshNow();
    }

    boolean isDrawerOpen() { return drawerOpen; }

    // ─── poll loop (one loop, both views) ──────────────────────────────

    private boolean anyVisible() {
        // The presentation counts only while started. An open drawer counts even when drawerView
        // could not be created because rootView is null.
        return (presentation != null && started) || drawerOpen;
    }

    private void schedulePoll() {
        // Removing first keeps at most one pending pollTask, so repeated calls never run parallel
        // loops.
        ui.removeCallbacks(pollTask);
        if (!closed && resumed && anyVisible()) ui.post(pollTask);
    }

    private void refreshNow() {
        String text = Native.companionDetail(ints, flts);
        if (text != null) {
            model.update(ints, flts, text, SystemClock.elapsedRealtime());
        } else {
            // No detail from the core: only advance the orbit.
            model.updateOrbit(SystemClock.elapsedRealtime());
        }
        if (presView != null) presView.invalidate();
        // A hidden drawer is GONE, so only an open one is redrawn.
        if (drawerView != null && drawerOpen) drawerView.invalidate();
    }

    // ─── lifecycle ─────────────────────────────────────────────────────

    void onStart() {
        started = true;
        ensurePresentation();
        if (presentation != null) presentation.show();
        schedulePoll();
    }

    void onResume() {
        resumed = true;
        schedulePoll();
    }

    void onPause() {
        resumed = false;
        ui.removeCallbacks(pollTask);
        // Any ocarina sequence in progress is aborted when the activity pauses.
        Native.companionAbortSeq();
    }

    void onStop() {
        started = false;
        // Hidden rather than dismissed, so the next onStart can show the same presentation again.
        if (presentation != null) presentation.hide();
        schedulePoll(); // stops when nothing is visible
    }

    void close() {
        // Idempotent.
        if (closed) return;
        // Setting closed first makes pollTask and ensurePresentation no-ops if they run during or
        // after teardown.
        closed = true;
        resumed = false;
        started = false;
        ui.removeCallbacks(pollTask);
        Native.companionAbortSeq();
        dismissPresentation();
        if (drawerView != null && rootView != null) {
            rootView.removeView(drawerView);
            drawerView = null;
        }
        // The listener is unregistered last, so no display callback rebuilds a presentation after
        // close.
        if (dm != null) dm.unregisterDisplayListener(this);
    }

    // ─── DisplayListener ───────────────────────────────────────────────

    @Override public void onDisplayAdded(int displayId) {
        ensurePresentation();
        schedulePoll();
    }

    @Override public void onDisplayRemoved(int displayId) {
        ensurePresentation();
        schedulePoll();
    }

    /**
     * A change only re-checks which display to use and does not reschedule the poll.
     */
    @Override public void onDisplayChanged(int displayId) { ensurePresentation(); }
}
