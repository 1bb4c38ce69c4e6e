package dev.daltavik.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.LruCache;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Custom game covers, stored as JPEGs in private storage under a name derived from the game id.
 */
final class Covers {

    static final int MAX = 1024;
    /** Request codes. */
    static final int PICK = 70;
    static final int CROP = 71;
    /** Decoded covers are sampled down toward this size. */
    private static final int TILE_PX = 640;

    /**
     * Six bitmaps, since LruCache counts each entry as one by default.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<>(6);
    /** In-flight picker target, and what to run once it lands. */
    private static Game pendingGame;
    private static Runnable pendingAgain;

    private Covers() { }

    /** Storage name: the id with every non-alphanumeric character replaced by '_', cut to 40 characters, plus a hash of the exact id so distinct ids stay on distinct files. */
    static String key(String id) {
        // Example: "a/b" becomes "a_b-17234.jpg". A negative hash prints as eight hex digits,
        // because toHexString is unsigned.
        String safe = id.replaceAll("[^A-Za-z0-9]", "_");
        if (safe.length() > 40) safe = safe.substring(0, 40);
        return safe + "-" + Integer.toHexString(id.hashCode()) + ".jpg";
    }

    private static File dir(Context context) {
        return new File(context.getFilesDir(), "covers");
    }

    private static File file(Context context, String id) {
        return new File(dir(context), key(id));
    }

    static boolean has(Context context, Game game) {
        return file(context, game.orderId()).isFile();
    }

    static void delete(Context context, String id) {
        File file = file(context, id);
        // A file that cannot be removed now is marked for removal when the VM exits.
        if (file.exists() && !file.delete()) file.deleteOnExit();
        synchronized (cache) {
            // Keys hold path, stamp and size rather than the id, so the whole cache is dropped.
            cache.evictAll();
        }
    }

    static void delete(Context context, Game game) {
        delete(context, game.orderId());
    }

    /** Deletes the cover for an id using the application context. */
    static void delete(String id) {
        delete(NxApp.app, id);
    }

    static boolean save(Context context, String id, Bitmap bitmap) {
        File dir = dir(context);
        if (!dir.isDirectory() && !dir.mkdirs()) return false;
        // Write-then-rename: a crash mid-write must not leave a half file that has() reports as present.
        File temp = new File(dir, key(id) + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) return false;
        } catch (IOException e) {
            return false;
        }
        // On failure the temp file is removed and any earlier cover stays.
        if (!temp.renameTo(file(context, id))) {
            temp.delete();
            return false;
        }
        synchronized (cache) {
            cache.evictAll();
        }
        return true;
    }

    /**
     * The cover as a bitmap, or null without one. Decoding is sampled toward the tile size and cached by path, stamp and size, so replacing a cover changes the key rather than serving stale pixels.
     */
    static Bitmap bitmap(Context context, Game game) {
        File file = file(context, game.orderId());
        if (!file.isFile()) return null;
        String key = file.getPath() + ":" + file.lastModified() + ":" + file.length();
        synchronized (cache) {
            Bitmap hit = cache.get(key);
            if (hit != null) return hit;
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Bounds only, no pixels. An unreadable file leaves outWidth at -1, so sample stays 1.
        BitmapFactory.decodeFile(file.getPath(), bounds);
        int sample = 1;
        // Power-of-two sampling stops before the longest side drops below TILE_PX. At 2048 px
        // sample is 2 and the decode is 1024; at 1279 px sample is 1.
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        while (longest / (sample * 2) >= TILE_PX) sample *= 2;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap result = BitmapFactory.decodeFile(file.getPath(), options);
        if (result != null) {
            synchronized (cache) {
                cache.put(key, result);
            }
        }
        return result;
    }

    /**
     * Sets the cover as the view's tile icon. Returns whether one was applied.
     */
    static boolean show(TextView view, Game game) {
        Bitmap bitmap = bitmap(view.getContext(), game);
        if (bitmap == null) return false;
        Ui.tileIcon(view, bitmap);
        return true;
    }

    /**
     * The cover image row: shows whether a custom image is set and opens the menu below.
     */
    static Ui.Setting row(MainActivity activity, Game game, Runnable again) {
        boolean own = has(activity, game);
        return new Ui.Setting(activity, "\ud83d\uddbc\ufe0f",
                Tx.s(R.string.game_cover_image), view -> menu(activity, game, again))
                .value(Tx.s(own ? R.string.game_cover_own
                        : R.string.game_cover_default))
                .chevron(activity);
    }

    /** Set, reset when a custom cover exists, or cancel. */
    private static void menu(MainActivity activity, Game game, Runnable again) {
        boolean own = has(activity, game);
        String[] items = own
                ? new String[]{Tx.s(R.string.game_cover_set),
                Tx.s(R.string.game_cover_reset)}
                : new String[]{Tx.s(R.string.game_cover_set)};
        new PadFocus.Builder(activity)
                .setTitle(Tx.s(R.string.game_cover_image))
                .setItems(items, (dialog, which) -> {
                    // Index 0 is always Set. Index 1 exists only when a custom cover does.
                    if (which == 0) pick(activity, game, again);
                    else {
                        delete(activity, game);
                        again.run();
                        activity.refresh();
                    }
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    static void pick(MainActivity activity, Game game, Runnable again) {
        // These statics hold the target until the crop returns. After a process restart they are
        // null and the result is dropped.
        pendingGame = game;
        pendingAgain = again;
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), PICK);
    }

    static boolean activityResult(MainActivity activity, int requestCode, int resultCode, Intent data) {
        // Returns true for both codes, even when the result is cancelled or stale, so the caller
        // stops looking.
        if (requestCode != PICK && requestCode != CROP) return false;
        Game game = pendingGame;

        if (requestCode == PICK) {
            Uri source = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
            if (game == null || source == null) {
                pendingGame = null;
                return true;
            }
            // The read grant passes the picked URI to CropActivity. pendingGame stays set until
            // the CROP result.
            activity.startActivityForResult(new Intent(activity, CropActivity.class)
                    .setData(source).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra("id", game.orderId()), CROP);
            return true;
        }

        Runnable again = pendingAgain;
        pendingGame = null;
        pendingAgain = null;
        // FIRST_USER refreshes and reruns again. FIRST_USER + 1 shows the unreadable toast. Any
        // other code, such as a cancel, does nothing.
        if (resultCode == Activity.RESULT_FIRST_USER) {
            activity.refresh();
            if (again != null) again.run();
        } else if (resultCode == Activity.RESULT_FIRST_USER + 1) {
            Toast.makeText(activity, Tx.s(R.string.game_cover_could_not_be_read),
                    Toast.LENGTH_LONG).show();
        }
        return true;
    }
}
