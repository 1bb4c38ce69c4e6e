package dev.daltavik.android;

import android.app.Activity;

import java.util.Locale;

/**
 * The texts of the render rows (output resolution, 3D picture percentage, graphics quality) of a
 * game whose profile has a render configuration, read once per build of those rows.
 */
final class RenderLabels {

    final String resTitle;
    final String upscaleTitle;
    final String gfxTitle;
    /** The two graphics choices, in the order of the rows: quality first, then speed. */
    final String[] gfx;
    /** Said when the running game booted with a render state it reads only at start. */
    final String restartNote;

    RenderLabels(Activity act) {
        resTitle = Tx.s(R.string.render_res_title);
        upscaleTitle = Tx.s(R.string.render_3d_picture);
        gfxTitle = Tx.s(R.string.render_graphics);
        gfx = new String[]{Tx.s(R.string.render_quality),
                Tx.s(R.string.render_speed)};
        restartNote = Tx.s(R.string.render_restart_the_game_to_apply_this);
    }

    /**
     * The label of a render output: the profile's own name for it when it has one, else the
     * output written out, "1920x1080" as "1920 × 1080".
     */
    String out(Profile prof, String out) {
        String plain = out == null ? "" : out.replace('x', '\u00d7').replace("\u00d7", " \u00d7 ");
        return prof != null ? prof.windowLabel(out, plain) : plain;
    }

    /** The label of a 3D picture percentage; 100 is the game's own size. */
    String pct(int pct) {
        return pct == 100 ? Tx.s(R.string.render_n_percent_full, pct)
                : String.format(Locale.ROOT, "%d%%", pct);
    }
}
