package com.mirafen.sheet;

/** Visits the references of formulas: next() moves to the next one, false when there is none. */
public interface ReferenceScanner {
    boolean next();
    Cell getSheet();
    int getRow1();
    int getCol1();
    int getRow2();
    int getCol2();
}
