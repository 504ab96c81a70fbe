/*
 * Tool that is selectable when the host's current value is a SeriesIterator over this tool's
 * sheet. It removes the row that iterator found and records the change for undo.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.CellException;
import com.mirafen.sheet.SheetTool;
import com.mirafen.sheet.UndoableAction;

class RefreshAction extends SheetTool {
    /**
     * Message text passed to UndoableAction.forViewRange when an undo record is made.
     */
    private final transient String dateFormatPattern =
            PivotMessages.getInstance(getSheetSource().getResources()).getMessage(1073741824);

    RefreshAction(DateFillContext ctx) {
        super(ctx, ctx.getSheetView(), ctx.getStartCode());
    }

    @Override
    public boolean isSelectable() {
        Object trigger = host.getValue();
        return (trigger instanceof SeriesIterator
                && ((SeriesIterator) trigger).getSource().getId() == getSheetId());
    }

    /**
     * Starts the source table, removes the row through applyEdit, then starts and commits a
     * SourceEdit. On a CellException the edit is still committed if it was created. Any undo
     * record is finished and added either way.
     */
    @Override
    public void cancel() {
        SourceTable source = ((SeriesIterator) host.getValue()).getSource();
        UndoableAction record = null;
        SourceEdit tool = null;
        try {
            source.start();
            record = (host.isUndoEnabled())
                    ? UndoableAction.forViewRange(getSheetSource(), dateFormatPattern) : null;
            SheetRecord origin = SheetRecord.forSource(source);
            tool = SourceEdit.forRecord(origin, origin.getKey());
            ((SeriesIterator) host.getValue()).applyEdit();
            tool.start();
            tool.commit();
        } catch (CellException x) {
            if (tool != null) {
                tool.commit();
            }
        }
        if (record != null) {
            record.finish();
        }
        if (record != null) {
            host.addUndo(record);
        }
    }
}
