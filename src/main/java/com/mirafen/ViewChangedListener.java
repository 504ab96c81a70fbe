/*
 * Callback interface for a ViewChangedEvent, which carries only its source View.
 */
package com.mirafen;

import java.util.EventListener;

public interface ViewChangedListener extends EventListener {

	void viewChanged(ViewChangedEvent e);
}
