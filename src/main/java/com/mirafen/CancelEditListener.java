/*
 * Callback interface for a CancelEditEvent, whose source is the View that sent it.
 */
package com.mirafen;

import java.util.EventListener;

public interface CancelEditListener extends EventListener {

	void cancelEdit(CancelEditEvent e);
}
