package com.mirafen.sheet;

/**
 * Hooks of an UndoableAction: told around the capture of the current state when an undo or redo
 * swaps states, when a swap fails, when the action is released, and of state changes.
 */
public interface UndoListener extends StateChangeListener {

	void beginSwap();

	void endSwap();

	void abortSwap();

	void dispose();
}
