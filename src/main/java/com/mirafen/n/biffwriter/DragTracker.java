package com.mirafen.n.biffwriter;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.sheet.HeaderLayout;
import com.mirafen.sheet.Pane;
import com.mirafen.sheet.SheetHost;
import com.mirafen.sheet.SheetView;
import com.mirafen.sheet.Workbook;
import com.mirafen.tool.Tool;

/**
 * A tool that drags something on a sheet view (a pivot table's fill handle): hitTest decides
 * whether the pointer is on it, then begin, drag (every move) and end follow a press, a drag and
 * the release. The cursor tells which cell of which pane the pointer is on, with the fraction
 * of the cell; the model gives the selected object (the view's value).
 */
abstract class DragTracker extends Tool {

    /** The cell under the pointer. */
    protected static class Cursor {
        private int pane = -1;
        private int row = -1;
        private int col = -1;
        private double rowPosition = -1;
        private double colPosition = -1;

        public int getPane() {
            return pane;
        }

        public int getRow() {
            return row;
        }

        public int getCol() {
            return col;
        }

        /** Row index plus the fraction of the row above the pointer. */
        public double getRowPosition() {
            return rowPosition;
        }

        public double getColPosition() {
            return colPosition;
        }
    }

    /** What the view has selected: the object set as its value. */
    protected class Model {
        public Object getSelection() {
            return view.getValue();
        }
    }

    protected final Cursor cursor = new Cursor();
    protected final Model model = new Model();
    private final SheetView view;
    private boolean dragging;

    protected DragTracker(DateFillContext context, SheetView view, short kind) {
        super(context, kind, false);
        this.view = view;
    }

    protected SheetHost getView() {
        return view.getSheetHost();
    }

    protected Workbook getBook() {
        return getView().getWorkbook();
    }

    /** Horizontal pixel of the pointer. */
    protected int getMouseX() {
        return getRow();
    }

    /** Vertical pixel of the pointer. */
    protected int getMouseY() {
        return getColumn();
    }

    public boolean isDragging() {
        return dragging;
    }

    /** True when the pointer is on what this tracker drags. */
    public abstract boolean hitTest();

    /** Draws the feedback of the drag. */
    public abstract void paint(AbstractCanvas canvas);

    /** Forgets the cell under the pointer. */
    public void reset() {
        cursor.pane = cursor.row = cursor.col = -1;
        cursor.rowPosition = cursor.colPosition = -1;
    }

    public void begin(Tool tool) {
        dragging = true;
    }

    public boolean drag() {
        return dragging;
    }

    public void end(Tool tool) {
        dragging = false;
    }

    /** Finds the pane, cell and fractions under the pointer. */
    private void track() {
        SheetHost host = getView();
        int x = getMouseX();
        int y = getMouseY();
        int pane = host.findPane(x, y);
        if (pane < 0) {
            reset();
            return;
        }
        Pane p = host.getPane(pane, 127);
        cursor.pane = pane;
        int r = p.rows.itemAt(y);
        int c = p.columns.itemAt(x);
        cursor.row = r >= 0 ? p.rows.items[r].index : -1;
        cursor.col = c >= 0 ? p.columns.items[c].index : -1;
        cursor.rowPosition = position(p.rows, r, y);
        cursor.colPosition = position(p.columns, c, x);
    }

    private static double position(HeaderLayout l, int item, int pixel) {
        if (item < 0)
            return -1;
        HeaderLayout.Item it = l.items[item];
        return it.index + (it.getSize() > 0 ? (pixel - it.position) / (double) it.getSize() : 0);
    }

    @Override
    public boolean isSelectable() {
        track();
        return hitTest();
    }

    @Override
    public boolean commit() {
        track();
        begin(this);
        return true;
    }

    @Override
    public boolean isEditable() {
        track();
        return drag();
    }

    @Override
    public boolean canLeave() {
        track();
        end(this);
        return true;
    }

    @Override
    public void handleInput(AbstractCanvas canvas) {
        paint(canvas);
    }
}
