package com.mirafen.formula;

/** A token that can be left out of the text form (an implicit operand the compiler added). */
public abstract class HideableToken extends FormulaToken {
    public boolean hidden;

    protected HideableToken(short extra, int offset) {
        super(extra, offset);
    }

    @Override
    public void appendTo(FormulaParser parser) {
        if (!hidden) {
            render(parser);
        }
    }
}
