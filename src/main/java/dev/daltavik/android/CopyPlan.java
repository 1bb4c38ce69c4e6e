package dev.daltavik.android;

import java.io.File;
import java.io.IOException;

/**
 * Where a copy into the app goes, and the path rules it rests on: what lies inside the app's
 * storage, and what is a copy the app made (and so may delete).
 */
final class CopyPlan {

    /** The folder under the storage root that holds copies. */
    static final String COPIES = "copies";

    private CopyPlan() {}

    /** Whether {@code path} is {@code root} or lies below it; "/x/ab" is not inside "/x/a". */
    static boolean inApp(File root, String path) {
        if (root == null || path == null || path.isEmpty()) return false;
        String r = canon(root), p = canon(new File(path));
        return p.equals(r) || p.startsWith(r.endsWith("/") ? r : r + "/");
    }

    /** Whether {@code gameDir} is a game copied into the app: a folder or file below root/copies. */
    static boolean isCopy(File root, String gameDir) {
        if (root == null || gameDir == null) return false;
        File copies = new File(root, COPIES);
        return inApp(copies, gameDir) && !canon(new File(gameDir)).equals(canon(copies));
    }

    /**
     * A new, unused place for a copy named {@code name} below root/copies: the name itself, or
     * the name with " (2)", " (3)" ... when that is taken. Characters a file name cannot hold
     * become "_".
     */
    static File target(File root, String name) {
        String clean = name == null ? "" : name.replaceAll("[/\\\\:*?\"<>|\\x00-\\x1f]", "_").trim();
        if (clean.isEmpty() || clean.equals(".") || clean.equals("..")) clean = "game";
        File dir = new File(root, COPIES);
        File out = new File(dir, clean);
        int dot = clean.lastIndexOf('.');
        String stem = dot > 0 ? clean.substring(0, dot) : clean, ext = dot > 0 ? clean.substring(dot) : "";
        for (int n = 2; out.exists(); n++) out = new File(dir, stem + " (" + n + ")" + ext);
        return out;
    }

    /** Whether {@code bytes} fit into the free space of {@code root}, keeping 64 MiB spare. */
    static boolean fits(File root, long bytes) {
        return root.getUsableSpace() - (64L << 20) >= bytes;
    }

    /**
     * The path with the links of its folders resolved but not a link at its end, so a link the
     * app keeps in its storage (a picked file, {@link PickedNup}) counts as where it lies.
     */
    private static String canon(File f) {
        File abs = f.getAbsoluteFile(), parent = abs.getParentFile();
        String name = abs.getName();
        try {
            if (parent == null || name.equals(".") || name.equals("..")) return abs.getCanonicalPath();
            return new File(parent.getCanonicalFile(), name).getPath();
        } catch (IOException e) {
            return abs.getPath();
        }
    }
}
