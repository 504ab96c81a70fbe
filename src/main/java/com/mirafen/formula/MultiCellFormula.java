package com.mirafen.formula;

import com.mirafen.core.CellGrid;
import com.mirafen.sheet.CopyContext;

/**
 * Marks the last of cellCount operand cells on the evaluation stack. These are cells[index -
 * cellCount + 1] through cells[index]. If any operand is an array or a multi-cell area, the
 * following token is evaluated once per element, and the per-element results are collected in the
 * first operand cell's array.
 */
public class MultiCellFormula extends FormulaToken {
	int cellCount;

	@Override
	public FormulaToken copy(CopyContext copyContext) {
		return new MultiCellFormula(cellCount);
	}

	public MultiCellFormula(int cellCount) {
		super((short) 0, 0);
		this.cellCount = cellCount;
	}

	@Override
	public void evaluate(EvalContext evalContext) throws InterruptedException {
		final Cell[] cells = evalContext.cellStack;
		final Cell[] tempCells = evalContext.tempCells;
		final int cellCount = this.cellCount;
		final int index = evalContext.cursor.index;
		final int firstIndex = index - (cellCount - 1);
		final Cell cell = cells[firstIndex];
		// the arguments that the function takes as ranges or arrays are not worked out element by element
		final BaseFunction function = CodeBuilder.functionOf(successor);
		int hasArray = 0;
		int elements = 0;
		int rows = 1;
		int cols = 1;
		// The result size is the largest height and width over all array operands and all areas
		// larger than 1x1. For example, a 3x1 area with a 1x4 array gives a 3x4 result.
		for (int i = 0; i < cellCount; ++i) {
			final Cell cell2 = tempCells[i];
			cell2.copyFrom(cells[firstIndex + i]);
			// the snapshot keeps its own copy of a grid, which the first element's run may write into
			cell2.prepare();
			if (function != null && function.isRefArg(i + 1)) {
				// SUBTOTAL (344) takes references: an array there stands for one reference an
				// element (OFFSET run over its arguments' elements), so each element goes on its own
				if (function.code != 344 || !cell2.isArray()) {
					continue;
				}
				elements |= 1 << i;
			}
			switch (cell2.typeCode()) {
			case 9:
			case 10: {
				hasArray = 1;
				CellGrid grid = cell2.getGrid();
				int height = grid.getHeight();
				int width = grid.getWidth();
				if (height > rows) {
					rows = height;
				}
				if (width > cols) {
					cols = width;
				}
				break;
			}
			case 6: {
				// Single-cell areas do not count as arrays.
				int areaRows = cell2.row2 - cell2.row1 + 1;
				int areaCols = cell2.col2 - cell2.col1 + 1;
				if (areaRows <= 1 && areaCols <= 1) {
					break;
				}
				hasArray = 1;
				if (areaRows > rows) {
					rows = areaRows;
				}
				if (areaCols > cols) {
					cols = areaCols;
				}
				break;
			}
			}
		}
		if (hasArray != 0) {
			// These four context fields are saved here and restored after the loop so that an
			// enclosing evaluation continues unchanged.
			boolean arrayMode = evalContext.arrayMode;
			evalContext.arrayMode = true;
			boolean batching = evalContext.batching;
			evalContext.batching = false;
			int arrayRow = evalContext.arrayRow;
			int arrayCol = evalContext.arrayCol;
			evalContext.resultGrid.resize(rows, cols);
			for (int row = 0; row < rows; ++row) {
				evalContext.arrayRow = row;
				for (int col = 0; col < cols; ++col) {
					evalContext.arrayCol = col;
					// Evaluation overwrites the operand cells. Before every element after the
					// first, they are restored from the snapshot in tempCells.
					if (row != 0 || col != 0) {
						for (int k = 0; k < cellCount; ++k) {
							cells[firstIndex + k].copyFrom(tempCells[k]);
						}
						evalContext.cursor = cells[index];
					}
					for (int k = 0; k < cellCount; ++k) {
						if ((elements & 1 << k) != 0) {
							cells[firstIndex + k].loadValue(EvalContext.element(tempCells[k].getGrid(), row, col));
						}
					}
					evalContext.currentToken = successor;
					successor.evaluate(evalContext);
					cell.recalc(evalContext);
					evalContext.resultGrid.getCell(row, col).assign(cell);
				}
			}
			evalContext.batching = batching;
			evalContext.arrayMode = arrayMode;
			evalContext.arrayRow = arrayRow;
			evalContext.arrayCol = arrayCol;
			// a new grid of its own: the source the slot held before is not the result's
			cell.clearGrid();
			cell.ensureGrid(rows, cols).copyFrom(evalContext.resultGrid);
		} else {
			evalContext.currentToken = successor;
			successor.evaluate(evalContext);
		}
	}

	/** The marker has no text of its own. */
	@Override
	public void render(FormulaParser formulaParser) {
	}

	@Override
	public void writeRecord(RecordBuffer recordBuffer) {
	}
}
