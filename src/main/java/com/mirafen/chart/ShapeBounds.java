/*
 * Rectangle bounds carrying a scaleWithParent flag, which copy and copyFromSource carry over and
 * which gates resize.
 */
package com.mirafen.chart;

import com.mirafen.border.Rect;
import com.mirafen.drawing.MergeableBounds;

public class ShapeBounds
	extends Rect
	implements MergeableBounds
{
	public boolean scaleWithParent;

	public ShapeBounds()
	{
	}

	public ShapeBounds(BoundsSource source)
	{
		this();
		copyFromSource(source);
	}

	@Override
	public com.mirafen.core.Copyable newInstance(com.mirafen.core.EvalContext context)
	{
		return new ShapeBounds();
	}

	@Override
	public void copy(com.mirafen.core.CellSink value, com.mirafen.core.EvalContext context)
	{
		ShapeBounds other = (ShapeBounds)value;
		super.copyFrom(other);
		this.scaleWithParent = other.scaleWithParent;
	}

	public void copyFromSource(BoundsSource source)
	{
		super.copyFrom(source);
		this.scaleWithParent = source.scaleWithParent;
	}

	public void resize(double xFactor, double yFactor)
	{
		if (this.scaleWithParent)
		{
			// Only width and height change; left and top stay put. Example: width 100 with xFactor
			// 2 gives 50, so right becomes left + 50. The int cast drops fractions, and a positive
			// width over a zero factor is Infinity, which the cast clamps to Integer.MAX_VALUE.
			int i = (int)(getWidth() / xFactor);
			int j = (int)(getHeight() / yFactor);
			this.right = (this.left + i);
			this.bottom = (this.top + j);
		}
	}

	public boolean isFixed()
	{
		return true;
	}

	// Grows these bounds so that they also cover the given bounds.
	@Override
	public void intersect(MergeableBounds bounds)
	{
		ShapeBounds other = (ShapeBounds)bounds;
		// Example: this (left 0, top 0, right 10, bottom 10) with other (5, -2, 20, 8) becomes (0,
		// -2, 20, 10).
		this.left = (this.left >= other.left ? other.left : this.left);
		this.right = (this.right <= other.right ? other.right : this.right);
		this.top = (this.top >= other.top ? other.top : this.top);
		this.bottom = (this.bottom <= other.bottom ? other.bottom : this.bottom);
	}
}
