package dev.daltavik.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The values of the advanced switches: one set for all games and one per game, the game's own
 * value winning. Stored in the "advanced" preferences, a row's name as the key for all games and
 * "titleId:name" for one game. Nothing stored means Auto: the host's own behaviour.
 */
final class AdvancedSettings {

    private AdvancedSettings() {}

    private static SharedPreferences prefs(Context c) {
        return Prefs.open(c, "advanced");
    }

    private static String key(String name, String titleId) {
        return titleId == null ? name : titleId + ":" + name;
    }

    /** The switches, in the order the page lists them. */
    static List<AdvancedTable.Row> table(Context c) {
        return AdvancedTable.rows();
    }

    /** The value stored at exactly this level (a game, or all games for null); null when unset. */
    static String own(Context c, String name, String titleId) {
        String v = prefs(c).getString(key(name, titleId), null);
        return v == null || v.isEmpty() ? null : v;
    }

    /** The value a game runs with: its own, else the one for all games; null for Auto. */
    static String effective(Context c, String name, String titleId) {
        String v = titleId == null ? null : own(c, name, titleId);
        return v != null ? v : own(c, name, null);
    }

    /** Stores a value for one game, or for all games when titleId is null; null or "" clears it. */
    static void set(Context c, String name, String titleId, String value) {
        SharedPreferences.Editor e = prefs(c).edit();
        if (value == null || value.isEmpty()) e.remove(key(name, titleId));
        else e.putString(key(name, titleId), value);
        e.apply();
    }

    /** How many switches of the table have a value at this level (a game, or all games for null). */
    static int count(Context c, String titleId) {
        int n = 0;
        for (AdvancedTable.Row row : table(c))
            if ((titleId == null || row.forGame(titleId)) && own(c, row.name, titleId) != null) n++;
        return n;
    }

    /**
     * Every switch that has a value for this game, its own or the one for all games, as the
     * environment the host starts with.
     */
    static Map<String, String> env(Context c, String titleId) {
        Map<String, String> out = new LinkedHashMap<>();
        for (AdvancedTable.Row row : table(c)) {
            if (!row.forGame(titleId)) continue;
            String v = effective(c, row.name, titleId);
            if (v != null) out.put(row.name, v);
        }
        return out;
    }
}
