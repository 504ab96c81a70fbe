package com.mirafen.chart;

import com.mirafen.border.Rect;

/**
 * The bounds a shape takes over, with whether they scale with the shape's parent.
 */
public class BoundsSource extends Rect {

    public boolean scaleWithParent;
}
