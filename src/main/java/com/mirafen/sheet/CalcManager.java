package com.mirafen.sheet;

/**
 * The calculator a workbook recalculates with (formula.Recalculator). Books whose formulas refer
 * to each other share one calculator: books lists them, and linked is set while more than one
 * book shares it.
 */
public abstract class CalcManager {
    public Workbook[] books = new Workbook[0];
    public boolean linked;

    /** True when the book is one of the books calculated together. */
    public boolean contains(Workbook book) {
        for (Workbook b : books) {
            if (b == book) {
                return true;
            }
        }
        return false;
    }

    /** Marks every book for a full recalculation. */
    public abstract void invalidate();

    /** The calculation pass counter; formulas rewritten in a pass are stamped with it. */
    public abstract int generation();
}
