package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * What a game's files hold (see {@link Pack} for the layout of a dump folder and a .nup): its
 * parts for the game page ({@link #contents}) and whether a dump can be prepared here without a
 * pack ({@link #find}).
 */
final class DumpLayout {

    private DumpLayout() {}

    /**
     * A dump as the add-game flow sees it. {@code version} is the index in
     * {@link Profile#versions} of the version its control data names, {@code build} the index its
     * build ids name (-1 when not known). {@code error} is null when the dump can be prepared as it
     * stands; {@code otherBuild} marks a complete dump of a version this app does not list, which
     * can still be prepared.
     */
    static final class Found {
        int version = -1, build = -1;
        String error, detail = "";
        boolean otherBuild;
    }

    /** A line of the game page's file list: kind base, update, dlc or problem. */
    static final class Item {
        final String kind, title, detail;

        Item(String kind, String title, String detail) {
            this.kind = kind;
            this.title = title;
            this.detail = detail;
        }
    }

    /** Whether the dump can be prepared on this device as it stands, and which version it is. */
    static Found find(File game) {
        Found f = new Found();
        String id;
        try {
            id = Pack.playableIdOf(game);
        } catch (IOException e) {
            f.error = e.getMessage();
            return f;
        }
        String exefs = Pack.exefsOf(game);
        String build = exefs == null ? null : Pack.buildIdOf(game, exefs, "main");
        String shown = Pack.displayVersion(game);
        f.detail = Tx.s(R.string.game_dump_detail, id, shown == null ? "?" : shown,
                build == null ? "?" : build, game.getPath());
        if (!Pack.isDump(game)) {
            f.error = Tx.s(R.string.game_dump_not_a_folder, game.getName());
            return f;
        }
        if (build == null) {
            f.error = Tx.s(R.string.game_dump_no_main, game.getName(), exefs + "/main");
            return f;
        }
        if (romfsOf(game) == null) {
            f.error = Tx.s(R.string.game_dump_no_romfs, game.getName());
            return f;
        }
        Profile p = Profile.of(id);
        if (p != null && shown != null) f.version = Arrays.asList(p.versions).indexOf(shown);
        if (p != null && f.version < 0) {
            f.error = Tx.s(R.string.game_build_unsupported_message,
                    shown == null ? "?" : shown, String.join(", ", p.versions));
            f.otherBuild = true;
        }
        return f;
    }

    /** The name of a version index, for messages that have no profile at hand. */
    static String name(int version) {
        return version < 0 ? Tx.s(R.string.game_version_unknown) : Tx.s(R.string.game_version_index, version + 1);
    }

    /** The RomFS path of a game, relative to it: the update's, the base's or the top one. */
    static String romfsOf(File game) {
        for (String r : new String[]{"update/romfs", "base/romfs", "romfs"}) {
            if (Pack.has(game, r)) return r;
        }
        return null;
    }

    /** The parts of a game for its page: base, update, second program, DLC and problems. */
    static List<Item> contents(File game, Profile profile) {
        List<Item> out = new ArrayList<>();
        if (!game.exists()) {
            out.add(new Item("problem", Tx.s(R.string.game_files_not_there), game.getPath()));
            return out;
        }
        boolean flat = Pack.has(game, "exefs/main.npdm");
        for (String part : new String[]{flat ? "" : "base", "update", "program1"}) {
            String at = part.isEmpty() ? "" : part + "/";
            if (!part.isEmpty() && !Pack.has(game, part)) {
                if (part.equals("base")) {
                    out.add(new Item("problem", Tx.s(R.string.game_files_no_base), game.getPath()));
                }
                continue;
            }
            String version = Pack.nacpVersion(Pack.controlPart(game, part));
            String build = Pack.has(game, at + "exefs/main") ? Pack.buildIdOf(game, at + "exefs", "main") : null;
            String detail = Tx.s(R.string.game_files_part_detail, version == null ? "?" : version,
                    build == null ? "-" : Pack.short8(build));
            switch (part) {
                case "update":
                    out.add(new Item("update", Tx.s(R.string.game_files_update), detail));
                    break;
                case "program1":
                    out.add(new Item("base", Tx.s(R.string.game_files_program1), detail));
                    break;
                default:
                    out.add(new Item("base", Tx.s(R.string.game_files_base), detail));
                    if (!Pack.has(game, at + "exefs/main.npdm")) {
                        out.add(new Item("problem", Tx.s(R.string.game_files_no_code), at + "exefs/main.npdm"));
                    }
            }
        }
        for (String d : children(game, "dlc")) {
            out.add(new Item("dlc", Tx.s(R.string.game_files_dlc, d), "dlc/" + d));
        }
        if (romfsOf(game) == null) {
            out.add(new Item("problem", Tx.s(R.string.game_files_no_romfs), game.getPath()));
        }
        String shown = Pack.displayVersion(game);
        if (profile != null && shown != null && !Arrays.asList(profile.versions).contains(shown)) {
            out.add(new Item("problem", Tx.s(R.string.game_build_unsupported),
                    Tx.s(R.string.game_build_unsupported_message, shown, String.join(", ", profile.versions))));
        }
        return out;
    }

    /** The names of the folders inside {@code rel} of a game folder or .nup, sorted. */
    private static List<String> children(File game, String rel) {
        TreeSet<String> names = new TreeSet<>();
        if (game.isDirectory()) {
            File[] kids = new File(game, rel).listFiles(File::isDirectory);
            if (kids != null) for (File k : kids) names.add(k.getName());
        } else {
            try {
                for (String n : Pack.zipNames(game)) {
                    if (n.startsWith(rel + "/") && n.indexOf('/', rel.length() + 1) < 0) {
                        names.add(n.substring(rel.length() + 1));
                    }
                }
            } catch (IOException ignored) {
                // not a readable .nup: no parts
            }
        }
        return new ArrayList<>(names);
    }
}
