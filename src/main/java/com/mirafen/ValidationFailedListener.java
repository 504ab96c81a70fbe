/*
 * Callback interface for a ValidationFailedEvent; the listener can change its entry, message and
 * action.
 */
package com.mirafen;

import java.util.EventListener;

public interface ValidationFailedListener extends EventListener {

	void validationFailed(ValidationFailedEvent e);
}
