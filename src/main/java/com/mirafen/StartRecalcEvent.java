package com.mirafen;

import java.util.EventObject;

/**
 * Sent by the View before the workbook is recalculated.
 */
public class StartRecalcEvent extends EventObject {

	StartRecalcEvent(View view) {
		super(view);
	}
}
