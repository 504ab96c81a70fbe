package com.mirafen.sheet;

/**
 * Names a field of a record's field set; TYPE and STATE are the two index/colour pairs a format
 * record carries.
 */
public final class FieldKey {

	public static final FieldKey TYPE = new FieldKey(0);
	public static final FieldKey STATE = new FieldKey(1);

	private final int ordinal;

	private FieldKey(int ordinal) {
		this.ordinal = ordinal;
	}

	public int ordinal() {
		return ordinal;
	}
}
