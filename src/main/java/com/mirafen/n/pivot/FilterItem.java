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
		row = other.row;
		column = other.column;
		super.copy(source, context);
	}

	/** True when the item has no criteria, so it hides nothing. */
	public boolean isEmpty()
	{
		return first.operator == NONE && second.operator == NONE;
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
