/*
 * Drives Home's cover, help and update screens through Robolectric shadows and checks the crop,
 * version and self-test logic directly. Each test calls Launch.host() first, then builds a
 * MainActivity and moves through it with the click helpers below. Results that other activities
 * send back are handed to Home by hand with receiveResult. Steps that finish on other threads are
 * polled with await, which idles the main looper between checks.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Cover crop, readiness check, graphics self-test, update check and release page. Only
 * the cover test draws natively: another graphics mode is another class loader, and the host
 * library loads into one class loader a process.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Context c = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Launch.host();
    }

    /**
     * Polls up to 300 times, sleeping 50 ms each round, so the wait is about 15 seconds. Each
     * round idles the main looper so that results posted from background threads reach the views.
     * The final assert reports the condition's state after the last round.
     */
    private static void await(BooleanSupplier ok, String what) throws InterruptedException {
        for (int i = 0; i < 300 && !ok.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(what, ok.getAsBoolean());
    }

    /** Taps the first view on screen whose text ends with {@code s} (or its clickable parent). */
    private static void tap(Activity a, String s) {
        // Matches on endsWith rather than equals, so a label with extra text in front still
        // matches. Only shown views count, so a label on a hidden screen is not picked.
        View v = GamesTest.find(a.getWindow().getDecorView(), x -> x.isShown() && x instanceof TextView
                && ((TextView) x).getText().toString().endsWith(s));
        assertNotNull(s + " in " + HomeTest.screen(a), v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // Idles the looper so that any work the click posted runs before the caller checks the
        // screen.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds a fresh Home and opens Settings through the view tagged with the settings label. It
     * then opens the named section and returns Home, which now shows that section.
     */
    private static MainActivity settings(String section) {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.getWindow().getDecorView().findViewWithTag(Tx.s(R.string.home_settings)).performClick();
        tap(home, section);
        return home;
    }

    private static String title(AlertDialog d) {
        return String.valueOf(shadowOf(d).getTitle());
    }

    /** Tile menu › Set cover, the picker answers {@code picked}; the crop screen's intent. */
    private static Intent setCover(MainActivity home, Uri picked) {
        // The tile is found by its TileInfo tag. The long-click listener may sit on an ancestor,
        // so the loop climbs until it finds a long-clickable view.
        View tile = GamesTest.find(home.getWindow().getDecorView(), v -> v.getTag() instanceof MainActivity.TileInfo);
        while (!tile.isLongClickable()) tile = (View) tile.getParent();
        tile.performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The menu item is located by its label rather than a fixed index, so reordering the menu
        // does not break the test.
        shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(Tx.s(R.string.game_cover_set)));
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // Answers the document picker with RESULT_OK and the picked Uri. Home must then start
        // CropActivity for a result, and the returned intent is later used to route the crop's
        // answer back.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        return crop;
    }

    /** A 300x200 picture: red left 50 pixels, green middle, blue right 50 pixels. */
    private static Bitmap picture() {
        // Red fills x 0 to 50, because the green rectangle covers 50 to 250 and the blue one
        // covers 250 to 300.
        Bitmap pic = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        pic.eraseColor(Color.RED);
        Paint p = new Paint();
        p.setColor(Color.GREEN);
        new Canvas(pic).drawRect(50, 0, 250, 200, p);
        p.setColor(Color.BLUE);
        new Canvas(pic).drawRect(250, 0, 300, 200, p);
        return pic;
    }

    /**
     * Each RGB channel may differ by up to 59, and alpha is ignored, to absorb blending from
     * scaling. For example, the pixel (200, 40, 30) compared with red gives differences of 55, 40
     * and 30, so it passes.
     */
    private static boolean near(int px, int color) {
        return Math.abs(Color.red(px) - Color.red(color)) < 60 && Math.abs(Color.green(px) - Color.green(color)) < 60
                && Math.abs(Color.blue(px) - Color.blue(color)) < 60;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void setCoverCropsTheChosenSquareOntoTheTileAndAnUnreadableFileToasts() throws Exception {
        Game game = Game.put(c, new Game("0400486024DEC000", "Zelda", "/nowhere/game", "/nowhere/pack"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture().compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri good = Uri.parse("content://test.pics/good.png"), bad = Uri.parse("content://test.pics/bad.png");
        // The resolver serves a real PNG for the good Uri and plain text for the bad one. Each
        // supplier builds a new stream on every open.
        shadowOf(c.getContentResolver()).registerInputStreamSupplier(good, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(c.getContentResolver()).registerInputStreamSupplier(bad, () -> new ByteArrayInputStream("no picture".getBytes()));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent ask = setCover(home, good);
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, ask).setup().get();
        // The D-pad moves the square (200 px, centered) to the picture's left edge.
        for (int i = 0; i < 5; i++) crop.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        tap(crop, Tx.s(R.string.game_use_this_square));
        assertTrue(crop.isFinishing());
        shadowOf(home).receiveResult(ask, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        ShadowLooper.idleMainLooper();
        Bitmap cover = Covers.bitmap(c, game);
        assertEquals(200, cover.getWidth());
        assertEquals(200, cover.getHeight());
        // After the square moves to the left edge it spans x 0 to 200. So x=20 falls in the red
        // band and x=180 in the green band, while blue, which starts at 250, is excluded.
        assertTrue(near(cover.getPixel(20, 100), Color.RED) && near(cover.getPixel(180, 100), Color.GREEN));
        View tile = GamesTest.find(home.getWindow().getDecorView(), v -> v.getTag() instanceof MainActivity.TileInfo);
        // The tile's first child is taken as the cover view and drawn into a bitmap. Sampling at a
        // tenth and a half of its width must show red then green, the same order as in the crop.
        TextView art = (TextView) ((android.view.ViewGroup) tile).getChildAt(0);
        Bitmap shot = Bitmap.createBitmap(art.getWidth(), art.getHeight(), Bitmap.Config.ARGB_8888);
        art.draw(new Canvas(shot));
        int mid = shot.getHeight() / 2;
        assertTrue("tile shows the cropped cover", near(shot.getPixel(shot.getWidth() / 10, mid), Color.RED)
                && near(shot.getPixel(shot.getWidth() / 2, mid), Color.GREEN));

        ask = setCover(home, bad);
        // Only create() runs, because the unreadable picture makes CropActivity finish during
        // onCreate.
        crop = Robolectric.buildActivity(CropActivity.class, ask).create().get();
        assertTrue(crop.isFinishing());
        // Forwards the crop's result code with a null intent. Home must answer this with the
        // could-not-be-read toast.
        shadowOf(home).receiveResult(ask, shadowOf(crop).getResultCode(), null);
        assertEquals(Tx.s(R.string.game_cover_could_not_be_read), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readinessCheckShowsTheHostsReportAndPickADriverLeadsToTheGpuPicker() throws Exception {
        MainActivity home = settings(Tx.s(R.string.common_help));
        tap(home, Tx.s(R.string.common_readiness_check));
        // The readiness check is started for a result, and that result later opens the GPU driver
        // picker on Home.
        ShadowActivity.IntentForResult ask = shadowOf(home).getNextStartedActivityForResult();
        // The check and the self-test load a host in a process of their own, so Home's stays free.
        for (Class<?> own : new Class<?>[]{ReadinessActivity.class, SelftestActivity.class})
            assertNotEquals(home.getApplicationInfo().processName, home.getPackageManager()
                    .getActivityInfo(new android.content.ComponentName(home, own), 0).processName);
        ReadinessActivity check = Robolectric.buildActivity(ReadinessActivity.class, ask.intent).setup().get();
        // Waits until the checking text is gone, which means the verdict has replaced it.
        await(() -> !HomeTest.screen(check).contains(Tx.s(R.string.settings_checking)), "verdict");
        assertTrue(HomeTest.screen(check).toString(), HomeTest.screen(check).stream()
                .anyMatch(t -> t.startsWith("\u2705 Host: the stand-in host of oot")));
        tap(check, Tx.s(R.string.settings_pick_a_gpu_driver));
        assertTrue(check.isFinishing());
        // The check only finishes with a result code. Home reacts to it by showing the dialog
        // titled with the GPU driver label.
        shadowOf(home).receiveResult(ask.intent, shadowOf(check).getResultCode(), null);
        ShadowLooper.idleMainLooper();
        assertEquals(Tx.s(R.string.common_gpu_driver), title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void graphicsSelfTestRunsOnTheHostStandInAndShowsItsResult() throws Exception {
        MainActivity home = settings(Tx.s(R.string.common_help));
        tap(home, Tx.s(R.string.settings_graphics_self_test));
        // The self-test is started without a result, so getNextStartedActivity is used rather than
        // the for-result variant.
        SelftestActivity test = Robolectric.buildActivity(SelftestActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        tap(test, Tx.s(R.string.settings_run_the_test));
        // The success text must match exactly as formatted with these three arguments.
        String passed = Tx.s(R.string.settings_passed_frames, 300, 5, "60.0");
        await(() -> HomeTest.screen(test).contains(passed), passed + " in " + HomeTest.screen(test));
    }

    @Test
    public void checkForUpdatesShowsTheNewerReleaseBackClosesItAndWithoutFeedItFails() throws Exception {
        MainActivity home = settings(Tx.s(R.string.settings_updates));
        String check = Tx.s(R.string.common_check_for_updates), failed = Tx.s(R.string.settings_the_update_check_failed);
        // No feed address has been stored yet, so this first check fails at once with a dialog
        // titled with the failure text.
        tap(home, check);
        AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(failed, title(none));
        none.dismiss();

        byte[] feed = Files.readAllBytes(Paths.get("stubs/feed/releases.json"));
        // Port 0 lets the system pick a free port. The handler answers every path with the same
        // feed bytes.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            x.sendResponseHeaders(200, feed.length);
            x.getResponseBody().write(feed);
            x.close();
        });
        server.start();
        try {
            // commit writes synchronously, so the next tap already reads the local feed address.
            Prefs.open(c, "updater").edit().putString("feed",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/releases.json").commit();
            tap(home, check);
            String page = Tx.s(R.string.settings_a_new_release_is_out, "1.1.1");
            await(() -> HomeTest.screen(home).contains(page), page + " in " + HomeTest.screen(home));
            // Back closes the release page and returns to the updates section, where the check row
            // shows again.
            home.onBackPressed();
            assertFalse(HomeTest.screen(home).contains(page));
            assertTrue(HomeTest.screen(home).contains(check));
        } finally {
            server.stop(0);
        }
        // The feed's server is gone: the check says it failed.
        tap(home, check);
        // The new dialog must differ from the dismissed one; otherwise the old failure dialog
        // would satisfy the wait at once.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != none
                && failed.equals(title(ShadowAlertDialog.getLatestAlertDialog())), "failed dialog");
    }

    @Test
    public void versionsCompareAsNumbersThenCodesAndTheFeedGivesTheNewestNewerRelease() throws Exception {
        // Version parts compare as numbers, so 1.10 beats 1.9 despite the lower code. A missing
        // trailing part equals zero, so 1.1 and 1.1.0 tie, and then the code decides. A suffix
        // such as -beta ranks the version below the plain one.
        assertTrue(Updater.compare("1.10", 0, "1.9", 9) > 0);
        assertTrue(Updater.compare("1.0.1", 0, "1.0", 5) > 0);
        assertEquals(0, Updater.compare("1.1", 2, "1.1.0", 2));
        assertTrue(Updater.compare("1.1", 3, "1.1.0", 2) > 0);
        assertTrue(Updater.compare("1.0-beta", 1, "1.0", 2) < 0);
        String feed = new String(Files.readAllBytes(Paths.get("stubs/feed/releases.json")));
        // pick returns the newest release in the feed that is newer than the app. Turning hotfix
        // updates off changes the pick from 1.1.1 to 1.1.0.
        assertEquals("1.1.1", Updater.pick(c, feed).version);
        Prefs.hotfixUpdates(c, false);
        assertEquals("1.1.0", Updater.pick(c, feed).version);
        // The app is 1.0 with code 1: the same release is not newer.
        assertNull(Updater.pick(c, "{\"releases\":[{\"version\":\"1.0\",\"code\":1},{\"version\":\"0.9\",\"code\":7}]}"));
    }

    @Test
    public void cropSquareStaysInsideThePictureWithinItsSizesAndIsCutToAtMostMax() {
        // get returns centre x, centre y and side length. For a 2400x1600 picture the square
        // starts centred at (1200, 800) with side 1600, the shorter side. cropped caps the output
        // at Covers.MAX, so it gives width 1024.
        CropActivity.CropView v = new CropActivity.CropView(c, Bitmap.createBitmap(2400, 1600, Bitmap.Config.ARGB_8888));
        assertArrayEquals(new float[]{1200, 800, 1600}, v.get());
        assertEquals(1024, v.cropped(Covers.MAX).getWidth());
        // Moving right stops at x 1600, where the square's right edge, 1600 + 800, reaches the
        // picture's width of 2400.
        for (int i = 0; i < 30; i++) v.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
        assertArrayEquals(new float[]{1600, 800, 1600}, v.get());
        for (int i = 0; i < 60; i++) v.onKeyDown(KeyEvent.KEYCODE_MINUS, null);
        for (int i = 0; i < 200; i++) v.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null);
        // Sixty minus presses shrink the side to its minimum of 200. Down presses then stop with
        // the centre at 1500, which is 1600 less half the side.
        assertArrayEquals(new float[]{1600, 1500, 200}, v.get());
        Bitmap cut = v.cropped(Covers.MAX);
        assertEquals(200, cut.getWidth());
        assertEquals(200, cut.getHeight());
        // set clamps every value. The side of 99999 falls to 1600, and a full-height square fits
        // only with its centre at (800, 800), so -5 and 99999 both land there.
        v.set(new float[]{-5, 99999, 99999});
        assertArrayEquals(new float[]{800, 800, 1600}, v.get());
    }

    @Test
    public void selfTestResultsSayWhatTheHostsNumberMeans() {
        // 0 and -1 give different texts, -2 names the surface, and any other code, such as -7,
        // goes into the host-error text with its number.
        assertNotEquals(SelftestActivity.result(0), SelftestActivity.result(-1));
        assertEquals(Tx.s(R.string.settings_failed_the_surface_could_not_be_used), SelftestActivity.result(-2));
        assertEquals(Tx.s(R.string.settings_failed_host_error, -7), SelftestActivity.result(-7));
    }

    private static void assertArrayEquals(float[] want, float[] got) {
        // Compares with a tolerance of 0.01 and shows the actual array in the failure message.
        org.junit.Assert.assertArrayEquals(Arrays.toString(got), want, got, 0.01f);
    }
}
