package com.mirafen.n.biffwriter;

import java.util.Calendar;

import com.mirafen.core.CellSink;
import com.mirafen.core.CopyUtil;
import com.mirafen.core.DoubleArray;
import com.mirafen.core.EvalContext;
import com.mirafen.core.ObjectStore;
import com.mirafen.core.SharedObject;
import com.mirafen.core.TextBuffer;

/**
 * A field of a pivot cache: its name (or formula), the values read for it (one per source row),
 * the shared items (its distinct values) the values point at, and, for a grouped field, how it
 * groups: by numeric or date ranges (start, end, interval, groupBy) or discretely (each base
 * item mapped to a group item). Flags describe the kinds of value met.
 */
public class Cell extends SharedObject implements Checkable
{
    /**
     * The fields of a cache, in the order they were added: the order of the source's columns,
     * which the files' field indexes follow.
     */
    public static class CellList extends ObjectStore
    {
        public CellList()
        {
            super(Cell.class);
        }

        @Override
        public Cell get(int index)
        {
            return (Cell) super.get(index);
        }

        public Object elementAt(int index)
        {
            return super.get(index);
        }

        public boolean remove(Cell cell)
        {
            int index = indexOf(cell);
            if (index < 0)
            {
                return false;
            }
            removeAt(index);
            return true;
        }

        /** Keeps the fields in the order they were added (a field's index is its column's). */
        public void rebuild()
        {
        }

        private static String nameOf(Cell cell)
        {
            return cell.getName() != null ? cell.getName().toString() : "";
        }

        /** Index of the field named text (ignoring case), or notFound. */
        public int indexOf(TextBuffer text, int notFound)
        {
            String name = text != null ? text.toString() : "";
            for (int i = 0; i < size(); i++)
            {
                if (nameOf(get(i)).equalsIgnoreCase(name))
                {
                    return i;
                }
            }
            return notFound;
        }

        @Override
        public boolean equals(Object other)
        {
            if (!(other instanceof CellList) || ((CellList) other).size() != size())
            {
                return false;
            }
            for (int i = 0; i < size(); i++)
            {
                if (!nameOf(get(i)).equals(nameOf(((CellList) other).get(i))))
                {
                    return false;
                }
            }
            return true;
        }

        @Override
        public int hashCode()
        {
            return size();
        }
    }

    /** The numbers of a series cache. */
    public static class DoubleList extends DoubleArray
    {
    }

    /** A number format by its slot in the workbook's format list. */
    public static class NumberFormat
    {
        private final int slot;

        NumberFormat(int slot)
        {
            this.slot = slot;
        }

        public int getSlot()
        {
            return slot;
        }
    }

    private static final int LINKED = 0x1, VISIBLE = 0x2, DIRTY = 0x4, CACHED = 0x8, TRACKED = 0x10,
        MODIFIED = 0x20, STALE = 0x40, DEFAULT_FORMAT = 0x80, INTEGERS = 0x100, TEXTUAL = 0x200,
        BLANKS = 0x400, LOGICAL = 0x800, NUMERIC = 0x1000, DATES = 0x2000, MIXED = 0x4000, ACTIVE = 0x8000;

    private final Worksheet worksheet;
    private int flags = VISIBLE;
    private TextBuffer name;
    private String formula;
    private final java.util.List<Value> sharedItems = new java.util.ArrayList<Value>();
    /** For each source row, the value (a shared item or a value of its own). */
    private final java.util.List<Value> values = new java.util.ArrayList<Value>();
    private final java.util.List<Value> groupItems = new java.util.ArrayList<Value>();
    private int[] discrete = new int[0];
    private int parentIndex = -1;
    private int baseIndex = -1;
    private int groupBy;
    private boolean rangeGrouping;
    private boolean autoStart = true;
    private boolean autoEnd = true;
    private double startNum;
    private double endNum;
    private double groupInterval = 1.0;
    private Calendar startDate;
    private Calendar endDate;
    private int numberFormat;
    private int count;
    private int row;
    private Object owner;
    private PackedCellRange child;

    public Cell(Worksheet worksheet)
    {
        this.worksheet = worksheet;
    }

    protected Cell(Cell source, EvalContext context)
    {
        this.worksheet = source.worksheet;
        copyFrom(source, context);
    }

    public Object duplicate(EvalContext context)
    {
        return new Cell(this, context);
    }

    public Object getCopy(EvalContext context)
    {
        return duplicate(context);
    }

    /** The workbook of the cache the field belongs to. */
    public com.mirafen.sheet.Workbook getBook()
    {
        return worksheet != null ? worksheet.getWorkbook() : null;
    }

    /** A copy of the field, values and grouping included. */
    public com.mirafen.core.Copyable copy(EvalContext context)
    {
        return new Cell(this, context);
    }

    public void copyFrom(CellSink source, EvalContext context)
    {
        Cell other = (Cell) source;
        flags = other.flags;
        name = other.name != null ? new TextBuffer(other.name) : null;
        formula = other.formula;
        sharedItems.clear();
        sharedItems.addAll(other.sharedItems);
        values.clear();
        values.addAll(other.values);
        groupItems.clear();
        groupItems.addAll(other.groupItems);
        discrete = other.discrete.clone();
        parentIndex = other.parentIndex;
        baseIndex = other.baseIndex;
        groupBy = other.groupBy;
        rangeGrouping = other.rangeGrouping;
        autoStart = other.autoStart;
        autoEnd = other.autoEnd;
        startNum = other.startNum;
        endNum = other.endNum;
        groupInterval = other.groupInterval;
        startDate = other.startDate;
        endDate = other.endDate;
        numberFormat = other.numberFormat;
        count = other.count;
        row = other.row;
    }

    private boolean is(int bit)
    {
        return (flags & bit) != 0;
    }

    private void set(int bit, boolean on)
    {
        flags = on ? flags | bit : flags & ~bit;
    }

    public Worksheet getWorksheet() { return worksheet; }
    public void setOwner(Object owner) { this.owner = owner; }
    public Object getOwner() { return owner; }
    public void setLinked(boolean on) { set(LINKED, on); }
    public boolean isLinked() { return is(LINKED); }
    public void setVisible(boolean on) { set(VISIBLE, on); }
    public boolean isVisible() { return is(VISIBLE); }
    public void setDirty(boolean on) { set(DIRTY, on); }
    public void setCached(boolean on) { set(CACHED, on); }
    public void setTracked(boolean on) { set(TRACKED, on); }
    public void setModified(boolean on) { set(MODIFIED, on); }
    public void setStale(boolean on) { set(STALE, on); }
    public void setDefaultFormat(boolean on) { set(DEFAULT_FORMAT, on); }
    public void setIntegerValues(boolean on) { set(INTEGERS, on); }
    public void setTextual(boolean on) { set(TEXTUAL, on); }
    public void setHasBlanks(boolean on) { set(BLANKS, on); }
    public void setLogical(boolean on) { set(LOGICAL, on); }
    public void setNumeric(boolean on) { set(NUMERIC, on); }

    /** A cell is ready once its values are read and not stale. */
    public boolean isReady() { return !is(STALE) && !is(DIRTY); }

    public boolean isSatisfied()
    {
        return isReady();
    }

    public TextBuffer getName() { return name; }
    public void setText(TextBuffer text) { name = text != null ? new TextBuffer(text) : null; }
    public boolean hasFormula() { return formula != null; }
    public String getFormula() { return formula; }
    public void setFormulaText(String formula) { this.formula = formula; }
    public NumberFormat getNumberFormat() { return new NumberFormat(numberFormat); }
    public void setNumberFormat(int slot) { numberFormat = slot; }
    public int getRow() { return row; }
    public void setRow(int row) { this.row = row; }

    public PackedCellRange getChild() { return child; }
    public void setChild(PackedCellRange child) { this.child = child; }

    /** Forgets the values and grouping ranges; the shared items stay. */
    public void clearRanges()
    {
        values.clear();
        child = null;
    }

    /** Reads the shared items again from the values. */
    public void refresh()
    {
        if (!isGroupField())
        {
            sharedItems.clear();
        }
        set(STALE, true);
        prepare();
    }

    /** Ends an update of the field: it is clean again. */
    public void finish()
    {
        set(DIRTY, false);
        set(MODIFIED, false);
        set(STALE, false);
    }

    /** Lets go of the values, items and owner when the field is dropped from its cache. */
    public void release()
    {
        values.clear();
        sharedItems.clear();
        groupItems.clear();
        owner = null;
        child = null;
    }

    public void reset()
    {
        values.clear();
        sharedItems.clear();
        set(STALE, true);
    }

    // --- values -----------------------------------------------------------------------------

    public void addValue(Value value)
    {
        values.add(value);
        if (value != null && !sharedItems.contains(value) && !(value instanceof StubSink))
        {
            noteKind(value);
        }
    }

    private void noteKind(Value value)
    {
        if (value instanceof DoubleValue) set(NUMERIC, true);
        else if (value instanceof DateTimeValue) set(DATES, true);
        else if (value instanceof TextValue) set(TEXTUAL, true);
        else if (value instanceof BoolValue) set(LOGICAL, true);
        int kinds = 0;
        for (int bit : new int[] { NUMERIC, DATES, TEXTUAL, LOGICAL })
        {
            if (is(bit)) kinds++;
        }
        set(MIXED, kinds > 1);
    }

    public Value getValue(int index) { return values.get(index); }
    public Value getValueAt(int index) { return index < values.size() ? values.get(index) : null; }
    public int getLength() { return values.size(); }

    /** The shared item at index, as the value of a source row. */
    public Value sharedValue(int index) { return sharedItems.get(index); }

    public Value numberValue(double number) { return new DoubleValue(number); }
    public Value textValue(String text) { return new TextValue(new TextBuffer(text)); }
    public Value booleanValue(boolean value) { return new BoolValue(value); }
    public Value missingValue() { set(BLANKS, true); return new StubSink(); }
    public Value errorValue(short code) { return new IntValue(code, true); }

    public Value dateValue(Calendar date)
    {
        return new DateTimeValue(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1,
            date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE),
            date.get(Calendar.SECOND));
    }

    public boolean hasSharedItems() { return !sharedItems.isEmpty(); }
    public int getSharedItemCount() { return sharedItems.size(); }
    public Value getSharedItem(int index) { return sharedItems.get(index); }

    public void addSharedItem(Value value)
    {
        value.setSlot(sharedItems.size());
        sharedItems.add(value);
        noteKind(value);
    }

    /**
     * Makes the shared items the distinct values of the field, in the order first met, and
     * points each value at its shared item.
     */
    public void prepare()
    {
        if (!sharedItems.isEmpty() || isGroupField())
        {
            return;
        }
        for (int i = 0; i < values.size(); i++)
        {
            Value v = values.get(i);
            if (v == null)
            {
                continue;
            }
            Value shared = null;
            for (Value s : sharedItems)
            {
                if (s.getClass() == v.getClass() && s.compare(v) == 0)
                {
                    shared = s;
                    break;
                }
            }
            if (shared == null)
            {
                v.setSlot(sharedItems.size());
                sharedItems.add(v);
                shared = v;
            }
            values.set(i, shared);
        }
        set(STALE, false);
        set(DIRTY, false);
    }

    // --- series cache use --------------------------------------------------------------------

    public void setCount(int count) { this.count = count; values.clear(); }
    public int getCount() { return count; }
    public void addBlank(boolean blank) { values.add(new StubSink()); set(BLANKS, true); }
    public void addNumber(double number, boolean numeric) { values.add(new DoubleValue(number)); set(NUMERIC, true); }

    /** Drops the values past the series limit (32500). */
    public void truncate()
    {
        while (values.size() > 32500)
        {
            values.remove(values.size() - 1);
        }
    }

    /** The source range of the series values, as text. */
    public TextBuffer getArea()
    {
        return name;
    }

    public int compare(CellSink other, EvalContext context)
    {
        Cell cell = (Cell) other;
        if (flags != cell.flags || values.size() != cell.values.size())
        {
            return 1;
        }
        String a = name != null ? name.toString() : "";
        String b = cell.name != null ? cell.name.toString() : "";
        return a.equals(b) ? 0 : 1;
    }

    // --- kinds of values met ------------------------------------------------------------------

    public boolean isNumberField() { return is(NUMERIC) && !is(TEXTUAL) && !is(DATES); }
    public boolean isDateField() { return is(DATES) && !is(TEXTUAL) && !is(NUMERIC); }
    public boolean containsSemiMixed() { return is(TEXTUAL) && (is(NUMERIC) || is(DATES) || is(LOGICAL)); }
    public boolean containsNonDate() { return is(NUMERIC) || is(TEXTUAL) || is(LOGICAL); }
    public boolean containsString() { return is(TEXTUAL); }
    public boolean containsBlank() { return is(BLANKS); }
    public boolean containsMixedTypes() { return is(MIXED); }
    public boolean containsInteger() { return is(INTEGERS); }

    private double bound(boolean max)
    {
        double result = max ? -Double.MAX_VALUE : Double.MAX_VALUE;
        for (Value v : sharedItems)
        {
            if (v instanceof DoubleValue)
            {
                result = max ? Math.max(result, v.getNumberValue()) : Math.min(result, v.getNumberValue());
            }
        }
        return result;
    }

    private Calendar dateBound(boolean max)
    {
        Calendar result = null;
        for (Value v : sharedItems)
        {
            if (v instanceof DateTimeValue)
            {
                Calendar d = v.getDateValue();
                if (result == null || (max ? d.after(result) : d.before(result)))
                {
                    result = d;
                }
            }
        }
        return result;
    }

    public double getMinValue() { return bound(false); }
    public double getMaxValue() { return bound(true); }
    public Calendar getMinDate() { return dateBound(false); }
    public Calendar getMaxDate() { return dateBound(true); }

    // --- grouping -----------------------------------------------------------------------------

    public boolean isGroupField() { return baseIndex >= 0; }
    public boolean hasParent() { return parentIndex >= 0; }
    public int getParentIndex() { return parentIndex; }
    public int getBaseIndex() { return baseIndex; }

    /** The base field of a range-grouped field, by index. */
    public int getBaseName() { return baseIndex; }

    /** True when grouped by numeric or date ranges (rangePr). */
    public boolean isNumericGroup() { return rangeGrouping; }

    /** True when each base item is mapped to a group item (discretePr). */
    public boolean isDiscreteGroup() { return discrete.length > 0; }

    public boolean isDateGrouping() { return rangeGrouping && groupBy != 0; }

    /** 0 numeric ranges, 1 seconds, 2 minutes, 3 hours, 4 days, 5 months, 6 quarters, 7 years. */
    public int getGroupBy() { return groupBy; }
    public double getGroupInterval() { return groupInterval; }
    public boolean isAutoStart() { return autoStart; }
    public boolean isAutoEnd() { return autoEnd; }
    public double getStartNum() { return startNum; }
    public double getEndNum() { return endNum; }
    public Calendar getStartDate() { return startDate; }
    public Calendar getEndDate() { return endDate; }
    public int getGroupItemCount() { return groupItems.size(); }
    public Value getGroupItem(int index) { return groupItems.get(index); }
    public int getDiscreteCount() { return discrete.length; }
    public int getDiscreteValue(int index) { return discrete[index]; }

    /**
     * Groups the base field by date ranges: groupBy as above, with the first and last date and,
     * for days, the number of days per group.
     */
    public void groupByDate(int baseIndex, int groupBy, Calendar start, Calendar end, double interval)
    {
        this.baseIndex = baseIndex;
        this.rangeGrouping = true;
        this.groupBy = groupBy;
        this.startDate = start;
        this.endDate = end;
        this.groupInterval = interval;
        groupItems.clear();
        int count = groupBy == 5 ? 12 : groupBy == 6 ? 4
            : groupBy == 7 && start != null && end != null ? end.get(Calendar.YEAR) - start.get(Calendar.YEAR) + 1 : 0;
        for (int i = 0; i < count; i++)
        {
            groupItems.add(new DoubleValue(groupBy == 7 ? start.get(Calendar.YEAR) + i : i + 1));
        }
    }

    /** Groups the base field by numeric ranges of the given width. */
    public void groupByNumber(int baseIndex, double start, double end, double interval)
    {
        this.baseIndex = baseIndex;
        this.rangeGrouping = true;
        this.groupBy = 0;
        this.startNum = start;
        this.endNum = end;
        this.groupInterval = interval;
    }

    /** Groups discretely: base item i goes to group item map[i]. */
    public void groupDiscrete(int baseIndex, int[] map)
    {
        this.baseIndex = baseIndex;
        this.discrete = map.clone();
    }

    public void setParentIndex(int parentIndex) { this.parentIndex = parentIndex; }

    /** The items a pivot field over this cache field shows: group items when grouped. */
    public int getFieldItemCount()
    {
        return isGroupField() ? groupItems.size() : sharedItems.size();
    }

    public Value getFieldItem(int index)
    {
        return isGroupField() ? groupItems.get(index) : sharedItems.get(index);
    }

    /**
     * The item the source row falls in: for a discretely grouped field the group item its base
     * item maps to, for numeric ranges the range of the base field's number, for date ranges the
     * group item of the base field's date (by month, quarter or year), else the row's value.
     */
    public Value itemOf(int row)
    {
        if (!isGroupField() || worksheet == null)
        {
            return getValueAt(row);
        }
        Value base = worksheet.getCell(baseIndex).getValueAt(row);
        if (isDiscreteGroup())
        {
            if (base == null)
            {
                return null;
            }
            Cell baseField = worksheet.getCell(baseIndex);
            for (int i = 0; i < baseField.getSharedItemCount() && i < discrete.length; i++)
            {
                Value s = baseField.getSharedItem(i);
                if (s.getClass() == base.getClass() && s.compare(base) == 0)
                {
                    int g = discrete[i];
                    return g >= 0 && g < groupItems.size() ? groupItems.get(g) : null;
                }
            }
            return null;
        }
        if (rangeGrouping && groupBy == 0)
        {
            if (!(base instanceof DoubleValue) || groupItems.isEmpty())
            {
                return null;
            }
            double x = base.getNumberValue();
            int g = x < startNum ? 0 : x > endNum ? groupItems.size() - 1
                : 1 + (int) Math.floor((x - startNum) / groupInterval);
            return g >= 0 && g < groupItems.size() ? groupItems.get(g) : null;
        }
        if (!(base instanceof DateTimeValue) || groupItems.isEmpty())
        {
            return null;
        }
        Calendar date = base.getDateValue();
        int index;
        switch (groupBy)
        {
            case 5:
                index = date.get(Calendar.MONTH);
                break;
            case 6:
                index = date.get(Calendar.MONTH) / 3;
                break;
            case 7:
                index = startDate != null ? date.get(Calendar.YEAR) - startDate.get(Calendar.YEAR) : 0;
                break;
            default:
                index = 0;
        }
        return index >= 0 && index < groupItems.size() ? groupItems.get(index) : null;
    }

    public void addGroupItem(Value value) { groupItems.add(value); }

    /**
     * The group item labelled label, made when missing; with isNew an existing item is replaced
     * by a new one (its label changed meaning). The new item is appended.
     */
    public SeriesItem resolveCell(TextBuffer label, boolean isNew)
    {
        String text = label != null ? label.toString() : "";
        for (int i = 0; i < groupItems.size(); i++)
        {
            Value item = groupItems.get(i);
            if (item instanceof TextValue && item.getTextValue().equals(text))
            {
                if (!isNew)
                {
                    return item;
                }
                groupItems.remove(i);
                break;
            }
        }
        TextValue item = new TextValue(new TextBuffer(text));
        groupItems.add(item);
        return item;
    }

    /** Number of group items, or of values for an ungrouped field. */
    public int getCellCount()
    {
        return isGroupField() || !groupItems.isEmpty() ? groupItems.size() : values.size();
    }

    /** The group item at slot, or the value of that row for an ungrouped field. */
    public Value getCell(int slot)
    {
        return isGroupField() || !groupItems.isEmpty() ? groupItems.get(slot) : getValueAt(slot);
    }

    /** An active field is grouped from another field and takes part in the layout. */
    public void setActive(boolean active)
    {
        set(ACTIVE, active);
    }
}
