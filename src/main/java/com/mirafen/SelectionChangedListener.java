/*
 * Callback interface for a SelectionChangedEvent, which carries only its source View.
 */
package com.mirafen;

import java.util.EventListener;

public interface SelectionChangedListener extends EventListener {

	void selectionChanged(SelectionChangedEvent e);
}
