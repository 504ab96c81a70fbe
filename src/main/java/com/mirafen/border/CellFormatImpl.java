/*
 * Keeps a cell's fill state: a pattern kind, a selection state, fore and back palette colours, a
 * flag for whether the fill shows, and a transparency. Each plain setter stores its value and
 * marks what changed through applyFlag with one of the CellFormatting ChangeCounter flags. The
 * merge methods (applyFormat, applyColors and parts of setFormatCodeWithColors) act differently on
 * a part whose mode flag is already set: they store nothing and set that flag to whether it was
 * dirty and the incoming value matches. An unset part takes the incoming value. Numeric codes
 * reach FormatKind constants through getFormatByCode.
 */
package com.mirafen.border;

import com.mirafen.core.FormatException;
import com.mirafen.format.FormatConstants;
import com.mirafen.format.FormatContext;
import com.mirafen.format.FormatOwner;
import com.mirafen.format.FormatRecord;

public class CellFormatImpl extends CellBase implements CellFormatting, FormatConstants {
    /**
     * The pattern kinds (codes 2 to 18) in the order of the presets of the format table.
     */
    public static final FormatKind[] KINDS = { formatCode2, formatCode3, formatCode4, formatCode5,
            formatCode6, formatCode7, formatCode8, formatCode9, formatCode10, formatCode11, formatCode12,
            formatCode13, formatCode14, formatCode15, formatCode16, formatCode17, formatCode18 };


    /**
     * Null when no pattern kind is set; clearFormat, and readRecord through it, put it back to
     * null.
     */
    protected CellFormatting.FormatKind formatKind;
    /**
     * Becomes stateSet whenever setFormatKind runs and stateNone after reset or clearFormat.
     */
    protected CellFormatting.SelectionState selectionState;
    /**
     * Both colours start at palette index 0; reset moves the foreground to 4 and the background to
     * 5.
     */
    protected PaletteColor foreground = new PaletteColor(0);
    protected PaletteColor background = new PaletteColor(0);
    /**
     * Whether the fill shows; setFlagged keeps the foreground colour in step when this changes.
     */
    protected boolean flagged;
    /** 0 is opaque, 1 fully transparent. */
    protected double transparency;
    /**
     * Taken over by copy but not looked at by compare.
     */
    protected boolean fillEnabled;


    protected CellFormatImpl(CellFormatImpl CellFormatImpl, com.mirafen.core.EvalContext evalcontext) {
        super(CellFormatImpl, evalcontext);
    }

    public CellFormatImpl(FormatSource source) {
        super(source);
    }

    @Override
    public void reset() {
        // The base reset runs first; flagged is then cleared directly rather than through
        // setFlagged, so the foreground is not replaced and modeFlag is not marked.
        super.reset();
        flagged = false;
        selectionState = stateNone;
        foreground.setIndex(4);
        background.setIndex(5);
    }

    @Override
    public PaletteColor getForeground() {
        // The stored object goes through resolveColor and is then returned itself, so a caller
        // holding it sees later changes.
        resolveColor(foreground);
        return foreground;
    }

    /**
     * Same result as getForeground; setFlagged and setAutoColors call this one.
     */
    public PaletteColor getForeground2() {
        resolveColor(foreground);
        return foreground;
    }

    @Override
    public PaletteColor getBackground() {
        resolveColor(background);
        return background;
    }

    public PaletteColor getBackground2() {
        resolveColor(background);
        return background;
    }

    @Override
    public FormatKind getFormatKind() {
        return formatKind;
    }

    public SelectionState getSelectionState() {
        return selectionState;
    }

    @Override
    public boolean isTransparentBackground() {
        // Palette index 0 alone decides transparency, whatever the RGB value.
        return background.getIndex() == 0;
    }

    @Override
    public boolean isNoneState() {
        return selectionState == stateNone;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setAutoColors(boolean flag) {
        setFlagged(true);
        // True stores a fresh index-0 colour, which isTransparentBackground reports as
        // transparent. False passes a transparent background back through setBackground, which
        // forces the top byte of its RGB to 0xFF.
        if (flag)
            setBackgroundRawFlagged(new PaletteColor(0));
        else if (isTransparentBackground())
            setBackground(getBackground2());
        applyFlag(modeDirty, true);
    }

    public void setForegroundFlagged(PaletteColor c1) {
        setFlagged(true);
        setForeground(c1);
    }

    public void setForegroundRawFlagged(PaletteColor c1) {
        setFlagged(true);
        setForegroundRaw(c1);
    }

    @Override
    public void setBackground(PaletteColor c1) {
        setFlagged(true);
        // ORs 0xff000000 into the RGB of the passed object itself, e.g. 0x00336699 becomes
        // 0xFF336699; that same object is then kept.
        c1.setRgb(0xff000000 | c1.getRgb());
        background = c1;
        applyFlag(modeBackground, true);
    }

    public void setBackgroundRawFlagged(PaletteColor c1) {
        setFlagged(true);
        // Unlike setBackground, the colour is kept with its RGB as given.
        background = c1;
        applyFlag(modeBackground, true);
    }

    public void setFormatKind(FormatKind code) {
        // Marks the fill shown first, then stores the kind and moves the selection to stateSet.
        setFlagged(true);
        formatKind = code;
        selectionState = stateSet;
        applyFlag(modeFormat, true);
    }

    /**
     * A subclass that keeps the preset of a pattern kind looks it up here. The base keeps nothing
     * beyond the kind.
     */
    protected void applyKind(FormatKind kind) {
    }

    /**
     * The table of preset formats of the owner's book.
     */
    protected FormatContext getFormatTable() {
        // The owner must be a FormatOwner; any other owner makes the cast throw
        // ClassCastException.
        return ((FormatOwner) owner).getFormatContext();
    }

    /**
     * A record without a preset of a subclass's own leaves no pattern kind.
     */
    protected void readRecord(FormatRecord record) {
        clearFormat();
    }

    /**
     * The base writes no property: its pattern kind and colours are not record properties.
     */
    protected void writeRecord(FormatRecord record) {
    }

    /** No pattern kind chosen: the default pattern. */
    public boolean isDefaultPattern() {
        return formatKind == null;
    }

    public FormatKind getPattern() {
        return formatKind;
    }

    /** The code of the pattern kind; only for a fill that has one. */
    public short getPatternCode() {
        // Throws NullPointerException when no kind is set; isDefaultPattern tells that case apart.
        return formatKind.getCode();
    }

    /** The fill shows unless it was unflagged. */
    public boolean isVisible() {
        return flagged;
    }

    public void setVisible(boolean flag) {
        // Goes through setFlagged, so showing or hiding the fill can also replace the foreground
        // colour.
        setFlagged(flag);
    }

    /** A fill without a pattern kind is solid, one with a kind is patterned (FormatConstants). */
    public boolean isSolid() {
        return selectionState == STATE_SOLID;
    }

    /** A patterned fill blends the fore and back colours. */
    public boolean isGradient() {
        return selectionState == STATE_PATTERN;
    }

    public PaletteColor getForeColor() {
        return getForeground();
    }

    public PaletteColor getBackColor() {
        return getBackground();
    }

    public void setForeColor(PaletteColor c1) {
        // Marks modeForeground through setForegroundRaw and FORE_FLAG here; the RGB is kept as
        // given.
        setForegroundRaw(c1);
        applyFlag(FORE_FLAG, true);
    }

    public void setBackColor(PaletteColor c1) {
        setBackgroundRaw(c1);
        applyFlag(BACK_FLAG, true);
    }

    public void setColors(PaletteColor fore, PaletteColor back) {
        // Ends with FORE_FLAG, BACK_FLAG and COLOR_FLAG marked, together with the two colour mode
        // flags.
        setForeColor(fore);
        setBackColor(back);
        applyFlag(COLOR_FLAG, true);
    }

    public double getTransparency() {
        return transparency;
    }

    public void setTransparency(double transparency) {
        // No range check: a value outside 0 to 1 is stored as given.
        this.transparency = transparency;
        applyFlag(TRANSPARENCY_FLAG, true);
    }

    @Override
    public void clearFormat() {
        // Leaves the fill shown but with no kind and stateNone, which isDefaultPattern and
        // isNoneState then report.
        setFlagged(true);
        formatKind = null;
        selectionState = stateNone;
        applyFlag(modeFormat, true);
    }

    public void setFlagged(boolean flag) {
        // Hiding replaces the foreground with palette index 1. Showing a fill that was hidden
        // takes the foreground's palette index and, unless Palette.isAuto accepts it, replaces the
        // foreground with a colour whose RGB is the sheet's resolve of that index; it goes through
        // setForeground, so the top byte becomes 0xFF. Showing an already shown fill leaves the
        // colours alone. modeFlag is marked in every case.
        if (!flag) {
            setForegroundRaw(new PaletteColor(1));
        } else if (!flagged) {
            byte i = getForeground2().getIndex();
            if (!Palette.isAuto(i)) {
                setForeground(new PaletteColor(getSheet().resolve(i), i));
            }
        }
        flagged = flag;
        applyFlag(modeFlag, true);
    }

    private void applyFormat(FormatKind code, PaletteColor fg, PaletteColor bg) {
        // With modeFormat already set nothing is stored: modeFlag and modeFormat both become true
        // only if modeFormat was dirty, the stored kind is the same object as code and the fill
        // shows. Otherwise the kind is stored through setFormatKind. The colours are merged
        // afterwards in both cases.
        if (isSetMask(modeFormat)) {
            boolean b1 = isDirtyMask(modeFormat) && formatKind == code
                    && flagged;
            applyFlag(modeFlag, b1);
            applyFlag(modeFormat, b1);
        } else {
            setFormatKind(code);
        }
        applyColors(fg, bg);
    }

    /**
     * Merges a code with colours: 0 hides the fill, 1 or a valid code outside 2 to 18 clears the
     * kind, and 2 to 18 selects that kind. E.g. code 5 gives formatCode5 and goes to applyFormat,
     * while code 1 skips the lookup. A code that fails CellValue.isValidKind throws before
     * anything changes.
     */
    public void setFormatCodeWithColors(short code, PaletteColor fg, PaletteColor bg)
            throws FormatException {
        if (code == 0) {
            applyColors(fg, bg);
            if (isSetMask(modeFlag)) {
                // Both flags become true only when modeFlag was dirty and the fill is already
                // hidden; an unset modeFlag instead hides the fill.
                boolean b1 = isDirtyMask(modeFlag) && !flagged;
                applyFlag(modeFlag, b1);
                applyFlag(modeFormat, b1);
            } else {
                setFlagged(false);
            }
            return;
        }
        FormatKind kind = code != 1 ? getFormatByCode(code) : null;
        if (kind == null) {
            if (isSetMask(modeFormat)) {
                // A match here needs a dirty modeFormat, no chosen kind and a shown fill.
                boolean b2 = isDirtyMask(modeFormat) && selectionState == stateNone
                        && flagged;
                applyFlag(modeFlag, b2);
                applyFlag(modeFormat, b2);
            } else {
                clearFormat();
            }
            applyColors(fg, bg);
        } else {
            applyFormat(kind, fg, bg);
        }
    }

    /**
     * Sets rather than merges. Code 0 hides the fill with the given colours and marks modeFormat.
     * Code 1, or a valid code outside 2 to 18, clears the kind. Codes 2 to 18 set that kind. Each
     * of these also stores the colours through setColorsRaw. A code that fails
     * CellValue.isValidKind throws before any change.
     */
    public void setCodeColors(short code, PaletteColor a3, PaletteColor a4) throws FormatException {
        if (code == 0) {
            setColorsFlagged(false, a3, a4);
            applyFlag(modeFormat, true);
        } else {
            FormatKind fc = code != 1 ? getFormatByCode(code) : null;
            if (fc == null) {
                resetFormatColors(a3, a4);
            } else {
                setFormatAndColors(fc, a3, a4);
            }
        }
    }

    public void setFormatAndColors(FormatKind fc, PaletteColor a2, PaletteColor a3) {
        setFormatKind(fc);
        setColorsRaw(a2, a3);
    }


    public void resetFormatColors(PaletteColor a2, PaletteColor a3) {
        clearFormat();
        setColorsRaw(a2, a3);
    }

    public void setColorsFlagged(boolean flag, PaletteColor foreground, PaletteColor background) {
        // The colours are stored before the flag changes, so hiding the fill then overwrites the
        // foreground with palette index 1.
        setColorsRaw(foreground, background);
        setFlagged(flag);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Uses the same code mapping as setCodeColors but leaves the colours alone; code 0 hides the
     * fill and keeps the stored kind.
     */
    public void setFormatCode(short code) throws FormatException {
        if (code == 0) {
            setFlagged(false);
            applyFlag(modeFormat, true);
        } else {
            FormatKind kind = code != 1 ? getFormatByCode(code) : null;
            if (kind == null) {
                clearFormat();
            } else {
                setFormatKind(kind);
            }
        }
    }

    public void setForeground(PaletteColor c1) {
        // Forces the top byte of the passed object's RGB to 0xFF in place and keeps that object,
        // without flagging the fill.
        c1.setRgb(0xff000000 | c1.getRgb());
        foreground = c1;
        applyFlag(modeForeground, true);
    }

    public void setForegroundRaw(PaletteColor c1) {
        foreground = c1;
        applyFlag(modeForeground, true);
    }

    public void setBackground2(PaletteColor c1) {
        // Same as setBackground except that the fill is not flagged.
        c1.setRgb(0xff000000 | c1.getRgb());
        background = c1;
        applyFlag(modeBackground, true);
    }

    public void setBackgroundRaw(PaletteColor c1) {
        background = c1;
        applyFlag(modeBackground, true);
    }

    protected void applyColors(PaletteColor c1, PaletteColor c2) {
        // Both colours are merged the same way. With the colour's mode flag already set, the
        // stored colour stays and the flag becomes true only if it was dirty and sameAs the
        // incoming colour. Otherwise the incoming colour is stored as given, which also flags the
        // fill.
        if (isSetMask(modeBackground)) {
            applyFlag(modeBackground, isDirtyMask(modeBackground)
                    && background.sameAs(c1));
        } else {
            setBackgroundRawFlagged(c1);
        }
        if (isSetMask(modeForeground)) {
            applyFlag(modeForeground, isDirtyMask(modeForeground)
                    && foreground.sameAs(c2));
        } else {
            setForegroundRawFlagged(c2);
        }
    }

    protected void setColorsRaw(PaletteColor foreground, PaletteColor background) {
        setBackgroundRawFlagged(foreground);
        setForegroundRawFlagged(background);
    }

    @Override
    public com.mirafen.core.Copyable newInstance(com.mirafen.core.EvalContext evalcontext) {
        return new CellFormatImpl(this, evalcontext);
    }

    @Override
    public void copy(com.mirafen.core.CellSink value, com.mirafen.core.EvalContext context) {
        // The colour objects are shared with the source, not duplicated; the base copy runs after
        // the fields here.
        CellFormatImpl other = (CellFormatImpl) value;
        selectionState = other.selectionState;
        background = other.background;
        foreground = other.foreground;
        formatKind = other.formatKind;
        flagged = other.flagged;
        transparency = other.transparency;
        fillEnabled = other.fillEnabled;
        super.copy(value, context);
    }

    @Override
    public int compare(com.mirafen.core.CellSink value, com.mirafen.core.EvalContext context) {
        int i1 = super.compare(value, context);
        if (i1 != 0)
            return i1;
        // Colours and kind are compared with ==, as references; fillEnabled is not compared, and
        // any difference gives 1.
        CellFormatImpl format = (CellFormatImpl) value;
        boolean b1 = selectionState == format.selectionState;
        boolean b2 = background == format.background;
        boolean b3 = foreground == format.foreground;
        boolean b4 = formatKind == format.formatKind;
        boolean b5 = flagged == format.flagged;
        boolean b6 = Double.compare(transparency, format.transparency) == 0;
        return b1 && b2 && b3 && b4 && b5 && b6 ? 0 : 1;
    }

    @Override
    public void validateFlag(com.mirafen.core.Flagged.Flag flag)
            throws FormatException {
        // Only ChangeCounter flags pass; any other Flag, a BorderCounter or null among them,
        // throws FormatException.
        if (!(flag instanceof ChangeCounter))
            throw new FormatException();
    }

    public void refreshColors() {
        resolveColor(background);
        resolveColor(foreground);
    }

    public FormatKind getFormatByCode(short code) throws FormatException {
        // Codes that fail isValidKind throw. Valid codes outside 2 to 18, such as 0, 1 or 89, fall
        // through the switch to null. E.g. 12 gives formatCode12.
        if (!CellValue.isValidKind(code))
            throw new FormatException();
        switch (code) {
            case 18:
                return formatCode18;

            case 17:
                return formatCode17;

            case 4:
                return formatCode4;

            case 16:
                return formatCode16;

            case 2:
                return formatCode2;

            case 3:
                return formatCode3;

            case 7:
                return formatCode7;

            case 5:
                return formatCode5;

            case 8:
                return formatCode8;

            case 6:
                return formatCode6;

            case 13:
                return formatCode13;

            case 11:
                return formatCode11;

            case 14:
                return formatCode14;

            case 12:
                return formatCode12;

            case 9:
                return formatCode9;

            case 15:
                return formatCode15;

            case 10:
                return formatCode10;
        }
        return null;
    }

}
