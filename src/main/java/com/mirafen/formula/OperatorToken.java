package com.mirafen.formula;

/** An operator token built by code (see Operator for the codes: 3 + ... 16 list union, 17 range). */
public class OperatorToken extends FormulaToken {
    public OperatorToken(short code, int offset) {
        super(code, offset);
    }

    public static OperatorToken of(short code) {
        return new OperatorToken(code, 0);
    }

    @Override
    public FormulaToken copy(com.mirafen.sheet.CopyContext context) {
        return new OperatorToken(getExtra(), getOffset());
    }
}
