/*
 * Picks which tool of a date fill gets the next batch when the base dispatcher offers none, by
 * taking the first tool that reports itself selectable. The constructor builds every tool around
 * this context. Where tools come in a family, it gives each one a position code from 1 to 4. It
 * also reads six style indexes from the host. handleBatch checks the mode, movement, search,
 * series and fill tools. dispatchBatch checks the fill handles and the range check, and only when
 * the host is in selection mode or its model's mode is 1. Tools read shared state back through the
 * protected getters and codeFor.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;
import com.mirafen.sheet.ErrorSource;
import com.mirafen.sheet.SheetHost;
import com.mirafen.sheet.SheetView;
import com.mirafen.tool.ComponentHost;
import com.mirafen.tool.ForwardingDispatcher;
import com.mirafen.tool.IdleTool;
import com.mirafen.tool.Tool;

/**
 * Dispatcher that offers its tools in a fixed order of priority.
 */

public class DateFillContext extends ForwardingDispatcher {
    /**
     * Style indexes read from the host in the constructor. startCode and endCode go to
     * RefreshAction and ValidRangeCheck, and the other four are returned by codeFor.
     */
    private final transient short startCode;
    private final transient short codeOne;
    private final transient short codeTwo;
    private final transient short codeThree;
    private final transient short codeFour;
    private final transient short endCode;

    private final SheetView sheetView;
    private final ToolSession session;
    /**
     * Tools checked by handleBatch, declared in the same order in which they are tried.
     */
    private final transient Tool stepUp;
    private final transient Tool stepDown;
    private final transient Tool homeAction;
    private final transient Tool leftAction;
    private final transient Tool rightAction;
    private final transient Tool upAction;
    private final transient Tool escapeAction;
    private final transient Tool enterAction;
    private final transient Tool seriesAction1;
    private final transient Tool seriesAction2;
    private final transient Tool seriesAction3;
    private final transient Tool seriesAction4;
    private final transient Tool fillAction1;
    private final transient Tool fillAction2;
    private final transient Tool fillAction3;
    private final transient Tool fillAction4;
    /**
     * Not checked by either chain. It is handed out through getSelectionTool, which SeriesIterator
     * returns as its own selection tool.
     */
    private transient IdleTool refreshAction;
    /**
     * Tools checked by dispatchBatch. fillOption4 is tried before the other three.
     */
    private final transient Tool fillOption1;
    private final transient Tool fillOption2;
    private final transient Tool fillOption3;
    private final transient Tool fillOption4;
    private final transient IdleTool validRangeAction;

    public DateFillContext(SheetView worksheet, ToolSession session){
        super(worksheet, session.getComponent());
        // The sheet view must be stored before any tool is built, because tool constructors such
        // as SeriesIterator's call getSheetView.
        sheetView = worksheet;
        this.session = session;
        ComponentHost host = session.getHost();
        ErrorSource source = ErrorSource.forSettings(session.getSettings());
        stepUp = new ModeAccumulator(this, (short) 1);
        stepDown = new ModeAccumulator(this, (short) 2);
        homeAction = new HomeTool(this);
        leftAction = new DirectionTool(this, (short) 1);
        rightAction = new DirectionTool(this, (short) 2);
        upAction = new DirectionTool(this, (short) 3);
        escapeAction = new EscapeTool(this);
        enterAction = new FindCellTask(this);
        seriesAction1 = new SeriesIterator(this, (short) 1);
        seriesAction2 = new SeriesIterator(this, (short) 2);
        seriesAction3 = new SeriesIterator(this, (short) 3);
        seriesAction4 = new SeriesIterator(this, (short) 4);
        fillAction1 = new FillTool(this, (short) 1);
        fillAction2 = new FillTool(this, (short) 2);
        fillAction3 = new FillTool(this, (short) 3);
        fillAction4 = new FillTool(this, (short) 4);
        // The style indexes must be read before RefreshAction and ValidRangeCheck are built. Their
        // constructors call getStartCode and getEndCode, and built any earlier they would see 0.
        startCode = host.getStyleIndex(source, 1073741882);
        codeOne = host.getStyleIndex(source, 1073741879);
        codeTwo = host.getStyleIndex(source, 1073741880);
        codeThree = host.getStyleIndex(source, 1073741878);
        codeFour = host.getStyleIndex(source, 1073741881);
        endCode = host.getStyleIndex(source, 1073741883);
        refreshAction = new RefreshAction(this);
        fillOption1 = new FillHandle(this, (short) 1);
        fillOption2 = new FillHandle(this, (short) 2);
        fillOption3 = new FillHandle(this, (short) 3);
        fillOption4 = new FillHandle(this, (short) 4);
        validRangeAction = new ValidRangeCheck(this);
    }

    /**
     * This dispatcher cannot be duplicated through the copy protocol, so a new one has to be built
     * from a view and a session.
     */
    @Override
    protected final Copyable createCopy(EvalContext u) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected final void copyBase(CellSink s, EvalContext u) {
        throw new UnsupportedOperationException();
    }

    protected final SheetView getSheetView() {
        return sheetView;
    }

    protected final ToolSession getSession() {
        return session;
    }

    protected final short getStartCode() {
        return startCode;
    }

    protected final short getEndCode() {
        return endCode;
    }

    /**
     * Returned to SeriesIterator as its selection tool, so every iterator of this context shares
     * one RefreshAction.
     */
    protected IdleTool getSelectionTool() {
        return refreshAction;
    }

    /**
     * The base dispatcher fills the batch first. Only when it reports nothing is slot 0 set to the
     * first selectable tool, so the order of these checks is the priority. The result is true when
     * either step placed a tool.
     */
    @Override
    protected boolean handleBatch(Tool[] toolBatch) {
        boolean hasContent = super.handleBatch(toolBatch);
        if (!hasContent) {
            hasContent = true;
            if (stepUp.isSelectable()) {
                toolBatch[0] = stepUp;
            } else if (stepDown.isSelectable()) {
                toolBatch[0] = stepDown;
            } else if (homeAction.isSelectable()) {
                toolBatch[0] = homeAction;
            } else if (leftAction.isSelectable()) {
                toolBatch[0] = leftAction;
            } else if (rightAction.isSelectable()) {
                toolBatch[0] = rightAction;
            } else if (upAction.isSelectable()) {
                toolBatch[0] = upAction;
            } else if (escapeAction.isSelectable()) {
                toolBatch[0] = escapeAction;
            } else if (enterAction.isSelectable()) {
                toolBatch[0] = enterAction;
            } else if (seriesAction1.isSelectable()) {
                toolBatch[0] = seriesAction1;
            } else if (seriesAction2.isSelectable()) {
                toolBatch[0] = seriesAction2;
            } else if (seriesAction3.isSelectable()) {
                toolBatch[0] = seriesAction3;
            } else if (seriesAction4.isSelectable()) {
                toolBatch[0] = seriesAction4;
            } else if (fillAction1.isSelectable()) {
                toolBatch[0] = fillAction1;
            } else if (fillAction2.isSelectable()) {
                toolBatch[0] = fillAction2;
            } else if (fillAction3.isSelectable()) {
                toolBatch[0] = fillAction3;
            } else if (fillAction4.isSelectable()) {
                toolBatch[0] = fillAction4;
            } else {
                // No tool matched, so slot 0 is left as it was and false is returned.
                hasContent = false;
            }
        }
        return hasContent;
    }

    /**
     * Same scheme as handleBatch, applied to the handle tools. The fallback runs only when the
     * sheet host is in selection mode or its model reports mode 1; in any other mode only the base
     * result counts.
     */
    @Override
    protected boolean dispatchBatch(Tool[] toolBatch) {
        boolean hasContent = super.dispatchBatch(toolBatch);
        SheetHost host = sheetView.getSheetHost();
        if (!hasContent && (host.isSelectionMode()
                || host.getModel().getMode() == 1)) {
            hasContent = true;
            if (fillOption4.isSelectable()) {
                toolBatch[0] = fillOption4;
            } else if (fillOption1.isSelectable()) {
                toolBatch[0] = fillOption1;
            } else if (fillOption2.isSelectable()) {
                toolBatch[0] = fillOption2;
            } else if (fillOption3.isSelectable()) {
                toolBatch[0] = fillOption3;
            } else if (validRangeAction.isSelectable()) {
                toolBatch[0] = validRangeAction;
            } else {
                hasContent = false;
            }
        }
        return hasContent;
    }

    /**
     * Maps family positions 1 to 4 to their style indexes, and any other position to 0.
     */
    protected short codeFor(short position) {
        switch (position) {
            case 1:
                return codeOne;
            case 2:
                return codeTwo;
            case 3:
                return codeThree;
            case 4:
                return codeFour;
        }
        return 0;
    }
}
