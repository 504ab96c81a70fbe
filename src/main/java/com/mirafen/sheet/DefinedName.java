package com.mirafen.sheet;

import com.mirafen.formula.Formula;

/**
 * A defined name of a book: its text, its scope (a sheet, or null for the whole book) and the
 * compiled formula it stands for. Formulas that use the name count as its users.
 */
public class DefinedName {

	/** Flag bits. */
	public static final int HIDDEN = 1;
	public static final int FUNCTION = 2;
	public static final int BUILTIN = 0x20;

	final Workbook book;
	String name;
	public Cell scope;
	public Formula formula;
	int index;
	int flags;
	/** Nesting depth: 0 for a name whose formula uses no names, else one more than the deepest name it uses. */
	int level;
	int users;
	String comment;

	public DefinedName(Workbook book, String name, Cell scope, int flags) {
		this.book = book;
		this.name = name;
		this.scope = scope;
		this.flags = flags;
	}

	public Workbook getWorkbook() {
		return book;
	}

	public String getName() {
		return name;
	}

	public int getIndex() {
		return index;
	}

	public Cell getScope() {
		return scope;
	}

	public Formula getFormula() {
		return formula;
	}

	public void setFormula(Formula formula) {
		this.formula = formula;
	}

	/** The definition, or null for a name that is only known (used before it was defined). */
	public FormulaHandle getDefinition() {
		return formula;
	}

	public boolean isHidden() {
		return (flags & HIDDEN) != 0;
	}

	public void setHidden(boolean hidden) {
		flags = hidden ? flags | HIDDEN : flags & ~HIDDEN;
	}

	public int getFlags() {
		return flags;
	}

	public boolean isVolatile() {
		return formula != null && formula.isVolatile();
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/** The name a formula on sheet means by this name's text: the sheet's own name of that text, else this one. */
	public DefinedName resolveFor(Cell sheet) {
		if (sheet == null || scope == sheet) {
			return this;
		}
		DefinedName local = book.findName(name, sheet);
		return local != null ? local : this;
	}

	/** A formula starts using the name. */
	public void use() {
		users++;
	}

	/** A formula stops using the name. */
	public void free() {
		if (users > 0) {
			users--;
		}
	}

	public int getUserCount() {
		return users;
	}
}
