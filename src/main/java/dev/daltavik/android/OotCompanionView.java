/*
 * Paints a four-tab companion dashboard (radar, gear, altar, ocarina) from a shared model and
 * turns taps on the painted controls into model changes or listener callbacks. Each onDraw pass
 * clears a fixed-size table of hit rectangles and refills it while painting pills, cards and
 * gauges. onTouchEvent later searches that table on finger-up, so a tap can only reach controls
 * painted in the latest frame. Zoom, heading mode and ocarina pad mode change only the model, tab
 * changes update the model and notify the listener, and pins, songs, notes, stop and drawer-close
 * go only to the Actions listener. Every dispatch ends with invalidate. All sizes scale from the
 * view's smaller side.
 */
package dev.daltavik.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

/**
 * Экран-компаньон для OoT.
 * Рисует: радар с трейлом Линка, кардинальным N, пинами и управлением;
 * вкладку “Снаряжение” (экипировка, бутылки, боезапас); вкладку “Алтарь” (3 духовных камня,
 * 6 медальонов, ключи данжей, шкала Gold Skulltula); вкладку “Окарина” (12 песен с мини-сеткой нот,
 * 5 кнопок нот).
 */
final class OotCompanionView extends View {
    /**
     * Callbacks fired on finger-up over a control. onSelectTab runs after the model has already
     * switched tabs. onPlaySong only receives indices of songs the model reports as owned.
     * onTapNote receives 0 to 4, and onPinRemove receives the pin slot shown in that list row.
     */
    interface Actions {
        void onSelectTab(int tab);

        void onAbortSeq();

        void onPlaySong(int song);
        void onTapNote(int note);
        void onPinAdd();

        void onPinClear();

        void onPinRemove(int slot);

        void onCloseDrawer();
    }

    /**
     * Action codes stored in hitAct and branched on in dispatchHit. Only their distinctness
     * matters.
     */
    private static final int ACT_TAB = 1, ACT_PLAY_SONG = 2, ACT_TAP_NOTE = 3, ACT_ABORT = 4,
            ACT_ZOOM = 5, ACT_HEADING = 6, ACT_PIN_ADD = 7, ACT_PIN_CLEAR = 8, ACT_PIN_DEL = 9,
            ACT_OCARINA_MODE = 10, ACT_CLOSE_DRAWER = 11;

    private static final int BG_DARK = 0xFF0B1210, BG_PANEL = 0xFF121E1A, BG_CARD = 0xFF172822,
            TXT_HI = 0xFFF1F5F9, TXT_DIM = 0xFF94A3B8, BRASS = 0xFFD4AF37, CRIMSON = 0xFFEF4444,
            EMERALD = 0xFF2DE2A6, AMBER_DN = 0xFFF59E0B, SKY_UP = 0xFF38BDF8, EMERALD_DIM = 0xFF185E47;
    /**
     * Capacity of the hit table. addHit silently drops any control beyond this count, leaving it
     * visible but untappable.
     */
    private static final int MAX_HITS = 40;

    private final OotCompanionModel model;
    private final boolean drawerMode;
    private final Actions actions;

    private final Paint fillP = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokeP = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textP = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF tmpR = new RectF();
    private final Path arrowPath = new Path();
    /**
     * Output buffer for model.projectXZ. Entries 0 and 1 are offsets that are multiplied by the
     * radar radius, and entry 2 is tested only for zero versus nonzero.
     */
    private final float[] proj = new float[3];

    /**
     * Parallel arrays: slot i of hitRects, hitAct and hitArg together describe one tappable
     * control, and only the first hitCount slots are valid for the current frame.
     */
    private final RectF[] hitRects = new RectF[MAX_HITS];
    private final int[] hitAct = new int[MAX_HITS];
    private final int[] hitArg = new int[MAX_HITS];
    private int hitCount;

    /**
     * The rectangles are allocated once here so that drawing only resets existing objects, and the
     * view never takes key focus.
     */
    OotCompanionView(Context c, OotCompanionModel model, boolean drawerMode, Actions actions) {
        super(c);
        this.model = model;
        this.drawerMode = drawerMode;
        this.actions = actions;
        setFocusable(false);
        setFocusableInTouchMode(false);
        strokeP.setStyle(Paint.Style.STROKE);
        textP.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        for (int i = 0; i < MAX_HITS; i++) hitRects[i] = new RectF();
    }

    private void addHit(float l, float t, float r, float b, int act, int arg) {
        // Full table: later controls in this frame get no hit area.
        if (hitCount >= MAX_HITS) return;
        // Stored with the orbit offset that onDraw translated by, since touches come in view
        // coordinates.
        final float dx = model.orbitDx(), dy = model.orbitDy();
        hitRects[hitCount].set(l + dx, t + dy, r + dx, b + dy);
        hitAct[hitCount] = act;
        hitArg[hitCount] = arg;
        hitCount++;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Hits from the previous frame are discarded before anything else. If the view is under 40
        // px on a side, the early return leaves the table empty and every tap is ignored.
        hitCount = 0;
        final float W = getWidth(), H = getHeight();
        if (W < 40 || H < 40) return;
        fillP.setColor(BG_DARK);
        canvas.drawRect(0, 0, W, H, fillP);
        canvas.save();
        canvas.translate(model.orbitDx(), model.orbitDy());
        // Scale grows with the smaller side and has a floor of 0.75. For example, a 360 x 640 view
        // gives 360 / 420 = 0.857, and a 300 px wide view gives 0.714, which is clamped to 0.75.
        final float sc = Math.max(0.75f, Math.min(W, H) / 420f);
        final float P = 12f * sc;
        float y = drawHeader(canvas, W, P, sc);
        // Статусы 0 и 1: связи с игрой ещё нет; 3: титульный экран; 4: переход между зонами.
        if (model.status == 0 || model.status == 1) {
            drawCenteredBanner(canvas, W, y, H, "Waiting for Hyrule memory waist...");
        } else if (model.status == 3) {
            drawCenteredBanner(canvas, W, y, H, "Title Screen \u2014 Select a Quest File");
        } else if (model.status == 4) {
            drawCenteredBanner(canvas, W, y, H, "Area Transitioning...");
        } else {
            // Any tab value that is not radar, gear or altar falls through to the ocarina tab.
            final int tab = model.activeTab();
            final float bodyH = H - y - P;
            if (tab == OotCompanionModel.TAB_RADAR) drawRadarTab(canvas, P, y, W - 2 * P, bodyH, sc);
            else if (tab == OotCompanionModel.TAB_GEAR) drawGearTab(canvas, P, y, W - 2 * P, bodyH, sc);
            else if (tab == OotCompanionModel.TAB_ALTAR) drawAltarTab(canvas, P, y, W - 2 * P, bodyH, sc);
            else drawOcarinaTab(canvas, P, y, W - 2 * P, bodyH, sc);
        }
        // Undoes the orbit translate from the matching save above, so the next frame starts
        // untranslated.
        canvas.restore();
    }

    /** Верхняя панель: сцена + вкладки. Возвращает Y начала тела вкладки. */
    private float drawHeader(Canvas c, float W, float P, float sc) {
        tmpR.set(P, P, W - P, P + 44f * sc);
        fillP.setColor(BG_PANEL);
        c.drawRoundRect(tmpR, 10f * sc, 10f * sc, fillP);
        textP.setColor(TXT_HI);
        textP.setTextSize(14f * sc);
        textP.setTypeface(Typeface.DEFAULT_BOLD);
        // The typeface is set to bold for the title and set back straight after, because textP is
        // shared by every drawing helper.
        c.drawText(model.sceneTitle + (model.isChild ? " [CHILD]" : " [ADULT]"), P + 10f * sc, P + 18f * sc, textP);
        textP.setTypeface(Typeface.DEFAULT);
        textP.setColor(TXT_DIM);
        textP.setTextSize(11f * sc);
        // A negative key count hides the Keys segment of the status line.
        int keys = model.activeDungeonKeys();
        c.drawText(model.subArea + "  |  " + model.rupees + "R  |  " + model.tokens + " GS"
                + (keys >= 0 ? "  |  " + keys + " Keys" : ""), P + 10f * sc, P + 35f * sc, textP);
        if (drawerMode) {
            final float xR = W - P - 6f * sc, sz = 28f * sc;
            drawPill(c, xR - sz, P + 7f * sc, xR, P + 37f * sc, "\u00d7", CRIMSON, TXT_HI, sc);
            // The close target is wider than its pill: it starts 4*sc further left and spans the
            // full 44*sc header height.
            addHit(xR - sz - 4f * sc, P, W - P, P + 44f * sc, ACT_CLOSE_DRAWER, 0);
        }
        final float tabY = P + 52f * sc;
        final float tabH = 32f * sc;
        // Space is split for four tabs with three 6*sc gaps. At W = 420 and sc = 1, each tab is
        // (420 - 24 - 18) / 4 = 94.5 px.
        final float tabW = (W - 2 * P - 18f * sc) / 4f;
        final int active = model.activeTab();
        for (int i = 0; i < OotCompanionModel.TAB_COUNT; i++) {
            final float tx = P + i * (tabW + 6f * sc);
            final boolean on = i == active;
            drawPill(c, tx, tabY, tx + tabW, tabY + tabH, OotCompanionModel.TAB_LABELS[i],
                    on ? EMERALD : BG_CARD, on ? BG_DARK : TXT_HI, sc);
            addHit(tx, tabY, tx + tabW, tabY + tabH, ACT_TAB, i);
        }
        // At sc = 1 the tab body starts at 12 + 52 + 32 + 10 = 106 px.
        return tabY + tabH + 10f * sc;
    }

    // ============================================================ ВКЛАДКА РАДАР
    private void drawRadarTab(Canvas c, float P, float y, float w, float h, float sc) {
        // На широкой области радар и список пинов стоят рядом.
        final boolean wide = w >= h * 1.15f;
        // For a 396 x 300 body at sc = 1 the layout is wide (396 >= 345), so radarBox = min(254,
        // 221.76) = 221.76 and r is about 106. A 336 x 500 body is narrow, so radarBox =
        // min(241.9, 270) = 241.9.
        final float radarBox = wide ? Math.min(h - 46f * sc, w * 0.56f) : Math.min(w * 0.72f, h * 0.54f);
        final float cx = wide ? (P + 6f * sc + radarBox * 0.5f) : (P + w * 0.5f);
        final float cy = y + 4f * sc + radarBox * 0.5f;
        // The radius never drops below 40 px, even when the box is smaller.
        final float r = Math.max(40f, radarBox * 0.48f);

        // Фон радара
        fillP.setColor(BG_PANEL);
        c.drawCircle(cx, cy, r, fillP);
        strokeP.setColor(EMERALD_DIM);
        strokeP.setStrokeWidth(1.5f * sc);
        c.drawCircle(cx, cy, r, strokeP);
        c.drawCircle(cx, cy, r * 0.5f, strokeP);

        // Drawing order sets stacking: background, then the N label, then trail and pins, with the
        // player arrow painted last so it stays on top.
        drawCardinalN(c, cx, cy, r, sc);
        drawTrailAndPins(c, cx, cy, r, sc);
        drawLinkHeading(c, cx, cy, sc);
        // Controls sit at the bottom of the body in the wide layout, or 12*sc below the circle in
        // the narrow layout.
        final float ctlY = wide ? (y + h - 36f * sc) : (cy + r + 12f * sc);
        drawRadarControls(c, P, ctlY, wide ? radarBox + 8f * sc : w, sc);

        // Список пинов
        final float listX = wide ? (P + radarBox + 18f * sc) : P;
        final float listY = wide ? y : ctlY + 42f * sc;
        final float listW = wide ? (w - radarBox - 18f * sc) : w;
        final float listH = y + h - listY;
        drawPinList(c, listX, listY, listW, listH, sc);
    }

    private void drawCardinalN(Canvas c, float cx, float cy, float r, float sc) {
        // Если в режиме north-up, метка N стоит строго вверху.
        final double yaw = model.isHeadingUp() ? Math.toRadians(-model.yawDeg) : 0.0;
        final float dx = (float) Math.sin(yaw);
        final float dy = -(float) Math.cos(yaw);
        final float tx = cx + dx * (r - 12f * sc);
        final float ty = cy + dy * (r - 12f * sc);
        textP.setColor(BRASS);
        textP.setTypeface(Typeface.DEFAULT_BOLD);
        textP.setTextSize(11f * sc);
        c.drawText("N", tx - 4f * sc, ty + 4f * sc, textP);
    }

    private void drawTrailAndPins(Canvas c, float cx, float cy, float r, float sc) {
        // With no valid pose, neither the trail nor any pin is drawn.
        if (!model.poseValid) return;
        // Точки трейла; соседние точки с proj[2] == 0 соединяются линией.
        strokeP.setStrokeWidth(2.5f * sc);
        float px = 0, py = 0;
        boolean hasPrev = false;
        for (int i = 0; i < model.trailCount; i++) {
            // A point that fails projection leaves px, py and hasPrev unchanged, so the next drawn
            // point can link back to the last drawn one.
            if (!model.projectXZ(model.trailX[i], model.trailZ[i], proj)) continue;
            final float sx = cx + proj[0] * r, sy = cy + proj[1] * r;
            final int band = model.floorBand(model.trailY[i]);
            // Colour follows the floor band: above level is sky blue, below is amber, and level is
            // emerald.
            final int col = band > OotCompanionModel.BAND_LEVEL ? SKY_UP : (band < OotCompanionModel.BAND_LEVEL ? AMBER_DN : EMERALD);
            if (hasPrev && proj[2] == 0f) {
                // Keeps the RGB and replaces the alpha, so segments are semi-transparent. For
                // example, 0xFF38BDF8 becomes 0xAA38BDF8.
                strokeP.setColor((col & 0xFFFFFF) | 0xAA000000);
                c.drawLine(px, py, sx, sy, strokeP);
            }
            fillP.setColor(col);
            // Points whose proj[2] is positive get a smaller dot and are never joined by a
            // segment.
            c.drawCircle(sx, sy, (proj[2] > 0f ? 2f : 3.2f) * sc, fillP);
            px = sx;
            py = sy;
            hasPrev = (proj[2] == 0f);
        }
        // Every slot up to PIN_CAP is checked, and empty or unprojectable ones are skipped. Each
        // marker shows its one-based slot number.
        for (int p = 0; p < OotCompanionModel.PIN_CAP; p++) {
            if (!model.hasPin(p)) continue;
            if (!model.projectXZ(model.pinX[p], model.pinZ[p], proj)) continue;
            final float sx = cx + proj[0] * r, sy = cy + proj[1] * r;
            final int band = model.floorBand(model.pinY[p]);
            fillP.setColor(band > OotCompanionModel.BAND_LEVEL ? SKY_UP : (band < OotCompanionModel.BAND_LEVEL ? AMBER_DN : BRASS));
            c.drawCircle(sx, sy, 7f * sc, fillP);
            textP.setColor(BG_DARK);
            textP.setTextSize(9f * sc);
            c.drawText(String.valueOf(p + 1), sx - 2.5f * sc, sy + 3.2f * sc, textP);
        }
    }

    private void drawLinkHeading(Canvas c, float cx, float cy, float sc) {
        // В north-up режиме стрелка Линка поворачивается на yawDeg.
        final float rot = model.isHeadingUp() ? 0f : model.yawDeg;
        c.save();
        c.translate(cx, cy);
        c.rotate(rot);
        arrowPath.reset();
        // The arrow tip is 9*sc above the centre, with a notch at 3.5*sc below it between the two
        // rear corners.
        arrowPath.moveTo(0f, -9f * sc);
        arrowPath.lineTo(6.5f * sc, 7f * sc);
        arrowPath.lineTo(0f, 3.5f * sc);
        arrowPath.lineTo(-6.5f * sc, 7f * sc);
        arrowPath.close();
        fillP.setColor(TXT_HI);
        c.drawPath(arrowPath, fillP);
        c.restore();
    }

    private void drawRadarControls(Canvas c, float x, float y, float w, float sc) {
        // The radius label is truncated to whole metres, and the second label shows the mode that
        // is currently active.
        final String[] labels = {
                ((int) model.radiusMeters()) + "m",
                model.isHeadingUp() ? "H-Up" : "N-Up",
                "+ Pin", "Clear"
        };
        final int[] acts = {ACT_ZOOM, ACT_HEADING, ACT_PIN_ADD, ACT_PIN_CLEAR};
        final int[] cols = {BG_CARD, BG_CARD, EMERALD_DIM, BG_CARD};
        // Four buttons with three 6*sc gaps fill the given width. Their order must match acts and
        // cols.
        final float bw = (w - 18f * sc) / 4f;
        for (int i = 0; i < 4; i++) {
            final float bx = x + i * (bw + 6f * sc);
            drawPill(c, bx, y, bx + bw, y + 32f * sc, labels[i], cols[i], TXT_HI, sc);
            addHit(bx, y, bx + bw, y + 32f * sc, acts[i], 0);
        }
    }

    private void drawPinList(Canvas c, float x, float y, float w, float h, float sc) {
        // If the list area is too small, nothing is drawn and no Del buttons get hit areas.
        if (w < 60 || h < 40) return;
        tmpR.set(x, y, x + w, y + h);
        fillP.setColor(BG_PANEL);
        c.drawRoundRect(tmpR, 8f * sc, 8f * sc, fillP);
        final float rowH = 26f * sc;
        float yy = y + 20f * sc;
        int drawn = 0;
        // Rows are 26*sc apart, and listing stops once the next baseline would come within 8*sc of
        // the bottom, so later pins go unlisted.
        for (int p = 0; p < OotCompanionModel.PIN_CAP && yy < y + h - 8f * sc; p++) {
            if (!model.hasPin(p)) continue;
            textP.setColor(BRASS);
            textP.setTextSize(11f * sc);
            c.drawText((p + 1) + ". " + model.pinLabels[p] + "   " + model.formatPinDelta(p), x + 10f * sc, yy, textP);
            drawPill(c, x + w - 42f * sc, yy - 13f * sc, x + w - 8f * sc, yy + 5f * sc, "Del", BG_CARD, TXT_DIM, sc);
            // The Del target extends beyond its pill on every side to make it easier to hit.
            addHit(x + w - 46f * sc, yy - 16f * sc, x + w - 6f * sc, yy + 8f * sc, ACT_PIN_DEL, p);
            yy += rowH;
            drawn++;
        }
        // The hint appears whenever no row was drawn, whether no pin is set or no row fit.
        if (drawn == 0) {
            textP.setColor(TXT_DIM);
            textP.setTextSize(11f * sc);
            c.drawText("Tap '+ Pin' to mark chests or doors in 3D", x + 10f * sc, y + 24f * sc, textP);
        }
    }

    // ============================================================ ВКЛАДКА СНАРЯЖЕНИЕ
    private void drawGearTab(Canvas c, float P, float y, float w, float h, float sc) {
        final float cardH = 38f * sc;
        // Ряд экипировки: меч, щит, туника, сапоги.
        final String[] cNames = {"Sword", "Shield", "Tunic", "Boots"};
        // The second argument is the text cleanItemName falls back to when a slot yields nothing
        // usable.
        final String[] cVals = {
                OotCompanionModel.cleanItemName(model.equipWeapon, "---"),
                OotCompanionModel.cleanItemName(model.equipShield, "---"),
                OotCompanionModel.cleanItemName(model.equipArmor, "Kokiri"),
                OotCompanionModel.cleanItemName(model.equipBoot, "Kokiri"),
        };
        final float cw = (w - 18f * sc) / 4f;
        for (int i = 0; i < 4; i++) {
            final float cx = P + i * (cw + 6f * sc);
            // Only the tunic and boots are highlighted, and only when their name does not contain
            // Kokiri.
            final boolean warm = i >= 2 && !cVals[i].contains("Kokiri");
            drawCard(c, cx, y, cw, cardH, cNames[i], cVals[i], warm ? BRASS : TXT_HI, sc);
        }
        // Бутылки.
        float yy = y + cardH + 10f * sc;
        // Five bottle cards with four 6*sc gaps.
        final float bw = (w - 24f * sc) / 5f;
        for (int i = 0; i < 5; i++) {
            final int item = model.bottles[i];
            drawCard(c, P + i * (bw + 6f * sc), yy, bw, cardH, "Bottle " + (i + 1),
                    OotCompanionModel.bottleLabel(item), model.bottleColor(item), sc);
        }
        // Таблица боезапаса: 6 шкал, по 3 в ряд.
        yy += cardH + 12f * sc;
        final float gw = (w - 16f * sc) / 3f;
        // Gauge height is half of the space left after a 24*sc margin, clamped to between 24*sc
        // and 34*sc. At sc = 1 with 80 px left, it is (80 - 24) / 2 = 28.
        final float gh = Math.min(34f * sc, Math.max(24f * sc, (y + h - yy - 24f * sc) / 2f));
        for (int i = 0; i < 6; i++) {
            // Gauges 0 to 2 form the first row and 3 to 5 the second.
            final int col = i % 3, row = i / 3;
            final float gx = P + col * (gw + 8f * sc);
            final float gy = yy + row * (gh + 6f * sc);
            final int cur = model.ammo[i];
            // The gauge maximum is raised to the current count when that exceeds the cap. For
            // example, 45 with a cap of 40 shows 45/45 and a full bar.
            final int maxV = Math.max(cur, model.ammoCap[i]);
            drawGauge(c, gx, gy, gw, gh, OotCompanionModel.AMMO_LABELS[i], cur, maxV, sc);
        }
    }

    // ============================================================ ВКЛАДКА АЛТАРЬ
    private void drawAltarTab(Canvas c, float P, float y, float w, float h, float sc) {
        // Three stones with two 6*sc gaps.
        final float stoneW = (w - 12f * sc) / 3f;
        final float stoneH = 34f * sc;
        // Три духовных камня вверху.
        for (int i = 0; i < 3; i++) {
            final boolean on = model.hasStone(i);
            final float sx = P + i * (stoneW + 6f * sc);
            drawPill(c, sx, y, sx + stoneW, y + stoneH, OotCompanionModel.STONE_NAMES[i],
                    on ? EMERALD_DIM : BG_CARD, on ? TXT_HI : TXT_DIM, sc);
        }
        float yy = y + stoneH + 8f * sc;
        // Шесть медальонов 2 x 3.
        final float mw = (w - 12f * sc) / 3f;
        final float mh = 25f * sc;
        for (int i = 0; i < 6; i++) {
            final boolean on = model.hasMedallion(i);
            final float mx = P + (i % 3) * (mw + 6f * sc);
            final float my = yy + (i / 3) * (mh + 5f * sc);
            drawPill(c, mx, my, mx + mw, my + mh, OotCompanionModel.MEDALLION_NAMES[i],
                    on ? (OotCompanionModel.MEDALLION_COLORS[i] & 0xFFFFFF) | 0x44000000 : BG_CARD,
                    on ? OotCompanionModel.MEDALLION_COLORS[i] : TXT_DIM, sc);
        }
        // Moves yy past both medallion rows: two 25*sc heights plus 16*sc.
        yy += 2 * 25f * sc + 16f * sc;
        // Ключи данжей по сетке 2 колонки.
        final float kw = (w - 6f * sc) / 2f;
        for (int i = 0; i < 8; i++) {
            final float ky = yy + (i / 2) * 20f * sc;
            // Key rows that would reach into the bottom 24*sc, where the skulltula gauge sits, are
            // skipped.
            if (ky < y + h - 24f * sc) {
                final float kx = P + (i % 2) * (kw + 6f * sc);
                // The entry matching dungeonIdx is drawn in brass.
                textP.setColor(model.dungeonIdx == i ? BRASS : TXT_DIM);
                textP.setTextSize(11f * sc);
                c.drawText(OotCompanionModel.DUNGEON_NAMES[i] + ": " + model.smallKeys[i], kx + 4f * sc, ky + 14f * sc, textP);
            }
        }
        // Шкала Golden Skulltula к следующей милестоуне.
        final int goal = OotCompanionModel.nextSkulltulaMilestone(model.tokens);
        // The gauge sits at the very bottom of the tab body, and drawGauge shows an empty bar if
        // the goal is zero or less.
        final float gy = y + h - 24f * sc;
        drawGauge(c, P, gy, w, 24f * sc, "Gold Skulltulas", model.tokens, goal, sc);
    }

    // ============================================================ ВКЛАДКА ОКАРИНА
    private void drawOcarinaTab(Canvas c, float P, float y, float w, float h, float sc) {
        final float stateH = 28f * sc;
        final boolean ready = model.canPlayOcarina;
        drawPill(c, P, y, P + w * 0.56f, y + stateH,
                ready ? "READY: TAP SONG TO PLAY" : "HOLD OCARINA IN GAME",
                ready ? EMERALD_DIM : BG_CARD, ready ? EMERALD : AMBER_DN, sc);
        final float modeX = P + w * 0.58f;
        // The STOP button takes space only while seqTag is non-negative.
        final float stopW = model.seqTag >= 0 ? 54f * sc : 0f;
        final float modeRight = P + w - stopW - (stopW > 0 ? 4f * sc : 0f);
        drawPill(c, modeX, y, modeRight, y + stateH,
                model.isClassicOcarina() ? "Classic Pad" : "Normal Pad", BG_CARD, BRASS, sc);
        // The mode target runs right up to the STOP button, covering the 4*sc gap that its pill
        // leaves out.
        addHit(modeX, y, P + w - stopW, y + stateH, ACT_OCARINA_MODE, 0);
        if (stopW > 0) {
            drawPill(c, P + w - stopW, y, P + w, y + stateH, "STOP", CRIMSON, TXT_HI, sc);
            addHit(P + w - stopW, y, P + w, y + stateH, ACT_ABORT, 0);
        }
        // 12 плиток песен: 3 колонки на широкой области, иначе 2.
        final float rowH = 38f * sc;
        final float songTop = y + stateH + 8f * sc;
        // The song grid gets at least 60*sc of height even when the body is short.
        final float songAreaH = Math.max(60f * sc, h - stateH - rowH - 16f * sc);
        // The width is compared with 420 in raw pixels, not scaled by sc.
        final int songAreaCols = w >= 420f ? 3 : 2;
        // Ceiling division: 12 songs over 3 columns gives 4 rows, and over 2 columns gives 6 rows.
        final int songAreaRows = (12 + songAreaCols - 1) / songAreaCols;
        final float tileW = (w - (songAreaCols - 1) * 6f * sc) / songAreaCols;
        // For example, songAreaH = 300 over 4 rows at sc = 1 gives tiles (300 - 15) / 4 = 71.25 px
        // tall.
        final float tileH = (songAreaH - (songAreaRows - 1) * 5f * sc) / songAreaRows;
        for (int i = 0; i < 12; i++) {
            final float tx = P + (i % songAreaCols) * (tileW + 6f * sc);
            final float ty = songTop + (i / songAreaCols) * (tileH + 5f * sc);
            drawSongTile(c, i, tx, ty, tileW, tileH, sc);
        }
        // Пять кнопок нот.
        drawNotePad(c, P, y + h - rowH, w, rowH, sc);
    }

    private void drawSongTile(Canvas c, int i, float x, float y, float w, float h, float sc) {
        final boolean have = model.hasSong(i);
        final boolean curSong = model.seqTag == i; // эта песня сейчас проигрывается
        tmpR.set(x, y, x + w, y + h);
        fillP.setColor(curSong ? EMERALD_DIM : (have ? BG_PANEL : BG_CARD));
        c.drawRoundRect(tmpR, 7f * sc, 7f * sc, fillP);
        if (curSong) {
            strokeP.setColor(EMERALD);
            strokeP.setStrokeWidth(2f * sc);
            c.drawRoundRect(tmpR, 7f * sc, 7f * sc, strokeP);
        }
        textP.setColor(have ? TXT_HI : TXT_DIM);
        textP.setTextSize(10f * sc);
        c.drawText(OotCompanionModel.SONG_NAMES[i], x + 6f * sc, y + 13f * sc, textP);
        // Мини-сетка нот песни; текущая нота выделена.
        final int[] notes = OotCompanionModel.SONG_NOTES[i];
        final float my = y + h * 0.56f;
        // Dot spacing is capped at 16*sc and shrinks to fit narrow tiles. The max(1, ...) guards
        // against division by zero for an empty note list.
        final float spacing = Math.min(16f * sc, (w - 14f * sc) / Math.max(1, notes.length));
        for (int n = 0; n < notes.length; n++) {
            final float nx = x + 8f * sc + n * spacing;
            // Note value 2 sits on the centre line, and each step moves the dot 2.8*sc. Value 4 is
            // drawn 5.6*sc higher and value 0 is 5.6*sc lower.
            final float ny = my + (2 - notes[n]) * 2.8f * sc;
            // The dot is highlighted only when this song is the one playing and its index equals
            // seqStep.
            final boolean cur = curSong && model.seqStep == n;
            fillP.setColor(cur ? BRASS : (have ? OotCompanionModel.SONG_ACCENT_COLORS[i] : TXT_DIM));
            c.drawCircle(nx, ny, cur ? 3.5f * sc : 2.2f * sc, fillP);
        }
        // Songs the model reports as not owned get no hit area, so tapping them does nothing.
        if (have) addHit(x, y, x + w, y + h, ACT_PLAY_SONG, i);
    }

    private void drawNotePad(Canvas c, float P, float y, float w, float h, float sc) {
        final float bw = (w - 24f * sc) / 5f;
        for (int i = 0; i < 5; i++) {
            final float bx = P + i * (bw + 6f * sc);
            final String label = model.noteButtonLabel(i) + " (" + OotCompanionModel.NOTE_PITCH_NAMES[i] + ")";
            // Одиночная нота кнопки i проигрывается с тегом 100 + i.
            final boolean active = model.seqTag == 100 + i;
            drawPill(c, bx, y, bx + bw, y + h, label, active ? EMERALD : BG_CARD,
                    active ? BG_DARK : TXT_HI, sc);
            addHit(bx, y, bx + bw, y + h, ACT_TAP_NOTE, i);
        }
    }

    /**
     * Draws a rounded pill with bold centred text, then resets textP to the default typeface so
     * later text is not bold.
     */
    private void drawPill(Canvas c, float l, float t, float r, float b, String label, int bg, int fg, float sc) {
        tmpR.set(l, t, r, b);
        fillP.setColor(bg);
        c.drawRoundRect(tmpR, 7f * sc, 7f * sc, fillP);
        textP.setColor(fg);
        textP.setTextSize(10.5f * sc);
        textP.setTypeface(Typeface.DEFAULT_BOLD);
        final float tw = textP.measureText(label);
        // The text is centred horizontally by its measured width. For l = 0, r = 100 and tw = 40
        // it starts at x = 30, and the baseline sits 3.8*sc below the vertical middle.
        c.drawText(label, (l + r - tw) * 0.5f, (t + b) * 0.5f + 3.8f * sc, textP);
        textP.setTypeface(Typeface.DEFAULT);
    }

    private void drawCard(Canvas c, float x, float y, float w, float h, String title, String value, int valCol, float sc) {
        tmpR.set(x, y, x + w, y + h);
        fillP.setColor(BG_PANEL);
        c.drawRoundRect(tmpR, 7f * sc, 7f * sc, fillP);
        textP.setColor(TXT_DIM);
        textP.setTextSize(9f * sc);
        c.drawText(title, x + 6f * sc, y + 12f * sc, textP);
        textP.setColor(valCol);
        textP.setTextSize(11f * sc);
        c.drawText(value, x + 6f * sc, y + 29f * sc, textP);
    }

    private void drawGauge(Canvas c, float x, float y, float w, float h, String label, int cur, int max, float sc) {
        tmpR.set(x, y, x + w, y + h);
        fillP.setColor(BG_CARD);
        c.drawRoundRect(tmpR, 6f * sc, 6f * sc, fillP);
        // The fill fraction is clamped to 0 to 1, and a max of zero or less gives an empty bar.
        // For example, cur 30 and max 50 fill 60% of the width.
        final float frac = max > 0 ? Math.max(0f, Math.min(1f, (float) cur / max)) : 0f;
        tmpR.set(x, y, x + w * frac, y + h);
        fillP.setColor(EMERALD_DIM);
        c.drawRoundRect(tmpR, 6f * sc, 6f * sc, fillP);
        textP.setColor(TXT_HI);
        textP.setTextSize(10.5f * sc);
        c.drawText(label + ": " + cur + "/" + max, x + 8f * sc, y + h * 0.5f + 3.8f * sc, textP);
    }

    private void drawCenteredBanner(Canvas c, float W, float y, float H, String msg) {
        textP.setColor(TXT_DIM);
        // Banner text uses a fixed 14 px size that is not scaled by sc. Its x is clamped to at
        // least 12 so long messages start at the left margin.
        textP.setTextSize(14f);
        final float tw = textP.measureText(msg);
        c.drawText(msg, Math.max(12f, (W - tw) * 0.5f), (y + H) * 0.5f, textP);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for ACTION_DOWN is what makes Android deliver the later ACTION_UP. Only
        // the position at release is tested, so a drag that ends on a control triggers it.
        if (event.getActionMasked() != MotionEvent.ACTION_UP) return event.getActionMasked() == MotionEvent.ACTION_DOWN;
        final float x = event.getX(), y = event.getY();
        // The search runs backwards so that where hit areas overlap, the most recently added one
        // wins.
        for (int i = hitCount - 1; i >= 0; i--) {
            if (hitRects[i].contains(x, y)) {
                dispatchHit(hitAct[i], hitArg[i]);
                return true;
            }
        }
        // A release outside every control is still consumed.
        return true;
    }

    private void dispatchHit(int act, int arg) {
        // The model switches tab before the listener is told, so the listener already sees the new
        // tab.
        if (act == ACT_TAB) {
            model.selectTab(arg);
            actions.onSelectTab(arg);
        } else if (act == ACT_PLAY_SONG) {
            actions.onPlaySong(arg);
        } else if (act == ACT_TAP_NOTE) {
            actions.onTapNote(arg);
        } else if (act == ACT_ABORT) {
            actions.onAbortSeq();
        } else if (act == ACT_ZOOM) {
            // Zoom, heading mode and ocarina pad mode change only the model and fire no callback.
            model.cycleZoom();
        } else if (act == ACT_HEADING) {
            model.toggleHeadingUp();
        } else if (act == ACT_OCARINA_MODE) {
            model.toggleClassicOcarina();
        } else if (act == ACT_PIN_ADD) {
            actions.onPinAdd();
        } else if (act == ACT_PIN_CLEAR) {
            actions.onPinClear();
        } else if (act == ACT_PIN_DEL) {
            actions.onPinRemove(arg);
        } else if (act == ACT_CLOSE_DRAWER) {
            actions.onCloseDrawer();
        }
        // Each handled tap triggers a redraw, which also rebuilds the hit table for the new state.
        invalidate();
    }
}
