package com.mirafen.chart;

import com.mirafen.border.TextStyle;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;

/**
 * Root of the drawing-object tree: getParent returns null, and both priority and default cell
 * index are 0.
 */
public class RootDrawingObject
	extends DrawingObject
{
	RootDrawingObject(CellEnvironment paramCellEnvironment)
	{
		super(paramCellEnvironment);
	}

	@Override
	public Copyable createCopy(EvalContext paramEvalContext)
	{
		// A root object cannot be copied this way; any copy request fails.
		throw new UnsupportedOperationException();
	}

	@Override
	public void copyBase(CellSink paramValue, EvalContext paramEvalContext)
	{
		super.copyBase(paramValue, paramEvalContext);
	}

	@Override
	TextStyle defaultCell()
	{
		TextStyle localTextStyle = copyCell(getFactory().getDefaultTextStyle());
		localTextStyle.ensureBorders();
		return prepareCell(localTextStyle);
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
	void applyEdit(ChartModel paramChartModel)
	{
		// Mirrors beginEdit in reverse: base state is applied before the cell is written, just as
		// it is loaded before the cell is read.
		applyBase(paramChartModel);
		writeCell(paramChartModel);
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
	void readCell(ChartModel paramChartModel)
	{
		super.readCell(paramChartModel);
		// super.readCell runs first, so compaction and the extent refresh see the newly read
		// state. They run only when the model asks for a refresh.
		if (paramChartModel.needsRefresh())
		{
			splitter.tertiary.compactItems();
			splitter.secondary.compactItems();
			splitter.extent.refresh();
		}
	}

	@Override
	void beginEdit(ChartModel paramChartModel)
	{
		loadBase(paramChartModel);
		readCell(paramChartModel);
	}
}
