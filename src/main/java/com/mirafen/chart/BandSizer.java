/*
 * Sizes a band's labels. update() lays out content when the metrics are ready; otherwise it
 * prepares the metrics, rebuilds the band's cells and re-lays them out. In either case it then
 * resizes the band's tracks.
 */
package com.mirafen.chart;

public abstract class BandSizer {
	Band band;

	BandSizer(Band band) {
		this.band = band;
	}

	abstract int computeSize(int length);

	abstract String getLabel();

	abstract void layoutContent(com.mirafen.border.AbstractCanvas canvas);

	abstract void drawContent(DrawContext context);

	abstract void measureContent(com.mirafen.border.Box box, int position, int span);

	/**
	 * A printable band (canScroll) reserves no half size; otherwise half the length goes to each
	 * side, truncated.
	 */
	int getHalfSize(int length) {
		int half;
		if(this.band.printable) {
			half = 0;
		} else {
			half = length / 2;
		}

		return half;
	}

	void update(com.mirafen.border.AbstractCanvas canvas) {
		BandMetrics metrics = this.getMetrics();
		if(metrics.isReady()) {
			this.layoutContent(canvas);
		} else {
			metrics.prepare();
			this.relayout(canvas);
		}

		this.band.updateTracks();
	}

	final GridSheet getSheet() {
		return this.band.sheet;
	}

	final SheetPrinter getPrinter() {
		return this.band.sheet.getPlotFrame();
	}

	final BandMetrics getMetrics() {
		return this.band.metrics;
	}

	final com.mirafen.border.Span getBounds() {
		return this.band.bounds;
	}

	void relayout(com.mirafen.border.AbstractCanvas canvas) {
		this.band.syncCells();
		this.band.paintCells(canvas, true);
	}
}
