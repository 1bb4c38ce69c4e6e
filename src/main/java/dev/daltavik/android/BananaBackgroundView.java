package dev.daltavik.android;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.View;

import java.io.File;
import java.util.HashMap;

/** Home-surface background: mode 0 is the drifting banana grid, mode 2 a user picture, mode 1 plain */
public final class BananaBackgroundView extends View implements Choreographer.FrameCallback {
    /**
     * POP_MS is the spin-away. The tile then stays hidden until RESPAWN_MS and regrows over
     * GROW_MS, so one pop lasts 5380 ms in all.
     */
    private static final long POP_MS = 260L;
    private static final long RESPAWN_MS = 5000L;
    private static final long GROW_MS = 380L;
    private static final int SHARDS = 7;
    /**
     * A frame closer than 15 ms to the last accepted one does not advance the drift, so on a 120
     * Hz display roughly every other frame redraws.
     */
    private static final long MIN_FRAME_NS = 15_000_000L;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final int baseAlpha;
    private final float density;
    /**
     * Maps a tile key from BananaGrid.key to the uptimeMillis of its pop. onDraw prunes entries
     * once they are 5380 ms old.
     */
    private final HashMap<Long, Long> popped = new HashMap<>();
    private final Paint shard = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint scrim = new Paint();
    private final Paint picPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap banana;
    private Bitmap picture;
    private int mode;
    private Runnable onPop;
    private double phase;
    private boolean wanted;
    private boolean attached;
    private boolean posted;
    private long lastNs;

    public BananaBackgroundView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        boolean dark = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // Dark theme gets fainter tiles, 40 against 72 out of 255.
        baseAlpha = dark ? 40 : 72;
        paint.setAlpha(baseAlpha);
        shard.setColor(context.getColor(R.color.bn_banana_deep));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Select which background look to show. A missing or unreadable own
     * picture (mode 2) falls back to mode 1
     */
    public void setLook(int look) {
        mode = look;
        // Cleared first so that leaving mode 2 drops the old bitmap, and a failed reload never
        // shows it.
        picture = null;
        if (look == 2) {
            File f = UiLook.backgroundFile(getContext());
            if (f.isFile()) {
                picture = BitmapFactory.decodeFile(f.getPath());
            }
            if (picture == null) {
                mode = 1;
            }
        }
        // Own picture can be anything; the theme-coloured veil keeps the
        // content on top legible.
        scrim.setColor(getContext().getColor(R.color.bn_bg));
        scrim.setAlpha(150);
        update();
        invalidate();
    }

    /** Animation only runs while wanted && attached */
    public void setRunning(boolean running) {
        wanted = running;
        update();
    }

    /**
     * Only the banana grid animates, and never while the system animator scale is off.
     */
    private boolean running() {
        return mode == 0 && wanted && attached && ValueAnimator.areAnimatorsEnabled();
    }

    private void update() {
        boolean want = running();
        if (want && !posted) {
            // Zero marks "no baseline", so the first frame after a restart adopts its own time
            // instead of adding the paused interval.
            lastNs = 0;
            posted = true;
            Choreographer.getInstance().postFrameCallback(this);
        } else if (!want && posted) {
            posted = false;
            Choreographer.getInstance().removeFrameCallback(this);
        }
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // Frame callbacks are one-shot. The flag must be cleared before the early return, or a
        // later update() would think one is still posted and never post again.
        posted = false;
        if (!running()) {
            return;
        }
        if (lastNs == 0) {
            lastNs = frameTimeNanos;
        }
        long delta = frameTimeNanos - lastNs;
        // Below the threshold lastNs is kept, so elapsed time accumulates until the next accepted
        // frame.
        if (delta >= MIN_FRAME_NS) {
            // Cap elapsed time so a long pause resumes smoothly, not instantly
            phase += Math.min(delta, 100_000_000L) / 1_000_000_000.0;
            lastNs = frameTimeNanos;
            invalidate();
        }
        posted = true;
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        update();
    }

    @Override
    protected void onDetachedFromWindow() {
        // attached is cleared before super, so the frame callback is removed while the view is
        // still attached.
        attached = false;
        update();
        super.onDetachedFromWindow();
    }

    private Bitmap banana() {
        if (banana == null) {
            // Drawn once at 76 dp (152 px at density 2) and cached. max(1) keeps createBitmap from
            // getting a zero size.
            int size = Math.max(1, Math.round(BananaGrid.TILE_DP * density));
            Drawable drawable = getContext().getDrawable(R.drawable.ic_banana);
            banana = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, size, size);
            drawable.draw(new Canvas(banana));
        }
        return banana;
    }

    /** Fires on new pops, not on re-taps of a popped tile */
    public void setOnPop(Runnable onPop) {
        this.onPop = onPop;
    }

    /**
     * Pop the tile (if any) under the point, converting just that tile and
     * leaving its neighbours untouched. Returns true if a tile was popped
     */
    public boolean popAt(float x, float y) {
        // These offsets must equal onDraw's SPEED_X_DP and SPEED_Y_DP drift, or taps land on tiles
        // that are drawn elsewhere.
        long id = BananaGrid.hit(x, y, getWidth(), getHeight(),
                BananaGrid.SPEED_X_DP * phase * density, BananaGrid.SPEED_Y_DP * phase * density, density);
        if (mode != 0 || id == BananaGrid.NONE) {
            return false;
        }
        long now = SystemClock.uptimeMillis();
        Long last = popped.get(id);
        // Already popped and not yet respawned; the spin and shards belong to
        // the original pop, so repeated taps must not re-trigger them
        if (last != null && now - last < RESPAWN_MS + GROW_MS) {
            return false;
        }
        popped.put(id, now);
        invalidate();
        if (!running()) {
            // Idle worlds don't animate, but the regrow window still needs one
            // settle frame once it's due
            postInvalidateDelayed(RESPAWN_MS + GROW_MS);
        }
        if (onPop != null) {
            onPop.run();
        }
        return true;
    }

    /**
     * Expects the canvas already translated to the tile centre. half is half the bitmap width, so
     * the bitmap is centred on the origin and rotation and scale pivot there. poppedAt is the pop
     * time, or null for an intact tile.
     */
    private void drawBanana(Canvas canvas, Bitmap img, float half, Long poppedAt,
            long now, boolean flip) {
        float sc = 1;
        // Negative = intact (no shards). Initialised so no path can read a
        // stale value into the shard-drawing condition
        float age = -1;
        float a = 1;
        if (poppedAt != null) {
            long dt = now - poppedAt;
            // Animators off: the tile simply disappears instead of spinning away
            boolean animate = ValueAnimator.areAnimatorsEnabled();
            if (dt < POP_MS && animate) {
                // t falls from 1 to 0 over the pop. At dt = 130 ms, t = 0.5, age = 0.75, scale is
                // about 1.34 and alpha is half.
                float t = 1f - dt / (float) POP_MS;
                a = t;
                age = 1f - t * t;  // ease-out
                sc = 1f + 0.45f * age;
            } else if (dt < RESPAWN_MS || (!animate && dt < RESPAWN_MS + GROW_MS)) {
                return;
            } else {
                // Regrow scale is 0 at t = 0, about 1.03 at t = 0.5 and settles at 1 at t = 1.
                // Alpha is full from halfway.
                float t = Math.min(1f, (dt - RESPAWN_MS) / (float) GROW_MS);
                float u = t - 1f;
                sc = Math.max(0f, 1f + 2.2f * u * u * u + 1.2f * u * u);  // overshoot
                a = Math.min(1f, t * 2f);
            }
        }
        if (age >= 0) {
            // Seven dots fly out to about 44 dp and shrink to 40 % of their size. They fade from
            // three times the tile alpha (capped at 255) to zero.
            float travel = 34f * density * 1.3f * age;
            float dot = 3.2f * density * (1f - 0.6f * age);
            shard.setAlpha((int) (Math.min(255, baseAlpha * 3) * (1f - age)));
            for (int i = 0; i < SHARDS; i++) {
                double ang = 2 * Math.PI * i / SHARDS + 0.4;
                canvas.drawCircle((float) Math.cos(ang) * travel,
                        (float) Math.sin(ang) * travel, dot, shard);
            }
        }
        // paint is shared by every tile, so its alpha is put back to baseAlpha after each draw.
        paint.setAlpha(Math.round(baseAlpha * a));
        canvas.save();
        // Alternate rows tilt opposite ways
        canvas.rotate(flip ? 28f : -8f);
        canvas.scale(sc, sc);
        canvas.drawBitmap(img, -half, -half, paint);
        canvas.restore();
        paint.setAlpha(baseAlpha);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) {
            return;
        }
        if (mode == 2 && picture != null) {
            // Centre-crop: the larger ratio fills both sides. A 1000x1000 picture in a 1080x2400
            // view scales by 2.4 and shifts left by 660 px.
            float scale = Math.max(w / (float) picture.getWidth(),
                    h / (float) picture.getHeight());
            canvas.save();
            canvas.translate((w - picture.getWidth() * scale) / 2f,
                    (h - picture.getHeight() * scale) / 2f);
            canvas.scale(scale, scale);
            canvas.drawBitmap(picture, 0, 0, picPaint);
            canvas.restore();
            // A picture has arbitrary content -- the veil, not the pixels,
            // guarantees the text reads
            canvas.drawRect(0, 0, w, h, scrim);
            return;
        }
        if (mode != 0) {
            return;
        }
        Bitmap img = banana();
        float sx = BananaGrid.STEP_DP * density;
        float sy = BananaGrid.ROW_DP * density;
        float half = img.getWidth() / 2f;
        double ox = BananaGrid.SPEED_X_DP * phase * density;
        double oy = BananaGrid.SPEED_Y_DP * phase * density;
        // j0 counts pairs of rows, so subtracting 2*j0 keeps each row's parity, and with it its
        // half-step offset and tilt.
        int i0 = (int) Math.floor(ox / sx);
        int j0 = (int) Math.floor(oy / (sy * 2));
        // The background rotates about the view centre, so the tiles that can
        // appear must cover the rotated diagonal far out to every corner
        float ccx = w / 2f;
        float ccy = h / 2f;
        float diag = (float) Math.hypot(w, h) / 2f + sx;
        int ni = (int) Math.ceil(diag / sx) + 1;
        int nj = ((int) Math.ceil(diag / sy / 2f) + 1) * 2;
        long now = SystemClock.uptimeMillis();
        if (!popped.isEmpty()) {
            // Pruning here keeps the map limited to tiles still animating.
            popped.values().removeIf(t -> now - t >= RESPAWN_MS + GROW_MS);
        }
        canvas.save();
        canvas.rotate(BananaGrid.GRID_DEG, ccx, ccy);
        for (int j = -nj; j <= nj; j++) {
            // Subtracting i0 and j0 cancels whole steps of drift, so drawn positions stay near the
            // centre however large phase grows. row and col still name the world tile that popAt
            // keys on.
            int row = j - 2 * j0 - 1;
            for (int i = -ni; i <= ni; i++) {
                int col = i - i0 - 1;
                canvas.save();
                canvas.translate((float) BananaGrid.centreX(row, col, sx, ox) + ccx,
                        (float) BananaGrid.centreY(row, sy, oy) + ccy);
                drawBanana(canvas, img, half,
                        popped.isEmpty() ? null : popped.get(BananaGrid.key(row, col)),
                        now, BananaGrid.shifted(row));
                canvas.restore();
            }
        }
        canvas.restore();
    }
}
