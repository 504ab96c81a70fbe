package com.mirafen.sheet;

import com.mirafen.ViewPrinter;
import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.Palette;
import com.mirafen.border.Point2;
import com.mirafen.chart.CellEnvironment;
import com.mirafen.chart.GridSheet;
import com.mirafen.chart.PrintContext;
import com.mirafen.chart.PrintOptions;
import com.mirafen.core.CellContext;
import com.mirafen.core.Composite;
import com.mirafen.core.EvalContext;
import com.mirafen.core.Owner;
import com.mirafen.core2.PrintGraphics;
import com.mirafen.tool.ComponentHost;
import com.mirafen.tool.EditorView;
import com.mirafen.tool.PageLayout;
import com.mirafen.tool.ViewContext;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Prints a chart sheet's chart on one page, placed in the area inside the margins by the chart's
 * scale mode (as chart.PrintPageJob places it): 2 fits it keeping its proportions and centres it,
 * 3 fills the area, others keep its own size (at most the area's), centred down when the page
 * setup centres vertically and across when it centres horizontally.
 * drawChart also draws the charts of worksheets for RangePrinter.
 */
public class ChartPrinter implements Renderer {

	private final ViewPrinter printer;
	private final BookContext chart;
	private int count;

	public ChartPrinter(ViewPrinter printer, BookContext chart) {
		this.printer = printer;
		this.chart = chart;
	}

	/** The chart's own page setup, else its sheet's. */
	@Override
	public PageLayout getPageSetup() {
		CellEnvironment env = chart.getChart();
		PrintOptions options = env != null ? env.getPrintOptions() : null;
		return options != null ? options : chart.getSheet().getPageSetup();
	}

	/** A chart with a model takes one page; one without prints nothing. */
	@Override
	public void render(PrintGraphics g) {
		count = chart.getChart() != null ? 1 : 0;
	}

	@Override
	public int getCount() {
		return count;
	}

	/** Draws the page; returns 1 when the chart was drawn. */
	@Override
	public int findIndex(PrintGraphics g, int index, int global) {
		if (index != 0 || count == 0)
			return 0;
		double x = printer.getOffset(), y = printer.getDecimal();
		double width = printer.getPageWidth() - x - printer.getDouble();
		double height = printer.getPageHeight() - y - printer.getScale();
		if (width <= 0 || height <= 0)
			return 0;
		PageLayout setup = getPageSetup();
		int mode = setup instanceof PrintOptions ? ((PrintOptions) setup).scaleMode : 3;
		Box own = chart.getChart().getBounds();
		double w = width, h = height;
		if (mode == 2 && own != null && own.width > 0 && own.height > 0) {
			Point2 fit = new Point2((int) width, (int) height);
			Box.computeFitPercent(fit, own.width, own.height);
			w = fit.column;
			h = fit.row;
			x += (width - w) / 2;
			y += (height - h) / 2;
		} else if (mode != 3 && own != null) {
			w = Math.min(width, own.width);
			h = Math.min(height, own.height);
			if (setup.isCenterVertically())
				y += (height - h) / 2;
			// as in PrintPageJob, horizontal centring follows centerHorizontally
			if (setup.isCenterHorizontally())
				x += (width - w) / 2;
		}
		drawChart(g, chart, x, y, w, h);
		return 1;
	}

	/** Draws the chart into the box (points), clipped to it. */
	static void drawChart(PrintGraphics g, BookContext chart, double x, double y, double w, double h) {
		CellEnvironment env = chart.getChart();
		if (env == null || w <= 0 || h <= 0)
			return;
		Graphics2D g2 = ((PrinterCanvas) g).graphics();
		AffineTransform saved = g2.getTransform();
		Shape clip = g2.getClip();
		PrintView view = new PrintView(g, chart);
		// the chart draws on a canvas of its own over the page's graphics, at the page's scale,
		// with its drawing state (fill, pen, text style) set up for the chart's book
		PrinterCanvas canvas = new PrinterCanvas();
		canvas.init(null, null, null, true, chart.getSheet().getWorkbook().getContext());
		canvas.setScale(((AbstractCanvas) g).getScaledXPx(), ((AbstractCanvas) g).getScaledYPx());
		canvas.attach(g2, null, chart.getPalette());
		PrintContext context = new PrintContext(view, view);
		context.setPending(canvas);
		GridSheet sheet = new GridSheet(env, context);
		view.sheet = sheet;
		try {
			g2.translate(x, y);
			g2.clip(new Rectangle2D.Double(0, 0, w, h));
			sheet.resetLayout();
			sheet.setSize((int) Math.round(w), (int) Math.round(h));
			sheet.draw(canvas);
		} finally {
			g2.setTransform(saved);
			g2.setClip(clip);
		}
	}

	/**
	 * The view a printed chart is laid out for: the printer's host, the chart's palette, and its
	 * sheet, which stays locked from beginEdit to endEdit.
	 */
	static class PrintView extends Composite implements EditorView, ViewContext {

		private final PrintGraphics graphics;
		private final BookContext chart;
		GridSheet sheet;
		private int state;
		private int row;

		PrintView(PrintGraphics graphics, BookContext chart) {
			this.graphics = graphics;
			this.chart = chart;
		}

		public ComponentHost getHost() {
			return graphics.getHost();
		}

		public Palette getDrawer() {
			return chart.getPalette();
		}

		public int getState() {
			return state;
		}

		public void setState(int state) {
			this.state = state;
		}

		/** The chart is laid out again before it is next drawn. */
		public void relayout() {
			if (sheet != null)
				sheet.resetLayout();
		}

		public CellContext getEditorSheet() {
			return chart.getSheet().context;
		}

		public void beginEdit() {
			chart.getSheet().lock();
		}

		public void endEdit() {
			chart.getSheet().unlock();
		}

		public void setRow(int row) {
			this.row = row;
		}

		public int getRow() {
			return row;
		}

		/** Rows map to themselves: a printed chart is not sorted or filtered. */
		public int mapIndex(int index) {
			return index;
		}

		/** A print view holds a value only while its chart has a model. */
		public boolean hasValue(EvalContext ctx) {
			return chart.getChart() != null;
		}

		/** A print view lives for one page and is not copied: copies share it. */
		public Owner copyFor(EvalContext info) {
			return this;
		}

		/** Takes the state of another print view. */
		public void assignFrom(Owner owner, EvalContext info) {
			if (owner instanceof PrintView)
				state = ((PrintView) owner).state;
		}
	}
}
