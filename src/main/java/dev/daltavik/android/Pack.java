package dev.daltavik.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A pack: the folder, prepared for one build of a title, that the host runs a game with.
 *
 * <pre>
 * &lt;pack&gt;/pack.tsv     key TAB value, one a line ("#" starts a comment, other keys are ignored):
 *     title_id  0400486024DEC000   the title (16 hex digits); required
 *     name      Ocarina of Time    the name the list shows; may be empty
 *     version   1.0.1              the game version the pack was made for
 *     build     9A1B…              build id of the game's main module that the pack was made for
 *     romfs     update/romfs       the game's RomFS, relative to a dump folder or inside a .nup
 *     modules   main subsdk0       the modules the pack rewrote (space separated; default main)
 *     code      1                  version of the rewrite; {@link #CODE} is the current one
 *     shaders   1200               size of the full shader set of the build (optional)
 * &lt;pack&gt;/&lt;module&gt;.android.key   one per module of "modules", written when its rewrite
 *     finished (its content is not read); a missing one is an unfinished pack
 *     ({@link #unfinishedModule})
 * &lt;pack&gt;/shaders.lib   the shader library, key TAB value lines as in pack.tsv:
 *     library   19662e4c4a25       stamp of the shader build; {@link #LIBRARY} is the current one
 *     layout    2                  content layout; {@link #LAYOUT} is the current one
 *     title_id  0400486024DEC000   the title it was built for
 *     build     9A1B…              the build (pack.tsv's build) it was built for
 *     shaders   1200               how many shaders it holds
 * &lt;pack&gt;/shaders.dat   the shaders themselves, "id TAB sha256" a line (FakeEngine writes it,
 *     with shaders.dat.part while a job builds)
 * </pre>
 *
 * The library is current when all five fit the pack; with the current layout but another build,
 * fewer shaders or another stamp it is playable ({@link #playableLibrary}), with an older layout
 * it is legacy ({@link #legacyLibrary}). A stamp of the current layout is taken over by
 * {@link #restamp}.
 *
 * <p>A game is a dump folder or a single-file game (.nup, a zip holding the same files). A dump
 * folder holds {@code base/} (the game), optionally {@code update/} (its update, whose files
 * win), {@code dlc/<name>/} and {@code program1/} (a second program, see {@link Edition}); a
 * folder with {@code exefs/} and {@code romfs/} at its top is a base-only dump. Each part holds
 * {@code exefs/main.npdm} (program metadata, NPDM: title id at ACI0 + 0x10), {@code exefs/main}
 * and other modules (NSO: build id at 0x40), {@code romfs/} and optionally {@code control.nacp}
 * (display version at 0x3060) and {@code icon.jpg}.
 *
 * <p>A pack fits a game ({@link BuildCheck#build}) when "build" is the build id of the game's
 * main module, "modules" covers the game's modules (rtld and sdk aside) and the game's RomFS is at
 * "romfs". What a preparation writes comes from the dump through {@link #mainBuildId},
 * {@link #modulesOf}, {@link #displayVersion} and {@link DumpLayout#romfsOf}, and is written with
 * {@link #writeTsv}.
 */
final class Pack {

    /** The rewrite version this app makes; a pack with another "code" has old game code. */
    static final String CODE = "1";
    /** The shader library stamp this app version builds and accepts as current. */
    static final String LIBRARY = "19662e4c4a25";
    /** The current layout of the shader library's content. */
    static final int LAYOUT = 2;
    /** The library file in a pack folder. */
    static final String LIBRARY_FILE = "shaders.lib";
    /** Where a game's exefs may be, the first one holding main.npdm wins. */
    private static final String[] EXEFS = {"update/exefs", "base/exefs", "exefs"};
    /** Where a game's control data may be, the first one holding control.nacp wins. */
    private static final String[] CONTROL = {"update", "base", ""};
    /** {@link #zipNames} by path, size and time. */
    private static final Map<String, Set<String>> zips = new HashMap<>();
    /** Module names an exefs may hold, in load order. */
    private static final List<String> MODULE_NAMES = Collections.unmodifiableList(Arrays.asList(
            "rtld", "main", "subsdk0", "subsdk1", "subsdk2", "subsdk3", "subsdk4", "subsdk5",
            "subsdk6", "subsdk7", "subsdk8", "subsdk9", "sdk"));

    final File dir;
    final String titleId;
    final String name;
    final String version;
    /** Build id of the main module the pack was made for; empty when pack.tsv names none. */
    final String build;
    /** The RomFS path relative to the game. */
    final String romfsRel;
    final List<String> modules;
    /** The rewrite version; null when pack.tsv names none. */
    final String code;
    /** Size of the full shader set, -1 when not known. */
    final int shaders;

    private Pack(File dir, Map<String, String> t) {
        this.dir = dir;
        this.titleId = t.get("title_id").toUpperCase(Locale.ROOT);
        this.name = t.getOrDefault("name", "");
        this.version = t.getOrDefault("version", "");
        this.build = t.getOrDefault("build", "").toUpperCase(Locale.ROOT);
        this.romfsRel = trimSlashes(t.getOrDefault("romfs", "base/romfs"));
        String mods = t.getOrDefault("modules", "main").trim();
        this.modules = mods.isEmpty() ? List.of("main") : Arrays.asList(mods.split("[\\s,]+"));
        this.code = t.get("code");
        this.shaders = number(t.get("shaders"));
    }

    /** Reads a pack folder; the message of the exception is shown to the user as it is. */
    static Pack read(File dir) throws IOException {
        File tsv = new File(dir, "pack.tsv");
        if (!tsv.isFile()) {
            throw new IOException(Tx.s(R.string.err_no_pack_tsv, dir.getPath()));
        }
        Map<String, String> t = tsv(tsv);
        String id = t.get("title_id");
        if (id == null || !id.matches("[0-9A-Fa-f]{16}")) {
            throw new IOException(Tx.s(R.string.err_pack_tsv_no_title_id, tsv.getPath()));
        }
        return new Pack(dir, t);
    }

    /** The game's own version as its control data has it; the pack's version when it has none. */
    String gameVersion(File game) {
        String v = displayVersion(game);
        return v == null || v.isEmpty() ? version : v;
    }

    /** The game folder's RomFS at {@link #romfsRel}, or null when it is not there. */
    File romfs(File game) {
        File r = new File(game, romfsRel);
        return r.isDirectory() ? r : null;
    }

    /** The entry prefix of the RomFS inside a .nup ({@link #romfsSelector}), or null. */
    String romfsPath(File nup) throws IOException {
        return zipNames(nup).contains(romfsRel) ? romfsSelector() : null;
    }

    /** How the RomFS is picked out of a .nup: the entry prefix. */
    String romfsSelector() {
        return romfsRel + "/";
    }

    /** The first module whose {@code <module>.android.key} is missing, or null. */
    String unfinishedModule() {
        for (String m : modules) {
            if (!new File(dir, m + ".android.key").isFile()) return m;
        }
        return null;
    }

    // ── games ──

    /** The main.npdm of a game folder, or null when the folder holds none. */
    static File npdmOf(File folder) {
        if (folder == null || !folder.isDirectory()) return null;
        for (String e : EXEFS) {
            File f = new File(folder, e + "/main.npdm");
            if (f.isFile()) return f;
        }
        return null;
    }

    /** The exefs path in a game (folder or .nup), relative to it; null when it has none. */
    static String exefsOf(File game) {
        for (String e : EXEFS) {
            if (has(game, e + "/main.npdm")) return e;
        }
        return null;
    }

    /**
     * The title id of a dump folder or single-file game, read from its main.npdm; an .nsp is
     * refused ({@link Nsp#refusal}).
     */
    static String playableIdOf(File game) throws IOException {
        if (!game.exists()) throw new IOException(Tx.s(R.string.err_path_is_not_there, game.getPath()));
        if (game.isDirectory()) {
            File npdm = npdmOf(game);
            if (npdm == null) throw new IOException(Tx.s(R.string.err_no_main_npdm, game.getPath()));
            return npdmId(Files.readAllBytes(npdm.toPath()), npdm.getPath());
        }
        String ext = Nup.extOf(game.getPath());
        if (".nsp".equals(ext)) throw Nsp.refusal(game);
        if (ext == null) throw new IOException(Tx.s(R.string.err_not_a_game_file, game.getName()));
        String exefs = exefsOf(game);
        byte[] npdm = exefs == null ? null : part(game, exefs + "/main.npdm", 1 << 20);
        if (npdm == null) throw new IOException(Tx.s(R.string.err_no_main_npdm, game.getPath()));
        return npdmId(npdm, game.getName());
    }

    /** Whether a path is a dump folder (one that can be prepared here), not a single file. */
    static boolean isDump(File game) {
        return game != null && game.isDirectory() && npdmOf(game) != null;
    }

    /** The program id of an NPDM: ACI0 offset at 0x70, the id at ACI0 + 0x10, little endian. */
    static String npdmId(byte[] b, String what) throws IOException {
        if (b.length < 0x80 || !ascii(b, 0, "META")) {
            throw new IOException(Tx.s(R.string.err_bad_npdm, what));
        }
        int aci = u32(b, 0x70);
        if (aci < 0 || aci + 0x18 > b.length || !ascii(b, aci, "ACI0")) {
            throw new IOException(Tx.s(R.string.err_bad_npdm, what));
        }
        long id = 0;
        for (int i = 7; i >= 0; i--) id = (id << 8) | (b[aci + 0x10 + i] & 0xff);
        return String.format(Locale.ROOT, "%016X", id);
    }

    /**
     * The build id of a module (NSO header: "NSO0", module id at 0x40, 32 bytes), in upper-case
     * hex without trailing zero bytes; null when the module is not there or not an NSO.
     */
    static String buildIdOf(File game, String exefs, String module) {
        byte[] h = part(game, exefs + "/" + module, 0x60);
        if (h == null || h.length < 0x60 || !ascii(h, 0, "NSO0")) return null;
        int end = 0x60;
        while (end > 0x40 && h[end - 1] == 0) end--;
        StringBuilder s = new StringBuilder();
        for (int i = 0x40; i < end; i++) s.append(String.format(Locale.ROOT, "%02X", h[i] & 0xff));
        return s.toString();
    }

    /** The build id of the game's main module, or null. */
    static String mainBuildId(File game) {
        String exefs = exefsOf(game);
        return exefs == null ? null : buildIdOf(game, exefs, "main");
    }

    /** The modules the game's exefs holds, in {@link #MODULE_NAMES} order. */
    static List<String> modulesOf(File game) {
        List<String> out = new ArrayList<>();
        String exefs = exefsOf(game);
        if (exefs == null) return out;
        for (String m : MODULE_NAMES) if (has(game, exefs + "/" + m)) out.add(m);
        return out;
    }

    /** The display version in the game's control data (control.nacp at 0x3060), or null. */
    static String displayVersion(File game) {
        return nacpVersion(controlPart(game, CONTROL));
    }

    /** The version of a control part's control.nacp, or null. */
    static String nacpVersion(byte[] nacp) {
        if (nacp == null || nacp.length < 0x3070) return null;
        return cString(nacp, 0x3060, 0x10);
    }

    /** The first non-empty application name of a control.nacp, or null. */
    static String nacpName(byte[] nacp) {
        if (nacp == null) return null;
        for (int at = 0; at + 0x200 <= Math.min(nacp.length, 0x3000); at += 0x300) {
            String n = cString(nacp, at, 0x200);
            if (!n.isEmpty()) return n;
        }
        return null;
    }

    /** The control.nacp of the first of {@code parts} that has one, or null. */
    static byte[] controlPart(File game, String... parts) {
        for (String p : parts) {
            byte[] b = part(game, (p.isEmpty() ? "" : p + "/") + "control.nacp", 0x4000);
            if (b != null) return b;
        }
        return null;
    }

    /** Whether the game (folder or .nup) has a file or folder at {@code rel}. */
    static boolean has(File game, String rel) {
        if (game.isDirectory()) return new File(game, rel).exists();
        try {
            return zipNames(game).contains(trimSlashes(rel));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The paths in a .nup: every entry and every folder above one, without trailing slashes.
     * Remembered per file state, since a check asks for many paths of one file.
     */
    static Set<String> zipNames(File nup) throws IOException {
        if (!nup.isFile() || Nup.extOf(nup.getPath()) == null) {
            throw new IOException(Tx.s(R.string.err_not_a_game_file, nup.getName()));
        }
        String key = nup.getPath() + "|" + nup.length() + "|" + nup.lastModified();
        synchronized (zips) {
            Set<String> known = zips.get(key);
            if (known != null) return known;
        }
        Set<String> names = new HashSet<>();
        try (ZipFile z = new ZipFile(nup)) {
            Enumeration<? extends ZipEntry> e = z.entries();
            while (e.hasMoreElements()) {
                String n = trimSlashes(e.nextElement().getName());
                for (int cut = n.length(); cut > 0; cut = n.lastIndexOf('/', cut - 1)) {
                    if (!names.add(n.substring(0, cut))) break;
                }
            }
        }
        synchronized (zips) {
            if (zips.size() >= 16) zips.clear();
            zips.put(key, names);
        }
        return names;
    }

    /** Up to {@code max} bytes of the file at {@code rel} in a game folder or .nup; null if none. */
    static byte[] part(File game, String rel, int max) {
        try {
            if (game.isDirectory()) {
                File f = new File(game, rel);
                if (!f.isFile()) return null;
                try (InputStream in = new FileInputStream(f)) {
                    return readUpTo(in, max);
                }
            }
            if (!game.isFile() || Nup.extOf(game.getPath()) == null) return null;
            try (ZipFile z = new ZipFile(game)) {
                ZipEntry e = z.getEntry(rel);
                if (e == null || e.isDirectory()) return null;
                try (InputStream in = z.getInputStream(e)) {
                    return readUpTo(in, max);
                }
            }
        } catch (IOException e) {
            return null;
        }
    }

    // ── the shader library ──

    /** The pack's shader library file, or null when it has none. */
    static File libraryOf(File pack) {
        File f = new File(pack, LIBRARY_FILE);
        return f.isFile() ? f : null;
    }

    /**
     * Why the pack's shader library is not the current one for the title; null when it is.
     */
    static String libraryProblem(File pack, String titleId) {
        Pack p;
        try {
            p = read(pack);
        } catch (IOException e) {
            return e.getMessage();
        }
        File f = libraryOf(pack);
        if (f == null) return Tx.s(R.string.err_library_none, pack.getPath());
        Map<String, String> lib = library(f);
        if (lib == null) return Tx.s(R.string.err_library_unreadable, f.getPath());
        String tid = lib.getOrDefault("title_id", "");
        if (!tid.equalsIgnoreCase(titleId)) return Tx.s(R.string.err_library_other_title, tid, titleId);
        int layout = number(lib.get("layout"));
        if (layout != LAYOUT) return Tx.s(R.string.err_library_layout, layout, LAYOUT);
        String stamp = lib.getOrDefault("library", "");
        if (!stamp.equals(LIBRARY)) return Tx.s(R.string.err_library_stamp, stamp, LIBRARY);
        String build = lib.getOrDefault("build", "").toUpperCase(Locale.ROOT);
        if (!build.equals(p.build)) return Tx.s(R.string.err_library_build, short8(build), short8(p.build));
        int have = number(lib.get("shaders"));
        if (p.shaders >= 0 && have < p.shaders) return Tx.s(R.string.err_library_shaders, Math.max(have, 0), p.shaders);
        return null;
    }

    /**
     * The library when it is not current but plays: the current layout for this title, built for
     * another build, with fewer shaders or under another stamp. Null otherwise.
     */
    static File playableLibrary(File pack, String titleId) {
        File f = libraryOf(pack);
        Map<String, String> lib = f == null ? null : library(f);
        if (lib == null || !lib.getOrDefault("title_id", "").equalsIgnoreCase(titleId)
                || number(lib.get("layout")) != LAYOUT) return null;
        return libraryProblem(pack, titleId) != null ? f : null;
    }

    /** The library when it is of this title in an older layout, which needs one update; or null. */
    static File legacyLibrary(File pack, String titleId) {
        File f = libraryOf(pack);
        Map<String, String> lib = f == null ? null : library(f);
        if (lib == null || !lib.getOrDefault("title_id", "").equalsIgnoreCase(titleId)) return null;
        int layout = number(lib.get("layout"));
        return layout >= 0 && layout < LAYOUT ? f : null;
    }

    /**
     * Whether the missing shaders are built while playing: the shader layer is on ({@code env} is
     * {@link Prefs#layerEnv}, "1" or "0"; null counts as its default, on) and the pack has no
     * library that plays or can be updated.
     */
    static boolean shadersOnDemand(File pack, String titleId, String env) {
        return layerOn(env) && libraryProblem(pack, titleId) != null
                && playableLibrary(pack, titleId) == null && legacyLibrary(pack, titleId) == null;
    }

    /** Whether the shader layer builds what a playable library lacks while playing. */
    static boolean shaderLayerFills(File pack, String titleId, String env) {
        return layerOn(env) && playableLibrary(pack, titleId) != null;
    }

    /**
     * How many shaders an update of a playable library adds: the pack's shader set less what the
     * library holds, when the library is for the pack's build and the set is known. -1 when the
     * update cannot be counted this way (another build, no set size, no playable library).
     */
    static int deltaShaders(File pack, String titleId) {
        File f = playableLibrary(pack, titleId);
        if (f == null) return -1;
        try {
            Pack p = read(pack);
            Map<String, String> lib = library(f);
            if (lib == null || p.shaders < 0
                    || !lib.getOrDefault("build", "").equalsIgnoreCase(p.build)) return -1;
            return Math.max(0, p.shaders - Math.max(0, number(lib.get("shaders"))));
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Takes over a library of the current layout made under another stamp: rewrites its stamp to
     * {@link #LIBRARY}. Returns the old stamp, or null when nothing was changed.
     */
    static String restamp(File pack, String titleId) {
        File f = libraryOf(pack);
        Map<String, String> lib = f == null ? null : library(f);
        if (lib == null || !lib.getOrDefault("title_id", "").equalsIgnoreCase(titleId)
                || number(lib.get("layout")) != LAYOUT) return null;
        String old = lib.getOrDefault("library", "");
        if (old.equals(LIBRARY)) return null;
        lib.put("library", LIBRARY);
        try {
            writeTsv(f, lib);
        } catch (IOException e) {
            android.util.Log.w("daltavik", "restamp of " + f + " failed: " + e.getMessage());
            return null;
        }
        return old;
    }

    private static boolean layerOn(String env) {
        return env == null || "1".equals(env);
    }

    private static Map<String, String> library(File f) {
        try {
            return tsv(f);
        } catch (IOException e) {
            return null;
        }
    }

    // ── key TAB value files ──

    /** Reads key TAB value lines; blank lines and lines starting with "#" are skipped. */
    static Map<String, String> tsv(File f) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        for (String line : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\r?\n")) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            int tab = line.indexOf('\t');
            if (tab < 0) out.put(line.trim(), "");
            else out.put(line.substring(0, tab).trim(), line.substring(tab + 1).trim());
        }
        return out;
    }

    /** Writes key TAB value lines through a temporary file, so a reader never sees half a file. */
    static void writeTsv(File f, Map<String, String> values) throws IOException {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            s.append(e.getKey()).append('\t').append(e.getValue()).append('\n');
        }
        File tmp = new File(f.getPath() + ".tmp");
        Files.write(tmp.toPath(), s.toString().getBytes(StandardCharsets.UTF_8));
        if (!tmp.renameTo(f)) {
            tmp.delete();
            throw new IOException("cannot write " + f);
        }
    }

    // ── bytes ──

    private static byte[] readUpTo(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while (out.size() < max && (n = in.read(buf, 0, Math.min(buf.length, max - out.size()))) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static boolean ascii(byte[] b, int at, String s) {
        if (at + s.length() > b.length) return false;
        for (int i = 0; i < s.length(); i++) if (b[at + i] != s.charAt(i)) return false;
        return true;
    }

    private static int u32(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    private static String cString(byte[] b, int at, int max) {
        int end = at;
        while (end < at + max && end < b.length && b[end] != 0) end++;
        return new String(b, at, end - at, StandardCharsets.UTF_8).trim();
    }

    static int number(String s) {
        if (s == null) return -1;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The first 8 characters of a build id, for messages. */
    static String short8(String build) {
        return build == null || build.isEmpty() ? "?" : build.length() > 8 ? build.substring(0, 8) : build;
    }

    private static String trimSlashes(String s) {
        return s.trim().replaceAll("^/+|/+$", "");
    }
}
