package com.mirafen.border;

import com.mirafen.core.CopyUtil;
import com.mirafen.core.EvalContext;
import com.mirafen.core.FlagSet;
import com.mirafen.core.CellSink;
import com.mirafen.core.FormatException;
import com.mirafen.core.Flagged.Flag;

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

    // ----- flags: set marks a property as given (set and dirty bits), cleared drops the dirty bit -----

    /** Starts over with no flag set, dirty or enabled. */
    public void initialize()
    {
        reset();
    }

    /** The defaults of a format part are those initialize sets. */
    @Override
    public void setDefaults()
    {
        initialize();
    }

    public void setFlag( Flag flag, boolean value )
    {
        applyFlag( flag, value );
    }

    /** The flag belongs to this format and its property is set now. */
    public boolean isSet( Flag flag )
    {
        return isDirty( flag );
    }

    public boolean isFlagSet( Flag flag )
    {
        return isDirty( flag );
    }

    /** The flag has been set at some time, even if it was cleared since. */
    public boolean isFlagDefined( Flag flag )
    {
        return isSetMask( flag );
    }

    /**
     * Checks that a flag is one of this format's, with FormatException when it is not. Every flag
     * test of the set goes through it.
     */
    public void checkFlag( Flag flag ) throws FormatException
    {
        validateFlag( flag );
    }

    @Override
    public void setHorizontal( Flag flag ) throws FormatException
    {
        checkFlag( flag );
    }

    /** The flags a format accepts are its own kind; this base has none. */
    public void validateFlag( Flag flag ) throws FormatException
    {
        throw new FormatException();
    }
}
