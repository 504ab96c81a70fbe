package com.mirafen.chart;

import com.mirafen.border.Point2;
import com.mirafen.border.PointList;

/**
 * An outline with an anchor point (where its label hangs) that moves together with it.
 */
public class AnchoredPointList extends PointList {

    public final Point2 anchor = new Point2();

    /**
     * Takes the points, and the anchor too when points is anchored.
     */
    @Override
    public void setFrom(PointList points) {
        super.setFrom(points);
        if (points instanceof AnchoredPointList) {
            this.anchor.copyFrom(((AnchoredPointList) points).anchor);
        }
    }
}
