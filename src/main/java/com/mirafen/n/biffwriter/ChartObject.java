package com.mirafen.n.biffwriter;

/**
 * A data field of a pivot table: the field summarized, the function (0 sum, 1 count, 2 average,
 * 3 max, 4 min, 5 product, 6 count numbers, 7 stddev, 8 stddevp, 9 var, 10 varp), how the value
 * is shown (0 normal, 1 difference from, 2 percent of, 3 percent difference from ...), the base
 * field and item for those, the number format and the caption.
 */
public class ChartObject
{
    /** A number format by its id in the workbook's format list. */
    public static class NumberFormat
    {
        private final int id;

        public NumberFormat(int id)
        {
            this.id = id;
        }

        public int getId()
        {
            return id;
        }

        public int getIndex()
        {
            return id;
        }
    }

    private final PivotField field;
    private short function;
    private int displayFormat;
    private PivotField baseField;
    private int baseItemIndex;
    private NumberFormat numberFormat = new NumberFormat(0);
    private com.mirafen.core.TextBuffer name;

    public ChartObject(PivotField field, short function)
    {
        this.field = field;
        this.function = function;
    }

    public PivotField getField()
    {
        return field;
    }

    /** The summarized field, as the item of the data area. */
    public AbstractPivotItem getItem()
    {
        return field;
    }

    public short getFunction()
    {
        return function;
    }

    public void setFunction(short function)
    {
        this.function = function;
    }

    public int getDisplayFormat()
    {
        return displayFormat;
    }

    public void setDisplayFormat(int displayFormat)
    {
        this.displayFormat = displayFormat;
    }

    public PivotField getBaseField()
    {
        return baseField;
    }

    /** Index of the base item; -1 the previous item, -2 the next one. */
    public int getBaseItemIndex()
    {
        return baseItemIndex;
    }

    public void setBase(PivotField baseField, int baseItemIndex)
    {
        this.baseField = baseField;
        this.baseItemIndex = baseItemIndex;
    }

    /** The base item, or null for the previous/next item or without base field. */
    public PivotItem getBaseItem()
    {
        return baseField != null && baseItemIndex >= 0 ? baseField.getItem(baseItemIndex) : null;
    }

    public NumberFormat getNumberFormat()
    {
        return numberFormat;
    }

    public void setNumberFormat(NumberFormat numberFormat)
    {
        this.numberFormat = numberFormat;
    }

    public com.mirafen.core.TextBuffer getName()
    {
        return name;
    }

    public void setName(com.mirafen.core.TextBuffer name)
    {
        this.name = name;
    }
}
