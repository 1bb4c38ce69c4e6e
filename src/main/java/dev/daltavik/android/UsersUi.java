package dev.daltavik.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The users page: the list of users (tap one to choose it, its edit button to change it, add a
 * new one), and one user's editor (name, photo picked with request code 9, choose, delete). The
 * users live in the "users" preferences as a JSON list, the chosen one's id beside it; photos are
 * square PNGs in files/users. The dock's user button shows the chosen user's photo, or the first
 * letter of the name.
 */
final class UsersUi {

    /** The request code MainActivity routes photo picks back under (REQ_AVATAR). */
    private static final int REQ_AVATAR = 9;
    /** The photo's side, in pixels. */
    private static final int PHOTO_PX = 256;

    /** The name field of the open editor, and whose it is; committed on pause and on leaving. */
    private static WeakReference<EditText> nameField = new WeakReference<>(null);
    private static String nameOf;

    /** One user. */
    private static final class User {
        final String id;
        final String name;

        User(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private UsersUi() {}

    private static SharedPreferences prefs(Context c) {
        return Prefs.open(c, "users");
    }

    /** The users in their order; one default user is made the first time. */
    private static List<User> all(Context c) {
        List<User> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(prefs(c).getString("list", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                out.add(new User(o.getString("id"), o.optString("name", "")));
            }
        } catch (JSONException e) {
            Log.w("daltavik", "users list unreadable: " + e.getMessage());
        }
        if (out.isEmpty()) {
            out.add(new User("u1", Tx.s(R.string.home_player_n, 1)));
            save(c, out);
        }
        return out;
    }

    private static void save(Context c, List<User> users) {
        JSONArray arr = new JSONArray();
        try {
            for (User u : users) arr.put(new JSONObject().put("id", u.id).put("name", u.name));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        prefs(c).edit().putString("list", arr.toString()).commit();
    }

    /** The chosen user: the stored one when it still exists, else the first. */
    private static User current(Context c) {
        List<User> users = all(c);
        String id = prefs(c).getString("current", null);
        for (User u : users) if (u.id.equals(id)) return u;
        return users.get(0);
    }

    private static User find(Context c, String id) {
        for (User u : all(c)) if (u.id.equals(id)) return u;
        return null;
    }

    private static void choose(MainActivity a, String id) {
        prefs(a).edit().putString("current", id).commit();
        a.userChanged();
    }

    private static void rename(Context c, String id, String name) {
        List<User> users = all(c);
        for (int i = 0; i < users.size(); i++)
            if (users.get(i).id.equals(id)) users.set(i, new User(id, name));
        save(c, users);
    }

    private static File photo(Context c, String id) {
        return new File(new File(c.getFilesDir(), "users"), id + ".png");
    }

    /** The user's photo cut to a circle of the given size, or null without a photo. */
    private static Drawable avatar(Context c, String id, int px) {
        File f = photo(c, id);
        Bitmap b = f.isFile() ? BitmapFactory.decodeFile(f.getPath()) : null;
        if (b == null) return null;
        Bitmap scaled = Bitmap.createScaledBitmap(b, px, px, true);
        ShapeDrawable d = new ShapeDrawable(new OvalShape());
        d.getPaint().setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        d.getPaint().setAntiAlias(true);
        d.setIntrinsicWidth(px);
        d.setIntrinsicHeight(px);
        return d;
    }

    private static String initial(User u) {
        String n = u.name.trim();
        return n.isEmpty() ? "?" : n.substring(0, n.offsetByCodePoints(0, 1)).toUpperCase();
    }

    /** Dresses a round view as a user: the photo, or the initial on a leaf-green disc. */
    private static void dress(Context c, TextView v, User u, int px) {
        Drawable photo = avatar(c, u.id, px);
        if (photo != null) {
            v.setText("");
            v.setBackground(photo);
        } else {
            v.setText(initial(u));
            v.setBackground(Ui.round(Ui.col(c, R.color.bn_leaf), px, 0, 0));
        }
    }

    /** The dock's user button: the chosen user's photo, or the initial of the name. */
    static void styleButton(MainActivity a, TextView b) {
        dress(a, b, current(a), Ui.dp(a, 36f));
    }

    /** Stores the name typed in the open editor, if there is one; an empty name is not stored. */
    static void commitName(MainActivity a) {
        EditText f = nameField.get();
        if (f == null || nameOf == null) return;
        String name = f.getText().toString().trim();
        User u = find(a, nameOf);
        if (u == null || name.isEmpty() || name.equals(u.name)) return;
        rename(a, nameOf, name);
        a.userChanged();
    }

    /**
     * Stores a picked picture as the user's photo: decoded at a reduced size, cut to the middle
     * square and saved as a PNG. False when it cannot be read or written.
     */
    static boolean setPhoto(MainActivity a, String uid, Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = a.getContentResolver().openInputStream(uri)) {
                if (in == null) return false;
                BitmapFactory.decodeStream(in, null, bounds);
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false;
            int sample = 1;
            while (Math.min(bounds.outWidth, bounds.outHeight) / (sample * 2) >= PHOTO_PX) sample *= 2;
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = sample;
            Bitmap b;
            try (InputStream in = a.getContentResolver().openInputStream(uri)) {
                b = in == null ? null : BitmapFactory.decodeStream(in, null, o);
            }
            if (b == null) return false;
            int side = Math.min(b.getWidth(), b.getHeight());
            Bitmap sq = Bitmap.createBitmap(PHOTO_PX, PHOTO_PX, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(sq);
            cv.drawBitmap(b, new android.graphics.Rect((b.getWidth() - side) / 2,
                    (b.getHeight() - side) / 2, (b.getWidth() + side) / 2, (b.getHeight() + side) / 2),
                    new android.graphics.Rect(0, 0, PHOTO_PX, PHOTO_PX), null);
            File f = photo(a, uid);
            File dir = f.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) return false;
            try (OutputStream out = new FileOutputStream(f)) {
                if (!sq.compress(Bitmap.CompressFormat.PNG, 100, out)) return false;
            }
            return true;
        } catch (IOException | RuntimeException e) {
            Log.w("daltavik", "user photo " + uri + ": " + e);
            return false;
        }
    }

    /** Builds the users page: the list, or the editor of user {@code edit}. */
    static void build(MainActivity a, LinearLayout c, String edit) {
        User u = edit == null ? null : find(a, edit);
        if (u != null) { editor(a, c, u); return; }
        nameField = new WeakReference<>(null);
        nameOf = null;
        c.addView(Ui.header(a, Ui.back(a, v -> a.page(false)), Tx.s(R.string.common_users), null));
        Ui.add(c, Ui.small(a, Tx.s(R.string.home_tap_a_user_to_choose_it)), 4);
        LinearLayout list = Ui.add(c, Ui.listCard(a), 10);
        User now = current(a);
        for (User each : all(a)) list.addView(userRow(a, each, each.id.equals(now.id)));
        Ui.add(c, Ui.button(a, Tx.s(R.string.home_add_a_user), Ui.Kind.PRIMARY, v -> {
            List<User> users = all(a);
            int n = users.size() + 1;
            String id = "u" + System.currentTimeMillis();
            users.add(new User(id, Tx.s(R.string.home_player_n, n)));
            save(a, users);
            a.usersEdit(id);
        }), 16, Ui.wrap());
    }

    /** One user in the list: photo, name and mark; a tap chooses it, the pencil edits it. */
    private static View userRow(MainActivity a, User u, boolean chosen) {
        LinearLayout row = Ui.row(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int pad = Ui.dp(a, 10f);
        row.setPadding(pad, pad, pad, pad);
        row.setMinimumHeight(Ui.dp(a, 56f));
        row.setBackground(Ui.ripple(a, Ui.round(0, Ui.dp(a, 12f), 0, 0)));
        TextView pic = Ui.text(a, "", 18, R.color.bn_on_leaf, 800);
        pic.setGravity(Gravity.CENTER);
        dress(a, pic, u, Ui.dp(a, 40f));
        row.addView(pic, new LinearLayout.LayoutParams(Ui.dp(a, 40f), Ui.dp(a, 40f)));
        TextView name = Ui.text(a, u.name, 16, R.color.bn_text, chosen ? 800 : 500);
        name.setPadding(Ui.dp(a, 12f), 0, Ui.dp(a, 8f), 0);
        row.addView(name, Ui.weight());
        if (chosen) row.addView(Ui.text(a, Tx.s(R.string.home_chosen), 13, R.color.bn_leaf, 700));
        TextView edit = Ui.text(a, "\u270f\ufe0f", 18, R.color.bn_text, 500);
        edit.setGravity(Gravity.CENTER);
        edit.setPadding(pad, 0, pad / 2, 0);
        edit.setFocusable(true);
        edit.setClickable(true);
        edit.setContentDescription(Tx.s(R.string.home_edit_name, u.name));
        edit.setOnClickListener(v -> a.usersEdit(u.id));
        row.addView(edit);
        row.setFocusable(true);
        row.setClickable(true);
        row.setContentDescription(u.name + (chosen ? ", " + Tx.s(R.string.home_chosen) : ""));
        row.setOnClickListener(v -> {
            choose(a, u.id);
            a.rebuildUsers();
        });
        row.setOnLongClickListener(v -> {
            a.usersEdit(u.id);
            return true;
        });
        return row;
    }

    /** One user's editor: photo, name, choose and delete. */
    private static void editor(MainActivity a, LinearLayout c, User u) {
        c.addView(Ui.header(a, Ui.back(a, v -> {
            commitName(a);
            a.usersBack();
        }), u.name, null));
        TextView pic = Ui.text(a, "", 40, R.color.bn_on_leaf, 800);
        pic.setGravity(Gravity.CENTER);
        dress(a, pic, u, Ui.dp(a, 96f));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(a, 96f), Ui.dp(a, 96f));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = Ui.dp(a, 12f);
        c.addView(pic, lp);

        LinearLayout card = Ui.add(c, Ui.listCard(a), 16);
        card.addView(new Ui.Setting(a, "\ud83d\uddbc\ufe0f", Tx.s(R.string.home_photo), v ->
                a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), REQ_AVATAR))
                .value(Tx.s(photo(a, u.id).isFile() ? R.string.home_pick_another_picture
                        : R.string.home_pick_a_picture)).chevron(a).view);
        if (photo(a, u.id).isFile())
            card.addView(new Ui.Setting(a, "\ud83e\uddf9", Tx.s(R.string.home_remove_the_photo), v -> {
                if (!photo(a, u.id).delete()) Log.w("daltavik", "cannot delete photo of " + u.id);
                a.userChanged();
                a.rebuildUsers();
            }).view);

        Ui.add(c, Ui.section(a, Tx.s(R.string.home_name)), 16);
        EditText name = new EditText(a);
        name.setSingleLine(true);
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        name.setText(u.name);
        name.setSelection(name.getText().length());
        name.setOnEditorActionListener((v, action, ev) -> {
            commitName(a);
            return false;
        });
        Ui.add(c, name, 6);
        nameField = new WeakReference<>(name);
        nameOf = u.id;

        boolean chosen = current(a).id.equals(u.id);
        if (!chosen)
            Ui.add(c, Ui.button(a, Tx.s(R.string.home_choose_this_user), Ui.Kind.PRIMARY, v -> {
                commitName(a);
                choose(a, u.id);
                a.usersBack();
            }), 16, Ui.wrap());
        else Ui.add(c, Ui.small(a, Tx.s(R.string.home_this_is_the_chosen_user)), 16);
        if (all(a).size() > 1)
            Ui.add(c, Ui.button(a, Tx.s(R.string.home_delete_this_user), Ui.Kind.DANGER, v ->
                    Ui.confirmDanger(a, Tx.s(R.string.home_delete_user_name, u.name),
                            Tx.s(R.string.home_the_user_and_its_photo_are), Tx.s(R.string.common_remove), () -> {
                List<User> users = all(a);
                users.removeIf(x -> x.id.equals(u.id));
                save(a, users);
                if (!photo(a, u.id).delete()) Log.w("daltavik", "no photo of " + u.id + " to delete");
                nameField = new WeakReference<>(null);
                nameOf = null;
                a.userChanged();
                a.usersBack();
            })), 12, Ui.wrap());
    }
}
