/*
 * Holds a pair of long deltas that can be set, added to, copied and compared for equality.
 */
package com.mirafen.border;

import com.mirafen.core.Composite;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;

public class Offset extends Composite implements Cloneable
{
  public long dx, dy;

  public Offset()
  {
  }

  /**
   * constructor
   */
  public Offset( long dx, long dy )
  {
    setDelta( dx, dy );
  }

  public Copyable newInstance( EvalContext ctx )
  {
    // The new instance starts at zero; its values come from copy.
    return new Offset();
  }

  public int compare( CellSink value )
  {
    Offset other = (Offset)value;
    // The OR of the two differences is zero only when both are, so equal offsets give 0 and any
    // other gives 1, with no ordering; differences 0 and 3 give 3, hence 1.
    return ( ( other.dx - dx ) | ( other.dy - dy ) ) == 0L ? 0 : 1;
  }

  public void copy( CellSink value, EvalContext ctx )
  {
    this.copyFrom( (Offset)value );
  }

  public void copyFrom( Offset value )
  {
    this.dx = value.dx;
    this.dy = value.dy;
  }

  /**
   * add an offset to this offset
   */
  public void translate( long dx, long dy )
  {
    this.dx += dx;
    this.dy += dy;
  }

  /**
   * sets the offset
   */
  public void setDelta( long dx, long dy )
  {
    this.dx = dx;
    this.dy = dy;
  }

  public String toString()
  {
    return super.toString();
  }

}
