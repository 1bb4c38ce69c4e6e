/*
 * Handles the home screen's library actions: adding a game folder or .nup with its pack, removing
 * entries, launching a game, the settings pickers and sharing logs. launch runs a fixed chain of
 * gates: edition redirect, repack, missing save, missing game file, profile, busy save or pack,
 * pack read, build check, and shader library state. Each failing gate shows its own dialog and
 * returns, and only start opens GameActivity. Dialog buttons that settle a problem call launch
 * again or start directly, so the remaining checks run after the user's choice. The static
 * playAnyway set is shared by every instance of this activity.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntConsumer;

public final class MainActivity extends Activity {
	// Game folders the user chose to play despite an unsupported game version; the
	// choice holds for the game folder it was made for, not for the title.
	private static final Set<String> playAnyway = new HashSet<>();
	/**
	 * Set by repickPack just before the pack folder picker opens, together with pendingId, so the
	 * picker round trip knows which game the pack is for.
	 */
	private File pendingGame;
	private String pendingId;
	/**
	 * addWithPack compares the pack it gets with this file using equals, so a pack is remembered
	 * for the title only when it is this same path.
	 */
	private File pendingPackPick;

	/**
	 * Passes no leash list through to Game.put.
	 */
	private boolean addWithPack(File game, String titleId, File pack) {
		return addWithPack(game, titleId, pack, null);
	}

	// Adds the game with its pack to the library and reports the result to the user.
	private boolean addWithPack(File game, String titleId, File pack, List<String> leash) {
		// On failure only the error dialog appears, and the library, the remembered pack and the
		// shelf stay as they were.
		String err = add(game, titleId, pack, leash);
		if (err != null) {
			error(err);
			return false;
		}
		refresh();
		// A pack the picker handed over is remembered under the game's ID.
		if (pack.equals(pendingPackPick)) {
			Folders.pickedPack(this, titleId, pack.getPath());
		}
		// A shader library note is appended to the toast. When shaders build on demand, the
		// on-demand note, which differs for a dump, replaces the raw problem text.
		String note = Pack.libraryProblem(pack, titleId);
		String lib = "";
		if (note != null) {
			lib = " " + (Pack.shadersOnDemand(pack, titleId, Prefs.layerEnv(this, titleId))
				? ShaderState.onDemandNote(Pack.isDump(game)) : note);
		}
		// An unreadable pack or an empty pack name falls back to the title ID, so the toast always
		// names something.
		String packName;
		try {
			packName = Pack.read(pack).name;
		} catch (IOException e) {
			packName = titleId;
		}
		Toast.makeText(this, Tx.s(R.string.home_added_name, packName.isEmpty() ? titleId : packName) + lib,
			Toast.LENGTH_LONG).show();
		return true;
	}

	// Checks the game and the pack against each other and writes them to the library.
	// Returns the reason when they do not fit, or null once the game is added.
	private String add(File game, String titleId, File pack, List<String> leash) {
		Pack p;
		try {
			// An unreadable pack returns the exception message itself as the reason.
			p = Pack.read(pack);
		} catch (IOException e) {
			return e.getMessage();
		}
		// The pack must match the titleId passed in. For example, a pack for A with titleId B
		// gives "The pack is for A, the game folder holds B.", or ".nup" in place of "folder" for
		// a .nup.
		if (!p.titleId.equals(titleId)) {
			return "The pack is for " + p.titleId + ", the game " + (Nup.isNup(game)
				? ".nup" : "folder") + " holds " + titleId + ".";
		}
		// An empty pack name is passed as null to Profile.missing, and any text it returns stops
		// the add.
		String error = Profile.missing(titleId, p.name.isEmpty() ? null : p.name);
		if (error != null) {
			return error;
		}
		// A .nup needs its romfs path resolved through the pack, which can fail on reading or give
		// null. A folder only needs p.romfs to find the pack's relative romfsRel inside it.
		if (Nup.isNup(game)) {
			String romfs;
			try {
				romfs = p.romfsPath(game);
			} catch (IOException e) {
				return Tx.s(R.string.err_game_cannot_be_used, game.getName(), e.getMessage());
			}
			if (romfs == null) {
				return Tx.s(R.string.err_game_has_no_romfs, game.getName(), p.romfsSelector(), p.version);
			}
		} else if (p.romfs(game) == null) {
			return Tx.s(R.string.err_no_romfs_in, game.toString(), p.romfsRel);
		}
		// The entry's name falls back to the title ID, and the leash list goes to Game.put
		// unchanged.
		Game.put(this, new Game(titleId, p.name.isEmpty() ? titleId : p.name,
			game.getPath(), pack.getPath()), leash);
		return null;
	}

	// Removes the game's entry from the library; a copy in the app's own storage
	// gets its own dialog, which can also delete the copy.
	private void confirmRemove(Game g) {
		File save = Folders.save(this, g);
		// CopyPlan.isCopy decides from the app storage root and gameDir. Copies never reach the
		// plain removal dialog below.
		if (CopyPlan.isCopy(AppStorage.root(this), g.gameDir)) {
			confirmRemoveCopy(g, save);
			return;
		}
		Ui.confirmDanger(this, Tx.s(R.string.home_remove_name, g.name),
			save != null
				? Tx.s(R.string.home_remove_entry_message_save, save.getPath())
				: Tx.s(R.string.home_remove_entry_message),
			Tx.s(R.string.common_remove), () -> {
				// Entries are matched by gameDir, so every entry for this folder is removed, not
				// only g. This path also forgets the picked .nup record for the folder.
				List<Game> all = Game.load(this);
				all.removeIf(o -> o.gameDir.equals(g.gameDir));
				Game.save(this, all);
				PickedNup.forget(this, new File(g.gameDir));
				refresh();
			});
	}

	// A copy can lose only its library entry, or be deleted from disk as well.
	private void confirmRemoveCopy(Game g, File save) {
		// Shared by both buttons, so the entry leaves the library the same way whether or not the
		// copy is deleted.
		Runnable removeRecord = () -> {
			List<Game> all = Game.load(this);
			all.removeIf(o -> o.gameDir.equals(g.gameDir));
			Game.save(this, all);
			refresh();
		};
		new PadFocus.Builder(this)
			.setTitle(Tx.s(R.string.home_remove_name, g.name))
			.setMessage(save != null
				? Tx.s(R.string.home_remove_copy_message_save, g.gameDir, save.getPath())
				: Tx.s(R.string.home_remove_copy_message, g.gameDir))
			.setPositiveButton(Tx.s(R.string.home_remove_only),
				(d, w) -> removeRecord.run())
			.setNeutralButton(Tx.s(R.string.home_delete_the_copy), (d, w) ->
				Ui.confirmDanger(this, Tx.s(R.string.home_delete_the_copy_2),
					Tx.s(R.string.home_delete_copy_confirm, g.gameDir),
					Tx.s(R.string.home_delete), () -> {
						// The record is removed before deletion, so a partial delete leaves no
						// entry pointing at the copy. Only the error dialog reports what remained.
						removeRecord.run();
						if (!GameCopy.deleteCopy(this, new File(g.gameDir))) {
							error(Tx.s(R.string.err_not_all_deleted, g.gameDir));
						}
					}))
			.setNegativeButton(Tx.s(R.string.common_cancel), null)
			.show();
	}

	/**
	 * Does nothing further while needAccess returns true for the game folder. Otherwise every gate
	 * below either returns after a dialog or falls through to the next, ending in start.
	 */
	void launch(Game picked) {
		if (!needAccess(new File(picked.gameDir))) {
			// With the Switch edition on, the game plays through its edition entry;
			// without a pack for that edition, say so and stop.
			if (Edition.on(this, picked.titleId) && Edition.offered(picked)) {
				Game trailing = Edition.forPlay(this, picked);
				if (trailing == null) {
					Ui.explain(this, Tx.s(R.string.home_no_pack_for_the_switch),
						Tx.s(R.string.home_edition_needs_pack,
							Edition.name(picked), Edition.program1(new File(picked.gameDir))),
						"Game: " + picked.gameDir)
						.setPositiveButton(android.R.string.ok, null).show();
					return;
				}
				// From here on the edition entry stands in for the picked game.
				picked = trailing;
			}
			// repack may return a different Game. Every later check, and start, uses g, not
			// picked.
			Game g = Folders.repack(this, picked);
			// A save that went missing gets its own dialog before anything else.
			File afflicted = Folders.goneSave(this, g);
			if (afflicted != null) {
				Folders.saveGoneDialog(this, g, afflicted);
				return;
			}
			// The game file itself is gone: offer to pick it again or remove the entry.
			String gone = gone(g);
			if (gone != null) {
				Ui.explain(this, Tx.s(R.string.home_game_file_gone),
					GameFile.goneText(new File(g.gameDir).getName()), gone)
					.setPositiveButton(Tx.s(R.string.home_pick_it_again), (d, w) -> relink(g))
					.setNeutralButton(Tx.s(R.string.home_remove), (d, w) -> confirmRemove(g))
					.setNegativeButton(Tx.s(R.string.common_cancel), null)
					.show();
				return;
			}
			// A missing profile stops the launch with a plain error, before the busy checks.
			String lacks = Profile.missing(g.titleId, g.name);
			if (lacks != null) {
				error(lacks);
				return;
			}
			// Do not start while the save or the pack of this title is being worked on.
			if (SaveUi.busy(g.titleId)) {
				error(Tx.s(R.string.err_save_busy, g.name));
				return;
			}
			if (PackUi.busy(g.titleId)) {
				error(Tx.s(R.string.err_pack_busy, g.name));
				return;
			}
			File game = new File(g.gameDir);
			// dump decides whether later dialogs offer Prepare or only a new pack folder.
			boolean dump = Ondevice.isDump(game);
			// Opens the folder picker for a new pack for this game.
			Runnable repickPack = () -> {
				pendingGame = game;
				pendingId = g.titleId;
				pickFolder(2, Tx.s(R.string.common_pick_the_pack_folder_the));
			};
			// An unreadable pack stops the launch. A dump gets the pack problem dialog with a
			// repick, and any other game gets only an explanation.
			Pack verified;
			try {
				verified = Pack.read(new File(g.packDir));
			} catch (IOException e) {
				if (dump) {
					packProblem(g, Tx.s(R.string.home_this_game_has_no_pack_2), e.getMessage(),
						repickPack);
					return;
				}
				Ui.explain(this, Tx.s(R.string.home_no_pack_for_this_game),
					Tx.s(R.string.home_this_game_has_no_pack),
					e.getMessage() + "\nPack: " + g.packDir)
					.setPositiveButton(android.R.string.ok, null)
					.show();
				return;
			}
			// A null blocker passes straight to the shader checks. Otherwise BuildCheck decides
			// whether this is a pack fault or a version question the user may override.
			String blocker = PackCheck.blocking(this, verified, game);
			if (blocker != null) {
				BuildCheck.Result check = BuildCheck.build(verified, game);
				// Anything but an unsupported game version or a romfs mismatch is a pack
				// problem: the blocker's first paragraph leads, the rest is the detail.
				if (verified.unfinishedModule() != null
					|| PackCheck.rewriting(this, verified.dir, game, verified.titleId) != null
					|| check.kind != BuildCheck.Kind.UNSUPPORTED && check.kind != BuildCheck.Kind.ROMFS) {
					// For example, "Bad pack\n\nmodule missing" splits into the lead "Bad pack"
					// and the rest "module missing". With no blank line, or one at index 0, the
					// whole text is the lead and the rest is empty.
					int cut = blocker.indexOf("\n\n");
					String lead = cut > 0 ? blocker.substring(0, cut) : blocker;
					String rest = cut > 0 ? blocker.substring(cut + 2) : "";
					packProblem(g, lead, rest, repickPack);
					return;
				}
				// An unsupported version may still be played once the user agrees.
				if (!playAnyway.contains(g.gameDir)) {
					Ui.explain(this, Tx.s(R.string.home_unsupported_game_version),
						check.message + "\n\n" + (check.kind == BuildCheck.Kind.UNSUPPORTED
							? PrepareText.UNSUPPORTED_WARNING()
							: PrepareText.ANYWAY_WARNING()),
						check.detail + "\nPack: " + g.packDir)
						.setPositiveButton(Tx.s(R.string.home_play_anyway), (d, w) -> {
							// The folder is recorded before relaunching, so the rerun passes this
							// gate and only logs a warning. The choice lasts while the static set
							// lives.
							playAnyway.add(g.gameDir);
							launch(g);
						})
						.setNegativeButton(Tx.s(R.string.common_cancel), null)
						.show();
					return;
				}
				Log.w("daltavik", g.titleId + ": Play anyway: " + check.kind + ": " + check.detail);
			}
			// Shader library problems: some still let the game start, others ask first.
			String problem = Pack.libraryProblem(new File(g.packDir), g.titleId);
			// The branches are tried in order, so on-demand shaders win over a playable, legacy or
			// switched-off library.
			if (problem != null && Pack.shadersOnDemand(new File(g.packDir), g.titleId,
				Prefs.layerEnv(this, g.titleId))) {
				// Once the explanation has been shown for this title, on-demand shaders fall
				// through to start with no dialog.
				if (!Prefs.layerExplained(this, g.titleId)) {
					// Explained once per game.
					Prefs.markLayerExplained(this, g.titleId);
					new PadFocus.Builder(this)
						.setTitle(Tx.s(R.string.home_shaders_build_as_you_play))
						.setMessage(PrepareText.LAYER_FIRST_RUN())
						.setPositiveButton(Tx.s(R.string.common_play),
							(d, w) -> start(g))
						.setNegativeButton(Tx.s(R.string.common_cancel), null)
						.show();
					return;
				}
			} else if (problem != null && Pack.playableLibrary(new File(g.packDir), g.titleId) != null) {
				if (dump) {
					Ondevice.autoUpdate(this, game, new File(g.packDir), g.titleId);
				}
			} else if (problem != null && Pack.legacyLibrary(new File(g.packDir), g.titleId) != null) {
				// A legacy library: warn and start anyway.
				if (dump) {
					Ondevice.autoUpdate(this, game, new File(g.packDir), g.titleId);
				}
				Toast.makeText(this, ShaderLibs.legacyWarning(dump),
					Toast.LENGTH_LONG).show();
			} else if (problem != null
				&& GameSettings.layerOff(this, new File(g.packDir), g.titleId) == ShaderState.Off.SWITCH
				&& Pack.libraryOf(new File(g.packDir)) == null) {
				// The shader layer is switched off while the pack holds no library of its own.
				AlertDialog.Builder missing = new PadFocus.Builder(this)
					.setTitle(Tx.s(R.string.home_shaders_missing))
					.setMessage(GameSettings.neededText(new File(g.packDir), g.titleId,
						ShaderState.Off.SWITCH, dump))
					.setPositiveButton(Tx.s(R.string.home_turn_on_and_play), (d, w) -> {
						// Turns the layer build on for this title, then launch reruns every check
						// with the new setting.
						Prefs.layerBuild(this, g.titleId, true);
						refresh();
						launch(g);
					})
					.setNegativeButton(Tx.s(R.string.common_cancel), null);
				if (dump) {
					missing.setNeutralButton(Tx.s(R.string.common_prepare),
						(d, w) -> Ondevice.prepare(this, game, false));
				} else {
					missing.setNeutralButton(Tx.s(R.string.home_pick_pack_folder),
						(d, w) -> repickPack.run());
				}
				missing.show();
				return;
			} else if (problem != null) {
				// Any other library problem: a dump is offered Prepare, a folder may start without
				// shaders, and both may repick the pack.
				AlertDialog.Builder warn = new PadFocus.Builder(this)
					.setTitle(Tx.s(R.string.home_shaders_missing))
					.setMessage((dump ? Ondevice.shadersText(new File(g.packDir), g.titleId)
						: Tx.s(R.string.home_without_them_the_game_draws))
						+ "\n\n" + problem)
					.setNeutralButton(Tx.s(R.string.home_pick_pack_folder),
						(d, w) -> repickPack.run())
					.setNegativeButton(Tx.s(R.string.common_cancel), null);
				if (dump) {
					warn.setPositiveButton(Tx.s(R.string.common_prepare),
						(d, w) -> Ondevice.prepare(this, game, false));
				} else {
					warn.setPositiveButton(Tx.s(R.string.home_start_anyway),
						(d, w) -> start(g));
				}
				warn.show();
				return;
			}
			// Reached only when no gate above returned.
			start(g);
		}
	}

	// Explains why the pack cannot start the game; a dump can also be prepared again.
	private void packProblem(Game g, String lead, String raw, Runnable repick) {
		File dump = new File(g.gameDir);
		boolean prepare = Ondevice.isDump(dump);
		// The Prepare again text and button are added only for a dump. A non-empty raw detail goes
		// before the pack path in the detail text.
		AlertDialog.Builder b = Ui.explain(this, Tx.s(R.string.home_the_pack_cannot_start_this),
			lead + (prepare ? Tx.s(R.string.home_n_nprepare_again_rewrites_the) : ""),
			(raw.isEmpty() ? "" : raw + "\n") + "Pack: " + g.packDir)
			.setNegativeButton(Tx.s(R.string.common_cancel), null)
			.setNeutralButton(Tx.s(R.string.home_pick_pack_folder), (d, w) -> repick.run());
		if (prepare) {
			b.setPositiveButton(Tx.s(R.string.common_prepare_again),
				(d, w) -> Ondevice.prepare(this, dump, false));
		}
		b.show();
	}

	/**
	 * Calls Ondevice.playTakesLead and Game.touch, then hands the title ID, name, game path and
	 * pack path to GameActivity as extras.
	 */
	private void start(Game g) {
		Ondevice.playTakesLead(this);
		Game.touch(this, g);
		Intent intent = new Intent(this, GameActivity.class)
			.putExtra("title_id", g.titleId)
			.putExtra("name", g.name)
			.putExtra("game", g.gameDir)
			.putExtra("pack", g.packDir);
		// Passes the no-pause request this screen was started with on to the game.
		if (getIntent().getBooleanExtra("no_pause", false)) {
			intent.putExtra("no_pause", true);
		}
		startActivity(intent);
	}

	// The overlay settings sheet.
	private void overlayItems() {
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		Overlay.rows(this, box, null);
		// Closing the sheet in any way refreshes the settings rows.
		Ui.sheet(this, Tx.s(R.string.home_overlay), box)
			.setPositiveButton(Tx.s(R.string.common_done), null)
			.setOnDismissListener(d -> refreshSettings())
			.show();
	}

	// The label of the chosen game resolution.
	private String resLabel() {
		return Prefs.windowName(Prefs.window(this), true);
	}

	private void gameRes() {
		// A stored window that is not in WINDOWS gives index -1, which max turns into 0, so the
		// first entry shows as checked.
		int cur = Math.max(0, Arrays.asList(Prefs.WINDOWS).indexOf(Prefs.window(this)));
		new PadFocus.Builder(this)
			.setTitle(Tx.s(R.string.home_game_resolution))
			.setSingleChoiceItems(Prefs.WINDOW_NAMES, cur, (d, which) -> {
				// The chosen index goes straight into WINDOWS, so WINDOW_NAMES must list the same
				// entries in the same order.
				Prefs.window(this, Prefs.WINDOWS[which]);
				refreshSettings();
				d.dismiss();
			})
			.setNegativeButton(Tx.s(R.string.common_cancel), null)
			.show();
	}

	// A negative cap is the default, zero leaves the frame rate to the game.
	static String capLabel(int cap) {
		if (cap < 0) {
			return Tx.s(R.string.home_default);
		}
		return cap == 0 ? Tx.s(R.string.game_the_game_s_own) : cap + " fps";
	}

	private void fpsCap() {
		int cur = Prefs.fpsCap(this);
		// labels has one extra leading slot for the default (-1), so FPS_CAPS[i] sits at i + 1.
		// For example, with caps {30, 60} and a stored 60, the labels are default, "30 fps", "60
		// fps" and index 2 is checked.
		String[] labels = new String[Prefs.FPS_CAPS.length + 1];
		labels[0] = capLabel(-1);
		int checked = 0;
		for (int i = 0; i < Prefs.FPS_CAPS.length; i++) {
			labels[i + 1] = capLabel(Prefs.FPS_CAPS[i]);
			if (Prefs.FPS_CAPS[i] == cur) {
				checked = i + 1;
			}
		}
		new PadFocus.Builder(this)
			.setTitle(Tx.s(R.string.common_frame_rate_cap))
			.setSingleChoiceItems(labels, checked, (d, which) -> {
				// Index 0 maps back to -1, and other indexes shift down by one into FPS_CAPS. A
				// stored cap not in the list leaves the default checked.
				Prefs.fpsCap(this, which == 0 ? -1 : Prefs.FPS_CAPS[which - 1]);
				refreshSettings();
				d.dismiss();
			})
			.setNegativeButton(Tx.s(R.string.common_cancel), null)
			.show();
	}

	// The frame generation sheet, with a button to pick the DLL it needs.
	private void frameGen() {
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		// The note asks for the DLL only when Lsfg.find returned null.
		File dll = Lsfg.find(this);
		Lsfg.rows(this, box, Lsfg.note
			+ (dll != null ? "" : Tx.s(R.string.game_put_dll_in_documents)),
			() -> { });
		Ui.add(box, Ui.small(this,
			Tx.s(R.string.home_ported_from_eden_gpl_3)), 10);
		Ui.sheet(this, Tx.s(R.string.home_frame_generation), box)
			.setPositiveButton(Tx.s(R.string.common_done), null)
			.setOnDismissListener(d -> refreshSettings())
			.setNeutralButton(Tx.s(R.string.home_pick_lossless_dll), (d, w) -> startActivityForResult(
				new Intent(Intent.ACTION_OPEN_DOCUMENT)
					.addCategory(Intent.CATEGORY_OPENABLE)
					.setType("*/*"),
				3))
			.show();
	}

	// Shares the newest log, of one game when a title ID is given.
	private void shareLog() {
		shareLog((String) null);
	}

	/**
	 * A null titleId asks for the newest log of any game, and the error text differs for the two
	 * cases.
	 */
	private void shareLog(String titleId) {
		File log = LogProvider.newest(this, titleId);
		if (log == null) {
			error(titleId == null ? Tx.s(R.string.home_no_log_yet)
				: Tx.s(R.string.home_no_log_of_this_game));
		} else {
			shareLog(log);
		}
	}

	// Shares one log, or two when a second file is given.
	void shareLog(File log) {
		shareLog(log, null);
	}

	/**
	 * With careen set, both uris go out as a multiple send. The subject always names log.
	 */
	void shareLog(File log, File careen) {
		Uri uri = LogProvider.uri(log);
		Intent send;
		if (careen == null) {
			send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_STREAM, uri);
		} else {
			send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
					new ArrayList<>(java.util.List.of(uri, LogProvider.uri(careen))));
		}
		send.putExtra(Intent.EXTRA_SUBJECT, "daltavik log " + log.getName());
		// The read grant reaches only the uris named in the clip data.
		ClipData clip = ClipData.newRawUri(log.getName(), uri);
		if (careen != null) {
			clip.addItem(new ClipData.Item(LogProvider.uri(careen)));
		}
		send.setClipData(clip);
		// The grant applies to the uris in the clip data set just above, which is why careen is
		// added there as well.
		send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(send, "Share " + log.getName()));
	}

	// Opens a link in whatever app handles it, or says that none can.
	void openLink(String url) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			// Only a missing handler is caught. The url is shown in the error as given.
			error(Tx.s(R.string.err_no_app_can_open, url));
		}
	}

	/**
	 * Shows the text in a single OK dialog. The launch gates use it to stop with a message.
	 */
	void error(String text) {
		new PadFocus.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
	}

	// Labels of picker values, taken from the string arrays in the resources.
	private static String padPanelLabel(int value) {
		// value indexes straight into arr_pad_open, so it must be within the array's bounds.
		return Tx.arr(R.array.arr_pad_open)[value]
			+ Tx.s(R.string.game_by_touch_swipe_or_back);
	}

	private static String touchLabel(int mode) {
		// Mode 0 has its own text, and other modes index arr_touch_mode.
		return mode == 0 ? Tx.s(R.string.home_auto_hidden_while_a_controller)
			: Tx.arr(R.array.arr_touch_mode)[mode];
	}

	private static String rotationLabel(boolean portraitLock) {
		return portraitLock
			? Tx.s(R.string.home_automatic_the_game_follows_the)
			: Tx.s(R.string.home_landscape_the_game_window_stays);
	}

	/**
	 * Shared single-choice picker: set receives the chosen index, then the settings rows refresh
	 * and the dialog closes.
	 */
	private void pick(String title, String[] labels, int current, IntConsumer set) {
		new PadFocus.Builder(this)
			.setTitle(title)
			.setSingleChoiceItems(labels, current, (dialog, which) -> {
				set.accept(which);
				refreshSettings();
				dialog.dismiss();
			})
			.setNegativeButton(Tx.s(R.string.common_cancel), null)
			.show();
	}

	// The views and state of one game tile on the shelf.
	static final class TileInfo {
		final String name;
		final TextView st;
		final View.OnClickListener open;
		/**
		 * The fields below are not final and are filled in after construction.
		 */
		TextView sub;
		ProgressBar pb;
		ProgressRing ring;
		ProgressRing badge;
		View ov;
		TextView ot;
		boolean work;
		// The progress line of the work in progress.
		String workLine;
		String version;

		TileInfo(String name, TextView st, View.OnClickListener open) {
			this.name = name;
			this.st = st;
			this.open = open;
		}
	}

	// What keeps a game on the shelf from starting, and what its tile offers for it.
	private static final class Problem {
		final String label;
		final boolean prepare;
		boolean repick;
		boolean anyway;
		boolean playable;
		boolean onDemand;
		boolean legacy;
		boolean working;
		/**
		 * off starts at NONE, and reason and detail start empty, so readers need no null checks
		 * for them.
		 */
		ShaderState.Off off = ShaderState.Off.NONE;
		boolean shadersOnly;
		File saveGone;
		boolean resume;
		String reason = "";
		String detail = "";

		Problem(String label, boolean prepare) {
			this.label = label;
			this.prepare = prepare;
		}
	}

	/**
	 * Gathers what is learned about one chosen game file. name starts as the file name and others
	 * starts as an empty list.
	 */
	private static final class Pick {
		final File game;
		final List<Game> others = new ArrayList<>();
		String plain;
		String key;
		boolean dump;
		String name;
		String id;
		String error;
		boolean unsupported;
		PackFind.Found pack;
		DumpLayout.Found found;

		Pick(File g) {
			game = g;
			name = g.getName();
		}
	}
}
