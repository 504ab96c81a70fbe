package com.mirafen.border;

import com.mirafen.core.Composite;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.Owner;
import com.mirafen.core.CellSink;

/**
 * A formatting reference made of a shared TextStyle and an index.
 */
public class CellRef extends Composite
{ public int index;
  public TextStyle format;

  public CellRef()
  {
  }

  protected CellRef( CellRef src, EvalContext ctx )
  {
    super( src, ctx );
  }

  public Copyable newInstance( EvalContext ctx )
  {
    return new CellRef( this, ctx );
  }

  public void copy( CellSink value, EvalContext ctx )
  {
    CellRef source = (CellRef)value;

    // With a copy context the format is copied through CellInfo. Without one, both references
    // share the same TextStyle.
    format = ( ctx != null ) ? (TextStyle)CellInfo.copyOf((Owner)source.format, ctx ): source.format;
    index = source.index;
  }

  /**
   * Determine if two cells share the same formatting.
   * @param ref a reference to the cell that is being compared
   */
  public boolean isSameAs( CellRef ref )
  {
    // && binds tighter than ||, so identity alone is enough, and otherwise both format and index
    // must match. When the formats are different objects, a null format never matches.
    return ( this == ref ) || ( ( format == ref.format ) || ( format != null && format.equals( ref.format ) ) ) &&
        ( index == ref.index );
  }

  public String toString()
  {
    return super.toString();
  }
}
