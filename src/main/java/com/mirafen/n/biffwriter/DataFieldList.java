package com.mirafen.n.biffwriter;

/**
 * The data fields of a pivot table, as rows of {@link DataField}.
 */
public class DataFieldList
{
    private final CellGroups area;

    DataFieldList(CellGroups area)
    {
        this.area = area;
    }

    public int getRowCount()
    {
        return area.getCount();
    }

    public Object rowAt(int index)
    {
        return new DataField(area.getDataField(index));
    }
}
