package com.mirafen.edit;

import com.mirafen.border.Cell;
import com.mirafen.border.CellContent;

/**
 * Something a text editor edits: its cell and content, the text being edited, whether it has
 * unsaved edits, and finishing the edit.
 */
public interface EditTarget {

	boolean hasRowState();

	boolean hasCellState();

	Cell getCell();

	CellContent getContent();

	boolean isValid();

	/** The edited text changed. */
	void editChanged();

	boolean hasEdits();

	void setHasEdits(boolean hasEdits);

	String getEditText();

	void setEditText(String editText);

	/** Stores the edit. */
	void finishEdit();
}
