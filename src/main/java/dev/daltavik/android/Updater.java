package dev.daltavik.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * The app's version and the check for a newer release. Releases are read from a feed (a JSON
 * file at the address in the setting {@link #FEED}); there is no built-in address, so without
 * one the check says it cannot run. The feed:
 * <pre>
 * {"releases": [{"version": "1.1.0", "code": 2, "date": "2026-12-01", "title": "...",
 *                "notes": "...", "url": "https://...", "hotfix": false}, ...]}
 * </pre>
 * A release is newer when its version (compared part by part as numbers) is above the app's, or
 * equal with a higher code. Releases marked {@code hotfix} count only with Settings › Small fix
 * updates on.
 */
final class Updater {

    private Updater() {}

    /** The preferences file of the update check. */
    private static final String FILE = "updater";
    /** Setting: the feed's address (http, https or file URL); empty for none. */
    static final String FEED = "feed";
    /** Launch extra that sets the feed's address (obeyed only with ADB control on). */
    static final String EXTRA_FEED = "update_feed";
    /** The newest release found by the last check, as its feed JSON; empty for none. */
    private static final String NEWEST = "newest";
    /** The version whose release page has been shown after a quiet check. */
    private static final String SHOWN = "shown";
    private static final String CHECKED = "checked";
    /** A quiet check at start runs at most this often. */
    private static final long QUIET_EVERY_MS = 24L * 60 * 60 * 1000;
    /** The feed is small; anything larger is refused. */
    private static final int MAX_FEED = 256 * 1024;

    /** True while a check runs, so a second tap does not start another. */
    private static boolean checking;

    /** One release of the feed. */
    static final class Release {
        final String version;
        final long code;
        final String date;
        final String title;
        final String notes;
        final String url;
        final boolean hotfix;
        /** The entry as the feed has it, kept to remember the release. */
        final JSONObject json;

        Release(JSONObject o) {
            json = o;
            version = o.optString("version", "");
            code = o.optLong("code", 0);
            date = o.optString("date", "");
            title = o.optString("title", "");
            notes = o.optString("notes", "");
            url = o.optString("url", "");
            hotfix = o.optBoolean("hotfix", false);
        }
    }

    private static SharedPreferences prefs(Context c) {
        return Prefs.open(c, FILE);
    }

    /** The app's version name ("1.0"). */
    static String version(Context c) {
        PackageInfo info = info(c);
        return info != null && info.versionName != null ? info.versionName : "0";
    }

    private static long versionCode(Context c) {
        PackageInfo info = info(c);
        return info != null ? info.getLongVersionCode() : 0;
    }

    private static PackageInfo info(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Whether this build can check for releases itself: a feed address is set. */
    static boolean available(Context c) {
        return !feed(c).isEmpty();
    }

    static String feed(Context c) {
        return prefs(c).getString(FEED, "").trim();
    }

    static void feed(Context c, String url) {
        prefs(c).edit().putString(FEED, url == null ? "" : url.trim()).remove(NEWEST).apply();
    }

    /**
     * At the app's start: takes a feed address from the launch intent (with ADB control on), and
     * checks quietly once a day when a feed is set.
     */
    static void onStart(MainActivity a) {
        String asked = a.getIntent() != null ? a.getIntent().getStringExtra(EXTRA_FEED) : null;
        if (asked != null && Prefs.adbControl(a)) feed(a, asked);
        if (!available(a)) return;
        if (System.currentTimeMillis() - prefs(a).getLong(CHECKED, 0) < QUIET_EVERY_MS) return;
        check(a, false);
    }

    /** On return to Home: shows the page of a newer release found by a quiet check, once. */
    static void resume(MainActivity a) {
        Release r = newest(a);
        if (r == null || !newer(a, r)) return;
        if (r.version.equals(prefs(a).getString(SHOWN, null))) return;
        prefs(a).edit().putString(SHOWN, r.version).apply();
        ReleasePage.show(a, r);
    }

    /** Settings › Check for updates: checks now and says what it found. */
    static void checkNow(MainActivity a) {
        if (!available(a)) {
            failed(a, Tx.s(R.string.settings_no_release_feed_is_set));
            return;
        }
        Toast.makeText(a, Tx.s(R.string.settings_checking_for_updates), Toast.LENGTH_SHORT).show();
        check(a, true);
    }

    /** The newest release the last check found, or null. */
    static Release newest(Context c) {
        String s = prefs(c).getString(NEWEST, "");
        if (s.isEmpty()) return null;
        try {
            return new Release(new JSONObject(s));
        } catch (JSONException e) {
            return null;
        }
    }

    /** Reads the feed on a worker thread; {@code loud} says the outcome, else only a find shows. */
    private static void check(MainActivity a, boolean loud) {
        synchronized (Updater.class) {
            if (checking) return;
            checking = true;
        }
        final String url = feed(a);
        final Context app = a.getApplicationContext();
        new Thread(() -> {
            Release found = null;
            String error = null;
            try {
                found = pick(app, read(url));
                SharedPreferences.Editor e = prefs(app).edit()
                        .putLong(CHECKED, System.currentTimeMillis());
                if (found != null) e.putString(NEWEST, found.json.toString());
                else e.remove(NEWEST);
                e.apply();
            } catch (IOException | JSONException | RuntimeException ex) {
                error = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
                Log.w("daltavik", "update check at " + url + " failed: " + error);
            }
            synchronized (Updater.class) {
                checking = false;
            }
            final Release r = found;
            final String why = error;
            a.runOnUiThread(() -> {
                if (a.isFinishing() || a.isDestroyed()) return;
                if (why != null) {
                    if (loud) failed(a, why);
                } else if (r != null && (loud
                        || !r.version.equals(prefs(a).getString(SHOWN, null)))) {
                    // A quiet check shows each release once; a check asked for shows it always.
                    prefs(a).edit().putString(SHOWN, r.version).apply();
                    ReleasePage.show(a, r);
                } else if (loud) {
                    Toast.makeText(a, Tx.s(R.string.settings_is_the_newest_release, version(a)),
                            Toast.LENGTH_LONG).show();
                }
            });
        }, "nx-update").start();
    }

    /** The feed's text. */
    static String read(String address) throws IOException {
        URLConnection conn = new URL(address).openConnection();
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        if (conn instanceof HttpURLConnection) {
            int code = ((HttpURLConnection) conn).getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                if (out.size() > MAX_FEED) {
                    throw new IOException("the feed is larger than " + MAX_FEED + " bytes");
                }
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } finally {
            if (conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();
        }
    }

    /** The newest release of the feed that is newer than this app; null when none is. */
    static Release pick(Context c, String feed) throws JSONException {
        JSONArray list = new JSONObject(feed).getJSONArray("releases");
        boolean hotfixes = Prefs.hotfixUpdates(c);
        Release best = null;
        for (int i = 0; i < list.length(); i++) {
            Release r = new Release(list.getJSONObject(i));
            if (r.version.isEmpty() || (r.hotfix && !hotfixes)) continue;
            if (best == null || compare(r.version, r.code, best.version, best.code) > 0) best = r;
        }
        return best != null && newer(c, best) ? best : null;
    }

    private static boolean newer(Context c, Release r) {
        return compare(r.version, r.code, version(c), versionCode(c)) > 0;
    }

    /** Compares versions part by part as numbers ("1.10" is above "1.9"), then the codes. */
    static int compare(String v1, long code1, String v2, long code2) {
        String[] a = v1.split("[.-]");
        String[] b = v2.split("[.-]");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? number(a[i]) : 0;
            long y = i < b.length ? number(b[i]) : 0;
            if (x != y) return Long.compare(x, y);
        }
        return Long.compare(code1, code2);
    }

    private static long number(String part) {
        String digits = part.replaceAll("\\D.*", "");
        try {
            return digits.isEmpty() ? 0 : Long.parseLong(digits);
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }

    /** Says the check failed and why, with a way to set the feed's address. */
    private static void failed(MainActivity a, String why) {
        new PadFocus.Builder(a)
                .setTitle(Tx.s(R.string.settings_the_update_check_failed))
                .setMessage(why)
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(Tx.s(R.string.settings_feed_address), (d, w) -> editFeed(a))
                .show();
    }

    /** Asks for the feed's address and keeps it. */
    static void editFeed(MainActivity a) {
        EditText field = new EditText(a);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        field.setHint("http://127.0.0.1:8765/releases.json");
        field.setText(feed(a));
        new PadFocus.Builder(a)
                .setTitle(Tx.s(R.string.settings_feed_address))
                .setMessage(Tx.s(R.string.settings_feed_address_help))
                .setView(field)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    feed(a, field.getText().toString());
                    a.recreate();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }
}
