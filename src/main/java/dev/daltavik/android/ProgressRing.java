package dev.daltavik.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.text.NumberFormat;

/**
 * A ring that fills with progress, or spins while the amount is unknown. The large ring shows
 * the percentage in its middle; either size can show a short mark there instead ("!", "II").
 */
final class ProgressRing extends View {

    private final int base;
    private final boolean large;
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    /** The fraction done, 0 to 1, or below 0 while unknown. */
    private float fraction = -1f;
    private String mark;

    /** A ring in {@code colour}; {@code large} for the tile's main ring (thicker, with a percentage). */
    ProgressRing(Context c, int colour, boolean large) {
        super(c);
        this.base = colour;
        this.large = large;
        track.setStyle(Paint.Style.STROKE);
        track.setColor(0x40FFFFFF);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeCap(Paint.Cap.ROUND);
        arc.setColor(colour);
        label.setTextAlign(Paint.Align.CENTER);
        label.setColor(Color.WHITE);
        label.setTypeface(Typeface.create(Typeface.DEFAULT, 800, false));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /** The colour the ring was made with. */
    int baseColor() {
        return base;
    }

    /** Sets the fraction done (0 to 1); a negative value spins the ring instead. */
    void set(float f) {
        float next = f < 0 ? -1f : Math.min(1f, f);
        if (next == fraction) return;
        fraction = next;
        invalidate();
    }

    /** Sets the ring's colour and the mark in its middle (null for none). */
    void look(int colour, String mark) {
        if (arc.getColor() == colour && java.util.Objects.equals(this.mark, mark)) return;
        arc.setColor(colour);
        this.mark = mark;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(w, h);
        if (size <= 0) return;
        float stroke = Math.max(2f, size * (large ? 0.09f : 0.14f));
        track.setStrokeWidth(stroke);
        arc.setStrokeWidth(stroke);
        float cx = getPaddingLeft() + w / 2f, cy = getPaddingTop() + h / 2f;
        float r = (size - stroke) / 2f;
        box.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawOval(box, track);
        if (fraction < 0) {
            // One turn every 1.2 s, drawn as a quarter arc.
            float turn = (SystemClock.uptimeMillis() % 1200L) / 1200f * 360f;
            canvas.drawArc(box, turn - 90f, 100f, false, arc);
            postInvalidateOnAnimation();
        } else if (fraction > 0) {
            canvas.drawArc(box, -90f, 360f * fraction, false, arc);
        }
        String middle = mark != null ? mark
                : large && fraction >= 0 ? NumberFormat.getPercentInstance().format(fraction) : null;
        if (middle == null) return;
        label.setTextSize(size * (mark != null ? (large ? 0.36f : 0.5f) : 0.24f));
        if (mark != null) label.setColor(arc.getColor());
        else label.setColor(Color.WHITE);
        canvas.drawText(middle, cx, cy - (label.descent() + label.ascent()) / 2f, label);
    }
}
