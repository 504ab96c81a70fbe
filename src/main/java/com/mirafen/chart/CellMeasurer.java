package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Cell2;
import com.mirafen.core2.CellModel;

/**
 * Measures the items of a group band. An item keeps its size in its fixed bounds; the size
 * across goes to row and the size down to col, in the units the band lays the items out in.
 */
public class CellMeasurer {

    public void measure(AbstractCanvas canvas, CellModel item, Cell2 size) {
        FixedShapeBounds bounds = (FixedShapeBounds) item.getContentRef();
        size.row = Math.max(0, bounds.getWidth());
        size.col = Math.max(0, bounds.getHeight());
    }
}
