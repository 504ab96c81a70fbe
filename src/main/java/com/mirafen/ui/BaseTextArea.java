package com.mirafen.ui;

import javax.swing.JTextArea;
import javax.swing.text.Caret;
import javax.swing.text.DefaultCaret;

/**
 * The text area the cell editors are built on: a JTextArea with a key mode (whether Tab keys move
 * the focus) and a caret mode (the caret's update policy).
 */
public class BaseTextArea extends JTextArea {

	/** Tab and Shift-Tab move the focus. */
	public static final int KEYS_TRAVERSE = 0;
	/** Tab and Shift-Tab reach the editor (and the sheet that owns it). */
	public static final int KEYS_OWN = 1;

	private int keyMode = KEYS_TRAVERSE;

	public BaseTextArea() {
	}

	public void setKeyMode(int mode) {
		keyMode = mode;
		setFocusTraversalKeysEnabled(mode != KEYS_OWN);
	}

	public int getKeyMode() {
		return keyMode;
	}

	/**
	 * Sets the caret's update policy: DefaultCaret.UPDATE_WHEN_ON_EDT (0), NEVER_UPDATE (1) or
	 * ALWAYS_UPDATE (2).
	 */
	public void setCaretMode(int mode) {
		Caret caret = getCaret();
		if (caret instanceof DefaultCaret)
			((DefaultCaret) caret).setUpdatePolicy(mode);
	}

	/** The caret's offset in the text. */
	public int getCaretOffset() {
		return getCaretPosition();
	}
}
