package com.mirafen.chart;

/**
 * 3-D view of a plot area. The anchor selects a pending edit; without one the stored settings
 * are returned.
 */
public class View3D {

    private final View3DSettings settings = new View3DSettings();

    public View3DSettings getSettings(CellAnchor anchor) {
        return settings;
    }
}
