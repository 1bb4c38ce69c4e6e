package dev.daltavik.android;

/**
 * The companion state the host packs into eight words ({@code Native.companionState}), decoded:
 * <pre>
 * 0  sequence, above 0 once the host has read the game at least once
 * 1  status: 0 or 1 no link yet, 2 in game, 3 title screen, 4 between areas
 * 2  life, in quarter hearts (-1 when unreadable)
 * 3  maximum life, in quarter hearts (-1 when unreadable)
 * 4  flags: bit 0 a menu is open, bit 1 the ocarina is out
 * 5  pause-menu page (4 is the ocarina page)
 * 6, 7  reserved
 * </pre>
 */
final class CompanionState {

    private static final int IN_GAME = 2;

    boolean inGame;
    int life = -1;
    int maxLife = -1;
    boolean menuOpen;
    int page = -1;

    /**
     * Decodes {@code words}; false, with the state left out of game, when there are fewer than
     * eight words or the host has no reading yet.
     */
    boolean set(long[] words) {
        if (words == null || words.length < 8 || words[0] <= 0) {
            clear();
            return false;
        }
        inGame = words[1] == IN_GAME;
        life = (int) words[2];
        maxLife = (int) words[3];
        menuOpen = (words[4] & 1) != 0;
        page = (int) words[5];
        return true;
    }

    private void clear() {
        inGame = false;
        life = maxLife = -1;
        menuOpen = false;
        page = -1;
    }
}
