package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/** Where the on-device preparation of a dump keeps its work (the job file, {@link Job}). */
final class DumpCheck {

    private DumpCheck() {}

    /**
     * The work folder of a dump for a title, made when missing: {@code <dump>/.work/<title id>}
     * for a dump folder, {@code <file>.work/<title id>} beside a single-file game.
     */
    static File workOf(File root, String titleId) throws IOException {
        File base = root.isDirectory() ? new File(root, ".work") : new File(root.getPath() + ".work");
        File work = new File(base, titleId.toUpperCase(Locale.ROOT));
        if (!work.isDirectory() && !work.mkdirs() && !work.isDirectory()) {
            throw new IOException(Tx.s(R.string.err_no_work_folder, work.getPath()));
        }
        return work;
    }
}
