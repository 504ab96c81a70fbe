/*
 * Callback interface through which a listener receives an EndEditEvent.
 */
package com.mirafen;

import java.util.EventListener;

public interface EndEditListener extends EventListener {

	void endEdit(EndEditEvent e);
}
