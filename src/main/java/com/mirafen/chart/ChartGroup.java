package com.mirafen.chart;

import java.util.ArrayList;

/**
 * A chart group: the series of one chart type on one axis group, with the options of that type
 * (bar direction and gap width, stacking, 3-D, pie angles and hole size, of-pie split, bubble
 * scale, up/down bars and the drop, series and high-low lines).
 *
 * Types: 0 column, 1 line, 2 area, 3 area (alt), 4 bar, 6 pie, 7 doughnut, 8 scatter, 9 bubble,
 * 10 of-pie, 11 radar, 13 surface; 5 marks a combination chart.
 */
public class ChartGroup extends CellItem {

    /** Options shared by the groups of a plot. */
    public static class Options {
        /** The legend takes its entries from the main group only. */
        public boolean shared;
    }

    /** A line element of a group (drop, series and high-low lines). */
    static class Lines extends FormattedCell {
        private final CellEnvironment environment;

        Lines(CellEnvironment environment) {
            this.environment = environment;
            this.format.setHidden();
        }

        @Override
        CellEnvironment getContext() {
            return environment;
        }
    }

    /** 0 filled, 1 marker, 2 standard. */
    public int radarStyle = 2;
    public boolean wireframe;

    private final PlotArea plot;
    private CellRange group;
    private int axisIndex;
    private final Options options = new Options();
    private final DrawingObject drawing;
    private final Lines dropLines;
    private final Lines seriesLines;
    private final Lines highLowLines;
    private final UpDownBar upBars;
    private final UpDownBar downBars;
    private final ArrayList<Integer> secondPiePoints = new ArrayList<Integer>();

    private boolean threeD;
    private boolean surface3D;
    private boolean stacked;
    private boolean percentStacked;
    private boolean clustered = true;
    private boolean varyColors;
    private boolean hasUpDownBars;
    private int gapWidth = 150;
    private int gapDepth = 150;
    private int overlap;
    private int firstSliceAngle;
    private int holeSize = 10;
    private int bubbleScale = 100;
    private boolean barOfPie;
    private int secondPieSize = 75;
    private boolean autoSplit = true;
    private short splitType;
    private int splitValue;
    private int splitPercent;
    private double splitPosition;
    private boolean finished;

    ChartGroup(PlotArea plot, CellRange range, short type) {
        super(range);
        this.plot = plot;
        this.group = range;
        this.axisIndex = range != null && range.isRoot() ? 0 : 1;
        this.drawing = new ChildDrawingObject(plot.environment, (short) 0);
        this.dropLines = new Lines(plot.environment);
        this.seriesLines = new Lines(plot.environment);
        this.highLowLines = new Lines(plot.environment);
        this.upBars = new UpDownBar(plot.environment, true);
        this.downBars = new UpDownBar(plot.environment, false);
        setType(type);
    }

    public PlotArea getPlot() {
        return plot;
    }

    /** The text format of the group's labels. */
    public DrawingObject getDrawing() {
        return drawing;
    }

    // ----- type -----

    public short getChartType() {
        return getType();
    }

    public boolean is3D() {
        return threeD;
    }

    public void setThreeD(boolean threeD) {
        this.threeD = threeD;
        this.surface3D = threeD && getType() == 13;
    }

    public boolean isSurface3D() {
        return surface3D;
    }

    /** A stock chart is a line group with high-low lines or up/down bars. */
    public boolean isStock() {
        return getType() == 1 && (hasUpDownBars || highLowLines.isVisible());
    }

    /**
     * Called after a stock group was read: stock groups show their high-low lines.
     */
    public void finish() {
        if (getType() == 1) {
            highLowLines.setVisible(true);
        }
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }

    // ----- axis group -----

    public CellRange getAxisGroup() {
        return group;
    }

    public CellRange getGroup() {
        return group;
    }

    public void setGroup(CellRange group) {
        this.group = group;
    }

    public int getAxisIndex() {
        return axisIndex;
    }

    void setAxisIndex(int index) {
        this.axisIndex = index;
    }

    public Options getOptions() {
        return options;
    }

    /** The labels of the series without labels of their own (the group's c:dLbls); null where it has none. */
    public DataLabel labels;

    /** The group's labels, made for its first series where it has none yet. */
    public DataLabel getDataLabels() {
        if (labels == null) {
            labels = new DataLabel(series.get(0), -1);
        }
        return labels;
    }

    // ----- series -----

    public void addSeries(CellRows row) {
        addRow(row);
        row.setGroup(this);
    }

    void removeSeries(CellRows row) {
        removeRow(row);
    }

    public Series getSeries(int index) {
        return series.get(index);
    }

    @Override
    boolean isStackedGroup() {
        return stacked;
    }

    /** A group stacked to 100 percent fills 0 to 100 (from -100 where it has negative points). */
    @Override
    public double valueExtreme(boolean min, boolean text) {
        double extreme = super.valueExtreme(min, text);
        return !percentStacked || Double.isInfinite(extreme) ? extreme : min ? Math.min(extreme, 0) < 0 ? -100 : 0 : 100;
    }

    // ----- legend entries -----

    /**
     * The legend entries of the group: one per series, or one per point of a single vary-colours
     * series.
     */
    ArrayList<PageBase> entries() {
        ArrayList<PageBase> result = new ArrayList<PageBase>();
        for (CellRows row : series) {
            if (varyColors && series.size() == 1) {
                for (int p = 0; p < row.getCount(); p++) {
                    result.add(new DataPage(row.getDataPoint(p)));
                }
            } else {
                result.add(new DataPage(row.getEntry()));
            }
        }
        return result;
    }

    /** The entries of the trendlines of the series. */
    ArrayList<PageBase> secondaryEntries() {
        ArrayList<PageBase> result = new ArrayList<PageBase>();
        for (CellRows row : series) {
            for (int t = 0; t < row.getTrendlineCount(); t++) {
                PageBase entry = new ColumnCellSource(row.getTrendline(t));
                entry.activate();
                result.add(entry);
            }
        }
        return result;
    }

    public void addTo(ArrayList list) {
        list.addAll(entries());
    }

    public void addTo(GroupDrawingObject legend) {
        for (PageBase entry : entries()) {
            legend.addChild(entry);
        }
    }

    public void addSecondaryTo(ArrayList list) {
        list.addAll(secondaryEntries());
    }

    public void addSecondaryTo(GroupDrawingObject legend) {
        for (PageBase entry : secondaryEntries()) {
            legend.addChild(entry);
        }
    }

    public void addAllTo(ArrayList list) {
        addTo(list);
        addSecondaryTo(list);
    }

    public void addAllTo(GroupDrawingObject legend) {
        addTo(legend);
        addSecondaryTo(legend);
    }

    /** The group is drawn: it is not hidden. */
    public boolean isEnabled() {
        return !isHidden();
    }

    // ----- stacking, bars -----

    public boolean isStacked() {
        return stacked;
    }

    public void setStacked(boolean stacked) {
        this.stacked = stacked;
        if (!stacked) {
            this.percentStacked = false;
        }
    }

    /** 0 when the series are not stacked, 1 when stacked, 2 when stacked to 100 percent. */
    public int getStacking() {
        return percentStacked ? 2 : stacked ? 1 : 0;
    }

    public boolean isPercentStacked() {
        return percentStacked;
    }

    public void setPercentStacked(boolean percent) {
        this.percentStacked = percent;
        if (percent) {
            this.stacked = true;
        }
    }

    public boolean isClustered() {
        return clustered;
    }

    public void setClustered(boolean clustered) {
        this.clustered = clustered;
    }

    public int getGapWidth() {
        return gapWidth;
    }

    public void setGapWidth(int width) {
        this.gapWidth = clamp(width, 0, 500);
    }

    public int getGapDepth() {
        return gapDepth;
    }

    public void setGapDepth(int depth) {
        this.gapDepth = clamp(depth, 0, 500);
    }

    public int getOverlap() {
        return overlap;
    }

    public void setOverlap(int overlap) {
        this.overlap = clamp(overlap, -100, 100);
    }

    public boolean isVaryColors() {
        return varyColors;
    }

    public void setVaryColors(boolean vary) {
        this.varyColors = vary;
    }

    // ----- lines and bars -----

    public FormattedCell getDropLines() {
        return dropLines;
    }

    public FormattedCell getSeriesLines() {
        return seriesLines;
    }

    public FormattedCell getHighLowLines() {
        return highLowLines;
    }

    public boolean hasUpDownBars() {
        return hasUpDownBars;
    }

    public void setHasUpDownBars(boolean has) {
        this.hasUpDownBars = has;
    }

    public UpDownBar getUpBars() {
        return upBars;
    }

    public UpDownBar getDownBars() {
        return downBars;
    }

    // ----- pie, doughnut, bubble -----

    public int getFirstSliceAngle() {
        return firstSliceAngle;
    }

    public void setFirstSliceAngle(int degrees) {
        this.firstSliceAngle = ((degrees % 360) + 360) % 360;
    }

    public int getHoleSize() {
        return holeSize;
    }

    public void setHoleSize(int size) {
        this.holeSize = clamp(size, 10, 90);
    }

    public int getBubbleScale() {
        return bubbleScale;
    }

    public void setBubbleScale(int scale) {
        this.bubbleScale = clamp(scale, 0, 300);
    }

    // ----- of-pie -----

    public boolean isBarOfPie() {
        return barOfPie;
    }

    public void setBarOfPie(boolean bar) {
        this.barOfPie = bar;
    }

    public int getSecondPieSize() {
        return secondPieSize;
    }

    public void setSecondPieSize(int size) {
        this.secondPieSize = clamp(size, 5, 200);
    }

    public boolean isAutoSplit() {
        return autoSplit;
    }

    public void setAutoSplit(boolean auto) {
        this.autoSplit = auto;
    }

    /** 1 value, 2 percent, 3 position, 4 custom. */
    public short getSplitType() {
        return splitType;
    }

    public void setSplitType(short type) {
        this.splitType = type;
        this.autoSplit = false;
    }

    public int getSplitValue() {
        return splitValue;
    }

    public void setSplitCustom(int value) {
        this.splitValue = value;
    }

    public int getSplitPercent() {
        return splitPercent;
    }

    public void setSplitPercent(int percent) {
        this.splitPercent = clamp(percent, 0, 100);
    }

    public double getSplitPosition() {
        return splitPosition;
    }

    public void setSplitPosition(double position) {
        this.splitPosition = position;
    }

    public void addSecondPiePoint(int point) {
        if (!secondPiePoints.contains(point)) {
            secondPiePoints.add(point);
        }
    }

    public boolean isInSecondPie(int point) {
        return secondPiePoints.contains(point);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
