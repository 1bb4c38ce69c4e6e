package dev.daltavik.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An installed game entry: title id, name, game folder and pack folder, persisted as a JSON list
 * in the "games" preferences. Several packs can share one title id.
 */
final class Game implements GameList.View {

    /** Memoized {@link #key} results, by path, title id, size and mtime. */
    private static final Map<String, String> keys = new HashMap<>();

    final String titleId;
    final String name;
    final String gameDir;
    final String packDir;
    /** When the game was last used, in millis since the epoch; {@code 0} if never. */
    final long used;

    Game(String titleId, String name, String gameDir, String packDir) {
        this(titleId, name, gameDir, packDir, 0L);
    }

    Game(String titleId, String name, String gameDir, String packDir, long used) {
        this.titleId = titleId;
        this.name = name;
        this.gameDir = gameDir;
        this.packDir = packDir;
        this.used = used;
    }

    @Override
    public String titleId() {
        return titleId;
    }

    /** Id of the entry for the manual order ({@link GameOrder#id}). */
    String orderId() {
        return GameOrder.id(titleId, packDir);
    }

    @Override
    public String gameDir() {
        return gameDir;
    }

    @Override
    public long used() {
        return used;
    }

    JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject()
                .put("title_id", titleId).put("name", name)
                .put("game",      gameDir).put("pack", packDir);
        // 0 ("never used") is the default, so the field is left out.
        if (used > 0) {
            o.put("used", used);
        }
        return o;
    }

    static Game fromJson(JSONObject o) throws JSONException {
        return new Game(o.getString("title_id"), o.getString("name"),
                o.getString("game"), o.getString("pack"), o.optLong("used", 0));
    }

    private static SharedPreferences prefs(Context c) {
        return Prefs.open(c, "games");
    }

    static List<Game> load(Context c) {
        List<Game> out = new ArrayList<>();
        synchronized (Game.class) {
            try {
                // A missing "list" reads as an empty array. A JSONException stops the read at the
                // broken element, and the entries before it are kept.
                JSONArray arr = new JSONArray(prefs(c).getString("list", "[]"));
                // fromJson needs all four string fields, so an entry that lacks one ends the read
                // there.
                for (int i = 0; i < arr.length(); i++) out.add(fromJson(arr.getJSONObject(i)));
            } catch (JSONException ignored) {
                // A broken list is read only as far as it goes.
            }
        }
        return out;
    }

    static void save(Context c, List<Game> list) {
        JSONArray arr = new JSONArray();
        try {
            for (Game g : list) arr.put(g.toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        synchronized (Game.class) {
            // commit() writes synchronously. put, touch and collapse call save while already
            // holding this lock, which is reentrant, so their read-modify-write steps cannot
            // interleave.
            prefs(c).edit().putString("list", arr.toString()).commit();
        }
    }

    /**
     * The install identity ({@link BuildCheck#gameKey}) of an entry, memoized on
     * {@code path + title id + size + mtime}.
     */
    static String key(String gameDir, String titleId) {
        File dir = new File(gameDir);
        // A change to the folder's length or modification time gives a new signature and a fresh
        // key. Old signatures stay in the map.
        String sig = GameList.canon(gameDir) + "|" + titleId
                + "|" + dir.length() + "|" + dir.lastModified();
        synchronized (keys) {
            if (keys.containsKey(sig)) {
                return keys.get(sig);
            }
        }
        // The lock is not held while the key is computed, so two threads may compute the same
        // signature at once. Both store the same string.
        String key = BuildCheck.gameKey(dir, titleId);
        synchronized (keys) {
            keys.put(sig, key);
        }
        return key;
    }

    static String key(Game g) {
        return key(g.gameDir, g.titleId);
    }

    /**
     * Adds the entry, replacing the ones {@link GameList#matches} finds for it and those whose
     * game folder is in {@code copies}; the new entry takes the place of the first one replaced
     * and keeps the latest {@code used} time among them. Returns the stored entry.
     */
    static Game put(Context c, Game game, List<String> copies) {
        // Keys are computed before taking the lock.
        String key = key(game);
        // Warms the memo for entries with the same title id, so the key lookups that matches makes
        // under the lock hit the cache.
        for (Game g : load(c)) {
            if (g.titleId.equalsIgnoreCase(game.titleId)) {
                key(g);
            }
        }
        synchronized (Game.class) {
            // Reloaded under the lock, because the list may have changed since the warm-up load.
            List<Game> list = load(c);
            List<Integer> dup = GameList.matches(list, game.titleId,
                    game.gameDir, key, Game::key);
            // Keep the older launch time too.
            long used = game.used;
            for (int i : dup) {
                used = Math.max(used, list.get(i).used);
            }
            List<Game> out = new ArrayList<>();
            // Position of the first replaced entry
            int at = -1;
            for (int i = 0; i < list.size(); i++) {
                Game g = list.get(i);
                // copies is compared by exact game folder string.
                boolean old = dup.contains(i), gone = copies != null && copies.contains(g.gameDir);
                // at counts positions in out, not in list. For [A, B(dup), C], at is 1 and the
                // result is [A, new, C].
                if ((old || gone) && at < 0) {
                    at = out.size();
                }
                if (!(old || gone)) {
                    out.add(g);
                }
            }
            game = new Game(game.titleId, game.name, game.gameDir, game.packDir, used);
            if (at < 0) out.add(game); else out.add(at, game);
            save(c, out);
            return game;
        }
    }

    static Game put(Context c, Game game) {
        return put(c, game, null);
    }

    /** Marks the entry with the same game and pack folder as used now. */
    static void touch(Context c, Game g) {
        synchronized (Game.class) {
            List<Game> list = load(c);
            for (int i = 0; i < list.size(); i++) {
                Game x = list.get(i);
                // Matches by both folders, not by title id. Every matching entry is updated, and
                // the list is saved even if none matched.
                if (x.gameDir.equals(g.gameDir) && x.packDir.equals(g.packDir)) {
                    list.set(i, new Game(x.titleId, x.name, x.gameDir, x.packDir,
                            System.currentTimeMillis()));
                }
            }
            save(c, list);
        }
    }

    static boolean ready(Game g) {
        try {
            Pack p = Pack.read(new File(g.packDir));
            // The title id is compared without regard to case.
            if (!p.titleId.equalsIgnoreCase(g.titleId)
                    || p.unfinishedModule() != null) {
                return false;
            }
            if (!BuildCheck.build(p, new File(g.gameDir)).ok()) {
                return false;
            }
            File dir = new File(g.packDir);
            // The entry is ready if the library has no problem, or if any of the fallbacks
            // applies.
            return Pack.libraryProblem(dir, g.titleId) == null
                    || Pack.playableLibrary(dir, g.titleId) != null
                    || Pack.legacyLibrary(dir, g.titleId) != null
                    || Pack.shadersOnDemand(dir, g.titleId, null);
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            // Any I/O, runtime or out-of-memory failure counts as not ready.
            return false;
        }
    }

    /**
     * Merges duplicate entries of the list ({@link GameList#collapse}, using {@link #ready}).
     * Returns whether the stored list changed; nothing is deleted on disk.
     */
    static boolean collapse(Context c) {
        List<Game> before = load(c);
        List<Game> after;
        try {
            // Runs outside the lock, so the stored list is compared again before saving.
            after = GameList.collapse(before, Game::key, Game::ready);
        } catch (OutOfMemoryError e) {
            Log.w("daltavik", "Home: duplicate merge skipped, out of memory: " + e.getMessage());
            return false;
        }
        // Only the size is compared, so a result that merely reorders entries is treated as no
        // change.
        if (after.size() == before.size()) return false;
        synchronized (Game.class) {
            // The list changed meanwhile: leave it as it is.
            if (!sameList(load(c), before)) return false;
            save(c, after);
        }
        // Log which entries were merged.
        for (Game old : before) {
            // Game does not override equals, so this check is by identity. An entry counts as
            // merged unless collapse returned that very object.
            if (!after.contains(old)) {
                Log.i("daltavik", "Home: duplicate entry merged: "
                        + old.titleId + " " + old.gameDir + " (pack " + old.packDir + "); nothing deleted");
            }
        }
        return true;
    }

    /** Whether both lists hold the same entries (game, pack, title id) in the same order. */
    private static boolean sameList(List<Game> have, List<Game> expect) {
        if (have.size() != expect.size()) return false;
        for (int i = 0; i < have.size(); i++) {
            Game x = have.get(i), y = expect.get(i);
            // used is compared too, so a touch in the meantime is not overwritten by the save. The
            // title id is compared case-sensitively here.
            if (!x.gameDir.equals(y.gameDir) || !x.packDir.equals(y.packDir)
                    || !x.titleId.equals(y.titleId) || x.used != y.used) {
                return false;
            }
        }
        return true;
    }
}
