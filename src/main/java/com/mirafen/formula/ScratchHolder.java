package com.mirafen.formula;

import com.mirafen.core.CellContext;
import com.mirafen.core.CellValue;

/**
 * FVSCHEDULE: value starts at the principal and is multiplied by 1 + rate for every rate
 * collected. Empty rates count as 0; text that is no number gives error 3. Principal 1 with 0.09,
 * 0.11, 0.1 gives 1.33089.
 */
class ScratchHolder extends Accumulator {
    double value;
    short errorCode;

    @Override
    void reset() {
        errorCode = 0;
    }

    @Override
    void accumulateCell(EvalContext calc, Cell cell) {
        if (errorCode != 0) {
            return;
        }
        if (cell.isEmpty()) {
            return;
        }
        if (!cell.toNumber(calc)) {
            errorCode = cell.isError() ? cell.errorCode() : 3;
            return;
        }
        value *= 1 + cell.number;
    }

    @Override
    void accumulateValue(CellContext ctx, CellValue val) {
        if (errorCode != 0) {
            return;
        }
        if (val.isError()) {
            errorCode = val.errorCode();
        } else if (val.isNumber()) {
            value *= 1 + val.number;
        } else if (val.isText()) {
            errorCode = 3;
        }
    }

    @Override
    void setResult(Cell resultCell) {
        if (errorCode != 0) {
            resultCell.setError(errorCode);
        } else {
            resultCell.setNumber(value);
        }
    }
}
