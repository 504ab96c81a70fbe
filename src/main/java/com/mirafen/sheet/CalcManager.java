package com.mirafen.sheet;

public abstract class CalcManager {
    /** The books calculated together; linked once a second book joins. */
    public Workbook[] books;
    public boolean linked;

    public abstract void invalidate();

    public abstract int generation();

    public abstract boolean contains(Workbook book);
}
