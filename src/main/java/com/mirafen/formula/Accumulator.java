/*
 * Callbacks for aggregating functions: clear state, fold in cells or raw values, then write the
 * result cell.
 */
package com.mirafen.formula;

import com.mirafen.core.CellContext;
import com.mirafen.core.CellValue;

abstract class Accumulator {

	abstract void reset();

	abstract void accumulateCell(EvalContext calc, Cell cell);
	
	abstract void accumulateValue(CellContext ctx, CellValue val);

	abstract void setResult(Cell resultCell);

}
