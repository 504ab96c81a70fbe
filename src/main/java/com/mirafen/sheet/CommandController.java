package com.mirafen.sheet;

import com.mirafen.CellException;
import com.mirafen.tool.ViewEvent;

import java.util.ArrayList;

/**
 * Runs edits on ranges of the active sheet of a view as undoable steps. beginBatch starts one undo
 * step that the following applyEdit calls join, until endBatch.
 */
public class CommandController {

	/** applyEdit operation: clear the range. */
	public static final short CLEAR = 6;

	/** Clear flags, as View's ClearFormats and ClearCellValues. */
	static final short FORMATS = 1, VALUES = 2;

	private final SheetHost view;
	private Batch batch;

	public CommandController(SheetHost view) {
		this.view = view;
	}

	/** One undo step made of several edits. */
	private static class Batch implements ViewEvent {
		final short kind;
		final ArrayList<ViewEvent> edits = new ArrayList<ViewEvent>();

		Batch(short kind) {
			this.kind = kind;
		}

		@Override
		public void start() {
			for (ViewEvent e : edits)
				e.start();
		}

		@Override
		public String getName() {
			return edits.isEmpty() ? "" : edits.get(0).getName();
		}

		@Override
		public void finish() {
			for (ViewEvent e : edits)
				e.finish();
		}

		@Override
		public void cancel() {
			for (int i = edits.size() - 1; i >= 0; i--)
				edits.get(i).cancel();
		}
	}

	/** Starts an undo step of the given kind; the following edits join it, until endBatch. */
	public void beginBatch(short kind) {
		batch = new Batch(kind);
		view.addUndo(batch);
	}

	/** Ends the undo step that beginBatch started; later edits are undo steps of their own. */
	public void endBatch() {
		batch = null;
	}

	/**
	 * Applies an operation to a range of the active sheet. CLEAR clears the values (flag VALUES)
	 * and the formats (flag FORMATS) of the range. With notify, the view recalculates, tells its
	 * listeners and repaints.
	 */
	public void applyEdit(RangeBase range, boolean transpose, short operation, short flags, boolean notify)
			throws CellException {
		if (operation != CLEAR)
			throw new CellException((short) 2);
		Cell sheet = view.getCell();
		// CellRange keeps rows in left/right and columns in top/bottom
		int top = range.getLeft(), left = range.getTop();
		int bottom = Math.min(range.getRight(), sheet.getLastRow());
		int right = Math.min(range.getBottom(), sheet.getLastColumn());
		SheetHost.CellsEdit edit = view.new CellsEdit("Clear", top, left, Math.max(bottom, top), Math.max(right, left));
		if ((flags & VALUES) != 0) {
			sheet.clearRange(top, left, bottom, right, (flags & FORMATS) != 0, (short) 0, (short) 0, notify);
		} else if ((flags & FORMATS) != 0) {
			for (int r = top; r <= bottom; r++)
				for (int c = left; c <= right; c++) {
					CellData data = sheet.getCellData(r, c);
					if (data != null)
						data.format = null;
				}
		}
		edit.recordAfter();
		if (batch != null)
			batch.edits.add(edit);
		else
			view.addUndo(edit);
		if (notify)
			view.changed();
	}
}
