/*
 * Gathers numbers into a one-row grid held by a cell. collect and collectCell resolve empty, text
 * or boolean source cells, make sure the cell has a grid, take its first row's width as the
 * capacity, and then let the context or the given function feed values to accumulate. writeResult
 * clears the grid when nothing was gathered.
 */
package com.mirafen.formula;

import com.mirafen.core.CellGrid;
import com.mirafen.core.CellValue;

class ValueCollector extends Accumulator2 {
    int count;
    int capacity;
    Cell cell;
    CellGrid array;


    public void collectCell(EvalContext context, Cell source, int index, int size, boolean ignoreHidden, boolean ignoreErrors, ExtendedFunction function) {
        this.cell = source;
        if (this.cell.isEmptyCell() || this.cell.isText() || this.cell.isBool()) {
            this.cell.resolveIn(context);
        }

        this.cell.prepare();
        this.array = this.cell.grid;
        if (this.array == null) {
            this.array = this.cell.createGrid();
        }

        this.capacity = this.array.getRowWidth(0);
        function.collectArgs(context, this, size, index, ignoreHidden, ignoreErrors);
    }

    public void collect(EvalContext context, Cell source, int index, int size) {
        this.cell = source;
        if (this.cell.isEmptyCell() || this.cell.isText() || this.cell.isBool()) {
            this.cell.resolveIn(context);
        }

        this.cell.prepare();
        this.array = this.cell.grid;
        if (this.array == null) {
            this.array = this.cell.createGrid();
        }

        this.capacity = this.array.getRowWidth(0);
        context.accumulate(this, size, index);
    }


    public void collectFrom(EvalContext context, Cell[] cells, int index, int csize) {
        this.cell = cells[index];
        this.collect(context, this.cell, index, csize);
    }

    @Override
    void reset() {
        count = 0;
    }

    @Override
    void accumulate(double value) {
        ++this.count;
        int grow;
        // Enlarge the grid when it is full; give up on the value if that fails
        if (this.count > this.capacity) {
            // Grows by nine times the count divided by 8 and rounded up, capped at 1024 beyond the
            // count: count 9 gives grow 18 and width 27, and count 10000 gives 11024 and width
            // 21024.
            grow = 9 * ((this.count + 7) / 8);
            if (grow - this.count > 1024) {
                grow = this.count + 1024;
            }

            this.array.resize(1, this.count + grow);
            this.capacity = this.array.getWidth();
            // If the resize did not reach the new count, the value is dropped and the count
            // restored.
            if (this.count > this.capacity) {
                --this.count;
                return;
            }
        }

        // The grid's size tracks the count, so the value lands in the last column.
        this.array.setSize(1, this.count);
        CellValue slot = this.array.getCell(0, this.count - 1);
        slot.setNumber(value);
    }

    @Override
    void writeResult(Cell result) {
        if (!this.cell.isError()) {
            CellGrid grid = this.cell.getGrid();
            if (this.count == 0) {
                grid.reset();
            }
        }
    }
}
