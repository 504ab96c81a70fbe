package com.mirafen.n.pivot;

import com.mirafen.core.CellValue;
import com.mirafen.core.Composite;
import com.mirafen.sheet.FormulaRenderer;

/**
* transient state used to control copying.
*/


public class SelectionState extends Composite
{

	private boolean horizontal;
	private boolean vertical;
	private boolean absolute;
	private int level;
	private CopyEngine owner;
	private FormulaRenderer anchor = new FormulaRenderer();
	private FormulaRenderer focus = new FormulaRenderer();
	private FormulaRenderer extent= new FormulaRenderer();
	private CellValue rows = new CellValue();
	private CellValue cols = new CellValue();	
	private boolean multiRange;

	/**
	* call init*() before it is safe to process a selection.
	*/

	SelectionState()
	{
	}

	/**
	* define a simple, single range copy operation.
	*/
	
	protected void initRanges(CopyEngine owner, FormulaRenderer anchor, FormulaRenderer focus,
															FormulaRenderer extent, 
															boolean horiz, boolean vert) 
	{
		multiRange = false;
		this.anchor.assign(anchor);
		this.focus.assign(focus);
		this.extent.assign(extent);
		this.horizontal = horiz;
		this.vertical	= vert;
		this.owner 			= owner;
	}

	/**
	* define a multiple range copy operation.
	* @param owner engine controlling this state.
	* @param extent range that contains all the smaller spans.
	* @param rows row spans.
	* @param cols column spans.
	* @param level copy level.
	* @param absolute whether the spans are absolute.
	*/

	protected void initSpans(CopyEngine owner, FormulaRenderer extent, CellValue rows, 
																						CellValue cols, 
																						int level, 
																						boolean absolute)
	{
		multiRange = true;
		this.anchor.assign(extent);
		this.focus.assign(extent);
		this.extent.assign(extent);
		this.rows.assign(rows);
		this.cols.assign(cols);
		this.level = level;
		this.absolute = absolute;
		this.horizontal = false;
		this.vertical = false;
		this.owner 			= owner;
	}

	public final boolean isHorizontal() 
	{
		return horizontal;
	}

	public final boolean isVertical()
	{
		return vertical;
	}

	public final boolean isAbsolute()
	{
		return absolute;
	}

	public final int getLevel()
	{
		return level;
	}

	public final CopyEngine getOwner()
	{
		return owner;
	}

	public final FormulaRenderer getAnchor()
	{
		return anchor;
	}

	public final FormulaRenderer getFocus()
	{
		return focus;
	}

	public final FormulaRenderer getExtent()
	{
		return extent;
	}


	public final CellValue getRows()
	{
		return rows;
	}
		
	public final CellValue getCols()
	{
		return cols;
	}

	public final boolean isMultiRange() 
	{
		return multiRange;
	}

	/**
	* processing state of this selection.
	*/
	private int state = 0;	
	public boolean isPending() 
	{
		return state == 2; 
	}
	public boolean isActive()
	{
		return state == 4 || state == 8;
	}
	public void setState(int value)
	{
		state = value;
	}
	public int getState()
	{
		return state;
	}
	public CellValue[] getRanges() { return ranges ; }
	public void setRanges(CellValue[] value) { ranges = value; }
	private CellValue[] ranges;

}
