/*
 * Represents a rectangular cell range and carries it through each stage a formula token goes
 * through: copying, comparing, evaluating, rendering to text and writing to the binary and record
 * forms. Each corner can be fixed or relative to the evaluating cell. Relative corners are stored
 * as offsets and resolved at use by adding the current row or column and masking to 20 or 14 bits,
 * so coordinates wrap instead of going out of range. The 1 bit of flags mirrors hasSheetFlag() and
 * picks the push method that evaluation uses. The 2 bit holds a whole-column hint that lets accept
 * skip visiting.
 */
package com.mirafen.formula;

import com.mirafen.core.TextBuffer;
import com.mirafen.sheet.CopyContext;
import com.mirafen.sheet.ObjectCopier;

public class AreaRef extends FormulaToken {
	public boolean row1Relative;

	public boolean col1Relative;

	public boolean row2Relative;

	public boolean col2Relative;

	/**
	 * The constructor and setExtra keep the 1 bit equal to hasSheetFlag(). The 2 bit holds the
	 * fullColumnHint constructor argument.
	 */
	public byte flags;

	/**
	 * Columns are kept as shorts, and the constructor and setters narrow their int argument with a
	 * cast.
	 */
	public short col1;

	public short col2;

	public int row1;

	public int row2;

	@Override
	boolean isArea() {
		return true;
	}

	@Override
	public FormulaToken copy(CopyContext copyContext) {
		// The 2 bit goes back in as fullColumnHint, while the constructor rebuilds the 1 bit from
		// hasSheetFlag() on the new token.
		return new AreaRef(row1, col1, row2, col2, row1Relative, col1Relative,
				row2Relative, col2Relative, getExtra(), getOffset(), (flags & 2) != 0);
	}

	@Override
	public boolean equalTo(FormulaToken other) {
		if (!super.equalTo(other)) {
			return false;
		}
		// The cast runs only after super.equalTo has accepted other, and flags take no part in the
		// comparison.
		AreaRef areaRef2 = (AreaRef) other;
		return row1 == areaRef2.row1 && col1 == areaRef2.col1
				&& row2 == areaRef2.row2 && col2 == areaRef2.col2
				&& row1Relative == areaRef2.row1Relative
				&& col1Relative == areaRef2.col1Relative
				&& row2Relative == areaRef2.row2Relative
				&& col2Relative == areaRef2.col2Relative;
	}

	@Override
	public void evaluate(EvalContext evalContext) throws InterruptedException {
		evalContext.currentToken = successor;
		// Example: a stored row offset of 1048575 evaluated at row 5 gives (1048575 + 5) & 1048575
		// = 4, one row above. Since + binds tighter than &, the sum is masked and not the operand.
		// The 1 bit chooses pushArea over pushAreaRef.
		if ((flags & 1) != 0) {
			evalContext.pushArea(row1Relative ? (row1 + evalContext.row & 1048575)
					: row1, col1Relative ? (col1 + evalContext.col & 16383)
					: (int) col1, row2Relative ? (row2 + evalContext.row & 1048575)
					: row2, col2Relative ? (col2 + evalContext.col & 16383)
					: (int) col2);
		} else {
			evalContext.pushAreaRef(row1Relative ? (row1 + evalContext.row & 1048575)
					: row1, col1Relative ? (col1 + evalContext.col & 16383)
					: (int) col1, row2Relative ? (row2 + evalContext.row & 1048575)
					: row2, col2Relative ? (col2 + evalContext.col & 16383)
					: (int) col2);
		}
	}

	@Override
	public void accept(SheetEngine sheetEngine) {
		// An area with the whole-column hint is not visited when it ends on the engine's last row
		// (rowCount - 1) and lies within minCol..maxCol, provided the engine also reports
		// isSimple() and ready. Every other area reaches visit.
		if ((flags & 2) != 0
				&& sheetEngine.isSimple()
				&& row2 == sheetEngine.rowCount - 1
				&& col1 >= sheetEngine.minCol
				&& col2 <= sheetEngine.maxCol
				&& sheetEngine.ready) {
			return;
		}
		sheetEngine.visit(this);
	}

	@Override
	public int getTypeCode() {
		int typeCode = 32;
		// The code is 32 when all four corners are relative, 48 when some but not all are, and 16
		// when none are.
		if (!(row1Relative & col1Relative & row2Relative & col2Relative)) {
			typeCode = (short) (row1Relative | col1Relative | row2Relative
					| col2Relative ? 48 : 16);
		}
		return typeCode;
	}

	@Override
	public void writeTo(Formula formula) {
		// Column values come before row values and follow whatever the base class writes.
		super.writeTo(formula);
		formula.writeInt((int) col1);
		formula.writeInt((int) col2);
		formula.writeInt(row1);
		formula.writeInt(row2);
	}

	@Override
	public void evaluateInto(EvalContext evalContext)
			throws InterruptedException {
		evalContext.nextToken = successor;
		// Corners are resolved as in evaluate. Here the 1 bit chooses between pushSheetAreaRef on
		// the active sheet and pushAreaCopy.
		if ((flags & 1) != 0) {
			evalContext
					.pushSheetAreaRef(
							evalContext.activeSheet,
							row1Relative ? (row1 + evalContext.row & 1048575)
									: row1,
							col1Relative ? (col1 + evalContext.col & 16383)
									: (int) col1,
							row2Relative ? (row2 + evalContext.row & 1048575)
									: row2,
							col2Relative ? (col2 + evalContext.col & 16383)
									: (int) col2);
		} else {
			evalContext.pushAreaCopy(
					row1Relative ? (row1 + evalContext.row & 1048575)
							: row1,
					col1Relative ? (col1 + evalContext.col & 16383)
							: (int) col1,
					row2Relative ? (row2 + evalContext.row & 1048575)
							: row2,
					col2Relative ? (col2 + evalContext.col & 16383)
							: (int) col2);
		}
	}

	@Override
	public void setExtra(short extra) {
		super.setExtra(extra);
		// Keeps the 1 bit in step with the new extra value, and -2 clears only that bit, so the
		// whole-column bit survives.
		if (hasSheetFlag()) {
			flags |= 1;
		} else {
			flags &= -2;
		}
	}

	public AreaRef(int row1, int column1, int row2, int column2,
			boolean relativeRow1, boolean relativeColumn1,
			boolean relativeRow2, boolean relativeColumn2, short extra,
			int offset) {
		this(row1, column1, row2, column2, relativeRow1, relativeColumn1,
				relativeRow2, relativeColumn2, extra, offset, false);
	}

	public AreaRef(int row1, int column1, int row2, int column2,
			boolean relativeRow1, boolean relativeColumn1,
			boolean relativeRow2, boolean relativeColumn2, short extra,
			int offset, boolean fullColumnHint) {
		super(extra, offset);
		this.row1 = row1;
		col1 = (short) column1;
		this.row2 = row2;
		col2 = (short) column2;
		row1Relative = relativeRow1;
		col1Relative = relativeColumn1;
		row2Relative = relativeRow2;
		col2Relative = relativeColumn2;
		// flags starts at zero, so only the two bits derived below can be set.
		flags = 0;
		if (hasSheetFlag()) {
			flags |= 1;
		}
		if (fullColumnHint) {
			flags |= 2;
		}
	}

	@Override
	public void render(FormulaParser formulaParser) {
		// Claims a fresh text buffer by pre-incrementing bufferTop before rendering into it.
		TextBuffer textBuffer = formulaParser.buffers[++formulaParser.bufferTop];
		// The corners are resolved against the parser's row and column offsets with the same masks
		// as evaluation, and each absolute marker is the negation of its relative flag.
		ObjectCopier.renderArea(
				row1Relative ? (row1 + formulaParser.getRowOffset() & 1048575)
						: row1, col1Relative ? (col1 + formulaParser.getColOffset() & 16383)
						: (int) col1, row2Relative ? (row2
						+ formulaParser.getRowOffset() & 1048575) : row2,
				col2Relative ? (col2 + formulaParser.getColOffset() & 16383)
						: (int) col2, !row1Relative, !col1Relative, !row2Relative,
				!col2Relative, true, textBuffer);
	}

	@Override
	public void writeRecord(RecordBuffer recordBuffer) {
		short extra = getExtra();
		// Example: extra 37 gives token id 45 when bit 8192 of the buffer's flags is clear, and 37
		// when it is set.
		int tokenId = (recordBuffer.flags & 8192) == 0 ? extra + 8 : (int) (extra);
		recordBuffer.writeTokenIdCopy(tokenId);
		recordBuffer.writeAreaRange(row1, col1, row2, col2, row1Relative,
				col1Relative, row2Relative, col2Relative, -1, (short) 43);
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
}
