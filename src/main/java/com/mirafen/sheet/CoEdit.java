package com.mirafen.sheet;

/**
 * Edits typed into a view that are not yet entered into the cell (the in-cell editor's text);
 * flush enters them.
 */
public class CoEdit {

	private final SheetHost host;

	public CoEdit(SheetHost host) {
		this.host = host;
	}

	/** Whether widths typed or dragged in the view are in twips (see ViewOptions). */
	public boolean usesTwips() {
		return host.getViewOptions().usesTwips();
	}

	/** Dots per inch of the screen the view is on (96 without one). */
	public int getResolution() {
		com.mirafen.ui.ComponentBase adapter = host.getAdapter();
		return adapter != null ? adapter.getResolution() : 96;
	}

	/** Enters a pending edit of the view into its cell; errors are reported by the view. */
	public void flush() {
		if (!host.isEditing())
			return;
		try {
			host.endCellEdit();
		} catch (com.mirafen.CellException e) {
			host.reportError(e);
		}
	}
}
