package com.mirafen.chart;

import java.util.ArrayList;

/**
 * The plot of a chart: its axis groups (ranges; range 0 is the primary, root group), its series
 * (rows) in series order, and the cells of the plot's layers.
 */
public class ChartPlot {

    public CellEnvironment environment;

    final ArrayList<CellRange> ranges = new ArrayList<CellRange>();
    final ArrayList<CellRows> rows = new ArrayList<CellRows>();
    final ArrayList<CellBase> layers = new ArrayList<CellBase>();
    private boolean bordered = true;

    ChartPlot(CellEnvironment environment) {
        this.environment = environment;
    }

    public boolean isBordered() {
        return bordered;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public int getRangeCount() {
        return ranges.size();
    }

    /**
     * The axis group at index; groups up to index are created on demand (0 primary, 1 secondary).
     */
    public CellRange getRange(int index) {
        while (ranges.size() <= index) {
            ranges.add(new CellRange(this, ranges.size()));
        }
        return ranges.get(index);
    }

    public NumberCell getTextCell(int index) {
        return getRange(index).getTextCell();
    }

    public EmptyCell getBorderCell(int index) {
        return getRange(index).getBorderCell();
    }

    public int getRowCount() {
        return rows.size();
    }

    public CellRows getRow(int index) {
        return rows.get(index);
    }

    public int indexOfRow(CellRows row) {
        return rows.indexOf(row);
    }

    public CellBase getLayer(int index) {
        return index >= 0 && index < layers.size() ? layers.get(index) : null;
    }

    public void addLayer(CellBase layer) {
        layers.add(layer);
    }

    /**
     * Error bars exist for values of every plot and for categories (X) of scatter and bubble
     * groups only.
     */
    public boolean supportsErrorBars(boolean xDirection) {
        if (!xDirection) {
            return true;
        }
        for (CellRows row : rows) {
            short type = row.getChartType();
            if (type == 8 || type == 9) {
                return true;
            }
        }
        return false;
    }
}
