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

	/** Enters a pending edit of the view into its cell; errors are reported by the view. */
	public void flush() {
		if (!host.isEditing())
			return;
		try {
			host.endEdit();
		} catch (com.mirafen.CellException e) {
			host.reportError(e);
		}
	}
}
