package com.mirafen.chart;

/**
 * The part of a split band that shows cells (categories): the band's span is divided into equal
 * cells, and an item sits in the middle of the cells it spans rather than on a tick.
 */
class ShapePart extends CellPart {

    ShapePart(CellSplitter splitter) {
        super(splitter);
    }

    @Override
    public boolean isFixed(short type) {
        return type != 1;
    }

    /**
     * The middle of span cells starting at position.
     */
    @Override
    int offsetOf(int position, int span) {
        return this.ratioToPos((position + span * this.cellSize() / 2.0) / this.units());
    }

    /** Positions run from 0 to count * size, one cell a category. */
    @Override
    int units() {
        return this.metrics == null ? 1 : Math.max(1, this.metrics.count() * this.cellSize());
    }
}
