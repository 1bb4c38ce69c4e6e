package dev.daltavik.android;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * What games leave in the app's storage (packs prepared in the app, saves the app keeps,
 * preparation work, logs), measured, and deleted. Only what lies inside the app's storage is
 * ever listed or deleted; what another listed game still uses is kept apart.
 */
final class StorageScan {

    private StorageScan() {}

    /** The places a scan looks at. */
    static final class Roots {
        /** The app's storage root; nothing outside it is deleted. */
        final File app;
        /** Every save folder in use by a listed game, inside the app or not. */
        final List<File> saves;
        /** The app's own packs, saves, copies and logs folders. */
        final File packs, ownSaves, copies, logs;

        Roots(File app, List<File> saves, File packs, File ownSaves, File copies, File logs) {
            this.app = app;
            this.saves = saves;
            this.packs = packs;
            this.ownSaves = ownSaves;
            this.copies = copies;
            this.logs = logs;
        }
    }

    /** A listed game as the scan sees it. */
    static final class Listed {
        final String titleId, gameDir, packDir;

        Listed(String titleId, String gameDir, String packDir) {
            this.titleId = titleId;
            this.gameDir = gameDir;
            this.packDir = packDir;
        }
    }

    /** One thing on disk: what it is, its files and their size. */
    static final class Item {
        final String label;
        final List<File> files;
        final long bytes;

        Item(String label, List<File> files) {
            this.label = label;
            this.files = files;
            long b = 0;
            for (File f : files) b += size(f);
            this.bytes = b;
        }
    }

    /** What a delete did: the space freed and a line per thing that could not be deleted. */
    static final class Result {
        final long freed;
        final List<String> problems;

        Result(long freed, List<String> problems) {
            this.freed = freed;
            this.problems = problems;
        }
    }

    /**
     * What {@code game} leaves in the app's storage and no other entry of {@code all} uses: its
     * pack when it lies in the app, the app's own pack of its title, the saves the app keeps for
     * it, its preparation work and its logs (these three when no other entry has its title).
     */
    static List<Item> gameData(Roots r, Listed game, List<Listed> all) {
        List<Listed> others = new ArrayList<>();
        for (Listed l : all) {
            if (!(l.gameDir.equals(game.gameDir) && l.packDir.equals(game.packDir))) others.add(l);
        }
        boolean titleShared = false;
        for (Listed l : others) titleShared |= l.titleId.equalsIgnoreCase(game.titleId);
        String id = game.titleId.toUpperCase(Locale.ROOT);
        List<Item> out = new ArrayList<>();

        for (File pack : Arrays.asList(new File(game.packDir), new File(r.packs, id))) {
            if (!pack.exists() || !CopyPlan.inApp(r.app, pack.getPath())) continue;
            if (CopyPlan.inApp(r.copies, pack.getPath())) continue; // part of a copy
            boolean used = false;
            for (Listed l : others) used |= same(l.packDir, pack);
            if (!used) out.add(new Item(Tx.s(R.string.storage_item_pack, pack.getName()), list(pack)));
        }
        if (!titleShared) {
            File saves = new File(r.ownSaves, id);
            if (saves.exists()) out.add(new Item(Tx.s(R.string.storage_item_saves), list(saves)));
            // The work lies in or beside the game, so only a game in the app has it in the app
            // (an entry without a game, a title no longer listed, has none to tell).
            if (CopyPlan.inApp(r.app, game.gameDir)) try {
                File work = DumpCheck.workOf(new File(game.gameDir), game.titleId);
                String[] inWork = work == null ? null : work.list();
                // workOf makes the folder when it is missing; an empty one holds nothing and is
                // taken away again, with its empty parent, so the scan leaves nothing behind.
                if (inWork != null && inWork.length == 0 && work.delete()) work.getParentFile().delete();
                if (inWork != null && inWork.length > 0 && CopyPlan.inApp(r.app, work.getPath())
                        && !CopyPlan.isCopy(r.app, work.getPath())) {
                    out.add(new Item(Tx.s(R.string.storage_item_work), list(work)));
                }
            } catch (Exception e) {
                // no preparation work can be told for this game
            }
            List<File> logs = new ArrayList<>();
            File[] all2 = r.logs.listFiles((d, n) -> n.toUpperCase(Locale.ROOT).startsWith(id + "-"));
            if (all2 != null) logs.addAll(Arrays.asList(all2));
            if (!logs.isEmpty()) {
                out.add(new Item(Tx.n(R.plurals.storage_item_logs, logs.size(), logs.size()), logs));
            }
        }
        return out;
    }

    /**
     * The items without repeats: a file that lies inside a file of another item, or that an
     * earlier item also has, is dropped (so nothing is measured or deleted twice), and an item
     * left with no file goes.
     */
    static List<Item> distinct(List<Item> items) {
        List<Item> out = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            List<File> keep = new ArrayList<>();
            for (File f : items.get(i).files) {
                boolean drop = false;
                for (int j = 0; j < items.size() && !drop; j++) {
                    for (File o : items.get(j).files) {
                        if (o == f) continue;
                        if (same(f.getPath(), o) ? j < i : CopyPlan.inApp(o, f.getPath())) {
                            drop = true;
                            break;
                        }
                    }
                }
                if (!drop) keep.add(f);
            }
            Item it = items.get(i);
            if (!keep.isEmpty()) out.add(keep.size() == it.files.size() ? it : new Item(it.label, keep));
        }
        return out;
    }

    /**
     * Deletes the items' files, each only when it lies inside the app's storage. The freed space
     * is what the files measured less what is left of them.
     */
    static Result delete(Roots r, List<Item> items) {
        long freed = 0;
        List<String> problems = new ArrayList<>();
        for (Item it : items) {
            for (File f : it.files) {
                if (!CopyPlan.inApp(r.app, f.getPath()) || same(r.app.getPath(), f)) {
                    problems.add(Tx.s(R.string.err_not_all_deleted, f.getPath()));
                    continue;
                }
                long before = size(f);
                GameCopy.deleteTree(f);
                long left = f.exists() ? size(f) : 0;
                freed += before - left;
                if (f.exists()) problems.add(Tx.s(R.string.err_not_all_deleted, f.getPath()));
            }
        }
        return new Result(freed, Collections.unmodifiableList(problems));
    }

    /** A size for people: "0 B", "512 KB", "3.4 MB", "12 GB". */
    static String bytes(long n) {
        if (n < 1024) return n + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double v = n;
        int u = -1;
        do {
            v /= 1024;
            u++;
        } while (v >= 1024 && u < units.length - 1);
        return (v >= 10 ? String.format(Locale.getDefault(), "%.0f", v)
                : String.format(Locale.getDefault(), "%.1f", v)) + " " + units[u];
    }

    static long total(List<Item> items) {
        long t = 0;
        for (Item it : items) t += it.bytes;
        return t;
    }

    /** The bytes of a file, or of everything below a folder; links count as nothing. */
    static long size(File f) {
        if (Files.isSymbolicLink(f.toPath())) return 0;
        if (!f.isDirectory()) return f.length();
        long t = 0;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) t += size(k);
        return t;
    }

    private static List<File> list(File f) {
        return Collections.singletonList(f);
    }

    private static boolean same(String path, File f) {
        return GameList.samePath(path, f.getPath());
    }
}
