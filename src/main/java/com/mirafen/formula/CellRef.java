/*
 * Carries a row and column pair without pushing any reference. evaluate and evaluateInto store
 * row1 and col1 as the context's offsets, and render stores them as the parser's current position.
 * A record is written only when the buffer uses short ids. Comparison is by identity when
 * SheetEngine.compareByIdentity() says so.
 */
package com.mirafen.formula;

import com.mirafen.sheet.CopyContext;

public class CellRef extends FormulaToken {
	public int row1;

	public int row2;

	public short col1;

	public short col2;

	public boolean absolute;

	public CellRef() {
		// Every instance starts with extra 1 and offset 0, and copy relies on this, setting only
		// the coordinates and absolute.
		super((short) 1, 0);
	}

	@Override
	public FormulaToken copy(CopyContext copyContext) {
		CellRef cellRef = new CellRef();
		cellRef.row1 = row1;
		cellRef.col1 = col1;
		cellRef.row2 = row2;
		cellRef.col2 = col2;
		cellRef.absolute = this.absolute;
		return cellRef;
	}

	@Override
	public boolean equalTo(FormulaToken other) {
		if (SheetEngine.compareByIdentity()) {
			// In identity mode, two separately built tokens with equal coordinates are unequal.
			return this == other;
		}
		if (!super.equalTo(other)) {
			return false;
		}
		CellRef cellRef2 = (CellRef) other;
		return row1 == cellRef2.row1 && col1 == cellRef2.col1
				&& row2 == cellRef2.row2 && col2 == cellRef2.col2;
	}

	@Override
	public void evaluate(EvalContext evalContext) {
		evalContext.currentToken = successor;
		// Only the first corner is used, so row2 and col2 do not affect evaluation.
		evalContext.rowOffset = row1;
		evalContext.colOffset = col1;
	}

	@Override
	public void accept(SheetEngine sheetEngine) {
		sheetEngine.visit(this);
	}

	@Override
	public int getTypeCode() {
		return 8;
	}

	@Override
	public void evaluateInto(EvalContext evalContext) {
		evalContext.nextToken = successor;
		evalContext.rowOffset = row1;
		evalContext.colOffset = col1;
	}

	@Override
	public boolean isStatic(CopyContext copyContext) {
		return true;
	}

	@Override
	public void render(FormulaParser formulaParser) {
		// No text is produced, and later tokens read this position from the parser.
		formulaParser.curRow = row1;
		formulaParser.curCol = col1;
	}

	@Override
	public void writeRecord(RecordBuffer recordBuffer) {
		// Without short ids, nothing at all is written for this token.
		if (recordBuffer.shortIds) {
			recordBuffer.writeTokenShort((short) 1);
			// All four corners are written as relative, and absolute is not consulted.
			recordBuffer.writeAreaRange(row1, col1, row2, col2, true, true,
					true, true, 0, (short) 0);
		}
	}

	@Override
	public int getCol1() {
		return col1;
	}

	@Override
	public int getCol2() {
		return col2;
	}

	@Override
	public int getRow1() {
		return row1;
	}

	@Override
	public int getRow2() {
		return row2;
	}

	@Override
	void setCol1(int col1) {
		this.col1 = (short) col1;
	}

	@Override
	void setCol2(int col2) {
		this.col2 = (short) col2;
	}

	@Override
	void setRow1(int row1) {
		this.row1 = row1;
	}

	@Override
	void setRow2(int row2) {
		this.row2 = row2;
	}
}
