package com.mirafen.n.biffwriter;

import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.ReferenceObject;

/**
 * Base for series of values that are written to cells.
 */
abstract class ValueSeriesBase
    extends ReferenceObject
{
    /**
     * Default implementation returns <code>null</code>.
     */
    @Override
    public Copyable createCopy(EvalContext copyinfo)
    {
        // Subclasses must override this to be copyable.
        return null;
    }

    protected abstract void reset();

    /**
     * Writes the values to the given cells.
     *
     * @return <code>true</code> if all values were written.
     */
    protected abstract boolean writeValues(Cell cells,
        boolean suppressOverrunCheck);

    /**
     * Returns the cell for the given index.
     */
    protected abstract CellValue cellAt(int index);

    protected abstract int size();

    protected abstract void removeAt(int index);

    protected abstract void finish();

    protected abstract void applyFormat(Cell cells);
}
