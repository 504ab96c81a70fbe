package com.mirafen.chart;

import java.util.ArrayList;

/**
 * The chart cells of one part of a chart (slot 0 feeds the primary part; the tertiary part takes
 * the secondary axis group's value axis) and the chart they belong to. The store is ready once every cell is laid out.
 */
public class CellStore {

    /** The chart the cells belong to. */
    public final CellEnvironment context;
    private final ArrayList<CellBase> cells = new ArrayList<CellBase>();
    private boolean ready;

    public CellStore(CellEnvironment context) {
        this.context = context;
    }

    public void add(CellBase cell) {
        cells.add(cell);
        ready = false;
    }

    public int size() {
        return cells.size();
    }

    public CellBase get(int index) {
        return cells.get(index);
    }

    /** The cell of slot index, or null when the store has none there. */
    public CellBase getItem(int index) {
        return index >= 0 && index < cells.size() ? cells.get(index) : null;
    }

    public boolean hasFormat() {
        for (CellBase cell : cells) {
            if (cell.hasFormat()) {
                return true;
            }
        }
        return false;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /** The cells changed; they have to be laid out again. */
    public void invalidate() {
        ready = false;
        context.markLayoutDirty();
    }
}
