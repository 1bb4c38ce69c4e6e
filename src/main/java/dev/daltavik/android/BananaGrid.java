package dev.daltavik.android;

/**
 * The world's tile grid as pure geometry — no Views, no Canvas — so the
 * hit-testing matches exactly what is drawn.
 *
 * The grid rotates as a whole by {@link #GRID_DEG} about the view centre
 * (applied as un-rotated offsets from the centre), so hit-testing first
 * inverse-rotates the point about that centre and then works in grid space
 */
final class BananaGrid {
    /** Sentinel: the point hit no tile */
    static final long NONE = Long.MIN_VALUE;

    static final float TILE_DP = 76f;
    static final float STEP_DP = 124f;
    static final float ROW_DP = 96f;
    static final float HIT_DP = 34f;
    static final float SPEED_X_DP = 9f;
    static final float SPEED_Y_DP = 6f;
    static final float GRID_DEG = -14f;

    private BananaGrid() {
    }

    /**
     * Row goes in the high 32 bits, column in the low 32. The mask stops a negative column
     * sign-extending over the row: key(1, -1) is 0x00000001FFFFFFFF.
     */
    static long key(int i, int j) {
        return (((long) i) << 32) | (j & 0xFFFFFFFFL);
    }

    /** Rows for which this holds render tilted the other way and are offset half a step */
    static boolean shifted(int i) {
        // Holds for even rows, negative ones included, since & 1 reads the two's-complement low
        // bit.
        return (i & 1) == 0;
    }

    static double centreX(int i, int j, float sx, double ox) {
        return j * (double) sx + (shifted(i) ? sx / 2.0 : 0.0) + ox;
    }

    static double centreY(int i, float sy, double oy) {
        return (double) i * sy + oy;
    }

    /**
     * @return the key of the tile under (x, y) view coordinates, or
     *     {@link #NONE}; the nearest tile centre within reach wins
     */
    static long hit(float x, float y, float w, float h, double ox, double oy, float density) {
        float sx = STEP_DP * density;
        float sy = ROW_DP * density;
        double rad = Math.toRadians(GRID_DEG);
        double c = Math.cos(rad);
        double s = Math.sin(rad);
        // Inverse-rotate the point about the view centre
        double dx = x - w / 2.0;
        double dy = y - h / 2.0;
        double u = dx * c + dy * s;
        double v = -dx * s + dy * c;
        // Nearest row by vertical position. The two neighbouring rows are tested too, because the
        // half-step offset can put a closer centre in an adjacent row.
        int i0 = (int) Math.round((v - oy) / sy);
        double reach = HIT_DP * density;
        // Starting at reach squared means only centres within 34 dp count. On a tie the later row
        // wins.
        double best = reach * reach;
        long key = NONE;
        for (int i = i0 - 1; i <= i0 + 1; i++) {
            int j = (int) Math.round((u - ox - (shifted(i) ? sx / 2.0 : 0.0)) / sx);
            double ddx = u - centreX(i, j, sx, ox);
            double ddy = v - centreY(i, sy, oy);
            double dist = ddx * ddx + ddy * ddy;
            if (dist <= best) {
                best = dist;
                key = key(i, j);
            }
        }
        return key;
    }
}
