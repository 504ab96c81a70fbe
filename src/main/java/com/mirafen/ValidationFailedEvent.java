package com.mirafen;

import com.mirafen.core.TextBuffer;

import java.util.EventObject;

/**
 * Sent by the View when an entry fails the cell's data validation.
 * Listeners may change the entry and the action the View then takes.
 */
public class ValidationFailedEvent extends EventObject {

	private TextBuffer entry;
	private int sheet;
	private int row;
	private int col;
	private TextBuffer message;
	private short action;

	ValidationFailedEvent(View view, TextBuffer entry, int sheet, int row, int col, TextBuffer message,
			short action) {
		super(view);
		// buffers are held by reference, so setEntry/setMessage reach the engine
		this.entry = entry;
		this.sheet = sheet;
		this.row = row;
		this.col = col;
		this.message = message;
		this.action = action;
	}

	public String getEntry() {
		return entry.toString();
	}

	public void setEntry(String value) {
		entry.setString(value);
	}

	public String getMessage() {
		return message == null ? null : message.toString();
	}

	public void setMessage(String value) {
		if (message != null)
			message.setString(value);
	}

	public int getSheet() {
		return sheet;
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}

	public short getAction() {
		return action;
	}

	public void setAction(short value) {
		action = value;
	}
}
