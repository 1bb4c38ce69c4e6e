/*
 * Runs one game on a native host and connects it to the Android screen, input, sensors and audio.
 * onCreate reads the extras, builds the view stack, loads the host and opens its log, then builds
 * the arguments and environment and calls Native.start. The field live becomes true only when that
 * start returns 0, and nearly every later Native call checks it. Lifecycle callbacks, keys,
 * joystick axes, touches, device and audio changes are each passed to the host, with the side
 * panel and the user pause able to take input first. layoutPicture sizes the surface and tells the
 * host how touches map onto the picture, and overlayTick reposts itself every 500 ms to refresh
 * the stats line.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The in-game screen. From its extras (title_id, name, game, pack, no_pause) it loads the host
 * for the title, opens the game's log, starts the game and gives it the surface; then it passes
 * lifecycle, keys, axes, touch, motion, device changes and audio focus to the host. It owns the
 * side panel, the on-screen controls' button, the companion HUD and the LED bridge.
 */
public final class GameActivity extends Activity implements SidePanel.Rows {

    /** Lifecycle events as {@link Native#lifecycle} takes them. */
    static final int LC_START = 1, LC_RESUME = 2, LC_PAUSE = 3, LC_STOP = 4, LC_DESTROY = 5,
            LC_USER_PAUSE = 6, LC_USER_RESUME = 7, LC_LOW_MEMORY = 8;

    /** RetroPad ids, as the host and PadMapUi number the buttons. */
    static final int RETRO_B = 0, RETRO_Y = 1, RETRO_SELECT = 2, RETRO_START = 3, RETRO_UP = 4,
            RETRO_DOWN = 5, RETRO_LEFT = 6, RETRO_RIGHT = 7, RETRO_A = 8, RETRO_X = 9,
            RETRO_L = 10, RETRO_R = 11, RETRO_L2 = 12, RETRO_R2 = 13, RETRO_L3 = 14, RETRO_R3 = 15;

    /** The axes handed to the host, in this order. */
    private static final int[] AXES = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y,
            MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ, MotionEvent.AXIS_LTRIGGER,
            MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y};

    /** How long Minus is held to open the panel (panel pad mode 1). */
    private static final long HOLD_MINUS_MS = 600;

    /**
     * Main-thread handler: runs the delayed Minus hold and the overlay refresh, receives the
     * input-device and audio-device callbacks, and takes the rumble requests posted from Rumble.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Built with String.valueOf, so a missing extra becomes the text "null" rather than a null
     * reference; Prefs keys, the log name and the host arguments are all built from it.
     */
    private String titleId;
    private String name;
    private String gameDir;
    private String packDir;
    /**
     * When true, onResume never pauses on return, whatever pauseOnReturn says.
     */
    private boolean noPause;

    private FrameLayout root;
    private SurfaceView surface;
    private View touchLayer;
    private TextView overlay;
    private View pausedView;
    private SidePanel panel;
    private TouchControls controls;
    private OotCompanionController companion;
    private BifrostBridge bifrost;

    /**
     * Set only after Native.start returns 0 and cleared in onDestroy; after a failed load or start
     * it stays false, so lifecycle, input and settings calls skip the host.
     */
    private boolean live;
    private boolean stretch;
    /**
     * Percent of the fitted size; layoutPicture multiplies by pictureSize / 100, so 100 fills the
     * fit and 50 halves each side.
     */
    private int pictureSize;
    /**
     * Must be set before env() runs, because env() reads it for NX_RENDER.
     */
    private Profile.Render bootRender;
    /**
     * Starts as an empty list, so cheats() returns a list even when the start fails before
     * Cheats.of runs.
     */
    private List<Cheats.Entry> cheats = new ArrayList<>();
    /**
     * The first onResume comes straight after onCreate; this keeps that one from counting as a
     * return to the game.
     */
    private boolean resumedOnce;
    /**
     * True while the dim paused screen shows; keys, axes, touches and motion are held back until
     * unpause clears it.
     */
    private boolean userPaused;

    /** Host keys held down now, as port * 100 + RetroPad id, let go when the panel opens. */
    private final Set<Integer> held = new HashSet<>();
    /**
     * Indexed by RetroPad id, holding the Android key code the user chose for it; onCreate
     * replaces it with PadMapUi.mapping before the host starts.
     */
    private int[] padMap = new int[16];

    // ── lifecycle ───────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        final Intent in = getIntent();
        // Missing extras are not checked here; name, game and pack can be null and are passed on
        // as they are.
        titleId = String.valueOf(in.getStringExtra("title_id"));
        name = in.getStringExtra("name");
        gameDir = in.getStringExtra("game");
        packDir = in.getStringExtra("pack");
        noPause = in.getBooleanExtra("no_pause", false);
        // Keeps the display on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The auto-rotation setting allows every orientation; otherwise either landscape is
        // allowed, following the sensor.
        setRequestedOrientation(Prefs.rotationAuto(this)
                ? ActivityInfo.SCREEN_ORIENTATION_FULL_USER
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // Read before buildViews so the first layout pass sizes the surface with the stored mode.
        stretch = Prefs.stretch(this, titleId);
        pictureSize = Prefs.pictureSize(this, titleId);
        // The views and system bars are set up before the host loads, so the black screen and the
        // failure dialog have a window even when loading fails.
        buildViews();
        hideSystemBars();

        // Profile.of can return null for a title it doesn't know; in that case the title id itself
        // names the host bundle to load.
        final Profile prof = Profile.of(titleId);
        try {
            Native.load(prof != null ? prof.bundle : titleId);
        } catch (IllegalStateException e) {
            Log.w("daltavik", "host not loaded: " + e.getMessage());
            // Returning here leaves live false and registers no listeners, so onDestroy skips the
            // host teardown.
            fail(e.getMessage());
            return;
        }
        // Named from the title id and the local start time in yyyyMMdd-HHmmss; Locale.ROOT keeps
        // the digits ASCII on every device language.
        final File log = new File(LogProvider.dir(this), titleId + "-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()) + ".log");
        // Opened before any note and before Native.start, so the start is recorded in this game's
        // log.
        Native.openLog(log.getPath());
        Native.note("game " + titleId + " (" + name + ") from " + gameDir + ", pack " + packDir);
        ExitWatch.started(this, titleId, name, log);

        // A render state exists only for profiles with a render config; it is read once here and
        // reported back through startRender().
        bootRender = prof != null && prof.renderCfg() ? Prefs.render(this, prof, titleId) : null;
        cheats = Cheats.of(this, titleId, packDir);
        padMap = PadMapUi.mapping(this, titleId);
        // A nonzero return is shown to the user in the failure dialog; on 0 the game counts as
        // running from here on.
        final int rc = Native.start(args(log), env(prof), gameDir, systemDir().getPath());
        if (rc != 0) {
            fail(Tx.s(R.string.game_the_host_could_not_start, rc));
            return;
        }
        live = true;
        // Runs after live is set, because picturePlace inside it sends nothing while live is
        // false.
        applySettings();
        // Pads already connected are reported now; later ones arrive through the devices listener.
        pads();
        companion = OotCompanionController.create(this, root, ui, titleId);
        bifrost = BifrostBridge.create(this, titleId);
        ((InputManager) getSystemService(Context.INPUT_SERVICE)).registerInputDeviceListener(devices, ui);
        final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            am.registerAudioDeviceCallback(audioDevices, ui);
            am.requestAudioFocus(focus);
        }
        // From here the host can call Rumble.rumble, which posts the vibration to the main thread.
        Native.setRumbleListener(new Rumble());
        // LC_START is sent once, here, at the end of creation; onStart does not send it again.
        Native.lifecycle(LC_START);
        // Starts the overlay's 500 ms refresh chain.
        overlayTick.run();
    }

    /** Says why the game cannot run, then goes back to Home. */
    private void fail(String why) {
        // Reached before live is set; dismissing the dialog in any way returns to Home and
        // finishes this screen.
        ExitWatch.stopped();
        new AlertDialog.Builder(this).setTitle(Tx.s(R.string.game_the_game_cannot_start))
                .setMessage(why)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(d -> backToFrontend())
                .show();
    }

    /** The host's arguments: the title, the game, its pack and its log. */
    private String[] args(File log) {
        // The first entry stands in the program-name slot, so the options begin at the second
        // entry.
        return new String[]{"nxlaunch", "--title", titleId, "--game", gameDir,
                "--pack", packDir, "--log", log.getPath()};
    }

    /**
     * The game's environment: its own options, the advanced switches, frame generation, the
     * shader layer, window and render state. Each is set in the process (PackEngine.setenv) and
     * handed to the host as NAME=value.
     */
    private String[] env(Profile prof) {
        // A LinkedHashMap keeps the order of first insertion; a later put of an existing name
        // replaces the value but keeps the earlier position in the output.
        final java.util.LinkedHashMap<String, String> env = new java.util.LinkedHashMap<>();
        env.put("NX_TITLE_ID", titleId);
        // A missing pack is passed as the text "null".
        env.put("NX_PACK", String.valueOf(packDir));
        // The save folder the game page backs up and restores: the user's, else the app's own.
        File save = Folders.save(this, new Game(titleId, name, gameDir, packDir));
        // Without a user save folder, the app's own saves folder is used with the title id
        // upper-cased as the subfolder name.
        env.put("NX_SAVE_DIR", String.valueOf(save != null ? save
                : new File(AppStorage.saves(this), titleId.toUpperCase(java.util.Locale.ROOT))));
        if (prof != null) {
            for (Profile.Option o : prof.options) {
                // Each profile option goes in under its own variable name as "1" when on and "0"
                // when off.
                env.put(o.env, Prefs.gameOption(this, titleId, o.env) ? "1" : "0");
            }
            // Only titles with a resolution choice get NX_WINDOW; gameSize reads the same stored
            // window to size the picture.
            if (prof.hasResolution()) env.put("NX_WINDOW", Prefs.startWindow(this, titleId));
        }
        if (bootRender != null) {
            // Written as output/percent/quality-or-fast, taken from the render state the game
            // starts with.
            env.put("NX_RENDER", bootRender.out + "/" + bootRender.pct + "/"
                    + (bootRender.quality ? "quality" : "fast"));
        }
        env.put("NX_SHADER_LAYER", Prefs.layerEnv(this, titleId));
        env.put("NX_UPSCALER", String.valueOf(GameUpscaler.mode(this, titleId)));
        env.put("NX_FSR_SHARP", String.valueOf(GameUpscaler.sharp(this, titleId)));
        env.put("NX_LOW_RAM", Prefs.lowRam(this) ? "1" : "0");
        // The GPU driver and the time of day chosen in Settings.
        GpuDriver.Info driver = GpuDriver.selected(this);
        // With no driver chosen the variable is left out entirely.
        if (driver != null) env.put("NX_GPU_DRIVER", driver.libraryFile().getPath());
        env.put("NX_TIME_OFFSET_MIN", String.valueOf(TimeOfDay.offset(this)));
        // The frame generation and advanced maps go in last, so any name they share with an
        // earlier entry replaces that entry's value.
        env.putAll(Lsfg.env(this));
        env.putAll(AdvancedSettings.env(this, titleId));
        final String[] out = new String[env.size()];
        int i = 0;
        for (Map.Entry<String, String> e : env.entrySet()) {
            // Each pair is set in this process's environment and also passed to the host in the
            // NAME=value array, in the same order.
            PackEngine.setenv(e.getKey(), e.getValue());
            out[i++] = e.getKey() + "=" + e.getValue();
        }
        return out;
    }

    private File systemDir() {
        final File d = new File(getExternalFilesDir(null), "system");
        // Created on each start when missing; the result of mkdirs is not checked.
        d.mkdirs();
        return d;
    }

    /** Sends the game's stored settings to the host once it runs. */
    private void applySettings() {
        // Limited titles take a limit: a stored cap above 0 wins, else paced titles get 60, else
        // 0; e.g. cap 0 on a paced title sends 60.
        if (Prefs.limited(titleId)) {
            final int cap = Prefs.paceCap(this, titleId);
            Native.fpsLimitSet(cap > 0 ? cap : Prefs.paced(titleId) ? 60 : 0);
        } else {
            // Other titles take a plain cap, with any negative stored value raised to 0.
            Native.fpsCapSet(Math.max(0, Prefs.fpsCap(this, titleId)));
        }
        // Each of these is sent only for titles that support it, so the host never receives a
        // setting the title lacks.
        if (Prefs.fullSpeed(titleId)) Native.decoupleSet(Prefs.decouple(this, titleId));
        if (Prefs.steps(titleId)) Native.hold60Set(Prefs.hold60(this, titleId));
        if (Prefs.drsGame(titleId)) {
            // The stored choice indexes a table of value pairs, and both values of the chosen pair
            // go to the host.
            final int[] drs = Prefs.DRS[Prefs.drs(this, titleId)];
            Native.drsSet(drs[0], drs[1]);
        }
        // The table holds percentages; dividing by 100 gives the factor, so a stored 150 would
        // become 1.5.
        Native.motionSens(Prefs.MOTION_PCT[Prefs.motionSens(this, titleId)] / 100f);
        if (Prefs.pinThreads(this)) Native.pinThreads();
        final boolean rumble = Prefs.rumble(this, titleId);
        // The single rumble setting is applied to ports 0 to 3.
        for (int p = 0; p < 4; p++) Native.rumbleRoute(p, rumble);
        for (String key : Prefs.cheatsOn(this, titleId)) {
            final int r = Native.cheatSet(key, true);
            // The host returns 1 for an accepted cheat; any other code is written to the game's
            // log and the start continues.
            if (r != 1) Native.note("cheat \"" + key + "\" not taken at start (" + r + ")");
        }
        picturePlace();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only present after a successful start, so a failed start skips the companion here and in
        // every later lifecycle call.
        if (companion != null) companion.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bars are hidden even when the game isn't live, since the failure dialog can still be
        // showing.
        hideSystemBars();
        if (!live) return;
        Native.lifecycle(LC_RESUME);
        // Sent on every resume because the display may have rotated while the screen was away.
        Native.motionRotation(rotationDegrees());
        // Sensors are used only when the host reports that it wants motion input.
        if (Native.motionStart()) motionOn();
        if (companion != null) companion.onResume();
        if (bifrost != null) bifrost.start();
        // Coming back to the game: paused first when the game asks for it and the start did not
        // ask for no pause.
        if (resumedOnce && !noPause && Prefs.pauseOnReturn(this, titleId)) pause();
        resumedOnce = true;
        // Refreshes the controls for pads that changed while away and restarts the overlay chain.
        controlsChanged();
    }

    @Override
    protected void onPause() {
        if (live) {
            // Releases every key the host still sees as held, so no button stays pressed in the
            // game while the app is away.
            releaseKeys();
            motionOff();
            Native.motionStop();
            if (companion != null) companion.onPause();
            if (bifrost != null) bifrost.stop();
            // Sent after input, motion and the bridges have stopped, so the host gets nothing more
            // until the next resume.
            Native.lifecycle(LC_PAUSE);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (companion != null) companion.onStop();
        if (live) Native.lifecycle(LC_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Removes both Runnables so neither the overlay refresh nor a pending Minus hold runs
        // after teardown.
        ui.removeCallbacks(overlayTick);
        ui.removeCallbacks(holdMinus);
        if (companion != null) companion.close();
        if (bifrost != null) bifrost.close();
        if (live) {
            ((InputManager) getSystemService(Context.INPUT_SERVICE)).unregisterInputDeviceListener(devices);
            final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.unregisterAudioDeviceCallback(audioDevices);
                am.abandonAudioFocusRequest(focus);
            }
            // The surface is withdrawn before LC_DESTROY, so the host drops its surface before the
            // destroy event reaches it.
            Native.setSurface(null);
            Native.lifecycle(LC_DESTROY);
        }
        // Cleared last, so callbacks that arrive late find live false and skip the host.
        live = false;
        ExitWatch.ended();
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // TRIM_MEMORY_RUNNING_LOW and every higher level become a single low-memory event for the
        // host.
        if (live && level >= TRIM_MEMORY_RUNNING_LOW) Native.lifecycle(LC_LOW_MEMORY);
    }

    @Override
    public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        if (live) Native.motionRotation(rotationDegrees());
        // Posted so the new size is used after layout; the layout listener also fires if the size
        // changes.
        root.post(this::layoutPicture);
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Focus comes back after dialogs and swipes, when the bars may be showing again.
        if (focus) hideSystemBars();
    }

    private void hideSystemBars() {
        final WindowInsetsController c = getWindow().getInsetsController();
        if (c == null) return;
        c.hide(WindowInsets.Type.systemBars());
        // After this, a swipe from an edge shows the bars for a short time only.
        c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    // ── views ───────────────────────────────────────────────────────────

    private void buildViews() {
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        surface = new SurfaceView(this);
        // The surface reaches the host only while live; one created before the start succeeds is
        // first passed on at its next create or change.
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder h) {
                if (live) Native.setSurface(h.getSurface());
            }

            @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int hh) {
                // Format and size changes resend the same surface, so the host picks up the new
                // dimensions.
                if (live) Native.setSurface(h.getSurface());
            }

            @Override public void surfaceDestroyed(SurfaceHolder h) {
                // Withdrawn before the surface goes away, so the host stops drawing to it.
                if (live) Native.setSurface(null);
            }
        });
        // Children stack in the order they are added: surface, touch layer, overlay, touch
        // controls, paused screen, then the panel on top.
        root.addView(surface, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        touchLayer = new View(this);
        // Covers the whole root, not only the picture, so touches outside a smaller picture still
        // arrive in root coordinates.
        touchLayer.setOnTouchListener((v, e) -> touch(e));
        root.addView(touchLayer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        overlay = new TextView(this);
        overlay.setTextColor(Color.WHITE);
        overlay.setTextSize(12);
        overlay.setShadowLayer(3, 0, 0, Color.BLACK);
        overlay.setVisibility(View.GONE);
        // 8 dp converted to pixels for this display's density.
        final int pad = Math.round(8 * getResources().getDisplayMetrics().density);
        overlay.setPadding(pad, pad, pad, pad);
        root.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        controls = new TouchControls(this, root);
        pausedView = pausedView();
        root.addView(pausedView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        panel = new SidePanel(this, this);
        // Opening the panel releases held keys, so no game button stays down while the panel takes
        // input.
        panel.onOpen = this::releaseKeys;
        root.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // Runs only when the width or height actually changed, such as on rotation, not on
            // every layout pass.
            if (r - l != or - ol || b - t != ob - ot) layoutPicture();
        });
        setContentView(root);
    }

    /** The dim "paused" screen; a tap resumes. */
    private View pausedView() {
        final LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        // Semi-transparent black, so the frozen game shows dimly behind the text.
        box.setBackgroundColor(0xAA000000);
        final TextView big = new TextView(this);
        big.setText(Tx.s(R.string.game_paused));
        big.setTextSize(28);
        big.setTextColor(Color.WHITE);
        big.setGravity(Gravity.CENTER);
        box.addView(big);
        final TextView hint = new TextView(this);
        hint.setText(Tx.s(R.string.game_tap_or_press_a_button_to));
        hint.setTextColor(0xFFCCCCCC);
        hint.setGravity(Gravity.CENTER);
        box.addView(hint);
        // Tapping anywhere on the dim screen resumes, because the box fills the root.
        box.setOnClickListener(v -> unpause());
        box.setVisibility(View.GONE);
        return box;
    }

    // ── what the panel and the companion call ───────────────────────────

    /** Whether the game runs on the host now. */
    boolean live() {
        return live;
    }

    /** The title id of the game. */
    String game() {
        return titleId;
    }

    /** The connected gamepads in player order. */
    List<PadOrder.Pad> gamepads() {
        return PadOrder.connected(Prefs.padFirst(this));
    }

    /** Player 1's gamepad, or null without one. */
    PadOrder.Pad playerOne() {
        return PadOrder.first(gamepads());
    }

    /** Pins the gamepad with this key as player 1; "" is automatic. */
    void choosePlayerOne(String key) {
        // Stored first and then read back through playerOne, so the pad that becomes player 1 is
        // the one the stored order picks.
        Prefs.padFirst(this, key);
        final PadOrder.Pad one = playerOne();
        if (live && one != null) {
            Native.deviceFirst(one.id, one.guid);
            // The panel's confirm and back keys follow the new player 1's device, for example an
            // Xbox pad when the auto setting is on.
            panel.padButtons(panelButtons(InputDevice.getDevice(one.id)));
        }
    }

    /** Rumble on or off for the game, stored and applied at once. */
    void rumble(boolean on) {
        Prefs.rumble(this, titleId, on);
        // Stored even when not live; the ports are changed only while the game runs.
        if (live) for (int p = 0; p < 4; p++) Native.rumbleRoute(p, on);
    }

    /** The title's cheats. */
    List<Cheats.Entry> cheats() {
        return cheats;
    }

    /** Whether the host reports shaders built while the game plays. */
    boolean layerShown() {
        return live && !layerLine().isEmpty();
    }

    /** The host's shader build line, "" when it builds none. */
    String layerLine() {
        if (!live) return "";
        // The host can return null; that and a blank status both read as "", which layerShown
        // treats as no shader build.
        final String s = Native.skipStatus();
        return s == null ? "" : s.trim();
    }

    /** A clean picture hides everything drawn over the game; stored for the next start too. */
    void clean(boolean on) {
        Prefs.clean(this, on);
        // Rebuilds the controls and the overlay at once, so the clean mode shows without waiting
        // for the next tick.
        controlsChanged();
    }

    /** Pauses the game until a tap or a button. */
    void pause() {
        // A second call while already paused does nothing, so the host gets one user-pause event
        // per pause.
        if (!live || userPaused) return;
        userPaused = true;
        // Released before the pause event, so the game resumes later with no stale presses.
        releaseKeys();
        Native.lifecycle(LC_USER_PAUSE);
        pausedView.setVisibility(View.VISIBLE);
        pausedView.bringToFront();
        // The panel is raised above the paused screen so it stays usable while paused.
        panel.bringToFront();
    }

    private void unpause() {
        // A call while not paused does nothing, so a tap and a key release together resume only
        // once.
        if (!userPaused) return;
        userPaused = false;
        pausedView.setVisibility(View.GONE);
        if (live) Native.lifecycle(LC_USER_RESUME);
    }

    /** The picture's mode and size, stored for the game and applied at once. */
    void picture(boolean stretch, int size) {
        this.stretch = stretch;
        this.pictureSize = size;
        Prefs.picture(this, titleId, stretch, size);
        // Applied at once by relaying out; the host is told where the new picture sits through
        // layoutPicture.
        layoutPicture();
    }

    /** Stretch as the running game uses it. */
    boolean runStretch() {
        return stretch;
    }

    /** Picture size in percent as the running game uses it. */
    int runPictureSize() {
        return pictureSize;
    }

    /** The render state the game started with, or null for a title without one. */
    Profile.Render startRender() {
        return bootRender;
    }

    /** Opens or closes the companion drawer; the choice is kept for the next start. */
    void companionDrawer(boolean open) {
        // Without a companion, the choice is only stored and is used at the next start.
        if (companion != null) companion.setDrawerOpen(open);
        else Prefs.companionDrawer(this, titleId, open);
    }

    boolean companionDrawerOpen() {
        return companion != null ? companion.isDrawerOpen()
                : Prefs.companionDrawer(this, titleId);
    }

    /** The side panel's view, which the companion drawer goes under. */
    View panelView() {
        return panel;
    }

    /** Leaves the game for Home. */
    void backToFrontend() {
        // CLEAR_TOP with SINGLE_TOP brings back the existing Home screen and drops whatever sits
        // above it; finish then closes this screen.
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    // ── the panel's rows ────────────────────────────────────────────────

    @Override
    public void controls(LinearLayout box) {
        // The touch controls fill their own rows into the panel's box.
        controls.rows(box);
    }

    /** Where a smaller picture sits: across and up-down, 0 to 100 percent of the free space. */
    @Override
    public void position(LinearLayout box) {
        final String[] labels = {Tx.s(R.string.game_picture_across), Tx.s(R.string.game_picture_up_down)};
        // Stored per title in the picture_place preferences, as percent from 0 to 100.
        final String[] keys = {"x." + titleId, "y." + titleId};
        final TextView head = new TextView(this);
        head.setText(Tx.s(R.string.game_picture_position));
        head.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        head.setTextSize(15);
        head.setPadding(0, Math.round(18 * getResources().getDisplayMetrics().density), 0, 0);
        box.addView(head);
        for (int i = 0; i < 2; i++) {
            final TextView lab = new TextView(this);
            lab.setText(labels[i]);
            box.addView(lab);
            final SeekBar bar = new SeekBar(this);
            // Twenty steps of 5 percent: a stored 50 shows as step 10, and moving to step 7 stores
            // 35.
            bar.setMax(20);
            bar.setKeyProgressIncrement(1);
            // The bar is set before its listener is attached, so showing the stored value writes
            // nothing back.
            bar.setProgress(Math.round(place().getInt(keys[i], 50) / 5f));
            final String key = keys[i];
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar s, int v, boolean u) {
                    // Each change is saved and the picture is moved at once, without waiting for
                    // the drag to end.
                    place().edit().putInt(key, v * 5).apply();
                    layoutPicture();
                }

                @Override public void onStartTrackingTouch(SeekBar s) {}

                @Override public void onStopTrackingTouch(SeekBar s) {}
            });
            box.addView(bar);
        }
    }

    private SharedPreferences place() {
        return Prefs.open(this, "picture_place");
    }

    /**
     * Sizes and places the game's surface: the game's shape fitted to the screen (or the whole
     * screen when stretched), scaled to the picture size, placed in the free space as stored;
     * then tells the host where the picture is and how touches map onto it.
     */
    private void layoutPicture() {
        final int w = root.getWidth(), h = root.getHeight();
        // Before the first layout the root has no size, and the surface keeps its match-parent
        // size until a real size arrives.
        if (w <= 0 || h <= 0) return;
        final int[] game = gameSize();
        // Fit scale for the game's shape; a 2400x1080 root and a 1280x720 game give min(1.875,
        // 1.5) = 1.5, so 1920x1080 at size 100.
        final float fit = Math.min(w / (float) game[0], h / (float) game[1]);
        final float s = pictureSize / 100f;
        // Stretching ignores the game's shape and scales the whole root instead; at size 50 the
        // stretched picture is 1200x540.
        final int pw = Math.round((stretch ? w : game[0] * fit) * s);
        final int ph = Math.round((stretch ? h : game[1] * fit) * s);
        final float px = place().getInt("x." + titleId, 50) / 100f;
        final float py = place().getInt("y." + titleId, 50) / 100f;
        // Position splits the free space: 2400 wide with a 1920 picture at 50 percent gives left =
        // round(480 × 0.5) = 240.
        final int left = Math.round((w - pw) * px), top = Math.round((h - ph) * py);
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(pw, ph);
        lp.leftMargin = left;
        lp.topMargin = top;
        lp.gravity = Gravity.TOP | Gravity.START;
        surface.setLayoutParams(lp);
        // The surface is resized even when not live, but the controls and the host are updated
        // only while the game runs.
        if (!live) return;
        controls.place(w, h);
        Native.picturePlace(px, py);
        // Besides the fixed 1, the host gets the picture's aspect, game pixels per picture pixel
        // on each axis (1280 / 1920 ≈ 0.667 above), and the picture's offset in the root.
        Native.touchLayout(1f, pw / (float) ph, game[0] / (float) pw, game[1] / (float) ph,
                left, top);
    }

    private void picturePlace() {
        // Sends only the stored position without resizing anything; applySettings uses it right
        // after the start.
        if (live) Native.picturePlace(place().getInt("x." + titleId, 50) / 100f,
                place().getInt("y." + titleId, 50) / 100f);
    }

    /** The game's window in px (width, height), 1280x720 when it has no choice. */
    private int[] gameSize() {
        final Profile prof = Profile.of(titleId);
        // Titles without a resolution choice use 1280x720; the others use the stored start window,
        // the same one env() sends as NX_WINDOW.
        final String win = prof != null && prof.hasResolution()
                ? Prefs.startWindow(this, titleId) : "1280x720";
        try {
            final String[] p = win.split("x");
            // "1920x1080" parses to {1920, 1080}; a value without an x or with non-digits throws,
            // and the catch returns 1280x720.
            return new int[]{Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim())};
        } catch (RuntimeException e) {
            return new int[]{1280, 720};
        }
    }

    /** The controls, the button and the overlay follow the pads and the clean picture. */
    void controlsChanged() {
        if (!live) return;
        // The controls are told whether any gamepad is connected and whether the clean picture is
        // on.
        controls.update(!gamepads().isEmpty(), Prefs.clean(this));
        // Runs the tick now; the tick removes its pending copy first, so the chain does not
        // double.
        overlayTick.run();
    }

    // ── keys ────────────────────────────────────────────────────────────

    private boolean minusDown, plusDown;

    private final Runnable holdMinus = () -> {
        // Runs 600 ms after Minus went down, and opens or closes the panel only if Minus is still
        // held.
        if (minusDown) panel.padToggle();
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        final int code = e.getKeyCode();
        final boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
        if (code == KeyEvent.KEYCODE_BACK) {
            // Back opens and closes the panel; the game is left only through the panel's Stop.
            if (!down && !e.isCanceled()) {
                if (!live) backToFrontend();
                else if (userPaused) unpause();
                else panel.toggle();
            }
            return true;
        }
        // Keys from keyboards and other non-pad sources keep their normal handling.
        if (!fromPad(e)) return super.dispatchKeyEvent(e);
        if (panel.isOpen()) {
            // While the panel is open it sees pad keys first; keys it doesn't take get the default
            // handling, not the game.
            if (panel.padKey(e)) return true;
            return super.dispatchKeyEvent(e);
        }
        if (userPaused) {
            // While paused every pad key is consumed, and any release resumes the game.
            if (!down) unpause();
            return true;
        }
        if (!live) return super.dispatchKeyEvent(e);
        // Only first presses and releases reach the hold and combo check; Minus and Plus still go
        // on to the game as Select and Start.
        if (e.getRepeatCount() == 0) padOpen(code, down);
        final int id = retroId(code);
        if (id < 0) return super.dispatchKeyEvent(e);
        // Auto-repeats of mapped keys are consumed without being sent again, so the host sees one
        // press and one release.
        if (e.getRepeatCount() > 0) return true;
        final int port = port(e.getDeviceId());
        // Encoded as port × 100 + id, so port 1 pressing A (id 8) stores 108; releaseKeys splits
        // 108 back into port 1, id 8.
        if (down) held.add(port * 100 + id);
        else held.remove(port * 100 + id);
        Native.key(port, id, down);
        return true;
    }

    /** Opens the panel from the pad as Prefs.panelPad says: hold Minus, or Minus and Plus. */
    private void padOpen(int code, boolean down) {
        if (code == KeyEvent.KEYCODE_BUTTON_SELECT) minusDown = down;
        else if (code == KeyEvent.KEYCODE_BUTTON_START) plusDown = down;
        else return;
        final int how = Prefs.panelPad(this);
        // Mode 1: pressing Minus schedules the hold check and releasing it cancels the check, so
        // only a hold of HOLD_MINUS_MS opens the panel.
        if (how == 1 && code == KeyEvent.KEYCODE_BUTTON_SELECT) {
            ui.removeCallbacks(holdMinus);
            if (down) ui.postDelayed(holdMinus, HOLD_MINUS_MS);
        } else if (how == 2 && down && minusDown && plusDown) {
            panel.padToggle();
        }
    }

    private static boolean fromPad(KeyEvent e) {
        final int s = e.getSource();
        // A key counts as a pad key if its source has all the gamepad, joystick or d-pad bits, or
        // if its code is a gamepad button.
        return (s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                || (s & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD
                || KeyEvent.isGamepadButton(e.getKeyCode());
    }

    /**
     * The RetroPad id a key presses: the user's mapping first (PadMapUi), then the standard one,
     * by position (the bottom button is B, the right one A), or -1 for a key the game does not
     * take.
     */
    private int retroId(int code) {
        // The user's mapping is checked by id from 0 up, so a code mapped to two ids gives the
        // lower id, and a mapped code overrides the standard table.
        for (int id = 0; id < padMap.length; id++) if (padMap[id] == code) return id;
        switch (code) {
            // Android's A is the bottom face button and maps to RetroPad B; likewise B to A, X to
            // Y and Y to X.
            case KeyEvent.KEYCODE_BUTTON_A: return RETRO_B;
            case KeyEvent.KEYCODE_BUTTON_B: return RETRO_A;
            case KeyEvent.KEYCODE_BUTTON_X: return RETRO_Y;
            case KeyEvent.KEYCODE_BUTTON_Y: return RETRO_X;
            case KeyEvent.KEYCODE_BUTTON_SELECT: return RETRO_SELECT;
            case KeyEvent.KEYCODE_BUTTON_START: return RETRO_START;
            case KeyEvent.KEYCODE_DPAD_UP: return RETRO_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return RETRO_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT: return RETRO_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return RETRO_RIGHT;
            case KeyEvent.KEYCODE_BUTTON_L1: return RETRO_L;
            case KeyEvent.KEYCODE_BUTTON_R1: return RETRO_R;
            case KeyEvent.KEYCODE_BUTTON_L2: return RETRO_L2;
            case KeyEvent.KEYCODE_BUTTON_R2: return RETRO_R2;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return RETRO_L3;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return RETRO_R3;
            default: return -1;
        }
    }

    /** The host's port of a device: its player slot, or 0 when the host has none for it. */
    private int port(int deviceId) {
        final int p = live ? Native.devicePlayer(deviceId) : -1;
        // Both not live and a host answer of -1 become port 0, so unknown devices play as the
        // first port.
        return Math.max(0, p);
    }

    private void releaseKeys() {
        // Each held key is released at its stored port; the set is emptied even when not live.
        if (live) for (int k : held) Native.key(k / 100, k % 100, false);
        held.clear();
    }

    /** Which pad keys confirm and go back in the panel, from the button labels setting. */
    private int[] panelButtons(InputDevice d) {
        final int labels = Prefs.xboxButtons(this);
        // Setting 1 forces the Xbox order, setting 2 uses it when the device name contains xbox,
        // x-box or microsoft in any case, and any other value keeps the other order.
        final boolean xbox = labels == 1 || (labels == 2 && d != null
                && d.getName().toLowerCase(Locale.ROOT).matches(".*(xbox|x-box|microsoft).*"));
        // The first key confirms and the second goes back: A then B for the Xbox order, B then A
        // otherwise.
        return xbox ? new int[]{KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B}
                : new int[]{KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_A};
    }

    // ── axes and touch ──────────────────────────────────────────────────

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent e) {
        final int s = e.getSource();
        // Only joystick move events are handled here; every other generic motion keeps the default
        // handling.
        if ((s & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK
                || e.getActionMasked() != MotionEvent.ACTION_MOVE) {
            return super.dispatchGenericMotionEvent(e);
        }
        if (panel.isOpen()) return panel.padMotion(e);
        // Axis moves are consumed but dropped while not live or paused.
        if (!live || userPaused) return true;
        final float[] values = new float[AXES.length];
        // Values follow the AXES order, and the host gets the axis ids next to them.
        for (int i = 0; i < AXES.length; i++) values[i] = e.getAxisValue(AXES[i]);
        Native.axes(port(e.getDeviceId()), AXES, values);
        return true;
    }

    /**
     * Start x of a touch that began at the right edge, or -1 when the current touch did not.
     */
    private float edgeX = -1;

    /**
     * Touches on the game go to the host, pointer by pointer. A swipe in from the right edge
     * opens the panel instead.
     */
    private boolean touch(MotionEvent e) {
        final float d = getResources().getDisplayMetrics().density;
        final int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A first touch within 24 dp of the right edge records its x; any other touch clears
            // it.
            edgeX = e.getX() > touchLayer.getWidth() - 24 * d ? e.getX() : -1;
        }
        // The edge is recorded above even when not live or paused, but nothing is sent or opened
        // below.
        if (!live || userPaused) return true;
        // Moving left by more than 48 dp from the edge start opens the panel; the game gets a
        // cancel for the first pointer so it drops the touch.
        if (action == MotionEvent.ACTION_MOVE && edgeX >= 0 && edgeX - e.getX() > 48 * d) {
            edgeX = -1;
            Native.touch(e.getPointerId(0), MotionEvent.ACTION_CANCEL, e.getX(), e.getY());
            panel.open();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // A move event carries every pointer, so each pointer's position is sent.
            for (int i = 0; i < e.getPointerCount(); i++) {
                Native.touch(e.getPointerId(i), action, e.getX(i), e.getY(i));
            }
        } else {
            // Down, up, pointer down, pointer up and cancel concern only the pointer at the action
            // index.
            final int i = e.getActionIndex();
            Native.touch(e.getPointerId(i), action, e.getX(i), e.getY(i));
        }
        return true;
    }

    // ── devices ─────────────────────────────────────────────────────────

    /** Tells the host about the pads connected at start, player 1 first. */
    private void pads() {
        final List<PadOrder.Pad> pads = gamepads();
        for (int i = 0; i < pads.size(); i++) {
            // Pads go in player order, and only the first is flagged as player 1.
            Native.deviceAdded(pads.get(i).id, pads.get(i).guid, i == 0);
        }
        if (!pads.isEmpty()) {
            Native.deviceFirst(pads.get(0).id, pads.get(0).guid);
            // The panel's confirm and back keys follow player 1's device from the start.
            panel.padButtons(panelButtons(InputDevice.getDevice(pads.get(0).id)));
        }
    }

    private final InputManager.InputDeviceListener devices = new InputManager.InputDeviceListener() {
        @Override
        public void onInputDeviceAdded(int id) {
            final InputDevice d = InputDevice.getDevice(id);
            // Devices that are not pads, such as keyboards, are ignored.
            if (!live || !PadOrder.isPad(d)) return;
            final PadOrder.Pad one = playerOne();
            // Flagged as first only when the new pad is the one the player order now puts first.
            Native.deviceAdded(id, PadOrder.guid(d), one != null && one.id == id);
            if (one != null) {
                Native.deviceFirst(one.id, one.guid);
                // The panel's buttons are recomputed in case player 1 changed to a device with
                // other labels.
                panel.padButtons(panelButtons(InputDevice.getDevice(one.id)));
            }
            controlsChanged();
        }

        @Override
        public void onInputDeviceRemoved(int id) {
            if (!live) return;
            Native.deviceRemoved(id);
            final PadOrder.Pad one = playerOne();
            // When the removed pad was player 1, the next pad in order becomes first; with no pads
            // left nothing is sent.
            if (one != null) Native.deviceFirst(one.id, one.guid);
            controlsChanged();
        }

        @Override
        public void onInputDeviceChanged(int id) {}
    };

    // ── motion ──────────────────────────────────────────────────────────

    private final float[] accel = new float[3];
    private boolean motion;

    private final SensorEventListener sensors = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent ev) {
            if (ev.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Accelerometer readings are only stored; nothing is sent for them on their own.
                System.arraycopy(ev.values, 0, accel, 0, 3);
            } else if (live && !userPaused) {
                // Each gyroscope reading is sent together with the latest stored acceleration,
                // which stays all zero until the first accelerometer event; only player 0 gets
                // motion.
                Native.padMotion(0, accel[0], accel[1], accel[2],
                        ev.values[0], ev.values[1], ev.values[2]);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor s, int a) {}
    };

    private void motionOn() {
        final SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Skipped when already on, so the listener is never registered twice.
        if (sm == null || motion) return;
        final Sensor a = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        final Sensor g = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // Both sensors are needed; with either missing, no motion is registered and motion stays
        // false.
        if (a == null || g == null) return;
        sm.registerListener(sensors, a, SensorManager.SENSOR_DELAY_GAME);
        sm.registerListener(sensors, g, SensorManager.SENSOR_DELAY_GAME);
        motion = true;
    }

    private void motionOff() {
        if (!motion) return;
        final SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // One call removes the listener from both sensors.
        if (sm != null) sm.unregisterListener(sensors);
        motion = false;
    }

    private int rotationDegrees() {
        final android.view.Display d = getSystemService(android.hardware.display.DisplayManager.class)
                .getDisplay(android.view.Display.DEFAULT_DISPLAY);
        // A missing display counts as no rotation, 0 degrees.
        switch (d != null ? d.getRotation() : Surface.ROTATION_0) {
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
            default: return 0;
        }
    }

    // ── audio ───────────────────────────────────────────────────────────

    private final AudioFocusRequest focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            .setOnAudioFocusChangeListener(change -> {
                // Negative focus changes are the losses (permanent, transient, or may-duck) and
                // interrupt the audio; gains resume it.
                if (live) Native.audioInterrupt(change < 0);
            })
            .build();

    private final AudioDeviceCallback audioDevices = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
            // Devices coming or going, such as headphones, tell the host to re-route its output.
            if (live) Native.audioRouteChanged();
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
            if (live) Native.audioRouteChanged();
        }
    };

    // ── rumble ──────────────────────────────────────────────────────────

    /** Handed to the host, which calls {@link #rumble(int, int, int, int)} when the game rumbles. */
    final class Rumble {
        /** Player {@code player} rumbles at strong/weak (0-255) for {@code ms}; 0 ms stops it. */
        public void rumble(int player, int strong, int weak, int ms) {
            // Posted to the main thread, where vibrate runs; the stronger of the two motors
            // becomes the amplitude.
            ui.post(() -> vibrate(player, Math.max(strong, weak), ms));
        }
    }

    private void vibrate(int player, int amp, int ms) {
        // The rumble setting is checked on each request, so switching it off stops new vibration
        // at once.
        if (!live || !Prefs.rumble(this, titleId)) return;
        final List<PadOrder.Pad> pads = gamepads();
        Vibrator v = null;
        // Player n uses the nth connected pad in player order; with no such pad, player 0 falls
        // back to the device's own vibrator.
        if (player >= 0 && player < pads.size()) {
            final InputDevice d = InputDevice.getDevice(pads.get(player).id);
            if (d != null) v = d.getVibratorManager().getDefaultVibrator();
        } else if (player == 0) {
            v = getSystemService(Vibrator.class);
        }
        if (v == null || !v.hasVibrator()) return;
        // A duration or amplitude of 0 or less cancels; any other amplitude is clamped to 1
        // through 255, so 300 plays as 255.
        if (ms <= 0 || amp <= 0) v.cancel();
        else v.vibrate(VibrationEffect.createOneShot(ms, Math.max(1, Math.min(255, amp))));
    }

    // ── overlay ─────────────────────────────────────────────────────────

    private final float[] fps = new float[4];

    /** Redraws the overlay line twice a second while it shows. */
    private final Runnable overlayTick = new Runnable() {
        @Override
        public void run() {
            // Removes any pending copy first, so a direct call and the scheduled one never run as
            // two chains.
            ui.removeCallbacks(this);
            // The chain stops for good once the game isn't live or the screen is finishing;
            // controlsChanged starts it again.
            if (!live || isFinishing()) return;
            final String text = overlayText();
            overlay.setText(text);
            overlay.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
            // Reposted every 500 ms while running, even when the text is empty, so switching items
            // on shows within half a second.
            ui.postDelayed(this, 500);
        }
    };

    /** The overlay's items that are switched on, and the shader label, one line. */
    private String overlayText() {
        // The clean picture empties the line, which hides the overlay.
        if (Prefs.clean(this)) return "";
        final StringBuilder b = new StringBuilder();
        if (Prefs.overlay(this)) {
            // The host fills fps, frame time, CPU and GPU into the array; those four items are
            // shown only when it reports success.
            final boolean host = Native.fps(fps);
            if (host && Prefs.overlayItem(this, "fps")) add(b, Tx.s(R.string.game_overlay_fps, Math.round(fps[0])));
            if (host && Prefs.overlayItem(this, "frame_time")) add(b, Tx.s(R.string.game_overlay_ms, String.format(Locale.ROOT, "%.1f", fps[1])));
            if (host && Prefs.overlayItem(this, "cpu")) add(b, Tx.s(R.string.game_overlay_cpu, Math.round(fps[2])));
            if (host && Prefs.overlayItem(this, "gpu")) add(b, Tx.s(R.string.game_overlay_gpu, Math.round(fps[3])));
            if (Prefs.overlayItem(this, "ram")) {
                final android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
                final android.app.ActivityManager am = getSystemService(android.app.ActivityManager.class);
                if (am != null) {
                    am.getMemoryInfo(mi);
                    // Used memory in bytes shifted right by 20 gives MiB: 3221225472 bytes shows
                    // as 3072.
                    add(b, Tx.s(R.string.game_overlay_ram, (mi.totalMem - mi.availMem) >> 20));
                }
            }
            // With a null receiver this only returns the last sticky battery broadcast; nothing
            // stays registered.
            final Intent bat = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (bat != null && Prefs.overlayItem(this, "battery")) {
                final int level = bat.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                final int scale = bat.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Converted to percent of the scale: level 45 on a scale of 50 shows 90.
                if (level >= 0 && scale > 0) add(b, Tx.s(R.string.game_overlay_battery, level * 100 / scale));
            }
            if (bat != null && Prefs.overlayItem(this, "temperature")) {
                final int t = bat.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
                // The value is in tenths of a degree Celsius, so 352 shows as 35.2.
                if (t != Integer.MIN_VALUE) add(b, Tx.s(R.string.game_overlay_temperature, String.format(Locale.ROOT, "%.1f", t / 10f)));
            }
        }
        final int label = Prefs.layerLabel(this);
        // Label setting 0 shows the whole shader line, 1 a gear sign only, and 2 or more nothing;
        // this is checked even when the stats overlay is off.
        if (label < 2 && layerShown()) {
            add(b, label == 0 ? Tx.s(R.string.game_overlay_shaders, layerLine()) : "\u2699");
        }
        return b.toString();
    }

    private static void add(StringBuilder b, String item) {
        // Items after the first are joined with a spaced middle dot, so the result stays one line.
        if (b.length() > 0) b.append("  ·  ");
        b.append(item);
    }
}
