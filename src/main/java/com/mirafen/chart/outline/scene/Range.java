package com.mirafen.chart.outline.scene;

/**
 * Bounding range of a point set: the start holds the minimum and the end the maximum of each
 * coordinate. As an Edge it gives the z extent that an outline's walls are extruded over.
 */
public class Range extends Edge {

    public Range() {
    }
}
