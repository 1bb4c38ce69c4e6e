package dev.daltavik.android;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/**
 * The advanced page: every advanced switch, for all games (a null title) or for one game, with a
 * search box that narrows the list. A row shows its value, or Auto with what that means here;
 * tapping it picks a value (or types one for a free-text switch).
 */
final class AdvancedPage {

    /** Run once when the page opened through {@link #show} closes. */
    private static Runnable pendingDone;

    private AdvancedPage() {}

    /** Opens the page over the current one; done runs when it is closed again. */
    static void show(MainActivity a, String titleId, String name, Runnable done) {
        pendingDone = done;
        a.openAdvanced(titleId, name);
    }

    /** Builds the page into c; close leaves it. */
    static void build(MainActivity a, LinearLayout c, String titleId, String name, Runnable close) {
        Runnable back = () -> {
            Runnable done = pendingDone;
            pendingDone = null;
            close.run();
            if (done != null) done.run();
        };
        c.addView(Ui.header(a, Ui.back(a, v -> back.run()), Tx.s(R.string.settings_advanced), null));
        TextView scope = Ui.add(c, Ui.small(a, titleId == null ? Tx.s(R.string.settings_for_all_games_a_game_s)
                : Tx.s(R.string.settings_for_name_only_auto_follows, name == null ? titleId : name)), 4);
        scope.setPadding(Ui.dp(a, 4f), 0, Ui.dp(a, 4f), 0);

        EditText search = new EditText(a);
        search.setSingleLine(true);
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setHint(Tx.s(R.string.settings_search_the_switches));
        Ui.add(c, search, 12);

        TextView counted = Ui.add(c, Ui.small(a, ""), 6);
        counted.setPadding(Ui.dp(a, 4f), 0, Ui.dp(a, 4f), 0);
        LinearLayout list = Ui.add(c, Ui.listCard(a), 6);
        Runnable[] fill = new Runnable[1];
        fill[0] = () -> {
            String query = search.getText().toString();
            list.removeAllViews();
            int n = AdvancedSettings.count(a, titleId);
            counted.setText(n == 0 ? Tx.s(R.string.common_search_every_switch_each_starts)
                    : Tx.n(R.plurals.common_n_set, n, n));
            int shown = 0;
            for (AdvancedTable.Row row : AdvancedSettings.table(a)) {
                if (titleId != null && !row.forGame(titleId)) continue;
                if (!matches(row, query)) continue;
                list.addView(new Ui.Setting(a, row.live() ? "\u26a1" : "\ud83d\udee0\ufe0f",
                        row.title(), v -> choose(a, row, titleId, fill[0]))
                        .value(valueLine(a, row, titleId)).chevron(a).view);
                shown++;
            }
            if (shown == 0) {
                TextView none = Ui.small(a, Tx.s(R.string.settings_no_switch_matches, query));
                none.setPadding(Ui.dp(a, 12f), Ui.dp(a, 12f), Ui.dp(a, 12f), Ui.dp(a, 12f));
                list.addView(none);
            }
        };
        fill[0].run();
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int cn, int af) { }
            @Override public void onTextChanged(CharSequence s, int st, int bf, int cn) { }
            @Override public void afterTextChanged(Editable s) {
                fill[0].run();
            }
        });

        Ui.add(c, Ui.button(a, Tx.s(R.string.settings_clear_every_switch_set_here), Ui.Kind.DANGER, v -> {
            if (AdvancedSettings.count(a, titleId) == 0) return;
            Ui.confirmDanger(a, Tx.s(R.string.settings_clear_every_switch_set_here), Tx.s(titleId == null
                    ? R.string.settings_every_advanced_switch_set_for_all : R.string.settings_every_advanced_switch_set_for_this),
                    Tx.s(R.string.common_clear), () -> {
                for (AdvancedTable.Row row : AdvancedSettings.table(a))
                    AdvancedSettings.set(a, row.name, titleId, null);
                fill[0].run();
            });
        }), 16, Ui.wrap());
    }

    /** Whether a row fits the search: its title, its variable or one of its choices holds it. */
    private static boolean matches(AdvancedTable.Row row, String q) {
        if (q == null || q.trim().isEmpty()) return true;
        String want = q.trim().toLowerCase(Locale.ROOT);
        if (row.title().toLowerCase(Locale.ROOT).contains(want)
                || row.name.toLowerCase(Locale.ROOT).contains(want)) return true;
        for (String[] o : row.options())
            if (o[0].toLowerCase(Locale.ROOT).contains(want)) return true;
        return false;
    }

    /** The label of a stored value: its choice's name, or the text itself for free text. */
    private static String labelOf(AdvancedTable.Row row, String value) {
        for (String[] o : row.options()) if (o[1].equals(value)) return o[0];
        return value;
    }

    /** What Auto means at this level: the value for all games when a game inherits one, else the host's. */
    private static String autoLine(MainActivity a, AdvancedTable.Row row, String titleId) {
        String all = titleId == null ? null : AdvancedSettings.own(a, row.name, null);
        if (all != null) return Tx.s(R.string.settings_auto_as_for_all_games, labelOf(row, all));
        return Tx.s(R.string.game_auto_colon,
                row.deflt.isEmpty() ? Tx.s(R.string.game_the_game_s_own_2) : row.deflt);
    }

    private static String valueLine(MainActivity a, AdvancedTable.Row row, String titleId) {
        String own = AdvancedSettings.own(a, row.name, titleId);
        String line = own != null ? labelOf(row, own) : autoLine(a, row, titleId);
        return row.live() ? line + Tx.s(R.string.settings_dot_applies_at_once) : line;
    }

    /** Picks a value for one row: Auto or a choice, or a typed value for a free-text row. */
    private static void choose(MainActivity a, AdvancedTable.Row row, String titleId, Runnable again) {
        List<String[]> opts = row.options();
        String own = AdvancedSettings.own(a, row.name, titleId);
        if (opts.isEmpty()) {
            EditText in = new EditText(a);
            in.setSingleLine(true);
            in.setText(own == null ? "" : own);
            in.setHint(row.name);
            new PadFocus.Builder(a).setTitle(row.title()).setView(in)
                    .setPositiveButton(Tx.s(R.string.common_done), (d, w) -> {
                        AdvancedSettings.set(a, row.name, titleId, in.getText().toString().trim());
                        again.run();
                    })
                    .setNeutralButton(Tx.s(R.string.game_auto), (d, w) -> {
                        AdvancedSettings.set(a, row.name, titleId, null);
                        again.run();
                    })
                    .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
            return;
        }
        String[] items = new String[opts.size() + 1];
        items[0] = autoLine(a, row, titleId);
        int checked = 0;
        for (int i = 0; i < opts.size(); i++) {
            items[i + 1] = opts.get(i)[0];
            if (opts.get(i)[1].equals(own)) checked = i + 1;
        }
        new PadFocus.Builder(a).setTitle(row.title())
                .setSingleChoiceItems(items, checked, (d, which) -> {
                    AdvancedSettings.set(a, row.name, titleId,
                            which == 0 ? null : opts.get(which - 1)[1]);
                    d.dismiss();
                    again.run();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }
}
