/*
 * A cell item list that paints its frame from the PlotState given to setModel. setModel must run
 * before painting, because model starts null.
 */
package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;

public class PlotView extends CellItemList
{
	// state

	PlotState model;

	// constructor

	PlotView(Band parent)
	{
		super(parent.sheet);
	}

	// node operations

	void setModel(PlotState p)
	{
		model = p;
	}

	@Override
	FormattedCell getHost()
	{
		return model;
	}

	@Override
	public void beginPaint(AbstractCanvas g)
	{
		owner.paintFrame(g, model.getFormat(), model.isFirstStateClear(), model.getKind());
	}
}
