/*
 * Builds the settings page of the main activity by filling a given container with section titles
 * and cards of setting rows. Each row reads its current value from Prefs or a helper class when it
 * is built, and its dialog or toggle writes the new choice back and updates the row's own label.
 * Several rows are kept in fields, and refreshSettings runs once after the whole page exists.
 * defaultsGroup adds a collapsible card whose open state lives only in this activity instance.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class MainActivity extends Activity {
    /**
     * Set to null whenever the settings page is built, so any code that reads it must allow for
     * null.
     */
    private View accessCard;
    private BananaBackgroundView bananas;
    private Ui.Setting capRow;
    /**
     * Whether the card of defaults for all games is expanded. It is not saved in Prefs, so it
     * starts false (collapsed) in each new activity, but it carries over when the page is rebuilt
     * in the same instance.
     */
    private boolean defaultsOpen;
    private Ui.Setting drsRow;
    private LinearLayout gameBox;
    private Ui.Setting gpuRow;
    private Ui.Setting lsfgRow;
    private Ui.Setting overlayRow;
    /**
     * Holds the about card's popped-bananas line, which is built from Prefs.bananasPopped.
     */
    private TextView poppedText;
    /**
     * Assigned and added even when the row is hidden, so the field is never null after a build.
     */
    private Ui.Setting resRow;
    private Ui.Setting sharpRow;
    private Ui.Setting timeRow;
    private Ui.Setting updateRow;
    private Ui.Setting upsRow;

    /**
     * Fills content from top to bottom. The order in which the cards are created fixes the order
     * on screen. Rows added later to display, controls, system or defaults land in their own card,
     * whatever order the addView calls come in. Must run on the UI thread, because it creates and
     * attaches views.
     */
    private void buildSettingsInto(LinearLayout content) {
        // Both are reset before the new page is built, so no reference to a view from the previous
        // page is kept.
        accessCard = null;
        gameBox = null;
        content.addView(Ui.header(this, Ui.back(this, v -> page(false)), Tx.s(R.string.settings_settings), null));

        Ui.add(content, Ui.section(this, Tx.s(R.string.settings_updates)), 16);
        LinearLayout updates = settingsCard(content);
        // The assignment inside the expression keeps the row in a field as well as adding its view
        // to the card.
        updates.addView((updateRow = new Ui.Setting(this, "\ud83d\udd04", Tx.s(R.string.common_check_for_updates),
                v -> Updater.checkNow(this)).chevron(this)).view);
        updates.addView(new Ui.Setting(this, "\ud83e\ude79", Tx.s(R.string.settings_small_fix_updates), null)
                .toggle(this, Prefs.hotfixUpdates(this), (button, on) -> Prefs.hotfixUpdates(this, on))
                .value(Tx.s(R.string.settings_small_fix_updates_help)).view);
        updates.addView(new Ui.Setting(this, "\ud83d\udcd6", Tx.s(R.string.settings_player_wiki),
                v -> openLink(wikiUrl())).chevron(this)
                .value(Tx.s(R.string.settings_guides_what_every_setting_does)).view);

        Ui.add(content, Ui.section(this, Tx.s(R.string.common_appearance)), 24);
        LinearLayout appearance = settingsCard(content);
        appearance.addView(languageRow().view);
        // The row takes no click handler here, because its listener is set just below and needs
        // the row itself to already exist.
        Ui.Setting themeRow = new Ui.Setting(this, "\ud83c\udf17", Tx.s(R.string.settings_theme), null).chevron(this);
        themeRow.view.setOnClickListener(v -> new PadFocus.Builder(this).setTitle(Tx.s(R.string.settings_theme))
                .setSingleChoiceItems(Tx.arr(R.array.arr_theme), Prefs.theme(this), (d, which) -> {
            Prefs.theme(this, which);
            d.dismiss();
            // The theme is saved before applyTheme runs, so the newly chosen index is in Prefs
            // when it is applied.
            NxApp.applyTheme(this);
        }).setNegativeButton(Tx.s(R.string.common_cancel), null).show());
        themeRow.value(Tx.arr(R.array.arr_theme)[Prefs.theme(this)]);
        appearance.addView(themeRow.view);
        Ui.Setting backgroundRow = new Ui.Setting(this, "\ud83d\uddbc\ufe0f", Tx.s(R.string.settings_background), null)
                .chevron(this);
        backgroundRow.view.setOnClickListener(v -> new PadFocus.Builder(this)
                .setTitle(Tx.s(R.string.settings_background))
                .setSingleChoiceItems(Tx.arr(R.array.arr_background), Prefs.background(this), (d, which) -> {
            d.dismiss();
            // The third choice lets the user pick an own image; the result comes back with request code 7.
            if (which == 2) {
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), 7);
                return;
            }
            // Every other choice is saved, shown on the background view and written into the row
            // label right away. For example, choosing 1 stores 1 and the label becomes
            // arr_background[1].
            Prefs.background(this, which);
            bananas.setLook(which);
            backgroundRow.value(Tx.arr(R.array.arr_background)[which]);
        }).setNegativeButton(Tx.s(R.string.common_cancel), null).show());
        backgroundRow.value(Tx.arr(R.array.arr_background)[Prefs.background(this)]);
        appearance.addView(backgroundRow.view);
        Ui.Setting homeLayoutRow = new Ui.Setting(this, "\ud83d\uddc2\ufe0f", Tx.s(R.string.settings_home_layout), null)
                .chevron(this);
        homeLayoutRow.view.setOnClickListener(v -> new PadFocus.Builder(this)
                .setTitle(Tx.s(R.string.settings_home_layout))
                .setSingleChoiceItems(Tx.arr(R.array.arr_home_layout), HomeLayout.mode(this), (d, which) -> {
            d.dismiss();
            Prefs.homeLayout(this, which);
            homeLayoutRow.value(Tx.arr(R.array.arr_home_layout)[which]);
        }).setNegativeButton(Tx.s(R.string.common_cancel), null).show());
        homeLayoutRow.value(Tx.arr(R.array.arr_home_layout)[HomeLayout.mode(this)]);
        appearance.addView(homeLayoutRow.view);
        appearance.addView(new Ui.Setting(this, "\ud83d\udd0a", Tx.s(R.string.settings_ui_sounds), null)
                .toggle(this, Prefs.uiSounds(this), (button, on) -> {
            Prefs.uiSounds(this, on);
            // Plays the select sound only when the switch turns on, so the user hears a sample.
            // Turning it off stays silent.
            if (on) {
                UiSound.select(this);
            }
        }).value(Tx.s(R.string.settings_a_tick_when_the_focus)).view);
        Ui.Setting soundRow = new Ui.Setting(this, "\ud83c\udfb5", Tx.s(R.string.settings_my_sound), null).chevron(this);
        soundRow.view.setOnClickListener(v -> {
            // When a custom sound file exists, a two-item menu offers to pick another one (index
            // 0) or go back to the built-in sounds. With no file, the click goes straight to the
            // sound picker.
            if (UiSound.custom(this).isFile()) {
                new PadFocus.Builder(this).setTitle(Tx.s(R.string.settings_my_sound))
                        .setItems(new String[]{Tx.s(R.string.settings_pick_another_sound),
                        Tx.s(R.string.settings_use_the_built_in_sounds)}, (d, which) -> {
                    if (which == 0) {
                        pickSound();
                        return;
                    }
                    UiSound.clearCustom(this);
                    // The "Built-in" label is a plain literal, not a string resource, here and in
                    // the initial value below.
                    soundRow.value("Built-in");
                }).setNegativeButton(Tx.s(R.string.common_cancel), null).show();
                return;
            }
            pickSound();
        });
        soundRow.value(UiSound.custom(this).isFile() ? Tx.s(R.string.settings_your_sound) : "Built-in");
        appearance.addView(soundRow.view);

        // All four cards, and the collapsible defaults card, are created before any of their rows.
        // This keeps the sections in a fixed order even though the rows below are added to them in
        // a mixed order.
        Ui.add(content, Ui.section(this, Tx.s(R.string.common_display)), 24);
        LinearLayout display = settingsCard(content);
        Ui.add(content, Ui.section(this, Tx.s(R.string.common_controls)), 24);
        LinearLayout controls = settingsCard(content);
        Ui.add(content, Ui.section(this, Tx.s(R.string.common_system)), 24);
        LinearLayout system = settingsCard(content);
        LinearLayout defaults = defaultsGroup(content);

        // This row has two actions: tapping it opens overlayItems, and its switch saves the
        // overlay flag and then calls refreshSettings.
        display.addView((overlayRow = new Ui.Setting(this, "\ud83d\udc40", Tx.s(R.string.settings_overlay),
                v -> overlayItems()).toggle(this, Prefs.overlay(this), (button, on) -> {
            Prefs.overlay(this, on);
            refreshSettings();
        })).view);
        Ui.Setting labelRow = new Ui.Setting(this, "\ud83d\udd28", Tx.s(R.string.settings_building_shaders_label), null)
                .chevron(this);
        // The saved label index is used directly as a position in Overlay.labelChoices(), so it
        // must be smaller than that array's length.
        labelRow.value(Overlay.labelChoices()[Prefs.layerLabel(this)])
                .note(Tx.s(R.string.settings_building_shaders_label_note));
        labelRow.view.setOnClickListener(v -> new PadFocus.Builder(this)
                .setTitle(Tx.s(R.string.settings_building_shaders_label))
                .setSingleChoiceItems(Overlay.labelChoices(), Prefs.layerLabel(this), (d, which) -> {
            Prefs.layerLabel(this, which);
            labelRow.value(Overlay.labelChoices()[which]);
            d.dismiss();
        }).setNegativeButton(Tx.s(R.string.common_cancel), null).show());
        display.addView(labelRow.view);
        Ui.Setting touchRow = new Ui.Setting(this, "\ud83c\udfae", Tx.s(R.string.common_on_screen_controls), null)
                .chevron(this);
        touchRow.view.setOnClickListener(v -> new PadFocus.Builder(this)
                .setTitle(Tx.s(R.string.common_on_screen_controls))
                .setSingleChoiceItems(Tx.arr(R.array.arr_touch_mode), TouchControls.mode(this), (d, which) -> {
            TouchControls.mode(this, which);
            touchRow.value(touchLabel(which));
            d.dismiss();
        }).setNegativeButton(Tx.s(R.string.common_cancel), null).show());
        touchRow.value(touchLabel(TouchControls.mode(this)));
        controls.addView(touchRow.view);
        Ui.Setting rotationRow = new Ui.Setting(this, "\ud83d\udd04", Tx.s(R.string.common_screen_rotation), null)
                .chevron(this);
        rotationRow.view.setOnClickListener(v -> new PadFocus.Builder(this)
                .setTitle(Tx.s(R.string.common_screen_rotation))
                .setSingleChoiceItems(Tx.arr(R.array.arr_rotation), Prefs.rotationAuto(this) ? 1 : 0, (d, which) -> {
            Prefs.rotationAuto(this, which == 1);
            rotationRow.value(rotationLabel(which == 1));
            d.dismiss();
        }).setNegativeButton(Tx.s(R.string.common_cancel), null).show());
        rotationRow.value(rotationLabel(Prefs.rotationAuto(this)));
        display.addView(rotationRow.view);
        controls.addView(new Ui.Setting(this, "\ud83d\udd18", Tx.s(R.string.settings_show_hide_button), null)
                .toggle(this, TouchControls.toggleButton(this), (button, on) -> TouchControls.toggleButton(this, on))
                .value(Tx.s(R.string.settings_the_small_button_at_the)).view);
        Ui.Setting padPanelRow = new Ui.Setting(this, "\ud83c\udf9b\ufe0f",
                Tx.s(R.string.settings_controller_in_game_panel), null).chevron(this);
        padPanelRow.view.setOnClickListener(v -> new PadFocus.Builder(this)
                .setTitle(Tx.s(R.string.common_open_the_in_game_panel))
                .setSingleChoiceItems(Tx.arr(R.array.arr_pad_open), Prefs.panelPad(this), (d, which) -> {
            Prefs.panelPad(this, which);
            padPanelRow.value(padPanelLabel(which));
            d.dismiss();
        }).setNegativeButton(Tx.s(R.string.common_cancel), null).show());
        padPanelRow.value(padPanelLabel(Prefs.panelPad(this)));
        controls.addView(padPanelRow.view);
        defaults.addView((resRow = new Ui.Setting(this, "\ud83d\uddbc\ufe0f", Tx.s(R.string.common_resolution),
                v -> gameRes()).chevron(this)).view);
        // The resolution default is hidden when no profile supports a resolution setting. The row
        // still exists in resRow.
        if (!Profile.anyResolution()) {
            resRow.view.setVisibility(View.GONE);
        }
        defaults.addView((capRow = new Ui.Setting(this, "\u23f1\ufe0f", Tx.s(R.string.common_frame_rate_cap),
                v -> fpsCap()).chevron(this)).view);
        controls.addView(new Ui.Setting(this, "\ud83d\udcf3", Tx.s(R.string.common_rumble), null)
                .toggle(this, Prefs.rumble(this), (button, on) -> Prefs.rumbleDefault(this, on))
                .value(Tx.s(R.string.settings_on_the_controller_or_the)).view);
        defaults.addView(new Ui.Setting(this, "\ud83d\ude80", Tx.s(R.string.common_use_fast_cores), null)
                .toggle(this, Prefs.pinThreads(this), (button, on) -> Prefs.pinThreadsDefault(this, on))
                .value(Tx.s(R.string.settings_keeps_the_busiest_threads_off)).view);
        Ui.Setting xboxRow = new Ui.Setting(this, "\ud83c\udd70\ufe0f",
                Tx.s(R.string.settings_xbox_button_label_swap), null).chevron(this);
        xboxRow.view.setOnClickListener(v -> new PadFocus.Builder(this)
                .setTitle(Tx.s(R.string.settings_xbox_button_label_swap))
                .setSingleChoiceItems(Tx.arr(R.array.arr_xbox), Prefs.xboxButtons(this), (d, which) -> {
            Prefs.xboxButtonsDefault(this, which);
            xboxRow.value(Prefs.xboxLabel(which));
            d.dismiss();
        }).setNegativeButton(Tx.s(R.string.common_cancel), null).show());
        xboxRow.value(Prefs.xboxLabel(Prefs.xboxButtons(this)));
        controls.addView(xboxRow.view);
        Ui.Setting mappingRow = new Ui.Setting(this, "\ud83d\udd79\ufe0f", Tx.s(R.string.common_button_mapping), null)
                .chevron(this);
        // The done callback runs PadMapUi.label again with a null profile, so the row shows the
        // default mapping after editing.
        mappingRow.view.setOnClickListener(v -> PadMapUi.forDefault(this,
                () -> mappingRow.value(PadMapUi.label(this, null))));
        mappingRow.value(PadMapUi.label(this, null));
        controls.addView(mappingRow.view);
        defaults.addView((upsRow = new Ui.Setting(this, "\ud83d\udd0d", Tx.s(R.string.common_upscaler),
                v -> pick(Tx.s(R.string.common_upscaler), Tx.arr(R.array.arr_upscaler_modes),
                GameUpscaler.mode(this), which -> GameUpscaler.modeDefault(this, which))).chevron(this)).view);
        defaults.addView((sharpRow = new Ui.Setting(this, "\u2728", Tx.s(R.string.common_fsr_sharpness),
                v -> pick(Tx.s(R.string.common_fsr_sharpness), Tx.arr(R.array.arr_fsr_sharp),
                GameUpscaler.sharpIndex(GameUpscaler.sharp(this)),
                which -> GameUpscaler.sharpDefault(this, GameUpscaler.SHARPS[which]))).chevron(this)).view);
        defaults.addView((drsRow = new Ui.Setting(this, "\ud83d\udcd0", Tx.s(R.string.common_dynamic_resolution),
                v -> DrsSlider.dialog(this, "", Prefs.drs(this), null, true,
                percent -> Prefs.drsDefault(this, percent), this::refreshSettings)).chevron(this)).view);
        display.addView((lsfgRow = new Ui.Setting(this, "\u2728", Tx.s(R.string.settings_frame_generation),
                v -> frameGen()).chevron(this)).view);
        system.addView((gpuRow = new Ui.Setting(this, "\ud83c\udfae", Tx.s(R.string.common_gpu_driver),
                v -> GpuDriver.dialog(this, 4)).chevron(this)).view);
        // After a time-of-day change, the page refreshes through refreshSettings rather than
        // through a label set directly.
        system.addView((timeRow = new Ui.Setting(this, "\ud83d\udd52", Tx.s(R.string.common_time_of_day),
                v -> TimeOfDay.dialog(this, this::refreshSettings)).chevron(this)).view);
        Ui.Setting advancedRow = new Ui.Setting(this, "\ud83d\udee0\ufe0f", Tx.s(R.string.settings_advanced), null)
                .chevron(this);
        advancedRow.view.setOnClickListener(v -> AdvancedPage.show(this, null, null,
                () -> advancedRow.value(AdvancedSettings.count(this, null) == 0
                ? Tx.s(R.string.common_search_every_switch_each_starts)
                : Tx.n(R.plurals.common_n_set, AdvancedSettings.count(this, null),
                AdvancedSettings.count(this, null)))));
        advancedRow.value(AdvancedSettings.count(this, null) == 0 ? Tx.s(R.string.common_search_every_switch_each_starts)
                : Tx.n(R.plurals.common_n_set, AdvancedSettings.count(this, null),
                AdvancedSettings.count(this, null)));
        system.addView(advancedRow.view);
        system.addView(new Ui.Setting(this, "\ud83d\udcc1", Tx.s(R.string.common_folders),
                v -> Folders.dialog(this)).value(Tx.s(R.string.common_game_pack_and_save_folders)).chevron(this).view);
        system.addView(new Ui.Setting(this, "\ud83e\uddf9", Tx.s(R.string.settings_storage),
                v -> StorageUi.dialog(this)).value(Tx.s(R.string.settings_remove_leftovers_and_old_files))
                .chevron(this).view);
        system.addView(new Ui.Setting(this, "\ud83d\udd06", Tx.s(R.string.settings_keep_the_screen_on_while), null)
                .toggle(this, Prefs.keepScreenPreparing(this), (button, on) -> Prefs.keepScreenPreparing(this, on))
                .value(Tx.s(R.string.settings_while_home_shows_a_game)).view);

        Ui.add(content, Ui.section(this, Tx.s(R.string.common_help)), 24);
        LinearLayout help = settingsCard(content);
        help.addView(new Ui.Setting(this, "\ud83d\udccb", Tx.s(R.string.common_readiness_check),
                v -> startActivityForResult(new Intent(this, ReadinessActivity.class), 7))
                .value(Tx.s(R.string.settings_can_this_phone_run_your)).chevron(this).view);
        help.addView(new Ui.Setting(this, "\ud83e\uddea", Tx.s(R.string.settings_graphics_self_test),
                v -> startActivity(new Intent(this, SelftestActivity.class)))
                .value(Tx.s(R.string.settings_needs_no_game)).chevron(this).view);
        help.addView(new Ui.Setting(this, "\ud83d\udce8", Tx.s(R.string.common_share_log), v -> shareLog())
                .value(Tx.s(R.string.settings_the_newest_log)).chevron(this).view);
        help.addView(new Ui.Setting(this, "\ud83e\uddf0", Tx.s(R.string.settings_tester_settings), null)
                .toggle(this, Prefs.testerRows(this), (button, on) -> Prefs.testerRows(this, on))
                .says(Tx.s(R.string.settings_showing_the_rows_made_for),
                Tx.s(R.string.settings_hidden_a_game_with_resolution)).view);
        Ui.Setting adbRow = new Ui.Setting(this, "\ud83d\udee0", Tx.s(R.string.settings_adb_control_debug), null)
                .value(Tx.s(R.string.settings_lets_adb_commands_add_games));
        adbRow.toggle(this, Prefs.adbControl(this), (button, on) -> {
            // Returns early when the switch already matches the saved value. This stops the
            // setChecked calls below from running the confirm logic a second time.
            if (on == Prefs.adbControl(this)) {
                return;
            }
            if (!on) {
                Prefs.adbControl(this, false);
                return;
            }
            // Turning it on needs a confirmation first; the switch stays off until then.
            button.setChecked(false);
            Ui.confirmDanger(this, Tx.s(R.string.settings_turn_adb_control_on),
                    Tx.s(R.string.settings_adb_control_warning), Tx.s(R.string.settings_turn_on), () -> {
                // The pref is saved before the switch is checked. The listener call caused by
                // setChecked(true) then finds on equal to the saved true value and returns,
                // instead of asking for confirmation again.
                Prefs.adbControl(this, true);
                button.setChecked(true);
            });
        });
        help.addView(adbRow.view);

        Ui.add(content, Ui.section(this, Tx.s(R.string.common_about)), 24);
        LinearLayout about = Ui.add(content, Ui.card(this), 8);
        TextView buildChip = Ui.chip(this, Prefs.buildTag(this));
        // The build tag and the games list can be selected, so the user can copy them.
        buildChip.setTextIsSelectable(true);
        about.addView(buildChip, Ui.wrap());
        Ui.add(about, poppedText = Ui.small(this, poppedLine(Prefs.bananasPopped(this))), 10);
        StringBuilder games = new StringBuilder();
        // Each profile adds its own line in the form "\n· name (titleId)". For two games, the text
        // starts with a line break and has two bullet lines. With no profiles, an empty list goes
        // into the about text.
        for (Profile profile : Profile.all()) {
            games.append("\n\u00b7 ").append(profile.name).append(" (").append(profile.titleId).append(")");
        }
        TextView gamesText = Ui.small(this, "" + Tx.s(R.string.settings_about_games, games));
        gamesText.setTextIsSelectable(true);
        Ui.add(about, gamesText, 10);
        // Runs last, once every row field above has been assigned.
        refreshSettings();
    }

    /**
     * Its signature fits a CompoundButton checked-change listener, so it can serve as a method
     * reference. It saves the demo-games flag and then calls refresh.
     */
    private void onDemoGamesToggled(CompoundButton button, boolean on) {
        Prefs.demoGames(this, on);
        refresh();
    }

    // A collapsible header with the settings card that holds the defaults for all games.
    private LinearLayout defaultsGroup(LinearLayout content) {
        // Builds the header row, a help line and the card, and returns the card so the caller can
        // add the default rows to it. The header's clicks flip defaultsOpen, and the update
        // runnable brings the card, the state text, the chevron and the description into line with
        // it.
        LinearLayout header = Ui.row(this);
        header.setMinimumHeight(dp(44));
        header.setBackground(Ui.ripple(this, Ui.round(0, dp(12), 0, 0)));
        header.addView(Ui.section(this, Tx.s(R.string.common_defaults_for_all_games)), Ui.weight());
        // Starts empty. The first update.run call fills it with the show or hide text.
        TextView state = Ui.text(this, "", 13.0F, R.color.bn_accent, 700);
        state.setPadding(dp(8), 0, dp(4), 0);
        header.addView(state);
        ImageView chevron = new ImageView(this);
        chevron.setImageDrawable(Ui.icon(this, R.drawable.ic_chevron, R.color.bn_accent));
        // The chevron is skipped by accessibility services, because the header carries its own
        // content description that says whether the card is open.
        chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(chevron, new LinearLayout.LayoutParams(dp(20), dp(20)));
        // Clickable and focusable, so the header can be reached by touch and by focus navigation.
        header.setClickable(true);
        header.setFocusable(true);
        Ui.add(content, header, 24);
        TextView help = Ui.small(this, Tx.s(R.string.settings_each_game_s_page_can));
        help.setPadding(dp(4), 0, dp(4), 0);
        Ui.add(content, help, 4);
        LinearLayout card = settingsCard(content);
        Runnable update = () -> {
            card.setVisibility(defaultsOpen ? View.VISIBLE : View.GONE);
            state.setText(defaultsOpen ? Tx.s(R.string.common_hide) : Tx.s(R.string.settings_show));
            // The chevron points one way when closed and is turned 180 degrees when open: 90
            // degrees while collapsed and -90 degrees while expanded.
            chevron.setRotation(defaultsOpen ? -90.0F : 90.0F);
            header.setContentDescription(defaultsOpen ? Tx.s(R.string.home_hide_defaults_for_all_games)
                    : Tx.s(R.string.home_show_defaults_for_all_games));
        };
        header.setOnClickListener(v -> {
            defaultsOpen = !defaultsOpen;
            update.run();
        });
        // Runs once right away, so a rebuilt page shows the card open or closed to match the
        // current defaultsOpen, not just the layout's default.
        update.run();
        return card;
    }
}
