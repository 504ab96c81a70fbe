package com.mirafen.formula;

import com.mirafen.sheet.CellData;
import com.mirafen.sheet.CellEntry;

/**
 * A stored formula cell as the calculator queues it: linked into one queue at a time through
 * next and prev, with the queue's priority, the generation of its formula and an error state
 * that blocks the formula (for example an array that could not be resized).
 */
public class Cell2 extends CellData {
    public Cell2 next;
    public Cell2 prev;
    short priority;
    int generation;
    int errorState;
    int calcState;
    /** Position the cell was last rewritten at (moves adjust relative references from it). */
    int anchorRow;
    int anchorCol;

    public Cell2(com.mirafen.sheet.Cell sheet, CellEntry entry, int row, int col) {
        super(sheet, entry, row, col);
        this.anchorRow = row;
        this.anchorCol = col;
    }

    public void setPriority(short priority) { this.priority = priority; }
    public short getPriority() { return priority; }
    public void setGeneration(int generation) { this.generation = generation; }
    public int getGeneration() { return generation; }

    /** Blocks the formula with an error; 0 clears it. The value shows the error meanwhile. */
    public void setErrorState(int error) {
        this.errorState = error;
        if (error != 0) {
            setError((short) error);
        }
    }

    public int getErrorState() { return errorState; }

    public void setPosition(int row, int col) {
        this.anchorRow = row;
        this.anchorCol = col;
    }

    /** Takes the cell out of whatever queue it was linked into. */
    public void clearLinks() {
        next = null;
        prev = null;
    }

    /** True once the cell was calculated in the current pass. */
    public boolean isDone() { return calcState == 2; }
}
