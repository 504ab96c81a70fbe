package com.mirafen.n.biffwriter;

/**
 * One line of a pivot axis: the items it shows on each level (levels before the first changing
 * one repeat the line above), its type (0 data, 1 default subtotal ... 13 grand total, 14 blank), and the
 * data field it shows when several data fields are laid out on the axis.
 */
public class CellRangeRecord
{
    /** Line types, as the BIFF SXLI record numbers them. */
    public static final short DATA = 0;
    public static final short SUBTOTAL = 1;
    public static final short BLANK = 14;
    public static final short GRAND_TOTAL = 13;

    private final RectangularItem[] items;
    private final short type;
    private final int repeatCount;
    private final int dataIndex;
    private final boolean multiData;
    private final boolean blockTotal;

    public CellRangeRecord(RectangularItem[] items, short type, int repeatCount, int dataIndex,
        boolean multiData, boolean blockTotal)
    {
        this.items = items.clone();
        this.type = type;
        this.repeatCount = repeatCount;
        this.dataIndex = dataIndex;
        this.multiData = multiData;
        this.blockTotal = blockTotal;
    }

    /** How many leading levels repeat the line above. */
    public int getRepeatCount()
    {
        return repeatCount;
    }

    public short getItemType()
    {
        return type;
    }

    /** Number of levels the line has items for. */
    public int getLevelCount()
    {
        return items.length;
    }

    public int getItemCount()
    {
        return items.length;
    }

    public RectangularItem getItem(int index)
    {
        return items[index];
    }

    public int getDataIndex()
    {
        return dataIndex;
    }

    /** 0x200 when the line belongs to one of several data fields. */
    public int getMultiDataFlag()
    {
        return multiData ? 0x200 : 0;
    }

    public boolean isGrandTotal()
    {
        return type == GRAND_TOTAL;
    }

    public boolean isSubtotal()
    {
        return type >= SUBTOTAL && type < GRAND_TOTAL;
    }

    public boolean isBlockTotal()
    {
        return blockTotal;
    }

    public boolean isBlank()
    {
        return type == BLANK;
    }
}
