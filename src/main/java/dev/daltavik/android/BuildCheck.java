package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Locale;

/**
 * Whether a pack fits the build of a game: the build id of the game's main module against the
 * pack's "build", the game's modules against the pack's "modules", the game's version against
 * the versions this app runs ({@link Profile#versions}) and the RomFS the pack names.
 */
final class BuildCheck {

    private BuildCheck() {}

    enum Kind {
        /** The pack fits. */
        OK,
        /** The game's code cannot be read, or the pack lacks a module of it or its build id. */
        MISSING,
        /** The pack was made for another build of the game. */
        OTHER_BUILD,
        /** The pack fits, but the game's version is not one this app version runs. */
        UNSUPPORTED,
        /** The pack fits the code, but the game's RomFS is not where the pack has it. */
        ROMFS
    }

    /** The outcome: a kind, a sentence for the user and a detail with the ids. */
    static final class Result {
        final Kind kind;
        final String message;
        final String detail;

        Result(Kind kind, String message, String detail) {
            this.kind = kind;
            this.message = message;
            this.detail = detail;
        }

        boolean ok() {
            return kind == Kind.OK;
        }

        /** The short status a card shows for this kind. */
        String label() {
            switch (kind) {
                case OK: return Tx.s(R.string.home_ready);
                case MISSING: return Tx.s(R.string.game_build_missing);
                case OTHER_BUILD: return Tx.s(R.string.game_build_other);
                case UNSUPPORTED: return Tx.s(R.string.game_build_unsupported);
                default: return Tx.s(R.string.game_build_romfs);
            }
        }
    }

    /** Checks the pack against the game (a dump folder or a single-file game). */
    static Result build(Pack p, File game) {
        String exefs = Pack.exefsOf(game);
        String have = exefs == null ? null : Pack.buildIdOf(game, exefs, "main");
        String detail = Tx.s(R.string.game_build_detail, p.titleId, p.version,
                p.build.isEmpty() ? "?" : p.build, have == null ? "?" : have, game.getPath());
        if (have == null) {
            return new Result(Kind.MISSING, Tx.s(R.string.game_build_no_code, game.getName()), detail);
        }
        if (p.build.isEmpty()) {
            return new Result(Kind.MISSING, Tx.s(R.string.game_build_pack_no_build), detail);
        }
        if (!have.equals(p.build)) {
            return new Result(Kind.OTHER_BUILD, Tx.s(R.string.game_build_other_message,
                    p.version, Pack.short8(have), Pack.short8(p.build)), detail);
        }
        List<String> modules = Pack.modulesOf(game);
        for (String m : modules) {
            if (!m.equals("rtld") && !m.equals("sdk") && !p.modules.contains(m)) {
                return new Result(Kind.MISSING, Tx.s(R.string.game_build_module_missing, m), detail);
            }
        }
        String version = Pack.displayVersion(game);
        Profile profile = Profile.of(p.titleId);
        if (profile != null && version != null && !version.isEmpty()
                && !java.util.Arrays.asList(profile.versions).contains(version)) {
            return new Result(Kind.UNSUPPORTED, Tx.s(R.string.game_build_unsupported_message,
                    version, String.join(", ", profile.versions)), detail);
        }
        boolean romfs = game.isDirectory() ? p.romfs(game) != null : Pack.has(game, p.romfsRel);
        if (!romfs) {
            return new Result(Kind.ROMFS, Tx.s(R.string.game_build_romfs_message, p.romfsRel), detail);
        }
        return new Result(Kind.OK, Tx.s(R.string.home_ready), detail);
    }

    /**
     * The install identity of a game: the file or folder itself (its file key, which every path
     * to it shares; its canonical path when there is none) and the build id of its main module.
     * Two entries with one key are one install.
     */
    static String gameKey(File dir, String titleId) {
        String where;
        try {
            Object k = Files.readAttributes(dir.toPath(), BasicFileAttributes.class).fileKey();
            where = k != null ? "inode:" + k : "path:" + GameList.canon(dir.getPath());
        } catch (IOException | RuntimeException e) {
            where = "path:" + GameList.canon(dir.getPath());
        }
        String build = Pack.mainBuildId(dir);
        return titleId.toUpperCase(Locale.ROOT) + "|" + where + "|" + (build == null ? "" : build);
    }
}
