package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;

/**
 * A shape a series renderer draws above its points (a connector, a marker, a label frame).
 */
public interface ChartShape {

    void draw(AbstractCanvas canvas);
}
