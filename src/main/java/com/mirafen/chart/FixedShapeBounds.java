package com.mirafen.chart;

public class FixedShapeBounds
	extends ShapeBounds
{
	@Override
	public com.mirafen.core.Copyable newInstance(com.mirafen.core.EvalContext paramEvalContext)
	{
		return new FixedShapeBounds();
	}

	@Override
	public void copy(com.mirafen.core.CellSink paramValue, com.mirafen.core.EvalContext paramEvalContext)
	{
		// Unlike ShapeBounds.copy, this copies only the Rect fields; scaleWithParent is not
		// carried over.
		FixedShapeBounds localFixedShapeBounds = (FixedShapeBounds)paramValue;
		super.copyFrom(localFixedShapeBounds);
	}

	@Override
	public boolean isFixed()
	{
		return false;
	}
}
