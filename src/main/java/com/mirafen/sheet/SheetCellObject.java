package com.mirafen.sheet;

import com.mirafen.tool.EventDispatcher2;
import com.mirafen.tool.IdleTool;
import com.mirafen.tool.Tool;
import com.mirafen.ui2.ModelEvent;

public class SheetCellObject extends Tool {

    protected ToolHost sheet;
    protected CellPixelMapper positioner;
    /** The cell under the pointer. */
    protected final CellTarget target = new CellTarget();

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


    /** true if the pointer lies on the cells or headings of its pane */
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
            // row is the pointer's x and col its y, both in pixels
            selectable = row >= mq.columns.start - mq.columns.headerSize && row < mq.columns.end && col >= mq.rows.start - mq.rows.headerSize && col < mq.rows.end;
        }
        return selectable;
    }//end of isSelectable()


    /** Prepares the tool for a gesture; the base tool needs nothing and succeeds. */
    public boolean initialize() {
        return true;
    }//end of initialize()


    /** Whether the pointer has moved far enough to start a drag; the base tool never drags. */
    public boolean hasMoved() {
        return false;
    }//end of hasMoved()


    /** The tool that takes over once this tool's drag has started. */
    public IdleTool getSelectionTool() {
        return getIdleTool();
    }//end of getSelectionTool()


    /** Takes the drag: the tool becomes the value the view carries, where the drop tools find it. */
    protected void commitPosition() {
        owner.setValue(this);
    }//end of commitPosition()


    /** The pointer's x pixel, which the tracker reports as the tool's row. */
    protected int getX() {
        return getRow();
    }//end of getX()


    /** The pointer's y pixel, which the tracker reports as the tool's column. */
    protected int getY() {
        return getColumn();
    }//end of getY()


    /**
     * The cell under the pointer, hit-tested in the pointer's pane on each call; -1 for an axis
     * the pointer is not over.
     */
    protected class CellTarget {

        private final CellPosition hit = new CellPosition(-1, -1);

        private CellPosition locate() {
            SheetHost que = getSheetData();
            int x = getX();
            int y = getY();
            hit.setPosition(-1, -1);
            int ct = que.findPane(x, y);
            if (ct >= 0) {
                que.getPane(ct, 127).hitTest(x, y, hit, false, false);
            }
            return hit;
        }

        public int getColumnIndex() {
            return locate().getColumnIndex();
        }

        public int getRowIndex() {
            return locate().getRowIndex();
        }

        /** The one-cell range of the cell under the pointer. */
        public CellRange getRange() {
            CellPosition cell = locate();
            return new CellRange(cell.getRowIndex(), cell.getColumnIndex(), cell.getRowIndex(), cell.getColumnIndex());
        }
    }//end of CellTarget

}//end of SheetCellObject
