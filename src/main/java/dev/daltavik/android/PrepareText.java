package dev.daltavik.android;

/** Texts of the preparation and shader states that Home and the launch gates show. */
final class PrepareText {

    private PrepareText() {}

    /** Status line while the shader library is being checked against the game. */
    static String CHECKING_SHADERS() {
        return Tx.s(R.string.prepare_ready_checking_shaders);
    }

    /** Toast once a check found the library up to date. */
    static String SHADERS_UP_TO_DATE() {
        return Tx.s(R.string.prepare_shaders_are_up_to_date);
    }

    /** Status line of a pack whose library is for an older version but still plays. */
    static String READY_OLDER() {
        return Tx.s(R.string.prepare_ready_shaders_of_an_older);
    }

    /** Launch warning for a game version the pack does not support. */
    static String UNSUPPORTED_WARNING() {
        return Tx.s(R.string.prepare_this_app_version_does_not);
    }

    /** Launch warning for a game whose romfs does not match the pack. */
    static String ANYWAY_WARNING() {
        return Tx.s(R.string.prepare_parts_of_the_game_may);
    }

    /** Explains, once per game, that shaders build as the game plays. */
    static String LAYER_FIRST_RUN() {
        return Tx.s(R.string.prepare_this_game_has_no_shader);
    }

    /**
     * Why a dump needs preparing: its pack cannot be read ({@code broken}), a module's rewrite did
     * not finish ({@code unfinished}), or a job stopped part way ({@code stopped}); otherwise it
     * has no pack yet.
     */
    static String needsPreparing(boolean broken, boolean unfinished, boolean stopped) {
        if (stopped) return Tx.s(R.string.prepare_preparing_stopped_part_way);
        if (unfinished) return Tx.s(R.string.prepare_the_rewrite_of_the_game);
        if (broken) return Tx.s(R.string.prepare_its_pack_cannot_be_read);
        return Tx.s(R.string.prepare_this_dump_has_no_pack);
    }
}
