/*
 * Holds a cell's font properties and records in the inherited flag set which ones were given: each
 * setter stores its value and raises one border flag, so setBold raises borderTop and setFontName
 * raises borderRight only for a non-null name. assignAll overwrites every property from a
 * TextStyle, applyChanged merges one so that a property already set stays dirty only where the
 * values agree, and writeTo copies back only the dirty ones. assignRange, applyChangedRange and
 * applySpan feed FontRuns entries through those two. Both color getters resolve the color against
 * the sheet palette before returning it.
 */
package com.mirafen.border;

import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.Flagged.Flag;
import com.mirafen.core.FormatException;
import com.mirafen.core.CellSink;

/**
 * Implements BorderKinds so its flag constants and line kinds are used unqualified.
 */
public class CellFont extends CellBase implements BorderKinds
{
    private String fontName;
    /**
     * Size in twips, twentieths of a point; getSize and setSize convert.
     */
    private int sizeTwips;
    /**
     * setColor and copy replace this object rather than change it, so the font shares the color
     * passed in or held by the source font.
     */
    private PaletteColor color = new PaletteColor( 0 );
    /**
     * Both color setters clear it and copy takes it from the source; while it is true on both
     * fonts, colorEquals ignores the colors.
     */
    private boolean dirty;
    private boolean bold;
    private boolean underline;
    private boolean italic;
    private LineKind alignment;
    private boolean strikethrough;
    private boolean wrap;
    private int indent;
    /**
     * hidden and locked have no setters here; only copy and compare use them.
     */
    private boolean hidden, locked;

    protected CellFont( CellFont source, EvalContext copyinfo )
    {
        super( source, copyinfo );
    }

    public CellFont( CellSource sheet )
    {
        super( sheet );
    }

    @Override
    public void reset()
    {
        super.reset();
        // After super.reset the alignment is lineThin, the value Cell3.hasAlignment treats as
        // none.
        alignment = lineThin;
    }

    public PaletteColor getColor()
    {
        resolveColor( color );
        return color;
    }

    public PaletteColor getDisplayColor()
    {
        resolveColor( color );
        return color;
    }

    public String getFontName()
    {
        return fontName;
    }

    /**
     * @return a font size in point
     */
    public double getSize()
    {
        // Example: 250 twips gives 12.5.
        return sizeTwips / 20.0;
    }

    public int getSizeTwips()
    {
        return sizeTwips;
    }

    public LineKind getAlignment()
    {
        return alignment;
    }

    public boolean isBold()
    {
        return bold;
    }

    public boolean isUnderline()
    {
        return underline;
    }

    public boolean isItalic()
    {
        return italic;
    }

    /** set font weight to bold */
    public void setBold( boolean bold )
    {
        this.bold = bold;
        applyFlag( borderTop, true );
    }

    /** set the font color */
    public void setColor( PaletteColor color )
    {
        this.color = color;
        // The OR sets the alpha byte of the rgb to full on the caller's own object;
        // setColorNoAlpha leaves the rgb as given.
        this.color.setRgb( this.color.getRgb() | 0xff000000 );
        dirty = false;
        applyFlag( borderLeft, true );
    }

    /** set the font color (allowing alpha part of rgb to be set) */
    public void setColorNoAlpha( PaletteColor color )
    {
        this.color = color;
        dirty = false;
        applyFlag( borderLeft, true );
    }

    /** set underline attribute of font */
    public void setUnderline( boolean underline )
    {
        this.underline = underline;
        applyFlag( borderBottom, true );
    }

    /*
    * set font name
    */
    public void setFontName( String fontName )
    {
        this.fontName = fontName;
        // A null name clears the flag, so writeTo then leaves the style's name alone.
        applyFlag( borderRight, fontName != null );
    }

    /** set strikethrough attribute of font */
    public void setStrikethrough( boolean strikethrough )
    {
        this.strikethrough = strikethrough;
        applyFlag( borderDiagonal, true );
    }

    /** set wrap attribute of font */
    public void setWrap( boolean wrap )
    {
        this.wrap = wrap;
        applyFlag( borderDiagonalUp, true );
    }

    /** set the font size in points */
    public void setSize( double size ) throws FormatException
    {
        // Adding 0.5 before truncating rounds to the nearest twip: 10.52 points is 210.4, plus 0.5
        // is 210.9, stored as 210.
        int ts = (int)( size * 20.0 + 0.5 );
        setSizeTwips( ts );
    }

    /** set the font size in twips */
    public void setSizeTwips( int sizeTwips ) throws FormatException
    {
        // A negative size is rejected before anything changes; zero is accepted.
        if( sizeTwips < 0 )
            throw new FormatException();
        this.sizeTwips = sizeTwips;
        applyFlag( borderHorizontal, true );
    }

    /** set italic attribute of font */
    public void setItalic( boolean italic )
    {
        this.italic = italic;
        applyFlag( borderVertical, true );
    }

    /**
     * set the text alignment.
     */
    public void setAlignment( LineKind alignment )
    {
        this.alignment = alignment;
        applyFlag( borderOuter, true );
    }

    /**
     * merge the properties of the given style: a property that is already
     * set keeps its flag only where the values agree, any other property is
     * taken from the style.
     */
    public void applyChanged( TextStyle bf )
    {

        // Any exception stops the merge at that property and is swallowed, so the properties
        // merged before it stay merged.
        try
        {
            // Per property: once its flag has been set, it stays dirty only if it was dirty and
            // the style agrees; otherwise the style value is taken through the setter. Fields pair
            // with style members as in assignAll and writeTo (underline with bf.italic, italic
            // with bf.underline, wrap with bf.subscript, indent with bf.charset), so all three
            // must change together.
            if( isSetMask( borderRight ) )
                applyFlag( borderRight, isDirtyMask( borderRight ) && bf.fontName != null && fontName.equals(
                        bf.fontName ) );
            else
                setFontName( bf.fontName );

            if( isSetMask( borderHorizontal ) )
                applyFlag( borderHorizontal, isDirtyMask( borderHorizontal ) && sizeTwips == bf.fontSize );
            else
                setSizeTwips( bf.fontSize );

            if( isSetMask( borderLeft ) )
                applyFlag( borderLeft, isDirtyMask( borderLeft ) && color.equals( bf.getShadowColor() ) );
            else
                setColorNoAlpha( bf.getShadowColor() );

            if( isSetMask( borderTop ) )
                applyFlag( borderTop, isDirtyMask( borderTop ) && bold == bf.bold );
            else
                setBold( bf.bold );

            if( isSetMask( borderBottom ) )
                applyFlag( borderBottom, isDirtyMask( borderBottom ) && underline == bf.italic );
            else
                setUnderline( bf.italic );

            // A superscript style matches lineMedium and any other style matches lineThin; writeTo
            // reverses this as alignment != lineThin.
            if( isSetMask( borderOuter ) )
                applyFlag( borderOuter, isDirtyMask( borderOuter ) && ( bf.superscript ? alignment ==
                        lineMedium : alignment == lineThin ) );
            else
                setAlignment( bf.superscript ? lineMedium : lineThin );

            if( isSetMask( borderVertical ) )
                applyFlag( borderVertical, isDirtyMask( borderVertical ) && italic == bf.underline );
            else
                setItalic( bf.underline );

            if( isSetMask( borderDiagonal ) )
                applyFlag( borderDiagonal, isDirtyMask( borderDiagonal ) && strikethrough == bf.strikethrough );
            else
                setStrikethrough( bf.strikethrough );

            if( isSetMask( borderDiagonalUp ) )
                applyFlag( borderDiagonalUp, isDirtyMask( borderDiagonalUp ) && wrap == bf.subscript );
            else
                setWrap( bf.subscript );

            if( isSetMask( borderDiagonalDown ) )
                applyFlag( borderDiagonalDown, isDirtyMask( borderDiagonalDown ) && indent == bf.charset );
            else
                setIndent( bf.charset );
        }
        catch( Throwable ex )
        {
        }
    }

    /*
    * apply a range of text to a font
    */
    public void applyChangedRange( TextStyle s, FontRuns runs )
    {
        // With no runs the style s is merged, and a null s changes nothing; with runs, every run
        // is merged and s is ignored.
        if( runs == null || runs.getRunCount() < 1 )
        {
            if( s != null )
                applyChanged( s );
            return;
        }
        for( int i=0; i < runs.getRunCount(); i++ )
            applyChanged( runs.getFont( i ) );
    }

    /**
     * return the indent value
     */
    public int getIndentValue()
    {
        return indent;
    }

    /**
     * assign all attributes from supplied style
     */
    public void assignAll( TextStyle bf )
    {
        // The setters run in a fixed order inside one try, so if setSizeTwips throws on a negative
        // size the name is already assigned and every later property keeps its old value.
        try
        {
            setFontName( bf.fontName );
            setSizeTwips( bf.fontSize );
            setColorNoAlpha( bf.getShadowColor() );
            setBold( bf.bold );
            setUnderline( bf.italic );
            setAlignment( bf.superscript ? lineMedium : lineThin );
            setItalic( bf.underline );
            setStrikethrough( bf.strikethrough );
            setWrap( bf.subscript );
            setIndent( bf.charset );
        }
        catch( Throwable ex )
        {
        }
    }

    /*
    * assign font properties based on supplied runs. The first run is
    * assigned, the following runs are merged with applyChanged.
    */
    public void assignRange( TextStyle bf, FontRuns runs )
    {
        if( runs == null || runs.getRunCount() < 1 )
        {
            if( bf != null )
                assignAll( bf );
            return;
        }
        // Run 0 is assigned outright so the font starts from it; the later runs can only drop
        // dirty bits or fill properties whose flags were never set.
        assignAll( runs.getFont( 0 ) );
        for( int i=1; i < runs.getRunCount(); i++ )
            applyChanged( runs.getFont( i ) );
    }

    /**
     * sets up the font from the runs found at startIndex..endIndex
     */
    public void applySpan( TextStyle s, FontRuns runs, int startIndex, int endIndex )
    {
        if( runs == null || runs.getRunCount() < 1 )
        {
            if( s != null )
                assignAll( s );
            return;
        }

        // A single run is assigned whatever the indices are.
        if( runs.getRunCount() == 1 )
            assignAll( runs.getFont( 0 ) );
        else
        {
            // The run holding startIndex is assigned, then each position from startIndex+1 to
            // endIndex inclusive is merged through the run that holds it.
            assignAll( runs.getFont( runs.indexOfRunAt( startIndex ) ) );
            for (int i=startIndex+1; i <= endIndex; i++)
                applyChanged( runs.getFont( runs.indexOfRunAt( i ) ) );
        }
    }

    /** set the indent value */
    public void setIndent( int indent )
    {
        this.indent = indent;
        applyFlag( borderDiagonalDown, true );
    }

    public String toString()
    {
        StringBuffer rval = new StringBuffer( super.toString() );
        return rval.toString();
    }

    public void refreshColor()
    {
        resolveColor( color );
    }

    /**
     * write back attributes that were defined in this format
     */
    public void writeTo( TextStyle bf )
    {
        // Nothing is written unless the flag set reports a change; then each property goes back
        // only if its own flag is dirty.
        if( isModified())
       {
          if( isDirty( borderRight ) )
            bf.fontName = fontName;
          if( isDirty( borderHorizontal ) )
            bf.fontSize = sizeTwips;
          if( isDirty( borderLeft ) )
            bf.setShadowColor( color );
          if( isDirty( borderTop ) )
           bf.bold = bold;
          if( isDirty( borderBottom ) )
           bf.italic = underline;
          if( isDirty( borderOuter ) )
           bf.superscript = alignment != lineThin;
          if( isDirty( borderVertical ) )
            bf.underline = italic;
          if( isDirty( borderDiagonal ) )
            bf.strikethrough = strikethrough;
          if( isDirty( borderDiagonalUp ) )
            bf.subscript = wrap;
          if( isDirty( borderDiagonalDown ) )
            bf.charset = indent;

       }
    }

    //
    // Copy support
    //

    public Copyable newInstance( EvalContext copyinfo )
    {
        return new CellFont( this, copyinfo );
    }

    /**
     * copy or clone the specified font
     */
    public void copy( CellSink value, EvalContext copyinfo )
    {
        CellFont font = (CellFont)value;

        fontName = font.fontName;
        sizeTwips = font.sizeTwips;
        // Shares the source's color object instead of copying it.
        color = font.color;
        dirty = font.dirty;
        bold = font.bold;
        underline = font.underline;
        italic = font.italic;
        alignment = font.alignment;
        strikethrough = font.strikethrough;
        wrap = font.wrap;
        indent = font.indent;
        hidden = font.hidden;
        locked = font.locked;
        // The fields are taken first, then the base copy brings over the flag state.
        super.copy( value, copyinfo );
    }

    /**
     *  only BorderCounter flags are accepted
     */
    @Override
    public void setHorizontal( Flag flag ) throws FormatException
    {
       // Accepts only BorderCounter flags; the CellBase version rejects every flag.
       if( !(flag instanceof BorderCounter))
         throw new FormatException();
    }

    private boolean colorEquals( CellFont font )
    {
        // Equal when the dirty flags match and either both are dirty or the colors are equal.
        return ( dirty == font.dirty ) && ( dirty || color.equals( font.color ) );
    }

    public int compare( CellSink value, EvalContext copyinfo )
    {
        int rval = super.compare( value, copyinfo );
        if( rval != 0 )
            return rval;

        CellFont font = (CellFont)value;

        // Yields only 0 or 1, telling equal from different without an order; names are compared by
        // reference first, so two null names count as equal.
        return
        ( ( fontName != font.fontName ) && ( fontName == null || !fontName.equals(
            font.fontName ) ) ) ||
        ( sizeTwips != font.sizeTwips ) ||
        ( !colorEquals( font ) ) ||
        ( bold != font.bold ) ||
        ( underline != font.underline ) ||
        ( italic != font.italic ) ||
        ( alignment != font.alignment ) ||
        ( strikethrough != font.strikethrough ) ||
        ( wrap != font.wrap ) ||
        ( indent != font.indent ) ||
        ( hidden != font.hidden ) ||
        ( locked != font.locked ) ? 1 : 0;
    }

}
