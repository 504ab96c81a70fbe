package com.mirafen;

import java.util.EventObject;

/**
 * Sent by the View when its size or layout has changed.
 */
public class ViewChangedEvent extends EventObject {

	ViewChangedEvent(View view) {
		super(view);
	}
}
