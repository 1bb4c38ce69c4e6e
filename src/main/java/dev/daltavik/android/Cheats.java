package dev.daltavik.android;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A title's cheat list, read from its cheat files: the {@code cheats} folder of its pack and the
 * app's own {@code cheats/<title id>} folder, *.txt in name order. The files use the usual
 * layout: {@code [Name]} opens a cheat and the code lines under it belong to it, {@code {...}}
 * opens the master code (always on, not listed), and {@code [--SectionStart:X--]} /
 * {@code [--SectionEnd:X--]} group the cheats between them. The host reads the same files;
 * a cheat is switched by its bracketed name.
 */
final class Cheats {

    private Cheats() {}

    /** One switchable cheat. */
    static final class Entry {
        /** The section it stands in, "" outside any. */
        final String section;
        /** The name shown. */
        final String name;
        /** The name the host knows it by: the text between the brackets. */
        final String key;

        Entry(String section, String name, String key) {
            this.section = section;
            this.name = name;
            this.key = key;
        }
    }

    /** The app's own cheat folder of a title. */
    static File dir(Context ctx, String titleId) {
        return new File(ctx.getExternalFilesDir(null), "cheats/" + titleId);
    }

    /** Every cheat of the title, in file order, each key once. */
    static List<Entry> of(Context ctx, String titleId, String pack) {
        final List<Entry> out = new ArrayList<>();
        final Set<String> seen = new LinkedHashSet<>();
        final List<File> dirs = new ArrayList<>();
        if (pack != null) dirs.add(new File(pack, "cheats"));
        dirs.add(dir(ctx, titleId));
        for (File d : dirs) {
            final File[] files = d.listFiles((f, n) -> n.toLowerCase().endsWith(".txt"));
            if (files == null) continue;
            Arrays.sort(files);
            for (File f : files) {
                try {
                    for (Entry e : parse(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))) {
                        if (seen.add(e.key)) out.add(e);
                    }
                } catch (IOException | RuntimeException e) {
                    Log.w("daltavik", "cheats: " + f + " cannot be read: " + e.getMessage());
                }
            }
        }
        return out;
    }

    /** The cheats of one file's lines; a name with no code lines under it is left out. */
    static List<Entry> parse(List<String> lines) {
        final List<Entry> out = new ArrayList<>();
        String section = "";
        String key = null;
        boolean code = false;
        for (String raw : lines) {
            final String line = raw.trim();
            if (line.isEmpty()) continue;
            final boolean head = line.startsWith("[") && line.endsWith("]");
            final boolean master = line.startsWith("{") && line.endsWith("}");
            if (!head && !master) {
                code = true;
                continue;
            }
            if (key != null && code) out.add(new Entry(section, display(key), key));
            key = null;
            code = false;
            if (master) continue;
            final String inner = line.substring(1, line.length() - 1).trim();
            final String marker = inner.replaceAll("^-+|-+$", "");
            if (marker.startsWith("SectionStart:")) {
                section = marker.substring("SectionStart:".length()).trim();
            } else if (marker.startsWith("SectionEnd:")) {
                section = "";
            } else {
                key = inner;
            }
        }
        if (key != null && code) out.add(new Entry(section, display(key), key));
        return out;
    }

    /** A name without the dashes and spaces some files pad names with. */
    private static String display(String key) {
        final String s = key.replaceAll("^[-\\s]+|[-\\s]+$", "");
        return s.isEmpty() ? key : s;
    }
}
