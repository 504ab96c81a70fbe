package com.mirafen.chart;

/**
 * The fill and area format of a series text reference (the name of a series).
 */
public interface PointFormat {

    CellStyle getFillFormat();

    CellAlignment getAlignment();
}
