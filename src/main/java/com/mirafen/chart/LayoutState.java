/*
 * Holds a chart's layout selection and display flags for the API, reading band and series counts
 * live from the environment's plot area instead of storing them. The setters that change how the
 * chart is laid out (mode, collapse, and scale when asked to relayout) call markLayoutDirty on the
 * shared environment so the next layout pass picks them up; other flags and indices are only
 * stored. Labels are kept in a NodeArray of LabelEntry, and the first label added becomes the
 * active one.
 */
package com.mirafen.chart;

import com.mirafen.core.NodeArray;

/**
 * The layout state of a chart as the API sees it: the selected band and layout, their mode,
 * count and scale, collapse and enable flags, and the labels listed for the selection.
 */
public class LayoutState {

    private final CellEnvironment environment;
    private final NodeArray labels = new NodeArray(LabelEntry.class);
    /**
     * -1 means no active label; addLabel moves it to 0 on the first entry, and nothing here
     * changes it after that.
     */
    private int activeLabel = -1;
    private int index;
    private short mode;
    private ChartModel itemModel;
    private int groupIndex;
    private int layoutIndex;
    private int bandIndex;
    private int scalePercent = 100;
    private boolean collapsed;
    private boolean flag;
    private boolean activeFlag;
    private boolean enabled = true;
    private boolean option;

    LayoutState(CellEnvironment environment) {
        this.environment = environment;
    }

    public NodeArray getLabels() {
        return labels;
    }

    public void addLabel(LabelEntry entry) {
        labels.add((Object) entry);
        // Only the first add selects a label; later entries leave the active one as it is.
        if (activeLabel < 0) {
            activeLabel = 0;
        }
    }

    public LabelEntry getActiveLabel() {
        // The bounds check gives null while no label is selected or the index is past the list,
        // e.g. activeLabel -1 on an empty list.
        return activeLabel >= 0 && activeLabel < labels.size() ? (LabelEntry) labels.get(activeLabel) : null;
    }

    public int getIndex() {
        return index;
    }

    public short getMode() {
        return mode;
    }

    public void setMode(int mode) {
        // Checks the range before the cast, so 40000 is rejected instead of wrapping to a negative
        // short.
        if (mode < 0 || mode > Short.MAX_VALUE) {
            throw new IllegalArgumentException("mode " + mode);
        }
        this.mode = (short) mode;
        environment.markLayoutDirty();
    }

    public ChartModel getItemModel() {
        return itemModel;
    }

    public void setModel(ChartModel model) {
        this.itemModel = model;
    }

    /** The number of bands of the chart's plot (its series). */
    public int getCount() {
        return environment.getPlotArea().getSeriesCount();
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public int getLayoutIndex() {
        return layoutIndex;
    }

    public void setLayoutIndex(int index) {
        this.layoutIndex = index;
        // Keeps index in step with layoutIndex, so getIndex reports the same value.
        this.index = index;
    }

    public int getBandCount() {
        // Counts the plot's groups plus its secondary ones, so 2 groups and 1 secondary give 3
        // bands.
        return environment.getPlotArea().getGroupCount() + environment.getPlotArea().getSecondaryCount();
    }

    public void setBandIndex(int index) {
        if (index < 0) {
            throw new IllegalArgumentException("band " + index);
        }
        this.bandIndex = index;
        // groupIndex follows the band index, so getGroupIndex and getBandIndex return the same
        // value.
        this.groupIndex = index;
    }

    public int getBandIndex() {
        return bandIndex;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
        environment.markLayoutDirty();
    }

    public boolean isFlag() {
        return flag;
    }

    public boolean isActiveFlag() {
        return activeFlag;
    }

    /** Display options are in effect while enabled and switched on. */
    public boolean isActive() {
        return enabled && activeFlag;
    }

    /** Sets the flag, and with active also the active flag. */
    public void setFlag(boolean value, boolean active) {
        this.flag = value;
        // With active false only flag changes, so isFlag and isActiveFlag can then differ.
        if (active) {
            this.activeFlag = value;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setOption(boolean option) {
        this.option = option;
    }

    public boolean getOption() {
        return option;
    }

    /** The zoom of the layout in percent, 10 to 400. */
    public void setScalePercent(int percent, boolean relayout) {
        if (percent < 10 || percent > 400) {
            throw new IllegalArgumentException("scale " + percent);
        }
        this.scalePercent = percent;
        // Without relayout the new zoom is stored, but no layout pass is requested.
        if (relayout) {
            environment.markLayoutDirty();
        }
    }

    public int getScalePercent() {
        return scalePercent;
    }
}
