/*
 * Finds the minimum of formula arguments with coercion: text or boolean cells must convert to
 * numbers, empty cells count as 0, and text passed as a plain value counts as 0. The first error
 * code seen wins; setResult writes it, else 0 when nothing counted, else the minimum.
 */
package com.mirafen.formula;

import com.mirafen.core.CellContext;
import com.mirafen.core.CellValue;

class MinFunction extends Accumulator {

    double minimum;
    int count;
    short errorCode;

    public void calculate(final EvalContext context, final Cell[] varList, final int varOffset,
            final int varCount) {
        context.collect(this, varCount, varOffset, true);
    }

    @Override
    void reset() {
        // Starting at MAX_VALUE means the first counted value always replaces it.
        minimum = Double.MAX_VALUE;
        count = 0;
        errorCode = 0;
    }

    @Override
    void accumulateCell(final EvalContext context, final Cell accumulator) {
        if (accumulator.isNumber()) {
        } else if (accumulator.isText() || accumulator.isBool()) {
            // A failed conversion records the cell's number as the error code and drops the
            // argument.
            if (!accumulator.tryNumber(context)) {
                if (errorCode == 0) {
                    errorCode = (short) accumulator.number;
                }
                return;
            }
        } else if (accumulator.isError()) {
            if (errorCode == 0) {
                errorCode = (short) accumulator.number;
            }
            return;
        } else if (accumulator.isEmpty()) {
            // Empty cells count as 0 by overwriting the cell's number, so an empty argument pulls
            // a positive minimum down to 0.
            accumulator.number = 0;
        } else {
            // Other cell kinds are ignored and not counted.
            return;
        }
        if (accumulator.number < minimum) {
            minimum = accumulator.number;
        }
        count++;
    }

    @Override
    void accumulateValue(CellContext __uiEnv, final CellValue source) {
        CellValue ref;
        if (source.isNumber()) {
            ref = source;
            if (ref.number < minimum) {
                minimum = ref.number;
            }
            count++;
        } else if (source.isText()) {
            // Text values count as 0: with values 5 and a text value the result is 0.
            if (minimum > 0) {
                minimum = 0;
            }
            count++;
        } else if (source.isBool()) {
            ref = source;
            if (ref.number < minimum) {
                minimum = ref.number;
            }
            count++;
        } else {
            ref = source;
            if (ref.isError()) {
                if (errorCode == 0) {
                    errorCode = (short) ref.number;
                }
            }
        }
    }

    @Override
    void setResult(final Cell field) {
        // An error already in the result cell is kept untouched.
        if (!field.isError()) {
            if (errorCode != 0) {
                field.setError(errorCode);
            } else if (count == 0) {
                field.setNumber(0);
            } else {
                field.setNumber(minimum);
            }
        }
    }
}
