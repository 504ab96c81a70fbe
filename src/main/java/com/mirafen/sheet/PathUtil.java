package com.mirafen.sheet;

/**
 * Paths of parts in a package, written without the leading '/' unless the caller gave one.
 */
public final class PathUtil {

    private PathUtil() {
    }

    /**
     * Resolves a relationship target against the folder of its source part: "../drawings/a.xml"
     * from "xl/worksheets/" is "xl/drawings/a.xml"; a target starting with '/' is taken from the
     * package root. "." and ".." segments are removed. Returns null for a null target.
     */
    public static String resolve(String folder, String target) {
        if (target == null) {
            return null;
        }
        String path;
        if (target.startsWith("/") || folder == null || folder.length() == 0) {
            path = target;
        } else {
            path = folder.endsWith("/") ? folder + target : folder + "/" + target;
        }
        return removeDots(path);
    }

    /**
     * The relationships part of a part: "xl/drawings/drawing1.xml" has
     * "xl/drawings/_rels/drawing1.xml.rels". A leading '/' is kept.
     */
    public static String relsPath(String partName) {
        int slash = partName.lastIndexOf('/');
        return partName.substring(0, slash + 1) + "_rels/" + partName.substring(slash + 1) + ".rels";
    }

    /**
     * The relationships part of a part given by a path that may hold "." and ".." segments or a
     * leading '/'; null for null.
     */
    public static String normalize(String partName) {
        return partName == null ? null : relsPath(removeDots(partName));
    }

    private static String removeDots(String path) {
        String[] segments = path.split("/");
        String[] kept = new String[segments.length];
        int count = 0;
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            if (segment.length() == 0 || segment.equals(".")) {
                continue;
            }
            if (segment.equals("..")) {
                if (count > 0) {
                    count--;
                }
                continue;
            }
            kept[count++] = segment;
        }
        StringBuilder result = new StringBuilder(path.length());
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                result.append('/');
            }
            result.append(kept[i]);
        }
        return result.toString();
    }
}
