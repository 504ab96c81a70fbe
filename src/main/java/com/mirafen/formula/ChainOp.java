/*
 * Fills the next stack cell with the values of an external chain as a one-row array, after the
 * chain's evaluator, when set, links the chain; render writes the holder's key text or #REF!. Both
 * evaluate and render read the tail holder when there is one, otherwise the head. Copies share the
 * same Chain object, and equalTo compares chains by identity.
 */
package com.mirafen.formula;

import com.mirafen.core.TextBuffer;
import com.mirafen.sheet.CopyContext;

/**
 * A link to data kept outside the formula (a chain of array holders keyed by text). The linked
 * values are pushed as an array; an unlinked chain gives #REF!.
 */
public class ChainOp extends FormulaToken {
    public final Chain chain;

    public ChainOp(Chain chain, short extra, int offset) {
        super(extra, offset);
        this.chain = chain;
    }

    @Override
    public FormulaToken copy(CopyContext context) {
        return new ChainOp(chain, getExtra(), getOffset());
    }

    @Override
    public boolean equalTo(FormulaToken other) {
        return super.equalTo(other) && ((ChainOp) other).chain == chain;
    }

    @Override
    public void evaluate(EvalContext context) {
        // Advancing first means the early error return below still moves on to the next token.
        context.currentToken = next;
        if (chain.evaluator != null) {
            chain.evaluator.linkChain(chain);
        }
        ArrayHolder holder = chain.tail != null ? chain.tail : chain.head;
        if (holder == null || holder.values == null || holder.values.length == 0) {
            context.pushError((short) 4);
            return;
        }
        Cell cell = context.cursor = context.cursor.next;
        // The grid has one row and one column per value, so three values give a 1×3 grid.
        cell.ensureGrid(1, holder.values.length);
        for (int i = 0; i < holder.values.length; i++) {
            if (holder.values[i] instanceof com.mirafen.core.CellValue) {
                cell.grid.getCell(0, i).assign((com.mirafen.core.CellValue) holder.values[i]);
            } else {
                // Entries that are not cell values become empty cells.
                cell.grid.getCell(0, i).setEmpty();
            }
        }
    }

    @Override
    public void render(FormulaParser parser) {
        TextBuffer out = parser.buffers[++parser.bufferTop];
        out.clear();
        ArrayHolder holder = chain.tail != null ? chain.tail : chain.head;
        out.appendString(holder == null || holder.key == null ? "#REF!" : new String(holder.key.chars));
    }
}
