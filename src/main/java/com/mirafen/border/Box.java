/*
 * Holds an axis-aligned box as an origin plus a width and height in integer units. Mutators move,
 * grow, trim, union and intersect it in place, and predicates test points and other boxes. Right
 * and bottom edges are derived as origin plus extent, and point tests treat them as exclusive.
 * Rect holds the same area as four edges, and the Rect constructor and setFromRect convert between
 * the two forms. computeFitPercent is a standalone static helper that fits a target aspect ratio
 * into a given size.
 */
package com.mirafen.border;

import com.mirafen.core.Composite;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;

public class Box extends Composite
{
	public int originX;
	public int originY;
	/**
	 * Width and height can become zero or negative after trimming or intersecting, and isEmpty
	 * treats both cases as empty.
	 */
	public int width;
	public int height;
	
public Box()
{
	setBounds(0,0,0,0);
}

public Box( int originX , int originY , int width , int height )
{
	setBounds( originX, originY, width, height );
}
	
public Box( Box t )
{
	copyBox(t);
}

/**
 * newInstance uses this constructor; it passes both arguments to Composite and sets no box fields
 * itself.
 */
protected Box( Box ex , EvalContext sc )
{
	super(ex,sc);	
}

/**
 * The object the box belongs to, or null.
 */
private Object owner;

public void setOwner( Object owner )
{
	this.owner = owner;
}

public Object getOwner()
{
	return owner;
}

public Copyable newInstance(EvalContext sc)
{
	return new Box(this,sc);
}

/**
 * Grows this box to the smallest box that encloses both, working on the right and bottom edges and
 * then turning them back into sizes. For example, (0,0,10,10) with (5,5,10,10) gives an origin of
 * (0,0) and a size of 15 by 15. An empty argument still stretches the result out to its own
 * origin.
 */
public void unionWith( Box t1 )
{
	int sX = Math.min(originX,t1.originX); 
	int sX1 = Math.max(originX+width,t1.originX+t1.width); 
	int sY = Math.min(originY,t1.originY); 
	int sY1 = Math.max(originY+height,t1.originY+t1.height);
	originX = sX;
	originY = sY;
	width = sX1 - sX;
	height = sY1 - sY;
}

public final int getBottom()
{
	return originY+height;
}

/**
 * Left and top edges are inside and right and bottom edges are outside, so a box with zero width
 * or height contains no point.
 */
public boolean containsPoint( int x , int y )
{
	return x >= originX && (x-originX) < width && y >= originY && (y-originY) < height;
}
	
/**
 * Casts ex to Box, so any other CellSink type throws ClassCastException.
 */
public void copy( CellSink ex , EvalContext sc )
{
	assign((Box)ex);
}

public void assign( Box t )
{
	copyBox(t);
}

public PointList toRect()
{
	PointList k = new PointList();
	k.setRectangle(this);
	return k;
}

public boolean equalsBox( Box obj )
{
    return originX==obj.originX && originY==obj.originY && width==obj.width && height==obj.height;
}

/**
 * Treats p as an available size, with column across and row down, and shrinks it in place to the
 * largest size that has the target's aspect ratio. It returns that size as a rounded percent of
 * the target. An exact match returns 100 and leaves p unchanged.
 */
public static int computeFitPercent( Point2 p , int targetWidth , int targetHeight )
{
    double percent;
    int numerator = p.column;
    int denominator = p.row;
    if( numerator == targetWidth && denominator == targetHeight )
    {
        percent = 1.0;
    }
    else
    {    
       
        // Each candidate is the size the other dimension would need at the target ratio, rounded
        // to the nearest integer. A candidate that lands exactly one past the available value is
        // pulled back, so rounding alone does not rule it out.
        double aspectRatio = targetWidth/(double)targetHeight;
        
        int candidateWidth = (int)((aspectRatio*denominator) + 0.5);
        
        if( candidateWidth-1 == numerator )
        {
            candidateWidth--;
        }
        
        int candidateHeight = (int)((numerator/aspectRatio) + 0.5);
        
        if( candidateHeight-1 == denominator )
        {
            candidateHeight--;
        }
        
        // A negative distance means that candidate does not fit. For example, target 200x100 with
        // p (150,150) gives a ratio of 2, candidateWidth 300 and candidateHeight 75, so
        // widthDistance is -150 and heightDistance is 75.
        int widthDistance = numerator - candidateWidth;
        int heightDistance = denominator - candidateHeight;
                        
         
        // Keeps the width candidate when it fits and either is the closer fit or the height
        // candidate does not fit. The example takes the else branch: percent 0.75, width 150,
        // height 75, returning 75.
        if( widthDistance >= 0 && ( heightDistance < 0 || widthDistance <= heightDistance ) )
        {
            percent = candidateWidth/(double)targetWidth;
            // Rescales the other side from the chosen percent; if rounding pushed it past the
            // available size, it is capped and percent is recomputed from the cap.
            candidateHeight = (int)((percent*targetHeight) + 0.5);
            if( candidateHeight > denominator )
            {
                candidateHeight = denominator;
                percent = candidateHeight/(double)targetHeight;
            }
        }
        else
        {
            percent = candidateHeight/(double)targetHeight;
            candidateWidth = (int)((percent*targetWidth) + 0.5);
            if( candidateWidth > numerator )
            {
                candidateWidth = numerator;
                percent = candidateWidth/(double)targetWidth;
            }
        }
        p.column = candidateWidth;
        p.row = candidateHeight;
    }
    return (int)((percent*100)+0.5);
}

/**
 * Returns the empty space between the boxes along x when they are apart, in either order, and -1
 * otherwise, so touching or overlapping boxes give -1. For example, this box spanning 0 to 10 and
 * t1 starting at 15 gives 5.
 */
public int horizontalGap( Box t1 )
{
	int dX;
	if( t1.originX > getRight() )
	{
		dX = t1.originX - getRight();
	}
	else if( originX > t1.getRight() )
	{
		dX = originX - t1.getRight();
	}
	else
	{
		dX = -1;
	}
	return dX;
}

/**
 * Follows the same rule as horizontalGap along y, using the bottom edges.
 */
public int verticalGap( Box t1 )
{
	int dY;
	if( t1.originY > getBottom() )
	{
		dY = t1.originY - getBottom();
	}
	else if( originY > t1.getBottom() )
	{
		dY = originY - t1.getBottom();
	}
	else
	{
		dY = -1;
	}
	return dY;
}

/**
 * Grows the box by aLeft on each side and by aTop above and below, so width changes by twice
 * aLeft; negative values shrink it. The whole call is skipped when five times the absolute value
 * of aTop exceeds height: with height 20, aTop 4 applies and aTop 5 does nothing.
 */
public void inflate( int aLeft , int aTop )
{
	if(Math.abs(aTop)*5 > height)
	{
		return;
	}
	originX -= aLeft;
	originY -= aTop;
	width += 2*aLeft;
	height += 2*aTop;
}

public int getHalfWidth()
{
	return width/2;
}

public int getHalfHeight()
{
	return height/2;
}

/**
 * Replaces this box with its overlap with t1 even when they do not overlap, in which case width or
 * height ends up zero or negative. It returns true only for a positive area.
 */
public boolean intersect( Box t1 )
{
	int x = Math.max(originX,t1.originX);
	int x1 = Math.min(getRight(),t1.getRight());
	int y = Math.max(originY,t1.originY);
	int y1 = Math.min(getBottom(),t1.getBottom());
	setBounds(x,y,x1-x,y1-y);
	return width > 0 && height > 0;
}

/**
 * Uses the Rect's fields as insets: left and top move the origin inward and shrink the size, while
 * right and bottom only shrink the size, so width drops by left plus right.
 */
public void shrinkByRect( Rect s1 )
{
	trimLeft( s1.left );
	trimTop( s1.top );
	width -= s1.right;
	height -= s1.bottom;
}

public boolean overlaps( Box t1 )
{
	return overlapsBox( t1.originX , t1.originY , t1.width , t1.height );
}

/**
 * The parameters width and height shadow the fields, so x+width is the other box's right edge
 * while getRight uses this box's fields. Boxes that only share an edge do not count as
 * overlapping.
 */
public boolean overlapsBox( int x , int y , int width , int height )
{
	return ( x+width ) > originX && ( y+height ) > originY && x < getRight() && y < getBottom();
}

/** Empties the box; its owner sets it from its bounds again at the next layout. */
public void refresh()
{
    originX = originY = width = height = 0;
}

public boolean isEmpty()
{
	return width <= 0 || height <= 0;
}

/**
 * Half sizes use integer division, so an origin of 3 with width 5 gives a center of 5.
 */
public final int getCenterX()
{
	return originX+getHalfWidth();
}

public final int getCenterY()
{
	return originY+getHalfHeight();
}

public void trimLeft( int dX )
{
	originX += dX;
	width -= dX;
}

public void trimTop( int dY )
{
	originY += dY;
	height -= dY;
}

public final int getRight()
{
	return originX+width;	
}

public void setFromRect( Rect s1 )
{
	setBounds(s1.left,s1.top,s1.getWidth(),s1.getHeight());
}

public void setBounds( int x , int y , int width , int height )
{
	this.originX = x;
	this.originY = y;
	this.width = width;
	this.height = height;
}

public void setSize( int width , int height )
{
	this.width = width;
	this.height = height;
}

public void copyBox( Box t )
{
	setBounds(t.originX,t.originY,t.width,t.height);
}

public void setOrigin( int x , int y )
{
	this.originX = x;
	this.originY = y;
}

/**
 * setTop and setLeft move one edge and keep the opposite edge fixed through trimTop and trimLeft.
 * setBottom and setRight keep the origin and change only the size.
 */
public void setTop( int y )
{
	trimTop(y-originY);
}

public void setLeft( int x )
{
	trimLeft( x-originX );
}

public void setBottom( int y )
{
	height = y - originY;
}

public void setRight( int x )
{
	width = x - originX;
}

public void offset( int deltaX , int deltaY )
{
	originX += deltaX;
	originY += deltaY;
}

@Override
public String toString()
{
	return super.toString();
}

public void clear()
{
	originX = originY = width = height = 0;
}

}
