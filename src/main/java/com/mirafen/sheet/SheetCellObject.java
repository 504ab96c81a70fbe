package com.mirafen.sheet;

import com.mirafen.tool.EventDispatcher2;
import com.mirafen.tool.Tool;
import com.mirafen.ui2.ModelEvent;

public class SheetCellObject extends Tool {

    protected ToolHost sheet;
    protected CellPixelMapper positioner;

    protected SheetCellObject(ToolHost sheet, short behavior, boolean insideLayout) {
        // The host is also passed as the event window.
        this(sheet, sheet, behavior, insideLayout);
    }//end of SheetCellObject()


    protected SheetCellObject(EventDispatcher2 window, ToolHost sheet, short behavior, boolean insideLayout, ModelEvent.EventSource eventContext) {

        super(window, behavior, insideLayout, eventContext);

        this.sheet = sheet;

        // Must run after sheet is assigned, because the mapper keeps that host.
        this.initPositioner();
    }//end of SheetCellObject()


    protected SheetCellObject(EventDispatcher2 window, ToolHost sheet, short behavior, boolean insideLayout) {
        super(window, behavior, insideLayout);
        this.sheet = sheet;
        this.initPositioner();
    }//end of SheetCellObject()


    protected void initPositioner() {
        this.positioner = new CellPixelMapper(this, sheet);
    }//end of initPositioner()


    public SheetHost getSheetData() {
        return (SheetHost) sheet.getModel();
    }


    /** true if the tool's cell lies in the visible range of its pane */
    @Override
    public boolean isSelectable() {
        SheetHost que = getSheetData();
        int row = getRow();
        int col = getColumn();
        boolean selectable = false;
        int ct = que.findPane(row, col);
        // A negative pane index means the cell is in no pane, so the tool is not selectable.
        if (ct >= 0) {
            Pane mq = que.getPane(ct, 127);
            // Both ends of the visible range are inclusive.
            selectable = row >= mq.rowAxis.visibleStart && row <= mq.rowAxis.visibleEnd && col >= mq.columnAxis.visibleStart && col <= mq.columnAxis.visibleEnd;
        }
        return selectable;
    }//end of isSelectable()

}//end of SheetCellObject
