package dev.daltavik.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

/**
 * Crops a picked picture to a square game cover. Started by Covers with the picture's URI as its
 * data and the game's order id as the extra "id"; the user moves and sizes the square (drag,
 * pinch or a corner; a controller's D-pad moves it and L/R size it), and "Use" saves it with
 * {@link Covers#save}, at most {@link Covers#MAX} pixels a side. Ends with RESULT_FIRST_USER
 * when the cover is saved, RESULT_FIRST_USER + 1 when the picture cannot be read.
 */
public class CropActivity extends Activity {

    /** Pictures are decoded down toward this many pixels on the long side. */
    private static final int DECODE_PX = 2048;

    private CropView crop;
    private String id;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        applyOverrideConfiguration(NxApp.night(base));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        id = getIntent().getStringExtra("id");
        Uri uri = getIntent().getData();
        Bitmap picture = uri == null || id == null ? null : decode(this, uri);
        if (picture == null) {
            setResult(RESULT_FIRST_USER + 1);
            finish();
            return;
        }
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Ui.col(this, R.color.bn_bg));
        int pad = Ui.dp(this, 16);
        page.setPadding(pad, pad, pad, pad);
        page.addView(Ui.heading(this, Tx.s(R.string.game_choose_the_square_for_the_cover)));
        crop = new CropView(this, picture);
        if (state != null && state.containsKey("crop")) crop.set(state.getFloatArray("crop"));
        LinearLayout.LayoutParams cropLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        cropLp.topMargin = cropLp.bottomMargin = pad;
        page.addView(crop, cropLp);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.END);
        buttons.addView(ReleasePage.plain(this, Tx.s(R.string.common_cancel), v -> {
            setResult(RESULT_CANCELED);
            finish();
        }));
        View use = Ui.button(this, Tx.s(R.string.game_use_this_square), Ui.Kind.PRIMARY, v -> use());
        LinearLayout.LayoutParams useLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        useLp.leftMargin = pad;
        buttons.addView(use, useLp);
        page.addView(buttons);
        setContentView(page);
        crop.requestFocus();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (crop != null) out.putFloatArray("crop", crop.get());
    }

    /** A, Enter or Start saves the square; B goes back without a cover. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_BUTTON_START) {
            use();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BUTTON_B) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Saves the chosen square as the cover and ends. */
    private void use() {
        Bitmap cover = crop.cropped(Covers.MAX);
        if (Covers.save(this, id, cover)) {
            setResult(RESULT_FIRST_USER);
            finish();
        } else {
            Toast.makeText(this, Tx.s(R.string.game_cover_could_not_be_saved), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The picture at {@code uri}, sampled down toward {@link #DECODE_PX} and turned upright as
     * its EXIF orientation says; null when it cannot be read as a picture.
     */
    static Bitmap decode(Context c, Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = c.getContentResolver().openInputStream(uri)) {
                if (in == null) return null;
                BitmapFactory.decodeStream(in, null, bounds);
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= DECODE_PX) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap;
            try (InputStream in = c.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) return null;
            int degrees = 0;
            try (InputStream in = c.getContentResolver().openInputStream(uri)) {
                if (in != null) {
                    int o = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
                    degrees = o == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                            : o == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                            : o == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
                }
            } catch (IOException | RuntimeException e) {
                // No readable EXIF: the picture is taken as it is stored.
            }
            if (degrees == 0) return bitmap;
            Matrix m = new Matrix();
            m.postRotate(degrees);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        } catch (IOException | SecurityException | OutOfMemoryError e) {
            Log.w("daltavik", "cover picture " + uri + ": " + e);
            return null;
        }
    }

    /**
     * The picture fitted to the view with a square over it, in picture pixels: its center and
     * side. The square always lies inside the picture.
     */
    static final class CropView extends View {
        private final Bitmap picture;
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        private final Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint shade = new Paint();
        private final ScaleGestureDetector pinch;
        /** The square: center x, center y and side, in picture pixels. */
        private float cx, cy, side;
        /** Picture-to-view scale and offset of the last layout. */
        private float scale = 1, left, top;
        /** The touch drags a corner (sizing) rather than the square. */
        private boolean sizing;
        private float lastX, lastY;

        CropView(Context c, Bitmap picture) {
            super(c);
            this.picture = picture;
            setFocusable(true);
            setFocusableInTouchMode(true);
            frame.setStyle(Paint.Style.STROKE);
            frame.setStrokeWidth(Ui.dp(c, 2));
            frame.setColor(Ui.col(c, R.color.bn_banana_deep));
            shade.setColor(0x99000000);
            // The largest square, centered.
            side = Math.min(picture.getWidth(), picture.getHeight());
            cx = picture.getWidth() / 2f;
            cy = picture.getHeight() / 2f;
            pinch = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector d) {
                    resize(side / d.getScaleFactor());
                    return true;
                }
            });
        }

        float[] get() {
            return new float[]{cx, cy, side};
        }

        void set(float[] v) {
            if (v == null || v.length != 3) return;
            cx = v[0];
            cy = v[1];
            resize(v[2]);
        }

        /** The smallest square: 1/8 of the picture's short side, and at least 16 pixels. */
        private float minSide() {
            return Math.max(16, Math.min(picture.getWidth(), picture.getHeight()) / 8f);
        }

        private void resize(float s) {
            side = Math.max(Math.min(minSide(), Math.min(picture.getWidth(), picture.getHeight())),
                    Math.min(s, Math.min(picture.getWidth(), picture.getHeight())));
            move(0, 0);
        }

        /** Moves the square by dx, dy picture pixels, kept inside the picture. */
        private void move(float dx, float dy) {
            float h = side / 2;
            cx = Math.max(h, Math.min(picture.getWidth() - h, cx + dx));
            cy = Math.max(h, Math.min(picture.getHeight() - h, cy + dy));
            invalidate();
        }

        /** The square cut from the picture, at most {@code max} pixels a side. */
        Bitmap cropped(int max) {
            int s = Math.max(1, Math.round(side));
            int x = Math.max(0, Math.min(picture.getWidth() - s, Math.round(cx - side / 2)));
            int y = Math.max(0, Math.min(picture.getHeight() - s, Math.round(cy - side / 2)));
            Bitmap out = Bitmap.createBitmap(picture, x, y, s, s);
            return s > max ? Bitmap.createScaledBitmap(out, max, max, true) : out;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            scale = Math.min(w / picture.getWidth(), h / picture.getHeight());
            left = (w - picture.getWidth() * scale) / 2;
            top = (h - picture.getHeight() * scale) / 2;
            RectF shown = new RectF(left, top, left + picture.getWidth() * scale,
                    top + picture.getHeight() * scale);
            canvas.drawBitmap(picture, null, shown, paint);
            RectF sq = square();
            // Everything outside the square is shaded.
            Path outside = new Path();
            outside.setFillType(Path.FillType.EVEN_ODD);
            outside.addRect(shown, Path.Direction.CW);
            outside.addRect(sq, Path.Direction.CW);
            canvas.drawPath(outside, shade);
            canvas.drawRect(sq, frame);
            float k = Ui.dp(getContext(), 14);
            for (float[] c : new float[][]{{sq.left, sq.top}, {sq.right, sq.top},
                    {sq.left, sq.bottom}, {sq.right, sq.bottom}}) {
                canvas.drawCircle(c[0], c[1], k / 2, frame);
            }
        }

        /** The square in view coordinates. */
        private RectF square() {
            float h = side / 2;
            return new RectF(left + (cx - h) * scale, top + (cy - h) * scale,
                    left + (cx + h) * scale, top + (cy + h) * scale);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            pinch.onTouchEvent(e);
            if (pinch.isInProgress() || e.getPointerCount() > 1) {
                sizing = false;
                lastX = Float.NaN;
                return true;
            }
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    RectF sq = square();
                    float grab = Ui.dp(getContext(), 28);
                    sizing = Math.min(Math.abs(e.getX() - sq.left), Math.abs(e.getX() - sq.right)) < grab
                            && Math.min(Math.abs(e.getY() - sq.top), Math.abs(e.getY() - sq.bottom)) < grab;
                    lastX = e.getX();
                    lastY = e.getY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (Float.isNaN(lastX) || scale <= 0) {
                        lastX = e.getX();
                        lastY = e.getY();
                        return true;
                    }
                    if (sizing) {
                        // A corner is as far from the center as half the side along each axis.
                        float dx = Math.abs(e.getX() - (left + cx * scale));
                        float dy = Math.abs(e.getY() - (top + cy * scale));
                        resize(2 * Math.max(dx, dy) / scale);
                    } else {
                        move((e.getX() - lastX) / scale, (e.getY() - lastY) / scale);
                    }
                    lastX = e.getX();
                    lastY = e.getY();
                    return true;
                default:
                    return true;
            }
        }

        /** The D-pad moves the square by a tenth of its side; L1/R1, -/+ size it. */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            float step = side / 10;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT: move(-step, 0); return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT: move(step, 0); return true;
                case KeyEvent.KEYCODE_DPAD_UP: move(0, -step); return true;
                case KeyEvent.KEYCODE_DPAD_DOWN: move(0, step); return true;
                case KeyEvent.KEYCODE_BUTTON_L1:
                case KeyEvent.KEYCODE_MINUS:
                    resize(side * 0.9f);
                    return true;
                case KeyEvent.KEYCODE_BUTTON_R1:
                case KeyEvent.KEYCODE_PLUS:
                case KeyEvent.KEYCODE_EQUALS:
                    resize(side / 0.9f);
                    return true;
                default:
                    return super.onKeyDown(keyCode, event);
            }
        }
    }
}
