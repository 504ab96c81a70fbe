package com.mirafen.n.biffwriter;

/**
 * The fields of one axis (rows or columns) with the lines laid out for them, as the XML writer
 * lists them: fields as rows, lines as records.
 */
public class FieldList
{
    private final AreaManager axis;
    private final java.util.List<Record> records = new java.util.ArrayList<Record>();

    FieldList(AreaManager axis)
    {
        this.axis = axis;
    }

    public int getRowCount()
    {
        return axis.getRowCount();
    }

    public AbstractPivotItem rowAt(int index)
    {
        return axis.rowAt(index);
    }

    public int getRecordCount()
    {
        return records.size();
    }

    public Record getRecord(int index)
    {
        return records.get(index);
    }

    public void addRecord(Record record)
    {
        records.add(record);
    }

    public void clearRecords()
    {
        records.clear();
    }
}
