package dev.daltavik.android;

import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

/**
 * The application: keeps itself in {@link #app} for static helpers ({@link Tx}) and gives every
 * activity the theme chosen in Settings (arr_theme: System, Light, Dark).
 */
public class NxApp extends Application {

    /** The running application; set in onCreate, before any activity starts. */
    static NxApp app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        nightMode(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityPreCreated(Activity a, Bundle state) {
                // Before the activity's onCreate, so its views are built in the chosen theme.
                // GameActivity keeps the fullscreen theme it has in the manifest.
                if (!(a instanceof GameActivity)) a.setTheme(themeRes(a));
            }
            @Override public void onActivityCreated(Activity a, Bundle state) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle state) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    /** Whether the activity is drawn dark: the stored choice, or the system's for System. */
    static boolean dark(Activity a) {
        int theme = Prefs.theme(a);
        if (theme != 0) return theme == 2;
        int night = a.getApplicationContext().getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * The chosen theme as an override of an activity's configuration, so that its night colours
     * (values-night) follow the choice on every Android version; System overrides nothing.
     */
    static Configuration night(Context c) {
        Configuration o = new Configuration();
        int theme = Prefs.theme(c);
        o.uiMode = theme == 1 ? Configuration.UI_MODE_NIGHT_NO : theme == 2 ? Configuration.UI_MODE_NIGHT_YES : 0;
        return o;
    }

    private static int themeRes(Activity a) {
        return dark(a) ? android.R.style.Theme_Material_NoActionBar
                : android.R.style.Theme_Material_Light_NoActionBar;
    }

    /** Tells the system the app's night mode (Android 12 and later), so its dialogs follow. */
    private static void nightMode(Application c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        UiModeManager ui = c.getSystemService(UiModeManager.class);
        if (ui == null) return;
        int theme = Prefs.theme(c);
        ui.setApplicationNightMode(theme == 1 ? UiModeManager.MODE_NIGHT_NO
                : theme == 2 ? UiModeManager.MODE_NIGHT_YES : UiModeManager.MODE_NIGHT_AUTO);
    }

    /**
     * Applies the stored theme (Prefs.theme) to the running app: sets its night mode and
     * recreates the activity, whose views are then built in the new theme.
     */
    static void applyTheme(MainActivity a) {
        nightMode(app);
        a.recreate();
    }
}
