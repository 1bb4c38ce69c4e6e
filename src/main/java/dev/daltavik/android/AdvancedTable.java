package dev.daltavik.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The advanced switches in their plainest form: each row is one environment variable the game
 * host reads at start (and, for the live ones, also from ctl.txt while the game runs), with its
 * title, the value the host uses when nothing is set, and the fixed choices it offers. A row
 * without choices takes free text.
 */
final class AdvancedTable {

    /** One switch. */
    static final class Row {
        /** The environment variable, which is also the stored key. */
        final String name;
        /** What the host does with nothing set, as shown after "Auto"; empty for the game's own. */
        final String deflt;
        private final int title;
        private final boolean live;
        /** The one title this row is for, or null for every game. */
        private final String only;
        private final List<String[]> options;

        /** @param options {label, value} pairs; none makes a free-text row. */
        Row(String name, int title, String deflt, boolean live, String only, String[]... options) {
            this.name = name;
            this.title = title;
            this.deflt = deflt;
            this.live = live;
            this.only = only;
            this.options = Collections.unmodifiableList(Arrays.asList(options));
        }

        String title() {
            return Tx.s(title);
        }

        /** The fixed choices as {label, value} pairs; empty for a free-text row. */
        List<String[]> options() {
            return options;
        }

        /** Whether a running game takes a change at once. */
        boolean live() {
            return live;
        }

        /** Whether the row applies to this title. */
        boolean forGame(String titleId) {
            return only == null || only.equalsIgnoreCase(String.valueOf(titleId));
        }
    }

    private AdvancedTable() {}

    private static String[] opt(String label, String value) {
        return new String[]{label, value};
    }

    private static String[] opt(int label, String value) {
        return new String[]{Tx.s(label), value};
    }

    /** The rows, in the order the page lists them. Built on each call so labels follow the language. */
    static List<Row> rows() {
        List<Row> rows = new ArrayList<>();
        rows.add(new Row("NX_GPU_ACCURACY", R.string.settings_gpu_accuracy, Tx.s(R.string.common_normal), false, null,
                opt(R.string.common_normal, "normal"), opt(R.string.common_high, "high")));
        rows.add(new Row("NX_ASYNC_SHADERS", R.string.settings_build_shaders_in_the_background, Tx.s(R.string.common_on), false, null,
                opt(R.string.common_on, "1"), opt(R.string.common_off, "0")));
        rows.add(new Row("NX_VSYNC", R.string.settings_wait_for_the_display_vsync, Tx.s(R.string.common_on), true, null,
                opt(R.string.common_on, "1"), opt(R.string.common_off, "0")));
        rows.add(new Row("NX_ANISO", R.string.settings_texture_filtering_anisotropic, "", true, null,
                opt("1x", "1"), opt("2x", "2"), opt("4x", "4"), opt("8x", "8"), opt("16x", "16")));
        rows.add(new Row("NX_CPU_THREADS", R.string.settings_cpu_threads_for_the_game, "", false, null,
                opt("2", "2"), opt("3", "3"), opt("4", "4"), opt("6", "6")));
        rows.add(new Row("NX_DOCKED", R.string.settings_console_or_handheld_mode, "", false, null,
                opt(R.string.common_console, "1"), opt(R.string.common_handheld, "0")));
        rows.add(new Row("NX_AUDIO_LATENCY", R.string.settings_audio_latency, "", true, null,
                opt(R.string.common_low, "low"), opt(R.string.common_normal, "normal"),
                opt(R.string.common_high, "high")));
        rows.add(new Row("NX_LOG_LEVEL", R.string.settings_log_detail, Tx.s(R.string.common_normal), false, null,
                opt(R.string.common_normal, "info"), opt(R.string.common_detailed, "debug"),
                opt(R.string.common_everything, "trace")));
        rows.add(new Row("NX_OOT_RADAR", R.string.settings_companion_radar_data, Tx.s(R.string.common_on), true,
                "0400486024DEC000", opt(R.string.common_on, "1"), opt(R.string.common_off, "0")));
        rows.add(new Row("NX_EXTRA", R.string.settings_extra_host_options, "", false, null));
        return rows;
    }
}
