package com.mirafen.chart;

import java.util.ArrayList;

/**
 * The format of a series as written to c:ser: its index and order, fill (format), marker,
 * explosion, invert-if-negative, 3-D bar shape, smoothing, bubble 3-D, trendlines, error bars
 * and labels, plus XML kept verbatim (error bars that could not be read, extensions).
 */
public abstract class SeriesFormat {

    /** The written c:idx when it differs from getIndex(). */
    public Integer indexOverride;
    /** The series marker. */
    public CellBorder markers;
    /** c:errBars kept verbatim when it could not be read. */
    public String errorBarsXml;
    public boolean bubble3D;
    /** c:extLst of the series kept verbatim. */
    public String extXml;

    /** The fill and area format of the series. */
    public final ChartDataPoint format;

    final ArrayList<ColumnData> trendlines = new ArrayList<ColumnData>();
    private boolean invertIfNegative;
    private int explosion = -1;
    private boolean smooth;
    private int shapeStyle;
    private int shapeRatio;
    private boolean markerAuto = true;

    SeriesFormat(CellEnvironment environment) {
        this.format = new ChartDataPoint(environment);
    }

    /** The row of the series in the data sheet. */
    public abstract int getIndex();

    public abstract int getOrder();

    public abstract short getChartType();

    /** The number of points of the series. */
    public abstract int getPointCount();

    public abstract ChartSeries getDataPoint(int point);

    public abstract ErrorBars getErrorBars(int type);

    public abstract DataLabel getDataLabel();

    /** The label of point (its own label options). */
    public ChartSeries getLabelPoint(int point) {
        return getDataPoint(point);
    }

    public ChartDataPoint getFormat() {
        return format;
    }

    public ChartDataPoint getShapeFormat() {
        return format;
    }

    // ----- marker -----

    public boolean isMarkerAuto() {
        return markerAuto;
    }

    public void setMarkerAuto(boolean auto) {
        this.markerAuto = auto;
    }

    // ----- bars and pies -----

    public boolean isInvertIfNegative() {
        return invertIfNegative;
    }

    public void setInvertIfNegative(boolean invert) {
        this.invertIfNegative = invert;
    }

    /** -1 when no explosion was set. */
    public boolean hasNoExplosion() {
        return explosion < 0;
    }

    public int getExplosion() {
        return Math.max(0, explosion);
    }

    public void setExplosion(int percent) {
        if (percent < 0 || percent > 400) {
            throw new IllegalArgumentException("explosion " + percent);
        }
        this.explosion = percent;
    }

    public boolean isSmooth() {
        return smooth;
    }

    public void setSmooth(boolean smooth) {
        this.smooth = smooth;
    }

    // ----- 3-D bar shape (box, cylinder, cone, pyramid) -----

    public void setShapeStyle(int style) {
        this.shapeStyle = style;
    }

    public void setShapeRatio(int ratio) {
        this.shapeRatio = ratio;
    }

    /** Cylinders and cones are round. */
    public boolean hasRoundShape() {
        return shapeRatio > 0 && (shapeStyle == 48 || shapeRatio == 100);
    }

    /** Cones and pyramids are pointed. */
    public boolean hasPointedShape() {
        return shapeStyle == 4 || (shapeStyle == 48 && shapeRatio == 0);
    }

    // ----- trendlines -----

    public int getTrendlineCount() {
        return trendlines.size();
    }

    public ColumnData getTrendline(int index) {
        return trendlines.get(index);
    }
}
