package com.mirafen.border;

import com.mirafen.core.Composite;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;

/**
 * row and col are plain ints with no range check.
 */
public class Cell2 extends Composite
{
	public int row;
	public int col;
	
public Cell2()
{
}

public Cell2( int row , int col )
{
	setRowCol(row,col);
}

public Copyable newInstance( EvalContext sc )
{
	return new Cell2();
}

/**
 * Throws ClassCastException unless ex is a Cell2.
 */
public void copy( CellSink ex , EvalContext sc )
{
	copyFrom((Cell2)ex);
}

/**
 * Holds a size given in percent, across in row and down in col, for a layout to resolve.
 */
public void setPercent( int row , byte col )
{
	this.row = row;
	this.col = col;
}

public void copyFrom( Cell2 from )
{
	setRowCol(from.row,from.col);
}

public void setRowCol( int r , int c )
{
	row = r;
	col = c;
}

}
