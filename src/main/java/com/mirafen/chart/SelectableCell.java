package com.mirafen.chart;

import com.mirafen.core.CellContent;
import com.mirafen.core.Criteria;
import com.mirafen.core.CellFormulaException;
import com.mirafen.core.Flagged;
import com.mirafen.core.FormatException;
import com.mirafen.core.FormulaCell;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;

/**
 * Formula cell with a selected flag; setting a formula, text or expression always clears it.
 */
public class SelectableCell extends FormulaCell {

	public static final CellContent.IdGenerator FLAG_CHANGE = new CellContent.IdGenerator();

	/** Raised when the auto flag is set: it is the selected flag under its drawing name. */
	public static final Flagged.Flag FLAG_AUTO = FLAG_CHANGE;

	/** Raised when the format expression is set. */
	public static final Flagged.Flag FLAG_FORMAT = CellContent.primaryFlag;

	private ChartModel model;

	private boolean selected;

	public SelectableCell(ChartModel model) {
		super(model);
		this.model = model;
	}

	public Copyable newInstance(EvalContext c) {
		throw new UnsupportedOperationException();
	}

	public void copy(CellSink baseObject, EvalContext c) {
		throw new UnsupportedOperationException();
	}

	public boolean getSelected() {
		return selected;
	}

	public void setFormula(String text) throws CellFormulaException {
		super.setFormula(text);
		setSelected(false);
	}

	public void setText(String text) throws CellFormulaException {
		super.setText(text);
		setSelected(false);
	}

	/**
	 * Raises FLAG_CHANGE on every call, even when the value is unchanged.
	 */
	public void setSelected(boolean b) {
		selected = b;
		applyFlag(FLAG_CHANGE, true);
	}

	public void setExpression(Criteria expression) {
		super.setExpression(expression);
		setSelected(false);
	}

	/**
	 * A FormatException is swallowed only for IdGenerator flags such as FLAG_CHANGE; any other
	 * flag rethrows it.
	 */
	public void setHorizontal(Flagged.Flag flag) throws FormatException {
		try {
			super.setHorizontal(flag);
		} catch (FormatException w) {
			if (!(flag instanceof CellContent.IdGenerator)) {
				throw w;
			}
		}
	}

	/**
	 * Only a selected cell takes the expression; a null expression is ignored.
	 */
	/** Takes an evaluated expression without touching the flags. */
	void setValue(Criteria value) {
		setExpressionRaw(value);
	}

	void refreshFor(Criteria expression) {
		if (selected && expression != null) {
			setExpressionRaw(expression);
		}
	}
	/** The auto (selected) flag as a drawing object stores it. */
	public boolean isAuto() {
		return selected;
	}

	public void setAuto(boolean auto) {
		setSelected(auto);
	}

	/** The format expression; setting it clears the auto flag. */
	public Criteria getFormat() {
		return getExpression();
	}

	public void setFormat(Criteria format) {
		setExpression(format);
	}

	/** True when any flag changed since the flags were last cleared. */
	public boolean hasChanges() {
		return anyDirty();
	}

	/** True when flag changed; unlike isDirty it takes the IdGenerator flags too. */
	public boolean isSet(Flagged.Flag flag) {
		return isDirtyMask(flag);
	}
}
