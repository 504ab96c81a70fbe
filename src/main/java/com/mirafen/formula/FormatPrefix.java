package com.mirafen.formula;

import com.mirafen.core.CellContext;
import com.mirafen.core.CharIndex;
import com.mirafen.core.TextBuffer;

/** The character written in front of formula text (normally '='), in the book's character table. */
public class FormatPrefix {
    final CellContext context;
    final CharIndex symbol;

    FormatPrefix(CellContext context, CharIndex symbol) {
        this.context = context;
        this.symbol = symbol;
    }

    public static FormatPrefix create(CellContext context, CharIndex symbol) {
        return new FormatPrefix(context, symbol);
    }

    /** Puts the prefix at the start of the text. */
    public void insertInto(TextBuffer text) {
        text.insertChar(symbol.ch, 0);
    }
}
