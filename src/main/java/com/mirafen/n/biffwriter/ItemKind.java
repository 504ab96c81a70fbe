package com.mirafen.n.biffwriter;

/**
 * Kinds of the items and totals of a pivot field.
 */
public final class ItemKind
{
    private ItemKind()
    {
    }

    /** Which subtotals a field shows: none, the automatic one, or custom functions. */
    public enum Subtotals
    {
        NONE, AUTOMATIC, CUSTOM
    }
}
