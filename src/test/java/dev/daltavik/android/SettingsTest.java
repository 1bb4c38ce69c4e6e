package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Settings rows as a person uses them from Home, the demo games and Share log. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private ActivityController<MainActivity> run;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Launch.host();
        run = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private MainActivity a() { ShadowLooper.idleMainLooper(); return run.get(); }

    private static View find(View v, Predicate<View> p) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (p.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), p);
                if (f != null) return f;
            }
        return null;
    }

    private static boolean says(View v, String text) {
        return v instanceof TextView && ((TextView) v).getText().toString().equals(text);
    }

    /** Opens Settings (when Home shows) and the section titled {@code title}. */
    private void section(String title) {
        View root = a().getWindow().getDecorView();
        View dock = root.findViewWithTag(Tx.s(R.string.home_settings));
        if (dock != null && dock.isShown()) dock.performClick();
        String label = title.substring(0, 1).toUpperCase() + title.substring(1);
        Predicate<View> item = v -> v instanceof TextView && v.hasOnClickListeners()
                && ((TextView) v).getText().toString().endsWith(label);
        View nav = find(a().getWindow().getDecorView(), item);
        if (nav == null) { a().onBackPressed(); nav = find(a().getWindow().getDecorView(), item); }
        assertNotNull("section " + title + " in " + HomeTest.screen(a()), nav);
        nav.performClick();
        if (title.equals(Tx.s(R.string.common_defaults_for_all_games))) {
            View header = find(a().getWindow().getDecorView(), v -> v.getContentDescription() != null
                    && v.getContentDescription().toString().equals(Tx.s(R.string.home_show_defaults_for_all_games)));
            if (header != null) header.performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    private View row(String title) {
        View t = find(a().getWindow().getDecorView(), v -> says(v, title) && v.getParent().getParent() instanceof ViewGroup
                && ((ViewGroup) v.getParent()).getChildAt(0) == v);
        assertNotNull("row " + title, t);
        return (View) t.getParent().getParent();
    }

    private String value(String title) {
        ViewGroup texts = (ViewGroup) ((ViewGroup) row(title)).getChildAt(1);
        TextView v = (TextView) texts.getChildAt(1);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
    }

    private Switch toggle(String title) {
        return (Switch) find(row(title), v -> v instanceof Switch);
    }

    private void tap(String title) { row(title).performClick(); ShadowLooper.idleMainLooper(); }

    private static AlertDialog dialog() { ShadowLooper.idleMainLooper(); return ShadowAlertDialog.getLatestAlertDialog(); }

    /** Picks the item {@code label} in the open choice dialog. */
    private static void choose(String label) {
        AlertDialog d = dialog();
        CharSequence[] items = shadowOf(d).getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().equals(label)) { shadowOf(d).clickOnItem(i); ShadowLooper.idleMainLooper(); return; }
        throw new AssertionError(label + " not offered in " + java.util.Arrays.toString(items));
    }

    /** Starts the app again (a new activity from the stored state). */
    private void again() { run.recreate(); ShadowLooper.idleMainLooper(); }

    /** Answers the picker the app opened with {@code file}; returns the picker's intent. */
    private Intent answer(File file) {
        ShadowActivity.IntentForResult asked = shadowOf(a()).getNextStartedActivityForResult();
        assertNotNull("no picker opened", asked);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
        shadowOf(a()).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowLooper.idleMainLooper();
        return asked.intent;
    }

    private File write(String name, byte[] bytes) throws IOException {
        File f = new File(app.getCacheDir(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    static String dialogText(Dialog d) {
        return d instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) d).getMessage()) : "";
    }

    @Test
    public void languagePickedShowsAndHolds() {
        section(Tx.s(R.string.common_appearance));
        String title = Tx.s(R.string.settings_language_title);
        assertEquals(Languages.systemLabel(), value(title));
        tap(title);
        choose(Languages.LIST[0].label());
        section(Tx.s(R.string.common_appearance));
        assertEquals(Languages.LIST[0].label(), value(title));
        again();
        section(Tx.s(R.string.common_appearance));
        assertEquals(Languages.LIST[0].label(), value(title));
        tap(title);
        choose(Languages.systemLabel());
        section(Tx.s(R.string.common_appearance));
        assertEquals(Languages.systemLabel(), value(title));
    }

    private int windowColour() {
        TypedValue tv = new TypedValue();
        assertTrue(a().getTheme().resolveAttribute(android.R.attr.colorBackground, tv, true));
        return tv.data;
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp-land")
    public void themeDarkRedrawsInDarkColours() {
        assertTrue(Color.luminance(windowColour()) > 0.5f);
        section(Tx.s(R.string.common_appearance));
        tap(Tx.s(R.string.settings_theme));
        choose(Tx.arr(R.array.arr_theme)[2]);
        assertTrue("dark window after picking Dark", Color.luminance(windowColour()) < 0.3f);
        assertTrue("the app's night colours", Color.luminance(a().getColor(R.color.bn_text)) > 0.5f);
        again();
        section(Tx.s(R.string.common_appearance));
        assertEquals(Tx.arr(R.array.arr_theme)[2], value(Tx.s(R.string.settings_theme)));
        assertTrue(Color.luminance(windowColour()) < 0.3f);
        tap(Tx.s(R.string.settings_theme));
        choose(Tx.arr(R.array.arr_theme)[1]);
        assertTrue(Color.luminance(windowColour()) > 0.5f);
        assertTrue(Color.luminance(a().getColor(R.color.bn_text)) < 0.5f);
    }

    private Bitmap background() {
        View bananas = find(a().getWindow().getDecorView(), v -> v instanceof BananaBackgroundView);
        Bitmap b = Bitmap.createBitmap(bananas.getWidth(), bananas.getHeight(), Bitmap.Config.ARGB_8888);
        bananas.draw(new Canvas(b));
        return b;
    }

    private static int painted(Bitmap b) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y += 4)
            for (int x = 0; x < b.getWidth(); x += 4) if (Color.alpha(b.getPixel(x, y)) != 0) n++;
        return n;
    }

    private static boolean red(Bitmap b) {
        int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Color.red(p) > Color.green(p) + 60 && Color.red(p) > Color.blue(p) + 60;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void backgroundPlainAtOnceAndOwnPictureBehindHome() throws IOException {
        String title = Tx.s(R.string.settings_background);
        String[] looks = Tx.arr(R.array.arr_background);
        assertTrue("bananas drawn", painted(background()) > 0);
        section(Tx.s(R.string.common_appearance));
        tap(title);
        choose(looks[1]);
        assertEquals(looks[1], value(title));
        assertEquals("plain draws nothing", 0, painted(background()));
        again();
        assertEquals(0, painted(background()));

        Bitmap pic = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        pic.eraseColor(Color.RED);
        File png = new File(app.getCacheDir(), "red.png");
        try (FileOutputStream o = new FileOutputStream(png)) { pic.compress(Bitmap.CompressFormat.PNG, 100, o); }
        section(Tx.s(R.string.common_appearance));
        tap(title);
        choose(looks[2]);
        assertEquals("image/*", answer(png).getType());
        section(Tx.s(R.string.common_appearance));
        assertEquals(looks[2], value(title));
        assertTrue("own picture shown", red(background()));
        again();
        a().onBackPressed();
        a().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNotNull(a().getWindow().getDecorView().findViewWithTag(Tx.s(R.string.home_settings)));
        assertTrue("own picture behind Home", red(background()));

        // Rule: a file that is not a picture is refused and the picture before stays.
        section(Tx.s(R.string.common_appearance));
        tap(title);
        choose(looks[2]);
        answer(write("notes.txt", "not a picture".getBytes(StandardCharsets.UTF_8)));
        assertEquals(Tx.s(R.string.home_that_file_is_not_a), ShadowToast.getTextOfLatestToast());
        assertTrue(red(background()));
    }

    @Test
    public void ownSoundPlaysAndBuiltInReturns() throws IOException {
        String title = Tx.s(R.string.settings_my_sound);
        section(Tx.s(R.string.common_appearance));
        assertEquals("Built-in", value(title));
        byte[] ogg = "OggS sound bytes".getBytes(StandardCharsets.UTF_8);
        File own = UiSound.custom(app);
        // The device's decoder: what the copied file holds is one short audio track.
        MediaFormat format = MediaFormat.createAudioFormat("audio/vorbis", 44100, 1);
        format.setLong(MediaFormat.KEY_DURATION, 400_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(own.getPath() + ".new"), format, ogg);
        tap(title);
        assertEquals("audio/*", answer(write("beep.ogg", ogg)).getType());
        section(Tx.s(R.string.common_appearance));
        assertEquals(Tx.s(R.string.settings_your_sound), value(title));
        assertTrue(own.isFile());
        again();
        section(Tx.s(R.string.common_appearance));
        assertEquals(Tx.s(R.string.settings_your_sound), value(title));
        tap(title);
        choose(Tx.s(R.string.settings_use_the_built_in_sounds));
        assertEquals("Built-in", value(title));
        assertFalse(own.exists());
    }

    @Test
    public void pickRowsStoreAndShowTheirValue() {
        String[][] rows = {
                {Tx.s(R.string.common_display), Tx.s(R.string.settings_building_shaders_label), Overlay.labelChoices()[2]},
                {Tx.s(R.string.common_controls), Tx.s(R.string.common_on_screen_controls), Tx.arr(R.array.arr_touch_mode)[2]},
                {Tx.s(R.string.common_controls), Tx.s(R.string.settings_xbox_button_label_swap), Tx.arr(R.array.arr_xbox)[0]},
                {Tx.s(R.string.common_appearance), Tx.s(R.string.settings_home_layout), Tx.arr(R.array.arr_home_layout)[1]}};
        for (String[] r : rows) {
            section(r[0]);
            assertFalse(r[1], value(r[1]).contains(r[2]));
            tap(r[1]);
            choose(r[2]);
            assertTrue(r[1] + ": " + value(r[1]), value(r[1]).contains(r[2]));
        }
        section(Tx.s(R.string.common_display));
        tap(Tx.s(R.string.settings_overlay));
        View sheet = dialog().getWindow().getDecorView();
        for (String label : new String[]{Tx.s(R.string.settings_overlay_show), Overlay.ITEMS[0][1], Overlay.ITEMS[2][1]})
            ((CheckBox) find(sheet, v -> says(v, label))).performClick();
        dialog().dismiss();
        ShadowLooper.idleMainLooper();
        String overlay = Tx.s(R.string.home_on_n_of_m_items, 2, Overlay.ITEMS.length);
        assertEquals(overlay, value(Tx.s(R.string.settings_overlay)));
        again();
        for (String[] r : rows) {
            section(r[0]);
            assertTrue(r[1] + " after restart: " + value(r[1]), value(r[1]).contains(r[2]));
        }
        section(Tx.s(R.string.common_display));
        assertEquals(overlay, value(Tx.s(R.string.settings_overlay)));
        assertTrue(toggle(Tx.s(R.string.settings_overlay)).isChecked());
    }

    private String gameLog(String titleId, String bundle) throws IOException {
        File root = app.getExternalFilesDir("games");
        Intent start = new Intent(app, GameActivity.class).putExtra("title_id", titleId).putExtra("name", bundle)
                .putExtra("game", new File(root, bundle).getPath()).putExtra("pack", new File(root, bundle + "-pack").getPath());
        Robolectric.buildActivity(GameActivity.class, start).setup();
        ShadowLooper.idleMainLooper();
        return new String(Files.readAllBytes(LogProvider.newest(app, titleId).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void defaultsReachAGameThatSetsNone() throws IOException {
        // With no cap chosen the host gets the game's own (0), so the panel offers the caps.
        String none = gameLog("040074A01BF12000", "dkb");
        assertTrue(none, none.contains("fps cap 0"));
        String defaults = Tx.s(R.string.common_defaults_for_all_games);
        section(defaults);
        tap(Tx.s(R.string.common_resolution));
        choose(Prefs.WINDOW_NAMES[2]);
        tap(Tx.s(R.string.common_frame_rate_cap));
        choose("30 fps");
        String sharp = Tx.s(R.string.common_fsr_sharpness);
        assertNull("sharpness only with FSR", find(a().getWindow().getDecorView(), v -> says(v, sharp)));
        tap(Tx.s(R.string.common_upscaler));
        choose(Tx.arr(R.array.arr_upscaler_modes)[2]);
        tap(sharp);
        choose(Tx.arr(R.array.arr_fsr_sharp)[3]);
        tap(Tx.s(R.string.common_dynamic_resolution));
        SeekBar bar = (SeekBar) find(dialog().getWindow().getDecorView(), v -> v instanceof SeekBar);
        for (int i = 0; i < 2; i++)
            bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toggle(Tx.s(R.string.common_use_fast_cores)).performClick();
        ShadowLooper.idleMainLooper();
        again();
        section(defaults);
        assertEquals(Prefs.windowName(Prefs.WINDOWS[2], true), value(Tx.s(R.string.common_resolution)));
        assertEquals("30 fps", value(Tx.s(R.string.common_frame_rate_cap)));
        assertEquals(Tx.arr(R.array.arr_upscaler_modes)[2], value(Tx.s(R.string.common_upscaler)));
        assertEquals(Tx.arr(R.array.arr_fsr_sharp)[3], value(sharp));
        assertEquals(Prefs.DRS_NAMES[2], value(Tx.s(R.string.common_dynamic_resolution)));
        assertFalse(toggle(Tx.s(R.string.common_use_fast_cores)).isChecked());

        String dkb = gameLog("040074A01BF12000", "dkb");
        for (String want : new String[]{"env NX_UPSCALER=2", "env NX_FSR_SHARP=100", "fps cap 30",
                "drs " + Prefs.DRS[2][0] + " " + Prefs.DRS[2][1]})
            assertTrue(want + " in\n" + dkb, dkb.contains(want));
    }

    @Test
    public void frameGenerationInstallsThePickedDll() throws IOException {
        section(Tx.s(R.string.common_display));
        String title = Tx.s(R.string.settings_frame_generation);
        tap(title);
        View sheet = dialog().getWindow().getDecorView();
        ((CheckBox) find(sheet, v -> v instanceof CheckBox)).performClick();
        SeekBar bar = (SeekBar) find(sheet, v -> v instanceof SeekBar);
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        dialog().dismiss();
        byte[] dll = "MZ\u0090\u0000 a small dll".getBytes(StandardCharsets.ISO_8859_1);
        answer(write("Lossless.dll", dll));
        assertEquals(Tx.s(R.string.home_lossless_dll_installed), ShadowToast.getTextOfLatestToast());
        again();
        section(Tx.s(R.string.common_display));
        assertEquals(Tx.s(R.string.home_on_multiplier, 3), value(title));
        tap(title);
        String status = Tx.s(R.string.settings_lsfg_dll_at, Lsfg.find(app).getPath());
        assertNotNull(find(dialog().getWindow().getDecorView(), v -> says(v, status)));
        assertTrue(java.util.Arrays.equals(dll, Files.readAllBytes(Lsfg.find(app).toPath())));

        // Rule: a file that is not a DLL is refused and the installed one is kept.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        answer(write("readme.txt", "hello".getBytes(StandardCharsets.UTF_8)));
        assertEquals(Tx.s(R.string.home_lossless_dll_not_installed, Tx.s(R.string.settings_lsfg_not_a_dll)),
                ShadowToast.getTextOfLatestToast());
        assertTrue(java.util.Arrays.equals(dll, Files.readAllBytes(Lsfg.find(app).toPath())));
    }

    private File zip(String name, String... entries) throws IOException {
        File f = new File(app.getCacheDir(), name);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry(entries[i]));
                z.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    private String installDriver(File zip) throws InterruptedException {
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        answer(zip);
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing() && dialogText(d).length() > 4 && !dialogText(d).equals("null")) {
                String said = dialogText(d);
                d.dismiss();
                a().onWindowFocusChanged(true);
                return said;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer from the driver install");
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp-land")
    public void gpuDriverPickedIsListedAndSelected() throws Exception {
        section(Tx.s(R.string.common_system));
        String title = Tx.s(R.string.common_gpu_driver);
        assertEquals(Tx.s(R.string.common_system), value(title));
        tap(title);
        String said = installDriver(zip("turnip.zip", "meta.json",
                "{\"name\":\"Turnip\",\"driverVersion\":\"v24\",\"libraryName\":\"libvulkan_freedreno.so\"}",
                "lib/libvulkan_freedreno.so", "ELF driver"));
        assertEquals(Tx.s(R.string.settings_gpu_installed, "Turnip v24"), said);
        assertEquals("Turnip v24", value(title));
        again();
        section(Tx.s(R.string.common_system));
        assertEquals("Turnip v24", value(title));
        tap(title);
        AlertDialog list = dialog();
        List<CharSequence> items = java.util.Arrays.asList(shadowOf(list).getItems());
        assertEquals(1, items.indexOf("Turnip v24"));
        assertEquals(1, list.getListView().getCheckedItemPosition());

        // Rule: a zip without a driver is refused; nothing more is listed and the choice stays.
        said = installDriver(zip("notes.zip", "readme.txt", "no driver here"));
        assertEquals(Tx.s(R.string.settings_gpu_not_installed, Tx.s(R.string.settings_gpu_not_a_driver)), said);
        assertEquals("Turnip v24", value(title));
        tap(title);
        assertEquals(2, shadowOf(dialog()).getItems().length);
    }

    @Test
    public void timeOfDayPickedShowsTheShift() {
        section(Tx.s(R.string.common_system));
        String title = Tx.s(R.string.common_time_of_day);
        assertEquals(Tx.s(R.string.settings_time_phone), value(title));
        tap(title);
        choose(Tx.s(R.string.settings_time_pick));
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        Calendar later = Calendar.getInstance();
        later.add(Calendar.MINUTE, 180);
        picker.updateTime(later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(value(title), value(title).matches(".*\\+(3:00|2:59)\\)"));
        again();
        section(Tx.s(R.string.common_system));
        assertTrue(value(title), value(title).matches(".*\\+(3:00|2:59)\\)"));
    }

    private List<String> home() {
        for (int i = 0; i < 3 && a().getWindow().getDecorView().findViewWithTag(Tx.s(R.string.home_settings)) == null; i++)
            a().onBackPressed();
        return HomeTest.screen(a());
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp-land")
    public void demoToggleShowsAndHidesDemoTiles() {
        assertFalse(home().contains("Mario Kart World"));
        section(Tx.s(R.string.common_help));
        toggle(Tx.s(R.string.settings_demo_games)).performClick();
        assertTrue(home().contains("Mario Kart World"));
        again();
        assertTrue("demo tiles after a restart", home().contains("Mario Kart World"));
        section(Tx.s(R.string.common_help));
        Switch demo = toggle(Tx.s(R.string.settings_demo_games));
        assertTrue(demo.isChecked());
        demo.performClick();
        assertFalse(home().contains("Mario Kart World"));
    }

    @Test
    public void shareLogOffersTheNewestLogOrSaysThereIsNone() throws IOException {
        File dir = LogProvider.dir(app);
        for (File f : dir.listFiles()) f.delete();
        section(Tx.s(R.string.common_help));
        tap(Tx.s(R.string.common_share_log));
        assertEquals(Tx.s(R.string.home_no_log_yet), String.valueOf(shadowOf(dialog()).getMessage()));
        dialog().dismiss();

        long now = System.currentTimeMillis();
        String[][] logs = {{"0100000000001000-1.log", "older run"}, {"prepare-2.log", "newest preparation"},
                {"notes.txt", "not a log"}};
        for (int i = 0; i < logs.length; i++) {
            File f = new File(dir, logs[i][0]);
            Files.write(f.toPath(), logs[i][1].getBytes(StandardCharsets.UTF_8));
            f.setLastModified(now - 60_000 + i * 10_000);
        }
        tap(Tx.s(R.string.common_share_log));
        Intent chooser = shadowOf(a()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (android.database.Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("prepare-2.log", c.getString(0));
            assertEquals("newest preparation".length(), c.getLong(1));
        }
        // Rule: only log names inside the log folder are served.
        Files.write(new File(dir.getParentFile(), "secret.log").toPath(), new byte[]{1});
        for (String bad : new String[]{"notes.txt", "..%2Fsecret.log"})
            assertNull(bad, app.getContentResolver().query(
                    Uri.parse("content://" + LogProvider.AUTHORITY + "/" + bad), null, null, null, null));
    }
}
