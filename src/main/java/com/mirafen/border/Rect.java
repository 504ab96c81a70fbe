/*
 * Stores a rectangle as four edges, with left and top inclusive and right and bottom exclusive, so
 * width and height are plain differences. Most operations change the receiver in place.
 * Intersection clamps the edges so the size never goes negative, while union only pushes edges
 * outward. A Rect can be built from a Box, and Region keeps its bands as arrays of these.
 */
package com.mirafen.border;

import com.mirafen.core.Composite;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;
import com.mirafen.distribution.DoubleCodec;

public class Rect extends Composite
{    
	public int left;
	public int top;
	public int right;
	public int bottom;

public Rect() 
{
}

public Rect( Rect s1 )
{
	copyFrom(s1);
}

public Rect(int l,int t,int r,int b )
{
	left = l;
	top = t;
	right = r;
	bottom = b;
}

public Rect( Box t1 )
{
	setFromBox(t1);
}
	
protected Rect( Rect ex , EvalContext sc )
{
	super(ex,sc);
}

public Copyable newInstance(EvalContext sc)
{
	return new Rect(this,sc);
}

/**
 * Containment by edges is inclusive on all four sides, so a rectangle contains itself;
 * containsPoint, by contrast, excludes the right and bottom edges.
 */
public boolean containsBounds( int aLeft , int aTop , int aRight , int aBottom )
{
	return aLeft >= left && aRight <= right && aTop >= top && aBottom <= bottom;
}

public boolean containsRect( Rect aBounds )
{
	return aBounds.left >= left && aBounds.right <= right && aBounds.top >= top && aBounds.bottom <= bottom;
}

public boolean containsPoint( int x , int y )
{
	return x >= left && x < right && y >= top && y < bottom;
}

public void copyFrom( Rect aBounds )
{
	left = aBounds.left;
	top = aBounds.top;
	right = aBounds.right;
	bottom = aBounds.bottom;
}

public void copy(CellSink ex, EvalContext sc)
{
	copyFrom((Rect)ex);
}

public void setFromRange( Rectangle2 r )
{
	left = (int)r.left;
	top = (int)r.top;
	right = (int)r.right;
	bottom = (int)r.bottom;
}

/**
 * Passes only a lower limit for left and top and only an upper limit for right and bottom, using
 * the ends of the int range, before the casts narrow the values.
 */
public void setFromRangeClamped( Rectangle2 r )
{
	left = (int)DoubleCodec.atLeast( r.left , -2147483648L );
	top = (int)DoubleCodec.atLeast( r.top , -2147483648L );
	right = (int)DoubleCodec.atMost( r.right , 2147483647L );
	bottom = (int)DoubleCodec.atMost( r.bottom , 2147483647L );
}

public boolean sameAs( Rect r )
{
	return left == r.left && top == r.top && right == r.right && bottom == r.bottom; 
}

public int getHeight()
{
	return bottom - top;
}

public int getWidth()
{
	return right - left;
}

/**
 * Negative dx or dy shrink the rectangle, and the edges may cross, which leaves it empty.
 */
public void inflate( int dx , int dy )
{
	left -= dx;
	right += dx;
	top -= dy;
	bottom += dy;
}

public boolean intersectWith( Rect b )
{
	return intersectWithBounds( b.left , b.top , b.right , b.bottom );
}

/**
 * Stores the overlap of z and y in this rectangle, overwriting its previous edges.
 */
public boolean intersectBoth( Rect z , Rect y )
{
	copyFrom(z);
	return intersectWithBounds( y.left , y.top , y.right , y.bottom );
}

/**
 * Moves each edge inward to the other rectangle's edge, then pulls left and top back to right and
 * bottom if they crossed, so width and height stay at zero or above. For example, 0..10 across
 * intersected with 20..30 sets left to 20, then back to 10, and returns false.
 */
public boolean intersectWithBounds( int aLeft , int aTop , int aRight , int aBottom )
{
	if( aLeft > left ) 
	{
		left = aLeft;
	}
	if( aRight < right )
	{
		right = aRight;
	}
	if( aTop > top ) 
	{
		top = aTop;
	}
	if( aBottom < bottom )
	{
		bottom = aBottom;
	}
	if( left > right ) 
	{
		left = right;
	}
	if( top > bottom )
	{
		top = bottom;
	}
	return left < right && top < bottom;
}

/**
 * overlaps and overlapsRange test the same strict overlap, so sharing only an edge gives false.
 */
public boolean overlaps( int aLeft , int aTop , int aRight , int aBottom )
{
	return aLeft < right && aTop < bottom && aRight > left && aBottom > top;
}

public boolean isEmpty()
{
	return left >= right || top >= bottom;
}

public void offset( int dx , int dy )
{
	left += dx;
	right += dx;
	top += dy;
	bottom += dy;	
}

public boolean overlapsRange( int aLeft , int aTop , int aRight , int aBottom )
{
	return aLeft < right && aTop < bottom && left < aRight && top < aBottom;
}

public boolean containsCell( int aColumn , int aRow )
{
	return aColumn >= left && aColumn < right && aRow >= top && aRow < bottom;
}

public void setBounds( int l , int t , int r , int b )
{
	left = l;
	top = t;
	right = r;
	bottom = b;
}

public void setFromBox( Box t )
{
	left = t.originX;
	right = t.originX + t.width;
	top = t.originY;
	bottom = t.originY + t.height;
}

public void clear()
{
	left = top = right = bottom = 0;
}

public String toString()
{
	return "["+"left="+left+",top="+top+",right="+right+",bottom="+bottom+"]";
}

public void unionWith( Rect b )
{
	unionWithBounds(b.left,b.top,b.right,b.bottom);
}

/**
 * Treats an empty receiver like any other, so a cleared rectangle unioned with left 5 and right 10
 * keeps left at 0.
 */
public void unionWithBounds( int aLeft , int aTop , int aRight , int aBottom )
{
	if( aLeft < left )
	{
		left = aLeft;
	}
	if( aRight > right )
	{
		right = aRight;
	}
	if( aTop < top ) 
	{
		top = aTop;
	}
	if( aBottom > bottom )
	{
		bottom = aBottom;
	}
}

}
