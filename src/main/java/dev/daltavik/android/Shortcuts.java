package dev.daltavik.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.widget.Toast;

import java.util.UUID;

/**
 * Home-screen shortcuts for one game. The shortcut's intent opens MainActivity with the game's
 * folder as {@code frontend_game}, the frontend hand-off that plays a listed game on the spot,
 * and this install's shortcut key, which lets that one command past the ADB-control gate: only
 * a shortcut the app made itself carries the key.
 */
final class Shortcuts {

    private Shortcuts() {}

    /** Whether the launcher takes pinned shortcuts. */
    static boolean supported(MainActivity a) {
        ShortcutManager sm = a.getSystemService(ShortcutManager.class);
        return sm != null && sm.isRequestPinShortcutSupported();
    }

    /** The extra that carries the shortcut key. */
    private static final String KEY = "shortcut_key";

    /** This install's shortcut key: made once, at random, and kept in the "shortcuts" preferences. */
    private static synchronized String key(Context c) {
        SharedPreferences p = Prefs.open(c, "shortcuts");
        String k = p.getString("key", null);
        if (k == null) {
            k = UUID.randomUUID().toString();
            p.edit().putString("key", k).commit();
        }
        return k;
    }

    /** The intent a shortcut of this game starts. */
    private static Intent intent(MainActivity a, Game g) {
        return new Intent(Intent.ACTION_MAIN).setClass(a, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("frontend_game", g.gameDir)
                .putExtra(KEY, key(a));
    }

    /**
     * Whether an intent is one of this app's own game shortcuts: it plays a game and nothing
     * else, and carries this install's key. Such an intent passes the ADB-control gate.
     */
    static boolean trusted(MainActivity a, Intent intent) {
        if (intent == null || intent.getStringExtra("frontend_game") == null) return false;
        for (String e : AdbControl.asked(intent::hasExtra))
            if (!e.equals("frontend_game")) return false;
        return key(a).equals(intent.getStringExtra(KEY));
    }

    /** Asks the launcher to pin a shortcut that starts this game, with its cover as the icon. */
    static void pin(MainActivity a, Game g) {
        ShortcutManager sm = a.getSystemService(ShortcutManager.class);
        if (sm == null || !sm.isRequestPinShortcutSupported()) {
            Toast.makeText(a, Tx.s(R.string.err_this_home_screen_does_not_take), Toast.LENGTH_LONG).show();
            return;
        }
        Bitmap cover = Covers.bitmap(a, g);
        Icon icon = cover != null ? Icon.createWithBitmap(cover)
                : Icon.createWithResource(a, R.drawable.ic_banana);
        ShortcutInfo info = new ShortcutInfo.Builder(a, "game-" + g.orderId().hashCode())
                .setShortLabel(g.name)
                .setLongLabel(g.name)
                .setIcon(icon)
                .setIntent(intent(a, g))
                .build();
        if (!sm.requestPinShortcut(info, null))
            Toast.makeText(a, Tx.s(R.string.err_this_home_screen_does_not_take), Toast.LENGTH_LONG).show();
    }
}
