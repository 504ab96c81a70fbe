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
	/** The rows drawn, the pixel where each starts and its height; the same for the columns. */
	final ArrayList<Integer> rowList = new ArrayList<Integer>(), rowPos = new ArrayList<Integer>(),
			rowSize = new ArrayList<Integer>();
	final ArrayList<Integer> colList = new ArrayList<Integer>(), colPos = new ArrayList<Integer>(),
			colSize = new ArrayList<Integer>();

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
		int pos = top;
		for (int r = freezeRow1, i = 0; frozen && i < freezeRows; r++, i++)
			pos = addLine(rowList, rowPos, rowSize, r, pos, rowheight, i, SheetHost.rowPixels(sheet, r) * zoom / 100);
		for (int r = row, i = freezeRows; pos < y + cy && r < Cell.MAX_ROWS; r++, i++)
			pos = addLine(rowList, rowPos, rowSize, r, pos, rowheight, i, SheetHost.rowPixels(sheet, r) * zoom / 100);
		pos = left;
		for (int c = freezeCol1, i = 0; frozen && i < freezeCols; c++, i++)
			pos = addLine(colList, colPos, colSize, c, pos, colwidth, i, SheetHost.columnPixels(sheet, c) * zoom / 100);
		for (int c = col, i = freezeCols; pos < x + cx && c < Cell.MAX_COLUMNS; c++, i++)
			pos = addLine(colList, colPos, colSize, c, pos, colwidth, i, SheetHost.columnPixels(sheet, c) * zoom / 100);
	}

	private static int addLine(ArrayList<Integer> index, ArrayList<Integer> position, ArrayList<Integer> size, int n,
			int pos, int[] given, int i, int natural) {
		int s = given != null && i < given.length ? given[i] : natural;
		index.add(n);
		position.add(pos);
		size.add(s);
		return pos + s;
	}

	/** Draws the laid out cells: all fills, then the texts (which may run over empty cells), then the borders. */
	public void drawCells(AbstractCanvas canvas) {
		ShapeRecord[][] formats = new ShapeRecord[rowList.size()][colList.size()];
		for (int i = 0; i < rowList.size(); i++)
			for (int j = 0; j < colList.size(); j++) {
				formats[i][j] = formatToDraw(rowList.get(i), colList.get(j));
				drawFill(canvas, formats[i][j], colPos.get(j), rowPos.get(i), colSize.get(j), rowSize.get(i));
			}
		for (int i = 0; i < rowList.size(); i++)
			for (int j = 0; j < colList.size(); j++)
				drawCellText(canvas, formats[i][j], i, j);
		for (int i = 0; i < rowList.size(); i++)
			for (int j = 0; j < colList.size(); j++)
				drawBorders(canvas, formats[i][j].border, colPos.get(j), rowPos.get(i), colSize.get(j), rowSize.get(i));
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
	private void drawCellText(AbstractCanvas canvas, ShapeRecord format, int i, int j) {
		int row = rowList.get(i), col = colList.get(j);
		CellData data = sheet.getCell(row, col);
		if (data == null || data.isEmpty() || colSize.get(j) <= 0 || rowSize.get(i) <= 0)
			return;
		boolean formula = data.formula != null && showFormulas;
		com.mirafen.core.FormatBuffer text = new com.mirafen.core.FormatBuffer();
		if (formula)
			text.appendString("=" + sheet.getFormula(row, col));
		else
			sheet.readCell(row, col, false, text);
		if (text.getSize() == 0)
			return;
		com.mirafen.border.TextStyle font = format.font != null ? format.font : sheet.getWorkbook().getDefaultFont();
		canvas.setStyleAndPos(font, zoom, canvas.getScaledYPx());
		canvas.setColorPen(palette.resolveColor(font.getShadowColorValue()) & 0xFFFFFF);
		long flags = font.verticalAlignment == 1 ? 0x20L : 0x40L;
		int align = format.alignment;
		if (align == 0 && !formula)
			align = data.isNumber() ? 3 : data.isText() ? 1 : 2;
		flags |= align == 2 ? 2L : align == 3 ? 4L : 0L;
		if (font.wrapped)
			flags |= 0x100L;
		int right = colPos.get(j) + colSize.get(j) - 3;
		if (align != 2 && align != 3 && !font.wrapped)
			for (int k = j + 1; k < colList.size(); k++) {
				CellData next = sheet.getCell(row, colList.get(k));
				if (next != null && !next.isEmpty())
					break;
				right = colPos.get(k) + colSize.get(k) - 3;
			}
		canvas.drawWrappedText(text, new com.mirafen.border.Rect(colPos.get(j) + 2, rowPos.get(i) + 1, right,
				rowPos.get(i) + rowSize.get(i) - 2), flags);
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
