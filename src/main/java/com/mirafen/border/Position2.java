/*
 * Holds a row and column as longs that copy fills from another Position2.
 */
package com.mirafen.border;

import com.mirafen.core.Composite;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;

/*
 * A row, column position
 */

public class Position2 extends Composite
{
  public long row, column;

  public Copyable newInstance( EvalContext ctx )
  {
    // Starts at row 0, column 0; copy sets the values.
    return new Position2();
  }

  public void copy( CellSink value, EvalContext ctx )
  {
    this.copyFrom( (Position2)value );
  }

  public void copyFrom( Position2 p )
  {
    this.set( p.row, p.column );
  }

  public void set( long row, long col )
  {
    this.row = row;
    this.column = col;
  }
}
