package com.mirafen.formula;

import com.mirafen.CellException;
import com.mirafen.n.pivot.RowCopier;
import com.mirafen.n.pivot.SelectionHandler;
import com.mirafen.n.pivot.SelectionState;

/** Copies the selected rows in their own order (row i of the source to row i of the target). */
public class DefaultSelectionHandler implements SelectionHandler {
    @Override
    public void apply(RowCopier model, SelectionState state) throws CellException {
        int count = state.getRows() == null ? 0 : (int) state.getRows().number;
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = i;
        }
        model.applyRows(count, rows);
    }
}
