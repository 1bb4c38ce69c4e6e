/*
 * Holds the latest game-state snapshot, unpacked from an int array, a float array and
 * newline-separated text, together with view settings the user changes, and derives display values
 * from both. update() is the one entry that refreshes the snapshot. It recomputes the time-based
 * orbit offset, then either clears the snapshot on a null or short payload or copies fixed int
 * slots and hands the floats to unpackFloats and the text to unpackLines. The radar, pin, gauge
 * and ocarina helpers read the fields written there, so they reflect whichever payload was applied
 * last. Tab, zoom, heading and layout settings persist across updates and clears.
 */
package dev.daltavik.android;

/**
 * State model for the Ocarina of Time companion HUD: the parsed
 * game-state snapshot plus the user-driven view state (tab, radar zoom,
 * heading mode, ocarina button layout and the orbit offset).
 */
final class OotCompanionModel {
    /**
     * Tab indices double as positions in TAB_LABELS; selectTab accepts only 0 up to TAB_COUNT - 1.
     */
    static final int TAB_RADAR = 0;
    static final int TAB_GEAR = 1;
    static final int TAB_ALTAR = 2;
    static final int TAB_OCARINA = 3;
    static final int TAB_COUNT = 4;

    /** Radar radius in meters for each zoom level. */
    static final float[] ZOOM_RADII_M = {40f, 80f, 160f};

    static final String[] TAB_LABELS = {"RADAR", "GEAR", "ALTAR",
            "OCARINA"};

    /**
     * TRAIL_CAP bounds trailCount and the trail arrays. PIN_CAP sizes the pin arrays and sets the
     * eight pinMask bits that hasPin reads. FLOOR_BAND_M is the half-height of the level band in
     * floorBand.
     */
    static final int TRAIL_CAP = 128;
    static final int PIN_CAP = 8;
    static final float FLOOR_BAND_M = 3f;

    static final String[] AMMO_LABELS = {"Sticks", "Nuts", "Seeds",
            "Arrows", "Bombs", "Chus"};
    static final String[] DUNGEON_NAMES = {"Bottom of Well",
            "Forest Temple", "Fire Temple", "Water Temple",
            "Shadow Temple", "Spirit Temple", "Gerudo Fortress",
            "Training Ground"};
    static final String[] STONE_NAMES = {"Kokiri Emerald", "Goron Ruby",
            "Zora Sapphire"};
    static final String[] MEDALLION_NAMES = {"Light", "Forest", "Fire",
            "Water", "Shadow", "Spirit"};
    /**
     * Indexed like MEDALLION_NAMES, six entries each, in the same way that the thirteen bottle
     * colors pair with BOTTLE_NAMES and the twelve song accents pair with SONG_NAMES.
     */
    static final int[] MEDALLION_COLORS = {-1395960, -14498466,
            -1096636, -13058568, -5745161, -429290};
    static final String[] BOTTLE_NAMES = {"---", "Empty", "Red Pot.",
            "Grn Pot.", "Blu Pot.", "Fairy", "Milk", "Blu Fire",
            "Fish", "Bugs", "Poe", "Big Poe", "Letter"};
    static final int[] BOTTLE_COLORS = {-12957116, -7035976,
            -1096636, -14498466, -12877066, -757066,
            -460036, -13058568, -10443270, -6035915,
            -4160260, -2537745, -139193};
    static final String[] NOTE_PITCH_NAMES = {"D4", "F4", "A4", "B4",
            "D5"};

    static final String[] SONG_NAMES = {"Zelda's Lullaby",
            "Epona's Song", "Saria's Song", "Sun's Song",
            "Song of Time", "Song of Storms", "Minuet of Forest",
            "Bolero of Fire", "Serenade of Water", "Nocturne of Shadow",
            "Requiem of Spirit", "Prelude of Light"};
    /**
     * Each row is the note sequence for the song at the same index of SONG_NAMES. Every value is 0
     * to 4, the same range as the five NOTE_PITCH_NAMES and the five lanes of noteButtonLabel.
     * Rows run from five to eight notes.
     */
    static final int[][] SONG_NOTES = {
            {3, 4, 2, 3, 4, 2}, {4, 3, 2, 4, 3, 2},
            {1, 2, 3, 1, 2, 3}, {2, 1, 4, 2, 1, 4},
            {2, 0, 1, 2, 0, 1}, {0, 1, 4, 0, 1, 4},
            {0, 4, 3, 2, 3, 2}, {1, 0, 1, 0, 2, 1, 2, 1},
            {0, 1, 2, 2, 3}, {3, 2, 2, 0, 3, 2, 1},
            {0, 1, 0, 2, 1, 0}, {4, 2, 4, 2, 3, 4}};
    static final int[] SONG_ACCENT_COLORS = {-10443270, -680437,
            -11870592, -340971, -13058568, -5796870,
            -14498466, -1096636, -16337196, -4160260,
            -290244, -139193};

    /** Minimum length of the int detail payload. */
    static final int DETAIL_INTS = 52;
    /** 4 pose + 3*128 trail + 3*8 pins. */
    static final int DETAIL_FLOATS = 412;

    /**
     * Results of floorBand; the sign order lets formatPinDelta pick its marker by comparing
     * against BAND_LEVEL.
     */
    static final int BAND_ABOVE = 1;
    static final int BAND_LEVEL = 0;
    static final int BAND_BELOW = -1;

    // --- Parsed snapshot. ---
    int status = 0;
    private int manualTab = TAB_RADAR;
    boolean poseValid;
    boolean dialogueOpen;
    boolean menuOpen;
    boolean ridingHorse;
    boolean playingOcarina;
    boolean isChild;
    boolean canPlayOcarina;
    boolean writeSafe;
    float posX;
    float posY;
    float posZ;
    float yawDeg;

    int life;
    int maxLife;
    int beans;
    int tokens;
    int stonesMask;
    int medallionsMask;
    int songsMask;
    /**
     * The -1 values mean none. activeDungeonKeys treats any dungeonIdx outside 0..7 as being
     * outside a dungeon, and activeTab only checks hostPage against 4.
     */
    int seqTag = -1;
    int seqStep = -1;
    int dungeonIdx = -1;
    int hostPage = -1;

    final int[] ammo = new int[6];
    final int[] smallKeys = new int[8];
    final float[] trailX = new float[TRAIL_CAP];
    final float[] trailY = new float[TRAIL_CAP];
    final float[] trailZ = new float[TRAIL_CAP];
    /**
     * Only the first trailCount entries of the trail arrays come from the latest payload; later
     * slots may keep older values.
     */
    int trailCount;

    int maxMagic;
    int magic;
    int rupees;
    int walletCap;
    final int[] ammoCap = new int[6];
    final int[] bottles = new int[5];
    int magicUnlocked;

    final float[] pinX = new float[PIN_CAP];
    final float[] pinY = new float[PIN_CAP];
    final float[] pinZ = new float[PIN_CAP];
    final String[] pinLabels = new String[PIN_CAP];
    /**
     * Bit i set means pin slot i is present.
     */
    int pinMask;

    String sceneTitle = "Hyrule";
    String subArea = "";
    String equipWeapon = "";
    String equipShield = "";
    String equipArmor = "";
    String equipBoot = "";
    String cSlot2 = "";
    String cSlot3 = "";

    // --- User-driven view state. ---
    private int zoomIdx = 1;
    private boolean headingUp = true;
    private boolean classicOcarina;

    // Current orbit offset, one step of an eight-position ring.
    private int orbitDx;
    private int orbitDy;

    /**
     * Resets snapshot scalars and strings to their initializer values, including the -1 sentinels
     * and the "Hyrule" title, and blanks every pin label. Other array contents and all view state
     * are left as they are. With trailCount and pinMask at zero, no trail point or pin is read.
     */
    void clearData() {
        status = 0;
        poseValid = dialogueOpen = menuOpen = ridingHorse = false;
        playingOcarina = false;
        isChild = false;
        writeSafe = canPlayOcarina = false;
        posX = posY = posZ = yawDeg = 0f;
        life = maxLife = beans = tokens = 0;
        stonesMask = medallionsMask = songsMask = 0;
        seqTag = seqStep = dungeonIdx = -1;
        hostPage = -1;
        trailCount = 0;
        maxMagic = magic = 0;
        magicUnlocked = 0;
        rupees = walletCap = 0;
        pinMask = 0;
        sceneTitle = "Hyrule";
        subArea = equipWeapon = equipShield = equipArmor = equipBoot
                = cSlot2 = cSlot3 = "";
        for (int i = 0; i < PIN_CAP; i++) pinLabels[i] = "";
    }

    /**
     * Apply one detail payload; false (and a cleared model) when either
     * array is missing or too short.
     */
    boolean update(int[] ints, float[] floats, String lines, long nowMs) {
        // Runs before validation, so the orbit offset advances even when the payload is refused.
        updateOrbit(nowMs);
        if (ints == null || ints.length < DETAIL_INTS
                || floats == null || floats.length < DETAIL_FLOATS) {
            clearData();
            return false;
        }
        // Slots 0 to 20 are single values, with flags read as nonzero meaning true. Slots 21 to 45
        // are four blocks copied in order: ammo 6, caps 6, keys 8, bottles 5. Slots 46 to 51
        // follow, and anything past 51 is ignored.
        status = ints[0];
        canPlayOcarina = ints[1] != 0;
        writeSafe = ints[2] != 0;
        isChild = ints[3] != 0;
        playingOcarina = ints[4] != 0;
        ridingHorse = ints[5] != 0;
        menuOpen = ints[6] != 0;
        dialogueOpen = ints[7] != 0;
        poseValid = ints[8] != 0;
        life = ints[9];
        maxLife = ints[10];
        magic = ints[11];
        maxMagic = ints[12];
        magicUnlocked = ints[13];
        rupees = ints[14];
        walletCap = ints[15];
        tokens = ints[16];
        beans = ints[17];
        stonesMask = ints[18];
        medallionsMask = ints[19];
        songsMask = ints[20];
        System.arraycopy(ints, 21, ammo, 0, 6);
        System.arraycopy(ints, 27, ammoCap, 0, 6);
        System.arraycopy(ints, 33, smallKeys, 0, 8);
        System.arraycopy(ints, 41, bottles, 0, 5);
        // Clamped to 0..TRAIL_CAP so unpackFloats never reads beyond the trail region; for
        // example, 300 becomes 128 and -5 becomes 0.
        trailCount = Math.max(0, Math.min(TRAIL_CAP, ints[46]));
        seqTag = ints[47];
        seqStep = ints[48];
        pinMask = ints[49];
        dungeonIdx = ints[50];
        hostPage = ints[51];
        // Floats are unpacked after the ints because unpackFloats relies on the trailCount just
        // set.
        unpackFloats(floats);
        unpackLines(lines);
        return true;
    }

    /**
     * Pose sits at 0..3 (x, y, z, yaw in degrees), followed by TRAIL_CAP xyz triples from index 4,
     * then PIN_CAP xyz triples. Pins are always read from their fixed offset, so the trail region
     * counts as full size whatever trailCount is.
     */
    private void unpackFloats(float[] d) {
        posX = d[0];
        posY = d[1];
        posZ = d[2];
        yawDeg = d[3];
        for (int i = 0; i < trailCount; i++) {
            trailX[i] = d[4 + i * 3];
            trailY[i] = d[5 + i * 3];
            trailZ[i] = d[6 + i * 3];
        }
        for (int i = 0; i < PIN_CAP; i++) {
            // Pin i starts at 388 + 3i; pin 7 fills 409 to 411, the last slots that DETAIL_FLOATS
            // guarantees.
            int b = 4 + TRAIL_CAP * 3 + i * 3;
            pinX[i] = d[b];
            pinY[i] = d[b + 1];
            pinZ[i] = d[b + 2];
        }
    }

    private void unpackLines(String lines) {
        // The -1 limit keeps trailing empty lines so positions stay aligned. Null text gives no
        // parts, and every field then falls back to its default.
        String[] parts = lines == null ? new String[0]
                : lines.split("\n", -1);
        sceneTitle = line(parts, 0, "Hyrule");
        subArea = line(parts, 1, "");
        equipWeapon = line(parts, 2, "");
        equipShield = line(parts, 3, "");
        equipArmor = line(parts, 4, "");
        equipBoot = line(parts, 5, "");
        cSlot2 = line(parts, 6, "");
        cSlot3 = line(parts, 7, "");
        for (int i = 0; i < PIN_CAP; i++) {
            pinLabels[i] = line(parts, 8 + i, "");
        }
    }

    /**
     * Returns dflt both for an index past the end and for an empty line, so a blank first line
     * still shows "Hyrule".
     */
    private static String line(String[] parts, int i, String dflt) {
        return i >= 0 && i < parts.length && !parts[i].isEmpty()
                ? parts[i] : dflt;
    }

    // --- Orbit sequencer: advances one step around an eight-position
    //     ring of one-unit offsets every minute. ---

    void updateOrbit(long nowMillis) {
        // The minute count modulo 8 picks the step, and floorMod keeps it in 0..7 for negative
        // times. Example: 125000 ms is minute 2, which gives offset (1, 0).
        int step = (int) Math.floorMod(nowMillis / 60000L, 8L);
        int[] ox = {0, 1, 1, 1, 0, -1, -1, -1};
        int[] oy = {-1, -1, 0, 1, 1, 1, 0, -1};
        orbitDx = ox[step];
        orbitDy = oy[step];
    }

    int orbitDx() { return orbitDx; }
    int orbitDy() { return orbitDy; }

    // --- Tab selection. ---

    void selectTab(int tab) {
        // Out-of-range values are ignored and leave the current tab unchanged.
        if (tab >= 0 && tab < TAB_COUNT) manualTab = tab;
    }

    int manualTab() { return manualTab; }

    /**
     * The rendered tab: the ocarina page takes over while the ocarina is
     * being played or the host reports page 4.
     */
    int activeTab() {
        // manualTab is never overwritten here, so the user's choice returns once the override
        // ends.
        return playingOcarina || hostPage == 4 ? TAB_OCARINA : manualTab;
    }

    float radiusMeters() { return ZOOM_RADII_M[zoomIdx]; }

    int cycleZoom() {
        // Cycles 0→1→2→0. Starting at index 1, the first call moves the radius from 80 m to 160 m.
        zoomIdx = (zoomIdx + 1) % ZOOM_RADII_M.length;
        return zoomIdx;
    }

    boolean isHeadingUp() { return headingUp; }

    void toggleHeadingUp() { headingUp = !headingUp; }

    boolean isClassicOcarina() { return classicOcarina; }

    void toggleClassicOcarina() { classicOcarina = !classicOcarina; }

    // --- Radar projection. ---

    /**
     * Project a world-space marker into radar space: player-relative,
     * heading-up rotated about the player dot, normalized to the radar
     * radius. Writes {nx, ny, clipped} with clipped = beyond-radius
     * clamp flag; false when the output is unusable or the sample is
     * non-finite.
     */
    boolean projectXZ(float wx, float wz, float[] out) {
        // A null or short output array, or a NaN or infinite coordinate, returns false and leaves
        // out untouched.
        if (out == null || out.length < 3
                || !Float.isFinite(wx) || !Float.isFinite(wz)) {
            return false;
        }
        float r = radiusMeters();
        float dx = wx - posX;
        float dz = wz - posZ;
        // Rotating by the yaw keeps the player's facing fixed on the radar; a non-finite yaw
        // counts as 0. Example: yaw 90 gives ca 0 and sa 1, so dx 10, dz 0 becomes rx 0, rz -10.
        if (headingUp) {
            double rad = Math.toRadians(
                    Float.isFinite(yawDeg) ? yawDeg : 0f);
            float ca = (float) Math.cos(rad);
            float sa = (float) Math.sin(rad);
            float rx = dx * ca + dz * sa;
            float rz = -dx * sa + dz * ca;
            dx = rx;
            dz = rz;
        }
        // Dividing by the zoom radius puts the rim at magnitude 1. Example: with r 40, dx 100 and
        // dz 0, nx is 2.5, so the output is scaled back to (1, 0) with clipped 1. Points inside
        // the rim pass through with clipped 0.
        float nx = dx / r;
        float ny = dz / r;
        float mag = (float) Math.hypot(nx, ny);
        if (mag > 1f) {
            out[0] = nx / mag;
            out[1] = ny / mag;
            out[2] = 1f;
        } else {
            out[0] = nx;
            out[1] = ny;
            out[2] = 0f;
        }
        return true;
    }

    // --- Gauge / bitset helpers. ---

    boolean hasPin(int i) {
        // Bit i of pinMask; indices outside 0..7 are false rather than shifting past the mask.
        return i >= 0 && i < PIN_CAP && (pinMask & (1 << i)) != 0;
    }

    /**
     * Same bit test as hasPin, bounded by the three stones, six medallions and twelve songs.
     */
    boolean hasStone(int i) {
        return i >= 0 && i < 3 && (stonesMask & (1 << i)) != 0;
    }

    boolean hasMedallion(int i) {
        return i >= 0 && i < 6
                && (medallionsMask & (1 << i)) != 0;
    }

    boolean hasSong(int i) {
        return i >= 0 && i < 12 && (songsMask & (1 << i)) != 0;
    }

    /** Small-key count of the current dungeon, -1 outside a dungeon. */
    int activeDungeonKeys() {
        // The default and cleared index of -1, and any index past the eighth dungeon, return -1.
        return dungeonIdx >= 0 && dungeonIdx < 8
                ? smallKeys[dungeonIdx] : -1;
    }

    /** Vertical band of a Y relative to the player dot. */
    int floorBand(float y) {
        // A difference of exactly ±FLOOR_BAND_M still counts as level. Example: with the player at
        // y 10, a pin at y 14 gives dy 4 and is above; a pin at y 13 is level.
        float dy = y - posY;
        if (dy > FLOOR_BAND_M) return BAND_ABOVE;
        if (dy < -FLOOR_BAND_M) return BAND_BELOW;
        return BAND_LEVEL;
    }

    /** Pin distance + vertical-band label, e.g. "21m ▲"; "" = unset. */
    String formatPinDelta(int i) {
        if (!hasPin(i)) return "";
        // Distance is horizontal only (x and z) and rounded; height shows only as the marker.
        // Example: dx 12 and dz 16 give "20m".
        float dx = pinX[i] - posX;
        float dz = pinZ[i] - posZ;
        int m = (int) Math.round(Math.hypot(dx, dz));
        int band = floorBand(pinY[i]);
        return m + "m " + (band > BAND_LEVEL ? "▲"
                : band < BAND_LEVEL ? "▼" : "●");
    }

    // --- Ocarina pad mapping (default L/R/A/Y/X; classic R/B/A/Y/X). ---

    String noteButtonLabel(int lane) {
        // The two layouts differ only in lanes 0 and 1; lanes outside 0..4 return "?".
        String[] def = {"L", "R", "A", "Y", "X"};
        String[] classic = {"R", "B", "A", "Y", "X"};
        if (lane < 0 || lane >= 5) return "?";
        return classicOcarina ? classic[lane] : def[lane];
    }

    // --- Bottle colors / names. ---

    int bottleColor(int type) {
        // Out-of-range types get the color at index 0, matching the "---" label that bottleLabel
        // gives them.
        return type >= 0 && type < BOTTLE_COLORS.length
                ? BOTTLE_COLORS[type] : BOTTLE_COLORS[0];
    }

    static String bottleLabel(int type) {
        return type >= 0 && type < BOTTLE_NAMES.length
                ? BOTTLE_NAMES[type] : "---";
    }

    // --- Equipment name cleanup ("Weapon_Sword_Kokiri" → "Kokiri"). ---

    static String cleanItemName(String raw, String dflt) {
        if (raw == null || raw.isEmpty()) return dflt;
        // Each prefix is removed wherever it occurs, not only at the start, then underscores
        // become spaces; for example, "Item_Deku_Stick" becomes "Deku Stick". A value that reduces
        // to blanks, such as "Weapon_", returns dflt.
        String s = raw.replace("Weapon_", "").replace("Sword_", "")
                .replace("Shield_", "").replace("Armor_", "")
                .replace("Boot_", "").replace("Item_", "")
                .replace('_', ' ');
        return s.trim().isEmpty() ? dflt : s.trim();
    }

    /** Skulltula-house next-reward milestone ladder. */
    static int nextSkulltulaMilestone(int n) {
        // Returns the first rung above n, so exactly 10 tokens gives 20; 100 or more stays at 100.
        int[] ladder = {10, 20, 30, 40, 50, 100};
        for (int m : ladder) if (n < m) return m;
        return 100;
    }
}
