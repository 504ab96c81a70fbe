package com.mirafen.chart;

/**
 * The value-axis content of a chart cell.
 */
public class CharCell extends ValueAxis {

    private final CellBase cell;

    CharCell(CellBase cell) {
        this.cell = cell;
    }

    public CellBase getCell() {
        return cell;
    }
}
