package com.mirafen.formula;

/** Collects the numbers of MODE's arguments into row 0 of the first argument's grid, in order. */
class ModeValueCollector extends ValueCollector {
    public void collectValues(EvalContext context, Cell[] args, int offset, int count) {
        collectFrom(context, args, offset, count);
    }
}
