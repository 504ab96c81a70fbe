package com.mirafen.n.pivot;

import com.mirafen.FilterModel;
import com.mirafen.border.Rect;
import com.mirafen.sheet.TextShape;
import com.mirafen.ui2.ModelEvent.EventSource;
import com.mirafen.ui2.ModelEvent.EventType;

/**
* extends text shape by pointing at a {@link FilterModel}.
*/

public class TargetedRange extends TextShape
{
	private FilterModel target;

	/**
	* creates a new targeted range.
	*/

  public TargetedRange(
  Object					owner, 
	EventType				userDraw, 
	EventSource			itemPaint, 
	int			top,
  int			left,
  Rect		bounds)
	{
		super(owner, userDraw, itemPaint, top, left, bounds);
	}

	public FilterModel getTarget()
	{
		return target;
	}

	protected void setTarget(FilterModel value)
	{
		target = value;
	}
}
