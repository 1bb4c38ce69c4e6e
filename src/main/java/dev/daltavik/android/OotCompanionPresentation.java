package dev.daltavik.android;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

/** The companion HUD shown full screen on a second display. */
final class OotCompanionPresentation extends Presentation {

    private final View view;

    OotCompanionPresentation(Context outer, Display display, View view) {
        super(outer, display);
        this.view = view;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(view);
        // The second screen stays lit while the game runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
