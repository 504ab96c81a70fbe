/*
 * ShapeBounds subtype whose isFixed returns false where the base returns true. Its copy casts the
 * source to FixedShapeBounds and takes the Rect fields through copyFrom.
 */
package com.mirafen.chart;

public class FixedShapeBounds
	extends ShapeBounds
{
	@Override
	public com.mirafen.core.Copyable newInstance(com.mirafen.core.EvalContext context)
	{
		return new FixedShapeBounds();
	}

	@Override
	public void copy(com.mirafen.core.CellSink value, com.mirafen.core.EvalContext context)
	{
		FixedShapeBounds other = (FixedShapeBounds)value;
		super.copyFrom(other);
	}

	@Override
	public boolean isFixed()
	{
		return false;
	}
}
