/*
 * Represents a rectangular area on one sheet or across a run of sheets, with each corner fixed or
 * relative to the evaluating cell. Evaluation resolves relative corners by adding the current row
 * or column and masking to 20 or 14 bits. It then pushes a single-sheet area when the first and
 * last sheet indices match, and a multi-sheet span otherwise. sheetFlag mirrors hasSheetFlag() and
 * chooses between the two single-sheet push methods. The base class supplies the sheet part of
 * rendering and record writing, and the area follows it.
 */
package com.mirafen.formula;

import com.mirafen.core.TextBuffer;
import com.mirafen.sheet.CopyContext;
import com.mirafen.sheet.ObjectCopier;
import com.mirafen.sheet.Workbook;
import com.mirafen.sheet.Worksheet;

public class SheetAreaRef extends SheetRefBase {
	public int row1;

	public int row2;

	public short col1;

	public short col2;

	public boolean row1Relative;

	public boolean col1Relative;

	public boolean row2Relative;

	public boolean col2Relative;

	/**
	 * The constructor and setExtra set this from hasSheetFlag(), so it is never passed in
	 * directly.
	 */
	public boolean sheetFlag;

	@Override
	boolean isArea() {
		return true;
	}

	@Override
	public FormulaToken copy(CopyContext copyContext) {
		// copySheetRef supplies the sheet reference for the new token, and the constructor
		// recomputes sheetFlag.
		return new SheetAreaRef(copySheetRef(copyContext), row1, col1, row2,
				col2, row1Relative, col1Relative, row2Relative, col2Relative,
				getExtra(), getOffset());
	}

	@Override
	public boolean equalTo(FormulaToken other) {
		if (!super.equalTo(other)) {
			return false;
		}
		// sheetFlag takes no part in the comparison.
		SheetAreaRef sheetAreaRef2 = (SheetAreaRef) other;
		return row1 == sheetAreaRef2.row1 && col1 == sheetAreaRef2.col1
				&& row2 == sheetAreaRef2.row2 && col2 == sheetAreaRef2.col2
				&& row1Relative == sheetAreaRef2.row1Relative
				&& col1Relative == sheetAreaRef2.col1Relative
				&& row2Relative == sheetAreaRef2.row2Relative
				&& col2Relative == sheetAreaRef2.col2Relative;
	}

	@Override
	public void evaluate(EvalContext evalContext) throws InterruptedException {
		evalContext.currentToken = successor;
		final short firstSheet = sheetRef.firstSheet;
		final short lastSheet = sheetRef.lastSheet;
		final Workbook workbook = sheetRef.node.book;
		// The result becomes error 4 and no area is pushed when there is no workbook, when either
		// sheet index is negative, or when the opcode is 61 or 93.
		if (workbook == null || firstSheet < 0 || lastSheet < 0
				|| opcode() == 61 || opcode() == 93) {
			evalContext.getResult().setError((short) 4);
		} else {
			// Example: a relative column offset of 16383 at column 10 gives (16383 + 10) & 16383 =
			// 9, one column to the left. Since + binds tighter than &, the sum is masked.
			final int firstRow = row1Relative ? (row1 + evalContext.row & 1048575)
					: row1;
			final int firstCol = col1Relative ? (col1 + evalContext.col & 16383)
					: (int) col1;
			final int lastRow = row2Relative ? (row2 + evalContext.row & 1048575)
					: row2;
			final int lastCol = col2Relative ? (col2 + evalContext.col & 16383)
					: (int) col2;
			// Sheets are compared by index. Equal indices give a single-sheet push on the sheet
			// from getSheet, and different indices give a span over the workbook.
			if (firstSheet == lastSheet) {
				com.mirafen.sheet.Cell sheet = workbook.getSheet(firstSheet);
				if (sheetFlag) {
					evalContext.pushSheetArea(sheet, firstRow, firstCol, lastRow, lastCol);
				} else {
					evalContext.pushSheetAreaCopy(sheet, firstRow, firstCol, lastRow, lastCol);
				}
			} else {
				evalContext.pushSpan(workbook, firstSheet, firstRow, firstCol, lastSheet,
						lastRow, lastCol);
			}
		}
	}

	@Override
	public void accept(SheetEngine sheetEngine) {
		sheetEngine.visit(this);
	}

	@Override
	public int getTypeCode() {
		// Adds 128 when all four corners are relative, 192 when some are and 64 when none are.
		// These are the AreaRef codes multiplied by four.
		return super.getTypeCode()
				| (row1Relative & col1Relative & row2Relative & col2Relative ? 128
						: row1Relative | col1Relative | row2Relative | col2Relative ? 192
								: 64);
	}

	@Override
	public void writeTo(Formula formula) {
		super.writeTo(formula);
		// Columns come before rows and follow the base class data.
		formula.writeInt((int) col1);
		formula.writeInt((int) col2);
		formula.writeInt(row1);
		formula.writeInt(row2);
	}

	@Override
	public void evaluateInto(EvalContext evalContext)
			throws InterruptedException {
		evalContext.nextToken = successor;
		short firstSheet = sheetRef.firstSheet;
		short lastSheet = sheetRef.lastSheet;
		Workbook workbook = sheetRef.node.book;
		// Unlike evaluate, this method does not check opcodes, and an unresolvable sheet reference
		// returns without pushing anything.
		if (workbook == null || firstSheet < 0 || lastSheet < 0) {
			return;
		}
		final int firstRow = row1Relative ? (row1 + evalContext.row & 1048575)
				: row1;
		final int firstCol = col1Relative ? (col1 + evalContext.col & 16383)
				: (int) col1;
		final int lastRow = row2Relative ? (row2 + evalContext.row & 1048575)
				: row2;
		final int lastCol = col2Relative ? (col2 + evalContext.col & 16383)
				: (int) col2;
		if (firstSheet == lastSheet) {
			com.mirafen.sheet.Cell sheet = workbook.getSheet(firstSheet);
			// sheetFlag picks pushSheetAreaRef over pushSheetAreaAlt, and a span goes through
			// pushSpanRef.
			if (sheetFlag) {
				evalContext.pushSheetAreaRef(sheet, firstRow, firstCol, lastRow, lastCol);
			} else {
				evalContext.pushSheetAreaAlt(sheet, firstRow, firstCol, lastRow, lastCol);
			}
		} else {
			evalContext.pushSpanRef(workbook, firstSheet, firstRow, firstCol, lastSheet, lastRow, lastCol);
		}
	}

	@Override
	public void setExtra(short extra) {
		super.setExtra(extra);
		// Keeps sheetFlag in step with the new extra value.
		this.sheetFlag = hasSheetFlag();
	}

	public SheetAreaRef(SheetRef sheetRef, int row1, int column1, int row2,
			int column2, boolean relativeRow1, boolean relativeColumn1,
			boolean relativeRow2, boolean relativeColumn2, short extra,
			int offset) {
		super(sheetRef, extra, offset);
		this.row1 = row1;
		col1 = (short) column1;
		this.row2 = row2;
		col2 = (short) column2;
		this.row1Relative = relativeRow1;
		this.col1Relative = relativeColumn1;
		this.row2Relative = relativeRow2;
		this.col2Relative = relativeColumn2;
		this.sheetFlag = hasSheetFlag();
	}

	@Override
	public void render(FormulaParser formulaParser) {
		// The sheet part is rendered first. The area is then written into the buffer that is
		// current afterwards, without advancing bufferTop.
		super.render(formulaParser);
		final int firstRow = row1Relative ? (row1 + formulaParser.getRowOffset() & 1048575)
				: row1;
		final int firstCol = col1Relative ? (col1 + formulaParser.getColOffset() & 16383)
				: (int) col1;
		final int lastRow = row2Relative ? (row2 + formulaParser.getRowOffset() & 1048575)
				: row2;
		final int lastCol = col2Relative ? (col2 + formulaParser.getColOffset() & 16383)
				: (int) col2;
		TextBuffer textBuffer = formulaParser.buffers[formulaParser.bufferTop];
		ObjectCopier.renderArea(firstRow, firstCol, lastRow, lastCol, !row1Relative, !col1Relative,
				!row2Relative, !col2Relative, true, textBuffer);
	}

	@Override
	public void writeRecord(RecordBuffer recordBuffer) {
		super.writeRecord(recordBuffer);
		// The area follows whatever the base class wrote, with -3 passed for wide buffers and -15
		// otherwise.
		recordBuffer.writeAreaRange(row1, col1, row2, col2, row1Relative,
				col1Relative, row2Relative, col2Relative, recordBuffer.wide ? -3
						: -15, (short) 61);
	}

	@Override
	Workbook getSheet() {
		// Returns the workbook behind the sheet reference, which evaluation checks for null.
		return sheetRef.node.book;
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
	SheetRef getSheetRef() {
		return sheetRef;
	}

	@Override
	public boolean isCol1Relative() {
		return col1Relative;
	}

	@Override
	public boolean isCol2Relative() {
		return col2Relative;
	}

	@Override
	public boolean isRow1Relative() {
		return row1Relative;
	}

	@Override
	public boolean isRow2Relative() {
		return row2Relative;
	}

	@Override
	public boolean isRangeRef() {
		return true;
	}

	@Override
	public boolean isConstant() {
		return true;
	}

	@Override
	void setCol1(int col1) {
		// The cast keeps only the low 16 bits of the column.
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

	@Override
	void setSheetRef(SheetRef sheetRef) {
		this.sheetRef = sheetRef;
	}
}
