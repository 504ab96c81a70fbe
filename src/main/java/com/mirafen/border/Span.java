/*
 * Holds two corner points in either order; fillRect and the getters turn them into extents that do
 * not depend on which corner comes first.
 */
package com.mirafen.border;

import com.mirafen.core.Composite;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;
import com.mirafen.distribution.DoubleCodec;

public class Span extends Composite 
{
	public int x1;
	public int y1;
	public int x2;
	public int y2;

    @Override
	public Copyable newInstance(EvalContext sc)
	{
		return new Span();
	}
	
    /**
     * Copies Composite's state through super.copy before copying the corners; ex must be a Span.
     */
    @Override
	public void copy( CellSink ex , EvalContext sc )
	{
		super.copy(ex,sc);
		Span n = (Span)ex;
		x1 = n.x1;
		y1 = n.y1;
		x2 = n.x2;
		y2 = n.y2;
	}
	
	public boolean containsPoint( int x , int y )
	{
		return DoubleCodec.containsPoint( x1 , y1 , x2 , y2 , x , y );
	}
	
	/**
	 * Writes into and returns the given Box, with width and height as absolute differences, so
	 * corners (10,2) and (4,8) give a size of 6 by 6.
	 */
	public Box fillRect(Box t)
	{
		t.setBounds( DoubleCodec.min( x1 , x2 ) , DoubleCodec.min( y1 , y2 ) , Math.abs( x2 - x1 ) , Math.abs( y2 - y1 ) );
		return t;
	}
	
	public int getMaxX()
	{
		return DoubleCodec.max(x1,x2);
	}
	
	public int getMaxY()
	{
		return DoubleCodec.max(y1,y2);
	}
	
	public int getMinX()
	{
		return DoubleCodec.min(x1,x2);
	}
	
	public int getMinY()
	{
		return DoubleCodec.min(y1,y2);
	}
	
	public void setCorners( int x1 , int y1 , int x2 , int y2 )
	{
		this.x1=x1;
		this.y1=y1;
		this.x2=x2;
		this.y2=y2;
	}
	
	public void setFromPoints( Point2 p1 , Point2 p2 )
	{
		x1 = p1.column;
		y1 = p1.row;
		x2 = p2.column;
		y2 = p2.row;
	}
	
}
