package com.mirafen.ui2;

/**
 * A SelectionListener that follows an in-place editor: told when the edit starts, changes and ends.
 */
public interface EditorListener extends SelectionListener {
}
