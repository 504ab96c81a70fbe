/*
 * Returns the k-th smallest collected number for a scalar rank or for each cell of a range or
 * array of ranks, mirroring the largest-value variant with its comparisons reversed. The maximum
 * rank becomes limit. Values go into row 0 of the result cell's grid: kept ascending by insertion
 * up to ten, otherwise appended and sorted before lookup.
 */
package com.mirafen.formula;

import com.mirafen.core.CellGrid;
import com.mirafen.core.CellValue;

class SmallFunction extends Accumulator2 {
	int count;
	/**
	 * The usable width of the result row before accumulate must grow it; it is nonzero only when
	 * the result is an array reference.
	 */
	int capacity;

	Cell resultCell;
	Cell countCell;
	CellValue[] topValues = null;
	int limit;

	/**
	 * Delegates argument collection to function.collectArgs with the ordered and forAverage flags;
	 * everything else matches evaluate.
	 */
	public void evaluateWithListener(EvalContext calc, Cell[] args,
			int firstArg, boolean ordered, boolean forAverage,
			ExtendedFunction function) {

	    resultCell = args[firstArg];
		countCell = args[firstArg + 1];

		boolean isRange = countCell.isAreaReference() || countCell.isArrayRef();
		if (isRange || countCell.validate(calc)) {
			limit = 0;
			CellGrid limits = null;
			if (isRange) {
				// The range's grid is replaced when it is missing or shares storage with the
				// source, so rewriting ranks later cannot alter the referenced cells.
				if (countCell.isRangeRef()) {
					countCell.toGrid();
					if ((countCell.source == countCell.grid) || (countCell.grid == null)) {
						countCell.grid = new CellGrid();
					}

					countCell.grid.copyFrom(countCell.source);
				}
				limits = countCell.ensureGrid();
				for (int i = 0; i < limits.getHeight(); i++) {
					for (int j = 0; j < limits.getWidth(); j++) {
						CellValue val = limits.getCell(i, j);
						// Non-numeric ranks propagate their own code as the error. Numeric ones
						// outside 1..Integer.MAX_VALUE give error 6, and fractions are cut, so 1.9
						// becomes 1.
						if (val.parse(calc.engine.getContext())) {
							if ((val.number < 1)	|| (val.number > Integer.MAX_VALUE)) {
								resultCell.setError((short) 6);
								return;
							} else {
								val.number = (int)val.number;
								if (val.number > limit) {
									limit = (int)val.number;
								}
							}
						} else {
							resultCell.setError((short)val.number);
							return;
						}
					}
				}
			} else {
				limit = (int)countCell.number;
				if (limit <= 0) {
				    resultCell.setError((short) 6);
				    return;
				}
			}

			capacity = resultCell.isArrayRef() ? resultCell.ensureGrid().getRowWidth(0) : 0;
			function.collectArgs(calc, this, 1, firstArg, ordered, forAverage);
			if (resultCell.isError()) {
			    return;
			}

			// Error 6 when the highest rank exceeds the number of values collected, such as rank 5
			// over four numbers.
			if (count < limit) {
			    resultCell.setError((short) 6);
			    return;
			}

			// The flag is false here, against true in the largest-value variant, so the row is put
			// in the opposite order.
			if (limit > 10) {
				ValueSorter.sortValues(resultCell.grid.getRow(0), count, false);
			}
			if (isRange) {
				for (int i = 0; i < limits.getHeight(); i++) {
					for (int j = 0; j < limits.getWidth(); j++) {
						CellValue val = limits.getCell(i, j);
						val.setNumber(resultCell.grid.getCell(0, (int)val.number - 1).number);
					}
				}
				resultCell.clearGrid();
				resultCell.ensureGrid(limits.getHeight(), limits.getWidth()).copyFrom(limits);
			} else {
				// Scalar rank k reads position k-1, so k of 2 over 4, 8, 1 gives 4.
				resultCell.setNumber(resultCell.grid.getCell(0, limit - 1).number);
			}

		} else {
		    calc.flagError(2, firstArg);
		}
	}

	public void evaluate(EvalContext calc, Cell[] args, int firstArg) {
	    resultCell = args[firstArg];
		countCell = args[firstArg + 1];

		boolean isRange = countCell.isAreaReference() || countCell.isArrayRef();
		if (isRange || countCell.validate(calc)) {
			limit = 0;
			CellGrid limits = null;
			if (isRange) {
				if (countCell.isRangeRef()) {
					countCell.toGrid();
					if ((countCell.source == countCell.grid) || (countCell.grid == null)) {
						countCell.grid = new CellGrid();
					}

					countCell.grid.copyFrom(countCell.source);
				}
				limits = countCell.ensureGrid();
				for (int i = 0; i < limits.getHeight(); i++) {
					for (int j = 0; j < limits.getWidth(); j++) {
						CellValue val = limits.getCell(i, j);
						if (val.parse(calc.engine.getContext())) {
							if ((val.number < 1)	|| (val.number > Integer.MAX_VALUE)) {
								resultCell.setError((short) 6);
								return;
							} else {
								val.number = (int)val.number;
								if (val.number > limit) {
									limit = (int)val.number;
								}
							}
						} else {
							resultCell.setError((short)val.number);
							return;
						}
					}
				}
			} else {
				limit = (int)countCell.number;
				if (limit <= 0) {
				    resultCell.setError((short) 6);
				    return;
				}
			}

			capacity = resultCell.isArrayRef() ? resultCell.ensureGrid().getRowWidth(0) : 0;
			calc.accumulateArgs(this, 1, firstArg);
			if (resultCell.isError()) {
			    return;
			}

			if (count < limit) {
			    resultCell.setError((short) 6);
			    return;
			}

			if (limit > 10) {
				ValueSorter.sortValues(resultCell.grid.getRow(0), count, false);
			}
			if (isRange) {
				for (int i = 0; i < limits.getHeight(); i++) {
					for (int j = 0; j < limits.getWidth(); j++) {
						CellValue val = limits.getCell(i, j);
						val.setNumber(resultCell.grid.getCell(0, (int)val.number - 1).number);
					}
				}
				resultCell.clearGrid();
				resultCell.ensureGrid(limits.getHeight(), limits.getWidth()).copyFrom(limits);
			} else {
				resultCell.setNumber(resultCell.grid.getCell(0, limit - 1).number);
			}

		} else {
		    calc.flagError(2, firstArg);
		}
	}

	void reset() {
        count = 0;
	}

	/**
	 * With limit 2, the inputs 6, 3, 8, 1 give [6], then [3,6], unchanged on 8, then [1,3],
	 * because only a value below the last kept one enters a full row.
	 */
	void accumulate(double value) {
		if (limit <= 10) {
			if (++count == 1) {
				resultCell.resize(1, limit);
				topValues = resultCell.grid.getRow(0);
				topValues[count - 1].setNumber(value);
			} else if ((count <= limit)	|| (value < topValues[limit - 1].number)) {
				int i = (count > limit ? limit : count) - 2;
				topValues[i + 1].setNumber(value);
				// Moves the new value toward the front while it is smaller than its neighbour,
				// swapping references.
				while ((i >= 0) && (value < topValues[i].number)) {
					CellValue temp = topValues[i];
					topValues[i] = topValues[i + 1];
					topValues[i + 1] = temp;
					i--;
				}
			}
		} else {
			count++;

			if (count > capacity) {
				// The first growth discards any grid the result cell carried.
				if (capacity == 0) {
					resultCell.clearGrid();
				}

				// The new width is 9*ceil(count/8), capped at count+1024: count 9 gives 18, and
				// count 20000 gives 21024.
				int size = 9 * ((count + 7) / 8);
				if (size - count > 1024) {
					size = count + 1024;
				}

				resultCell.grid.resize(1, size);
				capacity = resultCell.grid.getWidth();
				// A resize that falls short drops this value and undoes the count.
				if (count > capacity) {
					count--;
					return;
				}
			}

			if (count > 0) {
				resultCell.grid.setSize(1, count);
				CellValue val = resultCell.grid.getCell(0, count - 1);
				val.setNumber(value);
			}
		}
	}

	void writeResult(Cell resultCell) {
	}

}
