/*
 * Robolectric tests that drive MainActivity through one game's page and check the rules behind it.
 * setUp stores a game named "Zelda", built from a GameData dump and pack under a fresh folder, and
 * launches the activity. Each test opens the page by tapping the game's tile, switches tabs by tap
 * or by R1/L1 key presses, and checks on-screen text, stored prefs, files and started intents.
 * Pickers are answered by handing a result back to the shadow activity, and background save and
 * pack jobs are waited on by polling with await. Tree serves a picked document tree from files in
 * outDir.
 */
package dev.daltavik.android;

import static dev.daltavik.android.GameData.B1;
import static dev.daltavik.android.GameData.DKB;
import static dev.daltavik.android.GameData.OOT;
import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.*;
import android.provider.DocumentsContract;
import android.view.*;
import android.widget.TextView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.zip.*;

/** A game's page, from a tap on its tile, and the rules it stands on. */
@RunWith(RobolectricTestRunner.class)
public class GamePageTest {

    /**
     * Authority that Tree is registered under; tree and document URIs built with it resolve to
     * files in outDir.
     */
    static final String AUTH = "test.docs";
    /**
     * Static because Tree is created by Robolectric and has no other way to learn the folder; a
     * test sets it before any picked tree is used.
     */
    static File outDir;
    private Application c;
    private File root;
    private Game zelda;
    private ActivityController<MainActivity> run;

    /** The folder a tree picker gives: its documents are files in outDir. */
    public static class Tree extends ContentProvider {
        /**
         * Every call, whatever its method, answers with a document URI whose id is the requested
         * display name, so a document created through DocumentsContract lands as a file of that
         * name in outDir.
         */
        @Override public Bundle call(String method, String arg, Bundle in) {
            Bundle b = new Bundle();
            b.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUri(AUTH,
                    in.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)));
            return b;
        }
        /**
         * The document id is taken as a file name inside outDir, and the mode string is parsed, so
         * a "w" open creates or truncates that file.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(outDir, DocumentsContract.getDocumentId(uri)),
                    ParcelFileDescriptor.parseMode(mode));
        }
        @Override public boolean onCreate() { return true; }
        /**
         * The remaining operations are inert stubs: no listing, no type, no insert, delete or
         * update.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        Launch.host();
        c = RuntimeEnvironment.getApplication();
        // nanoTime gives each test its own root, so dumps, packs and zips from one test never meet
        // another's.
        root = new File(c.getExternalFilesDir(null), "g" + System.nanoTime());
        File dump = GameData.dump(new File(root, "dump"), OOT, B1, "1.0.1");
        File pack = GameData.pack(new File(root, "pack"), OOT, B1);
        zelda = Game.put(c, new Game(OOT, "Zelda", dump.getPath(), pack.getPath()));
        // setup() runs the activity through create, start and resume, so the home screen with its
        // tiles exists before any test taps.
        run = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Taps what shows {@code text} (or ends with it, for icon labels) or is described so. */
    static void tap(Activity a, String text) {
        // Searches the whole window for a shown view; matching by suffix lets a label that starts
        // with an emoji icon match its plain text.
        View v = GamesTest.find(a.getWindow().getDecorView(), x -> x.isShown() && (text.equals(String.valueOf(
                x.getContentDescription())) || x instanceof TextView && ((TextView) x).getText().toString().endsWith(text)));
        assertNotNull(text + " in " + HomeTest.screen(a), v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // Running the main looper lets work posted by the click, such as page rebuilds or dialogs,
        // happen before the caller checks the screen.
        idleMainLooper();
    }

    static boolean shows(Activity a, int text) { return HomeTest.screen(a).contains(Tx.s(text)); }

    /**
     * Idles first so that a dialog shown from posted work exists; returns the latest dialog ever
     * shown, which may be one already dismissed, or null.
     */
    static AlertDialog dialog() { idleMainLooper(); return ShadowAlertDialog.getLatestAlertDialog(); }

    static void press(int which) { dialog().getButton(which).performClick(); idleMainLooper(); }

    static String message() { return String.valueOf(shadowOf(dialog()).getMessage()); }

    /** Picks the item {@code label} in the open list dialog. */
    static void choose(String label) {
        // Compares whole item labels and clicks the first exact match; a missing label fails with
        // the items that were offered.
        CharSequence[] items = shadowOf(dialog()).getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().equals(label)) { shadowOf(dialog()).clickOnItem(i); idleMainLooper(); return; }
        throw new AssertionError(label + " not in " + java.util.Arrays.toString(items));
    }

    /** Answers the picker the app opened with {@code uri}. */
    static void answer(Activity a, String action, Uri uri) {
        // Takes the next activity started for a result, checks its action, and delivers RESULT_OK
        // with the URI as data under the same intent, so the app's result handler sees its own
        // request.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull("no picker", asked);
        assertEquals(action, asked.intent.getAction());
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idleMainLooper();
    }

    static void await(BooleanSupplier done) {
        // Polls up to 500 times with 20 ms sleeps, about ten seconds, idling the main looper each
        // round so that results posted back by background jobs run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idleMainLooper();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }

    static void key(Activity a, int code) {
        // Sends a full press, down then up, followed by an idle so the tab switch is drawn.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idleMainLooper();
    }

    static Intent started(Activity a) {
        // Drains the queue of started activities and returns the first aimed at GameActivity; any
        // others are discarded, so a later call only sees later starts.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            if (GameActivity.class.getName().equals(i.getComponent().getClassName())) return i;
        return null;
    }

    /** Home, a tap on the game's tile, then on tab {@code tab} (0: none). */
    private MainActivity page(int tab) {
        MainActivity a = run.get();
        // The tile is found by its TileInfo tag rather than its text.
        GamesTest.find(a.getWindow().getDecorView(), v -> v.getTag() instanceof MainActivity.TileInfo t
                && t.name.equals("Zelda")).performClick();
        idleMainLooper();
        if (tab != 0) tap(a, Tx.s(tab));
        return a;
    }

    private File saves() { return new File(AppStorage.saves(c), OOT); }

    @Test
    public void pageOpensWithTabsByTouchAndPadAndPlays() {
        MainActivity a = page(0);
        // The page opens on the tab holding the frame-rate cap; Saves comes next and the pack
        // export row is on the last tab, which is why R1 from there wraps to the first and L1 from
        // the first wraps back.
        assertTrue(shows(a, R.string.common_frame_rate_cap));
        tap(a, Tx.s(R.string.game_saves));
        assertTrue(shows(a, R.string.home_back_up_saves));
        assertFalse(shows(a, R.string.common_frame_rate_cap));
        key(a, KeyEvent.KEYCODE_BUTTON_R1);
        assertTrue(shows(a, R.string.home_export_pack));
        key(a, KeyEvent.KEYCODE_BUTTON_R1);
        assertTrue("R1 wraps", shows(a, R.string.common_frame_rate_cap));
        key(a, KeyEvent.KEYCODE_BUTTON_L1);
        assertTrue("L1 wraps", shows(a, R.string.home_export_pack));
        tap(a, Tx.s(R.string.common_play));
        Intent play = started(a);
        assertNotNull("Play starts the game", play);
        // Joining both extras checks the title id and the game folder in one assertion.
        assertEquals(OOT + zelda.gameDir, play.getStringExtra("title_id") + play.getStringExtra("game"));
        // The dump moves: Play offers to pick it again, and the open page follows the relinked card.
        GamesTest.allFiles(c);
        File moved = GameData.dump(new File(Environment.getExternalStorageDirectory(), "m" + System.nanoTime()), OOT, B1, "1.0.1");
        // Deleting the linked dump makes the next Play find it missing and ask, confirmed with the
        // positive button, to pick the folder again.
        GameCopy.deleteTree(new File(zelda.gameDir));
        tap(a, Tx.s(R.string.common_play));
        press(DialogInterface.BUTTON_POSITIVE);
        // The tree URI names the moved folder on primary external storage, where the new dump was
        // written.
        answer(a, Intent.ACTION_OPEN_DOCUMENT_TREE, DocumentsContract.buildTreeDocumentUri(
                "com.android.externalstorage.documents", "primary:" + moved.getName()));
        await(() -> Tx.s(R.string.home_game_now_uses, "Zelda", moved.getName()).equals(ShadowToast.getTextOfLatestToast()));
        tap(a, Tx.s(R.string.common_play));
        assertEquals(moved.getPath(), started(a).getStringExtra("game"));
    }

    @Test
    public void settingIsStoredForThisGameOnly() {
        // The all-games cap is 20 before the page opens; choosing 30 on the page and toggling
        // rumble must change only this title, leaving the other title and the global values as
        // before.
        Prefs.fpsCap(c, 20);
        MainActivity a = page(0);
        tap(a, Tx.s(R.string.common_frame_rate_cap));
        choose(Tx.s(R.string.game_n_fps, 30));
        assertTrue(HomeTest.screen(a).contains(Tx.s(R.string.game_n_fps, 30)));
        tap(a, Tx.s(R.string.common_rumble));
        assertEquals("game, other game, all games", "30 20 20",
                Prefs.fpsCap(c, OOT) + " " + Prefs.fpsCap(c, DKB) + " " + Prefs.fpsCap(c));
        assertFalse(Prefs.rumble(c, OOT));
        assertTrue(Prefs.rumble(c, DKB) && Prefs.rumble(c));
    }

    @Test
    public void savesBackUpRestoreAndImport() throws Exception {
        GameData.write(new File(saves(), "slot1.bin"), "one".getBytes());
        MainActivity a = page(R.string.game_saves);
        tap(a, Tx.s(R.string.home_back_up_saves));
        // One backup exists once the job is no longer busy.
        await(() -> !SaveUi.busy(OOT) && SaveUi.backups(a, zelda).size() == 1);
        GameData.write(new File(saves(), "slot1.bin"), "two".getBytes());
        tap(a, Tx.s(R.string.home_restore_saves));
        shadowOf(dialog()).clickOnItem(0);
        press(AlertDialog.BUTTON_POSITIVE);
        // Restoring the first backup is expected to raise the count to two while putting "one"
        // back into slot1.bin.
        await(() -> !SaveUi.busy(OOT) && SaveUi.backups(a, zelda).size() == 2);
        assertEquals("one", new String(Files.readAllBytes(new File(saves(), "slot1.bin").toPath())));
        File other = new File(root, "other");
        GameData.write(new File(other, "SAVE/slot2.bin"), "three".getBytes());
        File zip = new File(root, "save.zip");
        SaveUi.zip(other, zip, null, null);
        tap(a, Tx.s(R.string.home_import_save));
        choose(Tx.s(R.string.game_a_zip_file));
        answer(a, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(zip));
        // Importing the zip is expected to leave slot2.bin directly in the saves folder and remove
        // the earlier slot1.bin.
        await(() -> new File(saves(), "slot2.bin").isFile());
        assertFalse(new File(saves(), "slot1.bin").exists());
    }

    @Test
    public void packExportAndImportRefusedWhileASaveJobRuns() {
        Robolectric.setupContentProvider(Tree.class, AUTH);
        outDir = new File(root, "out");
        outDir.mkdirs();
        MainActivity a = page(R.string.game_saves);
        CountDownLatch hold = new CountDownLatch(1);
        Uri slow = Uri.parse("content://slow/save.zip");
        // The stream blocks in read until the latch opens, so the import job stays busy for as
        // long as the test needs.
        shadowOf(c.getContentResolver()).registerInputStreamSupplier(slow, () -> new InputStream() {
            @Override public int read() {
                try { hold.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                return -1;
            }
        });
        tap(a, Tx.s(R.string.home_import_save));
        choose(Tx.s(R.string.game_a_zip_file));
        answer(a, Intent.ACTION_OPEN_DOCUMENT, slow);
        assertTrue(SaveUi.busy(OOT));
        // R1 moves from Saves to the tab holding the pack rows.
        key(a, KeyEvent.KEYCODE_BUTTON_R1);
        for (int row : new int[]{R.string.home_export_pack, R.string.common_import_pack}) {
            tap(a, Tx.s(row));
            assertEquals(Tx.s(R.string.err_save_busy, "Zelda"), message());
            // A refused row opens no picker, only the busy message.
            assertNull(shadowOf(a).getNextStartedActivityForResult());
            dialog().dismiss();
        }
        // Opening the latch lets read return -1, so the import ends and the busy flag clears.
        hold.countDown();
        await(() -> !SaveUi.busy(OOT));
        tap(a, Tx.s(R.string.home_export_pack));
        answer(a, Intent.ACTION_OPEN_DOCUMENT_TREE, DocumentsContract.buildTreeDocumentUri(AUTH, "out"));
        // The export's file name goes through Tree.call as a display name, so it appears under
        // this name in outDir.
        File zip = new File(outDir, "Zelda pack " + OOT + ".zip");
        await(() -> !PackUi.busy(OOT) && SaveUi.isZip(zip));
        tap(a, Tx.s(R.string.common_import_pack));
        choose(Tx.s(R.string.game_a_zip_file));
        answer(a, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(zip));
        File mine = AppStorage.pack(c, OOT);
        await(() -> !PackUi.busy(OOT) && new File(mine, "pack.tsv").isFile());
        assertEquals(mine.getPath(), Game.load(c).get(0).packDir);
    }

    @Test
    public void shortcutStartsTheGameWithAdbControlOff() {
        MainActivity a = page(R.string.game_files_and_pack);
        tap(a, Tx.s(R.string.home_add_to_home_screen));
        var pinned = c.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        // Rumble aside, the shortcut must start the game even while adb control is off.
        assertFalse(Prefs.adbControl(c));
        run.newIntent(pinned.get(0).getIntent());
        idleMainLooper();
        assertEquals("the shortcut starts the game", OOT, started(a).getStringExtra("title_id"));
    }

    @Test
    public void removeFromListOnThePage() {
        MainActivity a = page(R.string.game_files_and_pack);
        tap(a, Tx.s(R.string.home_remove_from_list));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Game.load(c).isEmpty());
        assertFalse(HomeTest.screen(a).contains("Zelda"));
        assertTrue(new File(zelda.gameDir).isDirectory());
    }

    /** Only the app's own shortcut (its key, no other command) passes the gate. */
    @Test
    public void onlyTheAppsOwnShortcutPassesTheGate() {
        MainActivity a = run.get();
        Shortcuts.pin(a, zelda);
        Intent own = c.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getIntent();
        // The pinned intent passes; adding any extra command or replacing its key makes it fail,
        // and a forged key starts nothing.
        assertTrue(Shortcuts.trusted(a, own));
        assertFalse(Shortcuts.trusted(a, new Intent(own).putExtra("add_game", zelda.gameDir)));
        run.newIntent(new Intent(own).putExtra("shortcut_key", "forged"));
        idleMainLooper();
        assertNull(started(a));
    }

    /** A zip entry that would land outside the folder is refused. */
    @Test
    public void unzipRefusesAPathOutOfTheFolder() throws Exception {
        File zip = new File(root, "a.zip");
        root.mkdirs();
        // Entries are written without data; the second names a path one level above the target
        // folder.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("ok.bin"));
            z.putNextEntry(new ZipEntry("../evil.bin"));
        }
        try {
            SaveUi.unzip(zip, new File(root, "unz"), true);
            fail("an entry outside the folder is refused");
        } catch (IOException expected) {
            // The refused entry must not appear in root, the parent of the unzip folder.
            assertFalse(new File(root, "evil.bin").exists());
        }
    }

    /** A pack of another title is refused and the card keeps its pack. */
    @Test
    public void packOfAnotherTitleIsRefused() throws Exception {
        File zip = new File(root, "dkb.zip");
        // A pack built for the other title, zipped under the prefix "p", is offered as this game's
        // pack.
        SaveUi.zip(GameData.pack(new File(root, "dkbpack"), DKB, B1), zip, "p", null);
        MainActivity a = run.get();
        PackUi.importPick(a, zelda);
        choose(Tx.s(R.string.game_a_zip_file));
        answer(a, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(zip));
        // The refusal shows up as a dialog whose message names the foreign title id.
        await(() -> !PackUi.busy(OOT) && dialog() != null && message().contains(DKB));
        assertEquals(zelda.packDir, Game.load(c).get(0).packDir);
        // After the refusal the card still points at its old pack and no app-owned pack folder was
        // made.
        assertFalse(AppStorage.pack(c, OOT).exists());
    }

    /** Picture steps, render percentages and presets read back as stored; 0 reads as full size. */
    @Test
    public void scalesReadBackAsStored() {
        // Each step from 0 to steps() inclusive survives a round trip through its size; size 0
        // maps to the step whose size is 100.
        for (int s = 0; s <= PictureFit.steps(); s++) assertEquals(s, PictureFit.stepOfSize(PictureFit.sizeOfStep(s)));
        assertEquals(100, PictureFit.sizeOfStep(PictureFit.stepOfSize(0)));
        for (int i = 0; i < Profile.RENDER_PCTS.length; i++) assertEquals(i, GameSettings.indexOfPct(Profile.RENDER_PCTS[i]));
        List<ResPresets.Preset> p = ResPresets.presets(Profile.of(OOT));
        // Lookup by id returns the same preset object; an unknown id gives null, while the label
        // of an unknown id falls back to the first preset's name.
        assertSame(p.get(2), ResPresets.of(p, p.get(2).id));
        assertNull("the advanced pin is no preset", ResPresets.of(p, "advanced"));
        assertEquals(p.get(0).name, ResPresets.label(p, "gone"));
    }
}
