package com.mirafen.sheet;

/**
 * An undoable action whose swaps also put back the view's row and column labels (sheet names and
 * headings are shown from the view state), by repainting the view after each swap.
 */
public class LabelUndoAction extends UndoableAction {

	public LabelUndoAction(SheetHost view, String label) {
		super(view, label);
		listener = new Refresher(view);
	}

	/** Repaints the view when a swap is complete or failed. */
	static class Refresher implements UndoListener {
		private final SheetHost view;
		private boolean swapping;

		Refresher(SheetHost view) {
			this.view = view;
		}

		@Override
		public void beginSwap() {
			swapping = true;
		}

		@Override
		public void endSwap() {
			swapping = false;
			view.refresh();
		}

		@Override
		public void abortSwap() {
			swapping = false;
			view.refresh();
		}

		@Override
		public void dispose() {
			swapping = false;
		}

		/** A state change outside a swap changes what the view shows. */
		@Override
		public void applyState(boolean clearOnChange, boolean userInitiated, boolean notifyFormatting, short cellState) {
			if (!swapping && clearOnChange)
				view.refresh();
		}
	}
}
