/*
 * Holds the chart legend's entries as PageBase children drawn from the plot area, taking position
 * and visibility from the slice's legend. layoutChildren rebuilds the child list once after each
 * invalidateLayout, choosing between every group, secondary entry and label (layoutMode 0) or the
 * main group alone (layoutMode 1); collectChildren applies the same choice to a plain list for the
 * proxy. Mode changes drive clipping, enabling resets the mode and disabling clears children, and
 * write and read replace the base versions with the group's own steps. The parent is the slice's
 * chart object.
 */
package com.mirafen.chart;

import com.mirafen.border.Box;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.NodeArray;
import com.mirafen.core.CellSink;

import java.util.ArrayList;

public class GroupDrawingObject extends DrawingObject {

    @Override
    public Copyable createCopy(EvalContext parentModelContext) {
        // createCopy is not supported; copyBase still copies state into an existing group.
        throw new UnsupportedOperationException();
    }

    @Override
    public void copyBase(CellSink newValue, EvalContext parentModelContext) {
        GroupDrawingObject source = (GroupDrawingObject) newValue;
        // Bounds are copied into the existing Box; the child list and laidOut are not copied.
        this.bounds.copy(source.bounds, parentModelContext);
        this.enabled = source.enabled;
        this.clipped = source.clipped;
        this.scrolling = source.scrolling;
        this.linked = source.linked;
        this.mode = source.mode;
        this.defaultMode = source.defaultMode;
        this.layoutMode = source.layoutMode;
        this.dirty = source.dirty;

        super.copyBase(newValue, parentModelContext);
    }

    GroupDrawingObject(CellEnvironment env) {
        super(env);
        // Holds only PageBase items.
        this.children = new NodeArray(PageBase.class);
        this.bounds = new Box();
    }

    public int getChildCount() {
        return children.count();
    }

    /** The legend stands where the chart's legend (c:legend) is placed, and shows while it does. */
    @Override
    public short getPosition() {
        return slice.getLegend().getPosition();
    }

    @Override
    public boolean isVisible() {
        return slice.getLegend().isShown();
    }

    public short getMode() {
        return mode;
    }

    public short getDefaultMode() {
        return defaultMode;
    }

    public Box getBoundsBox() {
        return bounds;
    }

    public short getLayoutMode() {
        return layoutMode;
    }

    public boolean isClipped() {
        return clipped;
    }

    /** The entries may scroll when they do not fit the space the chart leaves them. */
    public boolean allowsScrolling() {
        return scrolling;
    }

    /** The entry samples take the width of the data they stand for. */
    public boolean isLinked() {
        return linked;
    }

    public boolean isDirty() {
        return dirty;
    }

    @Override
    public boolean isSelectable() {
        // Selectable only while enabled.
        return enabled;
    }

    public void setMode(short mode) {
        // An invalid mode falls back to pickMode; clipping and the change notice follow only a
        // real change.
        if (!ChartValidator.isValidMarker(mode)) {
            mode = pickMode();
        }
        if (this.mode != mode) {
            this.mode = mode;
            updateClipping();
            invalidate();
        }
    }

    public void setBounds(int x, int y) {
        bounds.setSize(x, y);
    }

    public void setEnabled(boolean enabled) {
        // Enabling picks a fresh mode without updating clipping; disabling clears both the plot
        // area's children and this list. Either way the layout goes stale and the slice is
        // notified.
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                mode = pickMode();
            } else {
                clearChildren();
            }
            invalidateLayout();
            invalidate();
        }
    }

    public void fixAllChildren() {
        // Clipping is switched off and borders stripped from the style before each child commits
        // its overlay.
        clipped = false;
        this.resetCell();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            PageBase child = childAt(i);
            child.commitOverlay();
        }
    }

    public PageBase getChild(int i) {
        return childAt(i);
    }

    public PageBase childAt(int i) {
        return (PageBase) children.itemAt(i);
    }

    void addChild(PageBase child) {
        // Inactive children are skipped; dirty becomes true once any added child has an overlay.
        if (child.isActive()) {
            dirty |= child.hasOverlay();
            children.add((Object) child);
        }
    }

    /**
     * Makes the same choice as layoutChildren but into a plain list, with no laidOut check and no
     * addChild; it still resets layoutMode and dirty on this object.
     */
    private void collectChildren(ArrayList children) {
        final PlotArea objects = getPlotArea();
        final int count = objects.getGroupCount();
        final int empty = objects.getSecondaryCount();
        layoutMode = 0;
        dirty = false;
        // Mode 1 needs a single group in all when in group mode, plus active display options and
        // either shared options or a series with its own format, labels or markers; outside group
        // mode a single group or shared main-group options is enough.
        if (count > 0) {
            if (slice.isGroupMode()) {
                if (((count + empty) == 1) && slice.getDisplayOptions().isActive()) {
                    ChartGroup group = objects.getMainGroup();
                    if (!group.getOptions().shared) {
                        final int bound = group.getSeriesCount();
                        for (int i = 0; i < bound; i++) {
                            Series item = group.getSeries(i);
                            if (item.hasOwnFormat()
                                    || item.hasOwnLabels()
                                    || item.hasOwnMarkers()) {
                                layoutMode = 1;
                                break;
                            }
                        }
                    } else {
                        layoutMode = 1;
                    }
                }
            } else if ((count + empty == 1)
                    || objects.getMainGroup().getOptions().shared) {
                layoutMode = 1;
            }
            switch (layoutMode) {
                case 0: {
                    // Example: two groups, one secondary, options not shared, outside group mode
                    // gives mode 0: all three groups add themselves, then the first two add their
                    // secondary entries, then each label.
                    NodeArray series = objects.getGroups(true);
                    for (int i = 0; i < count + empty; i++) {
                        ((ChartGroup) series.itemAt(i)).addTo(children);
                    }
                    if (empty > 0) {
                        for (int i = 0; i < count; i++) {
                            (((ChartGroup) series.itemAt(i))).addSecondaryTo(children);
                        }
                    }
                    int labels = objects.getLabelCount();
                    for (int i = 0; i < labels; i++) {
                        ChartLabel label = objects.getLabel(i);
                        label.addTo(children);
                    }
                    break;
                }
                case 1:
                    objects.getMainGroup().addAllTo(children);
                    break;
            }
        }
    }

    @Override
    void invalidate() {
        // Unlike the base no-op, tells the slice of a change with a fixed code.
        slice.notifyChange(1536);
    }

    void markDirty() {
        // Only clears laidOut; the next layoutChildren rebuilds the list.
        invalidateLayout();
    }

    void invalidateLayout() {
        laidOut = false;
    }

    void resetToDefaults() {
        // Base defaults first, then the group's own layout properties, text bounds and flags; mode
        // and defaultMode take the opposite choices of pickMode and pickAltMode.
        super.initialize(false, false);
        layoutProps.setPattern(1);
        layoutProps.setVertical(0);
        layoutProps.setRotationCode(0);
        layoutProps.setWordWrap(true);
        layoutProps.setCharWrap(true);
        layoutProps.setTopAnchored(true);
        layoutProps.setBit7(false);
        textBody.setBounds(3000, 2000, 1000, 1000);
        children.clear();
        mode = pickMode();
        defaultMode = pickAltMode();
        clipped = true;
        enabled = false;
        laidOut = false;
    }

    short pickMode() {
        // Legacy slices get 4 and others 3; pickAltMode returns the other value.
        return slice.isLegacyMode() ? (short) 4 : (short) 3;
    }

    short pickAltMode() {
        return slice.isLegacyMode() ? (short) 3 : (short) 4;
    }

    void clearChildren() {
        // The plot area's children are reset as well as this list.
        getPlotArea().resetChildren();
        children.clear();
    }

    void updateClipping() {
        // Modes 0 and 2 are unclipped; 3 and 4, the values pickMode gives, are clipped.
        clipped = (mode != 2) && (mode != 0);
    }

    @Override
    void write(ChartModel model) {
        // writeBase replaces the base write, so layout properties and flags are not written;
        // printTo sends the style, then children with an overlay print their active views from the
        // last index down.
        writeBase(model);
        printTo(model);
        int i = getChildCount();
        while (i-- > 0) {
            PageBase child = childAt(i);
            if (child.hasOverlay()) {
                child.getActiveView().printTo(model);
            }
        }
    }

    @Override
    DrawingObject getParent() {
        return slice.chartObject;
    }

    void setClipping(boolean clipping) {
        // The argument only sets the text body's validity; clipped itself is derived from mode.
        textBody.setValid(clipping);
        updateClipping();
    }

    @Override
    void read(ChartModel model) {
        // Only base state and style are read here, then the plot area reads its part.
        readBase(model);
        readCell(model);
        getPlotArea().read(model);
    }

    public void layoutChildren() {
        // Runs once until invalidateLayout clears laidOut; the list is emptied and refilled
        // through addChild, so inactive children are dropped and dirty recomputed.
        if (!laidOut) {
            children.setCount(0, false);
            final PlotArea objects = getPlotArea();
            final int count = objects.getGroupCount();
            final int empty = objects.getSecondaryCount();
            layoutMode = 0;
            dirty = false;
            if (count > 0) {
                if (slice.isGroupMode()) {
                    if (((count + empty) == 1) && slice.getDisplayOptions().isActive()) {
                        ChartGroup group = objects.getMainGroup();
                        if (!group.getOptions().shared) {
                            final int bound = group.getSeriesCount();
                            for (int i = 0; i < bound; i++) {
                                Series item = group.getSeries(i);
                                if (item.hasOwnFormat()
                                        || item.hasOwnLabels()
                                        || item.hasOwnMarkers()) {
                                    layoutMode = 1;
                                    break;
                                }
                            }
                        } else {
                            layoutMode = 1;
                        }
                    }
                } else if ((count + empty == 1)
                        || objects.getMainGroup().getOptions().shared) {
                    layoutMode = 1;
                }
                switch (layoutMode) {
                    case 0: {
                        NodeArray series = objects.getGroups(true);
                        for (int i = 0; i < count + empty; i++) {
                            ((ChartGroup) series.itemAt(i)).addTo(this);
                        }
                        if (empty > 0) {
                            for (int i = 0; i < count; i++) {
                                (((ChartGroup) series.itemAt(i))).addSecondaryTo(this);
                            }
                        }
                        int labels = objects.getLabelCount();
                        for (int i = 0; i < labels; i++) {
                            ChartLabel label = objects.getLabel(i);
                            label.addTo(this);
                        }
                        break;
                    }
                    case 1:
                        objects.getMainGroup().addAllTo(this);
                        break;
                }
            }
            // Set even when there are no groups, so an empty list stands until the next
            // invalidation.
            laidOut = true;
        }
    }

    public Boolean selectionMark = null;
    public boolean enabled;
    public short mode;
    /**
     * False until layoutChildren has rebuilt the list.
     */
    private boolean laidOut;
    public boolean clipped;
    public boolean scrolling;
    public boolean linked;
    public com.mirafen.border.Box bounds;
    private short defaultMode;
    /**
     * 0 for every group, secondary entry and label, 1 for the main group only.
     */
    private short layoutMode;
    /**
     * True when an added child has an overlay.
     */
    private boolean dirty;
    NodeArray children;

    /**
     * Editor handle for the group; refreshState rebuilds the plot area and repaints the view
     * before update reapplies the style.
     */
    private final class GroupObjectProxy extends DrawingObjectProxy implements GroupHandle {

        @Override
        public void setMode(short mode) {
            GroupDrawingObject.this.setMode(mode);
        }

        @Override
        public void refreshState() {
            getPlotArea().rebuild();
            getView().repaint();
        }

        @Override
        public void setEnabled(boolean enabled) {
            // Writes the field directly, skipping setEnabled's mode reset, child clearing and
            // notices.
            GroupDrawingObject.this.enabled = enabled;
        }

        @Override
        public ArrayList copyChildren() {
            // Children are gathered afresh into a new list, not read from the stored array, and
            // each is turned into a hook; the stored children stay as they are.
            ArrayList found = new ArrayList();
            collectChildren(found);
            ArrayList hooks = new ArrayList();
            for (int i = 0; i < found.size(); i++) {
                PageBase child = (PageBase) found.get(i);
                hooks.add(child.createHook((CellAnchor) null));
            }
            return hooks;
        }

        private GroupObjectProxy(CellAnchor anchorPoint) {
            super(GroupDrawingObject.this, anchorPoint);
        }
    }

    public GroupHandle createProxy(CellAnchor anchorPoint) {
        // Each call returns a new proxy bound to this group.
        return new GroupObjectProxy(anchorPoint);
    }
}
