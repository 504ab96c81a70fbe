/*
 * Callback interface for a StartEditEvent, whose edit string and canceled flag the listener can
 * change.
 */
package com.mirafen;

import java.util.EventListener;

public interface StartEditListener extends EventListener {

	void startEdit(StartEditEvent e);
}
