package dev.daltavik.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

/**
 * The manual order of games in the Home list and the carousel, stored as a list of ids
 * ({@link #id}: title id and pack folder).
 */
final class GameOrder {

    private GameOrder() {}

    /** Order id of an entry: the upper-cased title id and the pack folder. */
    static String id(String titleId, String packDir) {
        // For example, id("0100abc", "/p") gives "0100ABC|/p". Only the title is upper-cased, and
        // the pack folder is kept as it is.
        return titleId.toUpperCase(Locale.ROOT) + '|' + packDir;
    }

    /** The title part of an id ({@link #id}); the whole id if it has none. */
    private static String title(String id) {
        int at = id.indexOf('|');
        // The title part is everything before the first '|'.
        return at < 0 ? id : id.substring(0, at);
    }

    /**
     * The items sorted by the position of their id in {@code order}. An item whose id is not
     * there takes the first unused entry with the same title that matches no item's id; items
     * with no place go last, in their original order.
     */
    static <T> List<T> sort(List<T> items, List<String> order, Function<T, String> itemId) {
        int n = items.size();
        int[] rank = new int[n];
        boolean[] taken = new boolean[order.size()];
        // Ids of all items; entries with these ids are not taken over by title.
        Set<String> known = new HashSet<>();
        for (T it : items) known.add(itemId.apply(it));
        for (int i = 0; i < n; i++) {
            rank[i] = -1;
            // indexOf finds the first occurrence. Of two items with the same id, only the first
            // gets the exact match, and the second falls through to the title step.
            int j = order.indexOf(itemId.apply(items.get(i)));
            if (j >= 0 && !taken[j]) {
                rank[i] = j;
                taken[j] = true;
            }
        }
        // Items without an exact match take an unused entry with the same title.
        for (int i = 0; i < n; i++) {
            if (rank[i] < 0) {
                String title = title(itemId.apply(items.get(i)));
                for (int j = 0; j < order.size(); j++) {
                    // Entries that belong to an existing item are never taken. So an item whose
                    // pack folder changed takes over its old place only if no current item owns
                    // that id.
                    if (!taken[j] && !known.contains(order.get(j)) && title(order.get(j)).equals(title)) {
                        rank[i] = j;
                        taken[j] = true;
                        break;
                    }
                }
            }
        }
        // Stable sort of indices: unranked items keep their relative order at the end.
        Integer[] idx = new Integer[n];
        for (int i = 0; i < n; i++) idx[i] = i;
        Arrays.sort(idx, (a, b) -> Integer.compare(
                rank[a] < 0 ? Integer.MAX_VALUE : rank[a], rank[b] < 0 ? Integer.MAX_VALUE : rank[b]));
        List<T> out = new ArrayList<>(n);
        for (int v : idx) out.add(items.get(v));
        return out;
    }

    /**
     * Moves {@code itemId} by {@code dir} places, clamped to the list bounds. A list without
     * {@code itemId} is returned as a copy, unchanged.
     */
    static List<String> move(List<String> order, String itemId, int dir) {
        List<String> out = new ArrayList<>(order);
        int i = out.indexOf(itemId);
        if (i < 0) return out;
        // The target is clamped to the list. For example, in a list of 5, index 4 moved by +1
        // stays at 4, and index 1 moved by -3 goes to 0.
        int j = Math.max(0, Math.min(out.size() - 1, i + dir));
        // j is an index into the list after the removal. For [a, b, c], moving a by +1 gives [b,
        // a, c].
        out.remove(i);
        out.add(j, itemId);
        return out;
    }

    /** A copy of the order. */
    static List<String> copy(List<String> order) {
        return new ArrayList<>(order);
    }

    /** The ids, one per line. */
    static String encode(List<String> ids) {
        return String.join("\n", ids);
    }

    static List<String> decode(String s) {
        List<String> out = new ArrayList<>();
        // split drops trailing empty strings, and an empty input yields one empty id, which is
        // skipped.
        if (s != null) for (String id : s.split("\n")) {
            // Empty lines and duplicate ids are skipped.
            if (!id.isEmpty() && !out.contains(id)) out.add(id);
        }
        return out;
    }
}
