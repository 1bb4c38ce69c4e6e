/*
 * Deletes one game entry in two background passes. ask checks that nothing is busy, scans the
 * game's data on a worker thread behind a non-cancelable dialog, then builds a confirmation
 * listing each item with its size on the UI thread. On confirmation, run checks again, removes the
 * list entries at once under the Game.class lock, then deletes the scanned items and possibly the
 * app-storage copy on a second thread. It ends with a dialog that shows the bytes freed or the
 * problems met.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Deleting a game: shows what will be removed and how much space it frees, then removes the
 * list entry and deletes the data in the background.
 */
final class GameDelete {

    private GameDelete() {}

    static void ask(MainActivity home, Game g) {
        List<Game> games = Game.load(home);
        String busy = StorageUi.busy(home, games);
        // The Ondevice check runs only when StorageUi.busy found nothing, so the storage message
        // wins if both apply.
        if(busy==null && Ondevice.shows(g)) busy=Tx.s(R.string.game_delete_prepare_running, g.name);
        if (busy != null) {
            home.error(busy);
            return;
        }
        // Scanning the game data runs in the background behind this dialog.
        AlertDialog scanning = new PadFocus.Builder(home)
                .setMessage(Tx.s(R.string.game_looking_at_the_app_s))
                .setCancelable(false).show();
        // The worker thread uses the application context; the activity is reached only through
        // runOnUiThread.
        Context app = home.getApplicationContext();
        new Thread(() -> {
            StorageScan.Roots roots = StorageUi.roots(app, games);
            List<StorageScan.Item> items = StorageScan.distinct(StorageScan.gameData(roots,
                    new StorageScan.Listed(g.titleId, g.gameDir, g.packDir), StorageUi.listed(games)));

            // A copy in the app storage is deleted too, unless a save root lies inside it.
            File gameDir = new File(g.gameDir);
            boolean copy = CopyPlan.isCopy(AppStorage.root(app), g.gameDir);
            boolean tied = false;
            if (copy) {
                for (File root : roots.saves) {
                    String s = root.getPath(), p = gameDir.getPath();
                    // The "/" suffix keeps a sibling folder from matching: with the copy at
                    // /a/game, a save root /a/game/saves ties it, but /a/game2 does not.
                    if (s.equals(p) || s.startsWith(p + "/")) {
                        tied = true;
                    }
                }
            }
            // These two flags are exclusive, and both are false when the folder is not an
            // app-storage copy.
            boolean clearCopy = copy && !tied;   // the copy is deleted
            boolean keepCopy = copy && tied;  // the copy is kept

            home.runOnUiThread(() -> {
                scanning.dismiss();
                // If the activity went away during the scan, the dialog is dismissed and no
                // confirmation is shown.
                if (home.isFinishing() || home.isDestroyed()) return;

                StringBuilder msg = new StringBuilder();
                // The kept-copy and not-touched notes are appended after either branch.
                if (items.isEmpty() && !clearCopy) {
                    // Nothing found on disk: only the list entry is removed.
                    msg.append(Tx.s(R.string.game_delete_list_only));
                } else {
                    msg.append(Tx.s(R.string.game_delete_what)).append("\n");
                    for (StorageScan.Item it : items) {
                        msg.append("· ").append(it.label).append(" (")
                                .append(StorageScan.bytes(it.bytes)).append(")\n");
                    }
                    if (clearCopy) msg.append("· ").append(Tx.s(R.string.game_delete_copy_line, g.gameDir)).append("\n");
                    // The total counts only the scanned items, not the size of the copy being
                    // cleared.
                    msg.append("\n").append(Tx.s(R.string.game_in_all_cannot_be_undone,
                            StorageScan.bytes(StorageScan.total(items))));
                }
                if (keepCopy) msg.append(" ").append(Tx.s(R.string.game_delete_copy_kept));
                msg.append(" ").append(Tx.s(R.string.game_delete_not_touched));

                Ui.confirmDanger(home, Tx.s(R.string.game_delete_title, g.name), msg,
                        Tx.s(R.string.common_remove), () -> run(home, g, items, clearCopy));
            });
        }, "nx-delete-scan").start();
    }

    private static void run(MainActivity home, Game g, List<StorageScan.Item> items, boolean clearCopy) {
        // Check again: something may have started while the dialog was open.
        String busy = StorageUi.busy(home, Game.load(home));
        if(busy==null && Ondevice.shows(g)) busy=Tx.s(R.string.game_delete_prepare_running, g.name);
        if (busy != null) {
            home.error(busy);
            return;
        }

        // This list is read before the entry is removed, so the roots used for deletion are still
        // computed from a list that includes this game.
        List<Game> games = Game.load(home);
        synchronized (Game.class) {
            List<Game> kept = Game.load(home);
            // Match by game folder, not by title id.
            kept.removeIf(x -> x.gameDir.equals(g.gameDir));
            Game.save(home, kept);
        }
        // The cover is keyed by the order id, so only the one for this pack is deleted.
        Covers.delete(g.orderId());
        PickedNup.forget(home, new File(g.gameDir));
        home.refresh();

        // The actual deletion runs in the background.
        AlertDialog working = new PadFocus.Builder(home)
                .setMessage(Tx.s(R.string.game_removing))
                .setCancelable(false).show();
        Context app = home.getApplicationContext();
        new Thread(() -> {
            StorageScan.Result r = StorageScan.delete(StorageUi.roots(app, games), items);
            List<String> problems = new ArrayList<>(r.problems);
            long freed = r.freed;
            // A failed copy deletion only adds a problem line; freed still counts only the scanned
            // items.
            if (clearCopy && !GameCopy.deleteCopy(app, new File(g.gameDir))) {
                problems.add(Tx.s(R.string.err_not_all_deleted, g.gameDir));
            }
            home.runOnUiThread(() -> {
                working.dismiss();
                if (home.isFinishing() || home.isDestroyed()) return;
                home.refresh();
                String freedLine = Tx.s(R.string.game_n_freed, StorageScan.bytes(freed));
                // Without problems a plain done message is shown; otherwise the freed line comes
                // with every problem, one per line.
                if (problems.isEmpty()) {
                    new PadFocus.Builder(home)
                            .setMessage(Tx.s(R.string.game_delete_done, g.name) + " " + freedLine)
                            .setPositiveButton(android.R.string.ok, null).show();
                } else {
                    Ui.explain(home, Tx.s(R.string.game_not_everything_was_removed),
                            freedLine, String.join("\n", problems))
                            .setPositiveButton(android.R.string.ok, null).show();
                }
            });
        }, "nx-delete-game").start();
    }
}
