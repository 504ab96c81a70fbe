package com.mirafen.ui;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.FontRuns;
import com.mirafen.border.Rect;
import com.mirafen.border.TextStyle;
import com.mirafen.ui2.TextComponent;

/**
 * The editable text behind a ui2.TextEditor: the plain text with its font runs, the caret and
 * selection, and the canvas the text is measured with.
 */
public interface TextModel extends TextComponent {

	String getPlainText();

	TextStyle getFont();

	FontRuns getFontRuns();

	AbstractCanvas getCanvas();

	void setCaretOffset(int offset);

	/** Replaces the whole text; the style (may be null) is given to the new text. */
	boolean replaceText(String text, TextStyle style);

	/** Gives the style to the characters from startIndex to endIndex. */
	boolean applyEdit(TextStyle style, int startIndex, int endIndex);

	boolean moveCaret(int position);

	void setEditable(boolean editable);

	void addObserver(Object observer);

	void removeObserver(Object observer);

	void dispatch(Object event);

	/** Shifts the text up or down within its viewport. */
	void setScrollOffset(int y);

	Rect getCaretBounds();

	void repaint();
}
