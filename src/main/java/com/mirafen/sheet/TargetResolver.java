package com.mirafen.sheet;

/**
 * Resolves the targets of a chart part's relationships (user shapes, images), which are relative
 * to the chart folder xl/charts/, to part names from the package root ("/xl/media/image1.png").
 */
public final class TargetResolver {

    /** The folder chart parts live in. */
    public static final String CHART_FOLDER = "xl/charts/";

    private TargetResolver() {
    }

    /**
     * "../media/image1.png" gives "/xl/media/image1.png"; a target from the root ("/xl/...") is
     * only cleaned of "." and ".." segments. Null gives null.
     */
    public static String resolve(String target) {
        if (target == null) {
            return null;
        }
        String path = target.startsWith("/") ? target : PathUtil.resolve(CHART_FOLDER, target);
        return "/" + PathUtil.resolve("/", path);
    }
}
