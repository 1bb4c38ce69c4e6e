package dev.daltavik.android;

import android.net.Uri;
import android.os.Environment;

import java.util.List;

/**
 * Maps document and tree URIs of the system's storage providers to the file paths they stand for,
 * so a picked file or folder on shared storage can be used by path.
 */
final class PathUtil {

    private static final String EXTERNAL = "com.android.externalstorage.documents";
    private static final String DOWNLOADS = "com.android.providers.downloads.documents";

    private PathUtil() {}

    /** The path of a picked tree (folder) on shared storage; null for any other URI. */
    static String treeToPath(Uri tree) {
        if (tree == null || !"content".equals(tree.getScheme())) return null;
        List<String> seg = tree.getPathSegments();
        if (seg.size() < 2 || !"tree".equals(seg.get(0))) return null;
        // A tree URI that also names a document below the tree points at that document.
        return idToPath(tree.getAuthority(),
                seg.size() >= 4 && "document".equals(seg.get(2)) ? seg.get(3) : seg.get(1));
    }

    /** The path of a picked document (file) on shared storage; null for any other URI. */
    static String documentToPath(Uri document) {
        if (document == null) return null;
        if ("file".equals(document.getScheme())) return document.getPath();
        if (!"content".equals(document.getScheme())) return null;
        List<String> seg = document.getPathSegments();
        // "document/<id>", or "tree/<tree id>/document/<id>" for a document reached through a tree.
        String id = seg.size() >= 2 && "document".equals(seg.get(0)) ? seg.get(1)
                : seg.size() >= 4 && "tree".equals(seg.get(0)) && "document".equals(seg.get(2))
                ? seg.get(3) : null;
        return idToPath(document.getAuthority(), id);
    }

    /**
     * External storage ids are "volume:relative path" ("primary:Games/x.nup" is under the shared
     * storage root, "1A2B-3C4D:x" under /storage/1A2B-3C4D); the downloads provider gives
     * "raw:/absolute/path" for files it knows by path.
     */
    private static String idToPath(String authority, String id) {
        if (id == null) return null;
        if (DOWNLOADS.equals(authority)) {
            return id.startsWith("raw:/") ? id.substring(4) : null;
        }
        if (!EXTERNAL.equals(authority)) return null;
        int colon = id.indexOf(':');
        if (colon <= 0) return null;
        String volume = id.substring(0, colon), rel = id.substring(colon + 1);
        String base = "primary".equalsIgnoreCase(volume)
                ? Environment.getExternalStorageDirectory().getPath() : "/storage/" + volume;
        while (rel.endsWith("/")) rel = rel.substring(0, rel.length() - 1);
        return rel.isEmpty() ? base : base + "/" + rel;
    }
}
