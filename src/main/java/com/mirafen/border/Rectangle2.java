package com.mirafen.border;

import com.mirafen.core.Composite;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;

/**
 * Edges are half-open. Width is right minus left, and a rectangle with left 10 and right 10 is
 * empty.
 */
public class Rectangle2 extends Composite
{
  public long left, top, right, bottom;

  public Rectangle2()
  {
  }

  /**
   * constructor
   */
  public Rectangle2( long left, long top, long right, long bottom )
  {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }

  public Copyable newInstance( EvalContext ctx )
  {
    return new Rectangle2();
  }

  /**
   * Returns true if the specified rectangle is completely contained in
   * this rectangle.
   */
  public boolean contains( Rectangle2 r )
  {
    // Shared edges count as contained. An inverted rectangle inside the bounds also passes.
    return r.left >= this.left && r.right <= this.right && r.top >= this.top && r.bottom <= this.bottom;
  }

  public void copy( CellSink value, EvalContext ctx )
  {
    this.copyFrom( (Rectangle2)value );
  }

  public void copyFrom( Rectangle2 box )
  {
    this.left = box.left;
    this.top = box.top;
    this.right = box.right;
    this.bottom = box.bottom;
  }

  public long getHeight()
  {
    return bottom - top;
  }

  public long getWidth()
  {
    return right - left;
  }

  /*
  * reports true if this rectangle has no width or no height.
  */
  public boolean isEmpty()
  {
    // Inverted rectangles count as empty, as do zero-size ones.
    return left >= right || top >= bottom;
  }

  /**
   * offset rectangle by specified x and y delta
   */
  public void offset( long dx, long dy )
  {
    left += dx;
    right += dx;
    top += dy;
    bottom += dy;
  }

  /**
   * set the position and dimensions of the rectangle
   */
  public void setBounds( long left, long top, long right, long bottom )
  {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }

  /**
   * set the position and dimensions from box
   */
  public void setFromBox( Box box )
  {
    // Origin 10 with width 5 gives left 10 and right 15.
    this.right = ( this.left = box.originX ) + box.width;
    this.bottom = ( this.top = box.originY ) + box.height;
  }

  public String toString()
  {
    return super.toString();
  }

  /**
   * expand the region to include the specified region.
   */
  public void include( Rectangle2 box )
  {
    expandTo( box.left, box.top, box.right, box.bottom );
  }


  /**
   * expand the region to the specified region.
   */
  public void expandTo( long left, long top, long right, long bottom )
  {
    // The current bounds are not checked for emptiness. A fresh 0,0,0,0 rectangle that includes
    // 10..20 becomes 0..20.
    if( left < this.left )
      this.left = left;
    if( right > this.right )
      this.right = right;
    if( top < this.top )
      this.top = top;
    if( bottom > this.bottom )
      this.bottom = bottom;
  }


  public long getArea()
  {
    // A rectangle inverted in both directions has a positive area, since width -2 and height -3
    // give 6. A positive area does not mean the rectangle is non-empty.
    return getHeight() * getWidth();
  }


  /**
   * determine if two regions intersect.
   */
  public boolean intersects2( Rectangle2 cbox )
  {
    // The comparisons are strict, so 0..10 and 10..20 share only an edge and do not intersect.
    return cbox.left < this.right && cbox.top < this.bottom && cbox.right > this.left && cbox.bottom > this.top;
  }


}
