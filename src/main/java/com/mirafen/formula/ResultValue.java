package com.mirafen.formula;

import com.mirafen.core.CellContext;

/** A result cell that is not part of an evaluation stack, handed out by the engine to callers. */
public class ResultValue extends Cell {
    public ResultValue(EvalContext context, CellContext cellContext) {
        super(context, cellContext);
        this.index = -1;
    }
}
