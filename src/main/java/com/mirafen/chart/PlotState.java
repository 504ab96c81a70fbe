/*
 * Formatted cell state for a plot. It borrows its context from the owning cell, keeps a text store
 * that applyTo appends to a caller's buffer, and holds an optional value that getRatio reads.
 * applyDefaults resets all of it and marks the state closed. It cannot be copied, since both copy
 * methods throw.
 */
package com.mirafen.chart;

import com.mirafen.core.Copyable;
import com.mirafen.core.FormatBuffer;
import com.mirafen.core.EvalContext;
import com.mirafen.core.TextBuffer;
import com.mirafen.core.CellSink;
import com.mirafen.core.CellValue;

public class PlotState extends FormattedCell
{
	// state

	private boolean closed;
	private CellBase owner;
	private CellValue bounds;
	private TextBuffer store;
	SummaryPage handler;


	PlotState(CellBase owner)
	{
		super();

		this.owner = owner;
		this.store = new TextBuffer();
		this.handler = new SummaryPage(this);
	}

	@Override
	public Copyable createCopy(EvalContext context)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void copyBase(CellSink copy, EvalContext context)
	{
		throw new UnsupportedOperationException();
	}

	// context

	final GroupDrawingObject getSheet()
	{
		return getContext().drawingGroup;
	}

	@Override
	CellEnvironment getContext()
	{
		return owner.getContext();
	}

	public int getKind()
	{
		// Kind 15 is what PlotView passes to paintFrame for this state.
		return 15;
	}

	FormatBuffer applyTo(FormatBuffer format)
	{
		format.append(store);
		return format;
	}

	@Override
	void applyDefaults()
	{
		format.setEnabled(false);
		handler.reset();
		store.clear();
		bounds = null;
		closed = true;
	}

	@Override
	void onFormatChanged()
	{
	}

	public int isFirstStateClear()
	{
		return 0;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public double getRatio()
	{
		// Yields 0 when no value is set or the value is not a number.
		return bounds != null && bounds.isNumber() ? bounds.rawNumber() : 0;
	}

}
