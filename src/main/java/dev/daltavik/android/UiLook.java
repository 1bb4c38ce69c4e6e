package dev.daltavik.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/** The look of Home: the own picture behind it (background choice 2). */
final class UiLook {

    private UiLook() {}

    /** Longest side the stored picture keeps; larger pictures are scaled down on the way in. */
    private static final int MAX_SIDE = 2560;

    /** The own background picture, as BananaBackgroundView loads it. */
    static File backgroundFile(Context context) {
        return new File(context.getFilesDir(), "background.jpg");
    }

    /**
     * Reads the picture at {@code uri} and stores it, scaled down to {@link #MAX_SIDE}, as the
     * own background. False, and the old picture kept, when the file is not a picture or cannot
     * be read.
     */
    static boolean pickBackground(Context context, Uri uri) {
        File out = backgroundFile(context);
        File raw = new File(out.getPath() + ".in");
        File part = new File(out.getPath() + ".part");
        try {
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream o = new FileOutputStream(raw)) {
                if (in == null) return false;
                in.transferTo(o);
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(raw.getPath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false;
            BitmapFactory.Options scaled = new BitmapFactory.Options();
            scaled.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / scaled.inSampleSize > MAX_SIDE) {
                scaled.inSampleSize *= 2;
            }
            Bitmap picture = BitmapFactory.decodeFile(raw.getPath(), scaled);
            if (picture == null) return false;
            try (OutputStream o = new FileOutputStream(part)) {
                if (!picture.compress(Bitmap.CompressFormat.JPEG, 90, o)) return false;
            } finally {
                picture.recycle();
            }
            Files.move(part.toPath(), out.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException | SecurityException | OutOfMemoryError e) {
            Log.w("daltavik", "background picture " + uri + " not taken: " + e);
            return false;
        } finally {
            raw.delete();
            part.delete();
        }
    }
}
