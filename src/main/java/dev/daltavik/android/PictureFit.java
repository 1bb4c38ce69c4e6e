package dev.daltavik.android;

/**
 * The picture-size scale of the side panel: a few even steps from the smallest picture up to the
 * full screen. Step {@link #steps()} is the full size, 100 percent.
 */
final class PictureFit {

    /** The smallest picture, in percent of the screen. */
    private static final int MIN = 50;
    /** Percent between two steps. */
    private static final int STEP = 5;

    private PictureFit() {}

    /** The highest step, which is the full size; the steps run from 0 to this. */
    static int steps() {
        return (100 - MIN) / STEP;
    }

    /** The size in percent at a step; a step out of range is held to the ends. */
    static int sizeOfStep(int step) {
        return MIN + STEP * Math.max(0, Math.min(steps(), step));
    }

    /**
     * The step nearest a size in percent. A size outside the scale lands on its ends, so 0 or a
     * stored value above 100 reads as the full size (step 0 only for sizes at or below MIN).
     */
    static int stepOfSize(int percent) {
        if (percent <= 0 || percent >= 100) return steps();
        return Math.max(0, Math.min(steps(), Math.round((percent - MIN) / (float) STEP)));
    }
}
