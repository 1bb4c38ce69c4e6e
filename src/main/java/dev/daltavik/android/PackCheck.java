package dev.daltavik.android;

import java.io.File;
import java.io.IOException;

/** What keeps a pack from starting its game, and whether its game code is the current one. */
final class PackCheck {

    private PackCheck() {}

    /**
     * Null when the pack can start the game; otherwise why not, as a lead sentence, a blank line
     * and the detail: an unfinished rewrite, a rewrite running now, or a build that does not fit.
     */
    static String blocking(MainActivity home, Pack p, File game) {
        String bad = p.unfinishedModule();
        if (bad != null) {
            return Tx.s(R.string.game_pack_unfinished_lead, bad) + "\n\n"
                    + Tx.s(R.string.game_pack_unfinished_detail, bad, p.dir.getPath());
        }
        String running = rewriting(home, p.dir, game, p.titleId);
        if (running != null) return running;
        BuildCheck.Result r = BuildCheck.build(p, game);
        return r.ok() ? null : r.message + "\n\n" + r.detail;
    }

    /**
     * Non-null while this process runs a job that writes the game code of this game's pack (a
     * whole preparation, or the rewrite step of an update): the text that says so. A shader
     * update leaves the pack playable and gives null.
     */
    static String rewriting(MainActivity home, File pack, File game, String titleId) {
        if (!Ondevice.busy(home)) return null;
        File dump = Ondevice.jobDump();
        if (dump == null || !GameList.samePath(dump.getPath(), game.getPath())) return null;
        Job j;
        try {
            File f = Job.fileOf(DumpCheck.workOf(game, titleId));
            if (!f.isFile()) return null;
            j = Job.read(f);
        } catch (IOException e) {
            return null;
        }
        if (!"running".equals(j.state()) || !GameList.samePath(j.pack, pack.getPath())) return null;
        if (!Job.PREPARE.equals(j.kind) && !"rewrite".equals(j.currentStep())) return null;
        return Tx.s(R.string.game_pack_being_prepared, pack.getPath()) + "\n\n"
                + Job.stepName(j.currentStep());
    }

    /**
     * Whether the pack's game code is from the current rewrite ({@link Pack#CODE}): true or
     * false, or null when pack.tsv does not say.
     */
    static Boolean code(MainActivity home, Pack p, File game) throws IOException {
        if (p.code == null || p.code.isEmpty()) return null;
        if (!game.exists()) throw new IOException(Tx.s(R.string.err_path_is_not_there, game.getPath()));
        return p.code.equals(Pack.CODE);
    }
}
