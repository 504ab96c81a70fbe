package com.mirafen.formula;

/**
 * A counting aggregate (COUNT, COUNTA): subclasses decide what counts; the result is the count,
 * and errors in the arguments are not passed on.
 */
abstract class Aggregate extends Accumulator {
    int count;

    @Override
    void reset() {
        count = 0;
    }

    @Override
    void setResult(Cell resultCell) {
        resultCell.setNumber((double) count);
    }
}
