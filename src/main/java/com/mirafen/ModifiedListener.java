/*
 * Callback interface for a ModifiedEvent, which carries only its source View.
 */
package com.mirafen;

import java.util.EventListener;

public interface ModifiedListener extends EventListener {

	void modified(ModifiedEvent e);
}
