/*
 * Supplies the rows of a filter item's dropdown list. Rows 0 and 1 show "(All)" and the following
 * rows show the formatted values of the selected FilterItem. Rows after the values show "(Blanks)"
 * and "(NonBlanks)", which getItemCount counts only when the item has blank entries. The labels
 * and sourceCount are set when a host is attached, with sourceCount taken from the top of the host
 * drawing's anchor.
 */
package com.mirafen.n.pivot;

import com.mirafen.sheet.FormControl;
import com.mirafen.sheet.ObjectAnchor;
import com.mirafen.sheet.ShapeDrawing;
import com.mirafen.core.CellSink;
import com.mirafen.core.CopyUtil;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.FormatBuffer;
import com.mirafen.core.TextBuffer;

public class FilterDropdown extends FormControl
{
	private final FormatBuffer valueCache = new FormatBuffer();
	private int sourceCount;
	private TextBuffer allLabel;
	private TextBuffer topTenLabel;
	private TextBuffer customLabel;
	private TextBuffer blanksLabel;
	private TextBuffer nonBlanksLabel;
	private FilterItem selectedFilter;

	protected FilterDropdown(FilterDropdown source, EvalContext ctx)
	{
		super(source, ctx);
	}

	public FilterDropdown(ShapeDrawing.ControlHost obj)
	{
		super(obj, (short) 3);
		selectedFilter = null;
	}

	protected void setHost(ShapeDrawing.ControlHost host)
	{
		super.setHost(host);

		if (host != null)
		{
			sourceCount = ((ObjectAnchor) getHost().getDrawing().getAnchor()).getTop();
			allLabel = new TextBuffer("(All)");
			topTenLabel = new TextBuffer("(Top 10...)");
			customLabel = new TextBuffer("(Custom...)");
			blanksLabel = new TextBuffer("(Blanks)");
			nonBlanksLabel = new TextBuffer("(NonBlanks)");
		}
	}

	/**
	 * Creates a copy of this <B>FilterDropdown</B>.
	 * @param ctx Context for copying objects
	 */
	public Copyable createCopy(EvalContext ctx)
	{
		return new FilterDropdown(this, ctx);
	}

	/**
	 * Labels are assigned by reference, so a copy shares the source's buffers; selectedFilter is
	 * copied through the context after the base state.
	 */
	public void copyBase(CellSink t, EvalContext ctx)
	{
		FilterDropdown source = (FilterDropdown) t;
		sourceCount = source.sourceCount;
		allLabel = source.allLabel;
		topTenLabel = source.topTenLabel;
		customLabel = source.customLabel;
		blanksLabel = source.blanksLabel;
		nonBlanksLabel = source.nonBlanksLabel;
		super.copyBase(t, ctx);
		selectedFilter = (FilterItem) CopyUtil.copyObject((CellSink) source.selectedFilter, ctx);
	}

	protected int getSourceCount()
	{
		return sourceCount;
	}

	protected void setSourceCount(int count)
	{
		sourceCount = count;
	}

	protected TextBuffer getItemText(int row, boolean format)
	{
		switch (row)
		{
			case 0:
			case 1:
				return allLabel;

			default:
				// Row r from 2 to 1+valueCount shows value r-2: with 3 values, rows 2 to 4 are
				// values, row 5 is blanks and any later row non-blanks.
				int last = 1 + selectedFilter.getValueCount();
				if (row <= last)
				{
					// Every value is formatted into the one valueCache, so the returned buffer is
					// overwritten by the next value lookup.
					selectedFilter.getValue(row - 1 - 1).format(valueCache, getHost().getContext());
					if (format)
					{
						valueCache.removeNewlines();
					}
					return valueCache;
				}
				else if (row == last + 1)
				{
					return blanksLabel;
				}

				return nonBlanksLabel;
		}
	}

	protected int getObjectType()
	{
		return 20;
	}

	protected int getStyle()
	{
		return 0x57;
	}

	protected int getItemCount()
	{
		int count = 1 + selectedFilter.getValueCount();
		if (selectedFilter.hasBlankEntries())
		{
			count += 2;
		}

		return count;
	}

	protected int getSelectedIndex()
	{
		// A host position of 0 or below is read as row 1, the "(All)" row.
		int value = getHost().getSelectedPosition();
		if (value <= 0)
		{
			value = 1;
		}

		return value;
	}

	/**
	 * Gives -1 for the "(All)" row and otherwise the zero-based value index, so row 4 gives 2.
	 */
	protected int getTopIndex()
	{
		int value = getSelectedIndex();
		switch (value)
		{
			case 0:
			case 1:
				return -1;

			default:
				return value - 1 - 1;
		}
	}

	protected void toggleFilter(int check)
	{
		if (check == -1)
		{
			select(3, false);
		}
		select(3 + check + 1, false);
	}

	protected boolean isSingleItem()
	{
		return getSelectedIndex() == 1;
	}

	protected void setSelectedFilter(FilterItem selectedFilter)
	{
		this.selectedFilter = selectedFilter;
	}
}
