package com.mirafen.formula;

import com.mirafen.sheet.CopyContext;

/**
 * SUM over any number of operands: numbers given directly (text converted), and the numbers in
 * referenced cells and arrays (text, booleans and empty cells there are skipped). The first
 * error found is the result.
 */
public class PairOp extends FormulaToken {
    final int argc;

    public PairOp(int argc, int offset) {
        super((short) 0x41, offset);
        this.argc = argc;
    }

    @Override
    public FormulaToken copy(CopyContext context) {
        return new PairOp(argc, getOffset());
    }

    @Override
    public boolean equalTo(FormulaToken other) {
        return super.equalTo(other) && ((PairOp) other).argc == argc;
    }

    @Override
    public boolean isFunctionCall() {
        return true;
    }

    @Override
    public void evaluate(EvalContext context) {
        context.currentToken = next;
        int base = context.cursor.index - (argc - 1);
        Cell result = context.cellStack[base];
        double[] sum = {0};
        for (int i = 0; i < argc; i++) {
            Cell arg = context.cellStack[base + i];
            if (!ValueLists.forEach(context, arg, false, v -> sum[0] += v, result)) {
                context.cursor = result;
                return;
            }
        }
        result.set(sum[0]);
        context.cursor = result;
    }

    @Override
    public void writeTo(Formula formula) {
        super.writeTo(formula);
        formula.writeInt(argc);
    }

    @Override
    public void render(FormulaParser parser) {
        parser.bufferTop = BaseFunction.forCode(4).apply(parser, argc, parser.bufferTop);
    }
}
