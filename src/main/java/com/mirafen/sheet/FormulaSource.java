package com.mirafen.sheet;

/** A formula that supplies a range (a pivot source, a series source) by evaluating it. */
public interface FormulaSource {
    /** The range the formula currently refers to in the book. */
    CellRange resolve(Workbook book);

    /** The formula text as a label. */
    String getLabel();

    boolean isSameAs(FormulaSource other);

    /** Drops a cached range so the next resolve evaluates again. */
    void flush();
}
