/*
 * Declares the native entry points of a per-bundle host and loads that host's libraries into the
 * process. load() picks the bundle, and it must succeed before any native method is called, or the
 * JVM raises UnsatisfiedLinkError. The static field loaded records the one bundle the process is
 * bound to. It is read and written only inside the synchronized load(), so concurrent callers
 * cannot both pass the checks and load two different bundles. The remaining members are thin
 * declarations resolved in the loaded libraries, plus one array-unpacking helper.
 */
package dev.daltavik.android;

import android.view.Surface;

import java.nio.ByteBuffer;

/** JNI entry points of the loaded host. */
final class Native {

    /**
     * Private constructor: the class only exposes static members and is never instantiated.
     */
    private Native() {}

    // ── Host selection ──────────────────────────────────────────────────
    /** Bundle whose host is loaded into this process, or null. */
    private static String loaded;

    /** Load a host by bundle name: libnxhost_<b>.so then
     *  libnxlaunch_<b>.so. Does nothing when that bundle is already
     *  loaded; a different bundle in the same process is refused. A link
     *  failure is reported as IllegalStateException naming the bundle. */
    static synchronized void load(String bundle) {
        // Repeat calls with the same name return here without reloading. A null bundle throws
        // NullPointerException at this call rather than reaching the checks below.
        if (bundle.equals(loaded)) return;
        if (loaded != null) {
            // Once a bundle is recorded, every other name is refused for the life of the process.
            throw new IllegalStateException("this process runs the host of "
                    + loaded + ", not " + bundle);
        }
        // A non-null result from Profile.missing refuses the load, and that text becomes the
        // exception message, before any library is touched.
        String why = Profile.missing(bundle, null);
        if (why != null) throw new IllegalStateException(why);
        // The host library is loaded before the launch library, and either link failure is turned
        // into the same IllegalStateException type the checks above throw. Callers therefore
        // handle one exception for every refusal.
        try {
            System.loadLibrary("nxhost_" + bundle);
            System.loadLibrary("nxlaunch_" + bundle);
        } catch (UnsatisfiedLinkError e) {
            throw new IllegalStateException("The host of " + bundle
                    + " cannot be loaded: " + e.getMessage());
        }
        // Recorded only after both libraries load, so a check or link failure leaves loaded null
        // and a later call runs the whole sequence again.
        loaded = bundle;
    }

    /** Passes a four-element graphics state array to graphicsStateSet(). */
    static boolean graphicsSet(int[] state) {
        // Expects at least four elements. A shorter array throws ArrayIndexOutOfBoundsException,
        // and elements past index 3 are ignored, so {1,2,3,4,5} sends 1,2,3,4.
        return graphicsStateSet(state[0], state[1], state[2], state[3]);
    }

    static native int bifrostMode();

    static native void drsSet(int kind, int n);

    static native int start(String[] args, String[] env,
                            String contentPath, String systemDir);

    static native void setSurface(Surface surface);

    static native void lifecycle(int event);

    static native boolean hasInput();
    static native int     devicePlayer(int deviceId);
    static native int     deviceFirst(int deviceId, String sdlGuid);
    static native int     deviceAdded(int deviceId, String sdlGuid, boolean ownCandidate);

    static native void touchControlsEnable(boolean on);
    static native int  touchControlsSet(float[] xyr);
    static native void touchControlsState(long[] mutedOut, float[] fromBottomOut);
    static native void deviceRemoved(int deviceId);
    static native void rumbleRoute(int player, boolean on);
    static native boolean setRumbleListener(Object listener);
    static native boolean key(int port, int retroId, boolean down);
    static native int     cheatSet(String code, boolean enable);
    static native boolean axes(int port, int[] handles, float[] values);

    static native void picturePlace(float x, float y);

    static native void touch(int pointerId, int action, float x, float y);
    static native void touchLayout(float on, float ay, float sx, float sy, float tx, float ty);

    static native int     overlayState();
    static native boolean overlaySet(int slot, ByteBuffer pixels, int width, int height, int stride);
    static native void note(String text);
    static native boolean motionStart();
    static native void motionStop();
    static native void motionSens(float sens);
    static native void motionRotation(int degrees);
    static native boolean padMotion(int slot, float accelX, float accelY, float accelZ,
                                    float gyroX, float gyroY, float gyroZ);
    static native String  skipStatus();
    static native void    fpsLimitSet(int fps);
    static native String  fpsCapStatus();
    static native void    fpsCapSet(int cap);
    static native void    hold60Set(boolean on);
    static native void    frameGenSet(boolean captured, int solid, int realized, int hud);
    static native String  frameGenStatus();
    static native int     ndsrStatus();
    static native byte[]  ctrlState();
    static native void    ctrlButton(int idx);
    static native void    decoupleSet(boolean on);
    static native boolean graphicsModeSet(int mode, int value);
    static native boolean graphicsStateSet(int a, int b, int c, int d);
    static native int     paused();
    static native String  companionDetail(int[] ints, float[] flts);
    static native void    companionSetPage(int page);
    static native boolean companionPlaySong(int song, boolean bank2);
    static native boolean companionTapNote(int note, boolean bank2);
    static native void    companionAbortSeq();
    static native int     companionPin(int cmd, int slot, String query);
    static native boolean companionState(long[] ints);
    static native void    audioRouteChanged();
    static native void    audioInterrupt(boolean interrupted);
    static native boolean fps(float[] outTextFps);
    static native int     pinThreads();
    static native boolean renderSet(int idx, int fps, int h);
    static native int     selftest(Surface surface, int seconds);
    static native void    selftestEnv(String[] env);
    static native String  readiness(String[] wantedRes);

    static native boolean hasSelftest();

    static native int openLog(String path);
}
