package com.mirafen;

import com.mirafen.core.TextBuffer;

import java.util.EventObject;

/**
 * Sent by the View when the user begins to change the contents of a cell.
 * A listener may rewrite the text the editor starts with, or cancel the edit.
 */
public class StartEditEvent extends EventObject {

	private TextBuffer editBuffer;
	private boolean canceled = false;

	StartEditEvent(View view, TextBuffer editBuffer) {
		super(view);
		// held by reference: setEditString writes into the buffer the editor starts with
		this.editBuffer = editBuffer;
	}

	public String getEditString() {
		return editBuffer.toString();
	}

	public void setEditString(String value) {
		editBuffer.setString(value);
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean value) {
		canceled = value;
	}
}
