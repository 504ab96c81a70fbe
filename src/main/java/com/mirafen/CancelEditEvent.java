package com.mirafen;

import java.util.EventObject;

/**
 * Sent by the View when the user cancels editing in a cell.
 */
public class CancelEditEvent extends EventObject {

	CancelEditEvent(View view) {
		super(view);
	}
}
