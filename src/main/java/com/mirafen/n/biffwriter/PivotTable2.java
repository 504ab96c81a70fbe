package com.mirafen.n.biffwriter;

import com.mirafen.core.CellValue;

/**
 * The reading context of a pivot table file part: it turns the error texts of cache items into
 * error codes.
 */
public class PivotTable2
{
    private static final String[] ERROR_TEXTS = { "#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A" };
    private static final short[] ERROR_CODES = { 0x00, 0x07, 0x0F, 0x17, 0x1D, 0x24, 0x2A };

    private final SheetRecord table;

    public PivotTable2(SheetRecord table)
    {
        this.table = table;
    }

    public SheetRecord getTable()
    {
        return table;
    }

    /** The sheet's error code of an error text (case-insensitive); an unknown text is #VALUE!. */
    public short getErrorCode(String text)
    {
        for (int i = 0; i < ERROR_TEXTS.length; i++)
        {
            if (ERROR_TEXTS[i].equalsIgnoreCase(text))
            {
                return CellValue.typeForCode(ERROR_CODES[i]);
            }
        }
        return CellValue.typeForCode(0x0F);
    }
}
