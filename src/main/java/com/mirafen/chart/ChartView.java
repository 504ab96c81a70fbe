/*
 * A drawing view for a chart cell. It takes its context from the chart and computes its cached
 * size from the chart's cell type and second-state flag. Copies get their chart in copyBase, and
 * the size listeners it hands out default to 200.
 */
package com.mirafen.chart;

import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.Owner;
import com.mirafen.core.CellSink;

public class ChartView extends DrawingView
{
	// state

	CellBase chart;

	// constructor

	ChartView(CellBase chart)
	{
		super(chart.getContext());

		this.chart = chart;
	}

	/**
	 * This copy constructor leaves chart unset, so copyBase has to run afterwards to give the copy
	 * its chart.
	 */
	protected ChartView(ChartView p, EvalContext context)
	{
		super(p, context);
	}

	@Override
	public Copyable createCopy(EvalContext context)
	{
		return new ChartView(this, context);
	}

	@Override
	public void copyBase(CellSink copy, EvalContext context)
	{
		ChartView p;

		p = (ChartView) copy;

		super.copyBase(copy, context);

		// The chart comes from the given view and is resolved within context.
		chart = (CellBase) ChartValidator.resolve((Owner) p.chart, context);
	}

	// node operations

	@Override
	DrawingObject getParent()
	{
		return getOwner().drawing;
	}

	/** Tells the environment that the chart has to be redrawn. */
	void repaint()
	{
		invalidate();
	}

	// update cache

	@Override
	void invalidateCache()
	{
		// Invalidation only clears the chart's protected flag; the size is computed again in
		// updateCache.
		chart.setProtected(false);
	}

	@Override
	void updateCache()
	{
		cachedSize = getSizeCalculator().compute(chart.getCellType(), chart.isSecondStateClear());
	}

	// listener

	@Override
	public CellTextSource createListener(CellAnchor movePictureAnchorPropertyChange)
	{
		return new ChartView.PreferredSize(movePictureAnchorPropertyChange);
	}

	// Inner Class

	private class PreferredSize extends DrawingView.TextSource
	{
		// default

		@Override
		protected int getDefaultSize() // default
		{
			return 200;
		}

		// constructor

		protected PreferredSize(CellAnchor source)
		{
			super(source);
		}
	}

}
