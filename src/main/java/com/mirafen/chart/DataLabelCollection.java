package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;

/**
 * The lines of a printer's data labels, drawn with the format of the labels' cell. The lines are
 * shown and hit only while a printer whose model has labels is attached.
 */
class DataLabelCollection extends CellItemList {

	private SheetPrinter printer;

	DataLabelCollection(GridSheet host, int textIndex, short typeCode, boolean drawBorder, boolean drawFill) {
		super(host, textIndex, typeCode, drawBorder, drawFill);
	}

	/**
	 * The labels' format cell, which draws the lines and decides whether they show.
	 */
	void setLabels(FormattedCell labels) {
		setHost(labels);
	}

	/**
	 * Reports hits for the printer's series and points, under this collection's own description.
	 */
	void attach(SheetPrinter printer) {
		this.printer = printer;
		setDelegate(printer, true);
	}

	void detach() {
		this.printer = null;
		setDelegate(null, true);
		clearItems();
	}

	/**
	 * A label query: the visitor collects this collection.
	 */
	void visit(BandVisitor visitor) {
		if (printer != null)
			dispatchEvent(visitor);
	}

	/**
	 * Draws the lines, or, without a canvas, passes the visitor on to the line it hits.
	 */
	void visit(AbstractCanvas canvas, BandVisitor visitor) {
		if (printer != null && getHost() != null)
			drawItems(canvas, visitor);
	}
}
