package dev.daltavik.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings › Graphics self-test: the host draws its test scene on a surface for a few seconds,
 * with no game, and the result is said plainly. {@code Native.selftest} returns the frames it
 * drew: more than 0 passed, 0 drew nothing, a negative number is the host's error (-1 no usable
 * GPU, -2 the surface could not be used). The test starts when the surface is ready, and again on
 * "Run the test"; without a surface on screen it draws off screen.
 */
public class SelftestActivity extends Activity implements SurfaceHolder.Callback {

    /** How long the test draws. */
    static final int SECONDS = 5;

    private SurfaceView view;
    private TextView status;
    private View run;
    /** A test is running. */
    private boolean running;
    /** The surface on screen is ready. */
    private boolean ready;
    /** A test has run in this screen, so a new surface does not start another by itself. */
    private boolean ran;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        applyOverrideConfiguration(NxApp.night(base));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 20);
        page.setPadding(pad, pad, pad, pad);
        page.setBackgroundColor(Ui.col(this, R.color.bn_bg));
        page.addView(Ui.heading(this, Tx.s(R.string.settings_graphics_self_test)));
        Ui.add(page, Ui.small(this, Tx.s(R.string.settings_the_host_draws_a_test_scene, SECONDS)), 4);
        view = new SurfaceView(this);
        view.getHolder().addCallback(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        lp.topMargin = lp.bottomMargin = pad / 2;
        page.addView(view, lp);
        status = Ui.body(this, Tx.s(R.string.settings_waiting_for_the_screen));
        page.addView(status);
        run = Ui.add(page, Ui.button(this, Tx.s(R.string.settings_run_the_test), Ui.Kind.PRIMARY,
                v -> start()), 12, Ui.wrap());
        setContentView(page);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        ready = true;
        if (!ran) start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        ready = false;
    }

    /** The environment the test runs with: what the app knows of the device. */
    private String[] env() {
        List<String> env = new ArrayList<>();
        env.add("NX_SELFTEST_SECONDS=" + SECONDS);
        String gpu = GpuGl.renderer(this);
        if (!gpu.isEmpty()) env.add("NX_GPU_RENDERER=" + gpu);
        env.add("NX_LOW_RAM=" + (Prefs.lowRam(this) ? 1 : 0));
        return env.toArray(new String[0]);
    }

    /** Runs the test on a worker thread and shows its result. */
    private void start() {
        if (running) return;
        running = true;
        ran = true;
        run.setEnabled(false);
        status.setText(Tx.s(R.string.settings_the_test_is_running));
        final Surface onScreen = ready ? view.getHolder().getSurface() : null;
        final String[] env = env();
        new Thread(() -> {
            String text;
            boolean passed = false;
            Surface offScreen = null;
            SurfaceTexture texture = null;
            try {
                String why = ReadinessActivity.loadHost();
                if (why != null) {
                    text = Tx.s(R.string.settings_the_host_could_not_be_loaded, why);
                } else if (!Native.hasSelftest()) {
                    text = Tx.s(R.string.settings_this_host_has_no_self_test);
                } else {
                    Surface surface = onScreen;
                    if (surface == null || !surface.isValid()) {
                        try {
                            texture = new SurfaceTexture(false);
                            texture.setDefaultBufferSize(640, 360);
                            surface = offScreen = new Surface(texture);
                        } catch (RuntimeException e) {
                            // No off-screen surface either: the host says what it makes of none.
                            surface = null;
                        }
                    }
                    Native.selftestEnv(env);
                    int frames = Native.selftest(surface, SECONDS);
                    passed = frames > 0;
                    text = result(frames);
                }
            } catch (Throwable t) {
                text = Tx.s(R.string.settings_the_test_stopped, String.valueOf(t.getMessage()));
            } finally {
                if (offScreen != null) offScreen.release();
                if (texture != null) texture.release();
            }
            final String shown = text;
            final boolean ok = passed;
            runOnUiThread(() -> {
                running = false;
                if (isDestroyed()) return;
                status.setText(shown);
                status.setTextColor(Ui.col(this, ok ? R.color.bn_leaf : R.color.bn_danger));
                run.setEnabled(true);
            });
        }, "nx-selftest").start();
    }

    /** The test's result said plainly. */
    static String result(int frames) {
        if (frames > 0) {
            return Tx.s(R.string.settings_passed_frames, frames, SECONDS,
                    String.format(java.util.Locale.ROOT, "%.1f", frames / (float) SECONDS));
        }
        if (frames == 0) return Tx.s(R.string.settings_failed_nothing_was_drawn);
        if (frames == -1) return Tx.s(R.string.settings_failed_no_usable_gpu);
        if (frames == -2) return Tx.s(R.string.settings_failed_the_surface_could_not_be_used);
        return Tx.s(R.string.settings_failed_host_error, frames);
    }
}
