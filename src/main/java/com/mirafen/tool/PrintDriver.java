/*
 * Base for print drivers that run a job for a CellValue model. Subclasses implement print,
 * countPages and handleError, and validateLayout prepares the model before printing. It replaces
 * each negative model value with a default, rejects margins that leave no room, counts the pages
 * and stores model.getIndex(), at least 1, in repeatRows. Every failure goes through handleError,
 * which may throw PrintError to stop; if it returns, validation goes on with the next step.
 * currentPage, endPage and pageOffset start at -1 and validateLayout leaves them there.
 */
package com.mirafen.tool;

import com.mirafen.CellException;
import com.mirafen.border.AbstractCanvas;
import com.mirafen.core.CellContext;
import com.mirafen.core.Composite;
import com.mirafen.core.PrintError;

import javax.print.attribute.PrintRequestAttributeSet;

public abstract class PrintDriver extends Composite {
    protected CellValue model;
    protected AbstractCanvas graphics;
    protected ComponentHost factory;
    protected CellContext printerContext;
    protected int currentPage = -1;
    protected int pageCount = -1;
    protected int repeatRows = -1;
    protected int endPage = -1;
    protected int pageOffset = -1;

    public PrintDriver(CellValue model, ComponentHost factory,
            CellContext printerContext) {
        this.model = model;
        this.factory = factory;
        this.printerContext = printerContext;
    }

    public abstract void print(boolean first, boolean second,
            PrintRequestAttributeSet attributes)
            throws CellException;

    protected abstract void handleError(Throwable error)
            throws PrintError;

    protected abstract int countPages();

    /**
     * Each default is used only when its getter reports a negative value, and it is passed to the
     * setter paired with that getter below.
     */
    protected void validateLayout(double defaultMinimum, double defaultMaximum, double defaultDecimal,
            double defaultOffset, double defaultScale, double defaultDouble,
            int defaultFlags, int defaultInt, int defaultIndex, int defaultCount)
            throws CellException {
        // Saved so the validity flag can be put back if the default-setting calls turn it on.
        boolean wasValid = this.model.isValid();
        if (this.model.getMinimum() < 0.0) {
            this.model.setMinimum(defaultMinimum);
        }
        if (this.model.getMaximum() < 0.0) {
            this.model.setMaximum(defaultMaximum);
        }
        if (this.model.getDecimal() < 0.0) {
            this.model.setScaleValue(defaultDecimal);
        }
        if (this.model.getOffset() < 0.0) {
            this.model.setNumber(defaultOffset);
        }
        if (this.model.getScale() < 0.0) {
            this.model.setOffset(defaultScale);
        }
        if (this.model.getDouble() < 0.0) {
            this.model.setDoubleValue(defaultDouble);
        }
        if (this.model.getIndex() < 0) {
            this.model.setCount(defaultFlags);
        }
        if (this.model.getCount() < 0) {
            this.model.setIntValue(defaultInt);
        }
        if (this.model.getInt() < 0) {
            this.model.setFlags(defaultIndex);
        }
        if (this.model.getFlags() < 0) {
            this.model.setIndex(defaultCount);
        }

        // The test is inclusive: getDecimal 54.0 plus getScale 54.0 against a getMaximum of 108.0
        // already counts as invalid margins.
        if (this.model.getDecimal() + this.model.getScale() >= this.model.getMaximum() || this.model.getOffset() + this.model.getDouble() >= this.model.getMinimum()) {
            this.handleError(new PrintError(PrintError.INVALID_MARGINS));
        }

        // Any Throwable from countPages goes to handleError; if that returns, pageCount stays -1
        // and the NO_PAGES check below calls handleError again.
        try {
            this.pageCount = this.countPages();
        } catch (Throwable error) {
            this.handleError(error);
        }

        if (this.pageCount <= 0) {
            this.handleError(new PrintError(PrintError.NO_PAGES));
        }

        // A value of 0 or below becomes 1.
        this.repeatRows = this.model.getIndex();
        if (this.repeatRows <= 0) {
            this.repeatRows = 1;
        }

        // Only switches validity back off; a model that was valid before is left as it is.
        if (!wasValid && this.model.isValid()) {
            this.model.setValid(false);
        }

    }
}
