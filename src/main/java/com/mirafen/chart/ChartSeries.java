package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.core.FormatBuffer;

/**
 * A series as drawn, or one of its points. A point (made by CellRows) carries its own format,
 * label options, marker, explosion and invert-if-negative; a series renderer (made with a
 * GridSheet, see BarSeries) draws the points of its rows between beginDraw and endDraw.
 */
public class ChartSeries extends PrinterChild {

    /** Label options of the point (or of the series for the series entry). */
    public DataLabel labelOptions;
    /** Marked by filters (points below a threshold). */
    public boolean dirty;
    /** Marks the point whose value range a filter is taken from. */
    public boolean getValueRange;
    /** The chart the series belongs to. */
    public CellEnvironment container;
    public CellEnvironment chart;

    /** The layout the renderer draws on. */
    protected GridSheet sheet;
    /** The series drawn (renderer) or owning this point. */
    protected CellRows rows;

    private final int point;
    private final ChartDataPoint format;
    private final CellBorder markers;
    private final MarkerStyle markerStyle;
    private final Attributes attributes;
    private final Box rangeBox = new Box();
    private int explosion = -1;
    private Boolean invertIfNegative;
    private boolean customized;
    private boolean autoFormat = true;
    private int drawDepth;
    private int style;
    private ChartModel model;

    /** The fill (note) and area format (border) of the point as a legend entry shows them. */
    public static class Attributes {
        public CellStyle note;
        public CellAlignment border;
    }

    ChartSeries(GridSheet sheet) {
        this.sheet = sheet;
        this.point = -1;
        this.format = null;
        this.markers = null;
        this.markerStyle = null;
        this.attributes = new Attributes();
    }

    ChartSeries(CellRows rows, int point) {
        this.rows = rows;
        this.point = point;
        this.chart = rows.getEnvironment();
        this.container = chart;
        this.format = new ChartDataPoint(chart);
        this.markers = new CellBorder(rows);
        this.markerStyle = new MarkerStyle(markers, chart);
        this.labelOptions = point < 0 ? rows.getLabel() : new DataLabel(rows, point);
        this.attributes = new Attributes();
        this.attributes.note = format.style;
        this.attributes.border = format.alignment;
    }

    // ----- renderer -----

    /** As a printer's child, the rows node synced is also the series drawn. */
    @Override
    public void sync(CellRows rows) {
        super.sync(rows);
        setRows(rows);
    }

    public void setRows(CellRows rows) {
        this.rows = rows;
        this.dirty = true;
    }

    public CellRows getRows() {
        return rows;
    }

    public int getCount() {
        return rows != null ? rows.getCount() : 0;
    }

    public boolean isVisible() {
        return rows == null || rows.isActive();
    }

    public void beginDraw(AbstractCanvas canvas) {
        drawDepth++;
    }

    public void endDraw(AbstractCanvas canvas) {
        if (drawDepth == 0) {
            throw new IllegalStateException("endDraw without beginDraw");
        }
        drawDepth--;
    }

    public boolean isDrawing() {
        return drawDepth > 0;
    }

    /** The box of the data the series covers. */
    public Box getRangeBox() {
        return rangeBox;
    }

    public SeriesItem getSeriesItem(int index) {
        return new SeriesItem(rows, index);
    }

    public DataPointList getDataPoints() {
        return new DataPointList(rows);
    }

    /** The category positions of the points, ascending. */
    public int[] getValues() {
        int n = getCount();
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            double c = rows.getCategory(i);
            values[i] = Double.isNaN(c) ? i + 1 : (int) c;
        }
        java.util.Arrays.sort(values);
        return values;
    }

    public ChartSeries getDataPoint(int index) {
        return rows.get(index);
    }

    // ----- point -----

    /** A point of a series has the series' name as its entry text (see translate). */
    public boolean hasName() {
        return rows != null;
    }

    public int getPoint() {
        return point;
    }

    public DataLabel getLabel() {
        return labelOptions;
    }

    /** The value of the point (of the whole series for the series entry), for filters. */
    public double getScore() {
        if (rows == null) {
            return 0;
        }
        return point >= 0 ? rows.getValue(point, true) : rows.total(false);
    }

    /** The value a filter compares (the point's value). */
    public double value() {
        return getScore();
    }

    /** The chart type the series is drawn as. */
    public short getType() {
        return rows != null ? rows.getType() : 0;
    }

    /** Makes the point own a format, so that it is written as c:dPt. */
    public void prepare() {
        customized = true;
    }

    public boolean isCustomized() {
        return customized;
    }

    public void useAutoFormat() {
        autoFormat = true;
        format.alignment.setAutomatic();
    }

    public boolean isAutoFormat() {
        return autoFormat && format.alignment.isAutomatic();
    }

    public PointFormat getBaseCategoryRange() {
        return format;
    }

    public ChartDataPoint getShapeFormat() {
        autoFormat = false;
        return format;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public boolean hasExplosion() {
        return explosion >= 0;
    }

    public int getExplosion() {
        return Math.max(0, explosion);
    }

    /**
     * The chart type of the series this point belongs to.
     */
    public short getChartType() {
        return rows.getChartType();
    }

    public void setExplosion(int percent) {
        this.explosion = percent;
        customized = true;
    }

    public boolean hasInvertIfNegative() {
        return invertIfNegative != null;
    }

    public boolean isInvertIfNegative() {
        return invertIfNegative != null && invertIfNegative;
    }

    public void setInvertIfNegative(boolean invert) {
        this.invertIfNegative = invert;
        customized = true;
    }

    public boolean hasMarker() {
        return markerStyle != null && markerStyle.isSet();
    }

    public MarkerStyle getMarkerStyle() {
        customized = true;
        return markerStyle;
    }

    public CellBorder getMarkers() {
        return markers;
    }

    /** The marker drawn for the point: its own, else the series'. */
    public CellBorder getEffectiveValueRange() {
        return hasMarker() || rows == null ? markers : rows.border;
    }

    // ----- legend entry -----

    /** The series row in the data sheet. */
    public int getKind() {
        return rows != null ? rows.getSeriesIndex() : -1;
    }

    public int getLength() {
        return getCount();
    }

    public int getOrder() {
        return rows != null ? rows.getOrder() : 0;
    }

    /** The legend of the chart group the series belongs to. */
    public GroupDrawingObject getGroup() {
        return rows != null ? rows.getGroup() : null;
    }

    /** The format model the point is being edited with through the chart API. */
    public ChartModel getModel() {
        return model;
    }

    public void setModel(ChartModel model) {
        this.model = model;
    }

    public ChartModel getStyleModel() {
        return model;
    }

    public int getFlags() {
        return (customized ? 1 : 0) | (dirty ? 2 : 0) | (hasMarker() ? 4 : 0);
    }

    public void setStyle(int style) {
        this.style = style;
        customized = true;
    }

    public int getStyle() {
        return style;
    }

    /** The entry text: the series name, or a point's category (its number where it has none). */
    public FormatBuffer translate(FormatBuffer buffer) {
        if (rows != null && point >= 0) {
            return rows.appendCategory(point, buffer);
        }
        return rows != null ? rows.appendText(buffer) : buffer;
    }
}
