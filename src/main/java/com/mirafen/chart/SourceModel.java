package com.mirafen.chart;

import com.mirafen.border.PointList;

/**
 * A drawn series that gives the outline of each of its points.
 */
public interface SourceModel {

    /**
     * The outline of the point with the given index, in device pixels.
     */
    PointList getPoints(int index);
}
