/*
 * Builds the whole pivot cache stream in memory with toBytes and then copies it into the storage
 * folder. write must come before close, because write opens the output stream and close flushes
 * and releases it. toBytes walks the cache worksheet twice: first per field for its descriptor and
 * shared items, then per source row for the item indexes. writeItem is the shared helper that
 * turns one shared item into its typed record.
 */
package com.mirafen.n.biffwriter;

import java.util.Calendar;

import com.mirafen.core.CellValue;
import com.mirafen.h.ReadWriteStream;
import com.mirafen.h.StorageFolder;
import com.mirafen.sheet.MergeContext;
import com.mirafen.sheet.RecordWriter;

/**
 * Writes a pivot cache as its own BIFF stream in the pivot cache storage: SXDB (the counts),
 * then per field SXFDB with its shared items (SXSTRING, SXNUM, SXBOOL, SXERR, SXNIL, SXDTR),
 * then one SXINDEXLIST per source row holding each field's item index, and EOF. The stream is
 * named after the cache's one-based id in four hex digits.
 */
public class SourceWriter
{
    /**
     * Record type codes passed to beginRecord for each record below.
     */
    static final int SXDB = 0x00C6, SXFDB = 0x00C7, SXINDEXLIST = 0x00C8, SXNUM = 0x00C9,
        SXBOOL = 0x00CA, SXERR = 0x00CB, SXSTRING = 0x00CD, SXNIL = 0x00CC, SXDTR = 0x00CE, EOF = 0x000A;

    private final StorageFolder folder;
    private final MergeContext context;
    private final Worksheet cache;
    /**
     * Null until write opens it; close sets it back to null.
     */
    private ReadWriteStream stream;

    public SourceWriter(StorageFolder folder, MergeContext context, Worksheet cache)
    {
        this.folder = folder;
        this.context = context;
        this.cache = cache;
    }

    /** The BIFF source type (SXVS) of a cache source kind: 0 sheet, 1 external, 2 consolidation, 3 scenario. */
    public static int toSourceType(short kind)
    {
        // Unknown kinds map to 0. For example, kind 3 gives 0x0010.
        switch (kind)
        {
            case 0: return 0x0001;
            case 1: return 0x0002;
            case 2: return 0x0004;
            case 3: return 0x0010;
            default: return 0;
        }
    }

    /** The cache stream as bytes. */
    static byte[] toBytes(Worksheet cache, com.mirafen.sheet.Workbook book)
    {
        RecordWriter out = new RecordWriter(book);
        // The row count is the longest field's length: fields of lengths 3 and 5 give 5 index
        // lists.
        int fields = cache.getCellCount();
        int records = 0;
        for (int f = 0; f < fields; f++)
        {
            records = Math.max(records, cache.getCell(f).getLength());
        }
        out.beginRecord(SXDB);
        out.writeInt(records);
        // Zero-based cache index plus one, the same number write uses for the stream name.
        out.writeWord(cache.getIndex() + 1);
        out.writeWord(0x0001);
        out.writeWord(0);
        out.writeWord(fields);
        out.writeWord(fields);
        out.writeWord(0);
        out.writeWord(1);
        out.writeString("");
        out.endRecord();
        for (int f = 0; f < fields; f++)
        {
            Cell field = cache.getCell(f);
            // Called before the flags and item counts below are read from the field.
            field.prepare();
            out.beginRecord(SXFDB);
            // Bit 0x0001 is always set and each type test adds its own bit. For example, a field
            // holding strings and mixed types gives 0x0481.
            int flags = 0x0001;
            if (field.containsString()) flags |= 0x0080;
            if (field.isNumberField()) flags |= 0x0100;
            if (field.containsInteger()) flags |= 0x0200;
            if (field.containsMixedTypes()) flags |= 0x0400;
            if (field.isDateField()) flags |= 0x0800;
            out.writeWord(flags);
            out.writeWord(field.hasParent() ? field.getParentIndex() : 0);
            out.writeWord(field.isGroupField() ? field.getBaseIndex() : 0);
            out.writeWord(field.getSharedItemCount());
            out.writeWord(field.getGroupItemCount());
            // Group fields write 0 here; other fields write their shared item count.
            out.writeWord(field.isGroupField() ? 0 : field.getSharedItemCount());
            out.writeWord(field.getSharedItemCount());
            out.writeText(field.getName());
            out.endRecord();
            for (int i = 0; i < field.getSharedItemCount(); i++)
            {
                writeItem(out, field.getSharedItem(i));
            }
        }
        for (int r = 0; r < records; r++)
        {
            out.beginRecord(SXINDEXLIST);
            for (int f = 0; f < fields; f++)
            {
                Cell field = cache.getCell(f);
                // Items are matched by identity (==), not equals, and the first match wins. A row
                // value that is not one of the field's shared item objects is written as 0xFFFF.
                int index = -1;
                Value value = field.getValueAt(r);
                for (int i = 0; i < field.getSharedItemCount() && index < 0; i++)
                {
                    if (field.getSharedItem(i) == value)
                    {
                        index = i;
                    }
                }
                out.writeWord(index < 0 ? 0xFFFF : index);
            }
            out.endRecord();
        }
        out.beginRecord(EOF);
        out.endRecord();
        return out.toByteArray();
    }

    /**
     * Picks the record by the item's runtime type, taking the first instanceof test that matches.
     * Anything else, including null, becomes an empty SXNIL record.
     */
    static void writeItem(RecordWriter out, Value item)
    {
        if (item instanceof DoubleValue)
        {
            out.beginRecord(SXNUM);
            out.writeDouble(item.getNumberValue());
        }
        else if (item instanceof TextValue)
        {
            out.beginRecord(SXSTRING);
            out.writeString(item.getTextValue());
        }
        else if (item instanceof BoolValue)
        {
            out.beginRecord(SXBOOL);
            out.writeWord(((BoolValue) item).getBoolean() ? 1 : 0);
        }
        else if (item instanceof IntValue)
        {
            out.beginRecord(SXERR);
            // IntValue items are written as error records, their code translated through
            // CellValue.codeOf.
            out.writeWord(CellValue.codeOf((short) ((IntValue) item).getErrorCode()));
        }
        else if (item instanceof DateTimeValue)
        {
            Calendar date = item.getDateValue();
            out.beginRecord(SXDTR);
            out.writeWord(date.get(Calendar.YEAR));
            // Calendar months are zero-based, so March (2) is written as 3. The day and time parts
            // follow as single bytes.
            out.writeWord(date.get(Calendar.MONTH) + 1);
            out.writeByte((byte) date.get(Calendar.DAY_OF_MONTH));
            out.writeByte((byte) date.get(Calendar.HOUR_OF_DAY));
            out.writeByte((byte) date.get(Calendar.MINUTE));
            out.writeByte((byte) date.get(Calendar.SECOND));
        }
        else
        {
            out.beginRecord(SXNIL);
        }
        out.endRecord();
    }

    /** Writes the cache stream into the folder. */
    public void write() throws Exception
    {
        byte[] bytes = toBytes(cache, context.getWorkbook());
        // The name is the one-based index in four uppercase hex digits, so index 9 gives "000A".
        stream = folder.openOutput(String.format("%04X", cache.getIndex() + 1), 18);
        stream.write(bytes, 0, bytes.length);
    }

    /** Flushes and releases the stream, if one was opened. */
    public void close() throws Exception
    {
        // Calling close again, or before write, does nothing.
        if (stream != null)
        {
            stream.flush();
            stream.release();
            stream = null;
        }
    }
}
