package dev.daltavik.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The simulated pack engine ({@link PackEngine#create}): each command does its work on the files
 * for real, in small units with a pause between them so progress moves, and writes its lines to
 * the log file: "progress DONE/TOTAL" as it goes, "error: TEXT" when it fails. {@link #interrupt}
 * ends the running command at its next unit with {@link PackEngine#INTERRUPTED}; what it finished
 * stays, so the command run again continues from there.
 *
 * <p>Commands, each with argv {dump, pack, title id}, writing the pack as {@link Pack} reads it:
 * <ul>
 * <li>"scan": pack.tsv from the dump (title, main build, modules, version, RomFS, the size of the
 * shader set); deletes the module keys that do not fit the dump's modules.
 * <li>"rewrite": reads each module whose key does not fit and writes its
 * {@code <module>.android.key} (module, build, code, size, sha256), then pack.tsv's "code".
 * <li>"sample": checks a library of another build against the dump, keeps the shaders that fit
 * and marks it as this build's, so {@link Pack#deltaShaders} counts the rest.
 * <li>"shaders": builds the shaders the pack does not hold into {@code shaders.dat.part}.
 * <li>"finish": writes the whole library, {@code shaders.dat} ("id TAB sha256" records) and
 * {@code shaders.lib} with the current stamp and layout.
 * </ul>
 * The shader set of a build: 512 shaders of the game code (one in eight depends on the main
 * build id) and 16 variants of each shader source (.bnsh, .bfsha, .spv, .glsl) in the RomFS.
 */
final class FakeEngine implements PackEngine {

    /** Pause between units of work, in milliseconds; tests may shorten it. */
    static volatile long unitMs = 40;

    private volatile boolean interrupted;
    private OutputStream log;

    @Override public synchronized int run(String fn, String[] argv, String logFile) {
        interrupted = false;
        try (OutputStream out = new FileOutputStream(logFile, true)) {
            log = out;
            line("== " + fn + " " + String.join(" ", argv));
            try {
                if (argv.length < 3) throw new Failure("usage: " + fn + " DUMP PACK TITLE_ID");
                File dump = new File(argv[0]), pack = new File(argv[1]);
                String titleId = argv[2];
                switch (fn) {
                    case "scan": scan(dump, pack, titleId); break;
                    case "rewrite": rewrite(dump, pack, titleId); break;
                    case "sample": sample(dump, pack, titleId); break;
                    case "shaders": shaders(dump, pack, titleId); break;
                    case "finish": finish(dump, pack, titleId); break;
                    default: throw new Failure("unknown command " + fn);
                }
                line("== " + fn + " done");
                return 0;
            } catch (Stopped s) {
                line("== " + fn + " interrupted");
                return INTERRUPTED;
            } catch (Failure | IOException e) {
                line("error: " + e.getMessage());
                return 1;
            } finally {
                log = null;
            }
        } catch (IOException e) {
            return 2;
        }
    }

    @Override public void interrupt() {
        interrupted = true;
    }

    @Override public boolean simulated() {
        return true;
    }

    /** The command ends here when it was interrupted; otherwise one unit of time passes. */
    private void unit() throws Stopped {
        if (interrupted) throw new Stopped();
        try {
            Thread.sleep(unitMs);
        } catch (InterruptedException e) {
            throw new Stopped();
        }
        if (interrupted) throw new Stopped();
    }

    private void progress(long done, long total) throws IOException {
        line("progress " + done + "/" + total);
    }

    /** A log line; progress and error lines go without a time, so they read as they are. */
    private void line(String text) throws IOException {
        if (log == null) return;
        String stamp = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT).format(new Date());
        if (text.startsWith("progress ") || text.startsWith("error: "))
            log.write((text + "\n").getBytes(StandardCharsets.UTF_8));
        else log.write((stamp + " " + text + "\n").getBytes(StandardCharsets.UTF_8));
        log.flush();
    }

    // ── scan: pack.tsv from the dump ──

    /**
     * Reads the dump (title id, main build id, modules, version, RomFS, shader set) and writes
     * pack.tsv. Keys that were made for other module builds, or for modules the dump no longer
     * has, are deleted, so the pack reads unfinished until "rewrite" has remade them.
     */
    private void scan(File dump, File pack, String titleId) throws IOException, Stopped, Failure {
        String id = Pack.playableIdOf(dump);
        if (!id.equalsIgnoreCase(titleId)) throw new Failure("the dump holds " + id + ", not " + titleId);
        String cut = Profile.missing(id, dump.getName());
        if (cut != null) throw new Failure(cut);
        String exefs = Pack.exefsOf(dump);
        if (exefs == null) throw new Failure("no exefs with main.npdm in " + dump);
        String build = Pack.buildIdOf(dump, exefs, "main");
        if (build == null) throw new Failure(exefs + "/main is not an NSO module");
        line("title " + id + ", main build " + build + ", exefs " + exefs);
        List<String> modules = rewritten(dump);
        String romfs = romfsOf(dump);
        if (romfs == null) throw new Failure("no romfs in " + dump);
        int steps = 4 + modules.size();
        int done = 0;
        progress(done, steps);
        Map<String, String> set = shaderSet(dump, romfs, id, build);
        unit();
        progress(++done, steps);
        if (!pack.isDirectory() && !pack.mkdirs()) throw new Failure("cannot make the pack folder " + pack);
        // Keys that do not fit the dump's modules go; the rest are kept.
        File[] keys = pack.listFiles((d, n) -> n.endsWith(".android.key"));
        if (keys != null) for (File k : keys) {
            String m = k.getName().substring(0, k.getName().length() - ".android.key".length());
            String now = modules.contains(m) ? Pack.buildIdOf(dump, exefs, m) : null;
            Map<String, String> key = Pack.tsv(k);
            if (now != null && now.equalsIgnoreCase(key.getOrDefault("build", ""))) {
                line("kept " + k.getName() + " (build " + Pack.short8(now) + ")");
            } else {
                if (!k.delete()) throw new Failure("cannot delete " + k);
                line("removed " + k.getName() + ": made for " + (now == null ? "a module the dump lacks"
                        : "build " + Pack.short8(key.getOrDefault("build", "")) + ", the dump has "
                        + Pack.short8(now)));
            }
        }
        for (String m : modules) {
            unit();
            line("module " + m + ": build " + Pack.buildIdOf(dump, exefs, m));
            progress(++done, steps);
        }
        Map<String, String> t = new LinkedHashMap<>();
        File tsv = new File(pack, "pack.tsv");
        if (tsv.isFile()) {
            Map<String, String> old = Pack.tsv(tsv);
            if (id.equalsIgnoreCase(old.getOrDefault("title_id", ""))) t.putAll(old);
        }
        Profile prof = Profile.of(id);
        String version = Pack.displayVersion(dump);
        t.put("title_id", id);
        t.put("name", prof != null ? prof.name : nameOf(dump, id));
        t.put("version", version == null ? "" : version);
        t.put("build", build);
        t.put("romfs", romfs);
        t.put("modules", String.join(" ", modules));
        t.put("shaders", String.valueOf(set.size()));
        unit();
        Pack.writeTsv(tsv, t);
        progress(++done, steps);
        line("pack.tsv written: version " + t.get("version") + ", romfs " + romfs + ", modules "
                + t.get("modules") + ", " + set.size() + " shaders in the set");
        if (prof != null && version != null && !version.isEmpty()
                && !Arrays.asList(prof.versions).contains(version))
            line("warning: version " + version + " is not one this app version runs ("
                    + String.join(", ", prof.versions) + ")");
        unit();
        progress(steps, steps);
    }

    /** The modules a pack rewrites: those of the dump's exefs but the loader and the SDK. */
    private static List<String> rewritten(File dump) {
        List<String> out = new ArrayList<>();
        for (String m : Pack.modulesOf(dump)) if (!m.equals("rtld") && !m.equals("sdk")) out.add(m);
        return out;
    }

    /** The dump's RomFS relative to it: the update's when it has one. */
    private static String romfsOf(File dump) {
        for (String r : new String[]{"update/romfs", "base/romfs", "romfs"})
            if (Pack.has(dump, r)) return r;
        return null;
    }

    private static String nameOf(File dump, String id) {
        String n = Pack.nacpName(Pack.controlPart(dump, "update", "base", ""));
        return n == null ? id : n;
    }

    // ── rewrite: the game code ──

    /**
     * Rewrites every module whose key does not fit (missing, of another build, or of an older
     * rewrite): reads the module through and writes {@code <module>.android.key}, then marks
     * pack.tsv with the current rewrite version ({@link Pack#CODE}).
     */
    private void rewrite(File dump, File pack, String titleId) throws IOException, Stopped, Failure {
        Pack p = readPack(pack, titleId);
        String exefs = Pack.exefsOf(dump);
        if (exefs == null) throw new Failure("no exefs with main.npdm in " + dump);
        List<String> todo = new ArrayList<>();
        long units = 0;
        for (String m : p.modules) {
            File mod = new File(dump, exefs + "/" + m);
            String build = Pack.buildIdOf(dump, exefs, m);
            if (build == null || !mod.isFile()) throw new Failure("module " + m + " is not in " + dump);
            File kf = new File(pack, m + ".android.key");
            Map<String, String> key = kf.isFile() ? Pack.tsv(kf) : null;
            if (key != null && build.equalsIgnoreCase(key.getOrDefault("build", ""))
                    && Pack.CODE.equals(key.get("code"))
                    && String.valueOf(mod.length()).equals(key.get("size"))) {
                line("kept " + kf.getName());
                continue;
            }
            todo.add(m);
            units += chunks(mod.length());
        }
        long done = 0;
        progress(0, Math.max(units, 1));
        for (String m : todo) {
            File mod = new File(dump, exefs + "/" + m);
            long n = chunks(mod.length()), size = mod.length();
            MessageDigest sha = sha();
            try (InputStream in = new FileInputStream(mod)) {
                byte[] buf = new byte[(int) Math.max(1, (size + n - 1) / n)];
                for (long c = 0; c < n; c++) {
                    unit();
                    int r, got = 0;
                    while (got < buf.length && (r = in.read(buf, got, buf.length - got)) > 0) got += r;
                    sha.update(buf, 0, got);
                    progress(++done, units);
                }
            }
            Map<String, String> key = new LinkedHashMap<>();
            key.put("module", m);
            key.put("build", Pack.buildIdOf(dump, exefs, m));
            key.put("code", Pack.CODE);
            key.put("size", String.valueOf(size));
            key.put("sha256", hex(sha.digest()));
            Pack.writeTsv(new File(pack, m + ".android.key"), key);
            line("rewrote " + m + " (" + size + " bytes) -> " + m + ".android.key");
        }
        if (!Pack.CODE.equals(p.code)) {
            File tsv = new File(pack, "pack.tsv");
            Map<String, String> t = Pack.tsv(tsv);
            t.put("code", Pack.CODE);
            Pack.writeTsv(tsv, t);
            line("pack.tsv: code " + Pack.CODE);
        }
        progress(Math.max(units, 1), Math.max(units, 1));
    }

    /** Units a module's rewrite takes: one per 256 KiB, at least 8. */
    private static long chunks(long size) {
        return Math.max(8, size >> 18);
    }

    // ── the shader library ──

    /**
     * Checks a library against the dump (one of another build, or with no set size known): keeps
     * the shaders that fit this build, and marks the library as this build's with that many, so
     * the update only builds the rest ({@link Pack#deltaShaders}).
     */
    private void sample(File dump, File pack, String titleId) throws IOException, Stopped, Failure {
        Pack p = readPack(pack, titleId);
        File lib = Pack.libraryOf(pack);
        if (lib == null) throw new Failure("no shader library in " + pack);
        Map<String, String> meta = Pack.tsv(lib);
        if (!titleId.equalsIgnoreCase(meta.getOrDefault("title_id", ""))
                || Pack.number(meta.get("layout")) != Pack.LAYOUT)
            throw new Failure(lib + " is not a library of this layout for " + titleId);
        Map<String, String> set = shaderSet(dump, p.romfsRel, p.titleId, p.build);
        List<String[]> records = records(new File(pack, DATA));
        Map<String, String> fit = new LinkedHashMap<>();
        int i = 0;
        progress(0, Math.max(records.size(), 1));
        for (String[] r : records) {
            if (i++ % 8 == 0) {
                unit();
                progress(i, records.size());
            }
            if (r[1].equals(set.get(r[0]))) fit.put(r[0], r[1]);
        }
        writeRecords(new File(pack, DATA), fit, set);
        meta.put("build", p.build);
        meta.put("shaders", String.valueOf(fit.size()));
        Pack.writeTsv(lib, meta);
        if (p.shaders < 0) setShaders(pack, set.size());
        line("checked " + records.size() + " shaders of " + lib.getName() + ": " + fit.size()
                + " fit build " + Pack.short8(p.build) + ", " + (set.size() - fit.size())
                + " to build");
        progress(records.size(), Math.max(records.size(), 1));
    }

    /**
     * Builds the shaders of the set that the library and earlier runs do not hold yet, into
     * {@code shaders.dat.part}; the library in use stays as it is until "finish".
     */
    private void shaders(File dump, File pack, String titleId) throws IOException, Stopped, Failure {
        Pack p = readPack(pack, titleId);
        Map<String, String> set = shaderSet(dump, p.romfsRel, p.titleId, p.build);
        Map<String, String> have = held(pack, titleId, set);
        File part = new File(pack, DATA + ".part");
        int kept = have.size();
        List<String> todo = new ArrayList<>();
        for (String id : set.keySet()) if (!have.containsKey(id)) todo.add(id);
        line("shaders: " + set.size() + " in the set, " + kept + " held, " + todo.size() + " to build");
        long done = kept;
        progress(done, set.size());
        try (OutputStream out = new FileOutputStream(part, true)) {
            for (int i = 0; i < todo.size(); i += BATCH) {
                unit();
                StringBuilder b = new StringBuilder();
                for (int k = i; k < Math.min(todo.size(), i + BATCH); k++)
                    b.append(todo.get(k)).append('\t').append(set.get(todo.get(k))).append('\n');
                out.write(b.toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
                done = Math.min(set.size(), done + BATCH);
                progress(done, set.size());
            }
        }
        progress(set.size(), set.size());
    }

    /**
     * Makes the library whole: the shaders it held that fit and the ones built, written as the
     * current library ({@link Pack#LIBRARY}, {@link Pack#LAYOUT}) of the pack's build.
     */
    private void finish(File dump, File pack, String titleId) throws IOException, Stopped, Failure {
        Pack p = readPack(pack, titleId);
        progress(0, 3);
        Map<String, String> set = shaderSet(dump, p.romfsRel, p.titleId, p.build);
        Map<String, String> have = held(pack, titleId, set);
        unit();
        progress(1, 3);
        if (have.size() < set.size())
            throw new Failure("the library lacks " + (set.size() - have.size())
                    + " shaders of the set; build the shaders again");
        writeRecords(new File(pack, DATA), have, set);
        Map<String, String> meta = new LinkedHashMap<>();
        meta.put("library", Pack.LIBRARY);
        meta.put("layout", String.valueOf(Pack.LAYOUT));
        meta.put("title_id", p.titleId);
        meta.put("build", p.build);
        meta.put("shaders", String.valueOf(set.size()));
        Pack.writeTsv(new File(pack, Pack.LIBRARY_FILE), meta);
        File part = new File(pack, DATA + ".part");
        if (part.exists() && !part.delete()) line("warning: " + part + " not deleted");
        unit();
        progress(2, 3);
        if (p.shaders != set.size()) setShaders(pack, set.size());
        line("library " + Pack.LIBRARY + " written: " + set.size() + " shaders for build "
                + Pack.short8(p.build));
        unit();
        progress(3, 3);
    }

    /** The shader records file beside the library: "id TAB hash" lines. */
    private static final String DATA = "shaders.dat";
    /** Shaders built per unit of time. */
    private static final int BATCH = 2;
    /** Shaders of the game code in every set; one in eight depends on the build. */
    private static final int CODE_SHADERS = 512;
    private static final List<String> SOURCES = Arrays.asList(".bnsh", ".bfsha", ".spv", ".glsl");

    /**
     * The shader set of a dump's build, id to the hash a built shader has: the game code's shaders
     * (one in eight depends on the main build id) and 16 variants of each shader source in the
     * RomFS (depending on the file's bytes).
     */
    private Map<String, String> shaderSet(File dump, String romfs, String titleId, String build)
            throws IOException {
        Map<String, String> set = new LinkedHashMap<>();
        for (int i = 0; i < CODE_SHADERS; i++) {
            String id = "code/" + i;
            set.put(id, hash(titleId + "|" + id + "|" + (i % 8 == 0 ? build.toUpperCase(Locale.ROOT) : "")));
        }
        File root = new File(dump, romfs);
        List<File> files = new ArrayList<>();
        walk(root, files);
        for (File f : files) {
            String name = f.getName().toLowerCase(Locale.ROOT);
            if (SOURCES.stream().noneMatch(name::endsWith)) continue;
            String rel = root.toPath().relativize(f.toPath()).toString().replace('\\', '/');
            MessageDigest sha = sha();
            try (InputStream in = new FileInputStream(f)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) sha.update(buf, 0, n);
            }
            String src = hex(sha.digest());
            for (int k = 0; k < 16; k++) {
                String id = "romfs/" + rel + "#" + k;
                set.put(id, hash(titleId + "|" + id + "|" + src));
            }
        }
        return set;
    }

    private static void walk(File dir, List<File> out) {
        File[] in = dir.listFiles();
        if (in == null) return;
        Arrays.sort(in);
        for (File f : in) {
            if (f.isDirectory()) walk(f, out);
            else out.add(f);
        }
    }

    /**
     * The shaders the pack holds that fit the set: those of a library of this layout and title,
     * and those built by earlier runs into the part file.
     */
    private static Map<String, String> held(File pack, String titleId, Map<String, String> set)
            throws IOException {
        Map<String, String> have = new LinkedHashMap<>();
        File lib = Pack.libraryOf(pack);
        if (lib != null) {
            Map<String, String> meta = Pack.tsv(lib);
            if (titleId.equalsIgnoreCase(meta.getOrDefault("title_id", ""))
                    && Pack.number(meta.get("layout")) == Pack.LAYOUT)
                for (String[] r : records(new File(pack, DATA)))
                    if (r[1].equals(set.get(r[0]))) have.put(r[0], r[1]);
        }
        for (String[] r : records(new File(pack, DATA + ".part")))
            if (r[1].equals(set.get(r[0]))) have.put(r[0], r[1]);
        return have;
    }

    /** The "id TAB hash" records of a file; a broken line (a cut-off write) is skipped. */
    private static List<String[]> records(File f) throws IOException {
        List<String[]> out = new ArrayList<>();
        if (!f.isFile()) return out;
        for (String line : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\n")) {
            int tab = line.indexOf('\t');
            if (tab > 0 && line.length() - tab - 1 == 64) out.add(new String[]{line.substring(0, tab),
                    line.substring(tab + 1)});
        }
        return out;
    }

    /** Writes records in the set's order, through a temporary file. */
    private static void writeRecords(File f, Map<String, String> records, Map<String, String> set)
            throws IOException {
        StringBuilder b = new StringBuilder();
        for (String id : set.keySet())
            if (records.containsKey(id)) b.append(id).append('\t').append(records.get(id)).append('\n');
        File tmp = new File(f.getPath() + ".tmp");
        Files.write(tmp.toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
        if (!tmp.renameTo(f)) {
            tmp.delete();
            throw new IOException("cannot write " + f);
        }
    }

    private static void setShaders(File pack, int n) throws IOException {
        File tsv = new File(pack, "pack.tsv");
        Map<String, String> t = Pack.tsv(tsv);
        t.put("shaders", String.valueOf(n));
        Pack.writeTsv(tsv, t);
    }

    private static Pack readPack(File pack, String titleId) throws IOException, Failure {
        Pack p = Pack.read(pack);
        if (!p.titleId.equalsIgnoreCase(titleId))
            throw new Failure("the pack " + pack + " is for " + p.titleId + ", not " + titleId);
        return p;
    }

    private static MessageDigest sha() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hash(String s) {
        return hex(sha().digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        return s.toString();
    }

    /** The command was interrupted. */
    private static final class Stopped extends Exception {
        Stopped() { super("interrupted"); }
    }

    /** The command cannot do its work; the message goes to the log as its error line. */
    private static final class Failure extends Exception {
        Failure(String message) { super(message); }
    }
}
