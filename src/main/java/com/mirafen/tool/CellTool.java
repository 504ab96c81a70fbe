/*
 * Tool tied to a GridView sheet that mirrors the pressed state of the cell at the tracker's row
 * and column.
 */
package com.mirafen.tool;

class CellTool extends Tool {

    final GridView view;

    CellTool(ToolSet toolset) {
        super(toolset, (short) 0, false);
        view = (GridView) toolset.getSheet();
    }

    public boolean isSelectable() {
        return view.containsCell(getRow(), getColumn());

    }

    public boolean isReentrant() {
        return false;

    }

    public boolean commit() {
        if (getSelectionType() == 1) {
            view.setPressed(true);
        }
        return true;

    }

    public boolean isEditable() {
        view.setPressed(isSelectable());
        return true;

    }

    public boolean canLeave() {
        view.setPressed(false);
        // Pressed is cleared first; the owning ToolSet is reset only for selection type 1 over a
        // cell the view contains.
        if (getSelectionType() == 1 && isSelectable()) {
            ((ToolSet) owner).onReset();
        }
        return true;

    }

    public String getLabel() {
        return ((ToolSet) owner).getTitle();

    }
}
