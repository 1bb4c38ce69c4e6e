package dev.daltavik.android;

import java.util.List;

/** Texts and rules for a game's files that went away, and for pointing a card at new ones. */
final class GameFile {

    private GameFile() {}

    /**
     * Whether a game's files are gone: not there, while the app could see them ({@code readable};
     * without all-files access a missing path says nothing).
     */
    static boolean gone(boolean exists, boolean readable) {
        return !exists && readable;
    }

    /** What the card says about a game whose file or folder {@code name} is gone. */
    static String goneText(String name) {
        return Tx.s(R.string.game_file_gone_text, name);
    }

    /** What the card says about a game whose save folder {@code name} is gone. */
    static String saveGoneText(String name) {
        return Tx.s(R.string.game_save_gone_text, name);
    }

    /**
     * Null when a picked file holds the card's game; otherwise why it cannot take the card's
     * place.
     */
    static String relinkProblem(String titleId, String name, String pickedId, String pickedName) {
        if (pickedId != null && pickedId.equalsIgnoreCase(titleId)) return null;
        return Tx.s(R.string.err_relink_other_game, pickedName, pickedId, name, titleId);
    }

    /** The position of the entry with this game path (same path, see GameList), or -1. */
    static int index(List<Game> games, String gameDir) {
        for (int i = 0; i < games.size(); i++) if (games.get(i).gameDir.equals(gameDir)) return i;
        for (int i = 0; i < games.size(); i++) if (GameList.samePath(games.get(i).gameDir, gameDir)) return i;
        return -1;
    }
}
