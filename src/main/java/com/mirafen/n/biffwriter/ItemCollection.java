package com.mirafen.n.biffwriter;

/**
 * The page area of a pivot table: the page fields, each filtering the table to one item.
 */
public class ItemCollection extends AreaManager
{
    ItemCollection(SheetRecord sheet, int labelResource)
    {
        super(sheet, labelResource, (short) 4);
    }
}
