package com.mirafen.chart;

/**
 * The value-axis content of a chart cell.
 */
public class CharCell extends ValueAxis {

    private final CellBase cell;

    CharCell(CellBase cell) {
        this.cell = cell;
    }

    /**
     * The automatic bounds and major unit come from the values of the series on this axis, as
     * PlotArea.update scales its value scales; the count is the number of major ticks.
     */
    @Override
    public void prepare() {
        CellRows data = cell.getData();
        if (data != null) {
            double low = Double.POSITIVE_INFINITY, high = Double.NEGATIVE_INFINITY;
            PlotArea.GroupList groups = data.getEnvironment().getPlotArea().getChartGroups(false);
            for (int i = 0; i < groups.getCount(); i++) {
                if (groups.getItem(i).getGroup() == cell.sheet) {
                    low = Math.min(low, groups.getItem(i).valueExtreme(true, false));
                    high = Math.max(high, groups.getItem(i).valueExtreme(false, false));
                }
            }
            if (low <= high) {
                scaleTo(low, high);
            }
            setCount((int) Math.round((maximum - minimum) / getMajorUnit()) + 1);
        }
        super.prepare();
    }

    public CellBase getCell() {
        return cell;
    }
}
