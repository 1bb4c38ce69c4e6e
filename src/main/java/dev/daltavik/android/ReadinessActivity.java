package dev.daltavik.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Settings › Readiness check: what this device has for the host, said plainly. The app's own
 * findings (Android, CPU, memory, GPU, Vulkan, file access) come first, then the host's
 * ({@code Native.readiness}, given the windows the listed games start in). Its report is one
 * finding a line, each starting with a mark: {@code OK}, {@code WARN}, {@code FAIL}, or
 * {@code DRIVER} (a GPU driver of the user's own would help); a line without a mark is shown as
 * it is. "Pick a GPU driver" ends with RESULT_FIRST_USER, which leads MainActivity on to the GPU
 * driver picker.
 */
public class ReadinessActivity extends Activity {

    private static final int OK = 0, WARN = 1, FAIL = 2;

    private LinearLayout list;
    private TextView verdict;
    /** The worst mark so far. */
    private int worst = OK;
    /** A finding says a driver of the user's own would help. */
    private boolean driverHelps;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        applyOverrideConfiguration(NxApp.night(base));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 20);
        page.setPadding(pad, pad, pad, pad);
        page.addView(Ui.heading(this, Tx.s(R.string.common_readiness_check)));
        verdict = Ui.add(page, Ui.body(this, Tx.s(R.string.settings_checking)), 8);
        LinearLayout card = Ui.add(page, Ui.card(this), 12);
        list = card;
        device();
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        Ui.add(buttons, ReleasePage.plain(this, Tx.s(R.string.settings_pick_a_gpu_driver), v -> {
            setResult(RESULT_FIRST_USER);
            finish();
        }), 0, Ui.wrap());
        Ui.add(buttons, Ui.button(this, Tx.s(R.string.common_done), Ui.Kind.PRIMARY, v -> {
            setResult(RESULT_OK);
            finish();
        }), 8, Ui.wrap());
        Ui.add(page, buttons, 16);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.col(this, R.color.bn_bg));
        scroll.addView(page);
        setContentView(scroll);

        final String[] wanted = wantedWindows(this);
        new Thread(() -> {
            String why = loadHost();
            String report;
            try {
                report = why != null ? null : Native.readiness(wanted);
            } catch (Throwable t) {
                why = String.valueOf(t.getMessage());
                report = null;
            }
            final String failed = why;
            final String found = report;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (failed != null) line(FAIL, Tx.s(R.string.settings_the_host_could_not_be_loaded, failed));
                else host(found);
                verdict.setText(Tx.s(worst == OK ? R.string.settings_this_phone_can_run_your_games
                        : worst == WARN ? R.string.settings_this_phone_can_run_your_games_with
                        : R.string.settings_this_phone_cannot_run_your_games));
                if (driverHelps) verdict.append("\n" + Tx.s(R.string.settings_a_gpu_driver_of_your_own));
            });
        }, "nx-readiness").start();
    }

    /** The windows the listed games start in; the one for all games when none is listed. */
    static String[] wantedWindows(Context c) {
        Set<String> out = new LinkedHashSet<>();
        for (Game g : Game.load(c)) out.add(Prefs.startWindow(c, g.titleId));
        if (out.isEmpty()) out.add(Prefs.window(c));
        return out.toArray(new String[0]);
    }

    /**
     * Loads a host into this process: the one loaded already, else the first that loads, in the
     * order of the profiles. Null when one is loaded, else why none could be.
     */
    static String loadHost() {
        String why = null;
        for (Profile p : Profile.all()) {
            try {
                Native.load(p.bundle);
                return null;
            } catch (IllegalStateException e) {
                if (why == null) why = e.getMessage();
            }
        }
        return why != null ? why : Tx.s(R.string.settings_this_app_version_has_no_host);
    }

    /** The app's own findings. */
    private void device() {
        line(Build.VERSION.SDK_INT >= 30 ? OK : FAIL,
                Tx.s(R.string.settings_android_version, Build.VERSION.RELEASE, Build.VERSION.SDK_INT));
        boolean arm64 = false;
        for (String abi : Build.SUPPORTED_64_BIT_ABIS) arm64 |= "arm64-v8a".equals(abi);
        line(arm64 ? OK : FAIL, Tx.s(arm64 ? R.string.settings_cpu_64_bit_arm
                : R.string.settings_cpu_not_64_bit_arm, String.join(", ", Build.SUPPORTED_ABIS)));
        ActivityManager am = getSystemService(ActivityManager.class);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        if (am != null) am.getMemoryInfo(mi);
        if (mi.totalMem > 0) {
            String gib = String.format(Locale.ROOT, "%.1f", mi.totalMem / (double) (1L << 30));
            line(Prefs.lowRam(this) ? WARN : OK, Tx.s(Prefs.lowRam(this)
                    ? R.string.settings_memory_low : R.string.settings_memory, gib));
        }
        String gpu = GpuGl.line(this);
        line(gpu.isEmpty() ? WARN : OK, gpu.isEmpty() ? Tx.s(R.string.settings_gpu_not_named_yet)
                : Tx.s(R.string.settings_gpu, gpu));
        PackageManager pm = getPackageManager();
        // Vulkan 1.1 (0x401000) at hardware level 0 or more is what the host draws with.
        boolean vulkan = pm.hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, 0x401000)
                && pm.hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_LEVEL, 0);
        line(vulkan ? OK : WARN, Tx.s(vulkan ? R.string.settings_vulkan_1_1_or_later
                : R.string.settings_vulkan_1_1_not_reported));
        boolean files;
        try {
            files = Environment.isExternalStorageManager();
        } catch (RuntimeException e) {
            // No shared storage at all (a host without volumes): nothing to grant.
            files = false;
        }
        line(files ? OK : WARN, Tx.s(files ? R.string.settings_all_files_access_granted
                : R.string.settings_all_files_access_not_granted));
    }

    /** The host's findings, one a line. */
    private void host(String report) {
        List<String> lines = new ArrayList<>();
        if (report != null) for (String l : report.split("\n")) if (!l.trim().isEmpty()) lines.add(l.trim());
        if (lines.isEmpty()) {
            line(WARN, Tx.s(R.string.settings_the_host_said_nothing));
            return;
        }
        for (String l : lines) {
            int sp = l.indexOf(' ');
            String mark = sp > 0 ? l.substring(0, sp).toUpperCase(Locale.ROOT) : "";
            String text = sp > 0 ? l.substring(sp + 1).trim() : l;
            switch (mark) {
                case "OK": line(OK, text); break;
                case "WARN": line(WARN, text); break;
                case "FAIL": line(FAIL, text); break;
                case "DRIVER":
                    driverHelps = true;
                    line(WARN, text);
                    break;
                default: line(-1, l);
            }
        }
    }

    /** One finding with its mark (none for -1). */
    private void line(int mark, String text) {
        if (mark > worst) worst = mark;
        String sign = mark == OK ? "\u2705 " : mark == WARN ? "\u26a0\ufe0f " : mark == FAIL ? "\u274c " : "";
        TextView t = Ui.add(list, Ui.body(this, sign + text), list.getChildCount() == 0 ? 0 : 8);
        t.setTextColor(Ui.col(this, mark == FAIL ? R.color.bn_danger : R.color.bn_text));
    }
}
