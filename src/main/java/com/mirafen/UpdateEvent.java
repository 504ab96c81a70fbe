package com.mirafen;

import java.util.EventObject;

/**
 * Sent by the View when it updates itself.
 */
public class UpdateEvent extends EventObject {

	UpdateEvent(View view) {
		super(view);
	}
}
