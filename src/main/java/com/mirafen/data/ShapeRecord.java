package com.mirafen.data;

import com.mirafen.sheet.EmbeddedObject;

/**
 * A record of a group entry's content: the embedded object whose cached look must be
 * invalidated when the cells it shows change state.
 */
public class ShapeRecord {

	public EmbeddedObject embeddedObject;

	public ShapeRecord() {
	}

	public ShapeRecord(EmbeddedObject embeddedObject) {
		this.embeddedObject = embeddedObject;
	}
}
