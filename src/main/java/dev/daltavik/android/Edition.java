package dev.daltavik.android;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * A game's second program (the Switch edition), in {@code program1/} of its dump or .nup (see
 * {@link Pack}): its own title id, control data and pack. With the edition on for a title, Play
 * runs the edition through an entry of its own id on the same game files.
 */
final class Edition {

    private Edition() {}

    /** Whether Play runs the edition of this title when the game has one (on unless set off). */
    static boolean on(Context c, String titleId) {
        return Prefs.open(c, "edition").getBoolean(titleId.toUpperCase(Locale.ROOT), true);
    }

    /** Whether the game has a second program that this app version runs. */
    static boolean offered(Game g) {
        String id = program1(new File(g.gameDir));
        return id != null && Profile.of(id) != null;
    }

    /** The title id of the game's second program, or null when it has none. */
    static String program1(File game) {
        if (!Pack.has(game, "program1/exefs/main.npdm")) return null;
        byte[] npdm = Pack.part(game, "program1/exefs/main.npdm", 1 << 20);
        if (npdm == null) return null;
        try {
            return Pack.npdmId(npdm, game.getName());
        } catch (IOException e) {
            return null;
        }
    }

    /** The edition's name: from its control data, else the game's name marked as the edition. */
    static String name(Game g) {
        String n = Pack.nacpName(Pack.controlPart(new File(g.gameDir), "program1"));
        return n != null ? n : Tx.s(R.string.game_edition_name, g.name);
    }

    /**
     * The entry that plays the edition: a listed one of its id on these files, else one made with
     * the pack {@link Folders#find} gives for it. Null when there is no usable pack.
     */
    static Game forPlay(MainActivity home, Game g) {
        String id = program1(new File(g.gameDir));
        if (id == null) return null;
        for (Game x : Game.load(home)) {
            if (x.titleId.equalsIgnoreCase(id) && GameList.samePath(x.gameDir, g.gameDir)) {
                try {
                    if (Pack.read(new File(x.packDir)).titleId.equalsIgnoreCase(id)) return x;
                } catch (IOException ignored) {
                    // look for another pack below
                }
            }
        }
        String picked = Folders.pickedPack(home, id);
        PackFind.Found f = Folders.find(home, picked == null ? null : new File(picked),
                new File(g.gameDir), id);
        return f == null ? null : new Game(id, name(g), g.gameDir, f.dir.getPath(), g.used);
    }

    /** Whose control data a card shows: the edition's when it plays, else the game's. */
    static String control(MainActivity home, Game g) {
        if (on(home, g.titleId) && offered(g)) return program1(new File(g.gameDir));
        return g.titleId;
    }
}
