package com.mirafen.sheet;

import com.mirafen.RangeRef;
import com.mirafen.border.RTree;
import com.mirafen.border.TextStyle;
import com.mirafen.core.CellContext;
import com.mirafen.core.CellValue;
import com.mirafen.core.FormatBuffer;
import com.mirafen.core.NumberFormatSpec;
import com.mirafen.core.TextBuffer;
import com.mirafen.formula.Formula;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A worksheet of a Workbook (sheet.Sheet names the same class): its cells, stored by row and
 * column, the sizes and hidden state of its rows and columns, its merged areas, conditional
 * format groups, validations, hyperlinks and drawings. Rows and columns are 0-based.
 */
public class Cell implements Row {

	public static final int MAX_ROWS = 1048576;
	public static final int MAX_COLUMNS = 16384;
	/** Default sizes: rows in twips, columns in 1/256 of a character. */
	public static final int DEFAULT_ROW_HEIGHT = 255;
	public static final int DEFAULT_COLUMN_WIDTH = 8 * 256 + 110;

	/** The owning book (the three names are used by different callers). */
	public Workbook workbook;
	public Workbook book;
	public Workbook parent;
	public Workbook document;
	public Workbook container;
	public int index;
	String name;
	short sheetType;

	SheetRow[] rows = new SheetRow[16];
	int lastRow = -1;

	public final Axis rowAxis = new Axis(MAX_ROWS, DEFAULT_ROW_HEIGHT);
	public final Axis columnAxis = new Axis(MAX_COLUMNS, DEFAULT_COLUMN_WIDTH);

	/** Merged areas and other overlays, drawable items and embedded objects, by their bounds. */
	public final RTree overlayTree = new RTree();
	public final RTree drawableTree = new RTree();
	public final RTree objectTree = new RTree();

	public final ArrayList<Object> drawings = new ArrayList<Object>();
	public String shapeLayout;
	public boolean lotusMode;
	public boolean legacyMode;
	public boolean strictTypeMatch;
	/** The book's context (locale, settings). */
	public CellContext context;

	/** The formula references shared by the sheet's formula cells, by slot. */
	public final com.mirafen.core.ElementList formulaRefs = new com.mirafen.core.ElementList(FormulaRef.class);
	final ArrayList<FormatGroup> formatGroups = new ArrayList<FormatGroup>();
	final ArrayList<ValidationRule> validations = new ArrayList<ValidationRule>();
	final ArrayList<HyperlinkRecord> hyperlinks = new ArrayList<HyperlinkRecord>();
	final ArrayList<MergeInfo> merges = new ArrayList<MergeInfo>();
	Map<Integer, Object> properties = new HashMap<Integer, Object>();
	TableRegistry tables;
	int lockCount;
	/** Protection: bits of the operations allowed on a protected sheet. */
	boolean protectedSheet;
	int allowedOperations;

	public Cell(Workbook book, int index, String name) {
		this.workbook = book;
		this.book = book;
		this.parent = book;
		this.document = book;
		this.container = book;
		this.index = index;
		this.name = name;
		this.context = book != null ? book.getContext() : null;
	}

	/** The sheet an owner object belongs to: a sheet itself, a cell of it or a sheet-bound range. */
	public static Cell of(Object owner) {
		if (owner instanceof Cell) {
			return (Cell) owner;
		}
		if (owner instanceof CellData) {
			return ((CellData) owner).sheet;
		}
		if (owner instanceof FormulaRenderer) {
			return ((FormulaRenderer) owner).sheet;
		}
		return null;
	}

	public Workbook getWorkbook() {
		return workbook;
	}

	public int getIndex() {
		return index;
	}

	public int getSheetIndex() {
		return index;
	}

	/** The sheet's number as the SHEET function gives it, counted from 1. */
	public int sheetIndex() {
		return index + 1;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		if (workbook != null && workbook.getFormulaManager() != null)
			workbook.getFormulaManager().markRebuild();
	}

	/** 0 a worksheet, 1 a chart sheet. */
	public void setSheetType(short type) {
		this.sheetType = type;
	}

	public boolean isChart() {
		return sheetType == 1;
	}

	public boolean isLotusEvaluation() {
		return lotusMode;
	}

	public void setLotusEvaluation(boolean enabled) {
		lotusMode = enabled;
	}

	// ---------------------------------------------------------------- rows and cells

	/** Row stores, as the calculator walks them. */
	public int count() {
		return lastRow + 1;
	}

	public CellStore getStore(int index) {
		return existingRow(index);
	}

	public int getRowCount() {
		return lastRow + 1;
	}

	public int getLastRow() {
		return lastRow;
	}

	public int maxRow() {
		return lastRow;
	}

	public int rowLimit() {
		return MAX_ROWS;
	}

	/** The last column that holds a cell in any row, -1 for an empty sheet. */
	public int getLastColumn() {
		int last = -1;
		for (int r = 0; r <= lastRow; r++) {
			if (rows[r] != null) {
				last = Math.max(last, rows[r].size - 1);
			}
		}
		return last;
	}

	public SheetRow existingRow(int row) {
		return row >= 0 && row <= lastRow ? rows[row] : null;
	}

	public SheetRow rowAt(int row) {
		return existingRow(row);
	}

	public SheetRow getRow(int row) {
		return existingRow(row);
	}

	public SheetRow findRow(int row) {
		return existingRow(row);
	}

	SheetRow createRow(int row) {
		checkPosition(row, 0);
		if (row >= rows.length) {
			SheetRow[] grown = new SheetRow[Math.min(MAX_ROWS, Math.max(row + 1, rows.length * 2))];
			System.arraycopy(rows, 0, grown, 0, lastRow + 1);
			rows = grown;
		}
		SheetRow r = rows[row];
		if (r == null) {
			r = rows[row] = new SheetRow(row);
			if (row > lastRow) {
				lastRow = row;
			}
		}
		return r;
	}

	public CellData getCell(int row, int col) {
		SheetRow r = existingRow(row);
		return r == null ? null : r.getCell(col);
	}

	public CellData dataAt(int row, int col) {
		return getCell(row, col);
	}

	public CellData getCellData(int row, int col) {
		return getCell(row, col);
	}

	/**
	 * The cell at row, col, made when missing. A formula cell is made by the formula engine's cell
	 * factory; when fresh is set an existing cell is replaced by a new one. touch marks the cell
	 * changed for recalculation.
	 */
	public CellData getOrCreateCell(int row, int col, boolean fresh, boolean formulaCell, boolean touch) {
		checkPosition(row, col);
		SheetRow r = createRow(row);
		CellData data = r.getCell(col);
		if (data == null || fresh || (formulaCell && !isFormulaCapable(data))) {
			CellData old = data;
			data = newCell(row, col, formulaCell);
			if (old != null) {
				data.format = old.format;
				data.merge = old.merge;
			}
			r.setCell(col, data);
		}
		if (touch) {
			data.touch();
		}
		return data;
	}

	private boolean isFormulaCapable(CellData data) {
		return data.getClass() != CellData.class;
	}

	CellData newCell(int row, int col, boolean formulaCell) {
		CellEntry entry = new CellEntry(this, row, col);
		FormulaManager engine = workbook != null ? workbook.getFormulaManager() : null;
		if (formulaCell && engine != null) {
			CellData.Factory factory = engine.getCellFactory();
			return factory != null ? factory.create(this, entry, row, col) : engine.createCell(this, entry, row, col, null);
		}
		return new CellData(this, entry, row, col);
	}

	public void removeCell(int row, int col) {
		SheetRow r = existingRow(row);
		if (r != null && r.getCell(col) != null) {
			r.setCell(col, null);
			changed();
			if (r.size == 0) {
				rows[row] = null;
				trimRows();
			}
		}
	}

	private void trimRows() {
		while (lastRow >= 0 && rows[lastRow] == null) {
			lastRow--;
		}
	}

	static void checkPosition(int row, int col) {
		if (row < 0 || row >= MAX_ROWS || col < 0 || col >= MAX_COLUMNS) {
			throw new IndexOutOfBoundsException("cell " + row + "," + col);
		}
	}

	void changed() {
		if (workbook != null) {
			workbook.changed();
		}
	}

	// ---------------------------------------------------------------- values

	private CellData constantCell(int row, int col) {
		CellData data = getCell(row, col);
		if (data == null || data.formula != null) {
			data = getOrCreateCell(row, col, data != null, false, false);
			data.formula = null;
		}
		return data;
	}

	public void setNumber(int row, int col, double value) {
		CellData data = constantCell(row, col);
		data.setNumber(value);
		data.touch();
		changed();
	}

	public void setText(int row, int col, String text) {
		if (text == null || text.length() == 0) {
			clearCell(row, col);
			return;
		}
		CellData data = constantCell(row, col);
		data.setString(text);
		data.touch();
		changed();
	}

	public void setBoolean(int row, int col, boolean value) {
		CellData data = constantCell(row, col);
		data.setBool(value);
		data.touch();
		changed();
	}

	public void setError(int row, int col, short code) {
		CellData data = constantCell(row, col);
		data.setError(code);
		data.touch();
		changed();
	}

	/** Sets a constant from a value (number, text, boolean or error). */
	public void setValue(int row, int col, CellValue value) {
		if (value == null || value.isEmpty()) {
			clearCell(row, col);
			return;
		}
		CellData data = constantCell(row, col);
		data.assign(value);
		data.touch();
		changed();
	}

	/**
	 * Parses text as a formula (without the leading '=') with the book's formula engine and puts
	 * it in the cell; the value is calculated at the next recalculation.
	 */
	public void setFormula(int row, int col, String text) throws RefException {
		FormulaManager engine = workbook.getFormulaManager();
		FormulaHandle handle = engine.parse(text, workbook, this, row, col, 0, null, workbook.getSettings());
		setFormula(row, col, handle);
	}

	public void setFormula(int row, int col, FormulaHandle handle) {
		if (handle == null) {
			clearCell(row, col);
			return;
		}
		CellData data = getCell(row, col);
		if (data == null || !isFormulaCapable(data)) {
			data = getOrCreateCell(row, col, data != null, true, false);
		}
		data.setEmpty();
		data.setFormula((Formula) handle);
		changed();
		workbook.needsFullCalc = true;
	}

	/** Removes the value and formula of a cell, keeping its format. */
	public void clearCell(int row, int col) {
		CellData data = getCell(row, col);
		if (data == null) {
			return;
		}
		if (data.format == null && data.merge == null) {
			removeCell(row, col);
		} else {
			data.setEmpty();
			data.formula = null;
			data.touch();
			changed();
		}
	}

	public double getNumber(int row, int col) {
		CellData data = getCell(row, col);
		return data == null || !(data.isNumber() || data.isBool()) ? 0 : data.number;
	}

	/** The cell's value as plain text ("" for an empty cell), formatted with the book's context. */
	public String getText(int row, int col) {
		CellData data = getCell(row, col);
		if (data == null || data.isEmpty()) {
			return "";
		}
		if (data.isText()) {
			return data.text.toString();
		}
		TextBuffer buffer = new TextBuffer();
		readCell(row, col, false, buffer);
		return buffer.toString();
	}

	/** The formula of the cell as text (without '='), or null when it holds no formula. */
	public String getFormula(int row, int col) {
		CellData data = getCell(row, col);
		if (data == null || data.formula == null) {
			return null;
		}
		TextBuffer text = workbook.getFormulaManager().evaluateRef(data.formula, workbook, this, row, col,
				workbook.getSettings());
		return text == null ? null : text.toString();
	}

	/**
	 * Writes the cell's displayed value into buffer; with formula set, a formula cell writes its
	 * formula text instead.
	 */
	public void readCell(int row, int col, boolean formula, TextBuffer buffer) {
		buffer.clear();
		CellData data = getCell(row, col);
		if (formula && data != null && data.formula != null) {
			String text = getFormula(row, col);
			if (text != null) {
				buffer.appendString(text);
				return;
			}
		}
		if (data == null || data.isEmpty()) {
			return;
		}
		CellContext context = workbook != null ? workbook.getContext() : null;
		if (context != null) {
			data.emit(buffer, context, context.getSettings());
		} else if (data.isText()) {
			buffer.appendBuffer(data.text);
		} else {
			buffer.appendString(plainText(data));
		}
	}

	/** The cell's value as shown, through its number format. */
	public String getFormattedText(int row, int col) {
		FormatBuffer text = new FormatBuffer();
		readCell(row, col, false, text);
		return text.toString();
	}

	public void readCell(int row, int col, boolean formula, FormatBuffer buffer) {
		CellData data = getCell(row, col);
		CellContext context = workbook != null ? workbook.getContext() : null;
		if (data != null && !data.isEmpty() && context != null) {
			data.fill(buffer, context);
		} else if (buffer instanceof TextBuffer) {
			readCell(row, col, formula, (TextBuffer) buffer);
		}
	}

	private static String plainText(CellValue data) {
		switch (data.getType()) {
		case 1:
			double n = data.number;
			return n == Math.rint(n) && Math.abs(n) < 1e15 ? Long.toString((long) n) : Double.toString(n);
		case 3:
			return data.number != 0 ? "TRUE" : "FALSE";
		case 4:
			return "#ERR" + data.errorCode();
		default:
			return "";
		}
	}

	/** INFO-style contents: the cell's value copied into result. */
	public void getContents(int row, int col, CellValue result) {
		CellData data = getCell(row, col);
		if (data == null) {
			result.setZero();
		} else {
			result.assign(data);
		}
	}

	// ---------------------------------------------------------------- row and column layout

	public int getRowHeight(int row) {
		return rowAxis.getSize(row);
	}

	public void setRowHeight(int first, int last, int height) {
		rowAxis.setSize(first, last, height);
	}

	public int getColumnWidth(int col) {
		return columnAxis.getSize(col);
	}

	public void setColumnWidth(int first, int last, int width) {
		columnAxis.setSize(first, last, width);
	}

	public boolean isHidden(int row) {
		return rowAxis.isHidden(row);
	}

	/** Hides or shows the rows first..last. */
	public void setHidden(int first, int last, boolean hidden) {
		rowAxis.setHidden(first, last, hidden);
	}

	public boolean isColumnHidden(int col) {
		return columnAxis.isHidden(col);
	}

	public void setColumnHidden(int first, int last, boolean hidden) {
		columnAxis.setHidden(first, last, hidden);
	}

	public RowInfo getRowInfo(int row) {
		return new RowInfo(rowAxis.getSize(row), rowAxis.isHidden(row));
	}

	/**
	 * Resets rows first..last: with resetSize their height becomes info's, with resetHidden
	 * their hidden state; with clearCells their cells go.
	 */
	public void resetRows(int first, int last, boolean resetSize, boolean resetHidden, int level, RowInfo info,
			int style, boolean clearCells, boolean notify) {
		RowInfo model = info != null ? info : new RowInfo(rowAxis.defaultSize, false);
		last = Math.min(last, MAX_ROWS - 1);
		if (resetSize) {
			rowAxis.setSize(first, last, model.height == rowAxis.defaultSize ? 0 : model.height);
		}
		if (resetHidden) {
			rowAxis.setHidden(first, last, model.hidden);
		}
		if (clearCells) {
			for (int r = Math.min(last, lastRow); r >= first; r--) {
				rows[r] = null;
			}
			trimRows();
			changed();
		}
	}

	/** A row's height and hidden state. */
	public static class RowInfo {
		public int height;
		public boolean hidden;

		public RowInfo(int height, boolean hidden) {
			this.height = height;
			this.hidden = hidden;
		}

		public boolean isHidden() {
			return hidden;
		}
	}

	/**
	 * The sizes and hidden state along the rows or the columns. Offsets count the visible sizes
	 * of the items before an index plus a fraction into it; seek turns an offset back into index
	 * and fraction.
	 */
	public static final class Axis {
		final int limit;
		int defaultSize;
		/** Explicit sizes by index, 0 where the default applies. */
		int[] sizes = new int[0];
		boolean[] hidden = new boolean[0];
		/** Results of seek. */
		public int index;
		public int fraction;

		Axis(int limit, int defaultSize) {
			this.limit = limit;
			this.defaultSize = defaultSize;
		}

		public int getDefaultSize() {
			return defaultSize;
		}

		public void setDefaultSize(int size) {
			defaultSize = size;
		}

		public int getSize(int i) {
			return i < sizes.length && sizes[i] > 0 ? sizes[i] : defaultSize;
		}

		public boolean isHidden(int i) {
			return i >= 0 && i < hidden.length && hidden[i];
		}

		/** The size on screen: 0 when hidden. */
		public int visibleSize(int i) {
			return isHidden(i) ? 0 : getSize(i);
		}

		public void setSize(int first, int last, int size) {
			check(first, last);
			if (size == 0 && first >= sizes.length) {
				return;
			}
			sizes = grow(sizes, last + 1);
			for (int i = first; i <= last; i++) {
				sizes[i] = size;
			}
		}

		public void setHidden(int first, int last, boolean hide) {
			check(first, last);
			if (!hide && first >= hidden.length) {
				return;
			}
			hidden = grow(hidden, last + 1);
			for (int i = first; i <= last; i++) {
				hidden[i] = hide;
			}
		}

		public long toOffset(int i, int fraction) {
			long offset = (long) i * defaultSize;
			int n = Math.min(i, Math.max(sizes.length, hidden.length));
			for (int k = 0; k < n; k++) {
				offset += visibleSize(k) - defaultSize;
			}
			return offset + fraction;
		}

		public void seek(long offset) {
			int i = 0;
			long at = 0;
			int n = Math.max(sizes.length, hidden.length);
			while (i < limit - 1) {
				int size = visibleSize(i);
				if (i >= n) {
					long steps = defaultSize > 0 ? (offset - at) / defaultSize : 0;
					steps = Math.min(steps, limit - 1 - i);
					i += (int) steps;
					at += steps * defaultSize;
					break;
				}
				if (at + size > offset) {
					break;
				}
				at += size;
				i++;
			}
			index = i;
			fraction = (int) (offset - at);
		}

		/** Items from at on move count places further; the new ones take the default. */
		void insert(int at, int count) {
			sizes = shift(sizes, at, count);
			hidden = shift(hidden, at, count);
		}

		void delete(int at, int count) {
			sizes = shift(sizes, at, -count);
			hidden = shift(hidden, at, -count);
		}

		private int[] shift(int[] a, int at, int count) {
			if (at >= a.length) {
				return a;
			}
			int[] b = new int[Math.max(at, Math.min(limit, a.length + count))];
			System.arraycopy(a, 0, b, 0, at);
			if (count > 0) {
				System.arraycopy(a, at, b, at + count, Math.min(a.length - at, b.length - at - count));
			} else if (at - count < a.length) {
				System.arraycopy(a, at - count, b, at, a.length - at + count);
			}
			return b;
		}

		private boolean[] shift(boolean[] a, int at, int count) {
			if (at >= a.length) {
				return a;
			}
			boolean[] b = new boolean[Math.max(at, Math.min(limit, a.length + count))];
			System.arraycopy(a, 0, b, 0, at);
			if (count > 0) {
				System.arraycopy(a, at, b, at + count, Math.min(a.length - at, b.length - at - count));
			} else if (at - count < a.length) {
				System.arraycopy(a, at - count, b, at, a.length - at + count);
			}
			return b;
		}

		private void check(int first, int last) {
			if (first < 0 || last >= limit || first > last) {
				throw new IndexOutOfBoundsException(first + ".." + last);
			}
		}

		private static int[] grow(int[] a, int n) {
			if (a.length >= n) {
				return a;
			}
			int[] b = new int[n];
			System.arraycopy(a, 0, b, 0, a.length);
			return b;
		}

		private static boolean[] grow(boolean[] a, int n) {
			if (a.length >= n) {
				return a;
			}
			boolean[] b = new boolean[n];
			System.arraycopy(a, 0, b, 0, a.length);
			return b;
		}
	}

	// ---------------------------------------------------------------- inserting and deleting

	/** Inserts count empty rows at first; the rows from first on move down. */
	public void insertRows(int first, int count) {
		checkPosition(first, 0);
		if (count <= 0) {
			return;
		}
		if (lastRow >= first) {
			int newLast = Math.min(lastRow + count, MAX_ROWS - 1);
			if (newLast >= rows.length) {
				SheetRow[] grown = new SheetRow[Math.min(MAX_ROWS, Math.max(newLast + 1, rows.length * 2))];
				System.arraycopy(rows, 0, grown, 0, lastRow + 1);
				rows = grown;
			}
			for (int r = newLast; r >= first + count; r--) {
				rows[r] = rows[r - count];
			}
			for (int r = first; r < Math.min(first + count, newLast + 1); r++) {
				rows[r] = null;
			}
			lastRow = newLast;
			renumberRows(first);
			trimRows();
		}
		rowAxis.insert(first, count);
		moveMerges(true, first, 0, MAX_COLUMNS - 1, count);
		moveBlocks(true, first, count);
		adjustReferences(first, 0, MAX_ROWS - 1 - count, MAX_COLUMNS - 1, first + count, 0, 16);
		changed();
	}

	/** Deletes the rows first..first+count-1; the rows below them move up. */
	public void deleteRows(int first, int count) {
		checkPosition(first, 0);
		if (count <= 0) {
			return;
		}
		count = Math.min(count, MAX_ROWS - first);
		if (lastRow >= first) {
			int end = Math.min(first + count, lastRow + 1);
			int removed = end - first;
			for (int r = first; r + removed <= lastRow; r++) {
				rows[r] = rows[r + removed];
			}
			for (int r = Math.max(first, lastRow - removed + 1); r <= lastRow; r++) {
				rows[r] = null;
			}
			lastRow -= removed;
			renumberRows(first);
			trimRows();
		}
		rowAxis.delete(first, count);
		moveMerges(true, first, 0, MAX_COLUMNS - 1, -count);
		moveBlocks(true, first, -count);
		adjustReferences(first + count, 0, MAX_ROWS - 1, MAX_COLUMNS - 1, first, 0, 16 | 1);
		changed();
	}

	/** Inserts count empty columns at first; the columns from first on move right. */
	public void insertColumns(int first, int count) {
		moveBlocks(false, first, count);
		insertCells(0, first, MAX_ROWS - 1, first + count - 1, false);
		columnAxis.insert(first, count);
	}

	/** Deletes the columns first..first+count-1; the columns after them move left. */
	public void deleteColumns(int first, int count) {
		moveBlocks(false, first, -count);
		deleteCells(0, first, MAX_ROWS - 1, first + count - 1, false);
		columnAxis.delete(first, count);
	}

	/**
	 * Inserts empty cells in place of the block row1..row2, col1..col2: down moves the cells
	 * below the block down by its height, otherwise the cells to its right move right by its
	 * width.
	 */
	public void insertCells(int row1, int col1, int row2, int col2, boolean down) {
		checkPosition(row1, col1);
		checkPosition(row2, col2);
		if (down) {
			int count = row2 - row1 + 1;
			for (int c = col1; c <= col2; c++) {
				for (int r = Math.min(lastRow, MAX_ROWS - 1 - count); r >= row1; r--) {
					moveCell(r, c, r + count, c);
				}
			}
			moveMerges(true, row1, col1, col2, count);
			adjustReferences(row1, col1, MAX_ROWS - 1 - count, col2, row1 + count, col1, 16);
		} else {
			int count = col2 - col1 + 1;
			for (int r = row1; r <= Math.min(row2, lastRow); r++) {
				if (rows[r] != null) {
					rows[r].insert(col1, count, MAX_COLUMNS);
				}
			}
			moveMerges(false, col1, row1, row2, count);
			adjustReferences(row1, col1, row2, MAX_COLUMNS - 1 - count, row1, col1 + count, 16);
		}
		trimEmptyRows();
		changed();
	}

	/** Removes the block of cells; down moves the cells below it up, otherwise the cells to its right move left. */
	public void deleteCells(int row1, int col1, int row2, int col2, boolean down) {
		checkPosition(row1, col1);
		checkPosition(row2, col2);
		if (down) {
			int count = row2 - row1 + 1;
			for (int c = col1; c <= col2; c++) {
				for (int r = row1; r <= lastRow; r++) {
					if (r + count <= lastRow) {
						moveCell(r + count, c, r, c);
					} else {
						removeCell(r, c);
					}
				}
			}
			moveMerges(true, row1, col1, col2, -count);
			adjustReferences(row2 + 1, col1, MAX_ROWS - 1, col2, row1, col1, 16 | 1);
		} else {
			int count = col2 - col1 + 1;
			for (int r = row1; r <= Math.min(row2, lastRow); r++) {
				if (rows[r] != null) {
					rows[r].delete(col1, count);
				}
			}
			moveMerges(false, col1, row1, row2, -count);
			adjustReferences(row1, col2 + 1, row2, MAX_COLUMNS - 1, row1, col1, 16 | 1);
		}
		trimEmptyRows();
		changed();
	}

	/**
	 * Moves what the sheet keeps beside its cells (conditional format and validation areas,
	 * hyperlinks, tables, drawing objects and comments, outline levels) with whole rows (columns) inserted at position (delta > 0) or
	 * deleted from it (delta < 0); what lay inside the deleted ones goes.
	 */
	private void moveBlocks(boolean alongRows, int position, int delta) {
		int limit = (alongRows ? MAX_ROWS : MAX_COLUMNS) - 1;
		for (int g = formatGroups.size(); g-- > 0;) {
			FormatGroup group = formatGroups.get(g);
			for (int i = group.getAreaCount(); i-- > 0;)
				if (!moveArea(group.getArea(i), alongRows, position, delta, limit))
					group.removeArea(group.getArea(i));
			if (group.getAreaCount() == 0)
				formatGroups.remove(g);
		}
		for (int i = validations.size(); i-- > 0;)
			if (!moveArea(validations.get(i).area, alongRows, position, delta, limit))
				validations.remove(i);
		for (int i = hyperlinks.size(); i-- > 0;) {
			HyperlinkRecord link = hyperlinks.get(i);
			int[] span = moveSpan(alongRows ? link.row1 : link.col1, alongRows ? link.row2 : link.col2, position, delta, limit);
			if (span == null)
				hyperlinks.remove(i);
			else if (alongRows) {
				link.row1 = span[0];
				link.row2 = span[1];
			} else {
				link.col1 = span[0];
				link.col2 = span[1];
			}
		}
		for (int i = tables == null ? 0 : tables.getTableCount(); i-- > 0;) {
			Table table = tables.getTable(i);
			CellRange r = table.getRange();
			CellArea area = new CellArea(r.getLeft(), r.getTop(), r.getRight(), r.getBottom());
			if (!moveArea(area, alongRows, position, delta, limit))
				tables.removeTable(table);
			else if (!area.isEqualTo(r))
				table.setRange(new RangeRef(area, this));
		}
		for (int i = objects == null ? 0 : objects.getShapeCount(); i-- > 0;)
			moveObject(objects.getShape(i), alongRows, position, delta, limit);
		HashMap<Integer, Integer> levels = alongRows ? rowLevels : colLevels, moved = new HashMap<Integer, Integer>();
		for (Map.Entry<Integer, Integer> e : levels.entrySet()) {
			int[] span = moveSpan(e.getKey(), e.getKey(), position, delta, limit);
			if (span != null)
				moved.put(span[0], e.getValue());
		}
		levels.clear();
		levels.putAll(moved);
	}

	/**
	 * A drawing object (a group with its children) after position moves along, one over it grows or
	 * shrinks; one inside deleted lines is left with none of their height. A comment's cell moves too.
	 */
	private static void moveObject(com.mirafen.core2.CellModel shape, boolean alongRows, int position, int delta, int limit) {
		if (shape instanceof com.mirafen.core2.RecordBase)
			for (int i = 0; i < ((com.mirafen.core2.RecordBase) shape).childCount(); i++)
				moveObject(((com.mirafen.core2.RecordBase) shape).getChild(i), alongRows, position, delta, limit);
		if (shape instanceof com.mirafen.drawing.CommentModel) {
			com.mirafen.drawing.CommentModel note = (com.mirafen.drawing.CommentModel) shape;
			int at = alongRows ? note.getRow() : note.getCol();
			int[] cell = moveSpan(at, at, position, delta, limit);
			if (alongRows)
				note.setRow((short) (cell != null ? cell[0] : position));
			else
				note.setCol((short) (cell != null ? cell[0] : position));
		}
		if (!(shape.getContentRef() instanceof ObjectAnchor))
			return;
		ObjectAnchor anchor = (ObjectAnchor) ((ObjectAnchor) shape.getContentRef()).clone(null);
		int[] span = moveSpan(alongRows ? anchor.getFirstRow() : anchor.getFirstColumn(),
				alongRows ? anchor.getLastRow() : anchor.getLastColumn(), position, delta, limit);
		if (span == null)
			span = new int[] { position, position };
		if (alongRows) {
			anchor.setFirstRow(span[0]);
			anchor.setLastRow(span[1]);
		} else {
			anchor.setFirstColumn(span[0]);
			anchor.setLastColumn(span[1]);
		}
		shape.setContent(anchor);
	}

	private static boolean moveArea(CellArea area, boolean alongRows, int position, int delta, int limit) {
		int[] span = moveSpan(alongRows ? area.getRow1() : area.getCol1(), alongRows ? area.getRow2() : area.getCol2(), position, delta, limit);
		if (span == null)
			return false;
		if (alongRows)
			area.setBounds(span[0], area.getCol1(), span[1], area.getCol2());
		else
			area.setBounds(area.getRow1(), span[0], area.getRow2(), span[1]);
		return true;
	}

	/** The lines first..last after the move, or null when they were deleted or pushed past the limit. */
	private static int[] moveSpan(int first, int last, int position, int delta, int limit) {
		if (last < position)
			return new int[] { first, last };
		if (delta > 0)
			return first >= position && first + delta > limit ? null
					: new int[] { first >= position ? first + delta : first, Math.min(last + delta, limit) };
		int cutEnd = position - delta - 1;
		if (first >= position && last <= cutEnd)
			return null;
		return new int[] { first > cutEnd ? first + delta : Math.min(first, position), last > cutEnd ? last + delta : position - 1 };
	}

	private void moveCell(int fromRow, int fromCol, int toRow, int toCol) {
		SheetRow from = existingRow(fromRow);
		CellData data = from == null ? null : from.getCell(fromCol);
		if (data == null) {
			SheetRow to = existingRow(toRow);
			if (to != null) {
				to.setCell(toCol, null);
			}
			return;
		}
		from.setCell(fromCol, null);
		data.row = toRow;
		data.col = toCol;
		createRow(toRow).setCell(toCol, data);
	}

	/**
	 * Moves the cells of the block row1..row2, col1..col2 by rowDelta rows and colDelta columns,
	 * with their formulas and formats; they replace what was at their new place. Formulas that name
	 * the block follow it.
	 */
	public void moveCells(int row1, int col1, int row2, int col2, int rowDelta, int colDelta) {
		checkPosition(row1 + rowDelta, col1 + colDelta);
		checkPosition(row2 + rowDelta, col2 + colDelta);
		CellData[][] cells = takeCells(row1, col1, row2, col2);
		for (int r = row1; r <= row2; r++) {
			for (int c = col1; c <= col2; c++) {
				putCell(r + rowDelta, c + colDelta, cells[r - row1][c - col1]);
			}
		}
		adjustReferences(row1, col1, row2, col2, row1 + rowDelta, col1 + colDelta, 0);
		trimEmptyRows();
		changed();
	}

	/** Takes the cells of the block out of the sheet, as [row - row1][col - col1] (null where none was). */
	CellData[][] takeCells(int row1, int col1, int row2, int col2) {
		CellData[][] cells = new CellData[row2 - row1 + 1][col2 - col1 + 1];
		for (int r = row1; r <= Math.min(row2, lastRow); r++) {
			for (int c = col1; c <= col2; c++) {
				if ((cells[r - row1][c - col1] = getCell(r, c)) != null) {
					rows[r].setCell(c, null);
				}
			}
		}
		return cells;
	}

	/** Puts a cell taken out by takeCells at row, col; null empties the place. */
	void putCell(int row, int col, CellData data) {
		if (data == null) {
			removeCell(row, col);
			return;
		}
		data.row = row;
		data.col = col;
		createRow(row).setCell(col, data);
		data.touch();
		workbook.needsFullCalc |= data.formula != null;
	}

	private void renumberRows(int from) {
		for (int r = from; r <= lastRow; r++) {
			SheetRow row = rows[r];
			if (row != null) {
				row.index = r;
				for (int c = 0; c < row.size; c++) {
					if (row.cells[c] != null) {
						row.cells[c].row = r;
					}
				}
			}
		}
	}

	private void trimEmptyRows() {
		for (int r = 0; r <= lastRow; r++) {
			if (rows[r] != null && rows[r].size == 0) {
				rows[r] = null;
			}
		}
		trimRows();
	}

	/**
	 * Moves merged areas that lie after position along rows (alongRows) or columns within the
	 * band first..last of the other axis by delta; an area cut by a deletion shrinks.
	 */
	private void moveMerges(boolean alongRows, int position, int first, int last, int delta) {
		for (int i = merges.size(); i-- > 0;) {
			MergeInfo m = merges.get(i);
			int a1 = alongRows ? m.row : m.col;
			int a2 = alongRows ? m.endRow : m.endCol;
			int b1 = alongRows ? m.col : m.row;
			int b2 = alongRows ? m.endCol : m.endRow;
			if (b1 < first || b2 > last || a2 < position) {
				continue;
			}
			// a merged area is not cut off at the sheet's end
			int[] span = moveSpan(a1, a2, position, delta, Integer.MAX_VALUE);
			if (span == null) {
				unmerge(m);
				continue;
			}
			if (alongRows) {
				m.row = span[0];
				m.endRow = span[1];
			} else {
				m.col = span[0];
				m.endCol = span[1];
			}
		}
	}

	private void adjustReferences(int row1, int col1, int row2, int col2, int toRow, int toCol, int flags) {
		FormulaManager engine = workbook != null ? workbook.getFormulaManager() : null;
		if (engine != null) {
			engine.adjustReferences(workbook, index, row1, col1, index, row2, col2, workbook, index, toRow, toCol,
					index, toRow + row2 - row1, toCol + col2 - col1, flags);
		}
	}

	/**
	 * Moves the rows first..last so that they start at dest (the rows in between move the other
	 * way); with adjust set, formulas follow both. The formula engine follows one block at a time,
	 * so then the rows move as cut rows inserted at their new place: empty rows go in there, the
	 * moved rows take their place, and the rows they left are taken out.
	 */
	public void moveRows(int first, int last, int dest, boolean adjust) {
		if (dest == first || first > last) {
			return;
		}
		int count = last - first + 1;
		if (adjust) {
			int at = dest > first ? dest + count : dest, from = dest > first ? first : first + count;
			moveRows(lastRow + 1, lastRow + count, at, false);
			adjustReferences(at, 0, MAX_ROWS - 1 - count, MAX_COLUMNS - 1, at + count, 0, 16);
			for (int r = 0; r < count; r++) {
				SheetRow row = existingRow(from + r);
				if (row != null) {
					createRow(at + r);
					rows[at + r] = row;
					rows[from + r] = null;
				}
			}
			renumberRows(Math.min(from, at));
			trimRows();
			adjustReferences(from, 0, from + count - 1, MAX_COLUMNS - 1, at, 0, 0);
			moveRows(from + count, lastRow, from, false);
			adjustReferences(from + count, 0, MAX_ROWS - 1, MAX_COLUMNS - 1, from, 0, 16 | 1);
			changed();
			return;
		}
		int lo = Math.min(first, dest);
		int hi = Math.max(last, dest + count - 1);
		SheetRow[] window = new SheetRow[hi - lo + 1];
		for (int r = lo; r <= hi; r++) {
			window[r - lo] = existingRow(r);
		}
		SheetRow[] moved = new SheetRow[window.length];
		for (int r = first; r <= last; r++) {
			moved[r - first + dest - lo] = window[r - lo];
		}
		int next = lo;
		for (int r = lo; r <= hi; r++) {
			if (r >= first && r <= last) {
				continue;
			}
			while (next >= dest && next < dest + count) {
				next++;
			}
			moved[next++ - lo] = window[r - lo];
		}
		for (int r = lo; r <= hi; r++) {
			SheetRow row = moved[r - lo];
			if (row != null || r <= lastRow) {
				if (row != null) {
					createRow(r);
				}
				rows[r] = row;
			}
		}
		renumberRows(lo);
		trimRows();
		changed();
	}

	/** Clears values (and with formats, the formats) of the block rows row1..row2, cols col1..col2. */
	public void clearRange(int row1, int col1, int row2, int col2, boolean formats, short first, short last,
			boolean notify) {
		for (int r = row1; r <= Math.min(row2, lastRow); r++) {
			SheetRow row = rows[r];
			if (row == null) {
				continue;
			}
			for (int c = col1; c <= Math.min(col2, row.size - 1); c++) {
				CellData data = row.cells[c];
				if (data == null) {
					continue;
				}
				if (formats || (data.format == null && data.merge == null)) {
					row.setCell(c, null);
				} else {
					data.setEmpty();
					data.formula = null;
				}
			}
		}
		trimEmptyRows();
		changed();
	}

	/** Sets the flag bits on the existing cells of the block rows row1..row2, cols col1..col2. */
	public void setFlags(int row1, int col1, int row2, int col2, short flags) {
		for (int r = row1; r <= Math.min(row2, lastRow); r++) {
			SheetRow row = rows[r];
			if (row == null) {
				continue;
			}
			for (int c = col1; c <= Math.min(col2, row.size - 1); c++) {
				CellData data = row.cells[c];
				if (data != null) {
					data.setFlag(flags, true);
				}
			}
		}
		changed();
	}

	public void clear() {
		rows = new SheetRow[16];
		lastRow = -1;
		rowAxis.sizes = new int[0];
		rowAxis.hidden = new boolean[0];
		columnAxis.sizes = new int[0];
		columnAxis.hidden = new boolean[0];
		merges.clear();
		formatGroups.clear();
		validations.clear();
		hyperlinks.clear();
		drawings.clear();
		tables = null;
		while (pivotRecords.size() > 0) {
			pivotRecords.remove(pivotRecords.getSheetAt(0));
		}
		changed();
	}

	// ---------------------------------------------------------------- ranges

	/** The used range: from A1 to the last row and column that hold a cell. */
	public void getUsedRange(CellRange range) {
		range.setBounds(0, 0, Math.max(lastRow, 0), Math.max(getLastColumn(), 0));
	}

	public void getBounds(CellRange range) {
		getUsedRange(range);
	}

	public void loadBounds(CellRange range) {
		getUsedRange(range);
	}

	/**
	 * Widens an empty range to the block of filled cells around the cell at its corner (mode 0),
	 * or to the used range.
	 */
	public void fillRange(CellRange range, int mode) {
		int row = range.getLeft();
		int col = range.getTop();
		if (mode != 0 || getCell(row, col) == null) {
			getUsedRange(range);
			return;
		}
		int r1 = row, r2 = row, c1 = col, c2 = col;
		boolean grown = true;
		while (grown) {
			grown = false;
			if (r1 > 0 && rowHasCells(r1 - 1, c1, c2)) { r1--; grown = true; }
			if (r2 < lastRow && rowHasCells(r2 + 1, c1, c2)) { r2++; grown = true; }
			if (c1 > 0 && columnHasCells(c1 - 1, r1, r2)) { c1--; grown = true; }
			if (c2 < MAX_COLUMNS - 1 && columnHasCells(c2 + 1, r1, r2)) { c2++; grown = true; }
		}
		range.setBounds(r1, c1, r2, c2);
	}

	private boolean rowHasCells(int row, int c1, int c2) {
		for (int c = Math.max(0, c1 - 1); c <= c2 + 1; c++) {
			CellData d = getCell(row, c);
			if (d != null && !d.isBlank()) {
				return true;
			}
		}
		return false;
	}

	private boolean columnHasCells(int col, int r1, int r2) {
		for (int r = r1; r <= r2; r++) {
			CellData d = getCell(r, col);
			if (d != null && !d.isBlank()) {
				return true;
			}
		}
		return false;
	}

	public boolean isInvalidRange(CellRange range) {
		return range.isInvalid() || range.getLeft() > range.getRight() || range.getTop() > range.getBottom();
	}

	public boolean isInvalid() {
		return workbook == null || index < 0 || index >= workbook.getSheetCount() || workbook.getSheet(index) != this;
	}

	/** A1 text of a cell (with '$' signs when absolute) appended to buffer. */
	public void appendReference(int row, int col, boolean absolute, TextBuffer buffer) {
		buffer.appendString((absolute ? "$" : "") + getColumnLabel(col) + (absolute ? "$" : "") + (row + 1));
	}

	public String getRowLabel(int row) {
		return Integer.toString(row + 1);
	}

	/** Column letters: 0 is A, 25 Z, 26 AA. */
	public String getColumnLabel(int col) {
		StringBuilder s = new StringBuilder();
		for (int c = col + 1; c > 0; c = (c - 1) / 26) {
			s.insert(0, (char) ('A' + (c - 1) % 26));
		}
		return s.toString();
	}

	public String getCornerLabel() {
		return "";
	}

	public RangeRef getRangeRef() {
		CellRange used = new CellRange();
		getUsedRange(used);
		return new RangeRef(used, this);
	}

	// ---------------------------------------------------------------- merged cells

	/** Merges the block; the cells but the top-left one keep their values but are covered. */
	public MergeInfo merge(int row1, int col1, int row2, int col2) {
		for (MergeInfo m : merges) {
			if (m.row <= row2 && row1 <= m.endRow && m.col <= col2 && col1 <= m.endCol) {
				throw new IllegalArgumentException("overlapping merged area");
			}
		}
		MergeInfo m = new MergeInfo(row1, col1, row2, col2);
		merges.add(m);
		getOrCreateCell(row1, col1, false, false, false).merge = m;
		return m;
	}

	public void unmerge(MergeInfo m) {
		merges.remove(m);
		CellData data = getCell(m.row, m.col);
		if (data != null && data.merge == m) {
			data.merge = null;
		}
	}

	public int getMergeCount() {
		return merges.size();
	}

	public MergeInfo getMerge(int i) {
		return merges.get(i);
	}

	public RTree.PooledCursor getMergedCellCursor() {
		return overlayTree.openCursor();
	}

	// ---------------------------------------------------------------- groups, validations, links, properties

	public int getFormatGroupCount() {
		return formatGroups.size();
	}

	public FormatGroup getFormatGroup(int i) {
		return formatGroups.get(i);
	}

	public void addFormatGroup(FormatGroup group) {
		formatGroups.add(group);
	}

	public void removeFormatGroup(FormatGroup group) {
		formatGroups.remove(group);
	}

	public int getValidationCount() {
		return validations.size();
	}

	public ValidationRule getValidation(int i) {
		return validations.get(i);
	}

	public void addValidation(ValidationRule rule) {
		validations.add(rule);
	}

	public void addHyperlink(HyperlinkRecord link) {
		hyperlinks.add(link);
	}

	public void removeHyperlink(HyperlinkRecord link) {
		hyperlinks.remove(link);
	}

	/** The hyperlinks whose area overlaps rows top..bottom, columns left..right. */
	public ArrayList<HyperlinkRecord> getHyperlinks(int top, int left, int bottom, int right) {
		ArrayList<HyperlinkRecord> found = new ArrayList<HyperlinkRecord>();
		for (HyperlinkRecord link : hyperlinks) {
			if (link.row1 <= bottom && top <= link.row2 && link.col1 <= right && left <= link.col2) {
				found.add(link);
			}
		}
		return found;
	}

	public Map<Integer, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<Integer, Object> values) {
		properties = new HashMap<Integer, Object>(values);
	}

	/** Property 13 is the sheet formula (the filter database area). */
	public void setProperty(int id, Object value) {
		if (value == null) {
			properties.remove(id);
		} else {
			properties.put(id, value);
		}
	}

	public Object getProperty(int id) {
		return properties.get(id);
	}

	public FormulaHandle getSheetFormula() {
		Object value = properties.get(13);
		return value instanceof FormulaHandle ? (FormulaHandle) value : null;
	}

	/** Sets a sheet-level built-in name (id) to a reference text. */
	public void setDefinedName(int id, String text) throws RefException {
		workbook.setBuiltinName(this, id, text);
	}

	public TableRegistry getTableRegistry() {
		if (tables == null) {
			tables = new TableRegistry(this);
		}
		return tables;
	}

	// ---------------------------------------------------------------- protection and locking

	public void lock() {
		lockCount++;
	}

	public void unlock() {
		if (lockCount > 0) {
			lockCount--;
		}
	}

	public boolean isLocked() {
		return lockCount > 0;
	}

	public void setProtected(boolean on, int allowed) {
		protectedSheet = on;
		allowedOperations = allowed;
	}

	/** An operation (bit) is allowed on an unprotected sheet, or when the protection allows it. */
	public boolean isAllowed(int operation) {
		return !protectedSheet || (allowedOperations & operation) != 0;
	}

	public boolean isProtected() {
		return protectedSheet;
	}

	/** The password that unprotects the sheet ("" none); null when only its hash is known (read from a file). */
	String protectionPassword = "";
	/** The password's 16-bit hash, as files keep it, when the password is not known. */
	int protectionHash;

	/** The protection's password as a file keeps it: its hash, 0 for none. */
	void setPasswordHash(int hash) {
		protectionPassword = hash != 0 ? null : "";
		protectionHash = hash;
	}

	/** Whether the password unprotects the sheet. */
	boolean matchesPassword(String password) {
		return protectionPassword != null ? protectionPassword.equals(password) : passwordHash(password) == protectionHash;
	}

	/** The password's hash as files keep it: protectionHash when only that is known, 0 for none. */
	int passwordHash() {
		return protectionPassword != null ? passwordHash(protectionPassword) : protectionHash;
	}

	static int passwordHash(String password) {
		byte[] bytes = password.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		return bytes.length == 0 ? 0 : Checksum.compute(bytes, bytes.length, true) & 0xFFFF;
	}
	/** 0 shown, 1 hidden, 2 very hidden. */
	short hiddenState;
	private SheetPageSetup pageSetup;

	public short getHiddenState() {
		return hiddenState;
	}

	/** Outline (grouping) levels of rows and columns other than 0. */
	private final HashMap<Integer, Integer> rowLevels = new HashMap<Integer, Integer>(), colLevels = new HashMap<Integer, Integer>();

	public int getOutlineLevel(boolean row, int index) {
		Integer level = (row ? rowLevels : colLevels).get(index);
		return level != null ? level : 0;
	}

	/** The last row (column) with an outline level, or -1. */
	public int getLastOutlined(boolean row) {
		int last = -1;
		for (int index : (row ? rowLevels : colLevels).keySet())
			last = Math.max(last, index);
		return last;
	}

	public void setOutlineLevel(boolean row, int index, int level) {
		if (level == 0)
			(row ? rowLevels : colLevels).remove(index);
		else
			(row ? rowLevels : colLevels).put(index, level);
		changed();
	}

	public void setHiddenState(short state) {
		hiddenState = state;
	}

	/** The sheet's page setup, made with the book's defaults on first use. */
	public SheetPageSetup getPageSetup() {
		if (pageSetup == null) {
			pageSetup = new SheetPageSetup(workbook.getSettings());
		}
		return pageSetup;
	}

	// ---------------------------------------------------------------- copying

	/** Copies the layout (row and column sizes, hidden state) from another sheet. */
	public void copyStructure(Cell source) {
		rowAxis.defaultSize = source.rowAxis.defaultSize;
		rowAxis.sizes = source.rowAxis.sizes.clone();
		rowAxis.hidden = source.rowAxis.hidden.clone();
		columnAxis.defaultSize = source.columnAxis.defaultSize;
		columnAxis.sizes = source.columnAxis.sizes.clone();
		columnAxis.hidden = source.columnAxis.hidden.clone();
	}

	/** Copies the sheet settings (type, evaluation modes, protection, frozen panes). */
	public void copySettings(Cell source) {
		sheetType = source.sheetType;
		lotusMode = source.lotusMode;
		legacyMode = source.legacyMode;
		strictTypeMatch = source.strictTypeMatch;
		protectedSheet = source.protectedSheet;
		allowedOperations = source.allowedOperations;
		setFrozen(source.frozenRows, source.frozenCols);
	}

	/** Copies the cells of another sheet (of this or another book); formulas are copied in context. */
	public void copy(Cell source, CopyContext context) {
		copyCells(source);
		if (source.workbook != workbook) {
			for (int r = 0; r <= lastRow; r++) {
				SheetRow row = rows[r];
				for (int c = 0; row != null && c < row.size; c++) {
					CellData data = row.cells[c];
					if (data != null && data.formula != null) {
						data.formula = data.formula.copy(context);
					}
				}
			}
			workbook.needsFullCalc = true;
		}
	}

	/** Copies the cells' values and formats (formulas keep their compiled form) from another sheet. */
	public void copyCells(Cell source) {
		for (int r = 0; r <= source.lastRow; r++) {
			SheetRow row = source.rows[r];
			if (row == null) {
				continue;
			}
			for (int c = 0; c < row.size; c++) {
				CellData from = row.cells[c];
				if (from == null) {
					continue;
				}
				CellData to = getOrCreateCell(r, c, true, from.formula != null, true);
				to.assign(from);
				to.format = from.format;
				to.formula = from.formula;
			}
		}
		for (MergeInfo m : source.merges) {
			merge(m.row, m.col, m.endRow, m.endCol);
		}
		changed();
	}

	// ---------------------------------------------------------------- entries, text transfer

	/**
	 * Enters text typed into the cell at row, col: "=..." is a formula, text that reads as a
	 * number or TRUE/FALSE is that value, empty text clears the cell, anything else is text.
	 * Returns 1 when a value was set, 2 when a formula was set, 0 when the cell was cleared.
	 * A locked cell of a protected sheet refuses the entry unless the protection allows changing locked cells.
	 */
	public int applyEntry(SheetHostBase host, NumberFormatSpec settings, int row, int col, TextBuffer entry)
			throws RefException {
		checkEntry(row, col);
		String text = entry == null ? "" : entry.toString();
		if (text.length() == 0) {
			clearCell(row, col);
			return 0;
		}
		if (text.length() > 1 && text.charAt(0) == '=') {
			setFormula(row, col, text.substring(1));
			return 2;
		}
		enterValue(row, col, text);
		return 1;
	}

	/** A locked cell of a protected sheet refuses entries unless the protection allows changing locked cells. */
	void checkEntry(int row, int col) throws SheetException {
		CellData data = getCellData(row, col);
		if (!isAllowed(0x10000000) && (data != null && data.format != null ? data.format : book.getDefaultFormat()).isLocked())
			throw new SheetException();
	}

	/** Sets a constant from typed text: a number (in the locale's decimal separator), TRUE/FALSE, or text. */
	void enterValue(int row, int col, String text) {
		String t = text.trim();
		if (t.equalsIgnoreCase("TRUE") || t.equalsIgnoreCase("FALSE")) {
			setBoolean(row, col, t.equalsIgnoreCase("TRUE"));
			return;
		}
		// a number is read with the locale's decimal separator (or the point, as setNumber enters it)
		char decimal = book.getSettings().leading.ch;
		String number = t.replace(decimal, '.');
		if (!t.isEmpty() && (Character.isDigit(t.charAt(0)) || (".+-" + decimal).indexOf(t.charAt(0)) >= 0)
				&& number.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")) {
			try {
				setNumber(row, col, Double.parseDouble(number));
				return;
			} catch (NumberFormatException notANumber) {
				// text
			}
		}
		// otherwise as the book reads values: a currency sign, grouping, a bracket for minus, a percent, a fraction, a
		// date or a time; the cell takes the built-in number format (percent, currency, grouping, fraction: the
		// built-ins before the dates, 14 on) the entry was typed in
		CellValue value = new CellValue();
		short[] formatType = new short[1];
		if (value.parseText(book.getContext(), new TextBuffer().setString(t), formatType)) {
			setValue(row, col, value);
			if (formatType[0] != 0 && formatType[0] < 14) {
				CellData data = getCellData(row, col);
				ShapeRecord format = (ShapeRecord) (data.format != null ? data.format : book.getDefaultFormat()).clone(null);
				format.criteria = new com.mirafen.core.Criteria();
				format.criteria.parse(book.getContext(), new TextBuffer().setString(book.getContext().getFormatter().builtinFormats[formatType[0]]), null, book.getSettings());
				data.format = book.register(format);
			}
			return;
		}
		setText(row, col, text);
	}

	/**
	 * Pastes text whose rows are separated by line breaks and whose cells are separated by
	 * separator, starting at the range's top-left cell. With formulas, "=..." entries become
	 * formulas; with asText every entry stays text.
	 */
	public void pasteText(String text, RangeRef range, boolean formulas, boolean asText, char separator)
			throws RefException {
		String[] lines = text.split("\r\n|\n|\r", -1);
		int count = lines.length;
		if (count > 1 && lines[count - 1].isEmpty()) {
			count--;
		}
		for (int i = 0; i < count; i++) {
			String[] fields = lines[i].split(java.util.regex.Pattern.quote(String.valueOf(separator)), -1);
			for (int j = 0; j < fields.length; j++) {
				int row = range.getRow1() + i;
				int col = range.getCol1() + j;
				String field = fields[j];
				if (field.isEmpty()) {
					clearCell(row, col);
				} else if (asText) {
					setText(row, col, field);
				} else if (formulas && field.length() > 1 && field.charAt(0) == '=') {
					setFormula(row, col, field.substring(1));
				} else {
					enterValue(row, col, field);
				}
			}
		}
	}

	/** The block's values (with formulas, formulas as "=...") as text: cells separated by tabs, rows ended by line breaks. */
	public String copyRange(int row1, int col1, int row2, int col2, boolean formulas) {
		return copyRange(row1, col1, row2, col2, formulas, false);
	}

	/** As copyRange above; formatted, the values are the texts shown (as getFormattedText gives them). */
	public String copyRange(int row1, int col1, int row2, int col2, boolean formulas, boolean formatted) {
		StringBuilder out = new StringBuilder();
		for (int r = row1; r <= row2; r++) {
			for (int c = col1; c <= col2; c++) {
				if (c > col1) {
					out.append('\t');
				}
				String formula = formulas ? getFormula(r, c) : null;
				out.append(formula != null ? "=" + formula : formatted ? getFormattedText(r, c) : getText(r, c));
			}
			out.append('\n');
		}
		return out.toString();
	}

	/**
	 * Copies the cells of source (on this sheet) to target starting at dest's top-left cell:
	 * values, with View's formats bit (4) the formats too (6 copies values without formats), and
	 * with the formulas bit (1) the formulas: their relative references are kept as offsets, so
	 * they move with the copy. Empty source cells clear their targets. The formats bit alone copies
	 * the formats only.
	 */
	public void copyRange(CellRange source, Cell target, CellRange dest, Object options, short mode, boolean transpose,
			short what, boolean notify) {
		int rows = source.getRight() - source.getLeft();
		int cols = source.getBottom() - source.getTop();
		// on this sheet a block copied forward is read from its far end, before its cells are overwritten
		boolean backRows = target == this && dest.getLeft() > source.getLeft();
		boolean backCols = target == this && dest.getTop() > source.getTop();
		for (int n = 0; n <= rows; n++) {
			int i = backRows ? rows - n : n;
			for (int m = 0; m <= cols; m++) {
				int j = backCols ? cols - m : m;
				CellData from = getCell(source.getLeft() + i, source.getTop() + j);
				int r = dest.getLeft() + (transpose ? j : i);
				int c = dest.getTop() + (transpose ? i : j);
				boolean formula = (what & 1) != 0 && from != null && from.formula != null;
				if ((what & 3) == 0) {
					// formats alone: the values stay
					CellData to = from != null ? target.getOrCreateCell(r, c, false, false, true) : target.getCell(r, c);
					if (to != null) {
						to.format = from != null ? from.format : null;
					}
					continue;
				}
				if (from == null || from.isEmpty() && !formula) {
					target.clearCell(r, c);
					continue;
				}
				CellData to = target.getOrCreateCell(r, c, false, formula, false);
				to.formula = formula ? from.formula : null;
				to.assign(from);
				if ((what & 4) != 0 && what != 6) {
					to.format = from.format;
				}
				to.touch();
				target.workbook.needsFullCalc |= formula;
			}
		}
		target.changed();
	}

	/** Replaces the value of the block's top-left cell by the text in buffer (find and replace). */
	public void replaceRange(Object source, int row1, int col1, int row2, int col2, FormatBuffer buffer) {
		enterValue(row1, col1, buffer.toString());
	}

	/** Enters the text of buffer into one cell, as typed. */
	public void replaceCell(Object source, int sheetIndex, int row, int col, FormatBuffer buffer) {
		enterValue(row, col, buffer.toString());
	}

	// ---------------------------------------------------------------- selection and sorting

	private final FormulaRenderer selection = new FormulaRenderer(this);
	private int[] sortOrder;
	private int sortFirstRow;
	private int sortRow1, sortCol1, sortRow2, sortCol2;
	private boolean sortDescending;

	/** Selects the ranges of list on this sheet (they replace the sheet's selection). */
	public void setSelection(FormulaRenderer list) {
		selection.assign(list);
		selection.sheet = this;
	}

	/** Batches changes on the sheet's book; the outermost endUpdate recalculates. */
	public void beginUpdate() {
		book.beginUpdate();
	}

	public void endUpdate() {
		book.endUpdate();
	}

	public void setSelection(int row1, int col1, int row2, int col2) {
		selection.define(row1, col1, row2, col2, FormulaRenderer.Policy.REPLACE);
	}

	/** Copies the sheet's filter area (built-in name 13, kept as property 13) into list; empty without one. */
	public void collectSelection(FormulaRenderer list) {
		list.reset();
		list.sheet = this;
		Object value = properties.get(13);
		CellRange area = value instanceof FormulaSource ? ((FormulaSource) value).resolve(workbook) : null;
		if (area != null) {
			list.define(area.getLeft(), area.getTop(), area.getRight(), area.getBottom(), FormulaRenderer.Policy.ADD);
		}
	}

	/** Sets up a sort of the rows row1+1..row2 of columns col1..col2 (row1 is the header row). */
	public void prepareSort(int col1, int row1, int col2, int row2, boolean descending) {
		sortCol1 = col1;
		sortRow1 = row1;
		sortCol2 = col2;
		sortRow2 = row2;
		sortDescending = descending;
		sortOrder = null;
	}

	/**
	 * Orders the rows below the header by the values of the first column of the range (numbers
	 * before text, empty cells last), keeping equal rows in their order; getSortedIndex then
	 * gives each row's target row.
	 */
	public void sort(int col1, int row1, int col2, int row2, boolean descending) {
		if (sortOrder == null || col1 != sortCol1 || row1 != sortRow1 || col2 != sortCol2 || row2 != sortRow2) {
			prepareSort(col1, row1, col2, row2, descending);
		}
		final int first = row1 + 1;
		int n = Math.max(0, row2 - row1);
		Integer[] rowsByKey = new Integer[n];
		for (int i = 0; i < n; i++) {
			rowsByKey[i] = first + i;
		}
		final int keyCol = col1;
		final boolean desc = descending;
		java.util.Arrays.sort(rowsByKey, new java.util.Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				CellData x = getCell(a, keyCol);
				CellData y = getCell(b, keyCol);
				boolean ex = x == null || x.isEmpty();
				boolean ey = y == null || y.isEmpty();
				if (ex || ey) {
					return ex == ey ? 0 : ex ? 1 : -1;
				}
				int c = compareValues(x, y);
				return desc ? -c : c;
			}
		});
		sortFirstRow = first;
		sortOrder = new int[n];
		for (int target = 0; target < n; target++) {
			sortOrder[rowsByKey[target] - first] = first + target;
		}
	}

	static int compareValues(CellValue x, CellValue y) {
		int rx = rank(x);
		int ry = rank(y);
		if (rx != ry) {
			return rx < ry ? -1 : 1;
		}
		if (x.isText()) {
			return x.text.toString().compareToIgnoreCase(y.text.toString());
		}
		return Double.compare(x.number, y.number);
	}

	private static int rank(CellValue v) {
		return v.isNumber() ? 0 : v.isText() ? 1 : v.isBool() ? 2 : 3;
	}

	/** The row that row moves to in the last sort (rows outside it stay). */
	public int getSortedIndex(int row) {
		if (sortOrder == null || row < sortFirstRow || row >= sortFirstRow + sortOrder.length) {
			return row;
		}
		return sortOrder[row - sortFirstRow];
	}

	/** Drops what was derived from the cells (the last sort order, cached selection bounds). */
	public void clearCache() {
		sortOrder = null;
		selection.clearCache();
	}

	/** The book's font table as the sheet's text runs use it. */
	public final FontTable fonts = new FontTable();

	public FontTable getFontTable() {
		return fonts;
	}

	/** Maps a font to the book's entry for it, so equal fonts are shared. */
	public final class FontTable {
		public TextStyle lookup(TextStyle font) {
			return workbook.internFont(font);
		}
	}

	/** The sheet changed as a whole: with recalc its book recalculates, with layout its drawings are laid out again. */
	public void refresh(boolean recalc, boolean layout) {
		changed();
		if (layout) {
			invalidateLayout();
		}
		if (recalc) {
			workbook.recalc();
		}
	}

	private int tabColor = -1;
	private int frozenRows, frozenCols;

	/** The number of top rows and left columns this sheet keeps frozen (0 for none). */
	public int getFrozenRows() {
		return frozenRows;
	}

	public int getFrozenCols() {
		return frozenCols;
	}

	public void setFrozen(int rows, int cols) {
		frozenRows = Math.max(rows, 0);
		frozenCols = Math.max(cols, 0);
	}
	private com.mirafen.n.pivot.PivotTable pivotTable;

	/** The sheet's filter model (made on first use). */
	public com.mirafen.n.pivot.PivotTable getPivotTable() {
		if (pivotTable == null) {
			pivotTable = new com.mirafen.n.pivot.PivotTable(this);
		}
		return pivotTable;
	}

	private final RecordList pivotRecords = new RecordList();

	/** The number of pivot tables on this sheet. */
	public int getRecordCount() {
		return pivotRecords.size();
	}

	public com.mirafen.n.biffwriter.SheetRecord getRecord(int index) {
		return pivotRecords.getSheetAt(index);
	}

	/** Puts a pivot table on this sheet. */
	public void addRecord(com.mirafen.n.biffwriter.SheetRecord record) {
		pivotRecords.add(record);
	}

	public int getTableCount() {
		return pivotRecords.size();
	}

	public com.mirafen.n.biffwriter.SheetRecord getTable(int index) {
		return pivotRecords.getSheetAt(index);
	}

	/** The pivot table on this sheet whose area holds all of area (GETPIVOTDATA's reference), or null. */
	public com.mirafen.n.biffwriter.SheetRecord getLookupRecord(CellRange area) {
		for (int i = 0; i < pivotRecords.size(); i++) {
			com.mirafen.n.biffwriter.SheetRecord record = pivotRecords.getSheetAt(i);
			CellRange location = record.getLocation();
			if (location.getFirstRow() <= area.getFirstRow() && area.getLastRow() <= location.getLastRow()
					&& location.getFirstCol() <= area.getFirstCol() && area.getLastCol() <= location.getLastCol()) {
				return record;
			}
		}
		return null;
	}

	/** The refresh handle of the sheet's filter when it has a range, else null. */
	public com.mirafen.n.pivot.Refreshable getRefreshable() {
		return pivotTable != null && pivotTable.getRange() != null ? pivotTable.getRefreshHandle() : null;
	}

	/** Makes the sheet a chart sheet: its cells go. */
	public void convertToChartSheet() {
		clear();
		setSheetType((short) 1);
	}

	/** The palette index of the sheet's tab colour, -1 for none. */
	public int getTabColor() {
		return tabColor;
	}

	public void setTabColor(int index) {
		tabColor = index;
		changed();
	}

	/** Turns protection off; returns the state that resumeProtection restores. */
	public int suspendProtection() {
		int state = (protectedSheet ? 0x40000000 : 0) | (allowedOperations & 0x3FFFFFFF);
		protectedSheet = false;
		return state;
	}

	public void resumeProtection(long state) {
		protectedSheet = (state & 0x40000000) != 0;
		allowedOperations = (int) (state & 0x3FFFFFFF);
	}

	/** The cell's display changed (a note was added, its format changed): it counts as changed. */
	public void invalidateCell(int row, int col, boolean format, boolean layout, boolean recalc) {
		CellData data = getCell(row, col);
		if (data != null) {
			data.touch();
		}
		changed();
		if (layout) {
			invalidateLayout();
		}
		if (recalc) {
			workbook.recalc();
		}
	}

	/**
	 * The width in pixels of a character of the default font (7 for 10-point Arial), the unit
	 * column widths are counted in.
	 */
	public int getCharWidth(ViewOptions options) {
		int size = workbook != null ? workbook.getDefaultFontSize() : 200;
		return Math.max(1, Math.round(7f * size / 200f));
	}

	/** The live sheet a key stands for: the sheet itself, or the sheet of its name when it was replaced. */
	public static Cell forKey(Cell key) {
		if (key == null || key.workbook == null) {
			return key;
		}
		Workbook book = key.workbook;
		if (key.index < book.getSheetCount() && book.getSheet(key.index) == key) {
			return key;
		}
		Cell live = book.sheetByName(key.name);
		return live != null ? live : key;
	}

	/** A chart sheet holds its chart itself; on a worksheet charts are embedded. */
	public boolean isEmbedded() {
		return !isChart();
	}

	// ---------------------------------------------------------------- drawing objects

	private ObjectModel objects;
	private final ObjectCollection shapes = new ObjectCollection();

	/** The drawing objects of this sheet (pictures, shapes, comments, groups, charts). */
	public ObjectModel getObjects() {
		if (objects == null) {
			objects = new ObjectModel(this, workbook, workbook != null ? workbook.getContext() : null,
					ObjectModel.gridOf(this));
		}
		return objects;
	}

	public ObjectModel getSheetObjects() {
		return getObjects();
	}

	public ObjectModel getObjectModel() {
		return getObjects();
	}

	public ObjectModel getDrawingObjects() {
		return getObjects();
	}

	/**
	 * Takes the given drawing objects as this sheet's. The source (another sheet's model when they
	 * are moved) and the notify flag tell listeners where they came from; views repaint.
	 */
	public void setObjects(ObjectModel model, Object source, boolean notify) {
		objects = model;
		model.refresh();
	}

	/** The stored form of an object changed: derived layout is dropped and objects refresh. */
	public void invalidateLayout() {
		clearCache();
		if (objects != null) {
			objects.refresh();
		}
	}

	/** The chart of a chart sheet: its first chart object, or null when it has none. */
	public BookContext getChart() {
		ObjectModel model = getObjects();
		for (int i = 0; i < model.size(); i++) {
			com.mirafen.core2.CellModel shape = model.get(i);
			if (shape instanceof BookContext && !shape.isDeleted()) {
				return (BookContext) shape;
			}
		}
		return null;
	}

	/** Pictures collected while a VML part is read. */
	public ObjectCollection getShapes() {
		return shapes;
	}

	/** Drops what a drawing read or write collected on the way (the VML pictures). */
	public void resetDrawing() {
		shapes.clear();
	}

	/**
	 * Adds a shape of the given kind (CellModel status) from (x1,y1) to (x2,y2) in cell units.
	 * @throws com.mirafen.CellException for an unknown kind or a placement off the sheet
	 */
	public com.mirafen.GRObject addShape(short kind, double x1, double y1, double x2, double y2)
			throws com.mirafen.CellException {
		DrawingLayer layer = new DrawingLayer(getObjects());
		return new com.mirafen.GRObject(layer.createShape(kind, layer.createPlacement(x1, y1, x2, y2)));
	}

	/** A list of sheets (most recent first where the user keeps it so). */
	public static class CellList {
		private Cell[] items = new Cell[4];
		private int size;

		public int size() {
			return size;
		}

		public Cell cellAt(int index) {
			if (index < 0 || index >= size) {
				throw new IndexOutOfBoundsException(Integer.toString(index));
			}
			return items[index];
		}

		public void setAt(int index, Cell sheet) {
			if (index < 0 || index >= size) {
				throw new IndexOutOfBoundsException(Integer.toString(index));
			}
			items[index] = sheet;
		}

		public void insertAt(Cell sheet, int index) {
			ensure(size + 1);
			System.arraycopy(items, index, items, index + 1, size - index);
			items[index] = sheet;
			size++;
		}

		/** Moves count items from from to from + delta (the list grows when they pass its end). */
		public void shift(int from, int delta, int count) {
			ensure(Math.max(size, from + delta + count));
			System.arraycopy(items, from, items, from + delta, count);
			size = Math.max(size, from + delta + count);
		}

		public void clear() {
			java.util.Arrays.fill(items, 0, size, null);
			size = 0;
		}

		public void copyFrom(CellList other, com.mirafen.core.EvalContext context) {
			items = java.util.Arrays.copyOf(other.items, Math.max(4, other.size));
			size = other.size;
		}

		public Cell[] getArray() {
			return items;
		}

		private void ensure(int n) {
			if (items.length < n) {
				items = java.util.Arrays.copyOf(items, Math.max(n, items.length * 2));
			}
		}
	}

	/** The shared formula reference in a slot of formulaRefs. */
	public FormulaRef getFormulaRef(int slot) {
		return (FormulaRef) formulaRefs.get(slot);
	}

	/** The context the sheet's shared objects are copied in (within its book). */
	public CopyContext getContext() {
		return new CopyContext(workbook, workbook);
	}

	/** A value of an array formula at row, col changed: the cell counts as changed. */
	public void notifyChange(int row, int col, CellValue value) {
		CellData data = getCell(row, col);
		if (data != null) {
			data.touch();
			changed();
		}
	}
}
