package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * On-device preparation: turns a dump into its pack through the pack engine
 * ({@link PackEngine}), one job at a time, on a worker thread.
 *
 * <p>A job ({@link Job}) is a list of steps, each one engine command: "scan" (pack.tsv from the
 * dump), "rewrite" (the game code, one {@code <module>.android.key} per module), "shaders" (the
 * shader library) and "finish" (the library's stamp). Every command keeps what already fits, so a
 * job continued after a pause, or one started again, only remakes what does not fit. The job file
 * is written at every step and every few seconds, so a job cut off by the end of the process
 * can be continued.
 *
 * <p>A preparation the user starts ({@link #prepare}) shows on Home as a tile with a ring and a
 * details sheet. Updates run by themselves and show only on their card's status line
 * ({@link #cardJob}): a shader update for a library of an older game version
 * ({@link #autoUpdate}), first checked by sampling the dump ({@link #sampling}), and a game-code
 * update of a pack made here ({@link #autoCodeUpdate}).
 *
 * <p>The engine reports through its log file: a line "progress DONE/TOTAL" moves the running
 * step, a line "error: TEXT" names why it failed. The log lies under
 * {@link LogProvider#dir}, named after the title id, so the game's Share log finds it.
 */
final class Ondevice {

    private Ondevice() {}

    /** Request code of the picker that points a stopped job at its dump again. */
    private static final int REQ_DUMP = 0x4F44;

    /** What Home shows for a shader library being checked: a line and a bar in thousandths. */
    static final class SampleView {
        final String text;
        /** Progress in thousandths; 0 while not known. */
        final int bar;

        SampleView(String text, int bar) {
            this.text = text;
            this.bar = bar;
        }
    }

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Object lock = new Object();
    private static PackEngine engine;
    /** The job of the running or last run; kept while it is paused, failed or just done. */
    private static volatile Job job;
    /** Whether {@link #job} is a preparation the user started, shown as a tile. */
    private static volatile boolean shown;
    /** The thread running a job or a sample; null when the engine is free. */
    private static volatile Thread worker;
    /** Why the running command was interrupted: "pause", "forget" or "play". */
    private static volatile String stopWhy;
    /** Paused because a game started: Home continues it when it comes back. */
    private static volatile boolean yielded;
    /** Started once the running job has stopped (a preparation waits for an update to yield). */
    private static Runnable after;
    /** The running step's own progress, from the log's progress lines. */
    private static volatile long stepDone, stepTotal;
    /** Shader rate of this run: the count and time when the step's first line came. */
    private static long rateDone = -1, rateAt;

    /** Libraries being checked, by pack path. */
    private static final Map<String, SampleView> samples = new ConcurrentHashMap<>();
    private static volatile int samplesEnded;
    /** Dumps whose game-code update ran in this process, and packs whose shader update failed. */
    private static final Set<String> codeTried = ConcurrentHashMap.newKeySet();
    private static final Set<String> shadersGaveUp = ConcurrentHashMap.newKeySet();

    private static WeakReference<MainActivity> home = new WeakReference<>(null);
    /** Home is in front (between resume and pause). */
    private static boolean onHome;
    private static AlertDialog sheet;
    private static TextView sheetText, sheetLine;
    private static final Runnable sheetTick = Ondevice::sheetTick;

    // ── state the tiles and cards read ──

    /** A job the user started is running, paused or stopped with an error. */
    static boolean showing() {
        Job j = job;
        return j != null && shown && !j.state.equals("done");
    }

    /** The shown job is this game's. */
    static boolean shows(Game g) {
        Job j = job;
        return showing() && j != null && GameList.samePath(j.dump, g.gameDir);
    }

    /** Whether the job of this job file runs in this process now. */
    static boolean runs(File jobFile) {
        Job j = job;
        Thread w = worker;
        return j != null && w != null && w.isAlive() && j.state.equals("running")
                && j.file.equals(jobFile);
    }

    /** The engine is at work (a job or a sample). */
    static boolean busy(MainActivity h) {
        Thread w = worker;
        return w != null && w.isAlive();
    }

    static String jobName() {
        Job j = job;
        return j == null ? "" : j.name;
    }

    static File jobDump() {
        Job j = job;
        return j == null || j.dump.isEmpty() ? null : new File(j.dump);
    }

    /** How far the job is, 0 to 1, each step weighted by the time it usually takes. */
    static float progress() {
        Job j = job;
        if (j == null) return 0;
        if (j.state.equals("done")) return 1;
        float sum = 0, at = 0;
        for (int i = 0; i < j.steps.size(); i++) {
            float w = weight(j.steps.get(i));
            sum += w;
            if (i < j.at) at += w;
            else if (i == j.at) at += w * stepFraction(j);
        }
        return sum == 0 ? 0 : at / sum;
    }

    private static float weight(String step) {
        switch (step) {
            case "shaders": return 12;
            case "rewrite": return 3;
            default: return 1;
        }
    }

    private static float stepFraction(Job j) {
        if (j.currentStep().equals("shaders") && j.shadersTotal > 0)
            return Math.min(1f, (float) j.shadersDone / j.shadersTotal);
        long t = stepTotal;
        return t > 0 ? Math.min(1f, (float) stepDone / t) : 0;
    }

    /** One line on the job: what runs and how far ("Building shaders: 120/480 · …"). */
    static String progressLine() {
        Job j = job;
        if (j == null) return "";
        String where = Tx.s(R.string.prepare_step_of, Math.min(j.at + 1, j.steps.size()),
                j.steps.size(), Job.stepName(j.currentStep()));
        switch (j.state) {
            case "done":
                return Tx.s(R.string.prepare_done);
            case "paused":
                return Tx.s(R.string.prepare_paused, where);
            case "failed":
                return Tx.s(R.string.prepare_stopped, j.error.isEmpty() ? where : j.error);
            case "running":
                break;
            default:
                return Tx.s(R.string.prepare_starting, where);
        }
        String step = j.currentStep();
        String count;
        if (step.equals("shaders") && j.shadersTotal > 0) {
            count = j.shadersDone + "/" + j.shadersTotal;
            String eta = Job.etaText(j.eta);
            if (!eta.isEmpty()) count += " · " + eta;
        } else if (stepTotal > 0) {
            count = Math.round(100f * stepDone / stepTotal) + "%";
        } else {
            count = Tx.s(R.string.prepare_step_of_2, Math.min(j.at + 1, j.steps.size()),
                    j.steps.size());
        }
        return Job.stepName(step) + ": " + count;
    }

    /**
     * The ring of the job tile: 0 running with a fraction, 1 running with none known yet,
     * 2 paused, 3 stopped with an error, 4 done.
     */
    static int tileState() {
        Job j = job;
        if (j == null) return 1;
        switch (j.state) {
            case "paused": return 2;
            case "failed": return 3;
            case "done": return 4;
            case "running": return progress() > 0 ? 0 : 1;
            default: return 1;
        }
    }

    /**
     * The update job of this card (shader or game-code update) while it runs, pauses or just
     * finished; null when there is none.
     */
    static Job cardJob(MainActivity h, Game g) {
        Job j = job;
        if (j == null || shown || !GameList.samePath(j.dump, g.gameDir)) return null;
        return j.state.equals("failed") ? null : j;
    }

    // ── dumps, packs and libraries ──

    static boolean isDump(File game) {
        return Pack.isDump(game);
    }

    /**
     * Whether this pack was made here from this dump: its job file names the pack as its output.
     */
    static boolean ownPack(File dump, File pack, String titleId) {
        try {
            File f = Job.fileOf(DumpCheck.workOf(dump, titleId));
            return f.isFile() && GameList.samePath(Job.read(f).pack, pack.getPath());
        } catch (IOException e) {
            return false;
        }
    }

    /** Whether a game-code update of this dump's pack was already started in this process. */
    static boolean codeUpdateTried(File dump) {
        return codeTried.contains(dump.getPath());
    }

    /**
     * How many shaders an update of the library would add, as {@link Pack#deltaShaders} has it;
     * -1 (the update needs the user) once an update of this pack failed.
     */
    static int deltaShaders(File pack, String titleId) {
        if (shadersGaveUp.contains(pack.getPath())) return -1;
        return Pack.deltaShaders(pack, titleId);
    }

    /** The message for a dump whose pack lacks its shaders: what Prepare does about it. */
    static String shadersText(File pack, String titleId) {
        int delta = Pack.deltaShaders(pack, titleId);
        return delta > 0 ? Tx.s(R.string.prepare_prepare_builds_the_it_lacks, delta)
                : Tx.s(R.string.prepare_prepare_builds_them_from_this);
    }

    static boolean sampling(File pack) {
        return samples.containsKey(pack.getPath());
    }

    static SampleView sampleView(File pack) {
        return samples.get(pack.getPath());
    }

    static boolean sampleAny() {
        return !samples.isEmpty();
    }

    /** Changes whenever a check of a library starts or ends. */
    static String sampleSignature() {
        List<String> keys = new ArrayList<>(samples.keySet());
        Collections.sort(keys);
        return samplesEnded + ":" + String.join("|", keys);
    }

    // ── the activity ──

    static void attach(MainActivity h) {
        home = new WeakReference<>(h);
    }

    /** Home is in front: hold the screen on if asked, and continue a job a game had paused. */
    static void resume(MainActivity h) {
        attach(h);
        onHome = true;
        continueYielded(h);
        screen();
    }

    /** Continues the job a game paused, once Home is in front and the engine is free. */
    private static void continueYielded(MainActivity h) {
        Job j = job;
        if (onHome && yielded && j != null && j.state.equals("paused") && !busy(h)) {
            yielded = false;
            start(h, j, shown);
        }
    }

    /** Home is no longer in front (another page, or the app went away). */
    static void pause(MainActivity h) {
        onHome = false;
        screen();
    }

    /** A game starts: a running job pauses until Home comes back, so the game has the device. */
    static void playTakesLead(MainActivity h) {
        if (!busy(h)) return;
        yielded = true;
        stop("play");
    }

    /** The keep-screen-on setting, applied while Home shows running work. */
    private static void screen() {
        main.post(() -> {
            MainActivity h = home.get();
            if (h == null) return;
            Job j = job;
            boolean on = onHome && Prefs.keepScreenPreparing(h)
                    && (busy(h) || j != null && j.state.equals("running"));
            if (on) h.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else h.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }

    /** The {@code ondevice_dump} (prepare this dump) and {@code ondevice_pause} extras. */
    static void fromIntent(MainActivity h, Intent intent) {
        if (intent == null) return;
        String dump = intent.getStringExtra("ondevice_dump");
        if (dump != null && !h.needAccess(new File(dump))) prepare(h, new File(dump), false);
        if (intent.hasExtra("ondevice_pause")) {
            if (intent.getBooleanExtra("ondevice_pause", true)) pauseJob(h);
            else resumeJob(h);
        }
    }

    /** The picker that points a stopped job at its moved dump. */
    static boolean activityResult(MainActivity h, int request, int result, Intent data) {
        if (request != REQ_DUMP) return false;
        Job j = job;
        if (result != Activity.RESULT_OK || data == null || data.getData() == null || j == null)
            return true;
        String path = PathUtil.treeToPath(data.getData());
        if (path == null) {
            h.error(Tx.s(R.string.err_folder_not_on_storage, data.getData()));
            return true;
        }
        try {
            String id = Pack.playableIdOf(new File(path));
            if (!id.equalsIgnoreCase(j.titleId)) {
                h.error(Tx.s(R.string.prepare_that_folder_holds_not, id, j.titleId));
                return true;
            }
            // The job, its job file and the dump's card follow the moved dump.
            j.file = Job.fileOf(DumpCheck.workOf(new File(path), j.titleId));
        } catch (IOException e) {
            h.error(e.getMessage());
            return true;
        }
        for (Game g : Game.load(h))
            if (GameList.samePath(g.gameDir, j.dump)) {
                Game.put(h, new Game(g.titleId, g.name, path, g.packDir, g.used), List.of(g.gameDir));
                break;
            }
        j.dump = path;
        write(j);
        resumeJob(h);
        return true;
    }

    // ── starting, pausing, continuing, forgetting ──

    /**
     * Prepares the dump into its pack, shown as the job tile. A job that stopped part way is
     * continued, unless {@code again} asks for a new one; either way each step keeps what fits.
     */
    static void prepare(MainActivity h, File dump, boolean again) {
        attach(h);
        Job cur = job;
        if (cur != null && GameList.samePath(cur.dump, dump.getPath()) && shown
                && cur.state.equals("running")) {
            sheet(h);
            return;
        }
        if (busy(h)) {
            if (cur != null && showing() && !GameList.samePath(cur.dump, dump.getPath())) {
                h.error(Tx.s(R.string.prepare_another_game_is_being_prepared, cur.name));
                return;
            }
            // An update or a check yields; the preparation starts once it has stopped.
            synchronized (lock) { after = () -> prepare(h, dump, again); }
            stop("pause");
            return;
        }
        if (cur != null && showing() && !GameList.samePath(cur.dump, dump.getPath())) {
            h.error(Tx.s(R.string.prepare_the_preparation_of_stopped, cur.name));
            sheet(h);
            return;
        }
        new Thread(() -> {
            Job j;
            try {
                j = newJob(h, dump, again);
            } catch (IOException e) {
                String msg = e.getMessage();
                main.post(() -> { if (!h.isFinishing()) h.error(msg); });
                return;
            }
            main.post(() -> {
                if (h.isFinishing() || busy(h)) return;
                // The card exists from the start, so the job shows on it.
                h.cardFor(dump, j.titleId);
                start(h, j, true);
                h.refresh();
            });
        }, "nx-prepare-start").start();
    }

    /** The job for a dump: its stopped one when it may be continued, otherwise a new one. */
    private static Job newJob(MainActivity h, File dump, boolean again) throws IOException {
        String id = Pack.playableIdOf(dump);
        File f = Job.fileOf(DumpCheck.workOf(dump, id));
        if (!again && f.isFile()) {
            try {
                Job old = Job.read(f);
                if (old.kind.equals(Job.PREPARE) && !old.state.equals("done")
                        && !old.state.isEmpty() && !old.pack.isEmpty()) {
                    old.dump = dump.getPath();
                    return old;
                }
            } catch (IOException e) {
                Log.w("daltavik", "Prepare: job file " + f + " not read: " + e.getMessage());
            }
        }
        Job j = new Job(f);
        j.kind = Job.PREPARE;
        j.titleId = id;
        Profile p = Profile.of(id);
        j.name = p == null ? id : p.name;
        j.dump = dump.getPath();
        j.pack = outputPack(h, dump, id).getPath();
        j.steps.addAll(Arrays.asList("scan", "rewrite", "shaders", "finish"));
        return j;
    }

    /**
     * Where the pack is made: the card's pack when it is the app's own or one made here from this
     * dump, so what fits in it is kept; otherwise the app's pack folder for the title.
     */
    private static File outputPack(MainActivity h, File dump, String id) {
        File own = AppStorage.pack(h, id);
        for (Game g : Game.load(h)) {
            if (!GameList.samePath(g.gameDir, dump.getPath())) continue;
            File pack = new File(g.packDir);
            if (GameList.samePath(g.packDir, own.getPath()) || ownPack(dump, pack, id)) return pack;
        }
        return own;
    }

    /** Pauses the running job; the sheet and the {@code ondevice_pause} extra use it. */
    private static void pauseJob(MainActivity h) {
        if (!busy(h)) return;
        yielded = false;
        stop("pause");
    }

    /** Continues the paused or stopped job. */
    private static void resumeJob(MainActivity h) {
        Job j = job;
        if (j == null || j.state.equals("running") || j.state.equals("done")) return;
        if (busy(h)) {
            // Still stopping: continue as soon as it has.
            synchronized (lock) { after = () -> resumeJob(h); }
            return;
        }
        if (!new File(j.dump).exists()) {
            new PadFocus.Builder(h)
                    .setMessage(Tx.s(R.string.prepare_the_dump_is_no_longer, j.dump))
                    .setPositiveButton(Tx.s(R.string.prepare_pick_the_dump_s_folder),
                            (d, w) -> h.pickFolder(REQ_DUMP, Tx.s(R.string.prepare_pick_the_dump_s_folder)))
                    .setNegativeButton(Tx.s(R.string.common_cancel), null)
                    .show();
            return;
        }
        yielded = false;
        start(h, j, shown);
    }

    /** Forgets the job: stops it, removes its job file; the pack made so far stays. */
    private static void forget(MainActivity h, boolean deletePack) {
        Job j = job;
        if (j == null) return;
        if (busy(h)) {
            synchronized (lock) { after = () -> forget(h, deletePack); }
            stop("forget");
            return;
        }
        if (!j.file.delete() && j.file.exists())
            Log.w("daltavik", "Prepare: job file " + j.file + " not deleted");
        if (deletePack && CopyPlan.inApp(AppStorage.root(h), j.pack)) deleteTree(new File(j.pack));
        Log.i("daltavik", j.titleId + ": prepare job forgotten" + (deletePack ? ", pack deleted" : ""));
        job = null;
        shown = false;
        closeSheet();
        screen();
        h.refresh();
    }

    private static void deleteTree(File f) {
        File[] in = f.listFiles();
        if (in != null) for (File c : in) deleteTree(c);
        if (!f.delete() && f.exists()) Log.w("daltavik", "Prepare: not deleted: " + f);
    }

    /** Interrupts the running command, saying why. */
    private static void stop(String why) {
        stopWhy = why;
        PackEngine e = engine;
        if (e != null) e.interrupt();
    }

    // ── updates that run by themselves ──

    /**
     * Brings the shader library of a dump's pack up to date when it is for an older game version
     * (playable) or in the old format (legacy): an older library is first checked against the dump
     * (sampling), then only what it lacks is built. Nothing starts while the engine is busy.
     */
    static void autoUpdate(MainActivity h, File dump, File pack, String titleId) {
        attach(h);
        if (busy(h) || showing() || !Pack.isDump(dump) || shadersGaveUp.contains(pack.getPath()))
            return;
        if (Pack.libraryProblem(pack, titleId) == null) return;
        boolean playable = Pack.playableLibrary(pack, titleId) != null;
        if (!playable && Pack.legacyLibrary(pack, titleId) == null) return;
        if (playable && Pack.deltaShaders(pack, titleId) < 0) {
            sample(h, dump, pack, titleId);
            return;
        }
        Job j = quietJob(dump, pack, titleId, Job.SHADERS);
        if (j != null) start(h, j, false);
    }

    /** Rewrites the game code of a pack made here from this dump, once per process. */
    static boolean autoCodeUpdate(MainActivity h, File dump, File pack) {
        attach(h);
        if (busy(h) || showing() || codeTried.contains(dump.getPath())) return false;
        String id;
        try {
            id = Pack.read(pack).titleId;
        } catch (IOException e) {
            return false;
        }
        Job j = quietJob(dump, pack, id, Job.CODE);
        if (j == null) return false;
        codeTried.add(dump.getPath());
        start(h, j, false);
        return true;
    }

    /** An update job of the given kind, continuing a stopped one of that kind. */
    private static Job quietJob(File dump, File pack, String titleId, String kind) {
        File f;
        try {
            f = Job.fileOf(DumpCheck.workOf(dump, titleId));
        } catch (IOException e) {
            Log.w("daltavik", titleId + ": no work folder for an update: " + e.getMessage());
            return null;
        }
        if (f.isFile()) try {
            Job old = Job.read(f);
            if (old.kind.equals(kind) && !old.state.equals("done") && !old.state.isEmpty()
                    && GameList.samePath(old.pack, pack.getPath())) return old;
        } catch (IOException ignored) {
            // A broken job file is replaced.
        }
        Job j = new Job(f);
        j.kind = kind;
        j.titleId = titleId;
        Profile p = Profile.of(titleId);
        j.name = p == null ? titleId : p.name;
        j.dump = dump.getPath();
        j.pack = pack.getPath();
        if (kind.equals(Job.CODE)) j.steps.add("rewrite");
        else j.steps.addAll(Arrays.asList("shaders", "finish"));
        return j;
    }

    /** Checks an older library against the dump; the engine's "sample" command. */
    private static void sample(MainActivity h, File dump, File pack, String titleId) {
        Context app = h.getApplicationContext();
        if (engine == null) engine = PackEngine.create(app);
        String key = pack.getPath();
        samples.put(key, new SampleView(PrepareText.CHECKING_SHADERS(), 0));
        File log = newLog(app, titleId);
        stopWhy = null;
        Thread t = new Thread(() -> {
            Tail tail = new Tail(log, line -> {
                long[] p = progressOf(line);
                if (p != null && p[1] > 0) samples.put(key, new SampleView(
                        Tx.s(R.string.prepare_ready_checking_shaders_percent,
                                Math.round(100f * p[0] / p[1])), (int) (1000 * p[0] / p[1])));
            });
            int rc = runWatched(() -> engine.run("sample",
                    new String[]{dump.getPath(), pack.getPath(), titleId}, log.getPath()), tail);
            if (rc == 0 && Pack.deltaShaders(pack, titleId) < 0
                    && Pack.libraryProblem(pack, titleId) != null) {
                // Checked, yet still not countable: the update needs the user.
                shadersGaveUp.add(key);
            } else if (rc != 0 && rc != PackEngine.INTERRUPTED) {
                shadersGaveUp.add(key);
                Log.w("daltavik", titleId + ": shader check failed (" + rc + "): " + tail.error
                        + " — log " + log);
            }
            // A check a game interrupted is simply made again later; nothing waits to continue.
            if ("play".equals(stopWhy)) yielded = false;
            samples.remove(key);
            samplesEnded++;
            ended();
        }, "nx-shader-check");
        worker = t;
        t.start();
        screen();
    }

    // ── the worker ──

    private static void start(MainActivity h, Job j, boolean show) {
        Context app = h.getApplicationContext();
        if (engine == null) engine = PackEngine.create(app);
        job = j;
        shown = show;
        stopWhy = null;
        stepDone = stepTotal = 0;
        j.state = "running";
        j.error = "";
        j.detail = "";
        if (j.started == 0) j.started = System.currentTimeMillis();
        if (j.log.isEmpty() || !new File(j.log).getParentFile().isDirectory())
            j.log = newLog(app, j.titleId).getPath();
        write(j);
        Log.i("daltavik", j.titleId + ": " + j.kind + " job " + (j.at > 0 ? "continues at "
                : "starts at ") + j.currentStep() + ": " + j.dump + " -> " + j.pack);
        Thread t = new Thread(() -> run(j), "nx-prepare");
        worker = t;
        t.start();
        screen();
    }

    /** Runs the job's steps from the one it reached, until all are done or one stops. */
    private static void run(Job j) {
        String end = "done";
        while (j.at < j.steps.size()) {
            if (stopWhy != null) { end = stopWhy; break; }
            String step = j.currentStep();
            stepDone = stepTotal = 0;
            rateDone = -1;
            if (step.equals("shaders")) j.eta = -1;
            write(j);
            Tail tail = new Tail(new File(j.log), line -> line(j, step, line));
            int rc = runWatched(() -> engine.run(step, argv(j, step), j.log), tail, j);
            if (rc == PackEngine.INTERRUPTED) { end = stopWhy == null ? "pause" : stopWhy; break; }
            if (rc != 0) {
                end = "failed";
                j.error = tail.error != null ? tail.error
                        : Tx.s(R.string.prepare_stopped_with_code, Job.stepName(step), rc);
                j.detail = Tx.s(R.string.prepare_step_exited, step, j.at + 1, j.steps.size(), rc, j.dump, j.pack);
                break;
            }
            j.at++;
        }
        synchronized (j) {
            switch (end) {
                case "done": j.state = "done"; j.eta = -1; break;
                case "failed": j.state = "failed"; break;
                default: j.state = "paused";
            }
        }
        if (!end.equals("forget")) write(j);
        Log.i("daltavik", j.titleId + ": " + j.kind + " job " + j.state + " at "
                + (j.state.equals("done") ? "the end" : j.currentStep())
                + (j.error.isEmpty() ? "" : ": " + j.error));
        // A failed update, or one done that left the library short, is not tried again by itself.
        if (j.kind.equals(Job.SHADERS) && (j.state.equals("failed") || j.state.equals("done")
                && Pack.libraryProblem(new File(j.pack), j.titleId) != null))
            shadersGaveUp.add(j.pack);
        if (j.state.equals("done") && j.kind.equals(Job.PREPARE)) main.post(() -> pointCard(j));
        ended();
    }

    /** After the engine is free: the next start waiting, the screen, and Home's cards. */
    private static void ended() {
        worker = null;
        Runnable next;
        synchronized (lock) { next = after; after = null; }
        main.post(() -> {
            screen();
            MainActivity h = home.get();
            if (next != null) next.run();
            else if (h != null && !h.isFinishing()) {
                // Home may have come back while the job was stopping for a game.
                continueYielded(h);
                h.refresh();
            }
        });
    }

    /** Once prepared, the dump's card uses the pack that was made. */
    private static void pointCard(Job j) {
        MainActivity h = home.get();
        if (h == null) return;
        for (Game g : Game.load(h)) {
            if (GameList.samePath(g.gameDir, j.dump) && !GameList.samePath(g.packDir, j.pack)) {
                Game.put(h, new Game(g.titleId, g.name, g.gameDir, j.pack, g.used));
                Log.i("daltavik", j.titleId + ": card now uses the prepared pack " + j.pack);
            }
        }
    }

    /** The engine's arguments for a step: the dump, the pack and the title id. */
    private static String[] argv(Job j, String step) {
        return new String[]{j.dump, j.pack, j.titleId};
    }

    /** A progress or error line of the running step. */
    private static void line(Job j, String step, String line) {
        long[] p = progressOf(line);
        if (p == null) return;
        if (step.equals("shaders")) {
            long now = System.currentTimeMillis();
            synchronized (j) {
                j.shadersDone = p[0];
                j.shadersTotal = p[1];
                if (rateDone < 0) { rateDone = p[0]; rateAt = now; }
                else if (p[0] > rateDone && now > rateAt)
                    j.eta = (p[1] - p[0]) * (now - rateAt) / (p[0] - rateDone) / 1000;
            }
        }
        stepDone = p[0];
        stepTotal = p[1];
    }

    /** DONE and TOTAL of a "progress DONE/TOTAL" line, or null for any other line. */
    private static long[] progressOf(String line) {
        if (!line.startsWith("progress ")) return null;
        int slash = line.indexOf('/', 9);
        if (slash < 0) return null;
        try {
            return new long[]{Long.parseLong(line.substring(9, slash).trim()),
                    Long.parseLong(line.substring(slash + 1).trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private interface Command { int run(); }

    private static int runWatched(Command c, Tail tail) {
        return runWatched(c, tail, null);
    }

    /**
     * Runs one engine command while another thread reads its new log lines every 400 ms and
     * writes the job file every 2 s.
     */
    private static int runWatched(Command c, Tail tail, Job j) {
        boolean[] done = {false};
        Thread watch = new Thread(() -> {
            long written = System.currentTimeMillis();
            while (true) {
                synchronized (done) {
                    if (done[0]) break;
                    try { done.wait(400); } catch (InterruptedException e) { break; }
                    if (done[0]) break;
                }
                tail.poll();
                if (j != null && System.currentTimeMillis() - written > 2000) {
                    write(j);
                    written = System.currentTimeMillis();
                }
            }
        }, "nx-prepare-watch");
        watch.start();
        int rc;
        try {
            rc = c.run();
        } catch (RuntimeException e) {
            Log.w("daltavik", "Prepare: the engine threw", e);
            tail.error = String.valueOf(e.getMessage());
            rc = 1;
        }
        synchronized (done) { done[0] = true; done.notifyAll(); }
        try { watch.join(); } catch (InterruptedException ignored) { }
        tail.poll();
        return rc;
    }

    /** Reads the lines a log file gains, from where it ended when the tail was made. */
    private static final class Tail {
        private final File file;
        private final java.util.function.Consumer<String> each;
        private long at;
        private String part = "";
        /** The text of the last "error: " line. */
        volatile String error;

        Tail(File file, java.util.function.Consumer<String> each) {
            this.file = file;
            this.each = each;
            this.at = file.length();
        }

        void poll() {
            long len = file.length();
            if (len <= at) return;
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                in.seek(at);
                byte[] b = new byte[(int) Math.min(len - at, 1 << 20)];
                in.readFully(b);
                at += b.length;
                String text = part + new String(b, StandardCharsets.UTF_8);
                int nl;
                while ((nl = text.indexOf('\n')) >= 0) {
                    String line = text.substring(0, nl).trim();
                    text = text.substring(nl + 1);
                    if (line.startsWith("error: ")) error = line.substring(7);
                    each.accept(line);
                }
                part = text;
            } catch (IOException e) {
                Log.w("daltavik", "Prepare: log " + file + " not read: " + e.getMessage());
            }
        }
    }

    private static void write(Job j) {
        try {
            synchronized (j) { j.write(); }
        } catch (IOException e) {
            Log.w("daltavik", j.titleId + ": job file not written: " + e.getMessage());
        }
    }

    /** A new log file for the title, found by the game's Share log ({@code <title id>-…}). */
    private static File newLog(Context app, String titleId) {
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
        return new File(LogProvider.dir(app), titleId + "-prepare-" + stamp + ".log");
    }

    // ── the details sheet ──

    /** Opens the job's details: its steps, where it stands, pause or continue, and forget. */
    static void sheet(MainActivity h) {
        attach(h);
        Job j = job;
        if (j == null) return;
        closeSheet();
        LinearLayout box = new LinearLayout(h);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(14 * h.getResources().getDisplayMetrics().density);
        LinearLayout texts = new LinearLayout(h);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(pad, pad / 2, pad, pad / 2);
        sheetLine = Ui.body(h, "");
        texts.addView(sheetLine);
        sheetText = Ui.small(h, "");
        sheetText.setTextIsSelectable(true);
        sheetText.setPadding(0, pad / 2, 0, 0);
        texts.addView(sheetText);
        box.addView(texts);
        File log = new File(j.log);
        if (log.isFile())
            box.addView(new Ui.Setting(h, "\ud83d\udce8", Tx.s(R.string.common_share_log),
                    v -> h.shareLog(log)).value(log.getName()).chevron(h).view);
        AlertDialog d = Ui.sheet(h, j.name, box)
                .setPositiveButton(Tx.s(R.string.prepare_pause), null)
                .setNeutralButton(Tx.s(R.string.prepare_forget), null)
                .setNegativeButton(Tx.s(R.string.prepare_close), null)
                .setOnDismissListener(x -> {
                    if (sheet == x) closeSheet();
                })
                .show();
        sheet = d;
        // Set after show, so the buttons act without closing the sheet.
        d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            Job now = job;
            if (now == null) return;
            if (now.state.equals("running")) pauseJob(h);
            else if (now.state.equals("done")) closeSheet();
            else resumeJob(h);
            sheetTick();
        });
        d.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> askForget(h));
        sheetTick();
    }

    /** Same sheet, opened from the game page's job row. */
    static void manageJob(MainActivity h) {
        sheet(h);
    }

    private static void askForget(MainActivity h) {
        Job j = job;
        if (j == null) return;
        AlertDialog.Builder b = new PadFocus.Builder(h)
                .setTitle(Tx.s(R.string.prepare_forget_this_job))
                .setMessage(Tx.s(R.string.prepare_forget_the_preparation_of, j.name))
                .setPositiveButton(Tx.s(R.string.prepare_forget), (d, w) -> forget(h, false))
                .setNegativeButton(Tx.s(R.string.common_cancel), null);
        if (CopyPlan.inApp(AppStorage.root(h), j.pack))
            b.setNeutralButton(Tx.s(R.string.prepare_forget_and_delete_the_pack),
                    (d, w) -> forget(h, true));
        b.show();
    }

    private static void sheetTick() {
        main.removeCallbacks(sheetTick);
        AlertDialog d = sheet;
        Job j = job;
        if (d == null || !d.isShowing()) return;
        if (j == null) { closeSheet(); return; }
        sheetLine.setText(progressLine());
        String err = j.state.equals("failed") ? "\n\n" + j.errorDetail() : "";
        sheetText.setText(j.statusText(true) + err);
        d.getButton(DialogInterface.BUTTON_POSITIVE).setText(Tx.s(
                j.state.equals("running") ? R.string.prepare_pause
                        : j.state.equals("done") ? R.string.prepare_close
                        : R.string.prepare_continue));
        main.postDelayed(sheetTick, 700);
    }

    static void closeSheet() {
        main.removeCallbacks(sheetTick);
        AlertDialog d = sheet;
        sheet = null;
        sheetText = null;
        sheetLine = null;
        if (d != null && d.isShowing()) d.dismiss();
    }
}
