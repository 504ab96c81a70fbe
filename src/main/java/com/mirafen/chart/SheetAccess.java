package com.mirafen.chart;

/**
 * Access from chart elements to the chart's data sheet.
 */
public class SheetAccess {

    private final CellEnvironment environment;

    SheetAccess(CellEnvironment environment) {
        this.environment = environment;
    }

    public DataSource getDataSource() {
        return environment.getDataSource();
    }

    /** The number of series rows in the data sheet. */
    public int getRowCount() {
        DataSource source = getDataSource();
        return source != null ? source.getRowCount() : 0;
    }
}
