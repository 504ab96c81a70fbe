package com.mirafen.n.biffwriter;

/**
 * The data area of a pivot table: its data fields, in order.
 */
public class CellGroups extends AreaManager
{
    private final java.util.List<ChartObject> dataFields = new java.util.ArrayList<ChartObject>();

    CellGroups(SheetRecord sheet, int labelResource)
    {
        super(sheet, labelResource, (short) 8);
    }

    /** What names the data area: the area itself, by its label. */
    public CellGroups getCaptionSource()
    {
        return this;
    }

    public com.mirafen.core.TextBuffer getName()
    {
        return getLabelRange();
    }

    public int getCount()
    {
        return dataFields.size();
    }

    public ChartObject getDataField(int index)
    {
        return dataFields.get(index);
    }

    /** The data field at index, as a member of the data area. */
    public ChartObject getField(int index)
    {
        return getDataField(index);
    }

    public void addDataField(ChartObject dataField)
    {
        dataFields.add(dataField);
    }

    public void removeDataField(ChartObject dataField)
    {
        dataFields.remove(dataField);
    }

    /** True when data field index summarizes the field with the given index. */
    public boolean contains(int index, int fieldIndex)
    {
        return index >= 0 && index < dataFields.size()
            && dataFields.get(index).getField().getIndex() == fieldIndex;
    }
}
