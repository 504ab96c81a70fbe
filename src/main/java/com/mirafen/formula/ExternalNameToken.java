/*
 * Holds a defined name from another workbook, together with that workbook's node and the name's
 * entry. Copies share the same node and entry, and equality compares both by identity on top of
 * the inherited check. Evaluation reports an error while the node has no book, and otherwise uses
 * the inherited name evaluation. Rendering writes the name as [Book]Name.
 */
package com.mirafen.formula;

import com.mirafen.core.TextBuffer;
import com.mirafen.sheet.CopyContext;
import com.mirafen.sheet.DefinedName;

/** A defined name of another workbook, written [Book]Name. */
public class ExternalNameToken extends NameToken {
    public final CellNode node;
    public final NameEntry entry;

    public ExternalNameToken(CellNode node, DefinedName name, NameEntry entry, short extra, int offset) {
        super(name, extra, offset);
        this.node = node;
        this.entry = entry;
    }

    @Override
    public FormulaToken copy(CopyContext context) {
        // The node and entry are passed on, not duplicated, so the copy still passes equalTo's
        // identity checks against the original.
        return new ExternalNameToken(node, name, entry, getExtra(), getOffset());
    }

    @Override
    public boolean equalTo(FormulaToken other) {
        return super.equalTo(other) && ((ExternalNameToken) other).node == node
            && ((ExternalNameToken) other).entry == entry;
    }

    /** A name of a closed book has no definition here and gives #REF!. */
    @Override
    public void evaluate(EvalContext context) throws InterruptedException {
        if (node.book == null) {
            // The token moves the chain on itself here because the inherited evaluate is skipped.
            context.currentToken = next;
            context.pushError((short) 4);
            return;
        }
        super.evaluate(context);
    }

    @Override
    public void render(FormulaParser parser) {
        // The pre-increment pushes a fresh buffer onto the parser's stack, and clear() drops
        // whatever an earlier render left in it.
        TextBuffer out = parser.buffers[++parser.bufferTop];
        out.clear();
        out.appendChar('[');
        out.appendString(node.getName() == null ? "" : node.getName());
        out.appendChar(']');
        // The entry's name comes first, then the defined name, and "#NAME?" is written when there
        // is neither.
        out.appendString(entry != null ? entry.name : name == null ? "#NAME?" : name.getName());
    }
}
