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
     * PlotArea.update scales its value scales, the fixed ones, log scale and orientation from the
     * axis as read; the count is the number of major ticks. A scatter chart's x axis scales
     * to the x values.
     */
    @Override
    public void prepare() {
        CellRows data = cell.getData();
        if (data != null) {
            boolean x = cell == cell.sheet.getXAxis();
            ValueAxis read = x ? new ValueAxis() : cell.getValueAxis();
            minAuto = read.isMinAuto();
            maxAuto = read.isMaxAuto();
            minimum = read.minimum;
            maximum = read.maximum;
            if (!read.isMajorUnitAuto())
                setMajorUnit(read.getMajorUnit());
            setLogScale(read.isLogScale());
            setReversed(read.isReversed());
            double low = Double.POSITIVE_INFINITY, high = Double.NEGATIVE_INFINITY;
            percent = false;
            PlotArea.GroupList groups = data.getEnvironment().getPlotArea().getChartGroups(false);
            for (int i = 0; i < groups.getCount(); i++) {
                if (groups.getItem(i).getGroup() == cell.sheet) {
                    low = Math.min(low, x ? groups.getItem(i).categoryExtreme(true, false) : groups.getItem(i).valueExtreme(true, false));
                    high = Math.max(high, x ? groups.getItem(i).categoryExtreme(false, false) : groups.getItem(i).valueExtreme(false, false));
                    percent |= groups.getItem(i).isPercentStacked();
                }
            }
            if (low <= high) {
                scaleTo(low, high);
                // percent-stacked groups end at 100 percent
                if (percent && high == 100 && maxAuto)
                    maximum = 100;
            }
            setCount((int) Math.round(isLogScale() ? Math.log10(maximum / minimum) : (maximum - minimum) / getMajorUnit()) + 1);
        }
        super.prepare();
    }

    /** The axis scales a percent-stacked group; set by prepare. */
    private boolean percent;

    /**
     * A label shows its value in the axis' number format, or where that is linked to the source
     * the format of the first series' first value cell; a percent-stacked axis shows percents.
     */
    @Override
    protected String formatValue(double value) {
        DrawingObject labels = cell.getLabelFormat();
        com.mirafen.core.Criteria format = labels.autoSize ? null : labels.format;
        CellRows data = cell.getData();
        com.mirafen.core.CellValue first = data != null && labels.autoSize ? data.valueAt(0, 0) : null;
        if (first != null)
            format = first.getCriteria();
        if (percent && labels.autoSize)
            return super.formatValue(value) + "%";
        if (format == null)
            return super.formatValue(value);
        com.mirafen.core.FormatBuffer text = new com.mirafen.core.FormatBuffer();
        format.evaluate(labels.getPool(), new com.mirafen.core.CellValue((byte) 1, value), text);
        return text.toString();
    }

    public CellBase getCell() {
        return cell;
    }
}
