package com.mirafen.sheet;

/**
 * Handles the choice made in a form control of a sheet (the entry picked in a drop-down).
 */
public interface ControlHandler {

	/** Applies the choice of the control event the handler was made for. */
	void handleSelection();
}
