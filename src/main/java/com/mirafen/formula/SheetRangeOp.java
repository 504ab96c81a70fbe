/*
 * Represents one cell reference with a sheet part, which names either one sheet or a span of
 * sheets. Both corners of the range interface map to the same row and column fields, so the range
 * is always a single cell. Evaluation resolves the cell from the evaluating position and pushes a
 * value, a reference or a sheet span onto the context. Copying, comparing, writing and rendering
 * each let SheetRefBase handle the sheet part first and then add the cell.
 */
package com.mirafen.formula;

import com.mirafen.sheet.CopyContext;
import com.mirafen.sheet.Workbook;

/** A reference to one cell on another sheet (or the same cell over several sheets). */
public class SheetRangeOp extends SheetRefBase {
    /**
     * Both range corners read and write these, so Row1 always equals Row2 and Col1 always equals
     * Col2.
     */
    public int row;
    public int col;
    /**
     * True keeps the row fixed; both isRow1Relative and isRow2Relative return its negation.
     */
    public boolean rowAbsolute;
    public boolean colAbsolute;

    public SheetRangeOp(SheetRef sheet, int row, int col, boolean rowAbsolute, boolean colAbsolute, short extra, int offset) {
        super(sheet, extra, offset);
        this.row = row;
        this.col = col;
        this.rowAbsolute = rowAbsolute;
        this.colAbsolute = colAbsolute;
    }

    @Override
    public FormulaToken copy(CopyContext context) {
        // The sheet part goes through copySheetRef, which keeps the shared sheetRef unless the
        // copy crosses workbooks and the target has sheets of the same names.
        return new SheetRangeOp(copySheetRef(context), row, col, rowAbsolute, colAbsolute, getExtra(), getOffset());
    }

    @Override
    public boolean equalTo(FormulaToken other) {
        // The base check already requires the very same sheetRef object, so tokens on equal but
        // distinct sheet parts are not equal.
        if (!super.equalTo(other)) {
            return false;
        }
        return IntRefOp.sameCell(this, other);
    }

    @Override
    public int getRow1() { return row; }
    @Override
    public int getCol1() { return col; }
    @Override
    public int getRow2() { return row; }
    @Override
    public int getCol2() { return col; }
    @Override
    void setRow1(int row) { this.row = row; }
    @Override
    void setCol1(int col) { this.col = col; }
    /**
     * Either end writes the one field, so a later setRow2 overwrites what setRow1 stored.
     */
    @Override
    void setRow2(int row) { this.row = row; }
    @Override
    void setCol2(int col) { this.col = col; }
    @Override
    public boolean isRow1Relative() { return !rowAbsolute; }
    @Override
    public boolean isCol1Relative() { return !colAbsolute; }
    @Override
    public boolean isRow2Relative() { return !rowAbsolute; }
    @Override
    public boolean isCol2Relative() { return !colAbsolute; }

    @Override
    public void evaluate(EvalContext context) throws InterruptedException {
        // Kept so the end of the method can tell whether a push has already moved currentToken.
        FormulaToken self = context.currentToken;
        Workbook book = sheetRef == null || sheetRef.node == null ? null : sheetRef.node.book;
        int r = IntRefOp.cellRow(this, context.row);
        int c = IntRefOp.cellCol(this, context.col);
        // A missing book or a negative sheet index gives error 4 and moves on to the next token.
        if (book == null || sheetRef.firstSheet < 0 || sheetRef.lastSheet < 0) {
            context.currentToken = next;
            context.pushError((short) 4);
            return;
        }
        if (sheetRef.firstSheet == sheetRef.lastSheet) {
            com.mirafen.sheet.Cell sheet = book.getSheet(sheetRef.firstSheet);
            // Value type 2 pushes the cell's value; any other type pushes a reference to the cell.
            if (valueType() == 2) {
                context.pushCellValue(sheet, r, c);
            } else {
                context.pushCellRef(sheet, r, c);
            }
        } else {
            // The same row and column on each sheet from first to last, e.g. a three-sheet span
            // when first is 0 and last is 2.
            context.pushSpanRef(book, sheetRef.firstSheet, r, c, sheetRef.lastSheet, r, c);
        }
        // Only advance when the push left currentToken as it was; a push that set it elsewhere
        // keeps that choice.
        if (context.currentToken == self) {
            context.currentToken = next;
        }
    }

    @Override
    public void accept(SheetEngine engine) {
        engine.retargetToken(this);
        engine.adjustToken(this);
    }

    @Override
    public void writeTo(Formula formula) {
        // The base writes the token header and an identity hash of sheetRef, so distinct
        // sheet-part objects write differently even when equal.
        super.writeTo(formula);
        IntRefOp.writeCell(formula, this);
    }

    @Override
    public void render(FormulaParser parser) {
        // The base opens a new text slot at ++bufferTop holding the sheet prefix, and the cell is
        // appended to that same slot, so this order is required.
        super.render(parser);
        IntRefOp.appendCell(parser.buffers[parser.bufferTop], parser, this);
    }
}
