package dev.daltavik.android;

/**
 * The side panel's sizes for each choice of arr_panel_look (0 small, 1 medium, 2 large): the
 * width of the sheet, the minimum height of a row and the text scale.
 */
final class PanelLook {

    private PanelLook() {}

    /** Sheet width in dp per size. */
    private static final int[] WIDTH_DP = {320, 400, 480};
    /** Minimum row height in dp per size. */
    private static final int[] ROW_DP = {40, 48, 56};
    /** Text scale per text size. */
    private static final float[] TEXT = {0.9f, 1f, 1.2f};

    /** A stored choice clamped to the three sizes, so an old or bad value still works. */
    private static int of(int size) {
        return Math.max(0, Math.min(WIDTH_DP.length - 1, size));
    }

    /**
     * The sheet width in px: the size's width, but never more than 90% of the screen, so a strip
     * of the game stays visible to tap on.
     */
    static int widthPx(int size, float density, int screenPx) {
        final int want = Math.round(WIDTH_DP[of(size)] * density);
        return screenPx > 0 ? Math.min(want, Math.round(screenPx * 0.9f)) : want;
    }

    /** The minimum height of a tap target in px. */
    static int rowPx(int size, float density) {
        return Math.round(ROW_DP[of(size)] * density);
    }

    /** The factor the panel's text is scaled by. */
    static float textScale(int text) {
        return TEXT[of(text)];
    }
}
