package dev.daltavik.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Frame generation with Lossless Scaling's frame generation (LSFG): on or off and the multiplier,
 * for all games. It needs Lossless.dll from the user's own copy of Lossless Scaling, which is
 * installed into the app or found in Documents. A running game takes a change through ctl.txt.
 */
final class Lsfg {

    private Lsfg() {}

    /** The file name the DLL has. */
    static final String DLL = "Lossless.dll";

    /** What the frame-generation sheet says about it, before its own note. */
    static final String note = Tx.s(R.string.settings_lsfg_note);

    /** The multipliers offered. */
    private static final int[] MULTIPLIERS = {2, 3, 4};

    /** Largest file taken as the DLL; the real one is a few MB. */
    private static final long MAX_BYTES = 64L << 20;

    private static SharedPreferences prefs(Context c) {
        return Prefs.open(c, "lsfg");
    }

    static boolean on(Context c) {
        return prefs(c).getBoolean("on", false);
    }

    /** Frames shown per frame the game renders: 2, 3 or 4. */
    static int multiplier(Context c) {
        int m = prefs(c).getInt("multiplier", 2);
        return m < 2 || m > 4 ? 2 : m;
    }

    /** The installed copy inside the app. */
    private static File installed(Context c) {
        return new File(new File(c.getFilesDir(), "lsfg"), DLL);
    }

    /** The DLL to use: the installed copy, else one in Documents; null when there is none. */
    static File find(Context c) {
        File own = installed(c);
        if (own.isFile()) return own;
        File docs = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS), DLL);
        return docs.isFile() && docs.canRead() ? docs : null;
    }

    /**
     * Copies the picked file in as the DLL after checking it is a Windows DLL (an "MZ" file of a
     * sane size). Null on success, else the reason.
     */
    static String install(Context c, Uri uri) {
        File out = installed(c);
        File part = new File(out.getPath() + ".part");
        out.getParentFile().mkdirs();
        try (InputStream in = c.getContentResolver().openInputStream(uri)) {
            if (in == null) return Tx.s(R.string.settings_lsfg_cannot_read);
            // A Windows DLL starts with "MZ".
            byte[] head = in.readNBytes(2);
            if (head.length < 2 || head[0] != 'M' || head[1] != 'Z') {
                return Tx.s(R.string.settings_lsfg_not_a_dll);
            }
            long total = head.length;
            byte[] buf = new byte[65536];
            try (OutputStream o = new FileOutputStream(part)) {
                o.write(head);
                for (int n; (n = in.read(buf)) > 0; ) {
                    total += n;
                    if (total > MAX_BYTES) return Tx.s(R.string.settings_lsfg_too_big);
                    o.write(buf, 0, n);
                }
            }
            Files.move(part.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return null;
        } catch (IOException | SecurityException e) {
            Log.w("daltavik", "Lossless.dll from " + uri + " not installed: " + e);
            return e.getMessage() == null ? e.toString() : e.getMessage();
        } finally {
            part.delete();
        }
    }

    /**
     * Adds the frame-generation rows to {@code box}: the switch, the multiplier, {@code note}
     * when not empty, and a status line, which it returns. Each change is stored, then
     * {@code changed} runs.
     */
    static TextView rows(Activity act, LinearLayout box, String note, Runnable changed) {
        CheckBox sw = new CheckBox(act);
        sw.setText(Tx.s(R.string.settings_frame_generation));
        sw.setChecked(on(act));
        box.addView(sw);
        String[] labels = new String[MULTIPLIERS.length];
        int sel = 0;
        for (int i = 0; i < MULTIPLIERS.length; i++) {
            labels[i] = MULTIPLIERS[i] + "\u00d7";
            if (MULTIPLIERS[i] == multiplier(act)) sel = i;
        }
        TextView head = new TextView(act);
        head.setTextSize(14);
        box.addView(head);
        android.view.View slider = StepSlider.view(act, Tx.s(R.string.settings_lsfg_multiplier),
                labels, sel, labels[0], labels[labels.length - 1], head::setText, step -> {
                    prefs(act).edit().putInt("multiplier", MULTIPLIERS[step]).apply();
                    changed.run();
                });
        box.addView(slider);
        head.setEnabled(sw.isChecked());
        slider.setAlpha(sw.isChecked() ? 1f : 0.5f);
        sw.setOnCheckedChangeListener((b, on) -> {
            prefs(act).edit().putBoolean("on", on).apply();
            head.setEnabled(on);
            slider.setAlpha(on ? 1f : 0.5f);
            changed.run();
        });
        if (note != null && !note.isEmpty()) box.addView(small(act, note));
        File dll = find(act);
        TextView status = small(act, dll != null ? Tx.s(R.string.settings_lsfg_dll_at, dll.getPath())
                : Tx.s(R.string.home_lossless_dll_missing));
        box.addView(status);
        return status;
    }

    private static TextView small(Activity act, String text) {
        TextView t = new TextView(act);
        t.setText(text);
        t.setTextSize(12);
        t.setAlpha(0.75f);
        return t;
    }

    /** What a game is started with, as environment variables; also what {@link #push} sends. */
    static Map<String, String> env(Context c) {
        Map<String, String> env = new LinkedHashMap<>();
        File dll = find(c);
        boolean on = on(c) && dll != null;
        env.put("ENABLE_LSFG", on ? "1" : "0");
        env.put("LSFG_MULTIPLIER", String.valueOf(multiplier(c)));
        env.put("LSFG_DLL_PATH", dll == null ? "" : dll.getPath());
        return env;
    }

    /** Sends the current choice to the running game, one "env NAME=value" line each in ctl.txt. */
    static void push(Activity act) {
        File dir = act.getExternalFilesDir(null);
        if (dir == null) return;
        try (FileWriter w = new FileWriter(new File(dir, "ctl.txt"), true)) {
            for (Map.Entry<String, String> e : env(act).entrySet()) {
                w.write("env " + e.getKey() + "=" + e.getValue() + "\n");
            }
        } catch (IOException e) {
            Log.w("daltavik", "frame generation not sent to the game: " + e);
        }
    }
}
