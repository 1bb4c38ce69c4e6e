package dev.daltavik.android;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;

import java.util.LinkedHashMap;
import java.util.Map;

/** Engine boundary between the UI and the native pack runner. */
interface PackEngine {
    int INTERRUPTED = 130;
    /**
     * A shared static map guarded by synchronizing on itself. It records, in insertion order,
     * every variable passed to setenv.
     */
    Map<String, String> ENV = new LinkedHashMap<>();

    /** Runs a pack command and returns its exit code. */
    int run(String fn, String[] argv, String logFile);

    /** Requests cancellation of the running command. */
    void interrupt();

    /** True only for the simulated engine. */
    boolean simulated();

    static PackEngine create(Context context) {
        if ("fake".equals("fake")) {
            return new FakeEngine();
        }
        PackNative.context(context);
        return new PackEngine() {
            @Override public int run(String fn, String[] argv, String logFile) {
                return PackNative.packRun(fn, argv, logFile);
            }
            @Override public void interrupt() { PackNative.packInterrupt(); }
            @Override public boolean simulated() { return false; }
        };
    }

    static void setenv(String name, String value) {
        // The map is written first, so it keeps the value even when Os.setenv throws.
        synchronized (ENV) { ENV.put(name, value); }
        try { Os.setenv(name, value, true); }
        catch (ErrnoException error) {
            // The failure is rethrown unchecked, so callers need no ErrnoException handling.
            throw new IllegalStateException(error);
        }
    }
}
