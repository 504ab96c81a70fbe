package com.mirafen.formula;

import com.mirafen.core.TextBuffer;
import com.mirafen.sheet.CopyContext;
import com.mirafen.sheet.Workbook;

/**
 * A reference token with a sheet part (Sheet1!A1, Sheet1:Sheet3!A1:B2, [Book]Sheet!A1). It
 * renders the sheet prefix; the subclass appends the cells.
 */
public abstract class SheetRefBase extends FormulaToken {
    public SheetRef sheetRef;

    protected SheetRefBase(SheetRef sheetRef, short extra, int offset) {
        super(extra, offset);
        this.sheetRef = sheetRef;
    }

    @Override
    SheetRef getSheetRef() { return sheetRef; }

    @Override
    void setSheetRef(SheetRef ref) { this.sheetRef = ref; }

    /**
     * Sheet parts are shared by the engine, so a copy refers to the same one; a copy from another
     * book refers to the sheets of the same names in the book copied into, when it has them.
     */
    SheetRef copySheetRef(CopyContext context) {
        if (context == null || !context.isCrossWorkbook() || sheetRef == null || sheetRef.node == null
                || sheetRef.node.book != context.getSourceBook()) {
            return sheetRef;
        }
        Workbook target = context.getTargetBook();
        int first = sheetNamed(target, sheetRef.firstSheet);
        int last = sheetNamed(target, sheetRef.lastSheet);
        return first < 0 || last < 0 ? sheetRef : ((SheetEngine) target.getFormulaManager()).refFor(target, first, last, target);
    }

    /** The index of the target's sheet named as the source book's sheet index, or -1. */
    private int sheetNamed(Workbook target, int index) {
        Workbook source = sheetRef.node.book;
        com.mirafen.sheet.Cell sheet = index >= 0 && index < source.getSheetCount()
                ? target.sheetByName(source.getSheet(index).getName()) : null;
        return sheet != null ? sheet.getIndex() : -1;
    }

    SheetRef bookFor(CopyContext context) { return copySheetRef(context); }

    @Override
    public boolean isReference() { return true; }

    @Override
    public boolean hasSheetFlag() { return true; }

    @Override
    public boolean equalTo(FormulaToken other) {
        return super.equalTo(other) && ((SheetRefBase) other).sheetRef == sheetRef;
    }

    @Override
    public void writeTo(Formula formula) {
        super.writeTo(formula);
        formula.writeInt(System.identityHashCode(sheetRef));
    }

    @Override
    public void collectReferences(ReferenceSet refs) {
        refs.add(this);
        refs.addSheets(sheetRef);
    }

    /** Opens a new text slot holding the sheet prefix. */
    @Override
    public void render(FormulaParser parser) {
        TextBuffer out = parser.buffers[++parser.bufferTop];
        out.clear();
        if (sheetRef == null) {
            out.appendString("#REF!");
            return;
        }
        CellNode node = sheetRef.node;
        String prefix = sheetRef.sheetText();
        if (node != null && !node.internal && node.book == null && node.getName() != null) {
            prefix = "[" + node.getName() + "]" + prefix;
        }
        RefText.appendSheet(out, prefix);
    }

    @Override
    public void writeRecord(RecordBuffer buffer) {
        buffer.writeTokenIdCopy(getExtra());
        buffer.writeUnsignedShort(sheetRef == null ? 0xFFFF : sheetRef.getSlot());
    }
}
