/*
 * Exposes one cell's formatting as flat getters and setters, each forwarding to one of three parts
 * a subclass supplies: the CellFont from getFont, the CellAlignment from getCellAlignment and the
 * CellFormatImpl from getBorderInfo. Attribute calls turn a short index into a flag with
 * getAttributeKey and into the flag set holding it with getAttributeHolder, so both switches must
 * cover the same indices. Bulk flag calls also reach getTarget. Several setters wrap a part's
 * failure in CellException, while setVerticalAlign drops it. compare orders by the base value,
 * then the font, then the border info, then the alignment.
 */
package com.mirafen.border;

import com.mirafen.CellException;
import com.mirafen.core.BaseCellValue;
import com.mirafen.core.CellContent;
import com.mirafen.core.EvalContext;
import com.mirafen.core.FlagSet;
import com.mirafen.core.Flagged.Flag;
import com.mirafen.core.FormatException;
import com.mirafen.core.CellSink;

/**
 * Cell formatting facade. It delegates to three parts from the abstract getters: the font,
 * getCellAlignment and getBorderInfo. Flag operations also reach getTarget.
 */
public abstract class Cell3 extends BaseCellValue
{
    /**
     * Set only by setDirty and read only by needsRefresh; copyBase and compare here do not touch
     * it.
     */
    private boolean dirty;

    protected Cell3()
    {
    }

    protected Cell3( Cell3 source, EvalContext copyinfo )
    {
        // Copying is left to the base class; the three parts come from the subclass getters, not
        // from fields of this class.
        super( source, copyinfo );
    }

    //
    // reader access
    //

    /** the font color */
    public PaletteColor getColor()
    {
        // CellFont resolves the color against the sheet palette before returning it, filling rgb
        // from the index or the index from the nearest rgb.
        return getFont().getColor();
    }

    /** the font color */
    public PaletteColor getDisplayColor()
    {
        // Returns the same object as getColor, resolved the same way.
        return getFont().getDisplayColor();
    }

    /** the font name */
    public String getFontName()
    {
        return getFont().getFontName();
    }

    /*
    * the text size in points
    */
    public double getSize()
    {
        // CellFont keeps the size in twips and divides by 20, so 240 twips reads as 12.0.
        return getFont().getSize();
    }

    public short getFillPattern()
    {
        // Returns the code of the alignment's horizontal setting; setFillPattern writes that
        // setting by code.
        return getCellAlignment().getHorizontal().getCode();
    }

    /*
    * the rotation code, or the rotation angle for other rotations
    */
    public short getNumberFormat()
    {
        Alignment.Rotation rotation = getCellAlignment().getRotation();
        // For rotationOther the free angle is returned in place of a code, so the result is either
        // a rotation code or an angle.
        if( rotation == Alignment.rotationOther )
            return getCellAlignment().getRotationAngle();
        else
            return rotation.getCode();
    }

    /**
     * Returns 0 when no validation applies, 1 for the none state,
     * otherwise the code of the format kind.
     */
    public short getValidationType()
    {
        // Checked in order: an unflagged border info gives 0, the none selection state gives 1
        // before the kind is looked at, and a null kind gives 0.
        if( !getBorderInfo().isFlagged() )
            return 0;
        if( getBorderInfo().getSelectionState() == CellFormatting.stateNone )
            return 1;
        CellFormatting.FormatKind kind = getBorderInfo().getFormatKind();
        if( kind == null )
            return 0;

        return kind.getCode();
    }

    public PaletteColor getLeftBorderColor()
    {
        // Left and right read the foreground pair of the border info, top and bottom read the
        // background pair.
        return getBorderInfo().getForeground();
    }

    public PaletteColor getRightBorderColor()
    {
        return getBorderInfo().getForeground2();
    }

    public PaletteColor getTopBorderColor()
    {
        return getBorderInfo().getBackground();
    }

    public PaletteColor getBottomBorderColor()
    {
        return getBorderInfo().getBackground2();
    }

    public short getVerticalAlign()
    {
        // Reads the justify code; getHorizontalAlign below reads the vertical code.
        return getCellAlignment().getJustify().getCode();
    }

    public short getHorizontalAlign()
    {
        return getCellAlignment().getVertical().getCode();
    }

    /** the font weight of the present cell */
    public boolean isBold()
    {
        return getFont().isBold();
    }

    /** the attribute of the present cell */
    public boolean isUnderline()
    {
        return getFont().isUnderline();
    }

    /** the attribute of the present cell */
    public boolean isItalic()
    {
        return getFont().isItalic();
    }

    public boolean hasAlignment()
    {
        // lineThin is the value CellFont.reset and setCentered(false) store, so any other line
        // kind counts as alignment.
        return getFont().getAlignment() != BorderKinds.lineThin;
    }

    public boolean isMerged()
    {
        // Always false; no part is consulted.
        return false;
    }

    public boolean isWrapped()
    {
        return getCellAlignment().isWrapText();
    }

    //
    // writer access
    //

    public void setBold( boolean bold )
    {
        getFont().setBold( bold );
    }

    public void setForegroundColor( PaletteColor color )
    {
        getFont().setColor( color );
    }

    public void setUnderline( boolean underline )
    {
        getFont().setUnderline( underline );
    }

    public void setFontName( String name )
    {
        getFont().setFontName( name );
    }

    public void setSize( double size ) throws CellException
    {
        try
        {
            // CellFont rounds points to twips and throws FormatException for a negative result,
            // which reaches the caller wrapped in CellException.
            getFont().setSize( size );
        }
        catch( Exception ex )
        {
            throw new CellException( ex );
        }
    }

    public void setItalic( boolean italic )
    {
        getFont().setItalic( italic );
    }

    public void setCentered( boolean centered )
    {
        // Stores lineMedium for centered and lineThin otherwise, the pair hasAlignment tests
        // against.
        getFont().setAlignment( centered ? BorderKinds.lineMedium : BorderKinds.lineThin );
    }

    public void setIndent( int indent )
    {
        getFont().setIndent( indent );
    }

    public void setFillPattern( short fillpattern ) throws CellException
    {
        try
        {
            getCellAlignment().setHorizontalCode( fillpattern );
        }
        catch( Exception ex )
        {
            throw new CellException( ex );
        }
    }

    public void setStrikethrough( boolean strike )
    {
    }

    public void setBorderColor( PaletteColor rgb )
    {
    }


    public void setUnsupported( short id ) throws CellException
    {
        throw new CellException( (short) 2 );
    }

    public void setBorderStyle( short style ) throws CellException
    {
        try
        {
            getCellAlignment().setRotationCode( style );
        }
        catch( Exception ex )
        {
            throw new CellException( ex );
        }
    }

    public void setVerticalAlign( short align )
    {
        try
        {
            // A FormatException from the border info is caught and ignored, so the caller gets no
            // sign that a code was rejected.
            getBorderInfo().setFormatCode( align );
        }
        catch( FormatException ex )
        {
        }
    }

    public void setHidden( boolean hidden )
    {
    }

    public void setForeground( PaletteColor color )
    {
        getBorderInfo().setForeground( color );
    }

    public void setForegroundRaw( PaletteColor color )
    {
        getBorderInfo().setForegroundRaw( color );
    }

    public void setBackground( PaletteColor color )
    {
        // Writes through setBackground2, the value getBottomBorderColor reads back.
        getBorderInfo().setBackground2( color );
    }

    public void setBackgroundRaw( PaletteColor color )
    {
        getBorderInfo().setBackgroundRaw( color );
    }

    public void setNumberFormat( short format ) throws CellException
    {
        try
        {
            getCellAlignment().setJustifyCode( format );
        }
        catch( Exception ex )
        {
            throw new CellException( ex );
        }
    }

    public void setWrapped( boolean wrapped )
    {
        getCellAlignment().setWrapText( wrapped );
    }

    /**
     * return the indent value
     */
    public int getIndentValue()
    {
        return getFont().getIndentValue();
    }

    //
    // abstract
    //

    protected abstract CellAlignment getCellAlignment();

    protected abstract CellFormatImpl getBorderInfo();

    protected abstract CellFont getFont();

    //
    // delegate handling interface
    //

    public void clearFlags()
    {
        // Clears both flag kinds, setAllFlags first and then setAllSet, on the border info,
        // alignment, font and target.
        setUnderlineAll( false );
        setBoldAll( false );
    }

    public void setBoldAll( boolean b )
    {
        // Applies setAllSet to the three parts and then the target, the same order setUnderlineAll
        // uses for setAllFlags.
        getBorderInfo().setAllSet( b );
        getCellAlignment().setAllSet( b );
        getFont().setAllSet( b );
        getTarget().setAllSet( b );
    }

    public void setUnderlineAll( boolean b )
    {
        getBorderInfo().setAllFlags( b );
        getCellAlignment().setAllFlags( b );
        getFont().setAllFlags( b );
        getTarget().setAllFlags( b );
    }

    public void setBordersAlign
    (
    short id_v,
    short id_h,
    short angle,
    boolean wrap,
    short justify
    ) throws CellException
    {
        // Forwards the five values in the order vertical, horizontal, angle, wrap, justify; any
        // CellException comes from the alignment part.
        getCellAlignment().setAlignmentCodes( id_v, id_h, angle, wrap, justify );
    }

    public void setBordersRaw
    (
    short _Vertical,
    short _Horizontal,
    short _Rotation,
    boolean _Wrap,
    short _Justify
    ) throws CellException
    {
        getCellAlignment().applyCodes( _Vertical, _Horizontal, _Rotation,
        _Wrap, _Justify );
    }

    //
    // utilities
    //

    public boolean isStyleDefined()
    {
        // True when the alignment part reports a change; isFontDefined and hasBorders ask the
        // other two parts the same way.
        return getCellAlignment().isModified();
    }

    public boolean isFontDefined()
    {
        return getFont().isModified();
    }

    public boolean hasFontValue()
    {
        return getFont().anyDirty();
    }

    public void setProperties( TextStyle properties )
    {
        // Overwrites every font property from the style and raises the flag of each.
        getFont().assignAll( properties );
    }

    public void setPropertiesRange( TextStyle properties, FontRuns range )
    {
        // With no runs the style itself is assigned; otherwise the first run is assigned and the
        // remaining runs are merged into it.
        getFont().assignRange( properties, range );
    }

    public void setPropertiesSpan( TextStyle properties, FontRuns range, int from, int to )
    {
        // from and to are positions that FontRuns maps to runs; the run at from is assigned and
        // each later position merged.
        getFont().applySpan( properties, range, from, to );
    }

    /*
    * merge properties into the font
    */
    public void applyProperties( TextStyle properties )
    {
        // Merges instead of overwriting: a property already set stays dirty only if the style
        // carries the same value.
        getFont().applyChanged( properties );
    }

    /*
    * merge the properties of a range into the font
    */
    public void applyPropertiesRange( TextStyle properties, FontRuns range )
    {
        getFont().applyChangedRange( properties, range );
    }

    public void writeProperties( TextStyle properties )
    {
        // Copies back only the properties whose dirty flag is set in the font.
        getFont().writeTo( properties );
    }

    /**
     * refresh the color of font and borders
     */
    public void refresh()
    {
        // Re-resolves the border colors and the font color against the current palette.
        getBorderInfo().refreshColors();
        getFont().refreshColor();
    }

    public boolean hasBorders()
    {
        return getBorderInfo().isModified();
    }

    public void setBorderColors( short type, PaletteColor color, PaletteColor background )
        throws FormatException
    {
        getBorderInfo().setFormatCodeWithColors( type, color, background );
    }

    public void clearBorderColors( short type, PaletteColor color, PaletteColor background )
        throws FormatException
    {
        getBorderInfo().setCodeColors( type, color, background );
    }

    public void setAttribute( short index, boolean state ) throws FormatException
    {
        // For an unknown index the holder is null, but getAttributeKey throws FormatException
        // first, since Java evaluates the argument before it checks the call target.
        getAttributeHolder( index ).setFlagState( getAttributeKey( index ), state );
    }

    /**
     * set an attribute as a validated flag
     *
     * @param index the attribute index
     * @param state true if the attribute is enabled or set
     * @throws FormatException if index is not a known attribute
     */
    public void setAttributeRaw( short index, boolean state ) throws FormatException
    {
        getAttributeHolder( index ).setValidatedFlag( getAttributeKey( index ), state );
    }

    /**
     * sets the attribute to the opposite of state
     */
    public void unsetAttribute( short index, boolean state ) throws CellException
    {
        // Passes !state, so unsetAttribute(i, true) stores false through setAttributeRaw.
        setAttributeRaw( index, !state );
    }

    public boolean isAttributeSet( short index )
    {
        try
        {
            // An unknown index yields false instead of an exception.
            return getAttributeHolder( index ).isDirtyMask( getAttributeKey( index ) );
        }
        catch( FormatException ex )
        {
            return false;
        }
    }

    public boolean isAttributeEnabled( short index )
    {
        try
        {
            // Uses isDirty where isAttributeSet uses isDirtyMask; an unknown index also yields
            // false.
            return getAttributeHolder( index ).isDirty( getAttributeKey( index ) );
        }
        catch( FormatException ex )
        {
            return false;
        }
    }

    public void setDirty( boolean state )
    {
        dirty = state;
    }

    /**
     * true after setDirty( true ): the owner has to refresh what depends on this format
     */
    public boolean needsRefresh()
    {
        return dirty;
    }

    public boolean isAttributeClear( short index ) throws CellException
    {
        // Because isAttributeEnabled returns false for an unknown index, such an index counts as
        // clear.
        return !isAttributeEnabled( index );
    }

    public void setAllUnderlined()
    {
        setUnderlineAll( true );
    }

    protected Flag getAttributeKey( short index ) throws FormatException
    {
        // Indices 0 to 8 and 19 give font flags, 9 to 12 and 39 alignment keys, 13 to 15
        // border-info modes, 16 and 17 content flags; 18 and every other index throw.
        switch( index )
        {
            case 0:
                return BorderKinds.borderRight;
            case 1:
                return BorderKinds.borderHorizontal;
            case 2:
                return BorderKinds.borderTop;
            case 3:
                return BorderKinds.borderBottom;
            case 4:
                return BorderKinds.borderOuter;
            case 5:
                return BorderKinds.borderVertical;
            case 6:
                return BorderKinds.borderLeft;
            case 7:
                return BorderKinds.borderDiagonal;
            case 8:
                return BorderKinds.borderDiagonalUp;
            case 9:
                return Alignment.horizontalKey;
            case 10:
                return Alignment.verticalKey;
            case 11:
                return Alignment.wrapKey;
            case 12:
                return Alignment.rotationKey;
            case 13:
                return CellFormatting.modeFormat;
            case 14:
                return CellFormatting.modeBackground;
            case 15:
                return CellFormatting.modeForeground;
            case 16:
                return CellContent.primaryFlag;
            case 17:
                return CellContent.secondaryFlag;
            case 19:
                return BorderKinds.borderDiagonalDown;
            case 39:
                return Alignment.justifyKey;
        }
        throw new FormatException();
    }

    /*
    * the flag set that holds the attribute with the given index
    */
    protected FlagSet getAttributeHolder( short index )
    {
        // Must cover exactly the indices getAttributeKey accepts; any other index gives null.
        switch( index )
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 19:
                return getFont();

            case 9:
            case 10:
            case 11:
            case 12:
            case 39:
                return getCellAlignment();

            case 13:
            case 14:
            case 15:
                return getBorderInfo();

            case 16:
            case 17:
                return getTarget();

            default:
                return null;
        }
    }

    public String toString()
    {
        return super.toString();
    }

    ///
    // copy
    ///

    protected void copyBase( CellSink value, EvalContext copyinfo )
    {
        super.copyBase( value, copyinfo );
    }

    public int compare( CellSink value, EvalContext copyinfo )
    {
        // Each stage returns its first nonzero result; past the base comparison, value must be a
        // Cell3 or the cast throws ClassCastException.
        int rval = super.compare( value, copyinfo );
        if( rval != 0 )
            return rval;

        Cell3 cell = (Cell3)value;

        if( ( rval = getFont().compare( cell.getFont(), copyinfo ) ) != 0 )
            return rval;

        if( ( rval = getBorderInfo().compare( cell.getBorderInfo(), copyinfo ) ) != 0 )
            return rval;

        return getCellAlignment().compare( cell.getCellAlignment(), copyinfo );
    }
}
