/*
 * Top of the DrawingObject tree: getParent is null, and both priority and default cell index are
 * 0. beginEdit loads the base state and then reads the cell. applyEdit applies the base and then
 * writes the cell. Copying is refused, because createCopy throws UnsupportedOperationException.
 */
package com.mirafen.chart;

import com.mirafen.border.TextStyle;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;

public class RootDrawingObject
	extends DrawingObject
{
	RootDrawingObject(CellEnvironment env)
	{
		super(env);
	}

	@Override
	public Copyable createCopy(EvalContext evalContext)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void copyBase(CellSink source, EvalContext evalContext)
	{
		super.copyBase(source, evalContext);
	}

	@Override
	TextStyle defaultCell()
	{
		TextStyle style = copyCell(getFactory().getDefaultTextStyle());
		style.ensureBorders();
		return prepareCell(style);
	}

	@Override
	int defaultCellIndex()
	{
		return 0;
	}

	@Override
	short getPriority()
	{
		return 0;
	}

	@Override
	void applyEdit(ChartModel model)
	{
		applyBase(model);
		writeCell(model);
	}

	@Override
	DrawingObject getParent()
	{
		return null;
	}

	@Override
	void refreshLayout()
	{
		splitter.createPart(false);
	}

	@Override
	void readCell(ChartModel model)
	{
		super.readCell(model);
		// Only when the model asks for a refresh are the tertiary and secondary item lists
		// compacted and the extent refreshed.
		if (model.needsRefresh())
		{
			splitter.tertiary.compactItems();
			splitter.secondary.compactItems();
			splitter.extent.refresh();
		}
	}

	@Override
	void beginEdit(ChartModel model)
	{
		loadBase(model);
		readCell(model);
	}
}
