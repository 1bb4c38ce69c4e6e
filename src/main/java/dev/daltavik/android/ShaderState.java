package dev.daltavik.android;

/** Whether the shader layer (shaders built as the game plays) is off, and the texts about it. */
final class ShaderState {

    private ShaderState() {}

    /** Why the shader layer is off for a game: it is not ({@code NONE}), or its switch is off. */
    enum Off { NONE, SWITCH }

    /**
     * The note added when a pack has no shader library yet but the game builds its shaders as it
     * plays; for a dump, preparing can build the whole set up front.
     */
    static String onDemandNote(boolean dump) {
        return Tx.s(R.string.prepare_no_shaders_yet) + " " + Tx.s(dump
                ? R.string.prepare_build_all_makes_set : R.string.prepare_import_library_makes_set);
    }
}
