package com.mirafen.sheet;

import com.mirafen.ui2.TextEditor;

/**
 * An editor that a sheet view gives the keyboard focus while it is active.
 */
public interface FocusEditor {

	/** The text editor that has the focus. */
	TextEditor getComponent();

	/** True when the editor closes by itself as soon as it loses the focus. */
	boolean isTransient();
}
