package com.mirafen.chart;

import com.mirafen.core.NodeArray;

import java.util.ArrayList;

/**
 * The plot area of a chart: the chart groups (one per chart type and axis group) with their
 * series, the axis groups, the walls and floor of 3-D charts, the data-label entries shown in the
 * legend, and the plot options (visible cells only, how blanks are shown). update() brings the
 * series up to date with their data and scales the value axes to it.
 */
public class PlotArea extends ChartPlot {

    /** Layout and fill of the plot area (c:plotArea/c:layout, c:spPr). */
    public DrawingObject drawing;
    /** Layout of the inner plot (the area inside the axes). */
    public DrawingObject innerFormat;
    /** Fill of the plot area; also gives the type of an empty plot. */
    public Wall areaFormat;
    /** The fill and line of the data table under the plot (c:dTable). */
    public Wall dataTable;
    public int top;
    public int left;
    public int width;
    public int height;
    public double scaleX = 1;
    public double scaleY = 1;

    private final ArrayList<ChartGroup> groups = new ArrayList<ChartGroup>();
    private final ArrayList<ChartLabel> labels = new ArrayList<ChartLabel>();
    private final CellRange[] assigned = new CellRange[2];
    private final View3D view3D = new View3D();
    private final ValueAxis[] valueScales = {new ValueAxis(), new ValueAxis()};
    private final Wall backWall;
    private final Wall floor;
    private ChartView view;
    private GroupDrawingObject groupDrawing;
    private boolean plotVisibleOnly = true;
    private int blankMode;
    private boolean enabled = true;
    private int extraCount;
    private int pointCount;

    PlotArea(CellEnvironment environment) {
        super(environment);
        this.drawing = new ChildDrawingObject(environment, (short) 0);
        this.innerFormat = new ChildDrawingObject(environment, (short) 0);
        this.areaFormat = new Wall(environment);
        this.backWall = new Wall(environment);
        this.floor = new Wall(environment);
        this.dataTable = new Wall(environment);
    }

    // ----- axis groups -----

    public CellRange getSeriesFor(int axisGroup) {
        return getRange(axisGroup);
    }

    public CellRange getAxisGroup(int index) {
        return getRange(index);
    }

    public int getAxisGroupCount() {
        return getRangeCount();
    }

    /**
     * Puts an axis group in the primary (0) or secondary (1) position.
     */
    public void assignGroup(CellRange range, int position) {
        if (position < 0 || position > 1) {
            throw new IllegalArgumentException("position " + position);
        }
        assigned[position] = range;
        for (ChartGroup group : groups) {
            if (group.getGroup() == range) {
                group.setAxisIndex(position);
            }
        }
    }

    public CellRange getAssignedGroup(int position) {
        return assigned[position] != null ? assigned[position] : getRange(position);
    }

    // ----- chart groups -----

    /**
     * Creates a chart group of a type on an axis group and adds it to the plot.
     */
    public ChartGroup addChartGroup(CellRange range, short type) {
        ChartGroup group = new ChartGroup(this, range, type);
        groups.add(group);
        if (range != null) {
            range.addChartGroup(group);
        }
        return group;
    }

    /**
     * The first chart group on the primary axes, or the first one at all.
     */
    public ChartGroup getMainGroup() {
        for (ChartGroup group : groups) {
            if (group.getAxisIndex() == 0) {
                return group;
            }
        }
        return groups.isEmpty() ? null : groups.get(0);
    }

    public int getGroupCount() {
        int n = 0;
        for (ChartGroup group : groups) {
            if (group.getAxisIndex() == 0) {
                n++;
            }
        }
        return n;
    }

    public int getSecondaryCount() {
        return groups.size() - getGroupCount();
    }

    /**
     * The chart groups of the primary axes, or all groups with secondary true.
     */
    public NodeArray getGroups(boolean all) {
        NodeArray result = new NodeArray(ChartGroup.class);
        for (ChartGroup group : groups) {
            if (all || group.getAxisIndex() == 0) {
                result.add((Object) group);
            }
        }
        return result;
    }

    public GroupList getChartGroups(boolean secondaryOnly) {
        GroupList list = new GroupList();
        for (ChartGroup group : groups) {
            if (!secondaryOnly || group.getAxisIndex() != 0) {
                list.items.add(group);
            }
        }
        return list;
    }

    public boolean is3D() {
        for (ChartGroup group : groups) {
            if (group.is3D()) {
                return true;
            }
        }
        return false;
    }

    // ----- series -----

    /**
     * A new series at the end of the series order; its data is row getSeriesIndex() of the data
     * source.
     */
    public CellRows createSeries() {
        CellRows series = new CellRows(this, rows.size());
        rows.add(series);
        return series;
    }

    public CellRows getSeriesAt(int index) {
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    public int getSeriesCount() {
        return rows.size();
    }

    /**
     * Removes series row and renumbers the later ones.
     */
    public void removeSeries(int row) {
        CellRows removed = rows.remove(row);
        for (ChartGroup group : groups) {
            group.removeSeries(removed);
        }
        for (int i = row; i < rows.size(); i++) {
            rows.get(i).setIndex(i);
        }
        environment.notifyChange(CellEnvironment.CHANGE_DATA);
    }

    /**
     * The number of extra (axis title) text slots of the data sheet: one per axis of each axis
     * group in use.
     */
    public int getExtraCount() {
        return extraCount > 0 ? extraCount : Math.max(1, getRangeCount()) * 3;
    }

    public void setExtraCount(int count) {
        this.extraCount = count;
    }

    /**
     * The axis cell of kind (0 category, 1 value, 2 series) in axis group index.
     */
    public CellBase elementAt(short kind, int index) {
        try {
            return environment.getCell(kind, index);
        } catch (com.mirafen.CellException e) {
            return null;
        }
    }

    /**
     * The number of points: the longest series.
     */
    public int getPointCount() {
        return pointCount;
    }

    // ----- labels, walls, view -----

    public int getLabelCount() {
        return labels.size();
    }

    public ChartLabel getLabel(int index) {
        return labels.get(index);
    }

    public void addLabel(ChartLabel label) {
        labels.add(label);
    }

    public View3D getView3D() {
        return view3D;
    }

    public ChartView getView() {
        if (view == null && getLayer(0) != null) {
            view = new ChartView(getLayer(0));
        }
        return view;
    }

    public Wall getBackWall() {
        return backWall;
    }

    public Wall getWalls() {
        return backWall;
    }

    public Wall getFloor() {
        return floor;
    }

    public GroupDrawingObject getGroupDrawing() {
        if (groupDrawing == null) {
            groupDrawing = new GroupDrawingObject(environment);
        }
        return groupDrawing;
    }

    // ----- options -----

    public boolean isPlotVisibleOnly() {
        return plotVisibleOnly;
    }

    public void setPlotVisibleOnly(boolean visibleOnly) {
        this.plotVisibleOnly = visibleOnly;
    }

    /** 0 gap, 1 zero, 2 span. */
    public int getBlankMode() {
        return blankMode;
    }

    public void setDisplayBlanks(int mode) {
        if (mode < 0 || mode > 2) {
            throw new IllegalArgumentException("blank mode " + mode);
        }
        this.blankMode = mode;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // ----- updates -----

    /**
     * Reloads every series from the data source, then scales the value axis of each axis group
     * to the values of its series.
     */
    public void update() {
        int points = 0;
        for (CellRows series : rows) {
            series.invalidateData();
            points = Math.max(points, series.getCount());
        }
        this.pointCount = points;
        for (int axis = 0; axis < valueScales.length; axis++) {
            double low = Double.POSITIVE_INFINITY;
            double high = Double.NEGATIVE_INFINITY;
            for (ChartGroup group : groups) {
                if (group.getAxisIndex() == axis) {
                    low = Math.min(low, group.valueExtreme(true, false));
                    high = Math.max(high, group.valueExtreme(false, false));
                }
            }
            if (low <= high) {
                valueScales[axis].scaleTo(low, high);
            }
        }
    }

    /**
     * The value scale of the primary (0) or secondary (1) axis group.
     */
    public ValueAxis getValueScale(int axis) {
        return valueScales[axis];
    }

    public void rebuild() {
        update();
        environment.markLayoutDirty();
    }

    /**
     * Drops the legend children of every group.
     */
    public void resetChildren() {
        labels.clear();
    }

    void read(ChartModel model) {
        drawing.read(model);
    }

    /**
     * The chart groups of a plot, in plot order.
     */
    public static class GroupList {

        final ArrayList<ChartGroup> items = new ArrayList<ChartGroup>();

        public int getCount() {
            return items.size();
        }

        public ChartGroup getItem(int index) {
            return items.get(index);
        }
    }
}
