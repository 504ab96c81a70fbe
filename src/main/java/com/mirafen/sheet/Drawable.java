/*
 * Declares the pointer, input, event and bounds callbacks that a drawable overlay receives on top
 * of the Overlay contract.
 */
package com.mirafen.sheet;

import com.mirafen.CellException;
import com.mirafen.core.RecordTypes;

public interface Drawable extends Overlay
{
    void updateBounds(int col1, int row1, int col2, int row2, final boolean force)
            throws RecordTypes;

    void beginMove(int mouseflags, int col, int row, int det) throws RecordTypes;

    void endMove(int mouseflags, int col, int row, int det) throws RecordTypes;

    /**
     * AbstractOverlay returns false from this and the other three boolean handlers and does
     * nothing in the move and bounds methods, so an implementer overrides only what it needs.
     */
    boolean handleInput(final int mouseflags, final int col, final InputBatch batch, final boolean allowMacro)
            throws CellException;

    boolean handleEvent(final int mouseflags, final int col, final int row, final int mask, final OverlayEvent flags)
            throws RecordTypes;

    boolean applyFlag(final int mouseflags, final int col, final int row, final int mask, final boolean flag)
            throws RecordTypes;

    boolean handleCode(final int mouseflags, final int col, final int row, final int mask, final short code)
            throws RecordTypes;
}
