/*
 * Callback interface for an ObjectEvent, whose getObject returns the GRObject handle the event
 * carries.
 */
package com.mirafen;

import java.util.EventListener;

public interface ObjectListener extends EventListener {

	void objectClicked(ObjectEvent e);
}
