package dev.daltavik.android;

import java.text.NumberFormat;
import java.util.Locale;

/** Texts about a pack's shader library while it is updated, and about an old-format one. */
final class ShaderLibs {

    private ShaderLibs() {}

    /**
     * The card line while a shader update runs or is paused, for example
     * "Ready · updating shaders 120 / 480 · about 3 min left".
     */
    static String updatingText(Locale locale, long done, long total, String eta, boolean paused) {
        NumberFormat nf = NumberFormat.getIntegerInstance(locale);
        String count = total > 0 ? " " + nf.format(done) + " / " + nf.format(total) : "";
        if (paused) return Tx.s(R.string.prepare_ready_shader_update_paused, count);
        return Tx.s(R.string.prepare_ready_updating_shaders, count)
                + (eta == null || eta.isEmpty() ? "" : " · " + eta);
    }

    /**
     * Why an old-format library needs one update; a dump updates it by itself, a pack folder
     * needs a new library imported.
     */
    static String legacyWarning(boolean dump) {
        return Tx.s(dump ? R.string.prepare_the_shader_library_is_in
                : R.string.prepare_the_shader_library_is_in_2);
    }
}
