package dev.daltavik.android;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The games in a picked folder, and a usable pack found for a game ({@link Folders#find}). */
final class PackFind {

    private PackFind() {}

    /** A pack that fits a game, with its shader tier: 0 ready, 1 shader update, 2 on demand. */
    static final class Found {
        final Pack pack;
        final File dir;
        final int tier;

        Found(Pack pack, File dir, int tier) {
            this.pack = pack;
            this.dir = dir;
            this.tier = tier;
        }
    }

    /**
     * The games directly inside a folder, by name: dump folders (a main.npdm, see
     * {@link Pack#npdmOf}) and game files (.nup, .nsp, in any case). Hidden entries and pack
     * folders are skipped.
     */
    static List<File> gamesIn(File folder) {
        List<File> out = new ArrayList<>();
        File[] kids = folder == null ? null : folder.listFiles();
        if (kids == null) return out;
        Arrays.sort(kids);
        for (File k : kids) {
            if (k.getName().startsWith(".")) continue;
            if (k.isDirectory() ? Pack.npdmOf(k) != null && !new File(k, "pack.tsv").isFile()
                    : Nup.extOf(k.getName()) != null) {
                out.add(k);
            }
        }
        return out;
    }
}
