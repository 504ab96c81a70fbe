package com.mirafen.border;

import com.mirafen.core.CopyUtil;
import com.mirafen.core.EvalContext;
import com.mirafen.core.FlagSet;
import com.mirafen.core.CellSink;

/**
 * Base for format parts that need a palette. The palette is reached through the CellSource
 * context.
 */
public abstract class CellBase extends FlagSet {
    protected final CellSource context;

    protected CellBase( CellBase source, EvalContext context )
   {
    super( source, context );
     // The context is copied with the same copy info as the rest of the object.
     this.context = (CellSource)CopyUtil.copyOf( source.context, context );
  }

  public CellBase( CellSource context )
  {
    super( context );
    this.context = context;
  }

  public void copy( CellSink value, EvalContext copyinfo )
  {
      super.copy( value, copyinfo );
   }

    /*
    * resolve an index through the palette of the context
   */
 public final int getColumnWidth( int col )
  { return context.getSheet().resolve( col );
  }

    public final Palette getSheet()
    { return context.getSheet();

    }

    public void resolveColor( PaletteColor p )
    {
        // An index-only color gets its rgb from the palette. Otherwise the rgb keeps its value and
        // the nearest palette index is stored.
        if( p.isIndexOnly() )
            p.setRgb( getSheet().resolve(
            p.getIndex() ), true );
        else
           p.setIndex( getSheet().nearestIndex( p.getRgb(), 1 ) );
    }
}
