package com.mirafen.n.biffwriter;

/**
 * A data field as the XML writer lists it: the indexes and codes of a {@link ChartObject}.
 */
public class DataField
{
    private final ChartObject data;

    public DataField(ChartObject data)
    {
        this.data = data;
    }

    public String getName()
    {
        return data.getName() != null ? data.getName().toString() : null;
    }

    /** Index of the summarized field. */
    public int getFieldIndex()
    {
        return data.getField().getIndex();
    }

    public int getSubtotal()
    {
        return data.getFunction();
    }

    public int getShowDataAs()
    {
        return data.getDisplayFormat();
    }

    /** Index of the base field, or -1. */
    public int getBaseField()
    {
        return data.getBaseField() != null ? data.getBaseField().getIndex() : -1;
    }

    /** Index of the base item; -1 previous, -2 next. */
    public int getBaseItem()
    {
        return data.getBaseItemIndex();
    }

    public ChartObject.NumberFormat getNumberFormat()
    {
        return data.getNumberFormat();
    }
}
