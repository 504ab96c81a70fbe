package com.mirafen.formula;

import com.mirafen.core.CellContext;
import com.mirafen.core.CellGrid;
import com.mirafen.core.CellValue;
import com.mirafen.sheet.CellEntry;

import java.util.ArrayList;

/**
 * A formula cell while the evaluation context calculates it: the pending list link, the queue it
 * sits in, the volatile mark and the step that stores the result.
 */
public class FormulaCell extends Cell2 {
    /** Next cell of the context's pending list. */
    public FormulaCell nextPending;
    Trace trace;

    /** The values a cell took during iterative calculation, when the book records them. */
    public static class Trace {
        final ArrayList<Double> values = new ArrayList<>();

        public void record(CellContext context, CellValue value) {
            values.add(value.number);
        }

        public int size() { return values.size(); }
        public double get(int index) { return values.get(index); }
    }

    public FormulaCell(com.mirafen.sheet.Cell sheet, CellEntry entry, int row, int col) {
        super(sheet, entry, row, col);
    }

    /** Starts a calculation of the cell. */
    public void prepare() {
        calcState = 1;
        setFlag(1, false);
    }

    /** The cell read a volatile input, so it is calculated again on every pass. */
    public void markVolatile() { setFlag(1, true); }
    public boolean isMarkedVolatile() { return isVolatile(); }

    /** The calculator queue the cell is linked into (its priority). */
    public int getQueueIndex() { return priority; }

    public Trace getTrace() {
        if (trace == null) {
            trace = new Trace();
        }
        return trace;
    }

    /**
     * Stores a result. An array result gives each cell of an array formula its own element (the
     * element at the cell's offset in the formula's area); a reference stores the referenced value.
     */
    public void setResult(Cell result) {
        if (result.isArray()) {
            CellGrid grid = result.getGrid();
            int r = 0;
            int c = 0;
            if (formula != null && formula.head instanceof AreaToken) {
                AreaToken area = (AreaToken) formula.head;
                r = row - area.firstRow;
                c = col - area.firstCol;
            }
            if (grid == null || grid.getHeight() == 0 || grid.getWidth() == 0) {
                setError((short) 7);
                return;
            }
            // a one-row or one-column result repeats along the other direction
            if (grid.getHeight() == 1) {
                r = 0;
            }
            if (grid.getWidth() == 1) {
                c = 0;
            }
            if (r >= grid.getHeight() || c >= grid.getWidth()) {
                setError((short) 7);
            } else {
                assign(grid.getCell(r, c));
            }
        } else {
            assign(result);
        }
    }

    /** Ends the calculation of the cell. */
    public void finishCalc() { calcState = 2; }
}
