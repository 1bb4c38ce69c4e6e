package dev.daltavik.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A game's icon and version from its control data (a part's control.nacp and icon.jpg or
 * icon.png, see {@link Pack}), read off the UI thread and remembered per file state.
 */
final class GameMeta {

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Map<String, GameMeta> cache = new HashMap<>();

    /** The icon, or null when the game has none. */
    final Bitmap icon;
    /** The display version, or null when not known. */
    final String version;

    private GameMeta(Bitmap icon, String version) {
        this.icon = icon;
        this.version = version;
    }

    /** Loads the icon and version of a game (its update's over its base's); calls back on the UI thread. */
    static void load(File game, Consumer<GameMeta> done) {
        loadControl(game, null, done);
    }

    /**
     * As {@link #load}, for the program with {@code titleId}: the second program's control data
     * when that is its id ({@link Edition#program1}), else the game's own.
     */
    static void loadControl(File game, String titleId, Consumer<GameMeta> done) {
        String key = game.getPath() + "|" + titleId + "|" + game.lastModified();
        synchronized (cache) {
            GameMeta m = cache.get(key);
            if (m != null) {
                done.accept(m);
                return;
            }
        }
        new Thread(() -> {
            String[] parts = titleId != null && titleId.equalsIgnoreCase(Edition.program1(game))
                    ? new String[]{"program1"} : new String[]{"update", "base", ""};
            GameMeta m = read(game, parts);
            synchronized (cache) {
                cache.put(key, m);
            }
            main.post(() -> done.accept(m));
        }, "nx-meta").start();
    }

    private static GameMeta read(File game, String[] parts) {
        String version = Pack.nacpVersion(Pack.controlPart(game, parts));
        Bitmap icon = null;
        for (String p : parts) {
            String at = p.isEmpty() ? "" : p + "/";
            for (String name : new String[]{"icon.jpg", "icon.png"}) {
                byte[] b = icon == null ? Pack.part(game, at + name, 4 << 20) : null;
                if (b != null && b.length > 0) icon = BitmapFactory.decodeByteArray(b, 0, b.length);
            }
            if (icon != null) break;
        }
        return new GameMeta(icon, version);
    }
}
