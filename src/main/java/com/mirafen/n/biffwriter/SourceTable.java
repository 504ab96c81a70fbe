package com.mirafen.n.biffwriter;

import com.mirafen.sheet.Workbook;

/**
 * The source a pivot table is edited through: the table it belongs to, identified within the
 * workbook. start opens an edit of the table; the kind of an accessed cell is a ValueKind.
 */
public class SourceTable
{
    /** What part of a pivot table a cell is: by the role of its area (0 none ... 8 data). */
    public static final class ValueKind
    {
        private static final ValueKind[] KINDS = new ValueKind[16];

        private final short value;

        private ValueKind(short value)
        {
            this.value = value;
        }

        public static ValueKind of(short value)
        {
            if (value < 0 || value >= KINDS.length)
            {
                return new ValueKind(value);
            }
            synchronized (KINDS)
            {
                if (KINDS[value] == null)
                {
                    KINDS[value] = new ValueKind(value);
                }
                return KINDS[value];
            }
        }

        public short getValue()
        {
            return value;
        }
    }

    private static int nextId = 1;

    private final SheetRecord record;
    private final int id;
    private boolean editing;

    SourceTable(SheetRecord record)
    {
        this.record = record;
        synchronized (SourceTable.class)
        {
            this.id = nextId++;
        }
    }

    public SheetRecord getRecord()
    {
        return record;
    }

    public int getId()
    {
        return id;
    }

    /** The cells the table lies on. */
    public com.mirafen.sheet.CellRange getRange()
    {
        return record.getLocation();
    }

    public Workbook getBook()
    {
        return record.getBook();
    }

    /** Opens an edit of the table: it is laid out again when the edit is committed. */
    public void start()
    {
        editing = true;
        record.invalidate();
    }

    public boolean isEditing()
    {
        return editing;
    }
}
