package dev.daltavik.android;

import static dev.daltavik.android.GameData.B1;
import static dev.daltavik.android.GameData.B2;
import static dev.daltavik.android.GameData.DKB;
import static dev.daltavik.android.GameData.OOT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Jobs 3 to 7 from Home: the list's status, add, launcher intents, relink and play. */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {

    private static final String EXT = "com.android.externalstorage.documents";
    private Context c;
    private File root;

    @Before
    public void setUp() {
        Launch.host();
        ShadowEnvironment.setIsExternalStorageManager(true);
        c = RuntimeEnvironment.getApplication();
        root = new File(Environment.getExternalStorageDirectory(), "g" + System.nanoTime());
    }

    // ── a person's hands ──

    static void await(String what, BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private String rel(File f) {
        return Environment.getExternalStorageDirectory().toPath().relativize(f.toPath()).toString();
    }

    /** Answers the folder picker the app opened with {@code folder}. */
    private void pickFolder(Activity a, File folder) {
        ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ask.intent.getAction());
        shadowOf(a).callOnActivityResult(ask.requestCode, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri(EXT, "primary:" + rel(folder))));
    }

    /** Answers the file picker the app opened with {@code file}. */
    private void pickFile(Activity a, File file) {
        ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ask.intent.getAction());
        shadowOf(a).callOnActivityResult(ask.requestCode, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildDocumentUri(EXT, "primary:" + rel(file))));
    }

    /** Taps the add button and picks menu item {@code item}. */
    private static void addMenu(MainActivity a, int item) {
        View add = find(a.getWindow().getDecorView(), v -> Tx.s(R.string.home_add_game).equals(
                String.valueOf(v.getContentDescription())) && v.hasOnClickListeners());
        assertNotNull(add);
        add.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    interface Is { boolean test(View v); }

    static View find(View v, Is is) {
        if (is.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), is);
                if (f != null) return f;
            }
        return null;
    }

    private static View tile(Activity a, String name) {
        return find(a.getWindow().getDecorView(), v -> v.getTag() instanceof MainActivity.TileInfo
                && ((MainActivity.TileInfo) v.getTag()).name.equals(name));
    }

    /** The status line of the card named {@code name}, once it is checked. */
    static String status(Activity a, String name) {
        String[] s = new String[1];
        await("the status of " + name, () -> {
            View t = tile(a, name);
            s[0] = t == null ? "" : ((MainActivity.TileInfo) t.getTag()).st.getText().toString();
            return !s[0].isEmpty() && !s[0].contains(Tx.s(R.string.home_checking));
        });
        return s[0].replaceFirst("^\u25CF ", "");
    }

    private static AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(AlertDialog d) {
        ShadowAlertDialog s = shadowOf(d);
        return s.getTitle() + "\n" + s.getMessage() + "\n"
                + HomeTest.texts(d.getWindow().getDecorView(), new ArrayList<>());
    }

    private static Intent gameActivity(Activity a) {
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(GameActivity.class.getName()))
                return i;
        return null;
    }

    private static void assertStarted(Intent i, String id, String name, File game, File pack) {
        assertNotNull("GameActivity started", i);
        assertEquals(id, i.getStringExtra("title_id"));
        assertEquals(name, i.getStringExtra("name"));
        assertEquals(game.getPath(), i.getStringExtra("game"));
        assertEquals(pack.getPath(), i.getStringExtra("pack"));
    }

    private Intent intent(String... kv) {
        Intent i = new Intent(c, MainActivity.class);
        for (int k = 0; k + 1 < kv.length; k += 2)
            if (kv[k].equals("run")) i.putExtra("run", true); else i.putExtra(kv[k], kv[k + 1]);
        return i;
    }

    // ── the jobs ──

    /** Job 3: each listed game's card shows the status problem()/check() work out. */
    @Test
    public void cardsShowTheirStatus() {
        File a = new File(root, "a"), b = new File(root, "b"), d = new File(root, "d"), e = new File(root, "e");
        GameData.pack(new File(a, "pack"), OOT, B1);
        GameData.dump(new File(a, "dump"), OOT, B1, "1.0.1");
        GameData.dump(new File(b, "dump"), OOT, B1, null);
        GameData.nup(new File(root, "c/game.nup"), OOT, B1);
        GameData.pack(new File(d, "pack"), OOT, B2);
        GameData.dump(new File(d, "dump"), OOT, B1, null);
        GameData.pack(new File(e, "pack"), OOT, B1);
        GameData.dump(new File(e, "dump"), OOT, B1, "9.9.9");
        String none = new File(root, "nowhere").getPath();
        Game.save(c, Arrays.asList(
                new Game(OOT, "Ready one", a + "/dump", a + "/pack"),
                new Game(OOT, "Dump only", b + "/dump", none),
                new Game(OOT, "File only", root + "/c/game.nup", none),
                new Game(OOT, "Other build", d + "/dump", d + "/pack"),
                new Game(OOT, "New version", e + "/dump", e + "/pack"),
                new Game(OOT, "Gone", root + "/f/dump", a + "/pack"),
                new Game("0100000000001000", "Stranger", a + "/dump", a + "/pack")));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Tx.s(R.string.home_ready), status(home, "Ready one"));
        assertEquals(Tx.s(R.string.home_needs_preparing), status(home, "Dump only"));
        assertEquals(Tx.s(R.string.home_no_pack), status(home, "File only"));
        assertEquals(Tx.s(R.string.game_build_other), status(home, "Other build"));
        assertEquals(Tx.s(R.string.game_build_unsupported), status(home, "New version"));
        assertEquals(Tx.s(R.string.home_game_file_gone), status(home, "Gone"));
        assertEquals(Tx.s(R.string.common_not_in_this_app_version), status(home, "Stranger"));
    }

    /** Job 4: a dump folder picked through the add menu, beside its pack, becomes a Ready card. */
    @Test
    public void addDumpFolderBesideItsPack() {
        File dump = GameData.dump(new File(root, "Zelda"), OOT, B1, "1.0.1");
        GameData.pack(new File(root, "pack"), OOT, B1);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        addMenu(home, 0);
        pickFolder(home, dump);
        await("the card", () -> Game.load(c).size() == 1);
        assertEquals(dump.getPath(), Game.load(c).get(0).gameDir);
        assertEquals(Tx.s(R.string.home_added_name, "Ocarina of Time"), ShadowToast.getTextOfLatestToast());
        assertEquals(Tx.s(R.string.home_ready), status(home, "Ocarina of Time"));
    }

    /** Job 4: a folder of three dumps is added as a batch with one summary. */
    @Test
    public void folderOfThreeDumpsGivesOneSummary() {
        GameData.dump(new File(root, "one"), OOT, B1, "1.0.1");
        GameData.dump(new File(root, "two"), DKB, B2, "1.0.0");
        GameData.dump(new File(root, "three"), "0100000000001000", B2, null);
        GameData.pack(new File(root, "zpack"), OOT, B1);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        addMenu(home, 0);
        pickFolder(home, root);
        await("the summary", () -> dialog() != null
                && Tx.s(R.string.home_games_added).equals(String.valueOf(shadowOf(dialog()).getTitle())));
        String sum = text(dialog());
        assertTrue(sum, sum.contains(Tx.s(R.string.home_added_list, "Ocarina of Time")));
        assertTrue(sum, sum.contains(Tx.s(R.string.home_needs_prepare_list, "Donkey Kong Bananza")));
        assertTrue(sum, sum.contains("three (0100000000001000)"));
        assertEquals(2, Game.load(c).size());
    }

    /** Job 4: a .nup with no pack asks for the pack folder; the picked one is used and kept. */
    @Test
    public void gameWithoutPackAsksForPackFolder() {
        File nup = GameData.nup(new File(root, "games/zelda.nup"), OOT, B1);
        File pack = GameData.pack(new File(root, "elsewhere/mypack"), OOT, B1);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        addMenu(home, 1);
        pickFile(home, nup);
        await("the no-pack dialog", () -> dialog() != null && String.valueOf(shadowOf(dialog()).getTitle())
                .equals(Tx.s(R.string.home_no_pack_for_this_what, ".nup")));
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        pickFolder(home, pack);
        ShadowLooper.idleMainLooper();
        assertEquals(1, Game.load(c).size());
        assertEquals(pack.getPath(), Game.load(c).get(0).packDir);
        assertEquals(pack.getPath(), Folders.pickedPack(c, OOT));
        assertEquals(Tx.s(R.string.home_ready), status(home, "Ocarina of Time"));
    }

    /** Job 4: a game file whose extension is not lower case gets the rename error. */
    @Test
    public void wrongCaseGameFileIsRefused() {
        File nup = GameData.nup(new File(root, "ZELDA.NUP"), OOT, B1);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        addMenu(home, 1);
        pickFile(home, nup);
        await("the error", () -> dialog() != null
                && String.valueOf(shadowOf(dialog()).getMessage()).equals(Tx.s(R.string.err_nup_rename, "ZELDA.NUP")));
        assertTrue(Game.load(c).isEmpty());
    }

    /** Job 4: another dump of a listed game asks replace / keep both, and each does what it says. */
    @Test
    public void anotherDumpAsksReplaceOrKeepBoth() {
        GameData.pack(new File(root, "pack"), OOT, B1);
        File first = GameData.dump(new File(root, "first"), OOT, B1, "1.0.1");
        File second = GameData.dump(new File(root, "second"), OOT, B1, "1.0.1");
        File third = GameData.dump(new File(root, "third"), OOT, B1, "1.0.1");
        Game.put(c, new Game(OOT, "Ocarina of Time", first.getPath(), root + "/pack"));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        String ask = Tx.s(R.string.home_replace_name, "Zelda: Ocarina of Time");
        for (File next : new File[]{second, third}) {
            addMenu(home, 0);
            pickFolder(home, next);
            await("the question", () -> dialog() != null && ask.equals(String.valueOf(shadowOf(dialog()).getTitle())));
            dialog().getButton(next == second ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_POSITIVE)
                    .performClick();
            ShadowLooper.idleMainLooper();
            if (next == second) assertEquals(2, Game.load(c).size());
        }
        List<Game> left = Game.load(c);
        assertEquals(1, left.size());
        assertEquals(third.getPath(), left.get(0).gameDir);
    }

    /** Job 5: with ADB control on, game+pack+save+run, add_game and frontend_game work. */
    @Test
    public void launcherIntentsWithAdbControlOn() {
        Prefs.adbControl(c, true);
        File dump = GameData.dump(new File(root, "z/dump"), OOT, B1, "1.0.1");
        File pack = GameData.pack(new File(root, "packs/zelda"), OOT, B1);
        File save = new File(root, "saves/zelda");
        save.mkdirs();
        File dkb = GameData.dump(new File(root, "d/dump"), DKB, B2, "1.1.0");
        GameData.pack(new File(root, "d/pack"), DKB, B2);
        ActivityController<MainActivity> run = Robolectric.buildActivity(MainActivity.class,
                intent("game", dump.getPath(), "pack", pack.getPath(), "save", save.getPath(), "run", "")).setup();
        MainActivity home = run.get();
        assertStarted(gameActivity(home), OOT, "Ocarina of Time", dump, pack);
        assertEquals(save.getPath(), Prefs.folder(c, "save_" + OOT));
        run.newIntent(intent("add_game", dkb.getPath()));
        await("the added game", () -> Game.load(c).size() == 2);
        run.newIntent(intent("frontend_game", dump.getPath()));
        assertStarted(gameActivity(home), OOT, "Ocarina of Time", dump, pack);
    }

    /** Job 5: with ADB control off, the command extras are stripped with a toast. */
    @Test
    public void launcherIntentsStrippedWithAdbControlOff() {
        File dump = GameData.dump(new File(root, "z/dump"), OOT, B1, "1.0.1");
        File pack = GameData.pack(new File(root, "z/pack"), OOT, B1);
        MainActivity home = Robolectric.buildActivity(MainActivity.class,
                intent("add_game", dump.getPath(), "game", dump.getPath(), "pack", pack.getPath(), "run", "")).setup().get();
        assertEquals(Tx.s(R.string.home_a_command_from_another_app), ShadowToast.getTextOfLatestToast());
        for (String e : AdbControl.COMMANDS) assertFalse(e, home.getIntent().hasExtra(e));
        ShadowLooper.idleMainLooper();
        assertNull(gameActivity(home));
        assertTrue(Game.load(c).isEmpty());
    }

    /** Job 6: a card whose folder was removed reads "file gone" and takes a newly picked folder. */
    @Test
    public void goneCardTakesANewlyPickedFolder() {
        File pack = GameData.pack(new File(root, "pack"), OOT, B1);
        File moved = GameData.dump(new File(root, "moved/zelda"), OOT, B1, "1.0.1");
        Game.save(c, List.of(new Game(OOT, "Zelda", root + "/old/zelda", pack.getPath())));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Tx.s(R.string.home_game_file_gone), status(home, "Zelda"));
        tile(home, "Zelda").performClick();
        pickFolder(home, moved);
        await("the relink", () -> moved.getPath().equals(Game.load(c).get(0).gameDir));
        assertEquals(1, Game.load(c).size());
        assertEquals(Tx.s(R.string.home_ready), status(home, "Zelda"));
    }

    /** Job 7: Play's gates: another build gives the pack problem; a new version asks, then plays. */
    @Test
    public void playGatesThenGameActivity() {
        Prefs.adbControl(c, true);
        File other = GameData.dump(new File(root, "a/dump"), OOT, B1, "1.0.1");
        GameData.pack(new File(root, "a/pack"), OOT, B2);
        File newer = GameData.dump(new File(root, "b/dump"), OOT, B1, "9.9.9");
        File pack = GameData.pack(new File(root, "b/pack"), OOT, B1);
        Game.save(c, Arrays.asList(new Game(OOT, "Other", other.getPath(), root + "/a/pack"),
                new Game(OOT, "Newer", newer.getPath(), pack.getPath())));
        ActivityController<MainActivity> run = Robolectric.buildActivity(MainActivity.class,
                intent("frontend_game", other.getPath())).setup();
        MainActivity home = run.get();
        assertNull(gameActivity(home));
        assertEquals(Tx.s(R.string.home_the_pack_cannot_start_this), String.valueOf(shadowOf(dialog()).getTitle()));
        run.newIntent(intent("frontend_game", newer.getPath()));
        assertNull(gameActivity(home));
        AlertDialog ask = dialog();
        assertEquals(Tx.s(R.string.home_unsupported_game_version), String.valueOf(shadowOf(ask).getTitle()));
        assertEquals(Tx.s(R.string.home_play_anyway), ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertStarted(gameActivity(home), OOT, "Newer", newer, pack);
    }
}
