/*
 * Abstract print controller built from a view and its host that delegates page start, page end and
 * canvas index lookup to a RangeProvider, leaving page painting to subclasses.
 */
package com.mirafen.tool;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Rect;

import java.awt.print.PrinterJob;

public abstract class PrintHost extends PrintController {

    protected RangeProvider supplier;

    public PrintHost(ViewComponent viewcomponent, PageLayout pageformat, boolean flag, PrinterJob printerjob,
            RangeProvider grid) {
        super(viewcomponent.getHost(), viewcomponent, pageformat, flag, printerjob);
        // The provider must be non-null before getStart, getEnd or findIndex is called.
        supplier = grid;

    }

    public Rect getEnd() {
        return supplier.getEnd();

    }

    public Rect getStart() {
        return supplier.getStart();

    }

    public int findIndex(AbstractCanvas abstractcanvas) {
        return supplier.findIndex(abstractcanvas);

    }

    /** Paints this section's part of page pageNo. */
    public abstract void paintTo(AbstractCanvas canvas, int pageNo);
}
