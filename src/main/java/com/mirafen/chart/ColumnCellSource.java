/*
 * Adapts a ColumnData as a PageBase page by forwarding fill pattern, fill colour, group, alignment
 * and text to it. The other properties are fixed: always filled and painted, no border, no style
 * or border object, and -1 for border style and secondary colour. On copy, the new source is
 * whatever ChartValidator.resolveCopy returns for the original's source.
 */
package com.mirafen.chart;

import com.mirafen.core.CellSink;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.FormatBuffer;

public class ColumnCellSource extends PageBase {

	private ColumnData source;

	ColumnCellSource(ColumnData data) {
		super();
		source = data;
	}

	public ColumnCellSource(ColumnCellSource copy,
			EvalContext copyinfo) {
		// The copy constructor leaves source unset; copy assigns it.
		super(copy, copyinfo);
	}

	@Override
	public Copyable newInstance(EvalContext copyinfo) {
		return new ColumnCellSource(this, copyinfo);
	}

	@Override
	public void copy(CellSink source, EvalContext copyinfo) {
		ColumnCellSource data = (ColumnCellSource) source;
		super.copy(source, copyinfo);
		this.source = (ColumnData) ChartValidator
				.resolveCopy((CellSink) data.source, copyinfo);
	}

	@Override
	public int getFillPattern() {
		return source.getFillPattern();
	}

	@Override
	public int getBorderStyle() {
		return -1;
	}

	@Override
	public int getFillColor() {
		return source.getFillColor();
	}

	@Override
	public int getSecondaryColor() {
		return -1;
	}

	@Override
	public CellStyle getStyle() {
		return null;
	}

	@Override
	public GroupDrawingObject getGroup() {
		return source.getGroup();
	}

	@Override
	public CellBorder getBorder() {
		return null;
	}

	@Override
	public CellAlignment getAlignment() {
		// The alignment is taken from the column's alignment holder, not stored here.
		return source.alignment.getAlignment();
	}

	@Override
	public boolean isFilled() {
		return true;
	}

	@Override
	public boolean isPainted() {
		return true;
	}

	@Override
	public boolean hasBorder() {
		return false;
	}

	@Override
	public FormatBuffer appendText(FormatBuffer cbuf) {
		return source.appendText(cbuf);
	}
}
