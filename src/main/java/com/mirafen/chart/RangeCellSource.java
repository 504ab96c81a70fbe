/*
 * Adapts a CellRows series as a PageBase page by forwarding fill pattern, border style, fill
 * colour, group, style, border, alignment, filled state and text to it. The secondary colour is
 * always -1 and hasBorder always reports true. On copy, the new source is whatever
 * ChartValidator.resolveCopy returns for the original's source.
 */
package com.mirafen.chart;

import com.mirafen.core.CellSink;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.FormatBuffer;

public class RangeCellSource extends PageBase {

	private CellRows source;

	RangeCellSource(CellRows data) {
		super();
		source = data;
	}

	public RangeCellSource(RangeCellSource copy,
			EvalContext copyinfo) {
		// The copy constructor leaves source unset; copy assigns it.
		super(copy, copyinfo);
	}

	@Override
	public Copyable newInstance(EvalContext copyinfo) {
		return new RangeCellSource(this, copyinfo);
	}

	@Override
	public void copy(CellSink source, EvalContext copyinfo) {
		RangeCellSource data = (RangeCellSource) source;
		super.copy(source, copyinfo);
		this.source = (CellRows) ChartValidator
				.resolveCopy((CellSink) data.source, copyinfo);
	}

	@Override
	public int getFillPattern() {
		return source.getFillPattern();
	}

	@Override
	public int getBorderStyle() {
		return source.getBorderStyle();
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
		return source.format.style;
	}

	@Override
	public GroupDrawingObject getGroup() {
		return source.getGroup();
	}

	@Override
	public CellBorder getBorder() {
		return source.border;
	}

	@Override
	public CellAlignment getAlignment() {
		return source.format.alignment;
	}

	@Override
	public boolean isFilled() {
		return source.isFilled();
	}

	@Override
	public boolean isPainted() {
		// A filled series whose alignment is hidden reports false, and an unfilled one always
		// does.
		return isFilled() && !getAlignment().isHidden();
	}

	@Override
	public boolean hasBorder() {
		return true;
	}

	@Override
	public FormatBuffer appendText(FormatBuffer cbuf) {
		return source.appendText(cbuf);
	}
}
