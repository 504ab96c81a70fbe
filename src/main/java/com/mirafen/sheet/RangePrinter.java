package com.mirafen.sheet;

import com.mirafen.CellException;
import com.mirafen.ViewPrinter;
import com.mirafen.core.TextBuffer;
import com.mirafen.core2.PrintGraphics;
import com.mirafen.tool.PageLayout;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Prints a range of a worksheet: the given region, else the sheet's print area, else the cells in
 * use. render lays the range out in pages with the sheet's page setup (margins, orientation, scale
 * or fit-to pages, page breaks, print titles, headings), down then across unless left to right;
 * findIndex draws one page: header and footer, headings, grid lines, and the cells with the pictures,
 * shapes and charts over them as the sheet view's painter draws them.
 * Lengths are in points, the unit of a print graphics.
 */
public class RangePrinter implements Renderer {

	/** Built-in sheet names of the print area and the print titles. */
	private static final int PRINT_AREA = 6, PRINT_TITLES = 7;

	/** The font cells and headings print in. */
	private static final Font FONT = new Font("SansSerif", Font.PLAIN, 10);

	private final ViewPrinter printer;
	private final Cell sheet;
	private final CellRange region;
	private final SheetPageSetup setup;

	/** The pages, each {firstRow, lastRow, firstCol, lastCol}. */
	private final List<int[]> pages = new ArrayList<int[]>();
	/** Title rows / columns repeated on every page: {first, last}, or null. */
	private int[] titleRows, titleCols;
	private double scale = 1;
	private double headingWidth, headingHeight;

	public RangePrinter(ViewPrinter printer, Cell sheet, CellRange region) {
		this.printer = printer;
		this.sheet = sheet;
		this.region = region;
		this.setup = sheet.getPageSetup();
	}

	@Override
	public PageLayout getPageSetup() {
		return setup;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	// ------------------------------------------------------------ sizes in points

	double rowHeight(int row) {
		return sheet.isHidden(row) ? 0 : sheet.getRowHeight(row) / 20.0;
	}

	/** Column widths are 1/256 characters; 105 twips a character (as BookModel counts them). */
	double columnWidth(int col) {
		return sheet.isColumnHidden(col) ? 0 : sheet.getColumnWidth(col) * 105 / 256.0 / 20.0;
	}

	private double rowsHeight(int first, int last) {
		double h = 0;
		for (int r = first; r <= last; r++)
			h += rowHeight(r);
		return h;
	}

	private double columnsWidth(int first, int last) {
		double w = 0;
		for (int c = first; c <= last; c++)
			w += columnWidth(c);
		return w;
	}

	// ------------------------------------------------------------ layout

	/** Lays the range out in pages for the page size and margins the printer gives. */
	@Override
	public void render(PrintGraphics g) {
		pages.clear();
		List<int[]> areas = areas();
		titleRows = titleCols = null;
		for (String part : builtinName(PRINT_TITLES).split(",")) {
			int[] t = parseTitles(part);
			if (t != null && t[0] == 0)
				titleRows = new int[] { t[1], t[2] };
			else if (t != null)
				titleCols = new int[] { t[1], t[2] };
		}
		boolean headings = setup.isPrintHeadings();
		headingHeight = headings ? Cell.DEFAULT_ROW_HEIGHT / 20.0 : 0;
		headingWidth = 0;
		if (headings) {
			int lastRow = 0;
			for (int[] a : areas)
				lastRow = Math.max(lastRow, a[1]);
			FontMetrics fm = ((PrinterCanvas) g).graphics().getFontMetrics(FONT);
			headingWidth = fm.stringWidth(Integer.toString(lastRow + 1)) + 6;
		}
		double width = printer.getPageWidth() - printer.getOffset() - printer.getDouble();
		double height = printer.getPageHeight() - printer.getDecimal() - printer.getScale();
		double titlesW = titleCols != null ? columnsWidth(titleCols[0], titleCols[1]) : 0;
		double titlesH = titleRows != null ? rowsHeight(titleRows[0], titleRows[1]) : 0;
		scale = setup.getScalePercent() > 0 ? setup.getScalePercent() / 100.0 : 1;
		if (setup.fitToPage) {
			// the largest scale (at most 100%) at which the areas take the given pages across and down
			scale = 1;
			for (int[] a : areas) {
				double w = columnsWidth(a[2], a[3]) + headingWidth + titlesW;
				double h = rowsHeight(a[0], a[1]) + headingHeight + titlesH;
				if (setup.getHorizontalPages() > 0 && w > 0)
					scale = Math.min(scale, width * setup.getHorizontalPages() / w);
				if (setup.getVerticalPages() > 0 && h > 0)
					scale = Math.min(scale, height * setup.getVerticalPages() / h);
			}
		}
		double pageW = width / scale - headingWidth - titlesW;
		double pageH = height / scale - headingHeight - titlesH;
		for (int[] a : areas) {
			List<int[]> rowSpans = spans(a[0], a[1], pageH, true);
			List<int[]> colSpans = spans(a[2], a[3], pageW, false);
			if (setup.leftToRight) {
				for (int[] r : rowSpans)
					for (int[] c : colSpans)
						pages.add(new int[] { r[0], r[1], c[0], c[1] });
			} else {
				for (int[] c : colSpans)
					for (int[] r : rowSpans)
						pages.add(new int[] { r[0], r[1], c[0], c[1] });
			}
		}
	}

	/**
	 * Splits first..last into runs that fit in size, starting a new run at each manual break
	 * (fit-to pages leaves the manual breaks out).
	 */
	private List<int[]> spans(int first, int last, double size, boolean rows) {
		List<int[]> spans = new ArrayList<int[]>();
		int start = first;
		double used = 0;
		for (int i = first; i <= last; i++) {
			double s = rows ? rowHeight(i) : columnWidth(i);
			boolean brk = i > start && !setup.fitToPage && (rows ? setup.rowBreaks : setup.colBreaks).contains(i);
			if (brk || (i > start && used + s > size)) {
				spans.add(new int[] { start, i - 1 });
				start = i;
				used = 0;
			}
			used += s;
		}
		spans.add(new int[] { start, last });
		return spans;
	}

	/** {firstRow, lastRow, firstCol, lastCol} of each area to print. */
	private List<int[]> areas() {
		List<int[]> areas = new ArrayList<int[]>();
		if (region != null) {
			areas.add(new int[] { region.getFirstRow(), region.getLastRow(), region.getFirstCol(), region.getLastCol() });
			return areas;
		}
		String area = builtinName(PRINT_AREA);
		if (area.length() > 0) {
			for (String part : area.split(",")) {
				try {
					com.mirafen.RangeRef r = BookModel.parseRange(part);
					areas.add(new int[] { r.getRow1(), r.getRow2(), r.getCol1(), r.getCol2() });
				} catch (CellException e) {
					// a part that is not a cell range (a name, an error) prints nothing
				}
			}
			if (!areas.isEmpty())
				return areas;
		}
		// the cells in use, grown to hold the charts and shapes
		int lastRow = sheet.getLastRow(), lastCol = sheet.getLastColumn();
		for (int[] b : objectCells()) {
			lastRow = Math.max(lastRow, b[2]);
			lastCol = Math.max(lastCol, b[3]);
		}
		if (lastRow >= 0 && lastCol >= 0)
			areas.add(new int[] { 0, lastRow, 0, lastCol });
		return areas;
	}

	/** The text of a sheet's built-in name, "" when it has none. */
	private String builtinName(int id) {
		Workbook book = sheet.getWorkbook();
		DefinedName n = book.findName("_xlnm." + id, sheet);
		if (n == null || n.getDefinition() == null)
			return "";
		TextBuffer text = book.getFormulaManager().evaluateRef(n.getDefinition(), book, sheet, 0, 0,
				book.getSettings());
		return text == null ? "" : text.toString();
	}

	/**
	 * A print titles part: "$1:$2" gives {0, 0, 1} (rows), "$A:$B" gives {1, 0, 1} (columns);
	 * null for anything else.
	 */
	static int[] parseTitles(String part) {
		String s = part.substring(part.lastIndexOf('!') + 1).replace("$", "").trim().toUpperCase();
		String[] ends = s.split(":");
		if (ends.length != 2 || ends[0].isEmpty() || ends[1].isEmpty())
			return null;
		if (Character.isLetter(ends[0].charAt(0)) && Character.isDigit(ends[0].charAt(ends[0].length() - 1))) {
			// whole rows or columns written as cell ranges ("A1:XFD2", "A1:B1048576")
			try {
				com.mirafen.RangeRef r = BookModel.parseRange(s);
				if (r.getCol1() == 0 && r.getCol2() >= Cell.MAX_COLUMNS - 1)
					return new int[] { 0, r.getRow1(), r.getRow2() };
				if (r.getRow1() == 0 && r.getRow2() >= Cell.MAX_ROWS - 1)
					return new int[] { 1, r.getCol1(), r.getCol2() };
			} catch (CellException e) {
				// not a range: no titles
			}
			return null;
		}
		boolean rows = Character.isDigit(ends[0].charAt(0));
		int[] t = new int[] { rows ? 0 : 1, 0, 0 };
		for (int k = 0; k < 2; k++) {
			String e = ends[k];
			if (rows) {
				if (!e.matches("[0-9]+"))
					return null;
				t[k + 1] = Integer.parseInt(e) - 1;
			} else {
				if (!e.matches("[A-Z]+"))
					return null;
				int col = 0;
				for (int i = 0; i < e.length(); i++)
					col = col * 26 + e.charAt(i) - 'A' + 1;
				t[k + 1] = col - 1;
			}
		}
		return t[1] <= t[2] && t[1] >= 0 ? t : null;
	}

	/** The charts, pictures and shapes of the sheet as {firstRow, firstCol, lastRow, lastCol}. */
	private List<int[]> objectCells() {
		List<int[]> cells = new ArrayList<int[]>();
		ObjectModel model = sheet.getObjects();
		for (int i = 0; i < model.size(); i++) {
			com.mirafen.core2.CellModel shape = model.get(i);
			com.mirafen.core2.Anchor a = shape.getAnchor();
			if (a instanceof AnchorBounds && !shape.isDeleted() && !(shape instanceof com.mirafen.drawing.CommentModel)) {
				AnchorBounds b = (AnchorBounds) a;
				cells.add(new int[] { b.getFirstRow(), b.getFirstColumn(), b.getLastRow(), b.getLastColumn() });
			}
		}
		return cells;
	}

	// ------------------------------------------------------------ drawing

	/**
	 * Draws the page (index within this range's pages); global is the page's number in the whole
	 * job. Returns the number of cells drawn with text.
	 */
	@Override
	public int findIndex(PrintGraphics g, int index, int global) {
		if (index < 0 || index >= pages.size())
			return 0;
		int[] page = pages.get(index);
		Graphics2D g2 = ((PrinterCanvas) g).graphics();
		AffineTransform saved = g2.getTransform();
		Shape savedClip = g2.getClip();
		try {
			double width = printer.getPageWidth() - printer.getOffset() - printer.getDouble();
			double height = printer.getPageHeight() - printer.getDecimal() - printer.getScale();
			drawHeaderFooter(g2, setup.isAutoFirstPageNumber() ? global : index);
			// the blocks: titles (on the pages after them) and page cells, across and down
			int[][] rowBlocks = titleRows != null && page[0] > titleRows[1]
					? new int[][] { titleRows, { page[0], page[1] } } : new int[][] { { page[0], page[1] } };
			int[][] colBlocks = titleCols != null && page[2] > titleCols[1]
					? new int[][] { titleCols, { page[2], page[3] } } : new int[][] { { page[2], page[3] } };
			double titlesW = colBlocks.length > 1 ? columnsWidth(titleCols[0], titleCols[1]) : 0;
			double titlesH = rowBlocks.length > 1 ? rowsHeight(titleRows[0], titleRows[1]) : 0;
			double w = headingWidth + titlesW + columnsWidth(page[2], page[3]);
			double h = headingHeight + titlesH + rowsHeight(page[0], page[1]);
			double x0 = printer.getOffset(), y0 = printer.getDecimal();
			if (setup.isCenterHorizontally())
				x0 += Math.max(0, (width - w * scale) / 2);
			if (setup.isCenterVertically())
				y0 += Math.max(0, (height - h * scale) / 2);
			g2.translate(x0, y0);
			g2.scale(scale, scale);
			g2.setFont(FONT);
			int drawn = 0;
			double y = headingHeight;
			for (int[] rows : rowBlocks) {
				double x = headingWidth;
				for (int[] cols : colBlocks) {
					drawn += drawBlock(g2, rows, cols, x, y, rows == rowBlocks[rowBlocks.length - 1]
							&& cols == colBlocks[colBlocks.length - 1]);
					x += columnsWidth(cols[0], cols[1]);
				}
				y += rowsHeight(rows[0], rows[1]);
			}
			if (headingWidth > 0 || headingHeight > 0)
				drawHeadings(g2, rowBlocks, colBlocks);
			return drawn;
		} finally {
			g2.setTransform(saved);
			g2.setClip(savedClip);
		}
	}

	/**
	 * The header in the header margin and the footer in the footer margin of page index: each
	 * part left, centred or right between the side margins. With automatic numbering the pages
	 * are numbered and counted through the whole job.
	 */
	private void drawHeaderFooter(Graphics2D g, int index) {
		g.setFont(FONT);
		g.setColor(Color.BLACK);
		FontMetrics fm = g.getFontMetrics();
		int page = (setup.isAutoFirstPageNumber() ? 1 : setup.getFirstPageNumber()) + index;
		String file = sheet.getWorkbook().getFullName() == null ? "" : new java.io.File(sheet.getWorkbook().getFullName()).getName();
		double left = printer.getOffset(), right = printer.getPageWidth() - printer.getDouble();
		for (int footer = 0; footer < 2; footer++) {
			String[] parts = headerParts(footer == 0 ? setup.header : setup.footer, page,
					setup.isAutoFirstPageNumber() ? printer.getPageTotal() : pages.size(), sheet.getName(), file);
			double y = footer == 0 ? ViewPrinter.inchesToPoints(setup.getHeaderMargin()) + fm.getAscent()
					: printer.getPageHeight() - ViewPrinter.inchesToPoints(setup.getFooterMargin()) - fm.getDescent();
			g.drawString(parts[0], (float) left, (float) y);
			g.drawString(parts[1], (float) ((left + right - fm.stringWidth(parts[1])) / 2), (float) y);
			g.drawString(parts[2], (float) (right - fm.stringWidth(parts[2])), (float) y);
		}
	}

	/**
	 * The left, centre and right parts of a header or footer text: &L, &C and &R start a part (the
	 * text before any is the centre's); &P is the page number, &N the number of pages, &A the sheet
	 * name, &F the file name, &D the date, &T the time and && an ampersand. The font codes (&B, &I,
	 * &U, &S, &E, &X, &Y, &"font,style", &Kcolour and a size in points) are left out.
	 */
	static String[] headerParts(String text, int page, int pages, String sheetName, String fileName) {
		StringBuilder[] parts = { new StringBuilder(), new StringBuilder(), new StringBuilder() };
		int part = 1;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c != '&' || i + 1 == text.length()) {
				parts[part].append(c);
				continue;
			}
			char code = text.charAt(++i);
			if (code == 'L' || code == 'C' || code == 'R')
				part = "LCR".indexOf(code);
			else if (code == 'P')
				parts[part].append(page);
			else if (code == 'N')
				parts[part].append(pages);
			else if (code == 'A')
				parts[part].append(sheetName);
			else if (code == 'F')
				parts[part].append(fileName);
			else if (code == 'D')
				parts[part].append(java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(new java.util.Date()));
			else if (code == 'T')
				parts[part].append(java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(new java.util.Date()));
			else if (code == '&')
				parts[part].append('&');
			else if (code == '"')
				i = text.indexOf('"', i + 1) < 0 ? text.length() : text.indexOf('"', i + 1);
			else if (code == 'K')
				i = Math.min(i + 6, text.length());
			else
				while (Character.isDigit(code) && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1)))
					i++;
		}
		return new String[] { parts[0].toString(), parts[1].toString(), parts[2].toString() };
	}

	/**
	 * Grid lines (when printed) and the cells of rows x cols, from (x, y), drawn as the sheet view
	 * draws them (in its pixels, 96 an inch, on the page's points); with objects, the pictures,
	 * shapes and charts over them too (on the page's own cells, cut at them).
	 */
	int drawBlock(Graphics2D g, int[] rows, int[] cols, double x, double y, boolean objects) {
		double w = columnsWidth(cols[0], cols[1]), h = rowsHeight(rows[0], rows[1]);
		g.setColor(Color.BLACK);
		if (setup.isPrintGridlines()) {
			g.setStroke(new BasicStroke(0.25f));
			double cy = y;
			for (int r = rows[0]; r <= rows[1] + 1; r++) {
				g.draw(new Line2D.Double(x, cy, x + w, cy));
				if (r <= rows[1])
					cy += rowHeight(r);
			}
			double cx = x;
			for (int c = cols[0]; c <= cols[1] + 1; c++) {
				g.draw(new Line2D.Double(cx, y, cx, y + h));
				if (c <= cols[1])
					cx += columnWidth(c);
			}
		}
		int[] heights = pixels(rows, true), widths = pixels(cols, false);
		AffineTransform saved = g.getTransform();
		Shape clip = g.getClip();
		com.mirafen.border.Palette palette = sheet.getWorkbook().getPalette();
		PrinterCanvas canvas = new PrinterCanvas();
		canvas.init(null, null, null, true, sheet.getWorkbook().getContext());
		canvas.setScale(PIXELS, PIXELS);
		try {
			g.clip(new Rectangle2D.Double(x, y, w, h));
			g.translate(x, y);
			g.scale(PrinterCanvas.DPI / PIXELS, PrinterCanvas.DPI / PIXELS);
			canvas.attach(g, null, palette);
			GridPainter painter = new GridPainter(sheet, palette, 100, false);
			painter.layout(0, 0, sum(widths), sum(heights), 0, 0, rows[0], cols[0], heights, widths, 0, 0, 0, 0, false);
			painter.drawCells(canvas);
			if (objects)
				painter.drawObjects(canvas);
		} finally {
			canvas.detach();
			g.setTransform(saved);
			g.setClip(clip);
			g.setFont(FONT);
		}
		int drawn = 0;
		for (int r = rows[0]; r <= rows[1]; r++)
			for (int c = cols[0]; c <= cols[1] && rowHeight(r) > 0; c++)
				if (columnWidth(c) > 0 && sheet.getText(r, c).length() > 0)
					drawn++;
		return drawn;
	}

	/** The sheet view's pixels an inch, in which the cells are laid out on the page. */
	private static final double PIXELS = 96;

	/** The sizes of the rows (columns) first..last in the view's pixels, rounded so that they add up as the points do. */
	private int[] pixels(int[] span, boolean rows) {
		int[] px = new int[span[1] - span[0] + 1];
		double end = 0;
		for (int i = 0; i < px.length; i++) {
			int start = (int) Math.round(end);
			end += (rows ? rowHeight(span[0] + i) : columnWidth(span[0] + i)) * PIXELS / PrinterCanvas.DPI;
			px[i] = (int) Math.round(end) - start;
		}
		return px;
	}

	private static int sum(int[] sizes) {
		int n = 0;
		for (int s : sizes)
			n += s;
		return n;
	}

	/** Row numbers down the left, column letters across the top. */
	private void drawHeadings(Graphics2D g, int[][] rowBlocks, int[][] colBlocks) {
		FontMetrics fm = g.getFontMetrics();
		g.setColor(Color.BLACK);
		double y = headingHeight;
		for (int[] rows : rowBlocks) {
			for (int r = rows[0]; r <= rows[1]; r++) {
				double rh = rowHeight(r);
				if (rh > 0)
					g.drawString(Integer.toString(r + 1), 2f, (float) (y + rh - fm.getDescent() - 1));
				y += rh;
			}
		}
		double x = headingWidth;
		for (int[] cols : colBlocks) {
			for (int c = cols[0]; c <= cols[1]; c++) {
				double cw = columnWidth(c);
				String label = sheet.getColumnLabel(c);
				if (cw > 0)
					g.drawString(label, (float) (x + (cw - fm.stringWidth(label)) / 2),
							(float) (headingHeight - fm.getDescent() - 1));
				x += cw;
			}
		}
	}
}
