package com.mirafen.chart;

import com.mirafen.tool.ComponentHost;
import com.mirafen.tool.EditorView;
import com.mirafen.tool.Tool;

/**
 * The chart panel as the pointer tools see it: the chart it shows, its layout surface, the hit
 * state of the pointer and the tool dispatcher.
 */
public abstract class ViewOwner extends HostPanel {

    protected ViewOwner(EditorView editor, ComponentHost host) {
        super(editor, host);
    }

    public abstract SheetEventHandler getController();

    public abstract CellEnvironment getEnvironment();

    public abstract GridSheet getSheet();

    /**
     * The chart's cells; their readiness tells whether the chart can be hit-tested.
     */
    public abstract CellStore getGrid();

    /**
     * The visitor that holds the pointer's hit state.
     */
    public abstract BandVisitor getCursor();

    /**
     * Runs visitor over the chart at the pointer position (x = column, y = row) and returns the
     * tool for what was hit.
     */
    public abstract Tool hitTest(int row, int column, BandVisitor visitor);

    /**
     * Batches view changes until endBatch, which applies them at once.
     */
    public abstract void beginBatch();

    public abstract void endBatch();

    /**
     * Wakes the view for a delayed task of the given kind.
     */
    public abstract void pulse(int kind);

    /**
     * Lays the view out again and repaints it.
     */
    public abstract void refreshView();
}
