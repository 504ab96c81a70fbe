/*
 * Callback interface through which a listener receives an EndRecalcEvent.
 */
package com.mirafen;

import java.util.EventListener;

public interface EndRecalcListener extends EventListener {

	void endRecalc(EndRecalcEvent e);
}
