package com.mirafen.chart;

import com.mirafen.core.CopyUtil;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.FormatBuffer;
import com.mirafen.core.CellSink;

/**
 * Wrapper for a chart series.
 */
public class DataPage extends PageBase {
	/**
	 * Series wrapped.
	 */
	private ChartSeries data;

	/**
	 * Creates a new wrapper for a series.
	 * 
	 * @param data
	 *            series.
	 */
	DataPage(final ChartSeries data) {
		this.data = data;
		activate();
	}

	/**
	 * Copy constructor.
	 */
	public DataPage(final DataPage i, final EvalContext copyinfo) {
		super(i, copyinfo);
	}

	@Override
	public Copyable newInstance(final EvalContext copyinfo) {
		return new DataPage(this, copyinfo);
	}

	@Override
	public void copy(final CellSink i, final EvalContext copyinfo) {
		// Throws ClassCastException unless the source is a DataPage.
		DataPage copyable = (DataPage) i;
		super.copy(i, copyinfo);

		// The series is copied with the same copy context as the base state.
		data = (ChartSeries) CopyUtil.copy((CellSink) copyable.data, copyinfo);
	}

	// information.....................................................................

	/**
	 * Returns the series start offset.
	 * 
	 * @return offset value.
	 */
	@Override
	public int getFillPattern() {
		return data.getKind();
	}

	/**
	 * Returns the series end offset.
	 * 
	 * @return offset value.
	 */
	@Override
	public int getBorderStyle() {
		return data.getLength();
	}

	/**
	 * Returns the colour the series is drawn in; a point's of a series that varies colours.
	 * 
	 * @return colour value.
	 */
	@Override
	public int getFillColor() {
		return data.getPoint() < 0 ? BarSeries.fillColorOf(data.getRows())
				: BarSeries.fillColorOf((ChartDataPoint) data.getBaseCategoryRange(), 24 + data.getPoint() % 8);
	}

	/**
	 * Returns the outline level.
	 * 
	 * @return level value.
	 */
	@Override
	public int getSecondaryColor() {
		return data.getOrder();
	}

	/**
	 * Returns the note linked to the series.
	 * 
	 * @return note.
	 */
	@Override
	public CellStyle getStyle() {
		return data.getAttributes().note;
	}

	/**
	 * Returns the model.
	 * 
	 * @return chart.
	 */
	@Override
	public GroupDrawingObject getGroup() {
		return data.getGroup();
	}

	/**
	 * Returns the underlying shape.
	 * 
	 * @return the shape to represent the cell.
	 */
	@Override
	public CellBorder getBorder() {
		return data.getEffectiveValueRange();
	}

	/**
	 * Returns the highlighted border.
	 * 
	 * @return value.
	 */
	@Override
	public CellAlignment getAlignment() {
		return data.getAttributes().border;
	}

	/**
	 * Returns true, if functions can write.
	 * 
	 * @return true, if write not allowed.
	 */
	@Override
	public boolean isFilled() {
		// Read-only state follows the container of the series.
		return data.container.isReadOnly();
	}

	/**
	 * Returns true, if the shape can be activated.
	 * 
	 * @return true, if read only and the border is not defined.
	 */
	@Override
	public boolean isPainted() {
		// getBorder must not return null here.
		return isFilled() && !getAlignment().isDefined();
	}

	/**
	 * Returns true, if selectable.
	 * 
	 * @return true.
	 */
	@Override
	public boolean hasBorder() {
		return true;
	}

	/**
	 * Transforms a format buffer.
	 * 
	 * @return the result.
	 */
	@Override
	public FormatBuffer appendText(final FormatBuffer source) {
		return data.translate(source);
	}
}
