package dev.daltavik.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Custom Vulkan drivers (for example Turnip builds) for the games: installed from a driver zip
 * (meta.json and the driver's .so, the usual package) into the app, listed, and one selected;
 * none selected means the system's driver.
 */
final class GpuDriver {

    private GpuDriver() {}

    /** One installed driver: its folder, its name, version and library file. */
    static final class Info {
        final File dir;
        final String name;
        final String version;
        final String library;

        Info(File dir, String name, String version, String library) {
            this.dir = dir;
            this.name = name;
            this.version = version;
            this.library = library;
        }

        /** The driver's library file. */
        File libraryFile() {
            return new File(dir, library);
        }

        /** What the GPU driver row shows. */
        String label() {
            return version.isEmpty() ? name : name + " " + version;
        }
    }

    /** The intent extra that installs a driver zip from a path (behind ADB control). */
    static final String EXTRA = "gpu_driver";

    private static SharedPreferences prefs(Context c) {
        return Prefs.open(c, "gpu_driver");
    }

    private static File root(Context c) {
        return new File(c.getFilesDir(), "gpu_drivers");
    }

    /** The installed drivers, by name. */
    static List<Info> installed(Context c) {
        List<Info> out = new ArrayList<>();
        File[] dirs = root(c).listFiles(f -> f.isDirectory() && !f.getName().startsWith("."));
        if (dirs == null) return out;
        Arrays.sort(dirs);
        for (File dir : dirs) {
            Info info = read(dir);
            if (info != null) out.add(info);
        }
        return out;
    }

    /** The driver in {@code dir}: its meta.json, or else the only .so in it; null if neither. */
    private static Info read(File dir) {
        File meta = new File(dir, "meta.json");
        try {
            if (meta.isFile()) {
                JSONObject o = new JSONObject(new String(Files.readAllBytes(meta.toPath()),
                        StandardCharsets.UTF_8));
                Info info = new Info(dir, o.optString("name", dir.getName()),
                        o.optString("driverVersion", ""), o.optString("libraryName", ""));
                if (!info.library.isEmpty() && info.libraryFile().isFile()) return info;
            }
        } catch (IOException | JSONException e) {
            Log.w("daltavik", "GPU driver " + dir + ": meta.json unreadable: " + e);
        }
        File[] libs = dir.listFiles((d, n) -> n.endsWith(".so"));
        return libs == null || libs.length != 1 ? null
                : new Info(dir, dir.getName(), "", libs[0].getName());
    }

    /** The selected driver, or null for the system's. */
    static Info selected(Context c) {
        String dir = prefs(c).getString("selected", null);
        if (dir == null) return null;
        Info info = read(new File(root(c), dir));
        return info != null && info.dir.getParentFile().equals(root(c)) ? info : null;
    }

    private static void select(Context c, Info info) {
        if (info == null) prefs(c).edit().remove("selected").apply();
        else prefs(c).edit().putString("selected", info.dir.getName()).apply();
    }

    /**
     * The driver list: the system's driver and each installed one, to select; Install opens the
     * file picker, whose answer comes back with {@code request} (then {@link #picked}); Remove
     * deletes the selected driver.
     */
    static void dialog(Activity act, int request) {
        List<Info> list = installed(act);
        Info now = selected(act);
        String[] labels = new String[list.size() + 1];
        labels[0] = Tx.s(R.string.settings_gpu_system_driver);
        int checked = 0;
        for (int i = 0; i < list.size(); i++) {
            labels[i + 1] = list.get(i).label();
            if (now != null && list.get(i).dir.equals(now.dir)) checked = i + 1;
        }
        PadFocus.Builder b = new PadFocus.Builder(act);
        b.setTitle(Tx.s(R.string.common_gpu_driver))
                .setSingleChoiceItems(labels, checked, (d, which) -> {
                    select(act, which == 0 ? null : list.get(which - 1));
                    d.dismiss();
                })
                .setNeutralButton(Tx.s(R.string.settings_gpu_install), (d, w) ->
                        act.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), request))
                .setNegativeButton(Tx.s(R.string.common_cancel), null);
        if (now != null) {
            b.setPositiveButton(Tx.s(R.string.settings_gpu_remove, now.label()), (d, w) -> {
                select(act, null);
                delete(now.dir);
            });
        }
        b.show();
    }

    /** Installs the driver zip the picker gave and selects it. */
    static void picked(Activity act, Uri uri) {
        String name = displayName(act, uri);
        new Thread(() -> {
            String error;
            Info info = null;
            try (InputStream in = act.getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IOException("cannot open " + uri);
                info = install(act, in, name);
                error = info == null ? Tx.s(R.string.settings_gpu_not_a_driver) : null;
            } catch (IOException | SecurityException e) {
                error = String.valueOf(e.getMessage());
            }
            report(act, info, error);
        }, "nx-gpu-driver").start();
    }

    /** The launcher intent's extra {@value #EXTRA}: a driver zip on storage, installed and selected. */
    static void fromIntent(Activity act, Intent intent) {
        String path = intent == null ? null : intent.getStringExtra(EXTRA);
        if (path == null) return;
        // A driver is code the games load, so only ADB control may install one this way.
        if (!Prefs.adbControl(act)) {
            Log.w("daltavik", "gpu_driver " + path + " ignored: ADB control is off");
            return;
        }
        File zip = new File(path);
        new Thread(() -> {
            String error;
            Info info = null;
            try (InputStream in = new FileInputStream(zip)) {
                info = install(act, in, zip.getName());
                error = info == null ? Tx.s(R.string.settings_gpu_not_a_driver) : null;
            } catch (IOException | SecurityException e) {
                error = String.valueOf(e.getMessage());
            }
            report(act, info, error);
        }, "nx-gpu-driver").start();
    }

    /** Selects an installed driver and says so, or says why it failed; on the UI thread. */
    private static void report(Activity act, Info info, String error) {
        act.runOnUiThread(() -> {
            if (info != null) select(act, info);
            if (act.isFinishing()) return;
            // A dialog rather than a toast: closing it gives the page back its focus, which
            // refreshes the GPU driver row.
            new PadFocus.Builder(act).setTitle(Tx.s(R.string.common_gpu_driver))
                    .setMessage(info != null ? Tx.s(R.string.settings_gpu_installed, info.label())
                            : Tx.s(R.string.settings_gpu_not_installed, error))
                    .setPositiveButton(android.R.string.ok, null).show();
        });
    }

    /**
     * Unpacks a driver zip into a new folder named after it (files only, flattened, so no entry
     * can leave the folder). Returns the driver, or null (and nothing kept) when it holds none.
     */
    private static Info install(Context c, InputStream in, String name) throws IOException {
        String base = name == null ? "driver" : name.replaceAll("(?i)\\.zip$", "")
                .replaceAll("[^A-Za-z0-9._ -]", "_").trim();
        if (base.isEmpty() || base.startsWith(".")) base = "driver" + base;
        File dir = new File(root(c), base);
        for (int n = 2; dir.exists(); n++) dir = new File(root(c), base + " (" + n + ")");
        File part = new File(root(c), "." + dir.getName() + ".part");
        delete(part);
        if (!part.mkdirs()) throw new IOException("cannot create " + part);
        try {
            try (ZipInputStream zip = new ZipInputStream(in)) {
                byte[] buf = new byte[65536];
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    if (e.isDirectory()) continue;
                    String file = new File(e.getName()).getName();
                    if (file.isEmpty() || file.startsWith(".")) continue;
                    try (OutputStream o = new FileOutputStream(new File(part, file))) {
                        for (int k; (k = zip.read(buf)) > 0; ) o.write(buf, 0, k);
                    }
                }
            }
            if (read(part) == null || !part.renameTo(dir)) return null;
            return read(dir);
        } finally {
            delete(part);
        }
    }

    private static String displayName(Context c, Uri uri) {
        try (Cursor cur = c.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cur != null && cur.moveToFirst() && !cur.isNull(0)) return cur.getString(0);
        } catch (RuntimeException e) {
            Log.w("daltavik", "no name for " + uri + ": " + e);
        }
        String last = uri.getLastPathSegment();
        return last == null ? "driver" : new File(last).getName();
    }

    private static void delete(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) delete(k);
        f.delete();
    }
}
