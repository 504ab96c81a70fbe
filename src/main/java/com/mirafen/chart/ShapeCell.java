package com.mirafen.chart;

/**
 * The date-axis content of a chart cell.
 */
public class ShapeCell extends DateAxis {

    private final CellBase cell;

    ShapeCell(CellBase cell) {
        this.cell = cell;
    }

    public CellBase getCell() {
        return cell;
    }
}
