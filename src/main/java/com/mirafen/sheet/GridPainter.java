package com.mirafen.sheet;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Palette;

import java.util.ArrayList;

/**
 * Paints the cells of a sheet as the sheet view shows them: lays out the rows and columns in
 * pixels at the view's zoom (frozen ones first), then draws each cell's fill, its text through its
 * number format (or its formula), in its font, colour and alignment, and its borders; conditional
 * formats that hold are laid over the cell's own format.
 */
public class GridPainter {

	private final Cell sheet;
	private final Palette palette;
	private final int zoom;
	private final boolean showFormulas;
	/** Off: a cell whose value is zero is drawn blank (View's setShowZeroValues). */
	boolean showZeroValues = true;
	/** The text being typed into the cell at entryRow, entryCol, shown there in its place (null: none). */
	String entry;
	int entryRow, entryCol;
	/** The rows drawn, the pixel where each starts and its height; the same for the columns. */
	final ArrayList<Integer> rowList = new ArrayList<Integer>(), rowPos = new ArrayList<Integer>(),
			rowSize = new ArrayList<Integer>();
	final ArrayList<Integer> colList = new ArrayList<Integer>(), colPos = new ArrayList<Integer>(),
			colSize = new ArrayList<Integer>();

	/** How many of the laid out rows and columns are frozen ones. */
	private int frozenRows, frozenCols;

	public GridPainter(Cell sheet, Palette palette, int zoom, boolean showFormulas) {
		this.sheet = sheet;
		this.palette = palette;
		this.zoom = zoom;
		this.showFormulas = showFormulas;
	}

	/**
	 * Lays out the rows from top and the columns from left that fit in x, y, cx, cy: the frozen
	 * ones (when frozen) first, then those from row, col. Sizes may be given in pixels.
	 */
	public void layout(int x, int y, int cx, int cy, int left, int top, int row, int col, int[] rowheight,
			int[] colwidth, int freezeRow1, int freezeRows, int freezeCol1, int freezeCols, boolean frozen) {
		frozenRows = frozen ? freezeRows : 0;
		frozenCols = frozen ? freezeCols : 0;
		int pos = top;
		for (int r = freezeRow1, i = 0; frozen && i < freezeRows; r++, i++)
			pos = addLine(rowList, rowPos, rowSize, r, pos, rowheight, i, pixels(true, r));
		for (int r = row, i = freezeRows; pos < y + cy && r < Cell.MAX_ROWS; r++, i++)
			pos = addLine(rowList, rowPos, rowSize, r, pos, rowheight, i, pixels(true, r));
		pos = left;
		for (int c = freezeCol1, i = 0; frozen && i < freezeCols; c++, i++)
			pos = addLine(colList, colPos, colSize, c, pos, colwidth, i, pixels(false, c));
		for (int c = col, i = freezeCols; pos < x + cx && c < Cell.MAX_COLUMNS; c++, i++)
			pos = addLine(colList, colPos, colSize, c, pos, colwidth, i, pixels(false, c));
	}

	private static int addLine(ArrayList<Integer> index, ArrayList<Integer> position, ArrayList<Integer> size, int n,
			int pos, int[] given, int i, int natural) {
		int s = given != null && i < given.length ? given[i] : natural;
		index.add(n);
		position.add(pos);
		size.add(s);
		return pos + s;
	}

	/**
	 * Draws the objects of the sheet over the scrolling part of the laid out cells, each in the box
	 * of its anchor: shapes and pictures through their painters, charts through the chart drawing,
	 * a comment as the marker in its cell's corner; then the buttons of the sheet's AutoFilter.
	 */
	public void drawObjects(AbstractCanvas canvas) {
		if (rowList.size() <= frozenRows || colList.size() <= frozenCols
				|| !(canvas instanceof com.mirafen.ui.GraphicsCanvas))
			return;
		java.awt.Graphics g2 = ((com.mirafen.ui.GraphicsCanvas) canvas).getGraphicsContext();
		// a printed page shows neither the comment markers nor the AutoFilter buttons
		boolean paper = canvas instanceof PrinterCanvas && ((PrinterCanvas) canvas).isPrinting();
		PrinterCanvas g = new PrinterCanvas();
		g.init(null, null, null, paper, sheet.getWorkbook().getContext());
		g.setScale(canvas.getScaledXPx(), canvas.getScaledYPx());
		g.attach(g2, null, palette);
		com.mirafen.core2.PaintContext context = new com.mirafen.core2.PaintContext(
				new com.mirafen.drawing.BookRef(sheet, () -> palette), com.mirafen.ui.TransformMatrix::new, () -> g,
				new com.mirafen.core2.Selection(sheet.getObjects()), com.mirafen.core2.ShapeHandle::new);
		context.setDefaultPainter(new com.mirafen.drawing.ArrowPainter(context));
		context.setPainter(com.mirafen.core2.PicShape.class, new PicturePainter(context));
		com.mirafen.model.CellValue tree = new com.mirafen.model.CellValue(context);
		java.awt.Shape clip = g2.getClip();
		int left = colPos.get(frozenCols), top = rowPos.get(frozenRows);
		g2.clipRect(left, top, colPos.get(colList.size() - 1) + colSize.get(colList.size() - 1) - left,
				rowPos.get(rowList.size() - 1) + rowSize.get(rowList.size() - 1) - top);
		try {
			ObjectModel objects = sheet.getObjects();
			for (int i = 0; i < objects.size(); i++) {
				com.mirafen.core2.CellModel shape = objects.get(i);
				if (shape.isDeleted() || paper && shape instanceof com.mirafen.drawing.CommentModel)
					continue;
				if (shape instanceof com.mirafen.drawing.CommentModel) {
					com.mirafen.drawing.CommentModel note = (com.mirafen.drawing.CommentModel) shape;
					int right = edge(false, note.getCol() + 1, 0, 1), y = edge(true, note.getRow(), 0, 1);
					canvas.setColorPen(0xFF0000);
					canvas.fillPolygon(new int[] { right - 6, right - 1, right - 1 }, new int[] { y, y, y + 5 }, 0, 3);
					continue;
				}
				if (!(shape.getAnchor() instanceof AnchorBounds))
					continue;
				AnchorBounds a = (AnchorBounds) shape.getAnchor();
				int x1 = edge(false, a.getFirstColumn(), a.firstColumnOffset, 1024);
				int y1 = edge(true, a.getFirstRow(), a.firstRowOffset, 256);
				int x2 = edge(false, a.getLastColumn(), a.lastColumnOffset, 1024);
				int y2 = edge(true, a.getLastRow(), a.lastRowOffset, 256);
				if (shape instanceof BookContext) {
					ChartPrinter.drawChart(g, (BookContext) shape, x1, y1, x2 - x1, y2 - y1);
					continue;
				}
				com.mirafen.border.Rect b = shape.getBounds();
				if (b.getWidth() == 0 || b.getHeight() == 0)
					continue;
				// the matrix's skew moves and its translate scales by x and y
				com.mirafen.ui.TransformMatrix t = new com.mirafen.ui.TransformMatrix();
				t.skew(x1, y1);
				t.translate((x2 - x1) / (double) b.getWidth(), (y2 - y1) / (double) b.getHeight());
				t.skew(-b.left, -b.top);
				com.mirafen.core2.ShapeHandle node = new com.mirafen.core2.ShapeHandle();
				node.init(shape, false, tree, null);
				node.draw(g, null, t);
			}
		} finally {
			g2.setClip(clip);
		}
		if (!paper)
			drawFilterButtons(canvas);
	}

	/** The drop-down button at the right of each heading cell of the sheet's AutoFilter range. */
	private void drawFilterButtons(AbstractCanvas canvas) {
		if (sheet.getRefreshable() == null)
			return;
		// the range keeps rows in left/right and columns in top/bottom
		CellRange range = sheet.getPivotTable().getRange();
		int i = rowList.indexOf(range.getLeft());
		if (i < 0)
			return;
		int size = Math.min(rowSize.get(i) - 2, 16 * zoom / 100);
		for (int j = 0; j < colList.size(); j++) {
			int c = colList.get(j);
			if (c < range.getTop() || c > range.getBottom() || colSize.get(j) < size)
				continue;
			int x = colPos.get(j) + colSize.get(j) - size - 1, y = rowPos.get(i) + rowSize.get(i) - size - 1;
			canvas.setColorPen(0x808080);
			canvas.fillRect(x, y, size, size);
			canvas.setColorPen(0xF0F0F0);
			canvas.fillRect(x + 1, y + 1, size - 2, size - 2);
			canvas.setColorPen(0x000000);
			int mx = x + size / 2, my = y + size / 2 + size / 8, d = Math.max(size / 4, 2);
			canvas.fillPolygon(new int[] { mx - d, mx + d + 1, mx }, new int[] { my - d, my - d, my + 1 }, 0, 3);
		}
	}

	/**
	 * The pixel where a row (column) and a fraction of it in unit parts starts, counted from the
	 * first scrolling row (column) as laid out.
	 */
	private int edge(boolean rows, int index, int fraction, int unit) {
		int k = rows ? frozenRows : frozenCols;
		int first = (rows ? rowList : colList).get(k), pos = (rows ? rowPos : colPos).get(k);
		for (int n = first; n < index; n++)
			pos += pixels(rows, n);
		for (int n = index; n < first; n++)
			pos -= pixels(rows, n);
		return pos + fraction * pixels(rows, index) / unit;
	}

	private int pixels(boolean rows, int index) {
		return (rows ? SheetHost.rowPixels(sheet, index) : SheetHost.columnPixels(sheet, index)) * zoom / 100;
	}

	/**
	 * Draws the laid out cells: all fills, then the texts (which may run over empty cells), then the
	 * borders. A merged range is drawn as one cell, with the format and text of its first cell, over
	 * the grid lines inside it; then the lines under frozen rows and right of frozen columns.
	 */
	public void drawCells(AbstractCanvas canvas) {
		ShapeRecord[][] formats = new ShapeRecord[rowList.size()][colList.size()];
		int[][][] boxes = mergedBoxes();
		for (int i = 0; i < rowList.size(); i++)
			for (int j = 0; j < colList.size(); j++) {
				formats[i][j] = formatToDraw(rowList.get(i), colList.get(j));
				int[] b = boxes[i][j] != null ? boxes[i][j]
						: new int[] { colPos.get(j), rowPos.get(i), colSize.get(j), rowSize.get(i) };
				if (boxes[i][j] != null && b[4] != 0)
					continue;
				if (boxes[i][j] != null) {
					canvas.setColorPen(0xFFFFFF);
					canvas.fillRect(b[0], b[1], b[2] - 1, b[3] - 1);
				}
				drawFill(canvas, formats[i][j], b[0], b[1], b[2], b[3]);
			}
		for (int i = 0; i < rowList.size(); i++)
			for (int j = 0; j < colList.size(); j++)
				if (boxes[i][j] == null)
					drawCellText(canvas, formats[i][j], i, j, colPos.get(j), rowPos.get(i), colSize.get(j), rowSize.get(i),
							boxes);
				else if (boxes[i][j][4] == 0)
					drawCellText(canvas, formats[i][j], i, j, boxes[i][j][0], boxes[i][j][1], boxes[i][j][2],
							boxes[i][j][3], boxes);
		for (int i = 0; i < rowList.size(); i++)
			for (int j = 0; j < colList.size(); j++)
				drawBorders(canvas, formats[i][j].border, colPos.get(j), rowPos.get(i), colSize.get(j), rowSize.get(i));
		canvas.setColorPen(0x000000);
		if (frozenRows > 0 && frozenRows < rowList.size())
			canvas.fillRect(colPos.get(0), rowPos.get(frozenRows) - 1, colPos.get(colList.size() - 1)
					+ colSize.get(colList.size() - 1) - colPos.get(0), 1);
		if (frozenCols > 0 && frozenCols < colList.size())
			canvas.fillRect(colPos.get(frozenCols) - 1, rowPos.get(0), 1, rowPos.get(rowList.size() - 1)
					+ rowSize.get(rowList.size() - 1) - rowPos.get(0));
	}

	/**
	 * For each laid out cell in a merged range: the pixel box (x, y, width, height) of the range's
	 * shown part and, fifth, 0 for the first shown cell of the range (which draws it), 1 for the
	 * others; null for a cell in no merged range.
	 */
	private int[][][] mergedBoxes() {
		int[][][] boxes = new int[rowList.size()][colList.size()][];
		for (int m = 0; m < sheet.getMergeCount(); m++) {
			MergeInfo merge = sheet.getMerge(m);
			int[] box = null;
			for (int i = 0; i < rowList.size(); i++)
				for (int j = 0; j < colList.size(); j++) {
					if (!merge.contains(rowList.get(i), colList.get(j)))
						continue;
					if (box == null)
						box = new int[] { colPos.get(j), rowPos.get(i), 0, 0, 0 };
					box[2] = Math.max(box[2], colPos.get(j) + colSize.get(j) - box[0]);
					box[3] = Math.max(box[3], rowPos.get(i) + rowSize.get(i) - box[1]);
					boxes[i][j] = box;
				}
			if (box == null)
				continue;
			boolean first = true;
			for (int i = 0; i < rowList.size(); i++)
				for (int j = 0; j < colList.size(); j++)
					if (boxes[i][j] == box) {
						boxes[i][j] = first ? box : new int[] { box[0], box[1], box[2], box[3], 1 };
						first = false;
					}
		}
		return boxes;
	}

	/**
	 * The format a cell is drawn with: its own (or the book's default), with the format of the
	 * first conditional format rule that holds for the cell laid over it.
	 */
	ShapeRecord formatToDraw(int row, int col) {
		CellData data = sheet.getCell(row, col);
		ShapeRecord format = data != null && data.format != null ? data.format : sheet.getWorkbook().getDefaultFormat();
		for (int g = 0; g < sheet.getFormatGroupCount(); g++) {
			FormatGroup group = sheet.getFormatGroup(g);
			if (!group.appliesTo(row, col))
				continue;
			for (int k = 0; k < group.getRuleCount(); k++) {
				FormatRule rule = group.getRule(k);
				if (rule.format == null || !rule.matches(sheet, row, col))
					continue;
				ShapeRecord shown = (ShapeRecord) format.clone(null);
				if (rule.format.font != null)
					shown.font = rule.format.font;
				if (rule.format.fillPattern != 0) {
					shown.fillPattern = rule.format.fillPattern;
					shown.fillColor = rule.format.fillColor;
					shown.patternColor = rule.format.patternColor;
				}
				if (!rule.format.border.sameAs(new com.mirafen.border.CellBorders()))
					shown.border.copyFrom(rule.format.border);
				return shown;
			}
		}
		return format;
	}

	/** Share of the foreground colour in the fill patterns 2 and up (mediumGray, darkGray, lightGray...). */
	private static final int[] PATTERN_SHARE = { 0, 100, 50, 75, 25, 50, 50, 50, 50, 75, 75, 25, 25, 25, 25, 25, 25, 12, 6 };

	/** Fills the cell box with the format's fill: solid in the fill colour, a pattern as its mix with the pattern colour. */
	void drawFill(AbstractCanvas canvas, ShapeRecord format, int x, int y, int w, int h) {
		if (format.fillPattern <= 0 || w <= 0 || h <= 0)
			return;
		int fg = palette.resolveColor(format.fillColor) & 0xFFFFFF;
		if (format.fillPattern > 1) {
			int bg = format.patternColor.getIndex() == 65 ? 0xFFFFFF : palette.resolveColor(format.patternColor) & 0xFFFFFF;
			int share = format.fillPattern < PATTERN_SHARE.length ? PATTERN_SHARE[format.fillPattern] : 50;
			int mixed = 0;
			for (int shift = 0; shift < 24; shift += 8)
				mixed |= (((fg >> shift & 0xFF) * share + (bg >> shift & 0xFF) * (100 - share)) / 100) << shift;
			fg = mixed;
		}
		canvas.setColorPen(fg);
		canvas.fillRect(x, y, w, h);
	}

	/**
	 * Draws the cell's text (its value through its number format, or its formula when formulas are
	 * shown) in its font and colour, aligned and wrapped as its format says. Unwrapped left aligned
	 * text runs on over the empty cells to its right.
	 */
	private void drawCellText(AbstractCanvas canvas, ShapeRecord format, int i, int j, int x, int y, int w, int h,
			int[][][] merged) {
		int row = rowList.get(i), col = colList.get(j);
		CellData data = sheet.getCell(row, col);
		boolean typed = entry != null && row == entryRow && col == entryCol;
		if (!typed && (data == null || data.isEmpty()) || w <= 0 || h <= 0)
			return;
		// the text typed stands at the left, as a shown formula does
		boolean formula = typed || data.formula != null && showFormulas;
		if (!formula && !showZeroValues && data.isNumber() && data.number == 0)
			return;
		com.mirafen.core.FormatBuffer text = new com.mirafen.core.FormatBuffer();
		if (typed)
			text.appendString(entry);
		else if (formula)
			text.appendString("=" + sheet.getFormula(row, col));
		else
			sheet.readCell(row, col, false, text);
		if (text.getSize() == 0)
			return;
		com.mirafen.border.TextStyle font = format.font != null ? format.font : sheet.getWorkbook().getDefaultFont();
		canvas.setStyleAndPos(font, zoom, canvas.getScaledYPx());
		canvas.setColorPen(palette.resolveColor(font.getShadowColorValue()) & 0xFFFFFF);
		// a number too wide for its cell: a General one drops decimals to fit, else (or an infinite one) # signs fill the cell
		for (int d = 15; !formula && data.isNumber() && text.getSize() > 0 && canvas.measureString(text.toString()) > w - 5; d--) {
			double shorter = d < 0 || !Double.isFinite(data.number) ? 0 : java.math.BigDecimal.valueOf(data.number).setScale(d, java.math.RoundingMode.HALF_UP).doubleValue();
			text.clear();
			if (shorter != 0 && (data.getCriteria() == null || data.getCriteria().getType() == 0))
				new com.mirafen.core.CellValue((byte) 1, shorter).fillText(text, sheet.getWorkbook().getContext());
			else
				for (int n = (w - 5) / Math.max(1, canvas.measureChar('#')); n > 0; n--)
					text.appendChar('#');
		}
		long flags = font.verticalAlignment == 0 ? 0L : font.verticalAlignment == 1 ? 0x20L : 0x40L;
		int align = format.alignment;
		if (align == 0 && !formula)
			align = data.isNumber() ? 3 : data.isText() ? 1 : 2;
		flags |= align == 2 ? 2L : align == 3 ? 4L : 0L;
		if (font.wrapped)
			flags |= 0x100L;
		int right = x + w - 3;
		if (align != 2 && align != 3 && !font.wrapped && merged[i][j] == null)
			for (int k = j + 1; k < colList.size(); k++) {
				CellData next = sheet.getCell(row, colList.get(k));
				if (next != null && !next.isEmpty() || merged[i][k] != null)
					break;
				right = colPos.get(k) + colSize.get(k) - 3;
			}
		// one line in a font taller than its row shows whole, standing up into the row above
		int bottom = y + h - 1;
		int top = font.wrapped ? y : Math.min(y, bottom - canvas.getLineHeight());
		canvas.drawWrappedText(text, new com.mirafen.border.Rect(x + 2, top, right, bottom), flags);
	}

	/**
	 * The height (twips) that the row needs for the tallest of its cells in col1..col2: the lines of
	 * its text (wrapped at the cell's width when its font wraps) in its font, as drawCellText draws
	 * them at 100%; the sheet's default height at least.
	 */
	static int rowHeightToFit(Cell sheet, int row, int col1, int col2) {
		com.mirafen.ui.GraphicsCanvas canvas = new com.mirafen.ui.GraphicsCanvas();
		canvas.init(null, null, null, false, sheet.getWorkbook().getContext());
		canvas.setScale(96, 96);
		canvas.attach(new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_RGB).createGraphics(), null,
				sheet.getWorkbook().getPalette());
		int height = sheet.rowAxis.getDefaultSize();
		for (int c = col1; c <= Math.min(col2, sheet.getLastColumn()); c++) {
			CellData data = sheet.getCell(row, c);
			if (data == null || data.isEmpty())
				continue;
			com.mirafen.core.FormatBuffer text = new com.mirafen.core.FormatBuffer();
			sheet.readCell(row, c, false, text);
			com.mirafen.border.TextStyle font = data.format != null && data.format.font != null ? data.format.font
					: sheet.getWorkbook().getDefaultFont();
			canvas.setStyleAndPos(font, 100, canvas.getScaledYPx());
			com.mirafen.border.Rect box = new com.mirafen.border.Rect(0, 0, SheetHost.columnPixels(sheet, c) - 5, 0);
			canvas.drawWrappedText(text, box, font.wrapped ? 0x300L : 0x200L);
			height = Math.max(height, box.getHeight() * 15);
		}
		return height;
	}

	/** Pixel widths of the border line styles (1 thin, 2 medium, 5 thick, 6 double...). */
	private static final int[] LINE_WIDTHS = { 0, 1, 2, 1, 1, 3, 3, 1, 2, 1, 2, 1, 2, 2 };

	/** Draws the format's borders on the edges of the cell box (on its grid lines). */
	void drawBorders(AbstractCanvas canvas, com.mirafen.border.CellBorders b, int x, int y, int w, int h) {
		drawEdge(canvas, b.topStyle, b.topEdge, x - 1, y - 1, w + 1, true);
		drawEdge(canvas, b.bottomStyle, b.bottomEdge, x - 1, y + h - 1, w + 1, true);
		drawEdge(canvas, b.leftStyle, b.leftEdge, x - 1, y - 1, h + 1, false);
		drawEdge(canvas, b.rightStyle, b.rightEdge, x + w - 1, y - 1, h + 1, false);
	}

	/** One border line along a grid line from x, y: dashed and dotted styles in pieces, double as two lines. */
	private void drawEdge(AbstractCanvas canvas, int style, com.mirafen.border.PaletteColor color, int x, int y, int length,
			boolean across) {
		if (style <= 0 || style >= LINE_WIDTHS.length)
			return;
		canvas.setColorPen(palette.resolveColor(color) & 0xFFFFFF);
		int width = LINE_WIDTHS[style];
		int on = style == 3 || style == 8 ? 3 : style == 4 || style == 7 ? 1 : style >= 9 ? 6 : length;
		int off = on == length ? 0 : style >= 9 ? 2 : on == 1 ? 1 : 2;
		int start = -(width - 1) / 2;
		for (int p = 0; p < length; p += on + off)
			for (int line = 0; line < width; line++) {
				if (style == 6 && line == 1)
					continue;
				int n = Math.min(on, length - p);
				if (across)
					canvas.fillRect(x + p, y + start + line, n, 1);
				else
					canvas.fillRect(x + start + line, y + p, 1, n);
			}
	}
}
