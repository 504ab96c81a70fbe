package com.mirafen.chart;

import com.mirafen.border.Rect;
import com.mirafen.drawing.MergeableBounds;

/**
 * A Rect that also carries scaleWithParent. Both copy paths carry the flag over along with the
 * rectangle.
 */
public class ShapeBounds
	extends Rect
	implements MergeableBounds
{
	public boolean scaleWithParent;

	public ShapeBounds()
	{
	}

	public ShapeBounds(BoundsSource paramBoundsSource)
	{
		this();
		copyFromSource(paramBoundsSource);
	}

	@Override
	public com.mirafen.core.Copyable newInstance(com.mirafen.core.EvalContext paramEvalContext)
	{
		return new ShapeBounds();
	}

	@Override
	public void copy(com.mirafen.core.CellSink paramValue, com.mirafen.core.EvalContext paramEvalContext)
	{
		// The value must be a ShapeBounds, otherwise the cast fails.
		ShapeBounds localShapeBounds = (ShapeBounds)paramValue;
		super.copyFrom(localShapeBounds);
		this.scaleWithParent = localShapeBounds.scaleWithParent;
	}

	public void copyFromSource(BoundsSource paramBoundsSource)
	{
		super.copyFrom(paramBoundsSource);
		this.scaleWithParent = paramBoundsSource.scaleWithParent;
	}

	/**
	 * The arguments divide the current size, and only when scaleWithParent is set. For example,
	 * getWidth() of 200 with a factor of 2.0 gives right = left + 100. The int cast truncates any
	 * fraction.
	 */
	public void resize(double paramDouble1, double paramDouble2)
	{
		if (this.scaleWithParent)
		{
			int i = (int)(getWidth() / paramDouble1);
			int j = (int)(getHeight() / paramDouble2);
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
	public void intersect(MergeableBounds paramMergeableBounds)
	{
		// Example: left/right 0..10 merged with 5..20 gives 0..20.
		ShapeBounds localShapeBounds = (ShapeBounds)paramMergeableBounds;
		this.left = (this.left >= localShapeBounds.left ? localShapeBounds.left : this.left);
		this.right = (this.right <= localShapeBounds.right ? localShapeBounds.right : this.right);
		this.top = (this.top >= localShapeBounds.top ? localShapeBounds.top : this.top);
		this.bottom = (this.bottom <= localShapeBounds.bottom ? localShapeBounds.bottom : this.bottom);
	}
}
