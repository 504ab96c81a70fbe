/*
 * Abstract style base that builds FormatRecord objects for the SheetRecord taken from its
 * RuleSettings, keeping wrap, shrink and placement flags fixed at construction. A single private
 * buildFormat turns an optional font size, wrap and shrink flags, a colour code, a fill code, a
 * horizontal alignment and a rotation into a record, marking each attribute group as used only
 * when its argument differs from its "none" value. The newStyled, newWrapped, newShrunk and
 * newWrappedShrunk overload families fill in those "none" values and fix the two flags, and the
 * createFormat* names and the cached getters are built on them. Static helpers add border edges to
 * a record, and the nested classes hold the codes the builders accept.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.border.CellBorders;
import com.mirafen.border.PaletteColor;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.TypeTag;
import com.mirafen.core.CellSink;

/**
 * Provides styling helpers for generating and manipulating {@link FormatRecord} instances.
 */
public abstract class FormatBase extends StyleBase {

    /**
     * Sheet every built record belongs to; read once from the settings.
     */
    private final SheetRecord context;
    /**
     * Exposed by isWrapped; buildFormat takes its own wrap flag per call instead.
     */
    private final boolean wrapped;
    private final boolean shrinkToFit;
    /**
     * Returned by both getMode and getPlacement.
     */
    private final Placement mode;

    /**
     * Lazily built records, null until their getter first runs.
     */
    private FormatRecord defaultFormat;
    private FormatRecord leftFormat;
    private FormatRecord rightFormat;
    private FormatRecord centerFormat;

    /**
     * Lazily built wrapped records, null until their getter first runs.
     */
    private FormatRecord topFormat;
    private FormatRecord topLeftFormat;
    private FormatRecord topRightFormat;
    private FormatRecord topCenterFormat;

    protected FormatBase(RuleSettings settings, boolean wrapped, boolean shrinkToFit, Placement mode) {
        this.context = settings.getSheet();
        this.wrapped = wrapped;
        this.shrinkToFit = shrinkToFit;
        this.mode = mode;
    }

    /**
     * Both flags default to false.
     */
    protected FormatBase(RuleSettings settings, Placement mode) {
        this(settings, false, false, mode);
    }

    /**
     * Placement defaults to OUTSIDE.
     */
    protected FormatBase(RuleSettings settings) {
        this(settings, Placement.OUTSIDE);
    }

    /**
     * Final and throwing UnsupportedOperationException, so subclasses cannot supply formats
     * through this inherited hook and use the record builders instead.
     */
    @Override
    protected final Copyable createFormat(EvalContext evalContext) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected final void applyFormat(CellSink value, EvalContext evalContext) {
        throw new UnsupportedOperationException();
    }

    public final SheetRecord getContext() {
        return context;
    }

    public boolean isWrapped() {
        return wrapped;
    }

    public boolean isShrinkToFit() {
        return shrinkToFit;
    }

    public Placement getMode() {
        return mode;
    }

    @Override
    public Placement getPlacement() {
        return mode;
    }

    /**
     * Sets the style and color of the top edge of the record.
     */
    protected static void applyTopBorder(FormatRecord record, ValueKind edgeStyle, OperandKind edgeColor) {
        // Sets both the general border flag and the edge flag, then writes the style and colour
        // codes into the record's CellBorders; each call builds a fresh PaletteColor from the
        // colour code.
        record.setBorderUsed(true);
        record.setTopBorderUsed(true);
        CellBorders border = record.getBorders();
        border.topStyle = edgeStyle.toByte();
        border.topEdge = new PaletteColor(edgeColor.toByte());
    }

    /**
     * Sets the style and color of the bottom edge of the record.
     */
    protected static void applyBottomBorder(FormatRecord record, ValueKind edgeStyle, OperandKind edgeColor) {
        record.setBorderUsed(true);
        record.setBottomBorderUsed(true);
        CellBorders border = record.getBorders();
        border.bottomStyle = edgeStyle.toByte();
        border.bottomEdge = new PaletteColor(edgeColor.toByte());
    }

    /**
     * Sets the style and color of the left edge of the record.
     */
    protected static void applyLeftBorder(FormatRecord record, ValueKind edgeStyle, OperandKind edgeColor) {
        record.setBorderUsed(true);
        record.setLeftBorderUsed(true);
        CellBorders border = record.getBorders();
        border.leftStyle = edgeStyle.toByte();
        border.leftEdge = new PaletteColor(edgeColor.toByte());
    }

    /**
     * Sets the style and color of the right edge of the record.
     */
    protected static void applyRightBorder(FormatRecord record, ValueKind edgeStyle, OperandKind edgeColor) {
        record.setBorderUsed(true);
        record.setRightBorderUsed(true);
        CellBorders border = record.getBorders();
        border.rightStyle = edgeStyle.toByte();
        border.rightEdge = new PaletteColor(edgeColor.toByte());
    }

    /**
     * Marks the outline border as used and sets its style and color.
     */
    protected static void applyBorderStyle(FormatRecord record, ValueKind edgeStyle, OperandKind edgeColor) {
        record.setBorderUsed(true);
        record.setOutlineUsed(true);
        // Unlike the edge helpers, this writes the style and colour codes straight onto the record
        // rather than into its CellBorders.
        record.setOutlineStyle(edgeStyle.toByte());
        record.setOutlineColor(edgeColor.toByte());
    }

    /**
     * Marks the inside border as used and sets its style and color.
     */
    protected static void applyBorderColor(FormatRecord record, ValueKind edgeStyle, OperandKind edgeColor) {
        record.setBorderUsed(true);
        // Sets the inside group, not the outline, although the method is named for colour; both
        // style and colour are written.
        record.setInsideUsed(true);
        record.setInsideStyle(edgeStyle.toByte());
        record.setInsideColor(edgeColor.toByte());
    }

    /**
     * A blank record for the sheet with only its date flag set; none of the used flags are
     * touched.
     */
    protected final FormatRecord newFormat(boolean isDate) {
        FormatRecord record = new FormatRecord(context);
        record.setDate(isDate);
        return record;
    }

    /**
     * Each argument left at its "none" value leaves its group unmarked. Example:
     * newWrapped(SIZE_12, Alignment.LEFT) marks font size 12, the font style group with wrap on
     * and horizontal alignment code 1, while colour and fill stay unset because ARG_0 and REF_1
     * are passed.
     */
    private FormatRecord buildFormat(FontSize fontSize, boolean wrapped, boolean shrinkToFit,
            ArgKind alignmentKind, RefKind fontTypeKind, Alignment textAlignment, com.mirafen.border.Orientation.Rotation rotation) {
        FormatRecord result = new FormatRecord(context);
        // A null size, as FontSize.DEFAULT is, leaves the font size unset.
        if (fontSize != null) {
            result.setFontUsed(true);
            result.setFontSizeUsed(true);
            result.setFontSize(fontSize.getWidth());
        }

        // The font style group is marked once for either flag, and each flag is then set on its
        // own.
        if (wrapped || shrinkToFit) {
            result.setFontUsed(true);
            result.setFontStyleUsed(true);
            if (wrapped) {
                result.setWrapped(true);
            }
            if (shrinkToFit) {
                result.setShrinkToFit(true);
            }
        }

        // ARG_0 means no colour; any other code becomes a PaletteColor built from it.
        if (alignmentKind != ArgKind.ARG_0) {
            result.setColorUsed(true);
            result.setColor(new PaletteColor(alignmentKind.getCode()));
        }

        // REF_1 means no fill; any other code sets pattern 1 with a pattern colour made from the
        // code.
        if (fontTypeKind != RefKind.REF_1) {
            result.setPatternUsed(true);
            result.setPattern((byte)1);
            result.setPatternColorUsed(true);
            result.setPatternColor(new PaletteColor(fontTypeKind.toByte()));
        }

        // Alignment.NONE is null, so a null alignment skips this group.
        if (textAlignment != Alignment.NONE) {
            result.setAlignmentUsed(true);
            result.setHorizontalAlignmentUsed(true);
            result.setHorizontalAlignment(textAlignment.getCode());
        }

        // Compared by reference with rotationNone; any other rotation sets its value.
        if (rotation != com.mirafen.border.Orientation.rotationNone) {
            result.setAlignmentUsed(true);
            result.setRotationUsed(true);
            result.setRotation(rotation.getValue());
        }
        return result;
    }

    /**
     * Neither wraps nor shrinks; the shorter overloads below pass ARG_0, REF_1, Alignment.NONE and
     * rotationNone for what they omit.
     */
    protected final FormatRecord newStyled(FontSize fontSize, ArgKind alignmentKind,
            RefKind fontTypeKind, Alignment textAlignment,
            com.mirafen.border.Orientation.Rotation rotation) {

        return buildFormat(fontSize, false, false, alignmentKind, fontTypeKind, textAlignment, rotation);
    }

    protected final FormatRecord newStyled(FontSize fontSize, ArgKind alignmentKind, RefKind fontTypeKind, Alignment textAlignment) {
        return newStyled(fontSize, alignmentKind, fontTypeKind, textAlignment, com.mirafen.border.Orientation.rotationNone);
    }

    protected final FormatRecord newStyled(FontSize fontSize, Alignment textAlignment,
            com.mirafen.border.Orientation.Rotation rotation) {

        return newStyled(fontSize, ArgKind.ARG_0, RefKind.REF_1, textAlignment, rotation);
    }

    protected final FormatRecord newStyled(FontSize fontSize, Alignment textAlignment) {
        return newStyled(fontSize, ArgKind.ARG_0, RefKind.REF_1, textAlignment);
    }

    /**
     * Yields a record carrying at most a font size.
     */
    protected final FormatRecord newStyled(FontSize fontSize) {
        return newStyled(fontSize, Alignment.NONE);
    }

    /**
     * Same argument chain as newStyled, but with wrap on.
     */
    protected final FormatRecord newWrapped(FontSize fontSize, ArgKind alignmentKind,
            RefKind fontTypeKind, Alignment textAlignment,
            com.mirafen.border.Orientation.Rotation rotation) {

        return buildFormat(fontSize, true, false, alignmentKind, fontTypeKind, textAlignment, rotation);
    }

    protected final FormatRecord newWrapped(FontSize fontSize, ArgKind alignmentKind, RefKind fontTypeKind, Alignment textAlignment) {
        return newWrapped(fontSize, alignmentKind, fontTypeKind, textAlignment, com.mirafen.border.Orientation.rotationNone);
    }

    protected final FormatRecord newWrapped(FontSize fontSize, Alignment textAlignment) {
        return newWrapped(fontSize, ArgKind.ARG_0, RefKind.REF_1, textAlignment);
    }

    protected final FormatRecord newWrapped(FontSize fontSize) {
        return newWrapped(fontSize, Alignment.NONE);
    }

    /**
     * Same argument chain, but with shrink to fit on.
     */
    protected final FormatRecord newShrunk(FontSize fontSize, ArgKind alignmentKind,
            RefKind fontTypeKind, Alignment textAlignment,
            com.mirafen.border.Orientation.Rotation rotation) {

        return buildFormat(fontSize, false, true, alignmentKind, fontTypeKind, textAlignment, rotation);
    }

    protected final FormatRecord newShrunk(FontSize fontSize, ArgKind alignmentKind, RefKind fontTypeKind, Alignment textAlignment) {
        return newShrunk(fontSize, alignmentKind, fontTypeKind, textAlignment, com.mirafen.border.Orientation.rotationNone);
    }

    protected final FormatRecord newShrunk(FontSize fontSize, Alignment textAlignment) {
        return newShrunk(fontSize, ArgKind.ARG_0, RefKind.REF_1, textAlignment);
    }

    protected final FormatRecord newShrunk(FontSize fontSize) {
        return newShrunk(fontSize, Alignment.NONE);
    }

    /**
     * Same argument chain, with both wrap and shrink to fit on.
     */
    protected final FormatRecord newWrappedShrunk(FontSize fontSize, ArgKind alignmentKind,
            RefKind fontTypeKind, Alignment textAlignment,
            com.mirafen.border.Orientation.Rotation rotation) {

        return buildFormat(fontSize, true, true, alignmentKind, fontTypeKind, textAlignment, rotation);
    }

    protected final FormatRecord newWrappedShrunk(FontSize fontSize, ArgKind alignmentKind, RefKind fontTypeKind, Alignment textAlignment) {
        return newWrappedShrunk(fontSize, alignmentKind, fontTypeKind, textAlignment, com.mirafen.border.Orientation.rotationNone);
    }

    protected final FormatRecord newWrappedShrunk(FontSize fontSize, Alignment textAlignment) {
        return newWrappedShrunk(fontSize, ArgKind.ARG_0, RefKind.REF_1, textAlignment);
    }

    protected final FormatRecord newWrappedShrunk(FontSize fontSize) {
        return newWrappedShrunk(fontSize, Alignment.NONE);
    }

    /**
     * These four build a new record on every call, at default size with no alignment, and differ
     * only in their flags: none here, wrap in the next, shrink in the third and both in the last.
     */
    protected final FormatRecord plainFormat() {
        return this.newStyled(FontSize.DEFAULT);
    }

    protected final FormatRecord leftAlignedFormat() {
        return this.newWrapped(FontSize.DEFAULT);
    }

    protected final FormatRecord topAlignedFormat() {
        return this.newShrunk(FontSize.DEFAULT);
    }

    protected final FormatRecord bottomAlignedFormat() {
        return this.newWrappedShrunk(FontSize.DEFAULT);
    }

    /**
     * Built on first call and then returned as the same object, so a caller that changes it
     * changes it for every later caller.
     */
    protected FormatRecord getDefaultFormat() {
        if (defaultFormat == null) {
            defaultFormat = newStyled(FontSize.DEFAULT);
        }
        return defaultFormat;
    }

    /**
     * Cached default-size record with horizontal alignment CENTER, code 2.
     */
    protected FormatRecord getLeftFormat() {
        if (leftFormat == null) {
            leftFormat = newStyled(FontSize.DEFAULT, Alignment.CENTER);
        }
        return leftFormat;
    }

    /**
     * Cached default-size record with horizontal alignment LEFT, code 1.
     */
    protected FormatRecord getRightFormat() {
        if (rightFormat == null) {
            rightFormat = newStyled(FontSize.DEFAULT, Alignment.LEFT);
        }
        return rightFormat;
    }

    /**
     * Cached record with no font size and horizontal alignment RIGHT, code 3.
     */
    protected FormatRecord getCenterFormat() {
        if (centerFormat == null) {
            centerFormat = newStyled(null, Alignment.RIGHT);
        }
        return centerFormat;
    }

    /**
     * Cached wrapped record at default size with no alignment.
     */
    protected FormatRecord getTopFormat() {
        if (topFormat == null) {
            topFormat = newWrapped(FontSize.DEFAULT);
        }
        return topFormat;
    }

    /**
     * Cached wrapped record with horizontal alignment CENTER.
     */
    protected FormatRecord getTopLeftFormat() {
        if (topLeftFormat == null) {
            topLeftFormat = newWrapped(FontSize.DEFAULT, Alignment.CENTER);
        }
        return topLeftFormat;
    }

    /**
     * Cached wrapped record with horizontal alignment LEFT.
     */
    protected FormatRecord getTopRightFormat() {
        if (topRightFormat == null) {
            topRightFormat = newWrapped(FontSize.DEFAULT, Alignment.LEFT);
        }
        return topRightFormat;
    }

    /** The autoformat names of the builders: Of is plain, For wraps, With shrinks to fit. */
    protected final FormatRecord createFormatOf(FontSize fontSize, ArgKind alignmentKind, RefKind fontTypeKind, Alignment textAlignment) {
        return newStyled(fontSize, alignmentKind, fontTypeKind, textAlignment);
    }

    protected final FormatRecord createFormatOf(FontSize fontSize, Alignment textAlignment) {
        return newStyled(fontSize, textAlignment);
    }

    protected final FormatRecord createFormatOf(FontSize fontSize) {
        return newStyled(fontSize);
    }

    protected final FormatRecord createFormatFor(FontSize fontSize, ArgKind alignmentKind, RefKind fontTypeKind, Alignment textAlignment) {
        return newWrapped(fontSize, alignmentKind, fontTypeKind, textAlignment);
    }

    protected final FormatRecord createFormatFor(FontSize fontSize, Alignment textAlignment) {
        return newWrapped(fontSize, textAlignment);
    }

    protected final FormatRecord createFormatFor(FontSize fontSize) {
        return newWrapped(fontSize);
    }

    /**
     * The createFormatWith family has just this four-argument form.
     */
    protected final FormatRecord createFormatWith(FontSize fontSize, ArgKind alignmentKind, RefKind fontTypeKind, Alignment textAlignment) {
        return newShrunk(fontSize, alignmentKind, fontTypeKind, textAlignment);
    }

    /** The cached left-aligned record. */
    protected FormatRecord getLeftAlignedFormat() {
        // Returns the same cached object as getRightFormat, whose alignment is LEFT.
        return getRightFormat();
    }

    /** The cached record without attributes. */
    protected FormatRecord getPlainFormat() {
        // Returns the same cached object as getDefaultFormat.
        return getDefaultFormat();
    }

    /** A new record that frames its area with an outer border. */
    protected FormatRecord getBorderedFormat() {
        // plainFormat gives a fresh record, so setting the outer border here does not touch the
        // cached default.
        FormatRecord record = plainFormat();
        record.setOuterBorder(true);
        return record;
    }

    /**
     * Cached wrapped record with horizontal alignment RIGHT.
     */
    protected FormatRecord getTopCenterFormat() {
        if (topCenterFormat == null) {
            topCenterFormat = newWrapped(FontSize.DEFAULT, Alignment.RIGHT);
        }
        return topCenterFormat;
    }

    /**
     * Horizontal alignment codes 0 to 3, passed to setHorizontalAlignment through getCode; NONE is
     * null, which buildFormat reads as no alignment.
     */
    public static class Alignment extends TypeTag {

        public final static Alignment NONE = null;
        public final static Alignment GENERAL = new Alignment(0);
        public final static Alignment LEFT = new Alignment(1);
        public final static Alignment CENTER = new Alignment(2);
        public final static Alignment RIGHT = new Alignment(3);

        Alignment(int alignmentId) {
            super((short) alignmentId);
        }

    }

    /**
     * Edge style codes 0 to 13, handed to the border helpers as bytes through toByte.
     */
    public static class ValueKind extends TypeTag {

        private byte toByte() { return (byte)this.getCode(); }

        public final static ValueKind VALUE_0 = new ValueKind((byte) 0);
        public final static ValueKind VALUE_1 = new ValueKind((byte) 1);
        public final static ValueKind VALUE_2 = new ValueKind((byte) 2);
        public final static ValueKind VALUE_3 = new ValueKind((byte) 3);

        public final static ValueKind VALUE_4 = new ValueKind((byte) 4);
        public final static ValueKind VALUE_5 = new ValueKind((byte) 5);
        public final static ValueKind VALUE_6 = new ValueKind((byte) 6);
        public final static ValueKind VALUE_7 = new ValueKind((byte) 7);

        public final static ValueKind VALUE_8 = new ValueKind((byte) 8);
        public final static ValueKind VALUE_9 = new ValueKind((byte) 9);
        public final static ValueKind VALUE_10 = new ValueKind((byte) 10);
        public final static ValueKind VALUE_11 = new ValueKind((byte) 11);

        public final static ValueKind VALUE_12 = new ValueKind((byte) 12);
        public final static ValueKind VALUE_13 = new ValueKind((byte) 13);
        /** Named edge styles: thin, hair and thick lines. */
        public final static ValueKind SINGLE = VALUE_1;
        public final static ValueKind LIGHT = VALUE_7;
        public final static ValueKind HEAVY = VALUE_5;

        ValueKind(byte value) {
            super((short) value);
        }
    }

    /**
     * Edge colour codes for the border helpers, each turned into a byte by toByte.
     */
    public static class OperandKind extends TypeTag {

        protected byte toByte() { return (byte)this.getCode(); }

        public final static OperandKind OPERAND_1 = new OperandKind((byte) 1);

        public final static OperandKind OPERAND_4 = new OperandKind((byte) 4);
        public final static OperandKind OPERAND_5 = new OperandKind((byte) 5);
        public final static OperandKind OPERAND_6 = new OperandKind((byte) 6);
        public final static OperandKind OPERAND_7 = new OperandKind((byte) 7);

        public final static OperandKind OPERAND_65 = new OperandKind((byte) 65);
        public final static OperandKind OPERAND_66 = new OperandKind((byte) 66);
        public final static OperandKind OPERAND_16 = new OperandKind((byte) 16);
        public final static OperandKind OPERAND_18 = new OperandKind((byte) 18);

        public final static OperandKind OPERAND_19 = new OperandKind((byte) 19);
        public final static OperandKind OPERAND_26 = new OperandKind((byte) 26);
        public final static OperandKind OPERAND_31 = new OperandKind((byte) 31);
        public final static OperandKind OPERAND_51 = new OperandKind((byte) 51);

        public final static OperandKind OPERAND_54 = new OperandKind((byte) 54);
        public final static OperandKind OPERAND_55 = new OperandKind((byte) 55);
        public final static OperandKind OPERAND_56 = new OperandKind((byte) 56);
        public final static OperandKind OPERAND_58 = new OperandKind((byte) 58);

        public final static OperandKind OPERAND_59 = new OperandKind((byte) 59);
        public final static OperandKind OPERAND_60 = new OperandKind((byte) 60);
        public final static OperandKind OPERAND_62 = new OperandKind((byte) 62);
        public final static OperandKind OPERAND_63 = new OperandKind((byte) 63);
        /** Named edge colours: the text colour and a grey. */
        public final static OperandKind PRIMARY = OPERAND_1;
        public final static OperandKind SECONDARY = OPERAND_55;

        OperandKind(byte index) {
            super((short) index);
        }
    }

    /**
     * Fill colour codes; REF_1 is the value buildFormat treats as no fill, and any other one
     * becomes the pattern colour.
     */
    public static class RefKind extends TypeTag {

        protected byte toByte() { return (byte)this.getCode(); }

        public final static RefKind REF_1 = new RefKind((byte) 1);

        public final static RefKind REF_4 = new RefKind((byte) 4);
        public final static RefKind REF_5 = new RefKind((byte) 5);
        public final static RefKind REF_6 = new RefKind((byte) 6);
        public final static RefKind REF_7 = new RefKind((byte) 7);

        public final static RefKind REF_65 = new RefKind((byte) 65);
        public final static RefKind REF_66 = new RefKind((byte) 66);
        public final static RefKind REF_16 = new RefKind((byte) 16);
        public final static RefKind REF_18 = new RefKind((byte) 18);

        public final static RefKind REF_19 = new RefKind((byte) 19);
        public final static RefKind REF_26 = new RefKind((byte) 26);
        public final static RefKind REF_31 = new RefKind((byte) 31);
        public final static RefKind REF_51 = new RefKind((byte) 51);

        public final static RefKind REF_54 = new RefKind((byte) 54);
        public final static RefKind REF_55 = new RefKind((byte) 55);
        public final static RefKind REF_56 = new RefKind((byte) 56);
        public final static RefKind REF_58 = new RefKind((byte) 58);

        public final static RefKind REF_59 = new RefKind((byte) 59);
        public final static RefKind REF_60 = new RefKind((byte) 60);
        public final static RefKind REF_62 = new RefKind((byte) 62);
        public final static RefKind REF_63 = new RefKind((byte) 63);
        /** Named fills: none, a light highlight, a grey band and an accent colour. */
        public final static RefKind STANDARD = REF_1;
        public final static RefKind HIGHLIGHT = REF_26;
        public final static RefKind ALTERNATE = REF_55;
        public final static RefKind ACCENT = REF_31;

        RefKind(byte index) {
            super((short) index);
        }
    }

    /**
     * Colour codes for buildFormat, read through getCode; ARG_0 is treated as no colour.
     */
    public static class ArgKind extends TypeTag {

        public final static ArgKind ARG_0 = new ArgKind((byte) 0);

        public final static ArgKind ARG_4 = new ArgKind((byte) 4);
        public final static ArgKind ARG_64 = new ArgKind((byte) 64);
        public final static ArgKind ARG_5 = new ArgKind((byte) 5);
        public final static ArgKind ARG_6 = new ArgKind((byte) 6);

        public final static ArgKind ARG_7 = new ArgKind((byte) 7);
        public final static ArgKind ARG_65 = new ArgKind((byte) 65);
        public final static ArgKind ARG_66 = new ArgKind((byte) 66);
        public final static ArgKind ARG_16 = new ArgKind((byte) 16);

        public final static ArgKind ARG_18 = new ArgKind((byte) 18);
        public final static ArgKind ARG_19 = new ArgKind((byte) 19);
        public final static ArgKind ARG_26 = new ArgKind((byte) 26);
        public final static ArgKind ARG_31 = new ArgKind((byte) 31);

        public final static ArgKind ARG_51 = new ArgKind((byte) 51);
        public final static ArgKind ARG_54 = new ArgKind((byte) 54);
        public final static ArgKind ARG_55 = new ArgKind((byte) 55);
        public final static ArgKind ARG_56 = new ArgKind((byte) 56);

        public final static ArgKind ARG_58 = new ArgKind((byte) 58);
        public final static ArgKind ARG_59 = new ArgKind((byte) 59);
        public final static ArgKind ARG_60 = new ArgKind((byte) 60);
        public final static ArgKind ARG_62 = new ArgKind((byte) 62);
        public final static ArgKind ARG_63 = new ArgKind((byte) 63);
        /** Named font colours: none, white (on a dark fill) and an accent colour. */
        public final static ArgKind STANDARD = ARG_0;
        public final static ArgKind ALTERNATE = ARG_4;
        public final static ArgKind ACCENT = ARG_5;

        ArgKind(byte index) {
            super((short) index);
        }
    }

    /**
     * Font sizes whose width goes to setFontSize; DEFAULT is null, which buildFormat reads as no
     * size.
     */
    public static class FontSize {

        public final static FontSize DEFAULT = null;
        public final static FontSize SIZE_9 = new FontSize(9);
        public final static FontSize SIZE_10 = new FontSize(10);
        public final static FontSize SIZE_11 = new FontSize(11);
        public final static FontSize SIZE_12 = new FontSize(12);
        public final static FontSize SIZE_16 = new FontSize(16);
        /** Named sizes of the autoformats. */
        public final static FontSize REGULAR = SIZE_10;
        public final static FontSize MEDIUM = SIZE_12;
        public final static FontSize LARGE = SIZE_16;

        final double width;

        private double getWidth() { return this.width; }

        FontSize(double width) {
            this.width = width;
        }
    }

    /**
     * Three distinct instances with no fields, told apart only by identity.
     */
    public static class Placement {

        public final static Placement NONE = new Placement();
        public final static Placement OUTSIDE = new Placement();
        public final static Placement INSIDE = new Placement();

    }

}
