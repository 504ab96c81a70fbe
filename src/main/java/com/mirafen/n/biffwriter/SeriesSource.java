/*
 * Gives a cell accessor together with the source table it comes from.
 */
package com.mirafen.n.biffwriter;

public interface SeriesSource {
    CellSource getCellAccessor();

    SourceTable getSource();
}
