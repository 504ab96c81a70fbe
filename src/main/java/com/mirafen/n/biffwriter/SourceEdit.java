package com.mirafen.n.biffwriter;

/**
 * An edit of a pivot table made through its source: started, the table's layout is marked out
 * of date; committed, it is laid out again. Edits are keyed by the table's key so that one
 * table has one open edit.
 */
public class SourceEdit
{
    private static final java.util.Map<Integer, SourceEdit> OPEN = new java.util.HashMap<Integer, SourceEdit>();

    private final SheetRecord record;
    private final int key;
    private boolean started;

    private SourceEdit(SheetRecord record, int key)
    {
        this.record = record;
        this.key = key;
    }

    /** The open edit of the table, or a new one. */
    public static SourceEdit forRecord(SheetRecord record, int key)
    {
        synchronized (OPEN)
        {
            SourceEdit edit = OPEN.get(key);
            if (edit == null || edit.record != record)
            {
                edit = new SourceEdit(record, key);
                OPEN.put(key, edit);
            }
            return edit;
        }
    }

    public void start()
    {
        started = true;
        record.invalidate();
    }

    public boolean isStarted()
    {
        return started;
    }

    /** Lays the table out again and closes the edit. */
    public void commit()
    {
        synchronized (OPEN)
        {
            OPEN.remove(key);
        }
        started = false;
        record.prepare();
    }
}
