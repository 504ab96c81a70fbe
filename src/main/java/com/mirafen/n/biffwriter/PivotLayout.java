package com.mirafen.n.biffwriter;

/**
 * Lays a pivot table out from its cache: the lines of the row and column axes (one per item
 * combination present in the source rows, in item order, then the grand total), and the value
 * of a data field where a row line and a column line cross.
 */
final class PivotLayout
{
    private PivotLayout()
    {
    }

    /** Fills the row and column axes (and their field lists) with their lines. */
    static void layout(SheetRecord table)
    {
        layoutAxis(table, table.getRowAxis(), table.getRowFields(), table.isRowGrandTotals());
        layoutAxis(table, table.getColumnAxis(), table.getColFields(), table.isColGrandTotals());
    }

    private static int recordCount(SheetRecord table)
    {
        // a grouping field holds no values of its own, so the longest field gives the source rows
        Worksheet cache = table.getCache();
        int records = 0;
        for (int f = 0; cache != null && f < cache.getCellCount(); f++)
        {
            records = Math.max(records, cache.getCell(f).getLength());
        }
        return records;
    }

    private static PivotField[] fieldsOf(Axis axis)
    {
        PivotField[] fields = new PivotField[axis.getRowCount()];
        for (int i = 0; i < fields.length; i++)
        {
            fields[i] = (PivotField) axis.rowAt(i);
        }
        return fields;
    }

    /** Index of the field's item showing the cache item, or -1. */
    private static int itemIndex(PivotField field, Value cacheItem)
    {
        for (int i = 0; i < field.getItemCount(); i++)
        {
            if (field.getItem(i).getCacheItem() == cacheItem)
            {
                return i;
            }
        }
        return -1;
    }

    private static void layoutAxis(SheetRecord table, Axis axis, FieldList list, boolean grandTotal)
    {
        axis.clearLines();
        list.clearRecords();
        PivotField[] fields = fieldsOf(axis);
        if (fields.length == 0)
        {
            return;
        }
        // the item combinations met, as item index tuples, in item order
        java.util.TreeSet<int[]> tuples = new java.util.TreeSet<int[]>(new java.util.Comparator<int[]>()
        {
            public int compare(int[] a, int[] b)
            {
                for (int i = 0; i < a.length; i++)
                {
                    if (a[i] != b[i])
                    {
                        return a[i] < b[i] ? -1 : 1;
                    }
                }
                return 0;
            }
        });
        int records = recordCount(table);
        for (int r = 0; r < records; r++)
        {
            int[] tuple = new int[fields.length];
            boolean shown = true;
            for (int l = 0; l < fields.length && shown; l++)
            {
                tuple[l] = itemIndex(fields[l], fields[l].getCacheField().itemOf(r));
                shown = tuple[l] >= 0 && !fields[l].getItem(tuple[l]).isHidden();
            }
            if (shown)
            {
                tuples.add(tuple);
            }
        }
        int[] previous = null;
        for (int[] tuple : tuples)
        {
            int repeat = 0;
            while (previous != null && repeat < tuple.length && previous[repeat] == tuple[repeat])
            {
                repeat++;
            }
            RectangularItem[] items = new RectangularItem[fields.length];
            DrawableItem[] values = new DrawableItem[fields.length];
            for (int l = 0; l < fields.length; l++)
            {
                PivotItem item = fields[l].getItem(tuple[l]);
                items[l] = item;
                values[l] = item.getCacheItem();
            }
            addLine(axis, list, new CellRangeRecord(items, CellRangeRecord.DATA, repeat, 0, false, false), values, repeat);
            previous = tuple;
        }
        if (grandTotal)
        {
            addLine(axis, list, new CellRangeRecord(new RectangularItem[0], CellRangeRecord.GRAND_TOTAL, 0, 0, false, false),
                new DrawableItem[0], 0);
        }
    }

    private static void addLine(Axis axis, FieldList list, CellRangeRecord line, DrawableItem[] values, int repeat)
    {
        axis.addLine(line);
        long key = line.getItemType();
        for (int l = 0; l < line.getItemCount(); l++)
        {
            key = key * 31 + line.getItem(l).getIndex() + 1;
        }
        Record record = new Record(key, values, line.getItemType(), 0, false);
        record.setFirstIndex(repeat);
        list.addRecord(record);
    }

    /** True when the source row shows the items of the line on every level. */
    private static boolean matches(Axis axis, CellRangeRecord line, int row)
    {
        if (line == null || line.isGrandTotal())
        {
            return true;
        }
        for (int l = 0; l < line.getItemCount(); l++)
        {
            RectangularItem item = line.getItem(l);
            if (item instanceof PivotItem)
            {
                PivotField field = (PivotField) axis.rowAt(l);
                if (field.getCacheField().itemOf(row) != ((PivotItem) item).getCacheItem())
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The value of data field dataIndex over the source rows shown on both lines (a null line
     * covers every row), by the data field's function: 0 sum, 1 count of values, 2 average,
     * 3 max, 4 min, 5 product, 6 count of numbers, 7 stddev, 8 stddevp, 9 var, 10 varp.
     * Functions over no numbers, and a sum over no source rows, give NaN (an empty cell).
     */
    static double valueAt(final SheetRecord table, final CellRangeRecord rowLine, final CellRangeRecord colLine, int dataIndex)
    {
        return aggregate(table, dataIndex, new RowTest()
        {
            public boolean accepts(int row)
            {
                return matches(table.getRowAxis(), rowLine, row) && matches(table.getColumnAxis(), colLine, row);
            }
        });
    }

    /** Which source rows a value is computed over. */
    interface RowTest
    {
        boolean accepts(int row);
    }

    /** The value of data field dataIndex over the source rows the test accepts; see valueAt. */
    static double aggregate(SheetRecord table, int dataIndex, RowTest test)
    {
        ChartObject data = table.getDataAxis().getDataField(dataIndex);
        Cell source = data.getField().getCacheField();
        int records = recordCount(table);
        int count = 0;
        int numbers = 0;
        double sum = 0, squares = 0, product = 1;
        double max = -Double.MAX_VALUE, min = Double.MAX_VALUE;
        for (int r = 0; r < records; r++)
        {
            if (!test.accepts(r))
            {
                continue;
            }
            Value value = source.getValueAt(r);
            if (value == null || value instanceof StubSink)
            {
                continue;
            }
            count++;
            if (value instanceof DoubleValue)
            {
                double x = value.getNumberValue();
                numbers++;
                sum += x;
                squares += x * x;
                product *= x;
                max = Math.max(max, x);
                min = Math.min(min, x);
            }
        }
        double mean = numbers > 0 ? sum / numbers : Double.NaN;
        double deviation = numbers > 0 ? squares - numbers * mean * mean : Double.NaN;
        switch (data.getFunction())
        {
            case 0: return count > 0 ? sum : Double.NaN;
            case 1: return count;
            case 2: return mean;
            case 3: return numbers > 0 ? max : Double.NaN;
            case 4: return numbers > 0 ? min : Double.NaN;
            case 5: return numbers > 0 ? product : Double.NaN;
            case 6: return numbers;
            case 7: return numbers > 1 ? Math.sqrt(deviation / (numbers - 1)) : Double.NaN;
            case 8: return numbers > 0 ? Math.sqrt(deviation / numbers) : Double.NaN;
            case 9: return numbers > 1 ? deviation / (numbers - 1) : Double.NaN;
            case 10: return numbers > 0 ? deviation / numbers : Double.NaN;
            default: return Double.NaN;
        }
    }
}
