package com.mirafen.formula;

import com.mirafen.sheet.CopyContext;

/**
 * Heads the token chain of an array formula with the range the formula fills. It has no text and
 * pushes nothing; the range tells each cell of the array which element is its own.
 */
public class AreaToken extends FormulaToken {
    public int firstRow;
    public int firstCol;
    public int lastRow;
    public int lastCol;

    public AreaToken(int firstRow, int firstCol, int lastRow, int lastCol) {
        super((short) 0x60, 0);
        this.firstRow = firstRow;
        this.firstCol = firstCol;
        this.lastRow = lastRow;
        this.lastCol = lastCol;
    }

    @Override
    public FormulaToken copy(CopyContext context) {
        return new AreaToken(firstRow, firstCol, lastRow, lastCol);
    }

    @Override
    public boolean equalTo(FormulaToken other) {
        if (!super.equalTo(other)) {
            return false;
        }
        AreaToken a = (AreaToken) other;
        return a.firstRow == firstRow && a.firstCol == firstCol && a.lastRow == lastRow && a.lastCol == lastCol;
    }

    @Override
    boolean isArea() {
        return true;
    }

    @Override
    public int getRow1() { return firstRow; }
    @Override
    public int getCol1() { return firstCol; }
    @Override
    public int getRow2() { return lastRow; }
    @Override
    public int getCol2() { return lastCol; }
    @Override
    void setRow1(int row) { firstRow = row; }
    @Override
    void setCol1(int col) { firstCol = col; }
    @Override
    void setRow2(int row) { lastRow = row; }
    @Override
    void setCol2(int col) { lastCol = col; }

    @Override
    public void writeTo(Formula formula) {
        super.writeTo(formula);
        formula.writeInt(firstRow);
        formula.writeInt(firstCol);
        formula.writeInt(lastRow);
        formula.writeInt(lastCol);
    }

    /**
     * The cells of the array are calculated from its first cell: relative references, and the
     * element that each cell takes, count from there.
     */
    @Override
    public void evaluate(EvalContext context) throws InterruptedException {
        context.row = firstRow;
        context.col = firstCol;
        context.currentToken = this.next;
    }

    @Override
    public void evaluateInto(EvalContext context) throws InterruptedException {
        context.row = firstRow;
        context.col = firstCol;
        context.nextToken = this.next;
    }

    @Override
    public void render(FormulaParser parser) {
        // the range of an array formula is not part of its text; its references read from its first cell
        parser.row = firstRow;
        parser.column = firstCol;
    }
}
