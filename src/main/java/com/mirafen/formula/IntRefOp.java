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
        IntRefOp r = (IntRefOp) other;
        return r.row == row && r.col == col && r.rowAbsolute == rowAbsolute && r.colAbsolute == colAbsolute;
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
        formula.writeInt(row);
        formula.writeInt(col);
        formula.writeInt((rowAbsolute ? 1 : 0) | (colAbsolute ? 2 : 0));
    }

    @Override
    public void render(FormulaParser parser) {
        TextBuffer out = parser.buffers[++parser.row3];
        out.clear();
        int r = rowAbsolute ? row : (row + parser.getRowOffset()) & 0xFFFFF;
        int c = colAbsolute ? col : (col + parser.getColOffset()) & 0x3FFF;
        RefText.appendCell(out, r, c, rowAbsolute, colAbsolute);
    }
}
