package com.mirafen.sheet;

import java.util.ArrayList;

/**
 * A conditional format group of a sheet: the rules and the areas they apply to.
 */
public class FormatGroup {

	final Cell sheet;
	private FormatRule.RuleList rules = new FormatRule.RuleList();
	private final ArrayList<CellArea> areas = new ArrayList<CellArea>();

	FormatGroup(Cell sheet) {
		this.sheet = sheet;
	}

	/** A new, empty group on sheet (not yet added to it). */
	public static FormatGroup create(Cell sheet) {
		return new FormatGroup(sheet);
	}

	public Cell getSheet() {
		return sheet;
	}

	public FormatRule.RuleList getRules() {
		return rules;
	}

	public void setRules(FormatRule.RuleList rules) {
		this.rules = rules != null ? rules : new FormatRule.RuleList();
	}

	public int getRuleCount() {
		return rules.size();
	}

	public FormatRule getRule(int index) {
		return rules.get(index);
	}

	public int getAreaCount() {
		return areas.size();
	}

	public CellArea getArea(int index) {
		return areas.get(index);
	}

	public void addArea(CellArea area) {
		areas.add(area);
	}

	public void removeArea(CellArea area) {
		areas.remove(area);
	}

	/** The group applies to the cell when one of its areas holds it. */
	public boolean appliesTo(int row, int col) {
		for (CellArea a : areas) {
			if (a.contains(row, col)) {
				return true;
			}
		}
		return false;
	}
}
