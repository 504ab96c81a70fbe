package com.mirafen.sheet;

import com.mirafen.core.BaseComposite;
import com.mirafen.core.EvalContext;

/**
 * Classes that extend RangeBase are used for accessing and setting regions of the worksheet. 
 * @see CellRange
 */
public abstract class RangeBase extends BaseComposite {
	
	protected RangeBase()
	{
		
	}
	
	/**
	 * Constructs a range from another one in the given merge context.
	 * 
	 * @param info merge context
	 */
	protected RangeBase(RangeBase range, EvalContext info) {
		super(range,info);
	}

	public abstract boolean isEqualToRange(RangeBase range);

	public abstract boolean isEqualTo(CellRange range);

	public abstract boolean containsAll(ItemSource range);

	public abstract boolean containsRange(CellRange range);

	public abstract boolean containsCell(CellPosition point);

	public abstract boolean containsPoint(int i, int j);
	
	public abstract int getBottom();

	public abstract int getTop();
	
	public abstract int getHeight();

	public abstract int getWidth();

	/**
	 * CellRange and CellPosition.clampToRange treat getLeft/getRight as the row bounds and
	 * getTop/getBottom as the column bounds.
	 */
	public abstract int getLeft();

	public abstract int getRight();
	
	public abstract boolean overlapsRange(int l, int t, int r, int b);

	public abstract boolean isInside(RangeBase r);

	public abstract boolean isInside(CellRange r);

	public abstract boolean isSingleCell();
	
	public abstract boolean spansAllColumns();
	
	public abstract  boolean spansAllRows();

	public abstract boolean spansAll();

	public abstract void clampCell(CellPosition cell);

	@Override
	public abstract String toString();

	/**
	 * Returns the pieces of this range outside range. An empty array means nothing is left.
	 */
	public abstract CellRange[] subtract(CellRange range);

	
	
}
