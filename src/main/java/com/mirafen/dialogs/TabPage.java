package com.mirafen.dialogs;

import com.mirafen.tool.ViewEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * One page of a TabbedDialog: loads its settings from the view, applies them, and remembers
 * whether the user changed it.
 */
public abstract class TabPage extends JPanel {

	private boolean modified;

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	/** Reads the page's settings from the view. */
	public abstract void loadSettings() throws Throwable;

	/** Makes the controls show the loaded settings. */
	public abstract void updateControls();

	/**
	 * Applies the page's settings to the view, as part of the undoable change (may be null);
	 * false when a setting is invalid.
	 */
	public abstract boolean apply(ViewEvent change) throws com.mirafen.CellException;

	/** The component that gets the focus when the page is shown. */
	public JComponent getPageFocusComponent() {
		return this;
	}

	/** The dialog closes: the page lets go of what it holds. */
	public void closePage() {
		removeAll();
	}
}
