package com.mirafen.sheet;

/** Walks the formulas of a book and the references each one uses. */
public interface ReferenceWalker extends ReferenceScanner {
    /** Starts over with the references of the given formula. */
    void reset(FormulaHandle formula);
}
