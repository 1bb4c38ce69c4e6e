package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

/**
 * Button mapping: which controller key presses each button of the game's pad. The mapping for
 * all games holds for every game without its own; a button mapped nowhere keeps the standard
 * key. Keys are Android key codes, buttons are in RetroPad order (the ids that
 * {@link Native#key} takes).
 */
final class PadMapUi {

    private PadMapUi() {}

    /** The game pad's buttons, by RetroPad id. */
    private static final String[] BUTTONS = {"B", "Y", "\u2212", "+", "\u2191", "\u2193",
            "\u2190", "\u2192", "A", "X", "L", "R", "ZL", "ZR", "L3", "R3"};

    private static final String FILE = "padmap";
    private static final String ALL = "all";

    private static SharedPreferences prefs(Context c) {
        return Prefs.open(c, FILE);
    }

    /** Key under which {@code scope} (a title id, or {@link #ALL}) maps button {@code id}. */
    private static String key(String scope, int id) {
        return scope + "." + id;
    }

    /**
     * The mapping in force for {@code game} (null: the mapping for all games): per RetroPad id,
     * the key code that presses it, or 0 where the standard key is kept.
     */
    static int[] mapping(Context c, String game) {
        SharedPreferences p = prefs(c);
        int[] map = new int[BUTTONS.length];
        for (int id = 0; id < map.length; id++) {
            map[id] = p.getInt(key(ALL, id), 0);
            if (game != null) map[id] = p.getInt(key(game, id), map[id]);
        }
        return map;
    }

    /** Number of buttons {@code scope} maps itself. */
    private static int own(Context c, String scope) {
        SharedPreferences p = prefs(c);
        int n = 0;
        for (int id = 0; id < BUTTONS.length; id++) if (p.contains(key(scope, id))) n++;
        return n;
    }

    /** What the mapping row shows for {@code game} (null: for all games). */
    static String label(Activity act, String game) {
        int mine = own(act, game == null ? ALL : game);
        if (mine > 0) return Tx.n(R.plurals.settings_n_buttons_changed, mine, mine);
        int all = 0;
        for (int code : mapping(act, null)) if (code != 0) all++;
        return game != null && all > 0 ? Tx.s(R.string.settings_mapping_as_all_games)
                : Tx.s(R.string.settings_mapping_standard);
    }

    /** The editor of the mapping for all games; {@code done} runs when it closes. */
    static void forDefault(Activity act, Runnable done) {
        edit(act, ALL, done);
    }

    /** The editor of {@code game}'s own mapping; {@code done} runs when it closes. */
    static void forGame(Activity act, String game, Runnable done) {
        edit(act, game == null || game.isEmpty() ? ALL : game, done);
    }

    /** The list of buttons with their keys; a tap asks for the key of that button. */
    private static void edit(Activity act, String scope, Runnable done) {
        SharedPreferences p = prefs(act);
        int[] inForce = mapping(act, ALL.equals(scope) ? null : scope);
        String[] rows = new String[BUTTONS.length];
        for (int id = 0; id < rows.length; id++) {
            String key = inForce[id] == 0 ? Tx.s(R.string.settings_mapping_standard_key)
                    : keyName(inForce[id]);
            rows[id] = BUTTONS[id] + "  \u2190  " + key
                    + (inForce[id] == 0 || p.contains(key(scope, id)) || ALL.equals(scope) ? ""
                    : " \u00b7 " + Tx.s(R.string.settings_mapping_as_all_games));
        }
        boolean[] reopened = {false};
        new PadFocus.Builder(act)
                .setTitle(Tx.s(R.string.common_button_mapping))
                .setItems(rows, (d, id) -> {
                    reopened[0] = true;
                    ask(act, scope, id, () -> edit(act, scope, done));
                })
                .setNeutralButton(Tx.s(R.string.settings_mapping_reset), (d, w) -> {
                    SharedPreferences.Editor e = p.edit();
                    for (int id = 0; id < BUTTONS.length; id++) e.remove(key(scope, id));
                    e.apply();
                })
                .setPositiveButton(Tx.s(R.string.common_done), null)
                .setOnDismissListener(d -> { if (!reopened[0] && done != null) done.run(); })
                .show();
    }

    /** Waits for one key press and maps button {@code id} to it; Back leaves it as it was. */
    private static void ask(Activity act, String scope, int id, Runnable then) {
        // A plain dialog: it has to see the pad's keys itself, not move focus with them.
        AlertDialog dialog = new AlertDialog.Builder(act)
                .setTitle(Tx.s(R.string.common_button_mapping))
                .setMessage(Tx.s(R.string.settings_mapping_press_key, BUTTONS[id]))
                .setNegativeButton(Tx.s(R.string.settings_mapping_standard_key), (d, w) ->
                        prefs(act).edit().remove(key(scope, id)).apply())
                .setOnDismissListener(d -> then.run())
                .create();
        // The key whose press this dialog saw. The release of the key that opened the dialog
        // (A on the list) comes without its press and is not taken.
        int[] down = {KeyEvent.KEYCODE_UNKNOWN};
        dialog.setOnKeyListener((d, code, event) -> {
            if (code == KeyEvent.KEYCODE_BACK) return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() == 0) down[0] = code;
                return true;
            }
            if (event.getAction() != KeyEvent.ACTION_UP || code != down[0]) return true;
            // One key presses one button: another button of this mapping on the same key
            // goes back to its standard key.
            SharedPreferences.Editor e = prefs(act).edit();
            for (int other = 0; other < BUTTONS.length; other++) {
                if (other != id && prefs(act).getInt(key(scope, other), 0) == code) {
                    e.remove(key(scope, other));
                }
            }
            e.putInt(key(scope, id), code).apply();
            d.dismiss();
            return true;
        });
        dialog.show();
    }

    /** "BUTTON_A" for KEYCODE_BUTTON_A. */
    private static String keyName(int code) {
        String name = KeyEvent.keyCodeToString(code);
        return name.startsWith("KEYCODE_") ? name.substring(8) : name;
    }
}
