/*
 * Holds an inline array of constant values as a CellGrid and gives it token behaviour. Evaluation
 * exposes the grid as an array result, and render writes it as brace-delimited text. writeRecord
 * sends the grid values to a separate parent record buffer. Copies share the grid, while the
 * constructor can take a private copy.
 */
package com.mirafen.formula;

import com.mirafen.core.CellGrid;
import com.mirafen.core.CellValue;
import com.mirafen.core.TextBuffer;
import com.mirafen.sheet.CopyContext;

public class ArrayConstant extends FormulaToken {
	public CellGrid values;

	@Override
	public int getTypeCode() {
		// Adds bit 262144 to whatever the base type code holds.
		return super.getTypeCode() | 262144;
	}

	/** A constant takes no operand cells: the marker before it evaluates it once. */
	@Override
	public int getCellCount() {
		return 0;
	}

	@Override
	public FormulaToken copy(CopyContext copyContext) {
		// makeCopy is false here, so the copy and the original refer to the same grid.
		return new ArrayConstant(values, false, getExtra(), getOffset());
	}

	@Override
	public boolean equalTo(FormulaToken other) {
		if (!super.equalTo(other)) {
			return false;
		}
		ArrayConstant arrayConstant2 = (ArrayConstant) other;
		return values.sameAs(arrayConstant2.values);
	}

	@Override
	public void evaluate(EvalContext evalContext) {
		evalContext.currentToken = successor;
		Cell result = evalContext.getResult();
		// The result is cleared before being marked as an array, so no earlier value stays
		// attached.
		result.setEmpty();
		result.kind = Cell.ARRAY;
		result.setSourceGrid(values);
	}

	@Override
	public void writeTo(Formula formula) {
		super.writeTo(formula);
		// Only the sum of width and height is written, so a 2 by 3 grid and a 3 by 2 grid write
		// the same value.
		formula.writeInt(values.getWidth() + values.getHeight());
	}

	public ArrayConstant(CellGrid values, boolean makeCopy, short extra, int offset) {
		super(extra, offset);
		this.values = values;
		if (makeCopy) {
			this.values = new CellGrid();
			this.values.copyFrom(values);
		}
	}

	@Override
	public void render(FormulaParser formulaParser) {
		TextBuffer textBuffer = formulaParser.buffers[++formulaParser.bufferTop];
		textBuffer.setChar('{');
		int row = 0;
		int col = 0;
		// Cells are written row by row, with double quotes around text values. For example, a 2 by
		// 2 grid holding 1, 2, 3, 4 with ',' and ';' as separators gives {1,2;3,4}.
		while (true) {
			CellValue cellValue = values.getCell(row, col);
			boolean text = cellValue.isText();
			if (text) {
				textBuffer.appendChar('\"');
			}
			cellValue.emit(textBuffer, formulaParser.context.host,
					formulaParser.settings);
			if (text) {
				textBuffer.appendChar('\"');
			}
			if (++col < values.getWidth()) {
				textBuffer.appendChar(formulaParser.arraySep);
			} else {
				if (++row >= values.getHeight()) {
					break;
				}
				textBuffer.appendChar(formulaParser.rowSep);
				col = 0;
			}
		}
		textBuffer.appendChar('}');
	}

	@Override
	public void writeRecord(RecordBuffer recordBuffer) {
		short extra = getExtra();
		// Token id 96 replaces extra 32, and every other extra is written unchanged.
		recordBuffer.writeTokenIdCopy(extra == 32 ? 96 : (int) extra);
		recordBuffer.writePadding(7);
		// The parent buffer is created on first use with a 128-byte array and the same wide
		// setting, so later array constants on this buffer append their grids to it.
		if (recordBuffer.parent == null) {
			recordBuffer.parent = new RecordBuffer(new byte[128]);
			recordBuffer.parent.wide = recordBuffer.wide;
		}
		recordBuffer.parent.writeGrid(values);
	}
}
