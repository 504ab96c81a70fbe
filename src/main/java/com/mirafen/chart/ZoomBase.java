package com.mirafen.chart;

import com.mirafen.core.CellSink;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.Evaluation;

/**
 * Content of a chart cell of type code 0: a position among the levels of its cell. value is the
 * 1-based position, level the cell's level, and bounded pins the position to the last level.
 */
public abstract class ZoomBase extends BandMetrics implements Copyable {

    private final CellBase cell;

    public double value;
    public boolean bounded;

    private int level;
    private boolean dirty;

    ZoomBase(CellBase cell) {
        this.cell = cell;
        this.reset();
    }

    protected ZoomBase(ZoomBase other, EvalContext context) {
        this.cell = other.cell;
        this.assign(other);
    }

    public abstract Copyable newInstance(EvalContext context);

    public abstract boolean isActive();

    public abstract double getAdjustedValue();

    public abstract short getCode();

    public abstract int getLevelCount();

    abstract boolean isValidValue(double value);

    abstract double getDefaultRatio();

    /**
     * Copies the position of source, which must be a ZoomBase.
     */
    public void copy(CellSink source, EvalContext context) {
        this.assign((ZoomBase) source);
    }

    public CellSink clone(EvalContext context) {
        Copyable copy = this.newInstance(context);
        copy.copy(this, context);
        return copy;
    }

    /**
     * Orders positions by value.
     */
    public int compare(CellSink other) {
        return Double.compare(this.value, ((ZoomBase) other).value);
    }

    public int compare(CellSink other, Evaluation evaluation) {
        return this.compare(other);
    }

    public boolean equals(CellSink other) {
        if (!(other instanceof ZoomBase)) {
            return false;
        }
        ZoomBase o = (ZoomBase) other;
        return this.value == o.value && this.bounded == o.bounded && this.level == o.level;
    }

    public boolean equals(CellSink other, EvalContext context) {
        return this.equals(other);
    }

    public boolean isEmpty() {
        return this.isUnplaced();
    }

    /**
     * Holds no resources: disposing only forgets the pending change.
     */
    public void dispose() {
        this.dirty = false;
    }

    public void clear() {
        this.reset();
    }

    /**
     * Holds no storage that could shrink; a shrink only settles the pending change.
     */
    public void shrink() {
        this.setDirty(false);
    }

    /**
     * CellBase.setType builds this content for type code 0.
     */
    @Override
    public short getCellType() {
        return 0;
    }

    /**
     * The categories of the series on this axis: one position each, from 0 to their count.
     */
    @Override
    public void prepare() {
        CellRows data = this.cell == null ? null : this.cell.getData();
        if (data != null) {
            this.setCount(data.getEnvironment().getPlotArea().getPointCount());
            this.minimum = 0;
            this.maximum = this.count();
        }
        super.prepare();
    }

    /**
     * A category's label (every scale-th one): its category value as its cell shows it, or its
     * number where the series has none.
     */
    @Override
    public void fillFormat(int position, int index, com.mirafen.core.FormatBuffer format) {
        CellRows data = this.cell == null ? null : this.cell.getData();
        if (data != null && index >= 0 && index < this.count() && index % this.getScale() == 0) {
            data.appendCategory(index, format);
        }
    }

    /**
     * The number of positions; by default the metrics' cell count.
     */
    public int getCount() {
        return this.count();
    }

    public int getLevel() {
        return this.level;
    }

    CellBase getCell() {
        return this.cell;
    }

    /**
     * The cell whose sheet settings decide the activity of the position.
     */
    CellBase getSheetModel() {
        return this.cell;
    }

    /**
     * A position that belongs to no cell has no place in a chart.
     */
    public boolean isUnplaced() {
        return this.cell == null;
    }

    /**
     * Marks the position changed; the metrics are recomputed before their next use.
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        if (dirty) {
            this.setValid(false);
        }
    }

    @Override
    public boolean isDirty() {
        return this.dirty || super.isDirty();
    }

    void reset() {
        this.value = 1;
        this.bounded = false;
        this.level = 0;
        this.dirty = false;
    }

    public void assign(ZoomBase other) {
        this.value = other.value;
        this.bounded = other.bounded;
        this.level = other.level;
        this.dirty = other.dirty;
    }
}
