package dev.daltavik.android;

import static dev.daltavik.android.GameData.B1;
import static dev.daltavik.android.GameData.OOT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Jobs 15, 16 and the exit watch of 18: GameActivity runs the game on the host stand-in, with its
 * side panel, companion drawer and presentation, LED bridge. Native can load one bundle per
 * process, so every game here is title 0400486024DEC000 (bundle oot).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class GameTest {

    private static final String BIFROST = "com.moonbench.bifrost";
    private Application c;
    private File game, pack;

    @Before
    public void setUp() {
        Launch.host();
        c = RuntimeEnvironment.getApplication();
        File root = new File(c.getExternalFilesDir(null), "g" + System.nanoTime());
        game = GameData.dump(new File(root, "dump"), OOT, B1, "1.0.1");
        pack = GameData.pack(new File(root, "pack"), OOT, B1);
    }

    // ── a person's hands ──

    /** The intent MainActivity.start builds for a ready game. */
    private Intent play() {
        return new Intent(c, GameActivity.class).putExtra("title_id", OOT).putExtra("name", "Zelda")
                .putExtra("game", game.getPath()).putExtra("pack", pack.getPath());
    }

    private ActivityController<GameActivity> run() {
        ActivityController<GameActivity> run = Robolectric.buildActivity(GameActivity.class, play()).setup();
        idle(100);
        assertTrue("the game runs", run.get().live());
        return run;
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static List<String> shown(View v) {
        idle(50);
        return HomeTest.texts(v, new ArrayList<>());
    }

    private static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE && (text == null
                || ((TextView) v).getText().toString().equals(text))) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type, text);
                if (t != null) return t;
            }
        return null;
    }

    private static void pad(GameActivity g, int code, boolean down) {
        long t = SystemClock.uptimeMillis();
        g.dispatchKeyEvent(new KeyEvent(t, t, down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, code, 0, 0, 1, 0,
                0, InputDevice.SOURCE_GAMEPAD));
    }

    private static void press(GameActivity g, int code) {
        pad(g, code, true);
        pad(g, code, false);
        idle(300);
    }

    /** Draws {@code v} as the screen would, then taps it at x, y. */
    private static void tap(View v, float x, float y) {
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    private static void swipeFromRightEdge(GameActivity g) {
        View root = g.getWindow().getDecorView();
        float w = root.getWidth(), y = root.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 5, y, 0));
        g.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w - 300, y, 0));
        g.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, w - 300, y, 0));
        idle(300);
    }

    private static SidePanel panel(GameActivity g) {
        return (SidePanel) g.panelView();
    }

    private static void tapOn(View in, String text) {
        TextView v = find(in, TextView.class, text);
        assertNotNull(text + " in " + shown(in), v);
        v.performClick();
        idle(300);
    }

    private static final int[] TAB_MARK = {R.string.common_frame_rate_cap, R.string.game_picture_position,
            R.string.game_rumble_the_game_s_vibration, R.string.game_stop_the_game};

    private static void assertTab(SidePanel p, int tab) {
        List<String> s = shown(p);
        for (int t = 0; t < TAB_MARK.length; t++)
            assertEquals("tab " + tab + ": " + s, t == tab, s.contains(Tx.s(TAB_MARK[t])));
    }

    private static long muted() {
        long[] m = new long[1];
        Native.touchControlsState(m, new float[0]);
        return m[0];
    }

    private static View companionDrawer(GameActivity g) {
        return find(g.getWindow().getDecorView(), OotCompanionView.class, null);
    }

    // ── the jobs ──

    /** Job 15: the game MainActivity plays starts on the host with its title, game and pack, on a surface. */
    @Test
    public void playStartsTheGameOnTheHost() throws Exception {
        GameActivity g = run().get();
        String log = new String(Files.readAllBytes(LogProvider.newest(c, OOT).toPath()));
        assertTrue(log, log.contains("arg 2: " + OOT));
        assertTrue(log, log.contains("start: content " + game.getPath()));
        assertTrue(log, log.contains("env NX_PACK=" + pack.getPath()));
        assertTrue("the host runs", Native.fps(new float[4]));
        SurfaceView surface = find(g.getWindow().getDecorView(), SurfaceView.class, null);
        assertNotNull(surface);
        assertTrue(surface.getWidth() > 0 && surface.getHeight() > 0);
    }

    /** Job 15: the panel opens by touch and by the pad, and its four tabs step by pad and by touch. */
    @Test
    public void sidePanelOpensByTouchAndPadThroughFourTabs() {
        GameActivity g = run().get();
        SidePanel p = panel(g);
        assertFalse(p.isOpen());
        swipeFromRightEdge(g);
        assertTrue("open by a swipe in from the right edge", p.isOpen());
        assertTab(p, 0);
        tapOn(p, Tx.arr(R.array.arr_panel_tabs)[3]);
        assertTab(p, 3);
        tapOn(p, "✕");
        assertFalse(p.isOpen());
        // By the pad: Minus held (the default of Prefs.panelPad), then the shoulders step the tabs.
        pad(g, KeyEvent.KEYCODE_BUTTON_SELECT, true);
        idle(700);
        pad(g, KeyEvent.KEYCODE_BUTTON_SELECT, false);
        assertTrue("open by holding Minus", p.isOpen());
        for (int tab : new int[]{3, 0, 1, 2, 3}) {
            assertTab(p, tab);
            press(g, KeyEvent.KEYCODE_BUTTON_R1);
        }
        assertTab(p, 0);
        press(g, KeyEvent.KEYCODE_BUTTON_L1);
        assertTab(p, 3);
        press(g, KeyEvent.KEYCODE_BUTTON_A);
        assertFalse("the pad's back closes it", p.isOpen());
    }

    /** Job 15: a row writes its setting and reaches the host. */
    @Test
    public void panelRowWritesItsSettingAndReachesTheHost() {
        GameActivity g = run().get();
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(300);
        assertTrue("Back opens the panel", panel(g).isOpen());
        // This title is paced by the host: its caps are frame limits. 45 does not divide 60, so the
        // host reports the whole-frame rate it falls back to (60 / 2).
        tapOn(panel(g), Prefs.paceLabel(45));
        assertEquals(45, Prefs.paceCap(c, OOT));
        assertEquals("30", Native.fpsCapStatus().split(" ")[3]);
    }

    /** Job 15: a live option and a frame-generation change in the panel reach the running host. */
    @Test
    public void panelLiveOptionsReachTheHost() throws Exception {
        File dll = new File(c.getFilesDir(), "lsfg/" + Lsfg.DLL);
        dll.getParentFile().mkdirs();
        Files.write(dll.toPath(), "MZ".getBytes());
        GameActivity g = run().get();
        assertEquals("lsfg off", Native.frameGenStatus());
        swipeFromRightEdge(g);
        tapOn(panel(g), Tx.s(R.string.game_option_no_fog));
        tapOn(panel(g), Tx.s(R.string.settings_frame_generation));
        assertTrue(shown(panel(g)).contains(Tx.s(R.string.game_now_status, "on x2, no frames yet")));
        String log = new String(Files.readAllBytes(LogProvider.newest(c, OOT).toPath()));
        assertTrue(log, log.contains("ctl env NX_NO_FOG=1"));
    }

    /** Job 15: a next-start option that implies others locks them on, and the Controls tab stays one tab. */
    @Test
    public void impliedOptionsLockAndTheTabIsBuiltOnce() {
        GameActivity g = run().get();
        swipeFromRightEdge(g);
        tapOn(panel(g), Tx.arr(R.array.arr_panel_tabs)[2]);
        tapOn(panel(g), Tx.s(R.string.game_option_enhanced));
        assertTrue(Prefs.gameOption(c, OOT, "NX_ENHANCED"));
        List<String> s = shown(panel(g));
        assertEquals(s.toString(), 1, s.stream().filter(Tx.s(R.string.game_option_enhanced)::equals).count());
        assertFalse("implied, so locked", find(panel(g), CheckBox.class, Tx.s(R.string.game_option_60_fps)).isEnabled());
    }

    /** Job 15: the game's rumble reaches the vibrator with the panel's rumble on, and not with it off. */
    @Test
    public void rumbleReachesTheVibratorOnlyWithItsRoute() {
        GameActivity g = run().get();
        ShadowVibrator v = shadowOf(g.getSystemService(Vibrator.class));
        swipeFromRightEdge(g);
        tapOn(panel(g), Tx.arr(R.array.arr_panel_tabs)[2]);
        tapOn(panel(g), Tx.s(R.string.game_rumble_the_game_s_vibration));
        tapOn(panel(g), "✕");
        press(g, KeyEvent.KEYCODE_BUTTON_B);
        assertEquals("route off: nothing vibrates", 0, v.getMilliseconds());
        swipeFromRightEdge(g);
        tapOn(panel(g), Tx.s(R.string.game_rumble_the_game_s_vibration));
        tapOn(panel(g), "✕");
        press(g, KeyEvent.KEYCODE_BUTTON_B);
        assertEquals("player 1 rumbles", 500, v.getMilliseconds());
    }

    /** Job 15: pause and its resume, the clean picture, and stop back to the frontend. */
    @Test
    public void pauseCleanPictureAndStop() {
        GameActivity g = run().get();
        View root = g.getWindow().getDecorView();
        SidePanel p = panel(g);
        swipeFromRightEdge(g);
        tapOn(p, Tx.arr(R.array.arr_panel_tabs)[3]);
        tapOn(p, Tx.s(R.string.game_pause_the_game));
        assertEquals("paused by the user", 2, Native.paused());
        assertTrue(shown(root).contains(Tx.s(R.string.game_paused)));
        press(g, KeyEvent.KEYCODE_BUTTON_B);
        assertEquals(0, Native.paused());
        assertFalse(shown(root).contains(Tx.s(R.string.game_paused)));

        String shaders = Tx.s(R.string.game_overlay_shaders, g.layerLine());
        assertTrue(shown(root).contains(shaders));
        assertEquals("touch controls on", 0, muted());
        swipeFromRightEdge(g);
        tapOn(p, Tx.s(R.string.game_hide_everything_clean_picture));
        assertTrue(Prefs.clean(c));
        assertFalse(shown(root).contains(shaders));
        assertTrue("touch controls off at the host", muted() != 0);

        swipeFromRightEdge(g);
        tapOn(p, Tx.s(R.string.game_stop_the_game));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent next = shadowOf(g).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(g.isFinishing());
    }

    /** Job 16: the companion drawer opens and closes from the Display tab and keeps its state. */
    @Test
    public void companionDrawerFromDisplayTabKeepsItsState() {
        boolean open = true;
        for (int start = 0; start < 2; start++) {
            ActivityController<GameActivity> run = run();
            GameActivity g = run.get();
            View drawer = companionDrawer(g);
            assertEquals("start " + start, open, drawer != null);
            swipeFromRightEdge(g);
            press(g, KeyEvent.KEYCODE_BUTTON_R1);
            CheckBox box = find(panel(g), CheckBox.class,
                    "Companion HUD drawer (Zero-Pause Radar, Gear & Ocarina)");
            assertNotNull(shown(panel(g)).toString(), box);
            assertEquals(open, box.isChecked());
            box.performClick();
            idle(100);
            open = !open;
            assertEquals(open, g.companionDrawerOpen());
            assertEquals(open, companionDrawer(g) != null);
            run.pause().stop().destroy();
        }
    }

    /** Job 16: the drawer's Ocarina tab learns a song from its notes, then plays it on the host. */
    @Test
    public void companionDrawerPlaysALearnedSong() {
        View v = companionDrawer(run().get());
        float sc = Math.max(0.75f, Math.min(v.getWidth(), v.getHeight()) / 420f), p = 12 * sc;
        float w = v.getWidth() - 2 * p;
        // As OotCompanionView lays them out: the Ocarina tab, the first song's tile, the note lanes.
        int[] state = new int[OotCompanionModel.DETAIL_INTS];
        tap(v, p + 3 * (w + 6 * sc) / 4 + 10 * sc, p + 68 * sc);
        tap(v, p + 10 * sc, p + 140 * sc);
        Native.companionDetail(state, new float[OotCompanionModel.DETAIL_FLOATS]);
        assertEquals("not learned: no play", -1, state[47]);
        for (int n : OotCompanionModel.SONG_NOTES[0])
            tap(v, p + n * (w + 6 * sc) / 5 + 10 * sc, v.getHeight() - p - 19 * sc);
        tap(v, p + 10 * sc, p + 140 * sc);
        Native.companionDetail(state, new float[OotCompanionModel.DETAIL_FLOATS]);
        assertEquals("Zelda's Lullaby learned", 1, state[20] & 1);
        assertEquals("and played", 0, state[47]);
    }

    /** Job 16: a second display gets the companion presentation. */
    @Test
    public void secondDisplayShowsThePresentation() {
        run();
        assertFalse(presentationShown());
        ShadowDisplayManager.addDisplay("w480dp-h320dp");
        idle(300);
        assertTrue(presentationShown());
    }

    private static boolean presentationShown() {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof OotCompanionPresentation && d.isShowing()) return true;
        return false;
    }

    /** Job 16: the LED bridge stays quiet without the companion app and sends to it once installed. */
    @Test
    public void ledBridgeOnlyWithTheCompanionApp() throws Exception {
        ActivityController<GameActivity> run = run();
        assertEquals(0, bifrostSent(1500));
        run.pause().stop().destroy();
        PackageInfo app = new PackageInfo();
        app.packageName = BIFROST;
        shadowOf(c.getPackageManager()).installPackage(app);
        run();
        assertTrue("broadcasts to the companion app", bifrostSent(3000) > 0);
    }

    /** The broadcasts to the companion app after waiting up to {@code ms} for the bridge's worker. */
    private int bifrostSent(long ms) throws InterruptedException {
        int n = 0;
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end && n == 0; ) {
            Thread.sleep(100);
            idle(0);
            n = 0;
            for (Intent i : shadowOf(c).getBroadcastIntents())
                if (i.getComponent() != null && BIFROST.equals(i.getComponent().getPackageName())) n++;
        }
        return n;
    }

    /** Job 18: a game that ended without being asked is reported on Home, with its log to share. */
    @Test
    public void gameThatEndedByItselfIsReportedOnHome() {
        run().pause().stop().destroy();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        List<String> s = shown(d.getWindow().getDecorView());
        assertTrue(s.toString(), s.contains(Tx.s(R.string.home_game_ended_title, "Zelda")));
        find(d.getWindow().getDecorView(), TextView.class, Tx.s(R.string.common_share_log)).performClick();
        idle(100);
        Intent share = shadowOf(home).getNextStartedActivity();
        assertNotNull("the log is shared", share);
    }
}
