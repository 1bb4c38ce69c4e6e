/*
 * Drives the preparation job from Home under Robolectric. A dump is listed, its status is tapped,
 * and the tile's ring and step line are watched. The job sheet then pauses it, continues it after
 * the dump folder moves, and the game is launched. Further tests cover Prepare again on a changed
 * build, the library update line, the keep-screen-on setting and the job file's status text. The
 * last ones call the FakeEngine steps directly and check the Pack library rules. Timing rests on
 * the static FakeEngine.unitMs that each test sets, and on await, which advances the looper clock
 * while background threads run.
 */
package dev.daltavik.android;

import static dev.daltavik.android.GameData.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import dev.daltavik.android.MainActivity.TileInfo;
import android.content.*;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.WindowManager;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

/** Job 14 from Home, then the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class PrepareTest {

    /**
     * Shorthands for the job sheet's buttons: neutral holds Forget, positive holds Pause or
     * Continue.
     */
    private static final int POS = DialogInterface.BUTTON_POSITIVE, NEU = DialogInterface.BUTTON_NEUTRAL;
    /**
     * The job's step order; jobFileStates relies on the positions, so at = 2 is "shaders", step 3
     * of 4.
     */
    private static final String[] STEPS = {"scan", "rewrite", "shaders", "finish"};
    private Context c;
    private File root, dump;

    @Before
    public void setUp() {
        Launch.host();
        c = RuntimeEnvironment.getApplication();
        // Grants all-files access through GamesTest.allFiles, after Launch.host has set the mode
        // to ignored.
        GamesTest.allFiles(c);
        // The nanoTime suffix gives each test its own folder under shared storage, so files from
        // another test cannot be picked up.
        root = new File(Environment.getExternalStorageDirectory(), "p" + System.nanoTime());
        // Not final: the move test points dump at the new folder, and job() follows it.
        dump = new File(root, "oot");
    }

    /** Waits up to 30 s, moving the looper clock for Home's ticks. */
    static void await(BooleanSupplier ok) throws Exception {
        // Each turn checks the condition, fails once 30 s of real time have passed, moves the
        // looper clock 50 ms so Home's ticks fire, then sleeps 10 ms so the engine threads
        // progress.
        for (long end = System.currentTimeMillis() + 30000; !ok.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The dump (main, subsdk0) listed without a pack. */
    private MainActivity listed() {
        // The pack path given below is a folder that is never created, so Home is expected to
        // report that the game needs preparing.
        dump(dump, OOT, B1, "1.0.1");
        write(new File(dump, "base/exefs/subsdk0"), nso(B2));
        Game.save(c, List.of(new Game(OOT, "Zelda", dump.getPath(), root + "/none")));
        return GamesTest.home();
    }

    private static void prepare(MainActivity h) throws Exception {
        // The job starts from a tap on the status line, which is only tapped once it reads "needs
        // preparing".
        await(() -> status(h).equals(Tx.s(R.string.home_needs_preparing)));
        info(h).st.performClick();
    }

    private static View find(MainActivity h, java.util.function.Predicate<View> p) {
        return GamesTest.find(h.getWindow().getDecorView(), p);
    }

    private static View card(MainActivity h) {
        // Searched again on each call, because Home may rebuild its tiles and a stored view would
        // go stale.
        return find(h, v -> v.getTag() instanceof TileInfo t && t.name.equals("Zelda"));
    }

    private static TileInfo info(MainActivity h) {
        return card(h) == null ? null : (TileInfo) card(h).getTag();
    }

    private static String status(MainActivity h) {
        // Drops the leading "● " marker so statuses compare with the bare string resources.
        return info(h) == null ? "" : info(h).st.getText().toString().replaceFirst("^\u25CF ", "");
    }

    private Job job() {
        try {
            // The job file sits in the dump's work folder. Before the first write this returns a
            // new Job for that file, so callers still get an object.
            File f = Job.fileOf(DumpCheck.workOf(dump, OOT));
            return f.isFile() ? Job.read(f) : new Job(f);
        } catch (IOException e) { throw new AssertionError(e); }
    }

    private static String text(String path) throws IOException {
        return Files.readString(new File(path).toPath());
    }

    private static int count(String s, String part) {
        // The limit -1 keeps trailing empty pieces, so a match at the end still counts. For
        // example, "x== scan /y== scan /" splits into 3 pieces, giving 2. The part is read as a
        // regex.
        return s.split(part, -1).length - 1;
    }

    /** Taps the clickable holder of a text ending in {@code label}. */
    private static void tap(MainActivity h, String label) {
        View v = find(h, x -> x.isShown() && x instanceof android.widget.TextView t
                && t.getText().toString().endsWith(label));
        assertNotNull(label, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // Runs the posted work of the click, such as a page change, before the caller looks again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static float ring(TileInfo t) {
        try {
            // The ring's progress has no getter, so its private field is read by reflection.
            var f = ProgressRing.class.getDeclaredField("fraction");
            f.setAccessible(true);
            return f.getFloat(t.ring);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /** Prepare: job tile with moving ring and line, sheet, pause, continue, Ready, play. */
    @Test
    public void prepareShowsJobTilePausesContinuesAndEndsReady() throws Exception {
        // Slow enough that several distinct ring and line values can be seen before the job ends.
        FakeEngine.unitMs = 10;
        MainActivity h = listed();
        prepare(h);
        Set<String> lines = new LinkedHashSet<>();
        Set<Float> rings = new HashSet<>();
        // Gathers each step line and ring value while the tile is in work mode. It stops once the
        // shaders step is past 0.3, so the pause below lands partway through shaders.
        await(() -> {
            TileInfo t = info(h);
            if (t == null || !t.work || t.ring.getVisibility() != View.VISIBLE) return false;
            lines.add(t.ot.getText().toString());
            rings.add(ring(t));
            return t.ot.getText().toString().startsWith(Job.stepName("shaders")) && ring(t) > 0.3f;
        });
        // Two distinct values each shows the ring and the line moved, not just that they were
        // drawn once.
        assertTrue(lines.toString(), lines.size() >= 2);
        assertTrue(rings.toString(), rings.size() >= 2);

        card(h).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String sheet = HomeTest.texts(d.getWindow().getDecorView(), new ArrayList<>()).toString();
        for (String step : STEPS) assertTrue(sheet, sheet.contains(Job.stepName(step)));
        // Forget and Pause are joined into one string so a single assertion checks both buttons.
        assertEquals(Tx.s(R.string.prepare_forget) + Tx.s(R.string.prepare_pause), d.getButton(NEU)
                .getText() + "" + d.getButton(POS).getText());
        d.getButton(POS).performClick();
        // The same dialog relabels its positive button, which is why d is reused after the pause.
        await(() -> job().state().equals("paused")
                && d.getButton(POS).getText().toString().equals(Tx.s(R.string.prepare_continue)));
        Job paused = job();
        assertEquals("shaders", paused.currentStep());
        // A nonzero count here is what the continued run must report as held.
        assertTrue(paused.shadersDone() > 0);

        // The dump moves while paused: Continue asks for its folder, and the job, its job file and
        // the card follow the new one.
        File old = dump;
        dump = new File(root, "moved");
        assertTrue(old.renameTo(dump));
        d.getButton(POS).performClick();
        // With the dump gone, Continue opens a second dialog. Accepting it starts a folder picker
        // for a result.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != d);
        ShadowAlertDialog.getLatestAlertDialog().getButton(POS).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Answers the picker with a tree URI for primary:<root>/moved, as the external storage
        // documents provider names folders.
        shadowOf(h).receiveResult(shadowOf(h).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents",
                        "primary:" + root.getName() + "/moved")));
        await(() -> job().state().equals("done") && status(h).equals(Tx.s(R.string.home_ready)));
        assertFalse(old.exists());
        String log = text(job().log);
        // Counts the "== step /" headers: scan and rewrite once each, shaders twice, because
        // shaders ran before and after the pause while the earlier steps were not redone.
        assertEquals(log, "1 1 2", count(log, "== scan /") + " " + count(log, "== rewrite /") + " "
                + count(log, "== shaders /"));
        // The second shaders run counts the paused run's output as held.
        assertTrue(log, log.contains(", " + paused.shadersDone() + " held,"));

        h.launch(Game.load(c).get(0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent play;
        while (!GameActivity.class.getName().equals((play = shadowOf(h).getNextStartedActivity()).getComponent().getClassName())) ;
        assertEquals(AppStorage.pack(c, OOT).getPath(), play.getStringExtra("pack"));
    }

    /** Prepare again (game page) on a pack for another build remakes only what does not fit. */
    @Test
    public void prepareAgainOnAnotherBuildRemakesWhatDoesNotFit() throws Exception {
        // The fastest pace, since this test only waits for two whole runs to finish.
        FakeEngine.unitMs = 1;
        MainActivity h = listed();
        prepare(h);
        await(() -> job().state().equals("done") && status(h).equals(Tx.s(R.string.home_ready)));
        // Kept so the await below can tell the second run's job from the first.
        long first = job().started;
        // main now gets the other build's contents, so the dump no longer matches the prepared
        // pack and Home reports another build.
        write(new File(dump, "base/exefs/main"), nso(B2));
        h.refresh();
        await(() -> status(h).equals(Tx.s(R.string.game_build_other)));
        info(h).open.onClick(card(h));
        tap(h, Tx.s(R.string.game_files_and_pack));
        tap(h, Tx.s(R.string.common_prepare_again));
        await(() -> job().started != first && job().state().equals("done") && status(h).equals(Tx.s(R.string.home_ready)));
        String log = text(job().log);
        // Only the last run's section is checked, since the log holds both runs.
        log = log.substring(log.lastIndexOf("== scan /"));
        // main's key is redone and subsdk0's kept, and 448 held plus 64 to build makes the 512 in
        // the set.
        for (String want : new String[]{"removed main.android.key", "kept subsdk0.android.key", "512 in the set, 448 held, 64 to build"})
            assertTrue(want + " in " + log, log.contains(want));
    }

    /** A library for an older build: the card checks it, shows the update line, then reads Ready. */
    @Test
    public void olderLibraryIsCheckedUpdatedThenReady() throws Exception {
        FakeEngine.unitMs = 10;
        dump(dump, OOT, B1, "1.0.1");
        File pack = pack(new File(root, "pack"), OOT, B1, "shaders", "512");
        // The library records the other build and 400 shaders, while the pack says 512.
        library(pack, Pack.LIBRARY, Pack.LAYOUT, B2, 400);
        // 400 identical lines, so shaders.dat agrees with the library's count of 400.
        write(new File(pack, "shaders.dat"), ("code/1\t" + "ab".repeat(32) + "\n").repeat(400).getBytes());
        Prefs.layerBuild(c, OOT, false);
        MainActivity h = GamesTest.home();
        Game.save(c, List.of(new Game(OOT, "Zelda", dump.getPath(), pack.getPath())));
        // The game is saved after Home starts, so the card only appears through refresh.
        h.refresh();
        Set<String> seen = new LinkedHashSet<>();
        // Records every status seen until Ready, so the passing checking and updating lines can be
        // asserted afterwards.
        await(() -> {
            seen.add(status(h));
            return status(h).equals(Tx.s(R.string.home_ready));
        });
        assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.startsWith(Tx.s(R.string.prepare_ready_checking_shaders))));
        // The updating line must show a running count out of 512.
        assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.matches(Tx.s(R.string.home_ready_updating_shaders) + " \\d+ / 512.*")));
    }

    /** Settings' keep-screen-on row holds the screen on while Home shows the running job; forget. */
    @Test
    public void keepScreenOnWhileHomeShowsTheJob() throws Exception {
        // Slow enough that the job is still running through both trips to Settings.
        FakeEngine.unitMs = 50;
        MainActivity h = listed();
        BooleanSupplier on = () -> (h.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        prepare(h);
        await(on);
        // The first pass turns the switch off and the second turns it back on. While Settings
        // shows, the flag is off, and once back on Home it matches the switch.
        for (boolean keep : new boolean[]{false, true}) {
            h.getWindow().getDecorView().findViewWithTag(Tx.s(R.string.home_settings)).performClick();
            tap(h, Tx.s(R.string.common_system));
            assertFalse(on.getAsBoolean());
            View row = find(h, v -> v instanceof android.widget.TextView t
                    && t.getText().toString().equals(Tx.s(R.string.settings_keep_the_screen_on_while)));
            ((Switch) GamesTest.find((View) row.getParent().getParent(), v -> v instanceof Switch)).performClick();
            while (card(h) == null || !card(h).isShown()) h.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(keep, on.getAsBoolean());
        }
        card(h).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(POS).performClick();
        // Pausing clears the flag even with the setting on.
        await(() -> job().state().equals("paused") && !on.getAsBoolean());
        // Forget asks for confirmation. The job is gone once its file is deleted and the tile
        // leaves work mode.
        d.getButton(NEU).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(POS).performClick();
        await(() -> !job().file.exists() && !info(h).work);
    }

    /** Job file states: "running" with no thread reads stopped; marks per state; Home offers to continue. */
    @Test
    public void jobFileStates() throws Exception {
        dump(dump, OOT, B1, "1.0.1");
        Job j = new Job(Job.fileOf(DumpCheck.workOf(dump, OOT)));
        j.steps.addAll(List.of(STEPS));
        // Written as "running" with no thread behind it, so reading it back must report it as
        // stopped at step 3 of 4.
        j.at = 2; j.state = "running"; j.shadersDone = 5; j.shadersTotal = 512; j.log = "/x.log";
        j.write();
        Job r = Job.read(j.file);
        String[] n = Arrays.stream(STEPS).map(Job::stepName).toArray(String[]::new);
        String head = Tx.s(R.string.prepare_stopped_at, Tx.s(R.string.prepare_step_of, 3, 4, n[2]));
        // Marks: ✓ for done steps, II for the stopped step with its shader count, · for steps not
        // reached.
        assertEquals(head + "\n✓  " + n[0] + "\n✓  " + n[1] + "\nII  " + n[2] + "  5/512\n·  " + n[3], r.statusText(true));
        r.state = "failed"; r.error = "boom";
        // A failed job marks the step it stopped on with ✗, and errorDetail adds the log path to
        // the error.
        assertTrue(r.statusText(true).contains("\n✗  " + n[2]));
        assertEquals("boom\nLog: /x.log", r.errorDetail());
        r.state = "done";
        assertEquals(Tx.s(R.string.prepare_prepared) + "\n✓  " + String.join("\n✓  ", n), r.statusText(true));
        Game.save(c, List.of(new Game(OOT, "Zelda", dump.getPath(), root + "/none")));
        MainActivity h = GamesTest.home();
        // Home finds the stopped job by itself and offers to continue it through the status line's
        // description.
        await(() -> status(h).equals(Tx.s(R.string.home_preparing_not_finished)));
        assertTrue(info(h).st.getContentDescription().toString().startsWith(Tx.s(R.string.home_continue_preparing)));
        write(j.file, "{broken".getBytes());
        // An unreadable job file makes read throw rather than return a partial job.
        assertThrows(IOException.class, () -> Job.read(j.file));
    }

    /** Engine steps need their order; an interrupt keeps what was built. */
    @Test
    public void engineStepOrderAndInterrupt() throws Exception {
        FakeEngine.unitMs = 5;
        dump(dump, OOT, B1, "1.0.1");
        File pack = new File(root, "pk"), part = new File(pack, "shaders.dat.part");
        String log = new File(root, "e.log").getPath();
        String[] argv = {dump.getPath(), pack.getPath(), OOT};
        FakeEngine e = new FakeEngine();
        // Order is enforced: rewrite before scan returns 1, scan leaves main unfinished, rewrite
        // clears it, and finish before shaders returns 1.
        assertEquals(1, e.run("rewrite", argv, log));
        assertEquals(0, e.run("scan", argv, log));
        assertEquals("main", Pack.read(pack).unfinishedModule());
        assertEquals(0, e.run("rewrite", argv, log));
        assertNull(Pack.read(pack).unfinishedModule());
        assertEquals(1, e.run("finish", argv, log));
        int[] rc = {-1};
        // Shaders runs on its own thread so it can be interrupted once shaders.dat.part holds at
        // least 500 bytes.
        Thread t = new Thread(() -> rc[0] = e.run("shaders", argv, log));
        t.start();
        while (part.length() < 500) Thread.sleep(2);
        e.interrupt();
        t.join();
        assertEquals(PackEngine.INTERRUPTED, rc[0]);
        long built = Files.readAllLines(part.toPath()).size();
        // The interrupted run kept part of its output, between 1 and 511 lines.
        assertTrue(built > 0 && built < 512);
        assertEquals(0, e.run("shaders", argv, log));
        assertEquals(0, e.run("finish", argv, log));
        // Both lines are searched in the single log that every call above wrote to.
        assertTrue(text(log).contains("512 in the set, " + built + " held"));
        assertTrue(text(log).contains("error: the library lacks 512 shaders"));
        // After the resumed shaders and finish, the pack's library reports no problem.
        assertNull(Pack.libraryProblem(pack, OOT));
    }

    private static void library(File pack, String stamp, int layout, String build, int shaders) {
        // One key and value per line, separated by tabs: stamp, layout, title id, build and shader
        // count.
        write(new File(pack, Pack.LIBRARY_FILE), ("library\t" + stamp + "\nlayout\t" + layout + "\ntitle_id\t" + OOT
                + "\nbuild\t" + build + "\nshaders\t" + shaders + "\n").getBytes());
    }

    /** Libraries: current, short, another build, older layout, another stamp, none. */
    @Test
    public void libraryChecks() {
        File p = pack(new File(root, "pk"), OOT, B1, "shaders", "512");
        library(p, Pack.LIBRARY, Pack.LAYOUT, B1, 512);
        // A library that matches in every field gives no problem and no playable-library note.
        assertNull(Pack.libraryProblem(p, OOT));
        assertNull(Pack.playableLibrary(p, OOT));
        library(p, Pack.LIBRARY, Pack.LAYOUT, B1, 500);
        assertNotNull(Pack.playableLibrary(p, OOT));
        // A short library is still playable, and the delta is 512 − 500 = 12.
        assertEquals(12, Pack.deltaShaders(p, OOT));
        assertTrue(Pack.shaderLayerFills(p, OOT, "1"));
        library(p, Pack.LIBRARY, Pack.LAYOUT, B2, 512);
        assertNotNull(Pack.playableLibrary(p, OOT));
        // On another build the library is still playable, but there is no delta: -1.
        assertEquals(-1, Pack.deltaShaders(p, OOT));
        library(p, Pack.LIBRARY, 1, B1, 512);
        // An older layout is reported as legacy and not as playable, and shaders are not made on
        // demand.
        assertNotNull(Pack.legacyLibrary(p, OOT));
        assertNull(Pack.playableLibrary(p, OOT));
        assertFalse(Pack.shadersOnDemand(p, OOT, "1"));
        library(p, "0123456789ab", Pack.LAYOUT, B1, 512);
        assertNotNull(Pack.libraryProblem(p, OOT));
        // restamp returns the old stamp and makes the library pass again.
        assertEquals("0123456789ab", Pack.restamp(p, OOT));
        assertNull(Pack.libraryProblem(p, OOT));
        assertTrue(new File(p, Pack.LIBRARY_FILE).delete());
        // With no library file, on-demand shaders follow the "1" or "0" setting passed in.
        assertTrue(Pack.shadersOnDemand(p, OOT, "1"));
        assertFalse(Pack.shadersOnDemand(p, OOT, "0"));
    }
}
