package com.mirafen.sheet;

/**
 * Makes the targets that style specifications are applied to.
 */
public interface BuildContext {

	StyleTarget createTarget();
}
