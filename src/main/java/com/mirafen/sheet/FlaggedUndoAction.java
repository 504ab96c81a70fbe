package com.mirafen.sheet;

/**
 * An undoable action that, when update is set, recalculates the workbook after each swap (for
 * changes whose dependants are not part of the snapshot).
 */
public class FlaggedUndoAction extends UndoableAction {

	private final boolean update;

	public FlaggedUndoAction(SheetHost view, String label, boolean update) {
		super(view, label);
		this.update = update;
	}

	@Override
	public void finish() {
		super.finish();
		if (update)
			view.recalc(false);
	}

	@Override
	public void cancel() {
		super.cancel();
		if (update)
			view.recalc(false);
	}
}
