package com.mirafen.chart;

import com.mirafen.core.CellValue;

/**
 * Where the series of a chart take their data: one row per series, each with its values
 * (slot 0), categories (slot 1) and further slots read by index. sheet.Worksheet, the chart's
 * data sheet, is the usual implementation.
 */
public interface DataSource {

    /** The number of series rows. */
    int getRowCount();

    /** The number of values in series row. */
    int kindAt(int row);

    /** The value of a point of a series row, from slot 0 (values) or 1 (categories)... */
    CellValue valueAtIndex(int row, int point, int slot);

    /** The category of a point of a series row as its cell holds it, text too; null where there is none. */
    default CellValue labelAt(int row, int point) {
        return valueAtIndex(row, point, 1);
    }

    /** The name of a series row; null where the source keeps none. */
    default CellValue firstValueOf(int row) {
        return null;
    }
}
