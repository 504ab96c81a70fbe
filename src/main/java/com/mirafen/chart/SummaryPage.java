package com.mirafen.chart;

import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.FormatBuffer;
import com.mirafen.core.CellSink;

/**
 * Page wrapper for a plot state.
 */
public class SummaryPage extends PageBase {
	/**
	 * Sheet owner.
	 */
	private PlotState sheet;

	/**
	 * Creates a new wrapper for a plot state.
	 * 
	 * @param sheet
	 *            owner.
	 */
	SummaryPage(final PlotState sheet) {
		this.sheet = sheet;
	}

	@Override
	public Copyable newInstance(final EvalContext copyinfo) {
		// Summary pages cannot be copied; both copy entry points throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public void copy(final CellSink i, final EvalContext copyinfo) {
		throw new UnsupportedOperationException();
	}

	// information.....................................................................

	/**
	 * Returns the table start offset.
	 * 
	 * @return offset value.
	 */
	@Override
	public int getStartRow() {
		return sheet.getKind();
	}

	/**
	 * Returns the table end offset.
	 * 
	 * @return offset value.
	 */
	@Override
	public int getEndRow() {
		// No end row and no level; both report -1.
		return -1;
	}

	/**
	 * Returns the table start offset.
	 * 
	 * @return offset value.
	 */
	@Override
	public int getStartColumn() {
		return sheet.isFirstStateClear();
	}

	/**
	 * Returns the outline level.
	 * 
	 * @return level value.
	 */
	@Override
	public int getLevel() {
		return -1;
	}

	/**
	 * Returns the note linked to the table.
	 * 
	 * @return note.
	 */
	@Override
	public CellStyle getNote() {
		// No note and no shape: getNote and getShape return null, so callers must allow for null.
		return null;
	}

	/**
	 * Returns the model.
	 * 
	 * @return chart.
	 */
	@Override
	public GroupDrawingObject getModel() {
		return sheet.getModel();
	}

	/**
	 * Returns the underlying shape.
	 * 
	 * @return the shape to represent the cell.
	 */
	@Override
	public CellBorder getShape() {
		return null;
	}

	/**
	 * Returns the highlighted border.
	 * 
	 * @return value.
	 */
	@Override
	public CellAlignment getBorder() {
		// The border comes from the owning plot state.
		return sheet.border;
	}

	/**
	 * Returns true, if functions can write.
	 * 
	 * @return true, if write not allowed.
	 */
	@Override
	public boolean isReadOnly() {
		// Always read only and interactive, yet never selectable, unlike DataPage.
		return true;
	}

	/**
	 * Returns true, if the shape can be activated.
	 * 
	 * @return true.
	 */
	@Override
	public boolean isInteractive() {
		return true;
	}

	/**
	 * Returns true, if selectable.
	 * 
	 * @return false.
	 */
	@Override
	public boolean isSelectable() {
		return false;
	}

	/**
	 * Transforms a format buffer.
	 * 
	 * @return the result.
	 */
	@Override
	public FormatBuffer translate(final FormatBuffer source) {
		return sheet.translate(source);
	}
}
