package com.mirafen.ui;

import com.mirafen.sheet.PopupList;

import javax.swing.JPopupMenu;

/**
 * A pop-up menu driven by a ComponentBase controller, which paints its content and closes the
 * list state when the pop-up hides.
 */
public class PopupMenuBase extends JPopupMenu {

	/** The controller given to the constructor. */
	protected transient ComponentBase baseController;

	/** The state of the list the pop-up shows. */
	protected transient PopupList.State popupState;

	public PopupMenuBase(ComponentBase controller) {
		this.baseController = controller;
		setFocusable(false);
	}
}
