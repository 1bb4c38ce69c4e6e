/*
 * Robolectric tests that drive MainActivity from Home through the users dock and the advanced
 * settings pages, checking what appears on screen, in toasts and in AdvancedSettings. setUp stores
 * one game with Game.put before the activity is built, so Home has a tile to open. The helpers
 * a(), dock(), field() and screen() all drain the main looper before reading the activity. photo()
 * writes a file and hands it back as the document picker's answer.
 */
package dev.daltavik.android;

import static dev.daltavik.android.GameData.DKB;
import static dev.daltavik.android.GameData.OOT;
import static dev.daltavik.android.GamePageTest.choose;
import static dev.daltavik.android.GamesTest.find;
import static dev.daltavik.android.GamePageTest.tap;
import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.graphics.Bitmap;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.List;

/** The users page and the advanced page, from Home, and their rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UsersAdvancedTest {

    private android.app.Application c;
    private ActivityController<MainActivity> run;

    @Before
    public void setUp() {
        Launch.host();
        c = RuntimeEnvironment.getApplication();
        // The nanoTime suffix gives each setup its own folder name under the app's external files
        // directory.
        File g = new File(c.getExternalFilesDir(null), "g" + System.nanoTime());
        // The game is stored before buildActivity so it is there when the activity first lays out
        // Home; dump and pack write under the d and p subfolders and their paths go into the Game.
        Game.put(c, new Game(OOT, "Zelda", GameData.dump(new File(g, "d"), OOT, GameData.B1, "1.0.1").getPath(),
                GameData.pack(new File(g, "p"), OOT, GameData.B1).getPath()));
        run = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Draining the main looper first lets work posted by the last click or text change run, so
     * callers read the settled views.
     */
    private MainActivity a() { idleMainLooper(); return run.get(); }

    private TextView dock() {
        // The dock is matched by content description rather than text, because its text is empty
        // when a photo is shown and an initial otherwise.
        return (TextView) find(a().getWindow().getDecorView(), v -> v instanceof TextView
                && Tx.s(R.string.common_users).equals(String.valueOf(v.getContentDescription())));
    }

    private EditText field() {
        return (EditText) find(a().getWindow().getDecorView(), v -> v instanceof EditText);
    }

    private List<String> screen() { return HomeTest.screen(a()); }

    /** Picks the editor's photo: a picture, or a file that is none. */
    private void photo(boolean real) throws IOException {
        File f = new File(c.getCacheDir(), "pic" + real);
        try (FileOutputStream o = new FileOutputStream(f)) {
            // A 300 by 200 PNG is a readable picture; the other branch writes a single byte, which
            // the editor is expected to reject with a toast.
            if (real) Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
            else o.write(1);
        }
        tap(a(), Tx.s(R.string.home_photo));
        // Pausing before the answer and resuming after it stands in for leaving to the picker and
        // coming back with a result.
        run.pause();
        GamePageTest.answer(a(), android.content.Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(f));
        run.resume();
    }

    @Test
    public void userAddedRenamedGivenPhotoAndChosenShowsOnTheDock() throws Exception {
        dock().performClick();
        tap(a(), Tx.s(R.string.home_add_a_user));
        field().setText("Ana");
        photo(true);
        tap(a(), Tx.s(R.string.home_choose_this_user));
        List<String> list = screen();
        // The chosen label must follow the name directly in screen order; for example, Ana at
        // index 3 needs chosen at index 4.
        assertEquals(list.toString(), list.indexOf("Ana") + 1, list.indexOf(Tx.s(R.string.home_chosen)));
        // Recreating the activity checks that the chosen user and photo outlast a rebuild.
        run.recreate();
        assertEquals("the photo, not an initial", "", dock().getText().toString());
        assertTrue(dock().getBackground() instanceof ShapeDrawable);
        dock().performClick();
        tap(a(), "Player 1");
        run.recreate();
        assertEquals("P", dock().getText().toString());
    }

    @Test
    public void advancedListsSearchesStoresCountsAndTheGameReads() {
        a().getWindow().getDecorView().findViewWithTag(Tx.s(R.string.home_settings)).performClick();
        tap(a(), Tx.s(R.string.common_system));
        tap(a(), Tx.s(R.string.settings_advanced));
        // Every table row must be listed before any search text is entered.
        for (AdvancedTable.Row row : AdvancedSettings.table(c)) assertTrue(row.title(), screen().contains(row.title()));
        field().setText("vsync");
        String vsync = Tx.s(R.string.settings_wait_for_the_display_vsync);
        assertTrue(screen().contains(vsync));
        assertFalse(screen().contains(Tx.s(R.string.settings_gpu_accuracy)));
        tap(a(), vsync);
        choose(Tx.s(R.string.common_off));
        // Off was picked from the all-games page, so it is stored with a null game.
        assertEquals("0", AdvancedSettings.effective(c, "NX_VSYNC", null));
        String one = Tx.n(R.plurals.common_n_set, 1, 1);
        assertTrue(screen().contains(one));
        a().onBackPressed();
        assertTrue("counted on the Settings row", screen().contains(one));
        // Two more backs reach Home, where the tile tagged with TileInfo opens the game's own
        // page.
        a().onBackPressed();
        a().onBackPressed();
        find(a().getWindow().getDecorView(), v -> v.getTag() instanceof MainActivity.TileInfo).performClick();
        tap(a(), Tx.s(R.string.settings_advanced));
        tap(a(), Tx.s(R.string.settings_gpu_accuracy));
        choose(Tx.s(R.string.common_high));
        a().onBackPressed();
        assertTrue("counted on the game's row", screen().contains(one));
        // The game's own value gives high, while vsync still reads 0, inherited from the all-games
        // value.
        assertEquals("high 0", AdvancedSettings.effective(c, "NX_GPU_ACCURACY", OOT) + " "
                + AdvancedSettings.effective(c, "NX_VSYNC", OOT));
    }

    /** A game's own value wins, cleared it falls back to all games; a one-title row is for that title only. */
    @Test
    public void ownValueWinsAndOneTitleRowsCountForThatTitleOnly() {
        AdvancedSettings.set(c, "NX_LOG_LEVEL", null, "debug");
        AdvancedSettings.set(c, "NX_LOG_LEVEL", OOT, "trace");
        assertEquals("trace", AdvancedSettings.effective(c, "NX_LOG_LEVEL", OOT));
        // An empty string clears the game's own value, so the lookup falls back to debug and the
        // game's count drops to zero.
        AdvancedSettings.set(c, "NX_LOG_LEVEL", OOT, "");
        assertEquals("debug", AdvancedSettings.effective(c, "NX_LOG_LEVEL", OOT));
        assertEquals(0, AdvancedSettings.count(c, OOT));
        AdvancedSettings.set(c, "NX_OOT_RADAR", OOT, "0");
        AdvancedSettings.set(c, "NX_OOT_RADAR", DKB, "0");
        // The radar key belongs to one title, so it counts for OOT only and is left out of DKB's
        // environment, which still inherits the global log level.
        assertEquals("1 0", AdvancedSettings.count(c, OOT) + " " + AdvancedSettings.count(c, DKB));
        assertEquals("0", AdvancedSettings.env(c, OOT).get("NX_OOT_RADAR"));
        assertFalse(AdvancedSettings.env(c, DKB).containsKey("NX_OOT_RADAR"));
        assertEquals("debug", AdvancedSettings.env(c, DKB).get("NX_LOG_LEVEL"));
    }

    /** The search finds a switch by one of its choices, and says when nothing matches. */
    @Test
    public void searchMatchesChoicesAndSaysWhenNothingMatches() {
        a().openAdvanced(DKB, "Bananza");
        assertFalse("a one-title switch is not offered for another game",
                screen().contains(Tx.s(R.string.settings_companion_radar_data)));
        // 16x matches one of the anisotropic filtering choices, not its title.
        field().setText("16x");
        assertTrue(screen().contains(Tx.s(R.string.settings_texture_filtering_anisotropic)));
        field().setText("zzz");
        assertTrue(screen().contains(Tx.s(R.string.settings_no_switch_matches, "zzz")));
    }

    /** No empty name, no unreadable photo; a deleted chosen user leaves the first chosen. */
    @Test
    public void emptyNameBadPictureAndDeletedChosenUser() throws Exception {
        dock().performClick();
        tap(a(), Tx.s(R.string.home_add_a_user));
        // A blank name is entered; after saving, the user shows up under the default Player 2
        // label.
        field().setText("  ");
        photo(false);
        assertEquals(Tx.s(R.string.settings_that_picture_could_not_be_read), ShadowToast.getTextOfLatestToast());
        tap(a(), Tx.s(R.string.home_choose_this_user));
        assertTrue(screen().contains(Tx.s(R.string.home_player_n, 2)));
        tap(a(), Tx.s(R.string.home_edit_name, Tx.s(R.string.home_player_n, 2)));
        tap(a(), Tx.s(R.string.home_delete_this_user));
        // Confirming the delete dialog removes the chosen user, so the chosen label must move back
        // to Player 1.
        GamePageTest.press(android.app.AlertDialog.BUTTON_POSITIVE);
        List<String> list = screen();
        assertEquals(list.toString(), list.indexOf("Player 1") + 1, list.indexOf(Tx.s(R.string.home_chosen)));
    }
}
