package com.mirafen.sheet;

import java.util.ArrayList;

/**
 * The filter of a table column: up to two custom criteria joined by and/or, or a list of the
 * values to show.
 */
public class ColumnFilter {

	private String criteria1;
	private String criteria2;
	private boolean and = true;
	private final ArrayList<String> values = new ArrayList<String>();

	public String getCriteria1() {
		return criteria1;
	}

	public void setCriteria1(String criteria) {
		this.criteria1 = criteria;
	}

	public String getCriteria2() {
		return criteria2;
	}

	public void setCriteria2(String criteria) {
		this.criteria2 = criteria;
	}

	public boolean isAnd() {
		return and;
	}

	public void setAnd(boolean and) {
		this.and = and;
	}

	public void addValue(String value) {
		values.add(value);
	}

	public int getValueCount() {
		return values.size();
	}

	public String getValue(int i) {
		return values.get(i);
	}

	/** A value list filter shows a value when the list names it (case ignored). */
	public boolean shows(String value) {
		if (values.isEmpty()) {
			return true;
		}
		for (String v : values) {
			if (v.equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}
}
