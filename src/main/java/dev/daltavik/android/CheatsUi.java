package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

/**
 * A game's cheats on its page: the cheats its cheat files hold, each switched on or off for the
 * game (the same switches as the in-game panel), and importing a cheat file (*.txt) into the
 * app's cheat folder of the title, or removing one imported before.
 */
final class CheatsUi {

    /** Request code of the cheat-file picker; distinct from every other pick of MainActivity. */
    static final int REQ_IMPORT = 4621;
    /** The game a pick is for, and the page's rebuild; null after a process restart. */
    private static Game pending;
    private static Runnable pendingAgain;

    private CheatsUi() {}

    /** The value line of the page's Cheats row. */
    static String line(MainActivity a, Game g) {
        List<Cheats.Entry> all = Cheats.of(a, g.titleId, g.packDir);
        if (all.isEmpty()) return Tx.s(R.string.game_none_yet_import_a_cheat_file);
        int on = 0;
        Set<String> keys = Prefs.cheatsOn(a, g.titleId);
        for (Cheats.Entry e : all) if (keys.contains(e.key)) on++;
        return Tx.s(R.string.game_n_of_m_on, on, all.size());
    }

    /**
     * The cheats sheet: a switch per cheat, the imported files, and the import button. again
     * rebuilds the page once the sheet closes.
     */
    static void open(MainActivity a, Game g, Runnable again) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(a, 16f);
        box.setPadding(pad, pad / 2, pad, pad / 2);
        AlertDialog[] shown = new AlertDialog[1];
        List<Cheats.Entry> all = Cheats.of(a, g.titleId, g.packDir);
        Set<String> on = Prefs.cheatsOn(a, g.titleId);
        if (all.isEmpty()) Ui.add(box, Ui.small(a, Tx.s(R.string.game_this_game_has_no_cheats_yet)), 4);
        else Ui.add(box, Ui.small(a, Tx.s(R.string.cheats_caution)), 4);
        String section = null;
        for (Cheats.Entry e : all) {
            if (!e.section.equals(section)) {
                section = e.section;
                if (!section.isEmpty()) Ui.add(box, Ui.section(a, section), 12);
            }
            CheckBox b = new CheckBox(a);
            b.setText(e.name);
            b.setChecked(on.contains(e.key));
            b.setOnCheckedChangeListener((v, checked) -> Prefs.cheatOn(a, g.titleId, e.key, checked));
            box.addView(b);
        }
        File[] own = Cheats.dir(a, g.titleId).listFiles((d, n) -> n.toLowerCase().endsWith(".txt"));
        if (own != null && own.length > 0) {
            Ui.add(box, Ui.section(a, Tx.s(R.string.game_imported_cheat_files)), 16);
            LinearLayout files = Ui.add(box, Ui.listCard(a), 6);
            for (File f : own)
                files.addView(new Ui.Setting(a, "\ud83d\udcc4", f.getName(), v ->
                        Ui.confirmDanger(a, Tx.s(R.string.game_remove_cheat_file_name, f.getName()),
                                Tx.s(R.string.game_its_cheats_leave_the_list_the),
                                Tx.s(R.string.common_remove), () -> {
                            if (!f.delete()) Log.w("daltavik", "cannot delete " + f);
                            if (shown[0] != null) shown[0].dismiss();
                        })).value(Tx.s(R.string.game_tap_to_remove)).view);
        }
        shown[0] = Ui.sheet(a, Tx.s(R.string.cheats_title), box)
                .setPositiveButton(Tx.s(R.string.common_done), null)
                .setNeutralButton(Tx.s(R.string.game_import_a_cheat_file), (d, w) -> {
                    pending = g;
                    pendingAgain = again;
                    a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQ_IMPORT);
                })
                .setOnDismissListener(d -> again.run())
                .show();
    }

    /** Takes a picked cheat file: copied into the title's cheat folder if it holds cheats. */
    static boolean documentResult(MainActivity a, int request, Uri uri) {
        if (request != REQ_IMPORT) return false;
        Game g = pending;
        Runnable again = pendingAgain;
        pending = null;
        pendingAgain = null;
        if (g == null || uri == null) return true;
        String name = displayName(a, uri);
        if (!name.toLowerCase().endsWith(".txt")) name = name + ".txt";
        File out = new File(Cheats.dir(a, g.titleId), name.replaceAll("[\\\\/:*?\"<>|]", "_"));
        try {
            File tmp = new File(a.getCacheDir(), "cheats-" + System.nanoTime() + ".txt");
            try (InputStream in = a.getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IOException(Tx.s(R.string.err_cannot_be_read, uri));
                SaveUi.copy(in, tmp);
            }
            int n = Cheats.parse(Files.readAllLines(tmp.toPath(), StandardCharsets.UTF_8)).size();
            if (n == 0) {
                SaveUi.delete(tmp);
                a.error(Tx.s(R.string.err_name_holds_no_cheats, name));
                return true;
            }
            File dir = out.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot make " + dir);
            if (!tmp.renameTo(out)) {
                try (InputStream in = new java.io.FileInputStream(tmp)) { SaveUi.copy(in, out); }
                SaveUi.delete(tmp);
            }
            Toast.makeText(a, Tx.n(R.plurals.game_n_cheats_added_to, n, n, g.name), Toast.LENGTH_LONG).show();
        } catch (IOException | RuntimeException e) {
            Log.w("daltavik", "cheats import " + uri + ": " + e);
            a.error(Tx.s(R.string.err_the_cheat_file_could_not_be, String.valueOf(e.getMessage())));
        }
        if (again != null) again.run();
        return true;
    }

    /** A picked document's file name, or a plain one when the provider gives none. */
    static String displayName(MainActivity a, Uri uri) {
        try (Cursor c = a.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
        } catch (RuntimeException e) {
            Log.w("daltavik", "no name for " + uri + ": " + e);
        }
        String last = uri.getLastPathSegment();
        return last == null ? "imported" : last.substring(last.lastIndexOf('/') + 1);
    }
}
