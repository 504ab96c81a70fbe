package com.mirafen.view;

/**
 * Where a CellView is shown: the host that dispatches its events.
 */
public interface SheetContext {

	/** The event dispatcher of the sheet the view is shown in. */
	Object getHost();
}
