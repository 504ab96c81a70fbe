package com.mirafen.chart;

import com.mirafen.CellException;
import com.mirafen.core.CellValue;
import com.mirafen.core.FormatBuffer;
import com.mirafen.core.NodeArray;

import java.util.ArrayList;

/**
 * A series of a chart: row getSeriesIndex() of the chart's data source holds its values
 * (slot 0), categories (slot 1) and bubble sizes (slot 2), read live so that the series follows
 * its source cells. It belongs to a chart group of the plot, and has its own points (format,
 * labels, markers), labels, error bars (types 1 x-plus, 2 x-minus, 3 y-plus, 4 y-minus) and
 * trendlines.
 */
public class CellRows extends Series {

    /** The c:idx of the series. */
    public int index;
    /** The default format of the series' error bars. */
    public final ErrorBars defaults;
    /** Inactive series are not drawn. */
    public boolean active = true;
    /** The series border (line) and marker. */
    public final CellBorder border;
    /** The c:marker of the series. */
    public final MarkerStyle markerStyle;
    /** c:extLst of the series kept verbatim. */
    public String extLst;
    /** The chart group of the series. */
    public ChartGroup parent;

    private final PlotArea plot;
    private int seriesIndex;
    private int order;
    private short type = -1;
    private boolean flag;
    private final DataLabel label;
    private final ArrayList<ChartSeries> points = new ArrayList<ChartSeries>();
    private final ChartSeries entry;
    private final NodeArray errorBars = new NodeArray(ErrorBars.class);
    private CellPositions seriesPoints;
    private ChartModel styleModel;
    private int revision;

    CellRows(PlotArea plot, int seriesIndex) {
        super(plot.environment);
        this.plot = plot;
        this.seriesIndex = seriesIndex;
        this.index = seriesIndex;
        this.order = seriesIndex;
        this.border = new CellBorder(this);
        this.markers = border;
        this.markerStyle = new MarkerStyle(border, plot.environment);
        this.label = new DataLabel(this, -1);
        this.entry = new ChartSeries(this, -1);
        this.defaults = new ErrorBars(this, (short) 0);
        for (short t = 1; t <= 4; t++) {
            errorBars.add((Object) new ErrorBars(this, t));
        }
    }

    // ----- identity -----

    public int getSeriesIndex() {
        return seriesIndex;
    }

    @Override
    public int getIndex() {
        return seriesIndex;
    }

    public void setIndex(int index) {
        this.seriesIndex = index;
    }

    public int getGroupIndex() {
        return parent != null ? parent.getAxisIndex() : 0;
    }

    /** The index of the axis group (CellRange.getFlags) the series' chart group stands on. */
    public int getRangeIndex() {
        return parent != null ? parent.getGroup().getFlags() : 0;
    }

    @Override
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) throws CellException {
        if (order < 0) {
            throw new CellException((short) 2);
        }
        this.order = order;
    }

    public boolean isActive() {
        return active;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public boolean getFlag() {
        return flag;
    }

    // ----- type and group -----

    /** The chart type of the series: its own, else its group's. */
    public short getType() {
        return type != -1 ? type : getChartType();
    }

    public void setType(short type) {
        if (!isValidType(type)) {
            throw new IllegalArgumentException("chart type " + type);
        }
        this.type = type;
    }

    /** Types 0 to 13 except the combination marker 5 and the unused 12. */
    public boolean isValidType(short type) {
        return type >= 0 && type <= 13 && type != 5 && type != 12;
    }

    @Override
    public short getChartType() {
        return parent != null ? parent.getChartType() : (type != -1 ? type : 0);
    }

    void setGroup(ChartGroup group) {
        this.parent = group;
    }

    public ChartGroup getChartGroup() {
        return parent;
    }

    /** The legend drawing the series is shown in. */
    public GroupDrawingObject getGroup() {
        return plot.getGroupDrawing();
    }

    public ChartPlot getPlot() {
        return plot;
    }

    public CellEnvironment getEnvironment() {
        return plot.environment;
    }

    ValueAxis getValueAxis() {
        return plot.getValueScale(getGroupIndex());
    }

    // ----- data -----

    private DataSource source() {
        return plot.environment.getDataSource();
    }

    CellValue valueAt(int point, int slot) {
        DataSource source = source();
        if (source == null || seriesIndex >= source.getRowCount()) {
            return null;
        }
        return source.valueAtIndex(seriesIndex, point, slot);
    }

    /** The number of points, as many as the source row has values. */
    @Override
    public int getPointCount() {
        return getCount();
    }

    public int getCount() {
        DataSource source = source();
        if (source == null || seriesIndex >= source.getRowCount()) {
            return 0;
        }
        return Math.max(0, Math.min(source.kindAt(seriesIndex), CellEnvironment.MAX_POINTS));
    }

    public void setCount(int count) {
        while (points.size() > count) {
            points.remove(points.size() - 1);
        }
    }

    /**
     * The value of point; NaN for an empty or text cell (text counts as 0 with text true).
     */
    public double getValue(int point, boolean text) {
        CellValue value = valueAt(point, 0);
        if (value == null || value.isEmpty() || value.isError()) {
            return Double.NaN;
        }
        if (value.isNumber() || value.isBool()) {
            return value.number;
        }
        return text ? 0 : Double.NaN;
    }

    public double getValue(int point) {
        return getValue(point, false);
    }

    /** The numeric category of point; NaN when the category is text or missing. */
    public double getCategory(int point) {
        CellValue value = valueAt(point, 1);
        return value != null && value.isNumber() ? value.number : Double.NaN;
    }

    /** The bubble size of point; NaN where it has none. */
    public double getBubbleSize(int point) {
        CellValue value = valueAt(point, 2);
        return value != null && value.isNumber() ? value.number : Double.NaN;
    }

    /** Appends point's category as its cell shows it, its number (from 1) where it has none. */
    public FormatBuffer appendCategory(int point, FormatBuffer buffer) {
        CellValue category = getCategoryValue(point);
        if (category == null || category.isEmpty()) {
            buffer.appendString(String.valueOf(point + 1));
        } else {
            category.fill(buffer, getEnvironment().getCellContext());
        }
        return buffer;
    }

    public CellValue getCategoryValue(int point) {
        DataSource source = source();
        return source == null || seriesIndex >= source.getRowCount() ? null : source.labelAt(seriesIndex, point);
    }

    /** The sum of the values (absolute values with abs true). */
    public double total(boolean abs) {
        double sum = 0;
        for (int p = 0, n = getCount(); p < n; p++) {
            double v = getValue(p, false);
            if (!Double.isNaN(v)) {
                sum += abs ? Math.abs(v) : v;
            }
        }
        return sum;
    }

    /** Forgets cached point positions; the values are read again on demand. */
    public void invalidateData() {
        seriesPoints = null;
        revision++;
    }

    public int getRevision() {
        return revision;
    }

    public void repaint(boolean layout) {
        if (layout) {
            plot.environment.markLayoutDirty();
        }
        plot.environment.notifyChange(CellEnvironment.CHANGE_DATA);
    }

    /** The points as (category, value) positions. */
    public CellPositions getSeriesPoints() {
        if (seriesPoints == null) {
            seriesPoints = new CellPositions(3);
            for (int p = 0, n = getCount(); p < n; p++) {
                double c = getCategory(p);
                seriesPoints.addPoint(Double.isNaN(c) ? p + 1 : c, getValue(p, true));
            }
        }
        return seriesPoints;
    }

    /** The series' name: the text of its name cell or its own, SeriesN where it has none. */
    public FormatBuffer appendText(FormatBuffer buffer) {
        DataSource source = source();
        CellValue name = source == null || seriesIndex >= source.getRowCount() ? null : source.firstValueOf(seriesIndex);
        if (name != null && !name.isEmpty()) {
            buffer.appendBuffer(name.asText(getEnvironment().getCellContext()));
        } else {
            buffer.appendString(getEnvironment().seriesName(seriesIndex));
        }
        return buffer;
    }

    // ----- points -----

    public ChartSeries get(int point) {
        while (points.size() <= point) {
            points.add(new ChartSeries(this, points.size()));
        }
        return points.get(point);
    }

    public int size() {
        return getCount();
    }

    public ChartSeries last() {
        int n = getCount();
        return n > 0 ? get(n - 1) : null;
    }

    @Override
    public ChartSeries getDataPoint(int point) {
        return get(point);
    }

    /** The series as a whole, as its legend entry. */
    public ChartSeries getEntry() {
        return entry;
    }

    // ----- labels -----

    public DataLabel getLabel() {
        return label;
    }

    @Override
    public DataLabel getDataLabel() {
        return label;
    }

    public DataLabel getDataLabel(int point) {
        return get(point).labelOptions;
    }

    public DataLabel getDataLabels() {
        return label;
    }

    // ----- format -----

    public int getFillPattern() {
        return format.alignment.getPattern();
    }

    public int getFillColor() {
        return format.alignment.getColor() != null ? format.alignment.getColor().getIndex() : 0;
    }

    public int getBorderStyle() {
        return border.style;
    }

    public boolean isFilled() {
        return !format.alignment.isHidden();
    }

    /** The formats the series is drawn with. */
    public Ref getRef() {
        return format;
    }

    /** The index the series' automatic fill is looked up by: its c:idx. */
    public int getStyleIndex() {
        return index;
    }

    public ChartModel getStyleModel() {
        return styleModel;
    }

    public void setModel(ChartModel model) {
        this.styleModel = model;
    }

    // ----- error bars and trendlines -----

    public NodeArray getErrorBarList() {
        return errorBars;
    }

    @Override
    public ErrorBars getErrorBars(int type) {
        if (type < 1 || type > 4) {
            throw new IllegalArgumentException("error bar type " + type);
        }
        return (ErrorBars) errorBars.get(type - 1);
    }

    /** The trendlines as the lines drawn with the series. */
    public int getLineCount() {
        return getTrendlineCount();
    }

    public ColumnData getLine(int index) {
        return getTrendline(index);
    }

    /** Adds a trendline to the series and returns it. */
    public ColumnData getTrendline() {
        ColumnData trendline = new ColumnData(this);
        trendlines.add(trendline);
        return trendline;
    }
}
