/*
 * Runs MainActivity under Robolectric and reads what it shows by walking the view tree for visible
 * texts and content descriptions. The tests check the Home strings and that the Settings page
 * opens, on a default screen and on a wide landscape one. They also check that a saved game order
 * survives recreating the activity, and that a tap below the grid tiles adds to the popped-banana
 * count. Each test first calls Launch.host, so shared storage, the file-access mode and the zero
 * animation scale are set before any activity is built.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 1 and the Settings page's two shapes: Home opens, Settings opens from its dock button. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() {
        // Must run before an activity is built; with animations left on, the drifting background
        // would keep screen() from ever idling.
        Launch.host();
    }

    /**
     * Depth-first in child order, so list positions follow the tree, which
     * gameListAndOrderSurviveReload uses to compare positions. A view that is not VISIBLE is
     * skipped with its whole subtree. A TextView with a content description adds two entries.
     * Empty texts are left out.
     */
    static List<String> texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v.getContentDescription() != null) out.add(v.getContentDescription().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static List<String> screen(Activity a) {
        // Runs the main looper's posted work first, so texts set by pending layout or clicks are
        // read.
        ShadowLooper.idleMainLooper();
        return texts(a.getWindow().getDecorView(), new ArrayList<>());
    }

    private static void openSettingsAndCheck(MainActivity home) {
        // The Settings dock button is found by a tag equal to its label string, not by an id.
        View settings = home.getWindow().getDecorView().findViewWithTag(Tx.s(R.string.home_settings));
        assertNotNull(settings);
        settings.performClick();
        List<String> shown = screen(home);
        // endsWith, not equals, so a title that carries text before the Appearance label still
        // matches.
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.endsWith(Tx.s(R.string.common_appearance))));
    }

    @Test
    public void homeShowsDockAccessCardAddAndHintThenSettings() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> shown = screen(home);
        for (String want : new String[]{Tx.s(R.string.common_users), Tx.s(R.string.settings_player_wiki),
                Tx.s(R.string.home_settings), Tx.s(R.string.home_allow_file_access),
                Tx.s(R.string.home_add_game), Tx.s(R.string.home_add_a_game_to_start)})
            assertTrue(want + " in " + shown, shown.contains(want));
        openSettingsAndCheck(home);
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp-land")
    public void settingsOpenOnWideScreen() {
        // Same check on a wide landscape screen, which the Settings page lays out in a different
        // shape.
        openSettingsAndCheck(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @Test
    public void gameListAndOrderSurviveReload() {
        Context c = RuntimeEnvironment.getApplication();
        File root = c.getExternalFilesDir("games");
        Game first = Game.put(c, new Game("0100000000001000", "Alpha Game", new File(root, "a").getPath(),
                new File(root, "pa").getPath()));
        Game second = Game.put(c, new Game("0100000000002000", "Beta Game", new File(root, "b").getPath(),
                new File(root, "pb").getPath()));
        // Order is stored as second then first, so "Beta Game" is expected before "Alpha Game".
        Prefs.gameOrder(c, GameOrder.copy(Arrays.asList(second.orderId(), first.orderId())));
        ActivityController<MainActivity> run = Robolectric.buildActivity(MainActivity.class).setup();
        // Recreating makes the list come from saved state rather than the first instance's fields.
        run.recreate();
        List<String> shown = screen(run.get());
        int a = shown.indexOf("Alpha Game"), b = shown.indexOf("Beta Game");
        // Both names must be present, and b < a means Beta comes first, as stored.
        assertTrue(shown.toString(), a >= 0 && b >= 0 && b < a);
        // Two games after the reload means neither put nor recreate added a duplicate.
        assertEquals(2, Game.load(c).size());
        // In the grid, a tap on empty space below the tiles pops a banana.
        Prefs.homeLayout(c, HomeLayout.GRID);
        run.recreate();
        MainActivity home = run.get();
        // The container that holds the GridLayout is the area that takes the tap.
        View scroll = (View) GamesTest.find(home.getWindow().getDecorView(), v -> v instanceof GridLayout).getParent();
        int[] at = new int[2];
        scroll.getLocationInWindow(at);
        // 10 px above the container's bottom edge, which the test takes to be empty space under
        // the tiles.
        float y = at[1] + scroll.getHeight() - 10;
        // Steps x by 10 px across the width and stops at the first pop, so an x that lands on a
        // tile only moves the sweep on.
        for (int x = at[0]; x < at[0] + scroll.getWidth() && Prefs.bananasPopped(c) == 0; x += 10) {
            long t = SystemClock.uptimeMillis();
            // A DOWN and an UP at the same point, 50 ms apart, make one tap.
            home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            home.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        assertTrue("a banana popped", Prefs.bananasPopped(c) > 0);
    }
}
