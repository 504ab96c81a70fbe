package com.mirafen.border;

/**
 * The editable text part of a chart element, as an edit target hands it out next to its fill
 * (Cell).
 */
public interface CellContent
{
}
