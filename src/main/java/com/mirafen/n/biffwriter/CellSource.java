/*
 * Read access to a cell's reference, its value kind and its item index.
 */
package com.mirafen.n.biffwriter;

public interface CellSource {
    CellRef getCellRef();

    SourceTable.ValueKind getValueKind();

    int getItemIndex();
}
