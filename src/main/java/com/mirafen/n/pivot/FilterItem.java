package com.mirafen.n.pivot;

import com.mirafen.CellException;
import com.mirafen.core.CellContext;
import com.mirafen.core.CellSink;
import com.mirafen.core.CellValue;
import com.mirafen.core.Composite;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.ObjectStore;
import com.mirafen.core.TextBuffer;
import com.mirafen.sheet.Cell;
import com.mirafen.sheet.CellData;
import com.mirafen.sheet.CellRange;
import com.mirafen.sheet.FilterRecord;
import com.mirafen.sheet.RecordWriter;
import com.mirafen.sheet.ShapeDrawing;

/**
 * One column of an autofilter: its criteria (up to two conditions, joined with AND or OR), the
 * distinct values of the column that its drop-down lists, and the drop-down and shape that show
 * it. Rows whose value in the column fails the criteria are hidden.
 */
public class FilterItem extends Composite
{
	/** Condition operators (as in the BIFF AUTOFILTER record). */
	public static final short NONE = 0;
	public static final short EQUAL = 2;
	public static final short NOT_EQUAL = 5;
	public static final short LESS = 1;
	public static final short LESS_EQUAL = 3;
	public static final short GREATER = 4;
	public static final short GREATER_EQUAL = 6;

	/** The items of an autofilter, in column order. */
	public static class ItemList extends ObjectStore
	{
		public ItemList()
		{
			super(FilterItem.class);
		}

		@Override
		public FilterItem get(int index)
		{
			return (FilterItem) super.get(index);
		}
	}

	/** One condition: an operator and the value compared with. */
	public static class Condition
	{
		public short operator;
		public CellValue value = new CellValue();

		void clear()
		{
			operator = NONE;
			value = new CellValue();
		}

		void assign(Condition other)
		{
			operator = other.operator;
			value = new CellValue();
			value.assign(other.value);
		}

		/** An empty value stands for blank cells: EQUAL matches blanks, NOT_EQUAL non-blanks. */
		boolean accepts(CellData data)
		{
			boolean blank = data == null || data.isEmpty() || data.isBlank();
			boolean equal;
			if (value.isEmpty())
				equal = blank;
			else if (blank)
				equal = false;
			else if (value.isText() && data.isText())
				equal = value.text.toString().equalsIgnoreCase(data.text.toString());
			else
				equal = value.equalsValue(data);
			switch (operator)
			{
				case EQUAL:
					return equal;
				case NOT_EQUAL:
					return !equal;
				case LESS:
				case LESS_EQUAL:
				case GREATER:
				case GREATER_EQUAL:
				{
					if (blank || value.isEmpty())
						return false;
					int order = value.isText() || data.isText()
							? textOf(data).compareToIgnoreCase(textOf(value))
							: Double.compare(data.number, value.number);
					switch (operator)
					{
						case LESS: return order < 0;
						case LESS_EQUAL: return order <= 0;
						case GREATER: return order > 0;
						default: return order >= 0;
					}
				}
				default:
					return true;
			}
		}
	}

	/** A distinct value of the column, as its drop-down lists it. */
	public static class Entry
	{
		private final CellValue value;

		Entry(CellValue value)
		{
			this.value = value;
		}

		public CellValue getValue()
		{
			return value;
		}

		/** Replaces the buffer's text with the value's text. */
		public void format(TextBuffer buffer, CellContext context)
		{
			buffer.truncate(0);
			buffer.appendBuffer(value.asText(context));
		}
	}

	private final PivotTable owner;
	private final Condition first = new Condition();
	private final Condition second = new Condition();
	private boolean joined = true;
	private int row;
	private int column;
	private boolean pending;
	private boolean enabled;
	private FilterDropdown dropdown;
	private ShapeDrawing shape;
	private SelectionState state;
	private Entry[] values;
	private boolean blanks;
	/** The values checked in the drop-down list, or null when the list does not filter. */
	private java.util.List<CellValue> shown;
	private boolean shownBlanks;

	public FilterItem(PivotTable owner)
	{
		this.owner = owner;
	}

	@Override
	public Copyable newInstance(EvalContext context)
	{
		return new FilterItem(owner);
	}

	@Override
	public void copy(CellSink source, EvalContext context)
	{
		FilterItem other = (FilterItem) source;
		first.assign(other.first);
		second.assign(other.second);
		joined = other.joined;
		shown = other.shown != null ? new java.util.ArrayList<CellValue>(other.shown) : null;
		shownBlanks = other.shownBlanks;
		row = other.row;
		column = other.column;
		super.copy(source, context);
	}

	/** True when the item has no criteria, so it hides nothing. */
	public boolean isEmpty()
	{
		return first.operator == NONE && second.operator == NONE && shown == null;
	}

	/** An item with criteria shows its drop-down as active. */
	public boolean isActive()
	{
		return !isEmpty();
	}

	public boolean isJoined()
	{
		return joined;
	}

	public Condition getFirstCondition()
	{
		return first;
	}

	public Condition getSecondCondition()
	{
		return second;
	}

	/**
	 * True when the row's value in this column passes the criteria: both conditions when joined,
	 * either one otherwise. Rows always pass an empty item.
	 */
	public boolean accepts(Cell sheet, int row)
	{
		if (isEmpty())
			return true;
		CellData data = sheet.getCell(row, column);
		if (shown != null)
		{
			if (data == null || data.isEmpty() || data.isBlank())
				return shownBlanks;
			for (CellValue value : shown)
			{
				if (value.equalsValue(data))
					return true;
			}
			return false;
		}
		boolean a = first.accepts(data);
		if (second.operator == NONE)
			return a;
		boolean b = second.accepts(data);
		return joined ? a && b : a || b;
	}

	/**
	 * Makes the item filter on one condition; a null text is the blank value. The rows of the
	 * filter range are then hidden or shown again.
	 */
	public void setCriteria(short operator, String text) throws CellException
	{
		first.clear();
		second.clear();
		shown = null;
		first.operator = operator;
		if (text != null)
			first.value.setText(new TextBuffer(text));
		joined = true;
		owner.setModified(true);
		recalculate();
	}

	/** Drops the criteria, so every row of the column is shown. */
	public void showAll() throws CellException
	{
		first.clear();
		second.clear();
		shown = null;
		recalculate();
	}

	/** Takes the criteria of a record read from a file. */
	public void load(FilterRecord record)
	{
		joined = record.isJoined();
		first.operator = record.getFirstOperator();
		first.value = record.getFirstValue() != null ? record.getFirstValue() : new CellValue();
		second.operator = record.getSecondOperator();
		second.value = record.getSecondValue() != null ? record.getSecondValue() : new CellValue();
		values = null;
	}

	/**
	 * Hides every row of the filter range (below its header row) that fails the criteria of any
	 * item of the filter, and shows the others.
	 */
	public void recalculate() throws CellException
	{
		Cell sheet = owner.getSheet();
		CellRange range = owner.getVisibleRange();
		for (int r = range.getLeft() + 1; r <= range.getRight(); r++)
		{
			boolean shown = true;
			for (int i = 0; i < owner.getItemCount() && shown; i++)
				shown = owner.getItem(i).accepts(sheet, r);
			sheet.setHidden(r, r, !shown);
		}
		for (int i = 0; i < owner.getItemCount(); i++)
			owner.getItem(i).values = null;
		values = null;
	}

	/** The data rows of this column: the filter range restricted to the column. */
	public void fillRange(CellRange range)
	{
		CellRange visible = owner.getVisibleRange();
		range.setBounds(visible.getLeft(), column, visible.getRight(), column);
	}

	/**
	 * Collects the distinct values of the column over the rows that the other items let through,
	 * sorted; blank cells are only noted.
	 */
	private Entry[] getEntries()
	{
		if (values == null)
		{
			Cell sheet = owner.getSheet();
			CellRange range = owner.getVisibleRange();
			java.util.List<CellValue> found = new java.util.ArrayList<CellValue>();
			blanks = false;
			for (int r = range.getLeft() + 1; r <= range.getRight(); r++)
			{
				boolean other = true;
				for (int i = 0; i < owner.getItemCount() && other; i++)
				{
					FilterItem item = owner.getItem(i);
					if (item != this)
						other = item.accepts(sheet, r);
				}
				if (!other)
					continue;
				CellData data = sheet.getCell(r, column);
				if (data == null || data.isEmpty() || data.isBlank())
				{
					blanks = true;
					continue;
				}
				boolean known = false;
				for (int i = 0; i < found.size() && !known; i++)
					known = found.get(i).equalsValue(data);
				if (!known)
				{
					CellValue value = new CellValue();
					value.assign(data);
					found.add(value);
				}
			}
			java.util.Collections.sort(found, new java.util.Comparator<CellValue>()
			{
				public int compare(CellValue a, CellValue b)
				{
					return a.compareTo(b);
				}
			});
			values = new Entry[found.size()];
			for (int i = 0; i < values.length; i++)
				values[i] = new Entry(found.get(i));
		}
		return values;
	}

	public int getValueCount()
	{
		return getEntries().length;
	}

	public Entry getValue(int index)
	{
		return getEntries()[index];
	}

	public Entry[] getValues()
	{
		return getEntries().clone();
	}

	public boolean hasBlankEntries()
	{
		getEntries();
		return blanks;
	}

	/** The filter the item belongs to. */
	public PivotTable getSource()
	{
		return owner;
	}

	public void setPending(boolean pending)
	{
		this.pending = pending;
	}

	public boolean isPending()
	{
		return pending;
	}

	public void setState(SelectionState state)
	{
		this.state = state;
	}

	public SelectionState getState()
	{
		return state;
	}

	public FilterDropdown getDropdown()
	{
		return dropdown;
	}

	public void setDropdown(FilterDropdown dropdown)
	{
		this.dropdown = dropdown;
		if (dropdown != null)
			dropdown.setSelectedFilter(this);
	}

	/** The drop-down, whose selected entry is the list state of the item. */
	public FilterDropdown getListState()
	{
		return dropdown;
	}

	public ShapeDrawing getShape()
	{
		return shape;
	}

	public void setShape(ShapeDrawing shape)
	{
		this.shape = shape;
	}

	/** Moves the item to the header cell at row y, column x. */
	public void moveTo(int y, int x)
	{
		row = y;
		column = x;
		values = null;
	}

	public int getRow()
	{
		return row;
	}

	public int getColumnIndex()
	{
		return column;
	}

	/** An enabled item keeps its value list loaded; a disabled one drops it. */
	public void setEnabled(boolean enabled) throws CellException
	{
		this.enabled = enabled;
		if (enabled)
			getEntries();
		else
			values = null;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	/** Forgets the computed state: the value list is reloaded when next asked for. */
	public void reset()
	{
		values = null;
		state = null;
		pending = false;
	}

	/**
	 * Shows only the rows whose value is one of the listed values (indexes into getValue); with
	 * blanks, blank rows too.
	 */
	public void showValues(int[] indexes, boolean blanks) throws CellException
	{
		Entry[] entries = getEntries();
		java.util.List<CellValue> list = new java.util.ArrayList<CellValue>();
		for (int index : indexes)
		{
			if (index >= 0 && index < entries.length)
				list.add(entries[index].getValue());
		}
		first.clear();
		second.clear();
		shown = list;
		shownBlanks = blanks;
		owner.setModified(true);
		recalculate();
	}

	/** Two conditions, joined with AND or OR, replace the criteria. */
	public void setConditions(short operator1, CellValue value1, short operator2, CellValue value2, boolean and)
			throws CellException
	{
		shown = null;
		first.clear();
		second.clear();
		first.operator = operator1;
		if (value1 != null)
			first.value = value1;
		second.operator = operator2;
		if (value2 != null)
			second.value = value2;
		joined = and;
		owner.setModified(true);
		recalculate();
	}

	/** The filter of the column as the filter dialog edits it. */
	public com.mirafen.FilterModel getFilter()
	{
		return new ColumnFilter();
	}

	private static short operatorOf(com.mirafen.FilterModel.ComparisonOperator operator)
	{
		switch (operator)
		{
			case LessThan: return LESS;
			case Equal: return EQUAL;
			case LessThanOrEqual: return LESS_EQUAL;
			case GreaterThan: return GREATER;
			case NotEqual: return NOT_EQUAL;
			case GreaterThanOrEqual: return GREATER_EQUAL;
			default: return NONE;
		}
	}

	private static String textOf(CellValue value)
	{
		if (value.isText())
			return value.text.toString();
		if (value.isNumber())
		{
			double n = value.number;
			return n == Math.rint(n) && Math.abs(n) < 1e15 ? String.valueOf((long) n) : String.valueOf(n);
		}
		return value.isEmpty() ? "" : String.valueOf(value.number);
	}

	/** The item seen through the filter model of the filter dialog. */
	private class ColumnFilter implements com.mirafen.FilterModel
	{
		public void clearFilter() throws CellException
		{
			showAll();
		}

		public String getColumnName()
		{
			CellData header = owner.getSheet().getCell(owner.getVisibleRange().getLeft(), column);
			return header != null && !header.isEmpty() ? textOf(header) : "";
		}

		public int getUniqueCount()
		{
			return getValueCount();
		}

		public String getUniqueValue(int index)
		{
			return textOf(getValue(index).getValue());
		}

		/** Cell colours are not filtered on; the column offers none. */
		public int getFillColorCount()
		{
			return 0;
		}

		public int getFillColor(int index)
		{
			throw new IndexOutOfBoundsException("no fill colour " + index);
		}

		public int getFontColorCount()
		{
			return 0;
		}

		public int getFontColor(int index)
		{
			throw new IndexOutOfBoundsException("no font colour " + index);
		}

		public void applyShownItems(int[] items) throws CellException
		{
			showValues(items, false);
		}

		public int[] getShownItems()
		{
			Entry[] entries = getEntries();
			java.util.List<Integer> list = new java.util.ArrayList<Integer>();
			for (int i = 0; i < entries.length; i++)
			{
				boolean on = shown == null;
				for (int j = 0; shown != null && j < shown.size() && !on; j++)
					on = shown.get(j).equalsValue(entries[i].getValue());
				if (on)
					list.add(i);
			}
			int[] result = new int[list.size()];
			for (int i = 0; i < result.length; i++)
				result[i] = list.get(i);
			return result;
		}

		public void applyNumberFilter(ComparisonOperator operator1, double value1, ComparisonOperator operator2,
				double value2, boolean andCondition) throws CellException
		{
			CellValue v1 = new CellValue();
			v1.setNumber(value1);
			CellValue v2 = new CellValue();
			v2.setNumber(value2);
			setConditions(operatorOf(operator1), v1, operatorOf(operator2), v2, andCondition);
		}

		public void applyTextFilter(ComparisonOperator operator1, String value1, ComparisonOperator operator2,
				String value2, boolean andCondition) throws CellException
		{
			CellValue v1 = new CellValue();
			if (value1 != null && value1.length() > 0)
				v1.setText(new TextBuffer(value1));
			CellValue v2 = new CellValue();
			if (value2 != null && value2.length() > 0)
				v2.setText(new TextBuffer(value2));
			setConditions(operatorOf(operator1), v1, operatorOf(operator2), v2, andCondition);
		}

		/** Keeps the value top (or bottom) value items, or that percentage of the numbers. */
		public void applyTopItems(boolean top, int value, boolean percent) throws CellException
		{
			Entry[] entries = getEntries();
			java.util.List<Integer> numeric = new java.util.ArrayList<Integer>();
			for (int i = 0; i < entries.length; i++)
			{
				if (entries[i].getValue().isNumber())
					numeric.add(i);
			}
			int keep = percent ? (int) Math.ceil(numeric.size() * value / 100.0) : value;
			keep = Math.max(0, Math.min(keep, numeric.size()));
			// entries are sorted ascending, so the top items are the last numbers
			int[] chosen = new int[keep];
			for (int i = 0; i < keep; i++)
				chosen[i] = top ? numeric.get(numeric.size() - 1 - i) : numeric.get(i);
			showValues(chosen, false);
		}

		/**
		 * Keeps the dates of the last period days up to today (date serials counted from
		 * 1899-12-30).
		 */
		public void applyPeriodFilter(int period) throws CellException
		{
			double today = Math.floor((System.currentTimeMillis()
					+ java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis())) / 86400000.0) + 25569;
			CellValue from = new CellValue();
			from.setNumber(today - period + 1);
			CellValue to = new CellValue();
			to.setNumber(today + 1);
			setConditions(GREATER_EQUAL, from, LESS, to, true);
		}

		public int getFilterColor()
		{
			return -1;
		}

		public boolean isFilterNumber()
		{
			return first.operator != NONE && first.value.isNumber();
		}

		/** The average of the numbers of the column. */
		public double getFilterAverage()
		{
			Entry[] entries = getEntries();
			double sum = 0;
			int count = 0;
			for (Entry entry : entries)
			{
				if (entry.getValue().isNumber())
				{
					sum += entry.getValue().number;
					count++;
				}
			}
			return count > 0 ? sum / count : 0;
		}

		/** 0 no filter, 1 a list of values, 2 conditions. */
		public int getFilterType()
		{
			return shown != null ? 1 : isEmpty() ? 0 : 2;
		}

		public String getFilterValue1()
		{
			return first.operator != NONE ? textOf(first.value) : null;
		}

		public String getFilterValue2()
		{
			return second.operator != NONE ? textOf(second.value) : null;
		}

		/** Orders the value list of the drop-down. */
		public void sortItems(boolean ascending) throws CellException
		{
			values = null;
			Entry[] entries = getEntries();
			if (!ascending)
			{
				for (int i = 0, j = entries.length - 1; i < j; i++, j--)
				{
					Entry t = entries[i];
					entries[i] = entries[j];
					entries[j] = t;
				}
			}
		}
	}

	private static void writeCondition(RecordWriter out, Condition condition)
	{
		CellValue value = condition.value;
		if (condition.operator == NONE)
		{
			out.writeByte((byte) 0);
			out.writeByte((byte) 0);
			out.writeDouble(0.0);
		}
		else if (value.isEmpty())
		{
			// blanks (0x0C) or non-blanks (0x0E)
			out.writeByte((byte) (condition.operator == EQUAL ? 0x0C : 0x0E));
			out.writeByte((byte) 0);
			out.writeDouble(0.0);
		}
		else if (value.isText())
		{
			out.writeByte((byte) 6);
			out.writeByte((byte) condition.operator);
			out.writeInt(0);
			out.writeByte((byte) value.text.toString().length());
			out.writeByte((byte) 1);
			out.writeShort((short) 0);
		}
		else
		{
			out.writeByte((byte) 4);
			out.writeByte((byte) condition.operator);
			out.writeDouble(value.number);
		}
	}

	/**
	 * Writes the AUTOFILTER record (158) of the item as column index of the filter: the join
	 * flag, the two conditions and then the texts of text conditions.
	 */
	public void write(RecordWriter out, int index) throws Exception
	{
		out.beginRecord(158);
		out.writeShort((short) index);
		out.writeShort((short) (joined ? 0 : 1));
		writeCondition(out, first);
		writeCondition(out, second);
		Condition[] both = { first, second };
		for (Condition c : both)
		{
			if (c.operator != NONE && c.value.isText())
			{
				out.prepareString(c.value.text.toString());
				out.writeStringFlags();
				out.writeStringChars();
			}
		}
		out.endRecord();
	}
}
