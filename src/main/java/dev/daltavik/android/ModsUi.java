package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

/**
 * A game's mods on its page. Each mod is a folder in mods/&lt;title id&gt; of the app's storage
 * (the usual romfs / exefs layout inside); a switched-off mod's folder ends in ".disabled", which
 * the host skips. A mod comes in as a zip, unpacked into a folder named after it.
 */
final class ModsUi {

    /** Request code of the mod-zip picker; distinct from every other pick of MainActivity. */
    static final int REQ_IMPORT = 4631;
    private static final String OFF = ".disabled";
    /** The game a pick is for, and the page's rebuild; null after a process restart. */
    private static Game pending;
    private static Runnable pendingAgain;

    private ModsUi() {}

    /** The title's mod folder. */
    static File dir(MainActivity a, String titleId) {
        return new File(new File(AppStorage.root(a), "mods"), titleId.toUpperCase(Locale.ROOT));
    }

    private static File[] mods(MainActivity a, Game g) {
        File[] all = dir(a, g.titleId).listFiles(File::isDirectory);
        if (all == null) return new File[0];
        Arrays.sort(all);
        return all;
    }

    private static String nameOf(File mod) {
        String n = mod.getName();
        return n.endsWith(OFF) ? n.substring(0, n.length() - OFF.length()) : n;
    }

    /** The value line of the page's Mods row. */
    static String line(MainActivity a, Game g) {
        File[] all = mods(a, g);
        if (all.length == 0) return Tx.s(R.string.game_none_add_one_as_a_zip);
        int on = 0;
        for (File m : all) if (!m.getName().endsWith(OFF)) on++;
        return Tx.s(R.string.game_n_of_m_on, on, all.length);
    }

    /**
     * The mods sheet: a switch per mod (held, it offers to remove the mod), and the import
     * button. again rebuilds the page once the sheet closes.
     */
    static void open(MainActivity a, Game g, Runnable again) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(a, 16f);
        box.setPadding(pad, pad / 2, pad, pad / 2);
        AlertDialog[] shown = new AlertDialog[1];
        File[] all = mods(a, g);
        Ui.add(box, Ui.small(a, Tx.s(all.length == 0 ? R.string.game_no_mods_yet_a_mod_comes
                : R.string.game_mods_apply_when_the_game_starts)), 4);
        for (File m : all) {
            CheckBox b = new CheckBox(a);
            b.setText(nameOf(m));
            b.setChecked(!m.getName().endsWith(OFF));
            File[] at = {m};
            b.setOnCheckedChangeListener((v, on) -> {
                File to = new File(at[0].getParentFile(), nameOf(at[0]) + (on ? "" : OFF));
                if (at[0].renameTo(to)) at[0] = to;
                else { Log.w("daltavik", "cannot switch mod " + at[0]); v.setChecked(!on); }
            });
            b.setOnLongClickListener(v -> {
                Ui.confirmDanger(a, Tx.s(R.string.game_remove_mod_name, nameOf(at[0])),
                        Tx.s(R.string.game_the_mod_s_files_are_deleted), Tx.s(R.string.common_remove), () -> {
                    SaveUi.delete(at[0]);
                    if (shown[0] != null) shown[0].dismiss();
                });
                return true;
            });
            box.addView(b);
        }
        if (all.length > 0) Ui.add(box, Ui.small(a, Tx.s(R.string.game_hold_a_mod_to_remove_it)), 8);
        shown[0] = Ui.sheet(a, Tx.s(R.string.game_mods), box)
                .setPositiveButton(Tx.s(R.string.common_done), null)
                .setNeutralButton(Tx.s(R.string.game_add_a_mod_zip), (d, w) -> {
                    pending = g;
                    pendingAgain = again;
                    a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQ_IMPORT);
                })
                .setOnDismissListener(d -> again.run())
                .show();
    }

    /** Takes a picked mod zip: unpacked into a new mod folder, on a worker thread. */
    static boolean documentResult(MainActivity a, int request, Uri uri) {
        if (request != REQ_IMPORT) return false;
        Game g = pending;
        Runnable again = pendingAgain;
        pending = null;
        pendingAgain = null;
        if (g == null || uri == null) return true;
        String file = CheatsUi.displayName(a, uri);
        String name = (file.toLowerCase(Locale.ROOT).endsWith(".zip")
                ? file.substring(0, file.length() - 4) : file).replaceAll("[\\\\/:*?\"<>|]", "_");
        Toast.makeText(a, Tx.s(R.string.game_adding_name, name), Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            String problem = null;
            File zip = new File(a.getCacheDir(), "mod-" + System.nanoTime() + ".zip");
            File out = new File(dir(a, g.titleId), name);
            File tmp = new File(dir(a, g.titleId), "." + name + ".part");
            try {
                try (InputStream in = a.getContentResolver().openInputStream(uri)) {
                    if (in == null) throw new IOException(Tx.s(R.string.err_cannot_be_read, uri));
                    SaveUi.copy(in, zip);
                }
                if (!SaveUi.isZip(zip)) throw new IOException(Tx.s(R.string.err_name_is_not_a_zip_file, file));
                SaveUi.delete(tmp);
                SaveUi.unzip(zip, tmp, true);
                SaveUi.delete(out);
                SaveUi.delete(new File(out.getPath() + OFF));
                if (!tmp.renameTo(out)) throw new IOException("cannot write " + out);
            } catch (IOException | RuntimeException e) {
                Log.w("daltavik", "mod import " + uri + ": " + e);
                problem = String.valueOf(e.getMessage());
                SaveUi.delete(tmp);
            } finally {
                SaveUi.delete(zip);
            }
            String bad = problem;
            a.runOnUiThread(() -> {
                if (a.isFinishing()) return;
                if (bad != null) a.error(Tx.s(R.string.err_the_mod_could_not_be_added, bad));
                else Toast.makeText(a, Tx.s(R.string.game_name_added_to, name, g.name), Toast.LENGTH_LONG).show();
                if (again != null) again.run();
            });
        }, "nx-mod-import").start();
        return true;
    }
}
