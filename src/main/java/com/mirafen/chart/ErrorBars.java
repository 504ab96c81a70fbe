/*
 * Error bars for a chart's series. barType 1 and 2 are X-direction bars and 3 and 4 are
 * Y-direction bars; 2 and 4 are on the minus side. amountType picks how the bar length is derived.
 * Each bar object has a paired opposite-side object held by the same chart, and several setters
 * copy their value to it. getPoints lazily rebuilds a CellPositions list from the chart's series
 * points whenever markStale has flagged it. Each entry stores a point's x and y plus the bar end
 * as its value. Changing the amount type or amount marks the pair stale, invalidates the chart
 * data and repaints the chart.
 */
package com.mirafen.chart;

import com.mirafen.core.CopyUtil;
import com.mirafen.CellException;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.Owner;
import com.mirafen.core.CellSink;
import com.mirafen.sheet.SeriesRef;

public class ErrorBars extends FormattedCell {
    public short barType;
    public short amountType;
    public double amount;
    public boolean endCap;
    public boolean enabled;
    /**
     * Owning series container. It supplies the series points, plot, environment and the paired
     * bars.
     */
    private CellRows chart;
    private CellPositions points;
    /**
     * When true, the next getPoints call recomputes. Until markStale or applyDefaults runs,
     * getPoints returns points unchanged, which may be null.
     */
    private boolean pointsStale;
    public SeriesRef seriesRef;

    ErrorBars(CellRows chart, short type) {
        this.chart = chart;
        this.barType = type;
    }

    protected ErrorBars(ErrorBars errorBars, EvalContext context) {
        super(errorBars, context);
    }

    @Override
    public Copyable createCopy(EvalContext context) {
        return new ErrorBars(this, context);
    }

    @Override
    public void copyBase(CellSink source, EvalContext context) {
        ErrorBars eb = (ErrorBars) source;
        this.barType = eb.barType;
        this.amountType = eb.amountType;
        this.amount = eb.amount;
        this.endCap = eb.endCap;
        this.enabled = eb.enabled;
        super.copyBase(source, context);
        this.chart = (CellRows) CopyUtil.copyOf((Owner) eb.chart, context);
        // Marked stale so the copy rebuilds its points from the copied chart instead of using a
        // cached list.
        this.markStale();
    }

    public int getSeriesIndex() {
        // Position in the chart's error bar list, or -1 if this object is not in it.
        return this.chart.getErrorBarList().indexOf(this);
    }

    public CellPositions getPoints() {

        if (this.pointsStale) {

            if (this.points == null) {
                this.points = new CellPositions(3);
            }

            CellPositions series = this.chart.getSeriesPoints();
            int count = series.size();
            // One output entry per series point.
            this.points.resize(count, true, true);

            boolean onMinus = this.isMinusSide();
            boolean onX = this.isXDirection();
            double meanY;
            double yVal;
            double amtY;
            CellPosition src;
            // Type 1 takes a percentage of each point's value, type 2 a fixed amount, and type 3 a
            // multiple of the sample standard deviation. Any other type leaves the resized list
            // unfilled.
            switch (this.amountType) {
                case 1:
                case 2:
                    for (int sig = 0; sig < count; ++sig) {

                        src = series.get(sig);
                        double xVal = src.getX();
                        yVal = src.getY();
                        // The bar measures from x for X-direction bars and from y otherwise.
                        meanY = onX ? xVal : yVal;
                        if (this.amountType == 2) {
                            amtY = this.amount;
                        } else {
                            amtY = meanY * this.amount / 100.0D;
                        }

                        // Example for type 1: amount 10 and value 50 give 45 on the minus side and
                        // 55 on the plus side.
                        meanY = onMinus ? meanY - amtY : meanY + amtY;
                        CellPosition dst = this.points.get(sig);
                        dst.setX(xVal);
                        dst.setY(yVal);
                        dst.setValue(meanY);
                    }
                    break;
                case 3:
                    // Type 3 starts every bar at the series mean instead of each point's own
                    // value.
                    double sum = 0.0D;
                    double sumSquares = 0.0D;

                    for (int i = 0; i < count; ++i) {

                        src = series.get(i);
                        double val = onX ? src.getX() : src.getY();
                        sum += val;
                        sumSquares += val * val;
                    }

                    // Example: values 2, 4 and 6 give sum 12, sumSquares 56 and mean 4. The
                    // deviation is sqrt((3·56−144)/(3·2)) = 2, so with amount 1 the plus-side end
                    // is 6.
                    yVal = sum / count;
                    // sample standard deviation scaled by the amount
                    double deviation = Math.sqrt(((double) count * sumSquares - sum * sum) / (count * (count - 1))) * this.amount;

                    for (int i = 0; i < count; ++i) {

                        src = series.get(i);
                        // For X-direction bars, x becomes the mean and y keeps the point's y. For
                        // Y-direction bars, x keeps the point's x and y becomes the mean. The
                        // stored end is the same for every point.
                        double xVal = onX ? yVal : src.getX();
                        meanY = onX ? src.getY() : yVal;
                        amtY = onMinus ? yVal - deviation : yVal + deviation;
                        CellPosition dst = this.points.get(i);
                        dst.setX(xVal);
                        dst.setY(meanY);
                        dst.setValue(amtY);
                    }
                    break;
                default:
                    break;
            }

            // Later calls return the same list object until markStale runs again.
            this.pointsStale = false;
        }

        return this.points;
    }

    public int getPointCount() {
        return this.chart.getCount();
    }

    public short getAmountType() {
        return this.amountType;
    }

    public int getPercentBase() {
        // Matches the division by 100 in the percentage case.
        return 100;
    }

    public double getAmount() {
        return this.amount;
    }

    @Override
    public boolean isDefaultFormat() {
        return this.format.isAutomatic();
    }

    public boolean isMinusSide() {
        return this.barType == 2 || this.barType == 4;
    }

    public boolean hasEndCap() {
        return this.endCap;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isXDirection() {
        return this.barType == 1 || this.barType == 2;
    }

    public boolean isYDirection() {
        return this.barType == 3 || this.barType == 4;
    }

    public void setBarType(short value) throws CellException {
        // Compares and writes amountType, not barType, on this object and its pair, then refreshes
        // the chart.
        if (this.amountType != value) {
            this.amountType = value;
            ErrorBars other = this.getPairedSeries();
            other.amountType = value;
            other.markStale();
            this.refreshChart(true, true);
        }
    }

    public void setAmount(double value) throws CellException {
        // Negative amounts go to throwBadArgument. Zero is accepted.
        if (value < 0.0D) {
            this.throwBadArgument();
        }

        // Unchanged values cause no repaint.
        if (this.amount != value) {
            this.amount = value;
            ErrorBars other = this.getPairedSeries();
            other.amount = value;
            other.markStale();
            this.refreshChart(true, true);
        }
    }

    @Override
    public void setEnabled(boolean value) {
        // Ignored when the plot has no error bars for this direction or the value is unchanged.
        if (this.chart.getPlot().supportsErrorBars(this.isXDirection()) && this.enabled != value) {
            this.enabled = value;
            if (this.enabled) {
                super.setEnabled(value);
            } else {
                // Dropping the list means the next rebuild allocates a new one.
                this.clearPoints();
            }

            this.refreshChart(true, true);
        }
    }

    @Override
    CellEnvironment getContext() {
        return this.chart.getEnvironment();
    }

    ErrorBars getPairedSeries() {
        short pairedType;
        // 1 and 2 pair with each other, 3 pairs with 4, and every other type, 4 included, maps to
        // 3.
        switch (this.barType) {
            case 1:
                pairedType = 2;
                break;
            case 2:
                pairedType = 1;
                break;
            case 3:
                pairedType = 4;
                break;
            default:
                pairedType = 3;
        }

        return this.chart.getErrorBars(pairedType);
    }

    @Override
    void applyDefaults() {
        // Defaults: a fixed amount of 0 with end caps. clearPoints also leaves the bars disabled.
        this.format.setAutomatic(false);
        this.amountType = 2;
        this.amount = 0.0D;
        this.endCap = true;
        this.clearPoints();
        this.markStale();
    }

    @Override
    void onFormatChanged() {
        // Format-only changes repaint without invalidating the data or the points.
        this.refreshChart(false, false);
    }

    void refreshChart(boolean visibilityChanged, boolean formatChanged) {
        // formatChanged marks the points stale and invalidates the chart data. visibilityChanged
        // is passed to repaint.
        if (formatChanged) {
            this.markStale();
            this.chart.invalidateData();
        }

        this.chart.repaint(visibilityChanged);
    }

    void markStale() {
        this.pointsStale = true;
    }

    void clearPoints() {
        this.enabled = false;
        this.points = null;
    }

    void invalidate() {
        this.markStale();
    }

    public void setEndCap(boolean value) {
        this.endCap = value;
        // Copied to the pair without marking anything stale or repainting.
        this.getPairedSeries().endCap = value;
    }

    @Override
    void loadFormatFrom(ChartModel source) {
        super.loadFormatFrom(source);
        // The pair takes the same format, so both sides of the bar look alike.
        this.getPairedSeries().format.copyFrom(this.format);
    }

    public void applyParent(CellRows parent) {
        format.copyFrom(parent.defaults.format);
    }

    /**
     * Writes fields on the owning bars directly, without marking stale or refreshing.
     */
    private final class ErrorBarListener extends com.mirafen.chart.CellAction implements CellListener {
        final ErrorBars owner;
        final ErrorBars bars;

        @Override
        public void setState(boolean state) {
            this.bars.enabled = state;
        }

        @Override
        public void setAmountType(short numberFormat) {
            this.bars.amountType = numberFormat;
            ErrorBars other = this.bars.getPairedSeries();
            other.amountType = numberFormat;
        }

        private ErrorBarListener(CellAnchor cellAction) {
            super(cellAction);
            this.bars = ErrorBars.this;
            this.owner = ErrorBars.this;
        }
    }

    /** How the length of the bars is given. */
    public ErrorBarValues getValues(CellAnchor anchor) {
        // Created on the first call and returned on every later call, whatever anchor is given.
        if (this.values == null) {
            this.values = new ErrorBarValues(this);
        }
        return this.values;
    }

    private ErrorBarValues values;

    public CellListener newListener(CellAnchor cell) {
        return new ErrorBarListener(cell);
    }
}
