package com.mirafen.sheet;

/**
 * The index and colour set for each {@link FieldKey} of a record while it is written; unset
 * fields are absent.
 */
public class RecordFields {

	private final short[] indexes = new short[2];
	private final java.lang.Object[] colors = new java.lang.Object[2];
	private final boolean[] set = new boolean[2];

	public void setIndex(FieldKey key, short index) {
		indexes[key.ordinal()] = index;
		set[key.ordinal()] = true;
	}

	public void setColor(FieldKey key, java.lang.Object color) {
		colors[key.ordinal()] = color;
		set[key.ordinal()] = true;
	}

	public boolean isSet(FieldKey key) {
		return set[key.ordinal()];
	}

	public short getIndex(FieldKey key) {
		return indexes[key.ordinal()];
	}

	public java.lang.Object getColor(FieldKey key) {
		return colors[key.ordinal()];
	}

	public void clear() {
		for (int i = 0; i < set.length; i++) {
			set[i] = false;
			indexes[i] = 0;
			colors[i] = null;
		}
	}
}
