package com.mirafen.chart;

/**
 * The part of a split band that shows values: like a cell part, but an item sits on the tick of
 * its position rather than in the middle of its cells.
 */
class ShapePart extends CellPart {

    ShapePart(CellSplitter splitter) {
        super(splitter);
    }

    @Override
    public boolean isFixed(short type) {
        return type != 1;
    }

    @Override
    int offsetOf(int position, int span) {
        return this.offsetAt(position, true);
    }
}
