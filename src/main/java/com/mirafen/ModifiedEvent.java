package com.mirafen;

import java.util.EventObject;

/**
 * Sent by the View when the workbook has been changed.
 */
public class ModifiedEvent extends EventObject {

	ModifiedEvent(View view) {
		super(view);
	}
}
