package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Settings › Storage, and the storage parts of deleting a game: the roots a scan looks at, the
 * jobs that block a delete, and the leftovers of games no longer listed (packs, copies, saves,
 * preparation work, logs), listed with their sizes and removed as chosen.
 */
final class StorageUi {

    private StorageUi() {}

    /** Why nothing may be deleted now (a save or pack job of a listed game runs), or null. */
    static String busy(MainActivity home, List<Game> games) {
        for (Game g : games) {
            if (SaveUi.busy(g.titleId)) return Tx.s(R.string.err_save_busy, g.name);
            if (PackUi.busy(g.titleId)) return Tx.s(R.string.err_pack_busy, g.name);
        }
        return null;
    }

    /** The roots of a scan: the app's folders, and the save folder of every listed game. */
    static StorageScan.Roots roots(Context c, List<Game> games) {
        List<File> saves = new ArrayList<>();
        for (Game g : games) {
            File s = Folders.save(c, g);
            if (s != null && !saves.contains(s)) saves.add(s);
        }
        return new StorageScan.Roots(AppStorage.root(c), saves, AppStorage.packs(c),
                AppStorage.saves(c), AppStorage.copies(c), LogProvider.dir(c));
    }

    static List<StorageScan.Listed> listed(List<Game> games) {
        List<StorageScan.Listed> out = new ArrayList<>();
        for (Game g : games) out.add(new StorageScan.Listed(g.titleId, g.gameDir, g.packDir));
        return out;
    }

    /**
     * What is in the app's storage that no listed game uses: packs, copies, saves, preparation
     * work and logs of titles no longer listed, packs of listed titles that their entries no
     * longer use, and old logs (all but the newest {@link #KEEP_LOGS} of each title).
     */
    static List<StorageScan.Item> leftovers(StorageScan.Roots r, List<Game> games) {
        List<StorageScan.Listed> listed = listed(games);
        List<StorageScan.Item> out = new ArrayList<>();
        // Every title the app keeps something of: folders in packs/ and saves/, log names.
        List<String> ids = new ArrayList<>();
        for (File dir : new File[]{r.packs, r.ownSaves}) {
            File[] kids = dir.listFiles(File::isDirectory);
            if (kids != null) for (File k : kids) addId(ids, k.getName());
        }
        File[] logs = r.logs.listFiles(File::isFile);
        if (logs == null) logs = new File[0];
        for (File l : logs) {
            int dash = l.getName().indexOf('-');
            if (dash > 0) addId(ids, l.getName().substring(0, dash));
        }
        for (String id : ids) {
            StorageScan.Listed gone = new StorageScan.Listed(id, "", new File(r.packs, id).getPath());
            Profile p = Profile.of(id);
            for (StorageScan.Item it : StorageScan.gameData(r, gone, listed)) {
                out.add(new StorageScan.Item((p != null ? p.name : id) + ": " + it.label, it.files));
            }
        }
        File[] copies = GameCopy.running() ? null : r.copies.listFiles();
        if (copies != null) for (File copy : copies) {
            boolean used = false;
            // A copy may hold a game or, copied beside it, its pack.
            for (Game g : games) used |= CopyPlan.inApp(copy, g.gameDir) || CopyPlan.inApp(copy, g.packDir);
            if (!used) {
                out.add(new StorageScan.Item(Tx.s(R.string.storage_item_copy, copy.getName()),
                        Collections.singletonList(copy)));
            }
        }
        // Old logs: by the part of the name before the first "-", newest first.
        Arrays.sort(logs, (x, y) -> Long.compare(y.lastModified(), x.lastModified()));
        Map<String, Integer> seen = new HashMap<>();
        List<File> old = new ArrayList<>();
        for (File l : logs) {
            String stem = l.getName().split("-", 2)[0];
            int n = seen.merge(stem, 1, Integer::sum);
            if (n > KEEP_LOGS) old.add(l);
        }
        if (!old.isEmpty()) {
            out.add(new StorageScan.Item(Tx.n(R.plurals.storage_item_old_logs, old.size(), old.size()), old));
        }
        return StorageScan.distinct(out);
    }

    /** How many logs of each title Settings › Storage leaves. */
    private static final int KEEP_LOGS = 3;

    /** Adds a 16-digit hex title id, upper-case, once. */
    private static void addId(List<String> ids, String name) {
        String id = name.toUpperCase(Locale.ROOT);
        if (id.matches("[0-9A-F]{16}") && !ids.contains(id)) ids.add(id);
    }

    /** Settings › Storage: scans, lists the leftovers with their sizes, deletes the chosen ones. */
    static void dialog(MainActivity home) {
        AlertDialog scanning = new PadFocus.Builder(home)
                .setMessage(Tx.s(R.string.game_looking_at_the_app_s))
                .setCancelable(false).show();
        Context app = home.getApplicationContext();
        new Thread(() -> {
            List<Game> games = Game.load(app);
            // A picked file no entry uses any more (an add that did not go through) gives its
            // grant back.
            for (String picked : PickedNup.paths(app)) {
                boolean used = false;
                for (Game g : games) used |= g.gameDir.equals(picked);
                if (!used) PickedNup.forget(app, new File(picked));
            }
            StorageScan.Roots r = roots(app, games);
            List<StorageScan.Item> items = leftovers(r, games);
            home.runOnUiThread(() -> {
                scanning.dismiss();
                if (home.isFinishing() || home.isDestroyed()) return;
                choose(home, items);
            });
        }, "nx-storage-scan").start();
    }

    private static void choose(MainActivity home, List<StorageScan.Item> items) {
        if (items.isEmpty()) {
            new PadFocus.Builder(home).setTitle(Tx.s(R.string.settings_storage))
                    .setMessage(Tx.s(R.string.settings_nothing_left_over))
                    .setPositiveButton(android.R.string.ok, null).show();
            return;
        }
        String[] labels = new String[items.size()];
        boolean[] on = new boolean[items.size()];
        String saves = Tx.s(R.string.storage_item_saves);
        for (int i = 0; i < items.size(); i++) {
            StorageScan.Item it = items.get(i);
            labels[i] = it.label + " (" + StorageScan.bytes(it.bytes) + ")";
            // Saves are kept unless chosen.
            on[i] = !it.label.endsWith(saves);
        }
        new PadFocus.Builder(home)
                .setTitle(Tx.s(R.string.settings_storage_leftovers,
                        StorageScan.bytes(StorageScan.total(items))))
                .setMultiChoiceItems(labels, on, (d, which, checked) -> on[which] = checked)
                .setPositiveButton(Tx.s(R.string.common_remove), (d, w) -> {
                    List<StorageScan.Item> chosen = new ArrayList<>();
                    for (int i = 0; i < on.length; i++) if (on[i]) chosen.add(items.get(i));
                    if (!chosen.isEmpty()) remove(home, chosen);
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    private static void remove(MainActivity home, List<StorageScan.Item> chosen) {
        String busy = busy(home, Game.load(home));
        if (busy != null) {
            home.error(busy);
            return;
        }
        AlertDialog working = new PadFocus.Builder(home)
                .setMessage(Tx.s(R.string.game_removing))
                .setCancelable(false).show();
        Context app = home.getApplicationContext();
        new Thread(() -> {
            StorageScan.Result r = StorageScan.delete(roots(app, Game.load(app)), chosen);
            home.runOnUiThread(() -> {
                working.dismiss();
                if (home.isFinishing() || home.isDestroyed()) return;
                String freed = Tx.s(R.string.game_n_freed, StorageScan.bytes(r.freed));
                if (r.problems.isEmpty()) {
                    new PadFocus.Builder(home).setMessage(freed)
                            .setPositiveButton(android.R.string.ok, null).show();
                } else {
                    Ui.explain(home, Tx.s(R.string.game_not_everything_was_removed), freed,
                            String.join("\n", r.problems))
                            .setPositiveButton(android.R.string.ok, null).show();
                }
                home.refresh();
            });
        }, "nx-storage-delete").start();
    }
}
