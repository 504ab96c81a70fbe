package com.mirafen.sheet;

/**
 * An undoable action on the selected ranges: after each swap the ranges are selected again, so the
 * user sees what was undone or redone.
 */
public class RangeUndoAction extends UndoableAction {

	public RangeUndoAction(SheetHost view, String label) {
		super(view, label);
	}

	@Override
	public void finish() {
		super.finish();
		reselect();
	}

	@Override
	public void cancel() {
		super.cancel();
		reselect();
	}

	private void reselect() {
		if (cellStyle == null || cellStyle.size() == 0)
			return;
		RangeBase r = cellStyle.getRange(0);
		// CellRange keeps rows in left/right and columns in top/bottom
		view.setSelection(r.getLeft(), r.getTop(), r.getRight(), r.getBottom());
	}
}
