package com.mirafen.chart;

import com.mirafen.CellException;
import com.mirafen.border.PaletteColor;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.ReferenceObject;
import com.mirafen.core.CellSink;

/**
 * Base type for chart elements that carry a {@link CellAlignment} format.
 */
public abstract class FormattedCell extends ReferenceObject {

	public CellAlignment format;

	FormattedCell() {
		super();
		format = new CellAlignment();
	}

	/**
	 * Format stays unset here and is filled in by copyBase.
	 */
	protected FormattedCell(FormattedCell o,
			EvalContext c) {
		super(o, c);
	}

	@Override
	public Copyable createCopy(EvalContext c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void copyBase(CellSink source, EvalContext c) {
		format = (CellAlignment) ChartValidator
				.copyValue(((FormattedCell) source).format, c);

		super.copyBase(source, c);
	}

	abstract CellEnvironment getContext();

	/**
	 * The model is loaded from this format; saveTo writes it back after validation.
	 */
	public ChartModel createModel() {
		ChartModel model = new ChartModel(
				getContext());
		applyFormatTo(model);
		return model;
	}

	public CellAlignment getFormat() {
		return format;
	}

	/**
	 * Default means hidden with level 0 and pattern 0.
	 */
	public boolean isDefaultFormat() {
		return format.isHidden() && isLevelZero()
				&& isPatternZero();
	}

	private boolean isPatternZero() {
		return format.getPattern() == 0;
	}

	private boolean isLevelZero() {
		return format.getLevel() == 0;
	}

	public boolean isVisible() {
		return !format.isHidden();
	}

	/**
	 * Takes the format from <code>grid</code> after validating it.
	 */
	public void saveTo(ChartModel grid) throws CellException {
		ChartModel finalGrid = grid;
		// If validation throws, the format is left untouched and onFormatChanged is not called.
		finalGrid.validate();
		loadFormatFrom(finalGrid);
		onFormatChanged();
	}

	public void setVisible(boolean value) {
		// An unchanged value neither touches the format nor fires onFormatChanged.
		if (isVisible() != value) {
			if (value)
				format.setAutomatic();
			else
				format.setHidden();
			onFormatChanged();
		}
	}

	/**
	 * The element is switched on, which for an element without a switch of its own is its
	 * format being shown (subclasses such as axes and error bars keep an enabled flag).
	 */
	public boolean isEnabled() {
		return isVisible();
	}

	public void setEnabled(boolean on) {
		setVisible(on);
	}

	/** Hook called when the element is removed; an element without listeners has nothing to drop. */
	void onDestroy() {
		onFormatChanged();
	}

	/** Back to the default format; subclasses reset their own parts too. */
	void reset() {
		applyDefaults();
	}

	void applyDefaults() {
		format.setDefault(true);
	}

	void copyFormatFrom(FormattedCell source) {
		format.copyFrom(source.format);
	}

	void applyFormatTo(ChartModel model) {
		applyState(model);
	}

	void loadFormatFrom(ChartModel model) {
		saveState(model);
	}

	/** Puts the element's state into the model; subclasses add their own parts. */
	void applyState(ChartModel model) {
		model.markerFormat.loadFrom(format);
	}

	/** Takes the element's state back from the model. */
	void saveState(ChartModel model) {
		model.markerFormat.applyTo(format);
	}

	/**
	 * Hook called after the format changes; it does nothing here.
	 */
	void onFormatChanged() {

	}

	public class CellAction extends CellBinding implements
			Toggleable {

		public void setState(boolean depressed) {
			FormattedCell.this.setVisible(depressed);
		}

		@Override
		public void apply() {
			// The color comes from getValue (0 here), set without forcing alpha, and the owner's
			// level is set to 15.
			getBackground().setColor(
					new PaletteColor(getValue()));

			FormattedCell.this.getFormat().setLevel(15);
		}

		protected int getValue() {
			return 0;
		}

		protected CellAction() {
			this(FormattedCell.this.format);
		}

		protected CellAction(CellAlignment alignment) {
			super(FormattedCell.this.getContext(), null, alignment);
		}

		protected CellAction(CellAnchor frame) {
			this(frame, FormattedCell.this.format);
		}

		protected CellAction(CellAnchor frame,
				CellAlignment alignment) {
			super(FormattedCell.this.getContext(), null, alignment);
		}

	}

	public CellAction createAction() {
		return new CellAction();
	}

	/** An action without a color of its own (getValue 0) for the given frame. */
	public Toggleable createToggle(CellAnchor anchor) {
		return new CellAction(anchor);
	}

	/**
	 * The line and fill format of the element, bound to its area format.
	 */
	public CellBinding getShapeFormat() {
		return createAction();
	}

	public CellBinding getLineFormat() {
		return createAction();
	}

	public Toggleable createActionFor(CellAnchor frame) {
		return new CellAction();
	}
}
