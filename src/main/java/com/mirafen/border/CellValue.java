/*
 * Holds a kind number, two int slots named row and column, an explicit flag and a payload, and
 * answers the ShapeFormat queries from kind ranges. The single-field setters hasFlag, setKind and
 * hasAttribute report whether anything changed and always clear the explicit flag. loadFrom fills
 * kind, row and column from a SheetController's cell format, with row and column taken from
 * palette indexes; saveTo writes them back through CellFormatImpl.setCodeColors.
 */
package com.mirafen.border;

import com.mirafen.core.FormatException;
import com.mirafen.sheet.SheetController;

/**
 * A cell value with its kind, row, column and payload.
 */
public class CellValue extends ShapeFormat {
    private int row;
    private int column;
    private int kind;
    private boolean explicit;
    /**
     * The payload object; a String for kind 89, a byte array for kinds 90 and 91.
     */
    private Object payload;

    public static com.mirafen.core.Guid[] defaults = null;


    public CellValue() {
        // Starting explicit also sets kind 1, row 1 and column 0 through update.
        setExplicit(true);
    }

    public CellValue(int kind, int row, int column, boolean explicit) {
        // The fields start at 0 and false, so update stores the arguments whenever any of them
        // differs from those.
        update(kind, row, column, explicit);
    }

    @Override
    public com.mirafen.core.Copyable newInstance(com.mirafen.core.EvalContext context) {
        // Returns a fresh default value, not a copy of this one, and ignores the context.
        CellValue cellvalue = new CellValue();
        return cellvalue;
    }

    @Override
    public void copy(com.mirafen.core.CellSink value, com.mirafen.core.EvalContext context) {
        // The cast throws ClassCastException for a value that is no ShapeFormat; a ShapeFormat
        // that is not a CellValue is ignored.
        copyFrom((ShapeFormat) value);
    }

    public void copyFrom(CellValue CellValue) {
        this.row = CellValue.row;
        this.column = CellValue.column;
        this.kind = CellValue.kind;
        this.explicit = CellValue.explicit;
        // The payload reference is shared, so a byte array ends up held by both values.
        this.payload = CellValue.payload;
    }

    public void copyFrom(ShapeFormat ShapeFormat) {
        if (ShapeFormat instanceof CellValue)
            copyFrom((CellValue) ShapeFormat);
    }

    private boolean bytesEqual(Object b1, Object b2) {
        // Equal only for the same reference, or for two byte arrays of the same length with the
        // same bytes; a null or a non-array on either side gives false.
        if (b1 == b2) return true;
        if (b1 == null || b2 == null || !(b1 instanceof byte[]) || !(b2 instanceof byte[]))
            return false;
        byte[] b1b = (byte[]) b1, b2b = (byte[]) b2;
        if (b1b.length != b2b.length)
            return false;
        for (int i = 0; i < b1b.length; i++)
            if (b1b[i] != b2b[i])
                return false;
        return true;
    }

    private boolean stringsEqual(Object s1, Object s2) {
        if (s1 == s2) return true;
        if (s1 == null || s2 == null || !(s1 instanceof String) || !(s2 instanceof String))
            return false;
        return s1.equals(s2);
    }

    private boolean valuesEqual(Object v1, Object v2) {
        // The first value's type picks the test: a String is compared as a string and anything
        // else as a byte array, so two distinct non-array objects never match.
        if (v1 == v2) return true;
        if (v1 == null || v2 == null)
            return false;
        else if (v1 instanceof String) return stringsEqual(v1, v2);
        else return bytesEqual(v1, v2);
    }

    @Override
    public int compare(com.mirafen.core.CellSink value, com.mirafen.core.EvalContext context) {
        // 0 for the same object, or for a CellValue with equal row, column, kind, explicit flag
        // and payload; anything else gives 1, never a negative number.
        if (value == this)
            return 0;
        if (!(value instanceof CellValue))
            return 1;
        CellValue CellValue = (CellValue) value;

        boolean nEqual = this.row == CellValue.row && this.column == CellValue.column;
        boolean kindEqual = this.kind == CellValue.kind;
        boolean explicitEqual = this.explicit == CellValue.explicit;
        boolean valueEqual = valuesEqual(this.payload, CellValue.payload);

        return nEqual && kindEqual && explicitEqual && valueEqual ? 0 : 1;
    }

    @Override
    public int getStyleIndex() {
        return row;
    }

    public int getKind() {
        return kind;
    }

    /**
     * The first color value (for a canvas pen, its color).
     */
    public int getRow() {
        return row;
    }

    /**
     * The second color value.
     */
    public int getColumn() {
        return column;
    }

    public String getStringValue() {
        return isShrinkToFit() ? (String) payload : null;
    }

    @Override
    public int getFormatIndex() {
        return column;
    }

    public boolean isExplicit() {
        return explicit;
    }

    public static boolean isBooleanKind(int i) {
        return i >= 51 && i <= 64;
    }

    @Override
    public boolean isUnderline() {
        return isBooleanKind(kind);
    }

    @Override
    public boolean isBold() {
        return kind == 0;
    }

    public static boolean isNumberKind(int i1) {
        // Kinds 2 to 49 and also 90; kind 50 falls in no named range.
        return i1 >= 2 && i1 <= 49 || isBinaryKind(i1);
    }

    public static boolean isFormulaKind(int i1) {
        return i1 >= 65 && i1 <= 88;
    }

    public static boolean isStringKind(int i1) {
        return i1 == 89;
    }

    public static boolean isBinaryKind(int i1) {
        return i1 == 90;
    }

    public static boolean isImageKind(int i1) {
        return i1 == 91;
    }

    public static boolean isSpecialKind(int i1) {
        return isFormulaKind(i1) || isStringKind(i1) || isImageKind(i1);
    }

    @Override
    public boolean isItalic() {
        // Kind 90 counts here even with a null payload, because isNumberKind accepts 90 by itself.
        return isNumberKind(kind) || isBinaryValue();
    }

    @Override
    public boolean isWrapped() {
        return kind == 1;
    }

    @Override
    public void clear2() {
        kind = 1;
    }

    public boolean isFormulaValue() {
        return isFormulaKind(kind);
    }

    @Override
    public boolean isShrinkToFit() {
        // getStringValue depends on this, so kind 89 with a byte array payload gives null there.
        return kind == 89 && payload != null && payload instanceof String;
    }

    public boolean isBinaryValue() {
        return kind == 90 && payload != null && payload instanceof byte[];
    }

    public boolean isImageValue() {
        return kind == 91 && payload != null && payload instanceof byte[];
    }

    @Override
    public boolean isStrikeout() {
        return isFormulaValue() || isShrinkToFit() || isImageValue();
    }

    public static boolean isValidKind(int i1) {
        // Accepts 0 to 91: 0 to 89 directly, 90 through isNumberKind and 91 through isImageKind.
        // Negatives and anything above 91 fail, e.g. 92.
        return i1 >= 0 && i1 <= 89
                || isSpecialKind(i1) || isNumberKind(i1);
    }

    public boolean update(int kind, int row, int column, boolean explicit) {
        // All four fields are written together, and only when at least one differs; the payload is
        // never touched.
        boolean changed = this.kind != kind || this.row != row || this.column != column || this.explicit != explicit;
        if (changed) {
            this.kind = kind;
            this.row = row;
            this.column = column;
            this.explicit = explicit;
        }
        return changed;
    }

    public void setExplicit(boolean explicit) {
        // True also resets kind, row and column to 1, 1 and 0; false only clears the flag.
        this.explicit = explicit;
        if (explicit)
            update(1, 1, 0, explicit);
    }

    @Override
    public boolean hasFlag(int flag) {
        // An explicit value always reports a change. E.g. row 3, not explicit, argument 3: nothing
        // is stored and false is returned. The explicit flag is cleared in every case.
        boolean changed = this.row != flag || this.explicit;
        this.explicit = false;
        if (changed)
            this.row = flag;
        return changed;
    }

    public boolean setKind(int kind) {
        // Same rule as hasFlag, applied to kind.
        boolean changed = this.kind != kind || this.explicit;
        this.explicit = false;
        if (changed)
            this.kind = kind;
        return changed;
    }

    @Override
    public boolean hasAttribute(int attr) {
        // Same rule as hasFlag, applied to column.
        boolean changed = this.column != attr || this.explicit;
        this.explicit = false;
        if (changed)
            this.column = attr;
        return changed;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Swaps row and column.
     */
    @Override
    public void reset() {
        int temp = this.column;
        this.column = this.row;
        this.row = temp;
    }

    /**
     * Loads kind, row, column and the explicit flag from the controller's cell format.
     */
    public void loadFrom(SheetController sc) {
        CellFormatting cell = sc.getCellFormat();
        // A null kind loads as 0; the background's palette index goes to row, the foreground's to
        // column, and a transparent background becomes the explicit flag.
        update(cell.getFormatKind() == null ? 0 : (int) cell.getFormatKind().getCode(), cell.getBackground().getIndex(),
                cell.getForeground().getIndex(), cell.isTransparentBackground());
    }

    /**
     * Writes kind, row and column into the controller's cell format.
     */
    public void saveTo(SheetController sc) throws FormatException {
        // The controller's format must be a CellFormatImpl; a kind that fails isValidKind makes
        // setCodeColors throw FormatException.
        CellFormatImpl cell = (CellFormatImpl) sc.getCellFormat();
        cell.setCodeColors((short) getKind(),
                new PaletteColor(getStyleIndex(), true),
                new PaletteColor(getFormatIndex(), true));
    }
}
