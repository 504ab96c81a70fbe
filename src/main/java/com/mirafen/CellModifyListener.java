/*
 * Callback interface for a CellModifyEvent; the listener can call setCanceled on the event to set
 * its canceled flag.
 */
package com.mirafen;

import java.util.EventListener;

public interface CellModifyListener extends EventListener {

	void modified(CellModifyEvent e);
}
