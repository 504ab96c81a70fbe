package com.mirafen.formula;

/** A plain sum of the numbers collected; no numbers give 0. */
class SumAccumulator extends Accumulator2 {
    double sum;

    @Override
    void reset() {
        sum = 0;
    }

    @Override
    void accumulate(double number) {
        sum += number;
    }

    @Override
    void writeResult(Cell receiver) {
        if (!receiver.isError()) {
            receiver.setNumber(sum);
        }
    }
}
