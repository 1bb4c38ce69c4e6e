package dev.daltavik.android;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The page that tells of a newer release (found by {@link Updater}): its version, date and
 * notes, with a button that opens its download and one that closes the page. It lies over Home
 * or Settings in MainActivity's window; Back closes it.
 */
final class ReleasePage {

    private ReleasePage() {}

    /** Tag of the page's root view in the activity's content. */
    private static final String TAG = "release_page";

    private static View find(MainActivity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        return content == null ? null : content.findViewWithTag(TAG);
    }

    /** Shows the page for {@code r}, replacing one already shown. */
    static void show(MainActivity a, Updater.Release r) {
        back(a);
        ViewGroup content = a.findViewById(android.R.id.content);
        if (content == null) return;

        FrameLayout scrim = new FrameLayout(a);
        scrim.setTag(TAG);
        scrim.setBackgroundColor(0x99000000);
        // Taps on the scrim stay on the page; only its buttons or Back close it.
        scrim.setClickable(true);

        ScrollView scroll = new ScrollView(a);
        LinearLayout card = Ui.card(a);
        scroll.addView(card);
        int pad = Ui.dp(a, 24);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                Math.min(Ui.dp(a, 560), a.getResources().getDisplayMetrics().widthPixels - 2 * pad),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        lp.setMargins(pad, pad, pad, pad);
        scrim.addView(scroll, lp);

        card.addView(Ui.heading(a, Tx.s(R.string.settings_a_new_release_is_out, r.version)));
        Ui.add(card, Ui.small(a, Tx.s(R.string.settings_you_have_version, Updater.version(a))
                + (r.date.isEmpty() ? "" : " \u00b7 " + Tx.s(R.string.settings_released_on, r.date))
                + (r.hotfix ? " \u00b7 " + Tx.s(R.string.settings_small_fix) : "")), 4);
        if (!r.title.isEmpty()) Ui.add(card, Ui.body(a, r.title), 12);
        TextView notes = Ui.add(card, Ui.body(a, r.notes.isEmpty()
                ? Tx.s(R.string.settings_no_release_notes) : r.notes), 8);
        notes.setTextIsSelectable(true);

        TextView get = null;
        if (!r.url.isEmpty()) {
            get = Ui.add(card, Ui.button(a, Tx.s(R.string.settings_download),
                    Ui.Kind.PRIMARY, v -> {
                        back(a);
                        a.openLink(r.url);
                    }), 16, Ui.wrap());
        }
        TextView later = Ui.add(card, plain(a, Tx.s(R.string.settings_later), v -> back(a)),
                8, Ui.wrap());

        content.addView(scrim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A controller lands on the main button.
        (get != null ? get : later).requestFocus();
    }

    /** A button with the pill's outline only, for the choice that is not the main one. */
    static TextView plain(Context c, String label, View.OnClickListener click) {
        TextView b = Ui.button(c, label, Ui.Kind.PRIMARY, click);
        b.setBackground(Ui.ripple(c, Ui.round(0, Ui.dp(c, 999),
                Ui.col(c, R.color.bn_banana_deep), Ui.dp(c, 1.5f))));
        return b;
    }

    /** Closes the page; false when it was not shown, so Back goes on to the next layer. */
    static boolean back(MainActivity a) {
        View page = find(a);
        if (page == null) return false;
        ((ViewGroup) page.getParent()).removeView(page);
        return true;
    }
}
