/*
 * Builds the two pages of this activity: the home screen and the Settings page. buildHome
 * assembles a top bar with the app badge and a translucent dock, a file-access card, and the game
 * list with a floating add button. Game tiles are driven through selectTile, which centres the
 * chosen tile in its horizontal row and enlarges it, and through overlay, which reads the kind
 * stored by state on a status line to choose between a progress ring and a tinted label.
 * buildSettings builds every setting into a detached column and splits it into sections at each
 * section label. It then shows one section beside a side nav on wide screens, or a drill-down list
 * on narrow ones. Section choices live in settingsGroup and settingsOpen, and each choice calls
 * build() to rebuild the page from scratch.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** Home screen with the game tiles, and the in-app Settings. */
public final class MainActivity extends Activity {

    /** Selected Settings section in the wide side-nav layout. Kept across rebuilds. */
    private static int settingsGroup = 0;
    /** Open Settings section on narrow screens, or -1 for the root section list. */
    private int settingsOpen = -1;

    /** Status TextView -> last shader fraction, so the tile overlay can restore its ring. */
    private final Map<TextView, Float> shaderProgress = new WeakHashMap<>();

    private View accessCard;
    private LinearLayout gameBox;
    private View addFab;
    /**
     * The tile currently marked selected; selectTile compares against it to skip repeat selections
     * and to clear the previous tile.
     */
    private View selectedTile;
    private LinearLayout dockRow;
    private TextView userButton;
    private Ui.Setting overlayRow;
    /**
     * selectTile only applies its scale and elevation animation while this is 0.
     */
    private int layoutNow = 0;

    /** Per-tile views and state, kept as the tile's tag. */
    static final class TileInfo {
        ProgressRing badge;
        TextView ot;
        View ov;
        ProgressBar pb;
        ProgressRing ring;
        TextView sub;
        String version;
        boolean work;
        String workLine;
        final String name;
        final TextView st;
        final View.OnClickListener open;

        /**
         * The name, the status view and the click handler are fixed per tile; the other fields are
         * filled in later.
         */
        TileInfo(String name, TextView st, View.OnClickListener open) {
            this.name = name;
            this.st = st;
            this.open = open;
        }
    }

    private void buildHome(LinearLayout col) {
        // Clears references left over from a previous build, so that selectTile never deselects a
        // tile that is no longer on screen.
        Ondevice.closeSheet();
        overlayRow = null;
        selectedTile = null;
        LinearLayout top = Ui.row(this);
        ImageView app = Ui.badge(this, 36);
        app.setContentDescription(Tx.s(R.string.app_name));
        app.setImportantForAccessibility(ImageView.IMPORTANT_FOR_ACCESSIBILITY_YES);
        top.addView(app);
        // A zero-width spacer with weight 1 takes the free width and pushes the dock to the end of
        // the row.
        top.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1f));
        top.addView(dock(), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(48)));
        col.addView(top, new LinearLayout.LayoutParams(-1, dp(52)));

        accessCard = accessCard();
        Ui.add(col, accessCard, 8);
        Ondevice.attach(this);
        // Runs after Ondevice.attach, so any view that attach adds to col also gets the 12dp gap;
        // children that already carry a top margin keep it.
        fixGap(col, 12);
        gameBox = new LinearLayout(this);
        gameBox.setOrientation(LinearLayout.VERTICAL);
        FrameLayout fill = new FrameLayout(this);
        // Lets the children of this frame draw past its bounds instead of being cut off at its
        // edges.
        fill.setClipChildren(false);
        fill.addView(gameBox, new FrameLayout.LayoutParams(-1, -1));
        // The add-game button floats over the bottom-end corner of the list.
        addFab = addButton();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(52), dp(52),
                Gravity.BOTTOM | Gravity.END);
        lp.setMarginEnd(dp(4));
        lp.bottomMargin = dp(10);
        fill.addView(addFab, lp);
        // Height 0 with weight 1 gives the list frame all the vertical space left below the top
        // bar and the card.
        col.addView(fill, new LinearLayout.LayoutParams(-1, 0, 1f));
        // Runs last, once gameBox and addFab both exist.
        refresh();
    }

    private android.view.View dock() {
        dockRow = new LinearLayout(this);
        dockRow.setOrientation(LinearLayout.HORIZONTAL);
        dockRow.setGravity(Gravity.CENTER_VERTICAL);
        // Translucent pill with a soft top highlight and a thin rim.
        GradientDrawable pill = new GradientDrawable();
        // Keeps the RGB of bn_card and replaces its alpha with 0xc8, which is 200 of 255, or about
        // 78% opaque.
        pill.setColor((Ui.col(this, R.color.bn_card) & 0x00ffffff) | 0xc8000000);
        // A radius far larger than half the height gives fully rounded ends at any size.
        pill.setCornerRadius(dp(999));
        // The highlight fades from white at alpha 0x30 at the top to fully transparent at the
        // bottom; it is layered over the pill below, together with its stroke.
        GradientDrawable rim = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x30ffffff, 0x00ffffff});
        rim.setCornerRadius(dp(999));
        rim.setStroke(dp(1), 0x40ffffff);
        dockRow.setBackground(new LayerDrawable(new Drawable[]{pill, rim}));
        dockRow.setPadding(dp(6), dp(4), dp(6), dp(4));

        userButton = Ui.text(this, "", 16, R.color.bn_on_leaf, 800);
        userButton.setGravity(Gravity.CENTER);
        userButton.setIncludeFontPadding(false);
        styleUserButton();
        // Called with select false, so the user button shows only the focus and pressed states.
        userButton.setForeground(ring(999, false));
        userButton.setContentDescription(Tx.s(R.string.common_users));
        userButton.setTooltipText(Tx.s(R.string.common_users));
        userButton.setFocusable(true);
        userButton.setClickable(true);
        userButton.setOnClickListener(view -> openUsers());
        LinearLayout.LayoutParams user = new LinearLayout.LayoutParams(dp(36), dp(36));
        user.leftMargin = user.rightMargin = dp(3);
        dockRow.addView(userButton, user);

        dockRow.addView(dockButton(R.drawable.ic_wiki, Tx.s(R.string.settings_player_wiki),
                false, view -> openLink(wikiUrl())));
        dockRow.addView(dockButton(R.drawable.ic_settings, Tx.s(R.string.home_settings),
                false, view -> page(true)));
        return dockRow;
    }

    private void styleUserButton() {
        // Guard so this can be called before dock() has created the button.
        if (userButton == null) return;
        UsersUi.styleButton(this, userButton);
    }

    private android.view.View dockButton(int icon, String label, boolean primary,
            android.view.View.OnClickListener action) {
        ImageView b = new ImageView(this);
        // primary switches both the icon and background colours to the banana set; every call in
        // this class passes false.
        b.setImageDrawable(Ui.icon(this, icon,
                primary ? R.color.bn_on_banana : R.color.bn_text));
        b.setPadding(dp(8), dp(8), dp(8), dp(8));
        b.setBackground(Ui.round(
                Ui.col(this, primary ? R.color.bn_banana : R.color.bn_tint), dp(999), 0, 0));
        b.setForeground(ring(999, false));
        b.setContentDescription(label);
        b.setTooltipText(label);
        b.setTag(label);
        b.setFocusable(true);
        b.setClickable(true);
        b.setOnClickListener(action);
        // A 36dp square with 3dp side margins, matching the user button, so all dock chips line
        // up.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(36), dp(36));
        lp.leftMargin = lp.rightMargin = dp(3);
        b.setLayoutParams(lp);
        return b;
    }

    /** Focus/item ring overlay for dock chips and game tiles. */
    Drawable ring(int radius, boolean select) {
        // A StateListDrawable uses the first state that matches, in the order they were added.
        // Focus therefore wins over selected, and the pressed tint shows only when neither
        // applies.
        StateListDrawable states = new StateListDrawable();
        GradientDrawable banana = Ui.round(0, dp(radius),
                Ui.col(this, R.color.bn_banana_deep), Ui.dp(this, 3.5f));
        states.addState(new int[]{android.R.attr.state_focused}, banana);
        // The selected state is added only for tiles, so dock chips never show a ring when
        // selected.
        if (select) states.addState(new int[]{android.R.attr.state_selected}, banana);
        states.addState(new int[]{android.R.attr.state_pressed}, Ui.round(0x22000000, dp(radius), 0, 0));
        return states;
    }

    /** Selects a tile: scrolls it to the centre of its horizontal row and enlarges and raises it,
     *  while the other tiles return to their normal size. */
    private void selectTile(View tile) {
        selectTile(tile, true);
    }

    void selectTile(View tile, boolean bringIntoView) {
        // Scrolling applies only to a tile with TileInfo that sits in a LinearLayout directly
        // inside a HorizontalScrollView.
        if (tile != null && bringIntoView && tile.getParent() instanceof LinearLayout
                && tile.getParent().getParent() instanceof HorizontalScrollView
                && tile.getTag() instanceof TileInfo) {
            HorizontalScrollView bar = (HorizontalScrollView) tile.getParent().getParent();
            // Scroll offset that puts the tile's centre at the bar's centre; for example, left
            // 600, width 200 and bar width 400 give 600 + 100 - 200 = 500. Tiles near the start
            // give a negative value, which is clamped to 0.
            int centered = tile.getLeft() + tile.getWidth() / 2 - bar.getWidth() / 2;
            int target = Math.max(0, centered);
            // A bar width of 0 means the bar has not been laid out yet. Moves of 2dp or less are
            // skipped so that a smooth scroll already in progress is not restarted.
            if (bar.getWidth() > 0 && Math.abs(target - bar.getScrollX()) > dp(2)) {
                bar.smoothScrollTo(target, 0);
            }
        }
        View displayed = selectedTile;
        // The scroll above still runs for a tile that is already selected; only the selection
        // change and the animation are skipped.
        if (tile == displayed) return;
        if (displayed != null) displayed.setSelected(false);
        selectedTile = tile;
        if (selectedTile != null) selectedTile.setSelected(true);

        // When clearing the selection with null, the previous tile's row is used, so its tiles
        // shrink back to normal size.
        ViewGroup parent = (ViewGroup) (tile != null ? tile.getParent() :
                displayed != null ? displayed.getParent() : null);
        if (parent == null || layoutNow != 0) return;
        int focused = tile == null ? -1 : parent.indexOfChild(tile);
        float[] scales = {1.20f};
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!(child.getTag() instanceof TileInfo)) continue;
            // With nothing focused, distance 99 sends every tile back to scale 1.
            int distance = focused < 0 ? 99 : Math.abs(i - focused);
            // scales is indexed by distance from the focused tile, so only the focused tile
            // (distance 0) grows to 1.20 and is raised by 10dp; all others return to 1 and 0.
            float scale = distance < scales.length ? scales[distance] : 1f;
            child.animate().scaleX(scale).scaleY(scale)
                    .translationZ(distance < 1 ? dp(10) : 0)
                    .setDuration(140).start();
        }
    }

    private static void state(TextView view, CharSequence text, int colour, int kind) {
        Ui.status(view, text, colour);
        // The kind is stored as the view's tag, where kindOf and overlay read it back.
        view.setTag(kind);
    }

    static int kindOf(TextView view) {
        Object tag = view.getTag();
        // An untagged view, or a tag that is not an Integer, counts as kind 0.
        return tag instanceof Integer ? (Integer) tag : 0;
    }

    /** Mirrors a tile's status line onto its overlay: a progress ring when bits 1 and 2 of the
     *  status kind are both set, otherwise a tinted label with an optional progress bar. Hidden
     *  for an empty line or an error (bit 4). */
    private void overlay(View overlay, TextView status, ProgressBar bar, ProgressRing ring,
                         TextView text) {
        // A tagged overlay is left alone.
        if (overlay.getTag() != null) return;
        // Kind bits: 1 means ok, 2 means busy, 4 means error. For example, 5 hides the overlay, 3
        // shows the ring, and 2 shows the tinted label with the bar.
        int kind = kindOf(text);
        ring.setVisibility(View.GONE);
        // Strips a leading run of the bullet characters and whitespace listed in the pattern, so a
        // line made only of markers counts as empty.
        String line = text.getText().toString()
                .replaceFirst("^[\\u25CF\\u2022\\s]+", "").trim();
        if (line.isEmpty() || (kind & 4) != 0) {
            overlay.setVisibility(View.GONE);
            return;
        }
        boolean busy = (kind & 2) != 0, ok = (kind & 1) != 0;
        if (busy && ok) {
            overlay.setVisibility(View.GONE);
            Float shared = shaderProgress.get(text);
            // The last fraction saved for this status view drives the ring; with none saved, -1 is
            // passed.
            ring.set(shared != null ? shared : -1f); // -1: indeterminate
            ring.setContentDescription(line);
            ring.setVisibility(View.VISIBLE);
        } else {
            // An ok line gets the lighter tint (alpha 0x66) and any other line the darker one
            // (alpha 0xB3).
            int tint = ok ? 0x66000000 : 0xB3000000;
            overlay.setBackground(Ui.round(tint, dp(22), 0, 0));
            // For ok lines, drops everything up to and including the first middle dot (U+00B7) and
            // the spaces after it, so "Name · 40%" becomes "40%"; other lines are shown whole.
            status.setText(ok ? line.replaceFirst("^[^\\u00b7]*\\u00b7\\s*", "") : line);
            bar.setVisibility(busy ? View.VISIBLE : View.GONE);
            overlay.setVisibility(View.VISIBLE);
        }
    }

    /** Gives every child below the first a top margin of {@code dp}, unless it already has one. */
    private void fixGap(LinearLayout col, int dp) {
        // Starts at index 1, so the first child never gets a gap; only LinearLayout params are
        // changed, and the gap is converted with dp().
        for (int i = 1; i < col.getChildCount(); i++) {
            android.view.ViewGroup.LayoutParams lp = col.getChildAt(i).getLayoutParams();
            if (lp instanceof LinearLayout.LayoutParams && ((LinearLayout.LayoutParams) lp).topMargin == 0)
                ((LinearLayout.LayoutParams) lp).topMargin = dp(dp);
        }
    }

    private View accessCard() {
        LinearLayout card = Ui.card(this);
        card.setBackground(Ui.round(Ui.col(this, R.color.bn_warn_tint), dp(20),
                Ui.col(this, R.color.bn_banana_deep), dp(1)));
        card.addView(Ui.heading(this, Tx.s(R.string.home_allow_file_access)));
        Ui.add(card, Ui.body(this, Tx.s(R.string.home_needed_to_read_a_dump)), 4);
        Ui.add(card, Ui.button(this, Tx.s(R.string.home_allow),
                Ui.Kind.PRIMARY, view -> openAccessSettings()), 14, Ui.wrap());
        return card;
    }

    private void buildSettings(LinearLayout col) {
        // 600dp of screen width is the threshold for the side-nav layout; anything narrower uses
        // narrowSettings.
        boolean tablet = getResources().getConfiguration().screenWidthDp >= 600;
        LinearLayout flat = new LinearLayout(this);
        flat.setOrientation(LinearLayout.VERTICAL);
        // Settings are built into a column that is never attached; its children are later moved
        // into the visible layout.
        buildSettingsInto(flat);
        List<String> keys = new ArrayList<>();
        List<List<View>> groups = new ArrayList<>();
        List<View> top = new ArrayList<>();
        // Starts at index 1, so the first child of flat is neither grouped nor moved. Each section
        // label opens a new group, and children before the first label go to top; for example, [h,
        // x, A, a1, B, b1] gives top [x], keys [A, B] and groups [[A, a1], [B, b1]].
        for (int i = 1; i < flat.getChildCount(); i++) {
            View child = flat.getChildAt(i);
            TextView heading = sectionLabel(child);
            if (heading != null) {
                keys.add(heading.getText().toString());
                groups.add(new ArrayList<>());
            }
            if (groups.isEmpty()) top.add(child);
            else groups.get(groups.size() - 1).add(child);
        }
        // With no sections at all, settings are built a second time directly into col.
        if (groups.isEmpty()) { buildSettingsInto(col); return; }
        if (!tablet) {
            narrowSettings(col, flat, keys, groups, top);
            return;
        }
        // The index is static and survives rebuilds, so it is clamped to the sections that exist
        // now; for example, 5 with three sections becomes 2.
        if (settingsGroup >= groups.size()) settingsGroup = groups.size() - 1;
        if (settingsGroup < 0) settingsGroup = 0;

        LinearLayout split = new LinearLayout(this);
        split.setOrientation(LinearLayout.HORIZONTAL);
        col.addView(split, new LinearLayout.LayoutParams(-1, 0, 1f));

        LinearLayout nav = new LinearLayout(this);
        nav.setOrientation(LinearLayout.VERTICAL);
        ScrollView navScroll = new ScrollView(this);
        navScroll.setVerticalScrollBarEnabled(false);
        navScroll.addView(nav);
        split.addView(navScroll, new LinearLayout.LayoutParams(dp(200), -1));

        LinearLayout header = Ui.row(this);
        header.addView(Ui.back(this, view -> page(false)));
        TextView title = Ui.text(this, Tx.s(R.string.home_settings), 20, R.color.bn_text, 800);
        title.setAccessibilityHeading(true);
        title.setPadding(dp(10), 0, 0, 0);
        header.addView(title);
        nav.addView(header);

        for (int i = 0; i < keys.size(); i++) {
            String icon = sectionEmoji(keys.get(i));
            // Only the first character is upper-cased for display, while keys keep their original
            // text for sectionEmoji.
            String label = keys.get(i).substring(0, 1).toUpperCase() + keys.get(i).substring(1);
            boolean selected = i == settingsGroup;
            int section = i;
            TextView item = Ui.navItem(this, icon, label, selected, view -> {
                settingsGroup = section;
                // Rebuilds the whole page so the nav highlight and the pane reflect the new
                // section.
                build();
            });
            item.setMinHeight(dp(38));
            Ui.add(nav, item, i == 0 ? 8 : 0);
        }

        LinearLayout pane = newPane(split);
        // A view can have only one parent, so each child is removed from flat before being added
        // to the pane.
        for (View child : top) { flat.removeView(child); pane.addView(child); }
        // Iterates over a copy of the group list.
        for (View child : new ArrayList<>(groups.get(settingsGroup))) {
            flat.removeView(child);
            pane.addView(child);
        }
    }

    /** Icon for a Settings section title. */
    private static String sectionEmoji(String key) {
        // Matches on the current translated titles, so a key counts only if it equals one of these
        // strings exactly.
        String[][] map = {
                {Tx.s(R.string.settings_updates), "\ud83d\udd04"},
                {Tx.s(R.string.common_appearance), "\ud83c\udf17"},
                {Tx.s(R.string.common_display), "\ud83d\udda5\ufe0f"},
                {Tx.s(R.string.common_controls), "\ud83d\udd79\ufe0f"},
                {Tx.s(R.string.common_defaults_for_all_games), "\ud83c\udf9b\ufe0f"},
                {Tx.s(R.string.common_system), "\u2699\ufe0f"},
                {Tx.s(R.string.common_help), "\ud83d\udedf"},
                {Tx.s(R.string.common_about), "\u2139\ufe0f"}};
        for (String[] entry : map) if (entry[0].equals(key)) return entry[1];
        // Any section without an entry falls back to a plain bullet.
        return "\u2022";
    }

    private void narrowSettings(LinearLayout root, LinearLayout flat, List<String> keys,
                                List<List<View>> groups, List<View> top) {
        // An index left over from a build with more sections falls back to the root list.
        if (settingsOpen >= groups.size()) settingsOpen = -1;
        if (settingsOpen < 0) {
            root.addView(Ui.header(this, Ui.back(this, view -> page(false)),
                    Tx.s(R.string.settings_settings), null));
            for (View child : top) { flat.removeView(child); root.addView(child); }
            LinearLayout card = Ui.add(root, Ui.listCard(this), 10);
            for (int i = 0; i < keys.size(); i++) {
                String label = keys.get(i);
                int section = i;
                TextView item = Ui.navItem(this, sectionEmoji(label),
                        label.substring(0, 1).toUpperCase() + label.substring(1),
                        false, view -> { settingsOpen = section; build(); });
                item.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                        Ui.icon(this, R.drawable.ic_chevron, R.color.bn_text_2), null);
                card.addView(item);
            }
            return;
        }

        String label = keys.get(settingsOpen);
        // Back from a section returns to the root list by rebuilding; back from the root list
        // calls page(false) instead.
        root.addView(Ui.header(this, Ui.back(this, view -> {
            settingsOpen = -1;
            build();
        }), label.substring(0, 1).toUpperCase() + label.substring(1), null));
        for (View child : top) { flat.removeView(child); root.addView(child); }
        // The mobile detail header already identifies the section; its heading marker stays hidden.
        for (View child : new ArrayList<>(groups.get(settingsOpen))) {
            flat.removeView(child);
            // Only views tagged "section" themselves are skipped, since the header above already
            // shows the section's title.
            if (!"section".equals(child.getTag())) root.addView(child);
        }
    }

    /** The section label of {@code view}: the view itself or, for a container, the label found
     *  through its first child. Null for anything that is not a section. */
    private static TextView sectionLabel(View view) {
        // Only the first child is followed at each level, so a label nested deeper than the first
        // child of each container is not found.
        if ("section".equals(view.getTag()) && view instanceof TextView) return (TextView) view;
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0)
            return sectionLabel(((ViewGroup) view).getChildAt(0));
        return null;
    }

    private Ui.Setting languageRow() {
        Ui.Setting row = new Ui.Setting(this, "\ud83c\udf10",
                Tx.s(R.string.settings_language_title), null).chevron(this);
        row.value(Languages.current(this));
        row.view.setOnClickListener(view -> {
            // Entry 0 is the system default and entry i + 1 is LIST[i], so the dialog indices are
            // offset by one from LIST.
            String[] labels = new String[Languages.LIST.length + 1];
            labels[0] = Languages.systemLabel();
            for (int i = 0; i < Languages.LIST.length; i++) labels[i + 1] = Languages.LIST[i].label();
            Languages.Lang current = Languages.picked(this);
            // Stays 0, the system entry, when the picked language is not in LIST, for example when
            // none has been picked.
            int checked = 0;
            for (int i = 0; i < Languages.LIST.length; i++)
                if (Languages.LIST[i] == current) checked = i + 1;
            new PadFocus.Builder(this).setTitle(Tx.s(R.string.settings_language_title))
                    .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                        // The dialog is dismissed before the language is applied; choice 0 applies
                        // null.
                        dialog.dismiss();
                        Languages.apply(this, which == 0 ? null : Languages.LIST[which - 1]);
                    })
                    .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
        });
        return row;
    }

}
