package com.mirafen;

import java.util.EventObject;

/**
 * Sent by the View when the selection has changed.
 */
public class SelectionChangedEvent extends EventObject {

	SelectionChangedEvent(View view) {
		super(view);
	}
}
