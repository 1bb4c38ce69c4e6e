package dev.daltavik.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;

/**
 * What the device's GPU says of itself through OpenGL ES (vendor, renderer, version), read once
 * in an off-screen context at the app's start and kept, so the readiness check, the self-test and
 * the game settings can name the GPU without a context of their own.
 */
final class GpuGl {

    private GpuGl() {}

    private static final String FILE = "gpu";

    /** Whether this process has probed already. */
    private static boolean probed;

    /**
     * Reads the GPU's strings on a worker thread and keeps them. {@code changed} runs on the main
     * thread when they differ from the ones kept before (a first probe, or a new GPU driver).
     * Runs once a process.
     */
    static void probe(MainActivity a, Runnable changed) {
        synchronized (GpuGl.class) {
            if (probed) return;
            probed = true;
        }
        final Context app = a.getApplicationContext();
        new Thread(() -> {
            String[] found = read();
            if (found == null) return;
            SharedPreferences p = Prefs.open(app, FILE);
            String was = p.getString("vendor", "") + "\n" + p.getString("renderer", "") + "\n"
                    + p.getString("version", "");
            p.edit().putString("vendor", found[0]).putString("renderer", found[1])
                    .putString("version", found[2]).apply();
            if (!was.equals(found[0] + "\n" + found[1] + "\n" + found[2]) && changed != null) {
                a.runOnUiThread(changed);
            }
        }, "nx-gpu-probe").start();
    }

    /** The renderer ("Adreno (TM) 740"), or empty before a probe. */
    static String renderer(Context c) {
        return Prefs.open(c, FILE).getString("renderer", "");
    }

    /** Vendor, renderer and GL version in one line, or empty before a probe. */
    static String line(Context c) {
        SharedPreferences p = Prefs.open(c, FILE);
        if (p.getString("renderer", "").isEmpty()) return "";
        return p.getString("vendor", "") + " \u00b7 " + p.getString("renderer", "")
                + " \u00b7 " + p.getString("version", "");
    }

    /** {vendor, renderer, version} from a 1x1 pbuffer context; null when none can be made. */
    private static String[] read() {
        // Null until made: even the EGL class may be missing where there is no GPU.
        EGLDisplay display = null;
        EGLContext context = null;
        EGLSurface surface = null;
        try {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            if (display == null || display == EGL14.EGL_NO_DISPLAY
                    || !EGL14.eglInitialize(display, version, 0, version, 1)) {
                return null;
            }
            int[] attribs = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) || count[0] < 1) {
                return null;
            }
            context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            if (context == null || context == EGL14.EGL_NO_CONTEXT
                    || surface == null || surface == EGL14.EGL_NO_SURFACE
                    || !EGL14.eglMakeCurrent(display, surface, surface, context)) {
                return null;
            }
            String vendor = GLES20.glGetString(GLES20.GL_VENDOR);
            String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
            String glVersion = GLES20.glGetString(GLES20.GL_VERSION);
            if (renderer == null) return null;
            return new String[]{vendor == null ? "" : vendor, renderer,
                    glVersion == null ? "" : glVersion};
        } catch (Throwable t) {
            // A device (or host) without EGL has nothing to say; the GPU stays unnamed.
            Log.w("daltavik", "GPU probe: " + t);
            return null;
        } finally {
            try {
                if (display != null && display != EGL14.EGL_NO_DISPLAY) {
                    EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                            EGL14.EGL_NO_CONTEXT);
                    if (surface != null && surface != EGL14.EGL_NO_SURFACE) {
                        EGL14.eglDestroySurface(display, surface);
                    }
                    if (context != null && context != EGL14.EGL_NO_CONTEXT) {
                        EGL14.eglDestroyContext(display, context);
                    }
                    EGL14.eglTerminate(display);
                }
            } catch (Throwable ignored) {
                // Nothing more to free.
            }
        }
    }
}
