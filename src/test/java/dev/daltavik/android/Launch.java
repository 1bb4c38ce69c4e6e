package dev.daltavik.android;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric plays the host's part. {@code mvn -q test -Dtest=Launch} starts
 * MainActivity (or -Dlaunch.activity=NAME, with -Dlaunch.extras=key=value,... as string extras,
 * true/false as booleans, and -Dlaunch.qualifiers=... for the screen), draws its window to
 * target/launch.png and prints the texts on screen, one a line.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        host();
        String qualifiers = System.getProperty("launch.qualifiers", "");
        if (!qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers(qualifiers);
        String name = System.getProperty("launch.activity", "MainActivity");
        Class<? extends Activity> type = Class.forName(
                name.contains(".") ? name : "dev.daltavik.android." + name).asSubclass(Activity.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        for (String pair : System.getProperty("launch.extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String key = pair.substring(0, eq), value = pair.substring(eq + 1);
            if (value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
            else intent.putExtra(key, value);
        }
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", "launch.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print(root);
    }

    /** The host's part, which the tests share: what a device has that Robolectric lacks. */
    static void host() {
        // A device has shared storage; Robolectric starts with none.
        ShadowEnvironment.addExternalDir(new File("target", "storage").getAbsolutePath());
        // All-files access is a special permission that a device does not grant by itself.
        Context app = RuntimeEnvironment.getApplication();
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        // Animations off, as a device's developer option sets them: Robolectric runs frame
        // callbacks without moving its clock, so the drifting background would never idle.
        ValueAnimator.setDurationScale(0f);
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.length() > 0) System.out.println(text);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        }
    }
}
