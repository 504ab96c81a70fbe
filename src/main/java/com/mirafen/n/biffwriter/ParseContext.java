package com.mirafen.n.biffwriter;

import com.mirafen.sheet.CellRange;

/**
 * Collects, while a pivot cache formula is parsed, the cells it refers to; the result is the
 * bounding range of those references (null when there were none). Undefined names are allowed
 * only when asked for.
 */
public class ParseContext implements com.mirafen.sheet.ParseContext
{
    private final Worksheet worksheet;
    private final boolean allowUndefined;
    private CellRange result;

    public ParseContext(Worksheet worksheet, boolean allowUndefined)
    {
        this.worksheet = worksheet;
        this.allowUndefined = allowUndefined;
    }

    public Worksheet getWorksheet()
    {
        return worksheet;
    }

    @Override
    public void onReference(com.mirafen.sheet.Cell sheet, int row1, int col1, int row2, int col2)
    {
        if (result == null)
        {
            result = new CellRange(row1, col1, row2, col2);
        }
        else
        {
            result.unionBox(row1, col1, row2, col2);
        }
    }

    @Override
    public boolean allowsUndefinedNames()
    {
        return allowUndefined;
    }

    public CellRange getResult()
    {
        return result;
    }
}
