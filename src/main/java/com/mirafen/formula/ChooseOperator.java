/*
 * Selects one of several operand branches from a numeric selector and continues evaluation there
 * by setting currentToken. A single selector value is truncated to an integer and must lie in
 * 1..operands.length. An array selector is scanned to mark which choices occur, and evaluation
 * jumps to the lowest one, with the cell remembering this operator as its chooser. A selector out
 * of range becomes error 3 and evaluation continues at next.
 */
package com.mirafen.formula;

import com.mirafen.core.CellGrid;
import com.mirafen.core.CellValue;
import com.mirafen.core.TextBuffer;
import com.mirafen.sheet.CopyContext;

public class ChooseOperator extends CopyRangeOp {
	public FormulaToken[] operands;

	short selector;

	@Override
	public FormulaToken copy(CopyContext copyContext) {
		// The operands array is new, but its tokens are shared with the original.
		ChooseOperator chooseOperator = new ChooseOperator();
		chooseOperator.next = this.next;
		int length = this.operands.length;
		chooseOperator.operands = new FormulaToken[length];
		for (int i = 0; i < length; ++i) {
			chooseOperator.operands[i] = this.operands[i];
		}
		chooseOperator.selector = this.selector;
		return chooseOperator;
	}

	@Override
	public void evaluate(EvalContext evalContext) throws InterruptedException {
		// an invalid selector array falls through to the single-value path below
		selectorBlock: {
			if (this.selector != CopyRangeOp.KIND_NONE) {
				Cell cell = evalContext.cursor;
				cell.toGrid();
				CellGrid array = cell.grid;
				TextBuffer textBuffer = cell.text;
				if (textBuffer == null) {
					textBuffer = (cell.text = new TextBuffer());
				}
				// Bits 1 through operands.length stand for the choices, and bit 0 is never set.
				textBuffer.resetBits(this.operands.length + 1);
				int n = array.getHeight();
				while (n-- > 0) {
					CellValue[] row = array.getRow(n);
					int width = array.getWidth();
					while (--width >= 0) {
						CellValue cellValue = row[width];
						// The value that fails to parse is assigned to the cell, and the
						// single-value path then works on it.
						if (!cellValue.parse(evalContext.engine.host)) {
							cell.assign(cellValue);
							break selectorBlock;
						}
						int choice = (int) cellValue.number;
						if (choice <= 0 || choice > this.operands.length) {
							cell.setError((short) 3);
							break selectorBlock;
						}
						textBuffer.setBit(choice, true);
					}
				}
				// Example: with three operands and selector elements {2, 3}, choice 1 is unset, so
				// a zero result is set once; choice 2 is set, so evaluation jumps to operands[1].
				int choice = 1;
				while (true) {
					if (textBuffer.getBit(choice)) {
						cell.chooser = this;
						evalContext.currentToken = this.operands[choice - 1];
						return;
					}
					evalContext.getResult().setZero();
					++choice;
				}
			}
		}
		Cell cell = evalContext.popCursor();
		if (cell.tryEvaluate(evalContext)) {
			// The cast truncates toward zero, so 2.7 picks operands[1] and 0.5 gives 0, which is
			// out of range.
			int choice = (int) cell.number;
			if (choice > 0 && choice <= this.operands.length) {
				evalContext.currentToken = this.operands[choice - 1];
				return;
			}
			cell.setError((short) 3);
		}
		// the selector, or its error, is the result
		evalContext.currentToken = this.next;
		evalContext.forwardCursor();
	}

	@Override
	public void replaceChild(FormulaToken old, FormulaToken replacement) {
		super.replaceChild(old, replacement);
		if (this.operands == null) {
			return;
		}
		// Every slot holding old is replaced, so an operand shared by several choices is swapped
		// in all of them.
		for (int i = this.operands.length; i-- > 0;) {
			if (this.operands[i] == old) {
				this.operands[i] = replacement;
			}
		}
	}

	@Override
	public void writeRecord(RecordBuffer recordBuffer) {
		recordBuffer.writeTokenShort(getExtra());
		recordBuffer.writeByte(4);
		int length = this.operands.length;
		recordBuffer.writeUnsignedShort(length);
		for (int i = 0; i < length; ++i) {
			// Operand i is referenced at offset (i + 1) * 2 and next at (length - 1) * 2.
			recordBuffer.addRef(this.operands[i], (i + 1) * 2);
		}
		recordBuffer.addRef(this.next, (length - 1) * 2);
	}
}
