package com.mirafen.formula;

import com.mirafen.core.TextBuffer;
import com.mirafen.sheet.CopyContext;
import com.mirafen.sheet.DefinedName;

/** A defined name used as an operand; it evaluates to what its definition evaluates to. */
public class NameToken extends FormulaToken {
    public DefinedName name;

    public NameToken(DefinedName name, short extra, int offset) {
        super(extra, offset);
        this.name = name;
    }

    @Override
    public FormulaToken copy(CopyContext context) {
        DefinedName copied = name;
        if (context != null && context.isCrossWorkbook() && name != null && name.getWorkbook() == context.getSourceBook()) {
            // a copy into another book uses that book's name of the same text, if it has one
            DefinedName own = context.getTargetBook().lookupName(name.getName(), context.currentSheet());
            if (own != null) {
                copied = own;
            }
        }
        return new NameToken(copied, getExtra(), getOffset());
    }

    @Override
    public boolean equalTo(FormulaToken other) {
        return super.equalTo(other) && ((NameToken) other).name == name;
    }

    @Override
    public boolean isReference() {
        return true;
    }

    /** An undefined name gives #NAME?, a name that uses itself #REF!. */
    @Override
    public void evaluate(EvalContext context) throws InterruptedException {
        context.currentToken = next;
        if (name == null || name.getDefinition() == null) {
            context.pushError((short) 5);
        } else if (context.isCircular(name)) {
            context.pushError((short) 4);
        } else {
            context.evaluateName(name, context.sheet, true);
        }
    }

    @Override
    public void writeTo(Formula formula) {
        super.writeTo(formula);
        formula.writeInt(System.identityHashCode(name));
    }

    @Override
    public void render(FormulaParser parser) {
        TextBuffer out = parser.buffers[++parser.bufferTop];
        out.clear();
        out.appendString(name == null ? "#NAME?" : name.getName());
    }
}
