package com.mirafen.sheet;

import java.util.HashMap;

/**
 * Part names of the drawing and chart parts of a package, with the package context they are read
 * in. Their relationship targets are relative to sibling folders under xl/ (drawings to
 * "../charts/", charts to "../drawings/").
 */
public class PartNames extends PackageContext {

    /**
     * Relationships shared by the chart parts written for one drawing, by part name.
     */
    public HashMap sharedRels = new HashMap();

    /**
     * Resolves a relationship target against a folder, as PathUtil.resolve does.
     */
    public static String resolve(String folder, String target) {
        return PathUtil.resolve(folder, target);
    }

    /**
     * The part name that a drawing or chart relationship target names, e.g. "../charts/chart1.xml"
     * gives "xl/charts/chart1.xml".
     */
    public static String toPartName(String target) {
        return PathUtil.resolve("xl/drawings/", target);
    }
}
