package com.mirafen.n.biffwriter;

import com.mirafen.CellException;

/**
 * Observer roles of the pivot objects of a workbook.
 */
public final class Observers
{
    private Observers()
    {
    }

    /**
     * A list of pivot objects that brings every member up to date again when its source changed.
     */
    public interface ListObserver
    {
        void refresh() throws CellException;
    }
}
