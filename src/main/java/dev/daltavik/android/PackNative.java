package dev.daltavik.android;

import android.content.Context;

/**
 * The native pack runner's entry points, for the branch of {@link PackEngine#create} that does
 * not use the simulated engine. Nothing here is called while that branch is not taken.
 */
final class PackNative {

    private PackNative() {}

    /** Hands the runner the application context before the first command. */
    static native void context(Context context);

    /** Runs one pack command to its end and returns its exit code. */
    static native int packRun(String fn, String[] argv, String logFile);

    /** Asks the running command to stop; it then returns {@link PackEngine#INTERRUPTED}. */
    static native void packInterrupt();
}
