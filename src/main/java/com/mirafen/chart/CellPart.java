package com.mirafen.chart;

/**
 * The part of a split band that shows values (a cell of type 1): positions count in the units of
 * the band's metrics from the first tick to the last, and an item sits on the tick of its
 * position.
 */
class CellPart extends BandFrame {

    CellPart(CellSplitter splitter) {
        super(splitter);
    }

    @Override
    public BandSizer createSizer() {
        return new AxisScale(this);
    }

    /**
     * True when this part is the kind made for a cell of the given type code: a cell part for
     * type 1 (CellBase.isTypeCH), a shape part for the others.
     */
    @Override
    public boolean isFixed(short type) {
        return type == 1;
    }

    /**
     * The pixel of ratio 0 along the band: the bottom (or left) end, as AxisScale places values,
     * whichever side the labels stand on (reversed); a reversed scale turns its positions instead
     * (BandMetrics.getPosition).
     */
    @Override
    int getStart() {
        if (this.selected) {
            return this.bounds.y2;
        }
        return this.bounds.x1;
    }

    @Override
    int getEnd() {
        if (this.selected) {
            return this.bounds.y1;
        }
        return this.bounds.x2;
    }

    @Override
    int ratioToPos(double ratio) {
        return this.getStart() + (int) Math.round(ratio * (this.getEnd() - this.getStart()));
    }

    @Override
    int ratioToPosAt(double ratio, boolean first) {
        return first ? this.ratioToPos(ratio) : this.ratioToPos(1 - ratio);
    }

    @Override
    int sizeFromRatio(double ratio) {
        return (int) Math.round(ratio * Math.abs(this.getEnd() - this.getStart()));
    }

    @Override
    int scaleRatio(double ratio) {
        return this.ratioToPos(ratio);
    }

    /**
     * The pixel of a position in metrics units; positions run from 0 to units().
     */
    @Override
    int offsetAt(int position, boolean primarySide) {
        return this.ratioToPos((double) position / this.units());
    }

    @Override
    int offsetOf(int position, int span) {
        return this.offsetAt(position, true);
    }

    int cellSize() {
        return this.metrics == null ? 1 : Math.max(1, this.metrics.getSize());
    }

    int units() {
        return this.metrics == null ? 1 : Math.max(1, (this.metrics.count() - 1) * this.cellSize());
    }
}
