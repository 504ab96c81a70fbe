/*
 * Holds a sheet's print page settings (orientation, print flags, margins, scale, paper size, page
 * counts and an optional explicit paper size in twips) and works out the physical page size from
 * them. applyDefaults gives each instance field a starting value. Each refreshing setter stores
 * one value and then calls the subclass's refresh, while the Raw and Alt setters only store.
 * Changing orientation, first page, paper size or scale also clears autoLayout. Page size comes
 * from PAPER_DIMENSIONS at index paperSize - 1 unless an anchor field holds something other than
 * -1; setCellAndPaper stores such explicit sizes and picks the nearest table entry as paperSize.
 */
package com.mirafen.tool;

import com.mirafen.CellException;
import com.mirafen.border.Cell2;
import com.mirafen.core.Composite;
import com.mirafen.core.EvalContext;
import com.mirafen.core.FormatException;
import com.mirafen.core.NumberFormatSpec;
import com.mirafen.core.CellSink;

/**
 * Subclasses supply refresh. Until applyDefaults or copy runs, the anchor fields hold 0 rather
 * than -1, so getPaperWidth and getPaperHeight return 0 instead of reading the table.
 */
public abstract class PageLayout extends Composite {
    /**
     * The constants run from 1 to 41, one per PAPER_DIMENSIONS entry, and setPaperSize accepts
     * only values between PAPER_SIZE_1 and PAPER_SIZE_41.
     */
    public static short PAPER_SIZE_1 = 1;
    public static short PAPER_SIZE_2 = 2;
    public static short PAPER_SIZE_3 = 3;
    public static short PAPER_SIZE_4 = 4;
    public static short PAPER_SIZE_5 = 5;
    public static short PAPER_SIZE_6 = 6;
    public static short PAPER_SIZE_7 = 7;
    public static short PAPER_SIZE_8 = 8;
    public static short PAPER_SIZE_9 = 9;
    public static short PAPER_SIZE_10 = 10;
    public static short PAPER_SIZE_11 = 11;
    public static short PAPER_SIZE_12 = 12;
    public static short PAPER_SIZE_13 = 13;
    public static short PAPER_SIZE_14 = 14;
    public static short PAPER_SIZE_15 = 15;
    public static short PAPER_SIZE_16 = 16;
    public static short PAPER_SIZE_17 = 17;
    public static short PAPER_SIZE_18 = 18;
    public static short PAPER_SIZE_19 = 19;
    public static short PAPER_SIZE_20 = 20;
    public static short PAPER_SIZE_21 = 21;
    public static short PAPER_SIZE_22 = 22;
    public static short PAPER_SIZE_23 = 23;
    public static short PAPER_SIZE_24 = 24;
    public static short PAPER_SIZE_25 = 25;
    public static short PAPER_SIZE_26 = 26;
    public static short PAPER_SIZE_27 = 27;
    public static short PAPER_SIZE_28 = 28;
    public static short PAPER_SIZE_29 = 29;
    public static short PAPER_SIZE_30 = 30;
    public static short PAPER_SIZE_31 = 31;
    public static short PAPER_SIZE_32 = 32;
    public static short PAPER_SIZE_33 = 33;
    public static short PAPER_SIZE_34 = 34;
    public static short PAPER_SIZE_35 = 35;
    public static short PAPER_SIZE_36 = 36;
    public static short PAPER_SIZE_37 = 37;
    public static short PAPER_SIZE_38 = 38;
    public static short PAPER_SIZE_39 = 39;
    public static short PAPER_SIZE_40 = 40;
    public static short PAPER_SIZE_41 = 41;
    public boolean landscape;
    public boolean printGridlines;
    public boolean printHeadings;
    public boolean centerHorizontally;
    public boolean printDraft;
    public boolean centerVertically;
    public boolean blackAndWhite;
    /**
     * Set to true by applyDefaults and cleared by setLandscape, setFirstPage, setPaperSize and
     * setScalePercent; PrintController.setValid also writes it directly.
     */
    public boolean autoLayout;
    /**
     * Margins are in inches: PrintController multiplies them by 72 to report points and divides by
     * 72 when setting them.
     */
    public double leftMargin;
    public double rightMargin;
    public double topMargin;
    public double bottomMargin;
    public double headerMargin;
    public double footerMargin;
    public short scalePercent;
    /**
     * A 1-based index into PAPER_DIMENSIONS; getPaperWidth and getPaperHeight subtract 1 before
     * indexing.
     */
    public short paperSize;
    public short headerStyle;
    public short footerStyle;
    public int firstPage;
    public int repeatRows;
    public int verticalPages;
    public int horizontalPages;
    /**
     * Explicit paper width (anchorColumn) and height (anchorRow) in twips; -1 means the table
     * entry for paperSize is used instead.
     */
    public int anchorColumn;
    public int anchorRow;

    // Standard paper dimensions in twips
    private static Cell2[] PAPER_DIMENSIONS = new Cell2[]{
        new Cell2(12240, 15840),
        new Cell2(12240, 15840),
        new Cell2(15840, 24480),
        new Cell2(24480, 15840),
        new Cell2(12240, 20160),
        new Cell2(7920, 12240),
        new Cell2(10440, 15120),
        new Cell2(16838, 23811),
        new Cell2(11906, 16838),
        new Cell2(11906, 16838),
        new Cell2(8391, 11906),
        new Cell2(14173, 20069),
        new Cell2(10318, 14570),
        new Cell2(12240, 18720),
        new Cell2(12189, 15591),
        new Cell2(14400, 20160),
        new Cell2(15840, 24480),
        new Cell2(12240, 15840),
        new Cell2(5580, 12780),
        new Cell2(5940, 13680),
        new Cell2(6480, 14940),
        new Cell2(6840, 15840),
        new Cell2(7200, 16560),
        new Cell2(24480, 31680),
        new Cell2(31680, 48960),
        new Cell2(48960, 63360),
        new Cell2(6236, 12472),
        new Cell2(9184, 12983),
        new Cell2(18369, 25965),
        new Cell2(12983, 18369),
        new Cell2(6463, 9184),
        new Cell2(6463, 12983),
        new Cell2(14173, 20013),
        new Cell2(9978, 14173),
        new Cell2(9978, 7087),
        new Cell2(6236, 13039),
        new Cell2(5580, 10800),
        new Cell2(5220, 9360),
        new Cell2(21420, 15840),
        new Cell2(12240, 17280),
        new Cell2(12240, 18720)
    };

    /**
     * Constructors for class PageLayout
     */
    protected PageLayout() {
    }

    /**
     * Copies no fields itself; the page settings are transferred by copy.
     */
    protected PageLayout(PageLayout source, EvalContext context) {
        super(source, context);
    }

    /**
     * The cast throws ClassCastException when source is not a PageLayout. All page fields are
     * copied before super.copy runs.
     */
    @Override
    public void copy(CellSink source, EvalContext copyInfo) {
        PageLayout other = (PageLayout)source;
        this.landscape = other.landscape;
        this.printGridlines = other.printGridlines;
        this.printHeadings = other.printHeadings;
        this.centerHorizontally = other.centerHorizontally;
        this.blackAndWhite = other.blackAndWhite;
        this.printDraft = other.printDraft;
        this.centerVertically = other.centerVertically;
        this.autoLayout = other.autoLayout;
        this.leftMargin = other.leftMargin;
        this.rightMargin = other.rightMargin;
        this.topMargin = other.topMargin;
        this.bottomMargin = other.bottomMargin;
        this.footerMargin = other.footerMargin;
        this.headerMargin = other.headerMargin;
        this.scalePercent = other.scalePercent;
        this.paperSize = other.paperSize;
        this.headerStyle = other.headerStyle;
        this.footerStyle = other.footerStyle;
        this.repeatRows = other.repeatRows;
        this.verticalPages = other.verticalPages;
        this.horizontalPages = other.horizontalPages;
        this.firstPage = other.firstPage;
        this.anchorColumn = other.anchorColumn;
        this.anchorRow = other.anchorRow;
        super.copy(source, copyInfo);
    }

    /**
     * Gets the bottomMargin property (double) value.
     */
    public double getBottomMargin() {
        return this.bottomMargin;
    }

    /**
     * Gets the horizontalPages property (int) value.
     */
    public int getHorizontalPages() {
        return this.horizontalPages;
    }

    /**
     * Gets the verticalPages property (int) value.
     */
    public int getVerticalPages() {
        return this.verticalPages;
    }

    /**
     * Gets the footerMargin property (double) value.
     */
    public double getFooterMargin() {
        return this.footerMargin;
    }

    /**
     * Gets the headerMargin property (double) value.
     */
    public double getHeaderMargin() {
        return this.headerMargin;
    }

    /**
     * Gets the leftMargin property (double) value.
     */
    public double getLeftMargin() {
        return this.leftMargin;
    }

    /**
     * Gets the firstPage property (int) value.
     */
    public int getFirstPage() {
        return this.firstPage;
    }

    /**
     * Gets the repeatRows property (int) value.
     */
    public int getRepeatRows() {
        return this.repeatRows;
    }

    /**
     * Gets the page height in twips for the current orientation.
     */
    public int getPageOrder() {
        // Landscape swaps the axes: with paperSize 1 and no anchors this returns 15840 in portrait
        // and 12240 in landscape.
        return this.isLandscape() ? this.getPaperWidth() : this.getPaperHeight();
    }

    /**
     * Gets the paperSize property (short) value.
     */
    public short getPaperSize() {
        return this.paperSize;
    }

    /**
     * Gets the page width in twips for the current orientation.
     */
    public int getAlternatePageOrder() {
        // The counterpart of getPageOrder: paperSize 1 gives 12240 in portrait and 15840 in
        // landscape.
        return this.isLandscape() ? this.getPaperHeight() : this.getPaperWidth();
    }

    /**
     * Gets the rightMargin property (double) value.
     */
    public double getRightMargin() {
        return this.rightMargin;
    }

    /**
     * Gets the scalePercent property (int) value.
     */
    public int getScalePercent() {
        return this.scalePercent;
    }

    /**
     * Gets the topMargin property (double) value.
     */
    public double getTopMargin() {
        return this.topMargin;
    }

    /**
     * Unlike the setters, this does not call refresh, and it leaves autoLayout true.
     */
    public void applyDefaults(NumberFormatSpec spec) {
        this.blackAndWhite = false;
        this.printHeadings = false;
        this.printGridlines = false;
        this.landscape = false;
        this.centerVertically = false;
        this.printDraft = false;
        this.autoLayout = true;
        this.centerHorizontally = true;
        this.rightMargin = 0.75;
        this.leftMargin = 0.75;
        this.bottomMargin = 1.0;
        this.topMargin = 1.0;
        this.footerMargin = 0.5;
        this.headerMargin = 0.5;
        this.scalePercent = 100;
        this.footerStyle = 0;
        this.headerStyle = 0;
        // When spec.percent is true the default paper is size 9, otherwise size 1.
        this.paperSize = spec.percent ? PAPER_SIZE_9 : PAPER_SIZE_1;
        this.firstPage = 1;
        this.horizontalPages = 1;
        this.verticalPages = 1;
        this.repeatRows = 1;
        // -1 in both anchors makes page size come from the table rather than explicit values.
        this.anchorRow = -1;
        this.anchorColumn = -1;
    }

    /**
     * Returns true if centerHorizontally.
     */
    public boolean isCenterHorizontally() {
        return this.centerHorizontally;
    }

    /**
     * Returns true if blackAndWhite.
     */
    public boolean isBlackAndWhite() {
        return this.blackAndWhite;
    }

    /**
     * Returns true if printDraft.
     */
    public boolean isPrintDraft() {
        return this.printDraft;
    }

    /**
     * Returns true if landscape.
     */
    public boolean isLandscape() {
        return this.landscape;
    }

    /**
     * Returns true if printHeadings.
     */
    public boolean isPrintHeadings() {
        return this.printHeadings;
    }

    /**
     * Returns true if printGridlines.
     */
    public boolean isPrintGridlines() {
        return this.printGridlines;
    }

    /**
     * Returns true if centerVertically.
     */
    public boolean isCenterVertically() {
        return this.centerVertically;
    }

    public abstract void refresh();

    /**
     * This and each setter below that calls refresh let the subclass react to one changed value at
     * a time.
     */
    public void setCenterHorizontally(boolean centerHorizontally) {
        this.centerHorizontally = centerHorizontally;
        this.refresh();
    }

    public void setBottomMargin(double bottomMargin) {
        this.bottomMargin = bottomMargin;
        this.refresh();
    }

    public void setHorizontalPages(int horizontalPages) {
        this.horizontalPages = horizontalPages;
        this.refresh();
    }

    public void setBlackAndWhite(boolean blackAndWhite) {
        this.blackAndWhite = blackAndWhite;
        this.refresh();
    }

    public void setVerticalPages(int verticalPages) {
        this.verticalPages = verticalPages;
        this.refresh();
    }

    public void setFooterMargin(double footerMargin) {
        this.footerMargin = footerMargin;
        this.refresh();
    }

    public void setPrintDraft(boolean printDraft) {
        this.printDraft = printDraft;
        this.refresh();
    }

    public void setHeaderMargin(double headerMargin) {
        this.headerMargin = headerMargin;
        this.refresh();
    }

    /**
     * Choosing an orientation by hand also switches off autoLayout, as setFirstPage, setPaperSize
     * and setScalePercent do.
     */
    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
        this.autoLayout = false;
        this.refresh();
    }

    public void setPrintHeadings(boolean printHeadings) {
        this.printHeadings = printHeadings;
        this.refresh();
    }

    public void setPrintGridlines(boolean printGridlines) {
        this.printGridlines = printGridlines;
        this.refresh();
    }

    public void setLeftMargin(double leftMargin) {
        this.leftMargin = leftMargin;
        this.refresh();
    }

    public void setFirstPage(int firstPage) {
        this.firstPage = firstPage;
        this.autoLayout = false;
        this.refresh();
    }

    /**
     * Keeps the given width and height as explicit anchors, so getPaperWidth and getPaperHeight
     * return them, and sets paperSize to the table entry closest to them. For 12240 by 15840 the
     * first entry matches exactly, so paperSize becomes 1. bestIndex + 1 always lies between 1 and
     * 41, so the range check in setPaperSize passes.
     */
    public void setCellAndPaper(int anchorColumn, int anchorRow)
            throws CellException {
        this.anchorColumn = anchorColumn;
        this.anchorRow = anchorRow;
        // Distance is the sum of the width and height differences in twips; the row field is
        // compared with the width and col with the height, matching getPaperWidth and
        // getPaperHeight.
        int bestDistance = Math.abs(PAPER_DIMENSIONS[0].row - anchorColumn) + Math.abs(PAPER_DIMENSIONS[0].col - anchorRow);
        int bestIndex = 0;
        for (int index = 1; index < PAPER_DIMENSIONS.length; ++index) {
            int distance = Math.abs(PAPER_DIMENSIONS[index].row - anchorColumn) + Math.abs(PAPER_DIMENSIONS[index].col - anchorRow);
            // Strict less-than keeps the earliest entry on ties; entries 1, 2 and 18 are
            // identical, so an exact match on them yields paper size 1.
            if (distance < bestDistance) {
                bestIndex = index;
                bestDistance = distance;
            }
        }
        // setPaperSize also clears autoLayout and calls refresh, so this method refreshes once,
        // after both anchors are stored.
        this.setPaperSize((short)(bestIndex + 1));
    }

    public void setPaperSize(short paperSize)
            throws FormatException {
        // Rejects 0 and anything above 41 with FormatException before any field changes.
        if (paperSize < PAPER_SIZE_1 || paperSize > PAPER_SIZE_41) {
            throw new FormatException();
        }
        this.paperSize = paperSize;
        this.autoLayout = false;
        this.refresh();
    }

    public void setRightMargin(double rightMargin) {
        this.rightMargin = rightMargin;
        this.refresh();
    }

    public void setScalePercent(int scalePercent) {
        // The int is narrowed to short, so values outside the short range wrap: 40000 is stored as
        // -25536.
        this.scalePercent = (short)scalePercent;
        this.autoLayout = false;
        this.refresh();
    }

    public void setRepeatRows(int repeatRows) {
        this.repeatRows = repeatRows;
        this.refresh();
    }

    public void setTopMargin(double topMargin) {
        this.topMargin = topMargin;
        this.refresh();
    }

    public void setCenterVertically(boolean centerVertically) {
        this.centerVertically = centerVertically;
        this.refresh();
    }

    /**
     * Gets the paper height in twips, using the explicit size when one is set.
     */
    public int getPaperHeight() {
        // Example: anchorRow -1 with paperSize 9 reads PAPER_DIMENSIONS[8].col, 16838; anchorRow
        // 20000 returns 20000 whatever paperSize is.
        return this.anchorRow != -1 ? this.anchorRow : PAPER_DIMENSIONS[this.paperSize - 1].col;
    }

    /**
     * Gets the paper width in twips, using the explicit size when one is set.
     */
    public int getPaperWidth() {
        return this.anchorColumn != -1 ? this.anchorColumn : PAPER_DIMENSIONS[this.paperSize - 1].row;
    }

    /**
     * This and the following Alt getters and Raw or Alt setters read or write the same fields as
     * the main accessors, but the setters call neither refresh nor touch autoLayout.
     */
    public double getBottomMarginAlt() {
        return this.bottomMargin;
    }

    public void setBottomMarginRaw(double bottomMargin) {
        this.bottomMargin = bottomMargin;
    }

    public double getFooterMarginAlt() {
        return this.footerMargin;
    }

    public void setFooterMarginRaw(double footerMargin) {
        this.footerMargin = footerMargin;
    }

    public double getHeaderMarginAlt() {
        return this.headerMargin;
    }

    public void setHeaderMarginRaw(double headerMargin) {
        this.headerMargin = headerMargin;
    }

    public double getLeftMarginAlt() {
        return this.leftMargin;
    }

    public void setLeftMarginRaw(double leftMargin) {
        this.leftMargin = leftMargin;
    }

    public double getRightMarginAlt() {
        return this.rightMargin;
    }

    public void setRightMarginRaw(double rightMargin) {
        this.rightMargin = rightMargin;
    }

    public double getTopMarginAlt() {
        return this.topMargin;
    }

    public void setTopMarginRaw(double topMargin) {
        this.topMargin = topMargin;
    }

    public int getRepeatRowsAlt() {
        return this.repeatRows;
    }

    public void setRepeatRowsRaw(int repeatRows) {
        this.repeatRows = repeatRows;
    }

    public int getVerticalPagesAlt() {
        return this.verticalPages;
    }

    /**
     * Despite the Alt name this is a setter; like the Raw setters it stores without refreshing.
     */
    public void setVerticalPagesAlt(int verticalPages) {
        this.verticalPages = verticalPages;
    }

    public int getHorizontalPagesAlt() {
        return this.horizontalPages;
    }

    public void setHorizontalPagesAlt(int horizontalPages) {
        this.horizontalPages = horizontalPages;
    }

    public int getFirstPageAlt() {
        return this.firstPage;
    }

    public void setFirstPageAlt(int firstPage) {
        this.firstPage = firstPage;
    }

    public boolean getPrintDraftAlt() {
        return this.printDraft;
    }

    public void setPrintDraftAlt(boolean printDraft) {
        this.printDraft = printDraft;
    }

    public boolean getCenterVerticallyAlt() {
        return this.centerVertically;
    }

    public void setCenterVerticallyAlt(boolean centerVertically) {
        this.centerVertically = centerVertically;
    }
}
