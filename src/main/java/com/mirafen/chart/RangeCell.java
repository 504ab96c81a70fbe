package com.mirafen.chart;

/**
 * The series-axis content of a chart cell (the depth axis of 3-D charts).
 */
public class RangeCell extends BandMetrics {

    private final CellBase cell;

    RangeCell(CellBase cell) {
        this.cell = cell;
    }

    @Override
    public short getCellType() {
        return 3;
    }

    public CellBase getCell() {
        return cell;
    }
}
