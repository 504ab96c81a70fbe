package com.mirafen.sheet;

import com.mirafen.core.CellValue;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.formula.Formula;

/**
 * A stored cell of a sheet: its value (number, text, boolean, error or empty, kept in the
 * CellValue fields), its format record, its merge area and, for a formula cell, the compiled
 * formula whose last result the value fields hold. The recalculation state (level, stamp, state,
 * revision) is kept here so the calculator can read it from any stored cell.
 */
public class CellData extends CellValue {

	/** Cell state flags. */
	static final int VOLATILE = 1;
	static final int VOLATILE_RESULT = 2;
	static final int SUBTOTAL = 4;
	static final int ACTIVE = 8;

	/** The sheet and position the cell was created for. */
	public Cell sheet;
	public int row;
	public int col;
	/** The cell's format record; null takes the book's default format. */
	public ShapeRecord format;
	/** The compiled formula of a formula cell, null for a constant. */
	public Formula formula;

	CellEntry entry;
	MergeInfo merge;
	int flags;
	int level;
	int stamp;
	int state;
	/** The book's revision when the cell last changed. */
	int revision;

	public CellData() {
	}

	public CellData(Cell sheet, CellEntry entry, int row, int col) {
		this.sheet = sheet;
		this.entry = entry;
		this.row = row;
		this.col = col;
		if (sheet != null && sheet.workbook != null) {
			this.revision = sheet.workbook.revision;
		}
	}

	protected CellData(CellData original, EvalContext info) {
		super(original, info);
		assign(original);
		this.sheet = original.sheet;
		this.row = original.row;
		this.col = original.col;
		this.format = original.format;
		this.formula = original.formula;
		this.entry = original.entry;
		this.merge = original.merge;
		this.flags = original.flags;
		this.revision = original.revision;
	}

	@Override
	public Copyable newInstance(EvalContext info) {
		return new CellData(this, info);
	}

	/** The number format of the cell's format record: fill writes the value through it. */
	@Override
	public com.mirafen.core.Criteria getCriteria() {
		return format != null ? format.criteria : null;
	}

	/**
	 * Creates the stored cells of a sheet; the formula engine supplies one that makes formula
	 * cells, and unused cells may be taken again instead of made anew.
	 */
	public abstract static class Factory {

		protected abstract CellData create(Cell sheet, CellEntry entry, int row, int col);

		protected abstract boolean isReusable(CellData data);

		/** Returns old when it can be reused for the position, else a new cell. */
		public CellData obtain(CellData old, Cell sheet, CellEntry entry, int row, int col) {
			if (old != null && isReusable(old)) {
				old.sheet = sheet;
				old.entry = entry;
				old.row = row;
				old.col = col;
				return old;
			}
			return create(sheet, entry, row, col);
		}
	}

	/** Widens a 16-bit stored count or index to its unsigned value. */
	public static int expand(short value) {
		return value & 0xFFFF;
	}

	public boolean isString() {
		return isText();
	}

	public boolean isBoolean() {
		return isBool();
	}

	/** A blank cell: no value and no formula (it may still carry a format). */
	public boolean isBlank() {
		return isEmpty() && formula == null;
	}

	public boolean hasText() {
		return isText() && text != null && text.size > 0;
	}

	public boolean hasError() {
		return isError();
	}

	public short getErrorCode() {
		return isError() ? errorCode() : 0;
	}

	/** The value type: 0 empty, 1 number, 2 text, 3 boolean, 4 error. */
	public short typeCode() {
		return getType();
	}

	public boolean isFormula() {
		return formula != null;
	}

	public boolean isFormulaCell() {
		return formula != null;
	}

	public Formula getFormula() {
		return formula;
	}

	public void setFormula(Formula formula) {
		this.formula = formula;
		touch();
	}

	/** A formula cell that has been calculated holds its result in the value fields. */
	public boolean hasResult() {
		return formula != null && isSet();
	}

	public CellValue getResult() {
		return this;
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}

	public Shape getFormat() {
		return format;
	}

	public MergeInfo getMergeInfo() {
		return merge;
	}

	public CellEntry getEntry() {
		return entry;
	}

	/** Not holding a value, a formula, a format or a merge area: the slot may be reused. */
	public boolean isUnused() {
		return isEmpty() && formula == null && format == null && merge == null;
	}

	public boolean isActive() {
		return (flags & ACTIVE) != 0 || !isUnused();
	}

	public boolean isVolatile() {
		return (flags & VOLATILE) != 0;
	}

	public boolean isVolatileResult() {
		return (flags & VOLATILE_RESULT) != 0;
	}

	public boolean isSubtotal() {
		return (flags & SUBTOTAL) != 0;
	}

	public void setFlag(int flag, boolean on) {
		flags = on ? flags | flag : flags & ~flag;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getStamp() {
		return stamp;
	}

	public void setStamp(int stamp) {
		this.stamp = stamp;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getRevision() {
		return revision;
	}

	/** Marks the cell changed at the book's present revision. */
	void touch() {
		if (sheet != null && sheet.workbook != null) {
			revision = ++sheet.workbook.revision;
		}
	}
}
