/*
 * Drives Home (MainActivity) the way a person or another app does: it adds games through the add
 * menu and the system pickers, sends launcher intents, relinks a card whose folder is gone, and
 * checks the status line of each card and the start of GameActivity. Games are put in place with
 * GameData helpers under a folder of their own in external storage, and the list is seeded through
 * Game.save or Game.put before home() builds the activity. pick answers the next document request
 * the activity started, so each call must follow the action that opened a picker. await, find,
 * status and home are shared with other test classes.
 */
package dev.daltavik.android;

import static dev.daltavik.android.GameData.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Process;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Jobs 3 to 7 from Home: card status, add, launcher intents, relink and play. */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {

    /**
     * The authority used to build the document URIs that answer the app's pickers.
     */
    private static final String EXT = "com.android.externalstorage.documents";
    private Context c;
    private File root;

    private File f(String path) { return new File(root, path); }

    @Before
    public void setUp() {
        Launch.host();
        c = RuntimeEnvironment.getApplication();
        allFiles(c);
        // The root must lie under external storage, because pick builds a "primary:" document id
        // from the path relative to it. nanoTime keeps the tests' folders apart.
        root = new File(Environment.getExternalStorageDirectory(), "g" + System.nanoTime());
    }

    /** All-files access, granted as a person does in the system settings. */
    static void allFiles(Context c) {
        // Setting MANAGE_EXTERNAL_STORAGE to allowed for this uid and package stands in for the
        // toggle in the system settings.
        c.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), c.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Runs up to 500 rounds, each idling the main looper, testing done and then sleeping 20 ms,
     * which is about 10 seconds before the test fails. Background work can finish between rounds.
     */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("timed out");
    }

    /** Answers the app's folder (tree) or file picker with {@code f}. */
    private void pick(Activity a, File f, boolean tree) {
        // Takes the latest request the activity started for a result and checks it is the kind of
        // picker expected.
        ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(tree ? Intent.ACTION_OPEN_DOCUMENT_TREE : Intent.ACTION_OPEN_DOCUMENT, ask.intent.getAction());
        // For example, a file at storage/g123/Zelda gives the id primary:g123/Zelda.
        String id = "primary:" + Environment.getExternalStorageDirectory().toPath().relativize(f.toPath());
        // Answers with RESULT_OK and a tree URI or a single-document URI on the external storage
        // authority, under the request's own code.
        shadowOf(a).callOnActivityResult(ask.requestCode, Activity.RESULT_OK, new Intent().setData(
                tree ? DocumentsContract.buildTreeDocumentUri(EXT, id) : DocumentsContract.buildDocumentUri(EXT, id)));
    }

    /** Taps the add button and picks menu item {@code item}. */
    private static void addMenu(MainActivity a, int item) {
        // The add button is the view whose content description is the add-game text and which has
        // a click listener.
        View add = find(a.getWindow().getDecorView(), v -> Tx.s(R.string.home_add_game).equals(
                String.valueOf(v.getContentDescription())) && v.hasOnClickListeners());
        add.performClick();
        // Item 0 leads to the folder (tree) picker and item 1 to the file picker, as the tests'
        // pick calls expect.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches depth-first, parent before children, and returns the first view that matches, or
     * null.
     */
    static View find(View v, Predicate<View> is) {
        if (is.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), is);
                if (f != null) return f;
            }
        return null;
    }

    private static View tile(Activity a, String name) {
        // A card is found by the name in its TileInfo tag.
        return find(a.getWindow().getDecorView(), v -> v.getTag() instanceof MainActivity.TileInfo t && t.name.equals(name));
    }

    /** The status line of the card named {@code name}, once it is checked. */
    static String status(Activity a, String name) {
        // A one-element array lets the lambda hand back the last text it read.
        String[] s = new String[1];
        await(() -> {
            View t = tile(a, name);
            s[0] = t == null ? "" : ((MainActivity.TileInfo) t.getTag()).st.getText().toString();
            // Waits until the line is neither empty nor still showing the checking text.
            return !s[0].isEmpty() && !s[0].contains(Tx.s(R.string.home_checking));
        });
        // Drops a leading marker character and its space so the text equals the bare status
        // string.
        return s[0].replaceFirst("^\u25CF ", "");
    }

    private static ActivityController<MainActivity> run(Intent i) {
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }

    static MainActivity home() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static boolean titled(String title) {
        return dialog() != null && title.equals(String.valueOf(shadowOf(dialog()).getTitle()));
    }

    /**
     * Idles first so that a dialog posted to the main looper is showing before it is read.
     */
    private static AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Drains started activities until it reaches one for GameActivity; the others are discarded,
     * so a later call sees only starts made after this one.
     */
    private static Intent gameActivity(Activity a) {
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            if (new ComponentName(a, GameActivity.class).equals(i.getComponent())) return i;
        return null;
    }

    /**
     * Joins all four extras into one string so that a failure shows every value at once.
     */
    private static void assertStarted(Intent i, String id, String name, File game, File pack) {
        assertEquals(id + "|" + name + "|" + game + "|" + pack, i.getStringExtra("title_id") + "|"
                + i.getStringExtra("name") + "|" + i.getStringExtra("game") + "|" + i.getStringExtra("pack"));
    }

    /**
     * Takes key/value pairs; "run" becomes a boolean true with its value ignored, and an odd last
     * key is dropped.
     */
    private Intent intent(String... kv) {
        Intent i = new Intent(c, MainActivity.class);
        for (int k = 0; k + 1 < kv.length; k += 2)
            if (kv[k].equals("run")) i.putExtra("run", true); else i.putExtra(kv[k], kv[k + 1]);
        return i;
    }

    /** Job 3: each listed game's card shows the status problem()/check() work out. */
    @Test
    public void cardsShowTheirStatus() {
        pack(f("a/pack"), OOT, B1);
        dump(f("a/dump"), OOT, B1, "1.0.1");
        // A versionless dump with no pack gives "needs preparing"; the .nup with no pack gives "no
        // pack".
        dump(f("b/dump"), OOT, B1, null);
        nup(f("c/game.nup"), OOT, B1);
        // A B2 pack beside a B1 dump gives "other build"; version 9.9.9 below gives "unsupported".
        pack(f("d/pack"), OOT, B2);
        dump(f("d/dump"), OOT, B1, null);
        pack(f("e/pack"), OOT, B1);
        dump(f("e/dump"), OOT, B1, "9.9.9");
        String r = root + "/", none = r + "nowhere";
        // The folder f/dump is never created, so the "Gone" card reads "file gone".
        Game.save(c, Arrays.asList(new Game(OOT, "Ready one", r + "a/dump", r + "a/pack"),
                new Game(OOT, "Dump only", r + "b/dump", none),
                new Game(OOT, "File only", r + "c/game.nup", none),
                new Game(OOT, "Other build", r + "d/dump", r + "d/pack"),
                new Game(OOT, "New version", r + "e/dump", r + "e/pack"),
                new Game(OOT, "Gone", r + "f/dump", r + "a/pack")));
        MainActivity home = home();
        assertEquals(Tx.s(R.string.home_ready), status(home, "Ready one"));
        assertEquals(Tx.s(R.string.home_needs_preparing), status(home, "Dump only"));
        assertEquals(Tx.s(R.string.home_no_pack), status(home, "File only"));
        assertEquals(Tx.s(R.string.game_build_other), status(home, "Other build"));
        assertEquals(Tx.s(R.string.game_build_unsupported), status(home, "New version"));
        assertEquals(Tx.s(R.string.home_game_file_gone), status(home, "Gone"));
    }

    /** Job 4: a dump folder picked through the add menu, beside its pack, becomes a Ready card. */
    @Test
    public void addDumpFolderBesideItsPack() {
        File dump = dump(f("Zelda"), OOT, B1, "1.0.1");
        pack(f("pack"), OOT, B1);
        MainActivity home = home();
        // Item 0 opens the folder picker, answered with the dump folder.
        addMenu(home, 0);
        pick(home, dump, true);
        await(() -> Game.load(c).size() == 1);
        assertEquals(dump.getPath(), Game.load(c).get(0).gameDir);
        assertEquals(Tx.s(R.string.home_added_name, "Ocarina of Time"), ShadowToast.getTextOfLatestToast());
        assertEquals(Tx.s(R.string.home_ready), status(home, "Ocarina of Time"));
    }

    /** Job 4: a folder of three dumps is added as a batch with one summary. */
    @Test
    public void folderOfThreeDumpsGivesOneSummary() {
        dump(f("one"), OOT, B1, "1.0.1");
        dump(f("two"), DKB, B2, "1.0.0");
        // A title without a known name; the summary lists it by folder name and id, and it is not
        // added, so the list holds two.
        dump(f("three"), "0100000000001000", B2, null);
        pack(f("zpack"), OOT, B1);
        MainActivity home = home();
        addMenu(home, 0);
        pick(home, root, true);
        await(() -> titled(Tx.s(R.string.home_games_added)));
        String sum = String.valueOf(shadowOf(dialog()).getMessage());
        assertTrue(sum, sum.contains(Tx.s(R.string.home_added_list, "Ocarina of Time")));
        assertTrue(sum, sum.contains(Tx.s(R.string.home_needs_prepare_list, "Donkey Kong Bananza")));
        assertTrue(sum, sum.contains("three (0100000000001000)"));
        assertEquals(2, Game.load(c).size());
    }

    /** Job 4: a .nup with no pack asks for the pack folder; the picked one is used and kept. */
    @Test
    public void gameWithoutPackAsksForPackFolder() {
        File nup = nup(f("games/zelda.nup"), OOT, B1);
        File pack = pack(f("elsewhere/mypack"), OOT, B1);
        MainActivity home = home();
        addMenu(home, 1);
        pick(home, nup, false);
        await(() -> titled(Tx.s(R.string.home_no_pack_for_this_what, ".nup")));
        // The neutral button opens the folder picker for the pack.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        pick(home, pack, true);
        ShadowLooper.idleMainLooper();
        assertEquals(1, Game.load(c).size());
        assertEquals(pack.getPath(), Game.load(c).get(0).packDir);
        // The picked pack is remembered for this title as well as stored on the entry.
        assertEquals(pack.getPath(), Folders.pickedPack(c, OOT));
        assertEquals(Tx.s(R.string.home_ready), status(home, "Ocarina of Time"));
    }

    /** Job 4: a game file whose extension is not lower case gets the rename error; an .nsp, even
     *  one shorter than its header, gets the plain .nsp refusal. */
    @Test
    public void wrongCaseGameFileIsRefused() throws IOException {
        File nup = nup(f("ZELDA.NUP"), OOT, B1);
        MainActivity home = home();
        addMenu(home, 1);
        pick(home, nup, false);
        await(() -> dialog() != null
                && String.valueOf(shadowOf(dialog()).getMessage()).equals(Tx.s(R.string.err_nup_rename, "ZELDA.NUP")));
        // A file that holds only the four magic bytes, shorter than a full header.
        Files.write(f("x.nsp").toPath(), "PFS0".getBytes());
        addMenu(home, 1);
        pick(home, f("x.nsp"), false);
        await(() -> titled(Tx.s(R.string.home_cannot_use_this_nsp))
                && HomeTest.texts(dialog().getWindow().getDecorView(), new ArrayList<>())
                        .contains(Tx.s(R.string.err_nsp_not_pfs0, "x.nsp")));
        assertTrue(Game.load(c).isEmpty());
    }

    /** Job 4: another dump of a listed game asks replace / keep both; each does what it says. */
    @Test
    public void anotherDumpAsksReplaceOrKeepBoth() {
        pack(f("pack"), OOT, B1);
        File first = dump(f("first"), OOT, B1, "1.0.1");
        File second = dump(f("second"), OOT, B1, "1.0.1");
        File third = dump(f("third"), OOT, B1, "1.0.1");
        Game.put(c, new Game(OOT, "Ocarina of Time", first.getPath(), root + "/pack"));
        MainActivity home = home();
        String ask = Tx.s(R.string.home_replace_name, "Zelda: Ocarina of Time");
        for (File next : new File[]{second, third}) {
            addMenu(home, 0);
            pick(home, next, true);
            await(() -> titled(ask));
            // The second dump takes the neutral button (keep both), so two entries exist; the
            // third takes the positive one (replace), which leaves a single entry on the third
            // folder.
            dialog().getButton(next == second ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_POSITIVE)
                    .performClick();
            ShadowLooper.idleMainLooper();
            if (next == second) assertEquals(2, Game.load(c).size());
        }
        assertEquals(third.getPath(), Game.load(c).get(0).gameDir);
        assertEquals(1, Game.load(c).size());
    }

    /** Job 5: ADB control off strips the command extras with a toast; on, game+pack+save+run,
     *  add_game and frontend_game work. */
    @Test
    public void launcherIntents() throws Exception {
        File dump = dump(f("z/dump"), OOT, B1, "1.0.1");
        File pack = pack(f("packs/zelda"), OOT, B1);
        File save = f("saves/zelda");
        assertTrue(save.mkdirs());
        File dkb = dump(f("d/dump"), DKB, B2, "1.1.0");
        pack(f("d/pack"), DKB, B2);
        Intent play = intent("game", dump.getPath(), "pack", pack.getPath(), "save", save.getPath(), "run", "");
        // adbControl is not yet turned on, so a toast appears, every command extra is removed, no
        // game starts and nothing is added.
        MainActivity off = run(play).get();
        assertEquals(Tx.s(R.string.home_a_command_from_another_app), ShadowToast.getTextOfLatestToast());
        for (String e : AdbControl.COMMANDS) assertFalse(e, off.getIntent().hasExtra(e));
        assertNull(gameActivity(off));
        assertTrue(Game.load(c).isEmpty());

        Prefs.adbControl(c, true);
        ActivityController<MainActivity> run = run(play);
        MainActivity home = run.get();
        assertStarted(gameActivity(home), OOT, "Ocarina of Time", dump, pack);
        assertEquals(save.getPath(), Prefs.folder(c, "save_" + OOT));
        // singleTop launch mode delivers later commands through newIntent to this Home instead of
        // a new one.
        assertEquals("a command reaches the running Home", ActivityInfo.LAUNCH_SINGLE_TOP, c.getPackageManager()
                .getActivityInfo(new ComponentName(c, MainActivity.class), 0).launchMode);
        run.newIntent(intent("add_game", dkb.getPath()));
        await(() -> Game.load(c).size() == 2);
        // frontend_game starts the listed game with the pack stored for it.
        run.newIntent(intent("frontend_game", dump.getPath()));
        assertStarted(gameActivity(home), OOT, "Ocarina of Time", dump, pack);
    }

    /** Job 6: a card whose folder was removed reads "file gone" and takes a newly picked folder. */
    @Test
    public void goneCardTakesANewlyPickedFolder() {
        File pack = pack(f("pack"), OOT, B1);
        File moved = dump(f("moved/zelda"), OOT, B1, "1.0.1");
        Game.save(c, List.of(new Game(OOT, "Zelda", root + "/old/zelda", pack.getPath())));
        MainActivity home = home();
        assertEquals(Tx.s(R.string.home_game_file_gone), status(home, "Zelda"));
        // Backing out of the picker leaves the card alone: the next pick through Add is an add.
        tile(home, "Zelda").performClick();
        shadowOf(home).callOnActivityResult(shadowOf(home).getNextStartedActivityForResult().requestCode,
                Activity.RESULT_CANCELED, null);
        File dkb = dump(f("d/dump"), DKB, B2, "1.1.0");
        pack(f("d/pack"), DKB, B2);
        addMenu(home, 0);
        pick(home, dkb, true);
        await(() -> Game.load(c).size() == 2);
        tile(home, "Zelda").performClick();
        pick(home, moved, true);
        // The toast names the card and the new folder's last name.
        await(() -> Tx.s(R.string.home_game_now_uses, "Zelda", "zelda")
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(moved.getPath(), Game.load(c).get(0).gameDir);
        assertEquals(Tx.s(R.string.home_ready), status(home, "Zelda"));
    }

    /** Job 7: Play's gates: another build gives the pack problem; a new version asks, then plays. */
    @Test
    public void playGatesThenGameActivity() {
        Prefs.adbControl(c, true);
        File other = dump(f("a/dump"), OOT, B1, "1.0.1");
        pack(f("a/pack"), OOT, B2);
        File newer = dump(f("b/dump"), OOT, B1, "9.9.9");
        File pack = pack(f("b/pack"), OOT, B1);
        Game.save(c, Arrays.asList(new Game(OOT, "Other", other.getPath(), root + "/a/pack"),
                new Game(OOT, "Newer", newer.getPath(), pack.getPath())));
        // The other-build game shows the pack problem dialog and starts nothing.
        ActivityController<MainActivity> run = run(intent("frontend_game", other.getPath()));
        MainActivity home = run.get();
        assertTrue(titled(Tx.s(R.string.home_the_pack_cannot_start_this)));
        run.newIntent(intent("frontend_game", newer.getPath()));
        assertTrue(titled(Tx.s(R.string.home_unsupported_game_version)));
        // Confirming the version question starts GameActivity with the card's game and pack.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertStarted(gameActivity(home), OOT, "Newer", newer, pack);
    }
}
