/*
 * Callback interface for an UpdateEvent, which carries only its source View.
 */
package com.mirafen;

import java.util.EventListener;

public interface UpdateListener extends EventListener {

	void update(UpdateEvent e);
}
