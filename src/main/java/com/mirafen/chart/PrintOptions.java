package com.mirafen.chart;

import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.NumberFormatSpec;
import com.mirafen.core.CellSink;
import com.mirafen.tool.PageLayout;

/**
 * Page layout with a scale mode for chart printing.
 */
public class PrintOptions extends PageLayout {

    public short scaleMode;

    /** The paper size a chart sheet has unless it says otherwise: letter. */
    public static final short DEFAULT_PAPER_SIZE = 1;

    /** Printer resolution of the chart's page setup; 0 when not set. */
    public short horizontalDpi;
    public short verticalDpi;

    private int copies = 1;
    private boolean useFirstPageNumber;

    public PrintOptions() {

    }

    protected PrintOptions(PrintOptions old, EvalContext clone) {
        super(old, clone);
    }

    @Override
    public Copyable newInstance(EvalContext context) {
        return new PrintOptions(this, context);
    }

    @Override
    public void copy(CellSink value, EvalContext context) {
        PrintOptions old = (PrintOptions) value;

        // scaleMode is copied before the base state.
        scaleMode = old.scaleMode;
        horizontalDpi = old.horizontalDpi;
        verticalDpi = old.verticalDpi;
        copies = old.copies;
        useFirstPageNumber = old.useFirstPageNumber;
        super.copy(value, context);
    }

    @Override
    public void applyDefaults(NumberFormatSpec format) {
        super.applyDefaults(format);
        // Defaults are landscape with mode 3, which PrintPageJob prints filling the whole area.
        landscape = true;
        scaleMode = 3;
    }

    public int getCopies() {
        return copies;
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    public int getFirstPageNumber() {
        return getFirstPage();
    }

    /**
     * Sets the number of the first page; it is used only after setUseFirstPageNumber(true).
     */
    public void setFirstPageNumber(int number) {
        setFirstPage(number);
    }

    public void setUseFirstPageNumber(boolean use) {
        this.useFirstPageNumber = use;
    }

    /**
     * True while pages are numbered from 1 rather than from getFirstPageNumber().
     */
    public boolean isAutoFirstPageNumber() {
        return !useFirstPageNumber;
    }

    @Override
    public void refresh() {
    }

}
