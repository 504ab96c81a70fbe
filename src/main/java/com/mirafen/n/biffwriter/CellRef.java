package com.mirafen.n.biffwriter;

/**
 * The pivot item a {@link CellSource} accessor stands for.
 */
public interface CellRef extends Checkable {
    /** Position of the item in its parent, or its rank for grouped, filtered items. */
    int getItemIndex();
}
