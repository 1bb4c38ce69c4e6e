/*
 * Drives the home screen under Robolectric to check that, without all-files access, a picked game
 * file is added, a picked dump folder is copied into the app, a game is deleted from its tile
 * menu, a copied game is removed, and Settings › Storage clears leftovers. It then calls PathUtil,
 * CopyPlan and StorageScan directly to pin the rules those flows rest on. The nested Docs provider
 * serves real files under external storage for the pickers' authority, so picked URIs resolve to
 * data the test writes. setUp clears app storage and the shared "t4" folder before each test.
 * Tests then build dumps and packs, start MainActivity, and steer it through tap, await and
 * result, which idle the main looper and poll the latest dialog.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Without all-files access: a game file added through its picker grant, a dump folder
 * copied into the app, deleting a game from its tile menu, removing a copied game, Settings ›
 * Storage; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /**
     * Two title IDs as 16 hex digits, and the name that the pack.tsv written by pack declares; the
     * home screen must show that name once a game is listed.
     */
    private static final String ID = "0400486024DEC000", DKB = "040074A01BF12000", NAME = "Ocarina Test";
    /**
     * Authority the pickers return URIs from; setUp binds Docs to it, so URIs built with EXT can
     * be queried and opened.
     */
    private static final String EXT = "com.android.externalstorage.documents";
    private Context c;
    /**
     * Folder "t4" under external storage, reached through Docs as document ids "primary:t4/...".
     */
    private File shared;

    /** The shared-storage documents provider as the pickers use it: ids "primary:&lt;path&gt;". */
    public static class Docs extends ContentProvider {
        /**
         * Drops everything up to and including the first colon and resolves the rest under
         * external storage, so "primary:t4/Oot.nup" becomes <external>/t4/Oot.nup. With no colon,
         * indexOf gives -1, and the whole id is used.
         */
        static File file(String id) {
            return new File(Environment.getExternalStorageDirectory(), id.substring(id.indexOf(':') + 1));
        }

        @Override public boolean onCreate() { return true; }

        /**
         * Serves both single-document and children queries. The id is the segment after "document"
         * when present, else segment 1, which is the tree id in a "tree/<id>" URI. A URI ending in
         * "children" lists the folder, giving each row the id parent + "/" + name; any other URI
         * gets one row for the file itself. Columns other than the four handled stay null.
         */
        @Override public Cursor query(Uri uri, String[] cols, String s, String[] a, String o) {
            List<String> seg = uri.getPathSegments();
            int at = seg.indexOf("document");
            String id = seg.get(at >= 0 ? at + 1 : 1);
            boolean kids = "children".equals(uri.getLastPathSegment());
            File[] rows = kids ? Docs.file(id).listFiles() : new File[]{Docs.file(id)};
            MatrixCursor out = new MatrixCursor(cols);
            for (File r : rows) {
                Object[] row = new Object[cols.length];
                for (int i = 0; i < cols.length; i++) {
                    switch (cols[i]) {
                        case Document.COLUMN_DOCUMENT_ID: row[i] = kids ? id + "/" + r.getName() : id; break;
                        case Document.COLUMN_DISPLAY_NAME: row[i] = r.getName(); break;
                        case Document.COLUMN_MIME_TYPE:
                            // Folders carry the directory MIME type, so a caller walking a tree
                            // can tell what to descend into.
                            row[i] = r.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream"; break;
                        case Document.COLUMN_SIZE: row[i] = r.length(); break;
                        default: break;
                    }
                }
                out.addRow(row);
            }
            return out;
        }

        /**
         * Opens read-only whatever mode is asked, resolving the URI's document id through file().
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * The remaining operations return null or 0 and change nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        Launch.host();
        c = RuntimeEnvironment.getApplication();
        // Clearing the app root keeps games, packs and copies from an earlier test out of the
        // lists and sizes the dialogs report.
        rm(AppStorage.root(c));
        shared = new File(Environment.getExternalStorageDirectory(), "t4");
        rm(shared);
        // Registers Docs under EXT, so content-resolver calls on those URIs reach it.
        Robolectric.setupContentProvider(Docs.class, EXT);
    }

    // ── the jobs, from Home ──

    @Test
    public void gameFilePickedAsDocumentIsAdded() throws Exception {
        // The .nup lies in shared storage and is reachable only through its document URI. Once it
        // is picked, the listed game file must be one PickedNup recognises, inside the app root,
        // and as long as the shared file.
        File nup = new File(shared, "Oot.nup");
        dump(nup);
        // A finished pack with no fill, so the added game's pack dir is expected to be
        // AppStorage.pack(c, ID).
        pack(AppStorage.pack(c, ID), 0);
        MainActivity home = start();
        // Item 0 of the add menu is the file choice; item 1 is the dump-folder choice used below.
        pickFromAddMenu(home, 0, DocumentsContract.buildDocumentUri(EXT, "primary:t4/Oot.nup"),
                Intent.ACTION_OPEN_DOCUMENT);
        Game g = awaitOneGame();
        assertTrue(g.gameDir, PickedNup.is(c, g.gameDir));
        assertTrue(g.gameDir, CopyPlan.inApp(AppStorage.root(c), g.gameDir));
        assertEquals(nup.length(), new File(g.gameDir).length());
        assertEquals(AppStorage.pack(c, ID).getPath(), g.packDir);
        assertTrue(HomeTest.screen(home).contains(NAME));
    }

    @Test
    public void treePickedFolderIsCopiedIntoAppAndAdded() throws Exception {
        // A dump folder in shared storage, offered later through a tree URI.
        dump(new File(shared, "Oot"));
        pack(AppStorage.pack(c, ID), 0);
        MainActivity home = start();
        // A folder with no game: the message names the picked folder, and no copy of it stays.
        assertTrue(new File(shared, "Notes").mkdirs());
        Files.write(new File(shared, "Notes/a.txt").toPath(), new byte[]{1});
        pickFromAddMenu(home, 1, DocumentsContract.buildTreeDocumentUri(EXT, "primary:t4/Notes"),
                Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Dismissed, so the next add-menu pick starts with no error dialog showing.
        await(Tx.s(R.string.err_no_game_in_folder, "Notes")).dismiss();
        // The failed pick must leave no "Notes" folder under copies.
        assertFalse(new File(AppStorage.copies(c), "Notes").exists());
        pickFromAddMenu(home, 1, DocumentsContract.buildTreeDocumentUri(EXT, "primary:t4/Oot"),
                Intent.ACTION_OPEN_DOCUMENT_TREE);
        Game g = awaitOneGame();
        File copy = new File(AppStorage.copies(c), "Oot");
        assertEquals(copy.getPath(), g.gameDir);
        // Each of the three dump files must match the original byte for byte.
        for (String f : new String[]{"exefs/main.npdm", "exefs/main", "romfs/data.bin"})
            assertArrayEquals(f, Files.readAllBytes(new File(shared, "Oot/" + f).toPath()),
                    Files.readAllBytes(new File(copy, f).toPath()));
        assertTrue(HomeTest.screen(home).contains(NAME));
    }

    @Test
    public void tileMenuDeleteRefusesWhileBusyElseListsDeletesReports() throws Exception {
        // The game already sits in copies, so deleting it also removes its folder; the dialog
        // lists this as the copy line.
        File game = new File(AppStorage.copies(c), "Oot");
        dump(game);
        File pack = AppStorage.pack(c, ID), saves = new File(AppStorage.saves(c), ID);
        // Sizes chosen for the dialog: the pack totals 3072 B, shown as "3.0 KB"; saves are 1000 B
        // and the log 500 B.
        pack(pack, 3072);
        write(new File(saves, "save.dat"), 1000);
        File log = new File(LogProvider.dir(c), ID + "-1.log");
        write(log, 500);
        // Registers the game directly instead of through a picker.
        Game.put(c, new Game(ID, NAME, game.getPath(), pack.getPath()));
        MainActivity home = start();

        // A save import whose file is still being read keeps the save job of the game busy.
        CountDownLatch release = new CountDownLatch(1);
        Uri zip = Uri.parse("content://test.saves/save.zip");
        // Each read blocks until release counts down, so the import stays mid-read and the game's
        // save job stays busy. After release, read returns -1, an empty stream.
        shadowOf(c.getContentResolver()).registerInputStreamSupplier(zip, () -> new InputStream() {
            @Override public int read() throws IOException {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return -1;
            }
        });
        tap(home, NAME);
        tap(home, Tx.s(R.string.game_saves));
        tap(home, Tx.s(R.string.home_import_save));
        item(await(Tx.s(R.string.game_a_zip_file)), Tx.s(R.string.game_a_zip_file));
        result(home, Intent.ACTION_OPEN_DOCUMENT, zip);
        // Back leaves the game screen, so the tile is visible again for its long-press menu.
        home.onBackPressed();
        deleteFromTileMenu(home);
        AlertDialog refused = await(Tx.s(R.string.err_save_busy, NAME));
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refused delete must leave pack, saves and log in place.
        assertTrue(pack.isDirectory() && saves.isDirectory() && log.isFile());
        release.countDown();
        // With the read released, the import ends, and its error dialog is dismissed before the
        // second delete.
        await(Tx.s(R.string.err_the_save_job_did_not_finish, "")).dismiss();

        deleteFromTileMenu(home);
        // The copy line carries no size, and the freed figure 4.5 KB matches the three sized
        // items: 3072 + 1000 + 500 = 4572 B, about 4.46 KB.
        AlertDialog ask = await(Tx.s(R.string.storage_item_pack, ID) + " (3.0 KB)",
                Tx.s(R.string.storage_item_saves) + " (1000 B)",
                Tx.n(R.plurals.storage_item_logs, 1, 1) + " (500 B)",
                Tx.s(R.string.game_delete_copy_line, game.getPath()));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(Tx.s(R.string.game_delete_done, NAME), Tx.s(R.string.game_n_freed, "4.5 KB"));
        assertFalse(pack.exists() || saves.exists() || log.exists() || game.exists());
        assertTrue(Game.load(c).isEmpty());
    }

    @Test
    public void removeCopiedGameOffersRemoveOnlyOrDeleteCopy() throws Exception {
        // Two copies of one title that share one pack, so removing either must not take the pack.
        File a = new File(AppStorage.copies(c), "A"), b = new File(AppStorage.copies(c), "B");
        dump(a);
        dump(b);
        pack(AppStorage.pack(c, ID), 0);
        Game.put(c, new Game(ID, "Copy A", a.getPath(), AppStorage.pack(c, ID).getPath()));
        Game.put(c, new Game(ID, "Copy B", b.getPath(), AppStorage.pack(c, ID).getPath()));
        MainActivity home = start();

        // Positive is "remove only": one entry leaves the list and folder A stays on disk.
        removeFromList(home, "Copy A").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, Game.load(c).size());
        assertTrue(a.isDirectory());

        // Neutral is "delete the copy", which asks again, naming B's path; only B goes, and A is
        // untouched.
        removeFromList(home, "Copy B").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        await(Tx.s(R.string.home_delete_copy_confirm, b.getPath()))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(Game.load(c).isEmpty());
        assertFalse(b.exists());
        assertTrue(a.isDirectory());
    }

    @Test
    public void settingsStorageRemovesChosenLeftovers() throws Exception {
        // listedPack belongs to a listed game; gonePack, goneSaves and oldCopy belong to nothing
        // listed.
        File listedPack = AppStorage.pack(c, ID), gonePack = AppStorage.pack(c, DKB);
        pack(listedPack, 1024);
        write(new File(gonePack, "pack.tsv"), 2048);
        File goneSaves = new File(AppStorage.saves(c), DKB), oldCopy = new File(AppStorage.copies(c), "Old");
        write(new File(goneSaves, "s.dat"), 100);
        write(new File(oldCopy, "x.bin"), 1024);
        Game.put(c, new Game(ID, NAME, new File(shared, "Oot").getPath(), listedPack.getPath()));
        MainActivity home = start();

        tap(home, Tx.s(R.string.home_settings));
        tap(home, Tx.s(R.string.common_system));
        tap(home, Tx.s(R.string.settings_storage));
        // Leftovers of a title with no listed game are prefixed with the name Profile.of gives for
        // DKB.
        String dk = Profile.of(DKB).name + ": ";
        // The total 3.1 KB is 2048 + 100 + 1024 = 3172 B; the listed game's 1024 B pack is not
        // counted.
        AlertDialog list = await(Tx.s(R.string.settings_storage_leftovers, "3.1 KB"),
                dk + Tx.s(R.string.storage_item_pack, DKB) + " (2.0 KB)",
                dk + Tx.s(R.string.storage_item_saves) + " (100 B)",
                Tx.s(R.string.storage_item_copy, "Old") + " (1.0 KB)");
        assertFalse(text(list), text(list).contains(Tx.s(R.string.storage_item_pack, ID)));
        list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, the saves folder stays, so the freed 3.0 KB is 2048 + 1024 = 3072 B.
        await(Tx.s(R.string.game_n_freed, "3.0 KB"));
        assertFalse(gonePack.exists() || oldCopy.exists());
        assertTrue(goneSaves.isDirectory() && listedPack.isDirectory());
    }

    // ── the rules ──

    @Test
    public void documentAndTreeUrisMapToPathsOrNull() {
        String ext = Environment.getExternalStorageDirectory().getPath();
        String dl = "com.android.providers.downloads.documents";
        // A "primary:" id maps under external storage.
        assertEquals(ext + "/Games/x.nup",
                PathUtil.documentToPath(DocumentsContract.buildDocumentUri(EXT, "primary:Games/x.nup")));
        // Any other volume id maps to /storage/<volume>/.
        assertEquals("/storage/1A2B-3C4D/x.nup",
                PathUtil.documentToPath(DocumentsContract.buildDocumentUri(EXT, "1A2B-3C4D:x.nup")));
        // A downloads "raw:" id is taken as the path after the prefix.
        assertEquals("/sdcard/Download/x.nup",
                PathUtil.documentToPath(DocumentsContract.buildDocumentUri(dl, "raw:/sdcard/Download/x.nup")));
        // A document URI reached through a tree maps by its own document id.
        assertEquals(ext + "/Games/x.nup", PathUtil.documentToPath(DocumentsContract
                .buildDocumentUriUsingTree(DocumentsContract.buildTreeDocumentUri(EXT, "primary:Games"),
                        "primary:Games/x.nup")));
        // A downloads id without "raw:", any other authority, and a non-content URI all give null.
        assertNull(PathUtil.documentToPath(DocumentsContract.buildDocumentUri(dl, "msf:12")));
        assertNull(PathUtil.documentToPath(DocumentsContract.buildDocumentUri("com.other.docs", "primary:x")));
        assertNull(PathUtil.documentToPath(Uri.parse("https://example.com/x.nup")));

        // A trailing slash is dropped, and an empty path after "primary:" gives the storage root
        // itself.
        assertEquals(ext + "/Dumps/Oot",
                PathUtil.treeToPath(DocumentsContract.buildTreeDocumentUri(EXT, "primary:Dumps/Oot/")));
        assertEquals(ext, PathUtil.treeToPath(DocumentsContract.buildTreeDocumentUri(EXT, "primary:")));
        assertEquals(ext + "/Dumps/Oot/base", PathUtil.treeToPath(DocumentsContract.buildDocumentUriUsingTree(
                DocumentsContract.buildTreeDocumentUri(EXT, "primary:Dumps/Oot"), "primary:Dumps/Oot/base")));
        // A plain document URI with no tree part is not a tree and gives null.
        assertNull(PathUtil.treeToPath(DocumentsContract.buildDocumentUri(EXT, "primary:Dumps")));
        assertNull(PathUtil.treeToPath(DocumentsContract.buildTreeDocumentUri("com.other.docs", "primary:x")));
    }

    @Test
    public void insideTheAppAndWhatIsACopy() throws Exception {
        File root = AppStorage.root(c), copies = new File(root, "copies");
        // The root itself and anything under it count as inside.
        assertTrue(CopyPlan.inApp(root, root.getPath()));
        assertTrue(CopyPlan.inApp(root, root + "/packs/X"));
        // "<root>x/y" shares the root's text as a prefix but is a sibling, so the check works on
        // path components, not string prefixes.
        assertFalse(CopyPlan.inApp(root, root.getPath() + "x/y"));
        // ".." is resolved before the check, and this path leads out of the root.
        assertFalse(CopyPlan.inApp(root, root + "/../elsewhere"));
        assertFalse(CopyPlan.inApp(root, ""));
        assertFalse(CopyPlan.inApp(root, shared.getPath()));
        // A link kept in the app counts as where it lies; a linked folder leads out of it.
        File outside = new File(shared, "o.nup");
        write(outside, 10);
        File link = new File(root, "picked/k/o.nup"), dirLink = new File(root, "out");
        link.getParentFile().mkdirs();
        Files.createSymbolicLink(link.toPath(), outside.toPath());
        Files.createSymbolicLink(dirLink.toPath(), shared.toPath());
        assertTrue(CopyPlan.inApp(root, link.getPath()));
        assertFalse(CopyPlan.inApp(root, dirLink + "/o.nup"));

        // A copy is any path strictly below copies/, not copies itself, not a look-alike sibling,
        // and not another app folder.
        assertTrue(CopyPlan.isCopy(root, copies + "/Oot"));
        assertTrue(CopyPlan.isCopy(root, copies + "/Oot/base"));
        assertFalse(CopyPlan.isCopy(root, copies.getPath()));
        assertFalse(CopyPlan.isCopy(root, root + "/copiesX/Oot"));
        assertFalse(CopyPlan.isCopy(root, root + "/packs/" + ID));
        assertFalse(CopyPlan.isCopy(root, null));
    }

    @Test
    public void scanKeepsApartWhatOthersUseOrLiesOutside() throws Exception {
        File root = AppStorage.root(c), packs = AppStorage.packs(c), saves = AppStorage.saves(c);
        File copies = AppStorage.copies(c), logs = LogProvider.dir(c);
        // Scan roots built from the same AppStorage folders the app uses; the second argument is
        // an empty list.
        StorageScan.Roots r = new StorageScan.Roots(root, Collections.emptyList(), packs, saves, copies, logs);
        File shared1 = new File(packs, "shared"), own = new File(packs, ID), outPack = new File(shared, "pack");
        File inCopy = new File(copies, "Oot/pack");
        for (File f : new File[]{new File(shared1, "a"), new File(own, "a"), new File(outPack, "a"),
                new File(inCopy, "a"), new File(saves, ID + "/s"), new File(logs, ID + "-1.log")})
            write(f, 10);
        // Two list entries of one title with different game dirs but the same pack under packs/.
        StorageScan.Listed a = new StorageScan.Listed(ID, shared + "/A", shared1.getPath());
        StorageScan.Listed b = new StorageScan.Listed(ID, shared + "/B", shared1.getPath());
        // Another entry of the title uses the shared pack; the title's saves and logs stay.
        assertEquals(Collections.singletonList(own),
                files(StorageScan.gameData(r, a, Arrays.asList(a, b))));
        // Alone, the game takes its pack, the title's pack, saves and logs.
        assertEquals(Arrays.asList(shared1, own, new File(saves, ID), new File(logs, ID + "-1.log")),
                files(StorageScan.gameData(r, a, Collections.singletonList(a))));
        // A pack outside the app or inside a copy is never its own item.
        for (File p : new File[]{outPack, inCopy}) {
            StorageScan.Listed g = new StorageScan.Listed(DKB, shared + "/C", p.getPath());
            assertEquals(Collections.emptyList(), files(StorageScan.gameData(r, g, Collections.singletonList(g))));
        }

        // Nothing is counted twice: a file inside another item's folder, or listed again, drops.
        List<StorageScan.Item> items = StorageScan.distinct(Arrays.asList(
                new StorageScan.Item("whole", Collections.singletonList(packs)),
                new StorageScan.Item("inner", Collections.singletonList(own)),
                new StorageScan.Item("again", Collections.singletonList(new File(packs.getPath())))));
        // "inner" lies inside "whole" and "again" is the same path, so only the first survives.
        assertEquals(1, items.size());
        assertEquals("whole", items.get(0).label);
        // Only what lies inside the app is deleted.
        StorageScan.Result res = StorageScan.delete(r, Arrays.asList(
                new StorageScan.Item("out", Collections.singletonList(outPack)),
                new StorageScan.Item("own", Collections.singletonList(own))));
        assertTrue(outPack.isDirectory());
        assertFalse(own.exists());
        // Only own's 10-byte file is freed; the outside pack stays and is reported as one problem.
        assertEquals(10, res.freed);
        assertEquals(1, res.problems.size());
    }

    // ── helpers ──

    private static List<File> files(List<StorageScan.Item> items) {
        List<File> out = new ArrayList<>();
        for (StorageScan.Item it : items) out.addAll(it.files);
        return out;
    }

    private MainActivity start() {
        // Idles after setup so work the activity posts while starting, such as loading the list,
        // has run before the test looks at the screen.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return home;
    }

    private void pickFromAddMenu(MainActivity home, int item, Uri picked, String action) throws Exception {
        tap(home, Tx.s(R.string.home_add_game));
        // Waits for the add menu showing both choices before clicking by index.
        AlertDialog menu = await(Tx.s(R.string.home_a_nup_or_nsp_file), Tx.s(R.string.home_a_dump_folder_copied_into));
        shadowOf(menu).clickOnItem(item);
        result(home, action, picked);
    }

    private static void result(MainActivity home, String action, Uri picked) {
        // Idles so the picker launch is recorded, then checks the action and replies RESULT_OK
        // with the picked URI as data.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(action, asked.intent.getAction());
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    private void deleteFromTileMenu(MainActivity home) throws Exception {
        // Climbs from the name's text view to the first long-clickable ancestor, the tile itself.
        View tile = find(home.getWindow().getDecorView(), NAME);
        assertNotNull(tile);
        while (!tile.isLongClickable()) tile = (View) tile.getParent();
        tile.performLongClick();
        // The long press shows a menu, and its delete item is chosen by label.
        item(await(Tx.s(R.string.home_delete_game_menu)), Tx.s(R.string.home_delete_game_menu));
    }

    private AlertDialog removeFromList(MainActivity home, String name) throws Exception {
        tap(home, name);
        tap(home, Tx.s(R.string.game_files_and_pack));
        tap(home, Tx.s(R.string.home_remove_from_list));
        // Returns the dialog offering both choices; each test presses the button it needs.
        return await(Tx.s(R.string.home_remove_only), Tx.s(R.string.home_delete_the_copy));
    }

    private Game awaitOneGame() throws Exception {
        // Polls, because the game is added only after result returns.
        until(() -> Game.load(c).size() == 1, "no game added");
        return Game.load(c).get(0);
    }

    /**
     * Clicks a dialog list item by its exact label, failing with the full list if it is absent,
     * then idles so the click's work runs.
     */
    private static void item(AlertDialog d, String label) {
        CharSequence[] items = shadowOf(d).getItems();
        int at = Arrays.asList(items).indexOf(label);
        assertTrue(label + " in " + Arrays.toString(items), at >= 0);
        shadowOf(d).clickOnItem(at);
        ShadowLooper.idleMainLooper();
    }

    private static void until(BooleanSupplier done, String what) throws InterruptedException {
        // Polls every 20 ms for up to 30 s, idling the main looper each turn so posted callbacks
        // run. On timeout it fails with the latest dialog's text, and after success it idles once
        // more.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end) {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                fail(what + "; last dialog: " + (d == null ? null : text(d)));
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The showing dialog that holds all of {@code want}. */
    private static AlertDialog await(String... want) throws InterruptedException {
        // A one-element array, because the lambda cannot assign a local variable.
        AlertDialog[] found = {null};
        until(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Only the latest dialog is looked at, and only while it shows; each wanted string
            // must appear as a substring of its text.
            if (d == null || !d.isShowing()) return false;
            String t = text(d);
            for (String w : want) if (!t.contains(w)) return false;
            found[0] = d;
            return true;
        }, "no dialog with " + Arrays.toString(want));
        return found[0];
    }

    /**
     * Joins the dialog's view texts, its title, its message and any list items. A missing title or
     * message adds the text "null".
     */
    private static String text(AlertDialog d) {
        ShadowAlertDialog s = shadowOf(d);
        List<String> all = HomeTest.texts(d.getWindow().getDecorView(), new ArrayList<>());
        all.add(String.valueOf(s.getTitle()));
        all.add(String.valueOf(s.getMessage()));
        if (d.getListView() != null) for (CharSequence i : s.getItems()) all.add(i.toString());
        return String.join("\n", all);
    }

    private static void tap(Activity a, String label) {
        ShadowLooper.idleMainLooper();
        View root = a.getWindow().getDecorView(), v = find(root, label);
        assertNotNull(label + " not in " + HomeTest.texts(root, new ArrayList<>()), v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search in child order that skips invisible subtrees. A content description must
     * equal the label, while a TextView's text need only end with it, so a row whose text adds
     * something before the label still matches. The first match wins.
     */
    private static View find(View v, String label) {
        if (v.getVisibility() != View.VISIBLE) return null;
        CharSequence cd = v.getContentDescription();
        if (cd != null && cd.toString().equals(label)
                || v instanceof TextView && ((TextView) v).getText().toString().endsWith(label)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        return null;
    }

    // ── test data ──

    /** A game at {@code at}: a .nup (zip) or a base-only dump folder of title ID. */
    private static void dump(File at) throws IOException {
        byte[] npdm = new byte[0x100], nso = new byte[0x100];
        System.arraycopy("META".getBytes(), 0, npdm, 0, 4);
        npdm[0x70] = (byte) 0x80;
        System.arraycopy("ACI0".getBytes(), 0, npdm, 0x80, 4);
        // The title ID is parsed as unsigned hex and written low byte first at 0x90: 0x00, then
        // 0xC0, then 0xDE, and so on.
        long id = Long.parseUnsignedLong(ID, 16);
        for (int i = 0; i < 8; i++) npdm[0x90 + i] = (byte) (id >>> (8 * i));
        System.arraycopy("NSO0".getBytes(), 0, nso, 0, 4);
        for (int i = 0; i < 8; i++) nso[0x40 + i] = (byte) (0x11 * (i + 1));
        byte[] data = "romfs data".getBytes();
        String[] names = {"exefs/main.npdm", "exefs/main", "romfs/data.bin"};
        byte[][] parts = {npdm, nso, data};
        // The name decides the form: a ".nup" name gets one zip with the three entries, and
        // anything else gets a folder with the same three files.
        if (at.getName().endsWith(".nup")) {
            at.getParentFile().mkdirs();
            try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(at))) {
                for (int i = 0; i < names.length; i++) {
                    z.putNextEntry(new ZipEntry(names[i]));
                    z.write(parts[i]);
                }
            }
        } else {
            for (int i = 0; i < names.length; i++) put(new File(at, names[i]), parts[i]);
        }
    }

    /** A finished pack for the game of {@link #dump}, filled up to {@code bytes} when that is more. */
    private static void pack(File dir, int bytes) throws IOException {
        // The pack declares ID and NAME; the home screen shows NAME once the game is listed.
        byte[] tsv = ("title_id\t" + ID + "\nname\t" + NAME + "\nversion\t1.0.0\nbuild\t1122334455667788"
                + "\nromfs\tromfs\nmodules\tmain\ncode\t1\n").getBytes();
        put(new File(dir, "pack.tsv"), tsv);
        // An empty key file, so it adds nothing to the pack's size.
        put(new File(dir, "main.android.key"), new byte[0]);
        byte[] lib = ("library\t" + Pack.LIBRARY + "\nlayout\t2\ntitle_id\t" + ID
                + "\nbuild\t1122334455667788\nshaders\t0\n").getBytes();
        put(new File(dir, Pack.LIBRARY_FILE), lib);
        // Fill makes the total exactly bytes when that is more than the two text files. With 0
        // nothing is added, and with 3072 the folder holds 3072 B, shown as "3.0 KB".
        if (bytes > tsv.length + lib.length) write(new File(dir, "fill"), bytes - tsv.length - lib.length);
    }

    private static void write(File f, int bytes) throws IOException {
        put(f, new byte[bytes]);
    }

    /**
     * Creates missing parent folders, so callers can write deep paths in one step.
     */
    private static void put(File f, byte[] b) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b);
    }

    /**
     * Recursive delete that does not descend into a symlinked folder. The "out" link into shared
     * storage is removed as a link, and the shared files stay.
     */
    private static void rm(File f) {
        if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) rm(k);
        }
        f.delete();
    }
}
