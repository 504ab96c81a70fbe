package com.mirafen.formula;

import com.mirafen.core.TextBuffer;
import com.mirafen.sheet.CopyContext;

/**
 * A reference to one cell of the formula's sheet. A relative row or column is stored as the
 * offset from the cell the formula belongs to.
 */
public class IntRefOp extends FormulaToken {
    public int row;
    public int col;
    public boolean rowAbsolute;
    public boolean colAbsolute;

    public IntRefOp(int row, int col, boolean rowAbsolute, boolean colAbsolute, short extra, int offset) {
        super(extra, offset);
        this.row = row;
        this.col = col;
        this.rowAbsolute = rowAbsolute;
        this.colAbsolute = colAbsolute;
    }

    @Override
    public FormulaToken copy(CopyContext context) {
        return new IntRefOp(row, col, rowAbsolute, colAbsolute, getExtra(), getOffset());
    }

    @Override
    public boolean equalTo(FormulaToken other) {
        if (!super.equalTo(other)) {
            return false;
        }
        return sameCell(this, other);
    }

    /** Whether two one-cell reference tokens (this class or SheetRangeOp) name the same cell the same way. */
    static boolean sameCell(FormulaToken a, FormulaToken b) {
        return a.getRow1() == b.getRow1() && a.getCol1() == b.getCol1()
            && a.isRow1Relative() == b.isRow1Relative() && a.isCol1Relative() == b.isCol1Relative();
    }

    @Override
    public boolean isReference() { return true; }
    @Override
    public boolean isRangeRef() { return true; }
    @Override
    public boolean isRow1Relative() { return !rowAbsolute; }
    @Override
    public boolean isCol1Relative() { return !colAbsolute; }
    @Override
    public boolean isRow2Relative() { return !rowAbsolute; }
    @Override
    public boolean isCol2Relative() { return !colAbsolute; }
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
    @Override
    void setRow2(int row) { this.row = row; }
    @Override
    void setCol2(int col) { this.col = col; }

    /** Value class tokens push the cell's value, reference class tokens the reference. */
    @Override
    public void evaluate(EvalContext context) throws InterruptedException {
        FormulaToken self = context.currentToken;
        if (valueType() == 2) {
            context.pushValue(row, !rowAbsolute, col, !colAbsolute);
        } else {
            context.pushRef(row, !rowAbsolute, col, !colAbsolute);
        }
        if (context.currentToken == self) {
            context.currentToken = next;
        }
    }

    @Override
    public void evaluateInto(EvalContext context) throws InterruptedException {
        context.nextToken = next;
        context.trackRef(row, !rowAbsolute, col, !colAbsolute);
    }

    @Override
    public void accept(SheetEngine engine) {
        engine.adjustToken(this);
    }

    @Override
    public void writeTo(Formula formula) {
        super.writeTo(formula);
        writeCell(formula, this);
    }

    /** Writes the cell of a one-cell reference token: row, column and the absolute flags. */
    static void writeCell(Formula formula, FormulaToken ref) {
        formula.writeInt(ref.getRow1());
        formula.writeInt(ref.getCol1());
        formula.writeInt((ref.isRow1Relative() ? 0 : 1) | (ref.isCol1Relative() ? 0 : 2));
    }

    @Override
    public void render(FormulaParser parser) {
        TextBuffer out = parser.buffers[++parser.bufferTop];
        out.clear();
        appendCell(out, parser, this);
    }

    /** Appends the cell of a one-cell reference token as text, seen from the parser's cell. */
    static void appendCell(TextBuffer out, FormulaParser parser, FormulaToken ref) {
        RefText.appendCell(out, cellRow(ref, parser.getRowOffset()), cellCol(ref, parser.getColOffset()),
            !ref.isRow1Relative(), !ref.isCol1Relative());
    }

    /** The row of a one-cell reference token seen from baseRow (a relative row is an offset from it). */
    static int cellRow(FormulaToken ref, int baseRow) {
        return ref.isRow1Relative() ? (ref.getRow1() + baseRow) & 0xFFFFF : ref.getRow1();
    }

    /** The column of a one-cell reference token seen from baseCol (a relative column is an offset from it). */
    static int cellCol(FormulaToken ref, int baseCol) {
        return ref.isCol1Relative() ? (ref.getCol1() + baseCol) & 0x3FFF : ref.getCol1();
    }
}
