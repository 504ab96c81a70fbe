package com.mirafen.n.pivot;

import com.mirafen.border.Rect;
import com.mirafen.ui2.ModelEvent;

/**
 * The value list an autofilter drop-down pops up: the distinct values of its column, of which the
 * entries first to last are selected, shown in the container at the given bounds. It is
 * confirmed when the user accepts the selection.
 */
public class FilterPopup
{
	/** The filter whose values are listed. */
	public PivotTable source;

	private final java.awt.Container container;
	private final ModelEvent.EventType style;
	private final ModelEvent.EventSource kind;
	private final int first;
	private final int last;
	private final Rect bounds;
	private FilterItem.Entry[] values = new FilterItem.Entry[0];
	private boolean confirmed;

	public FilterPopup(java.awt.Container container, ModelEvent.EventType style, ModelEvent.EventSource kind, int first, int last, Rect bounds)
	{
		this.container = container;
		this.style = style;
		this.kind = kind;
		this.first = first;
		this.last = last;
		this.bounds = bounds;
	}

	public void setValues(FilterItem.Entry[] values)
	{
		this.values = values != null ? values : new FilterItem.Entry[0];
	}

	public int getValueCount()
	{
		return values.length;
	}

	public FilterItem.Entry getValue(int index)
	{
		return values[index];
	}

	/** The entries first to last, clipped to the values listed. */
	public FilterItem.Entry[] getSelectedValues()
	{
		int from = Math.max(0, first);
		int to = Math.min(values.length - 1, last);
		if (to < from)
			return new FilterItem.Entry[0];
		FilterItem.Entry[] selected = new FilterItem.Entry[to - from + 1];
		System.arraycopy(values, from, selected, 0, selected.length);
		return selected;
	}

	public java.awt.Container getContainer()
	{
		return container;
	}

	public Rect getBounds()
	{
		return bounds;
	}

	public ModelEvent.EventType getStyle()
	{
		return style;
	}

	public ModelEvent.EventSource getKind()
	{
		return kind;
	}

	/** Accepts the selection; the click that opened the popup is then done. */
	public void confirm()
	{
		confirmed = true;
	}

	public boolean isConfirmed()
	{
		return confirmed;
	}
}
