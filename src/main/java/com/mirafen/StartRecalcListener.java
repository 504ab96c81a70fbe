/*
 * Callback interface for a StartRecalcEvent, which carries only its source View.
 */
package com.mirafen;

import java.util.EventListener;

public interface StartRecalcListener extends EventListener {

	void startRecalc(StartRecalcEvent e);
}
