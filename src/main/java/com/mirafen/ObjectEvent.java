package com.mirafen;

import java.util.EventObject;

/**
 * Sent by the View when the user clicks a graphic object.
 */
public class ObjectEvent extends EventObject {

	private GRObject object;

	ObjectEvent(View view, GRObject object) {
		super(view);
		this.object = object;
	}

	public GRObject getObject() {
		return object;
	}
}
