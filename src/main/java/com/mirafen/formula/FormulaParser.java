package com.mirafen.formula;

import com.mirafen.model.FormatRule;
import com.mirafen.model.LocaleInfo;
import com.mirafen.core.CellValue;
import com.mirafen.core.CollationFactory;
import com.mirafen.core.NumberFormatSpec;
import com.mirafen.core.TextBuffer;

public class FormulaParser extends RangeCellContext {
    public TextBuffer[] buffers;
    public SheetEngine context;
    public int bufferTop;
    public NumberFormatSpec settings;
    public int mode;
    public FormatPrefix prefix;
    public char listSep;
    public char arraySep;
    public char rowSep;
    public char[] sepBuf = new char[1];
    public LocaleInfo locale;
    public FormatRule formatRule;
    public CellValue emptyResult;
    FormulaParser parent;

    public void setFormatRule(FormatRule rule) {
        this.formatRule = rule;
    }

    public TextBuffer parse(int start, NumberFormatSpec settings, int mode, LocaleInfo locale) {
        this.settings = settings;
        this.mode = mode;
        this.locale = locale;
        // When the prefix text is null or empty, no prefix object is kept.
        this.prefix = settings.prefixText == null ? null : FormatPrefix.create(this.context.host, settings.prefixText);
        // With a locale name, the separators come from settings. Otherwise list and array use a comma
        // and rows use a semicolon.
        if (this.settings.localeName != null && !this.settings.localeName.isEmpty()) {
            this.listSep = this.sepBuf[0] = this.settings.listSeparator.ch;
            this.arraySep = this.settings.arraySeparator != null ? this.settings.arraySeparator.ch : ',';
            this.rowSep = this.settings.rowSeparator != null ? this.settings.rowSeparator.ch : ';';
        } else {
            this.listSep = this.sepBuf[0] = this.arraySep = ',';
            this.rowSep = ';';
        }

        this.bufferTop = start;
        FormulaToken token = this.range;

        do {
            // Each token writes into the cleared slot above bufferTop, so buffers must hold at least
            // start + 2 entries.
            this.buffers[this.bufferTop + 1].clear();
            token.appendTo(this);
            int k = token.parenCount();

            // Wrap the text in as many parentheses as the token asks for
            while(k > 0) {
                TextBuffer buffer = this.buffers[this.bufferTop];
                buffer.insertChar('(', 0);
                buffer.appendChar(')');
                --k;
            }

            token = token.next;
        } while(token != null);

        // The result is whatever is left in buffers[bufferTop] after the last token.
        return this.buffers[this.bufferTop];
    }

    FormulaParser(SheetEngine context, TextBuffer[] buffers) {
        this.context = context;
        this.buffers = buffers;
        this.emptyResult = new CellValue();
        this.emptyResult.initText(0);
    }

    FormulaParser next;
    /** The base cell set by a leading cell token (stack-mode formulas). */
    public int curRow;
    public int curCol;
    com.mirafen.sheet.ResultSink sink;

    /** Relative references are rendered from the row and column of the cell the formula is in. */
    public int getRowOffset() {
        return this.row;
    }

    public int getColOffset() {
        return this.column;
    }

    public void setSink(com.mirafen.sheet.ResultSink sink) {
        this.sink = sink;
    }

    /** The formula's text (without '='); a missing format takes the book's settings. */
    public TextBuffer toText(int start, NumberFormatSpec format, int mode, LocaleInfo locale) {
        if (this.range == null) {
            return new TextBuffer(0);
        }
        NumberFormatSpec spec = format != null ? format : this.context.host.getSettings();
        return new TextBuffer(parse(start, spec, mode, locale));
    }
}
