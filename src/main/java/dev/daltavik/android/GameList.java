package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Rules of the game list: when two entries are the same install ({@link #matches}), which other
 * entries are other dumps of the same game ({@link #others}), and the merge of duplicates
 * ({@link #collapse}). An entry is the same install as another when both have the title id and
 * either the same path ({@link #samePath}) or the same install key ({@link BuildCheck#gameKey}).
 */
final class GameList {

    private GameList() {}

    /** What the rules read of an entry. */
    interface View {
        String titleId();

        String gameDir();

        long used();
    }

    /** The canonical form of a path: symbolic links resolved, no trailing slash. */
    static String canon(String path) {
        if (path == null || path.isEmpty()) return "";
        File f = new File(path);
        String c;
        try {
            c = f.getCanonicalPath();
        } catch (IOException | SecurityException e) {
            c = f.getAbsoluteFile().toPath().normalize().toString();
        }
        while (c.length() > 1 && c.endsWith("/")) c = c.substring(0, c.length() - 1);
        return c;
    }

    /** Whether two paths name the same file or folder. */
    static boolean samePath(String a, String b) {
        if (a == null || b == null) return a == b;
        return a.equals(b) || canon(a).equals(canon(b));
    }

    /**
     * The positions of the entries that are the same install as the game at {@code gameDir} with
     * title id {@code titleId} and install key {@code key}: same title id (any case) and same path
     * or same key. {@code keyOf} is asked only for entries of that title id.
     */
    static <T extends View> List<Integer> matches(List<T> list, String titleId, String gameDir,
                                                  String key, Function<? super T, String> keyOf) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            T g = list.get(i);
            if (!g.titleId().equalsIgnoreCase(titleId)) continue;
            if (samePath(g.gameDir(), gameDir) || key != null && key.equals(keyOf.apply(g))) out.add(i);
        }
        return out;
    }

    /**
     * The positions of the entries for other dumps of the same game: the title id, but not the
     * same install ({@link #matches}).
     */
    static <T extends View> List<Integer> others(List<T> list, String titleId, String gameDir,
                                                 String key, Function<? super T, String> keyOf) {
        List<Integer> same = matches(list, titleId, gameDir, key, keyOf);
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).titleId().equalsIgnoreCase(titleId) && !same.contains(i)) out.add(i);
        }
        return out;
    }

    /**
     * The list with duplicates merged: of the entries that are one install (title id and install
     * key), one stays, at the place of the first. The one kept is a ready one when there is one,
     * then the most recently used, then the first. Returns the same entry objects.
     */
    static <T extends View> List<T> collapse(List<T> list, Function<? super T, String> keyOf,
                                             Predicate<? super T> ready) {
        Map<String, List<Integer>> groups = new LinkedHashMap<>();
        for (int i = 0; i < list.size(); i++) {
            T g = list.get(i);
            String k = g.titleId().toUpperCase(Locale.ROOT) + "|" + keyOf.apply(g);
            groups.computeIfAbsent(k, x -> new ArrayList<>()).add(i);
        }
        Map<Integer, T> keep = new LinkedHashMap<>();
        for (List<Integer> group : groups.values()) {
            if (group.size() == 1) {
                keep.put(group.get(0), list.get(group.get(0)));
                continue;
            }
            T best = null;
            boolean bestReady = false;
            for (int i : group) {
                T g = list.get(i);
                boolean r = ready.test(g);
                if (best == null || r && !bestReady || r == bestReady && g.used() > best.used()) {
                    best = g;
                    bestReady = r;
                }
            }
            keep.put(group.get(0), best);
        }
        List<T> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) if (keep.containsKey(i)) out.add(keep.get(i));
        return out;
    }
}
