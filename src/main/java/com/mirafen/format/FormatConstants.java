package com.mirafen.format;

import com.mirafen.border.CellFormatting;

/**
 * Fill states and flags shared by the chart format parts. A fill without a pattern kind is solid;
 * one with a pattern kind set is patterned (see CellFormatImpl).
 */
public interface FormatConstants {
    CellFormatting.SelectionState STATE_SOLID = CellFormatting.stateNone;
    CellFormatting.SelectionState STATE_PATTERN = CellFormatting.stateSet;

    /** Set once the fill colour has been given. */
    CellFormatting.ChangeCounter COLOR_FLAG = new CellFormatting.ChangeCounter();
    /** Set once the visibility of the fill has been given. */
    CellFormatting.ChangeCounter VISIBLE_FLAG = new CellFormatting.ChangeCounter();
    /** Set once the fill has been given as empty or not. */
    CellFormatting.ChangeCounter EMPTY_FLAG = new CellFormatting.ChangeCounter();
    /** Set once the fore colour has been given. */
    CellFormatting.ChangeCounter FORE_FLAG = new CellFormatting.ChangeCounter();
    /** Set once the back colour has been given. */
    CellFormatting.ChangeCounter BACK_FLAG = new CellFormatting.ChangeCounter();
    /** Set once the transparency has been given. */
    CellFormatting.ChangeCounter TRANSPARENCY_FLAG = new CellFormatting.ChangeCounter();
}
