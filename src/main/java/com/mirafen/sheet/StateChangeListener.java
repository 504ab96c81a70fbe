package com.mirafen.sheet;

/**
 * Told by a workbook when the state of its cells changes: whether the change clears what depends
 * on it, whether the user made it, whether formatting must be notified, and the new cell state.
 */
public interface StateChangeListener {

	void applyState(boolean clearOnChange, boolean userInitiated, boolean notifyFormatting, short cellState)
			throws InterruptedException;
}
