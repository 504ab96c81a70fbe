package com.mirafen.sheet;

import com.mirafen.CellException;
import com.mirafen.RangeRef;
import com.mirafen.core.TextBuffer;

/**
 * What a View does to its workbook, on behalf of the View: reading and writing cells, the
 * selection, editing, the clipboard, undo and recalculation. It works on the sheet view (SheetHost)
 * that shows the workbook and its controller; row and column numbers are 0-based, sheet numbers
 * are indices into the workbook.
 */
public class BookModel {

	/** View's cell types. */
	static final short TYPE_EMPTY = 0, TYPE_NUMBER = 1, TYPE_TEXT = 2, TYPE_LOGICAL = 3, TYPE_ERROR = 4;

	private SheetHost host;
	private SheetController controller;
	private final SheetViewInfo sheetViewInfo;
	private final BookViewInfo bookViewInfo = new BookViewInfo();
	private int recalcCount;

	public BookModel(SheetHost host, SheetController controller) {
		this.host = host;
		this.controller = controller;
		this.sheetViewInfo = host.getFormatInfo();
		host.setModel(this);
	}

	public SheetHost getHost() {
		return host;
	}

	/** The sheet view, as the View's SheetHost. */
	public SheetHost getSSView() {
		return host;
	}

	public SheetController getController() {
		return controller;
	}

	public Workbook getBook() {
		return host.getBook();
	}

	public Workbook getWorkbook() {
		return host.getBook();
	}

	/** The workbook whose listeners the View registered with. */
	public Workbook getListenerBook() {
		return host.getBook();
	}

	public SheetViewInfo getSheetViewInfo() {
		return sheetViewInfo;
	}

	public BookViewInfo getBookViewInfo() {
		return bookViewInfo;
	}

	/** Locks the workbook's context for the current thread. */
	public void getLock() {
		host.getBook().getContext().lockCurrent();
	}

	public void releaseLock() {
		host.getBook().getContext().unlockCurrent();
	}

	/** A listener was told that a cell was recalculated. */
	public void notifyRecalc() {
		recalcCount++;
	}

	/** Cells recalculated since the model was made. */
	public int getRecalcCount() {
		return recalcCount;
	}

	/** Shows the workbook of another model, with that model's view state. */
	public void attach(BookModel other) {
		host.setBook(other.host.getBook());
		host.copyAll(other.host);
	}

	// ---------------------------------------------------------------- sheets

	/** The active sheet's index. */
	public int getSheet() {
		return host.getBook().getActiveSheetIndex();
	}

	public void setSheet(int index) throws CellException {
		if (index < 0 || index >= getNumSheets())
			throw new CellException((short) 2);
		if (index != getSheet())
			host.setOrigin(0, 0);
		host.getBook().setActiveSheet(index);
		restoreWindowInfo();
		host.fireSelectionChanged();
		host.refresh();
	}

	public int getNumSheets() {
		return host.getBook().getSheetCount();
	}

	private Cell sheet(int index) throws CellException {
		if (index < 0 || index >= getNumSheets())
			throw new CellException((short) 2);
		return host.getBook().getSheet(index);
	}

	private static void checkCell(int row, int col) throws CellException {
		if (row < 0 || row >= Cell.MAX_ROWS || col < 0 || col >= Cell.MAX_COLUMNS)
			throw new CellException((short) 2);
	}

	// ---------------------------------------------------------------- reading cells

	public String getText(int row, int col) throws CellException {
		return getText(getSheet(), row, col);
	}

	public String getText(int sheet, int row, int col) throws CellException {
		checkCell(row, col);
		return sheet(sheet).getText(row, col);
	}

	public double getNumber() throws CellException {
		return getNumber(getActiveRow(), getActiveCol());
	}

	public double getNumber(int row, int col) throws CellException {
		return getNumber(getSheet(), row, col);
	}

	public double getNumber(int sheet, int row, int col) throws CellException {
		checkCell(row, col);
		return sheet(sheet).getNumber(row, col);
	}

	/** The cell's formula with a leading '=', or null when it holds none. */
	public String getFormula(int row, int col) throws CellException {
		return getFormula(getSheet(), row, col);
	}

	public String getFormula(int sheet, int row, int col) throws CellException {
		checkCell(row, col);
		String f = sheet(sheet).getFormula(row, col);
		return f != null ? "=" + f : null;
	}

	/** What the user would edit: the formula ("=...") or the value as text. */
	public String getEntry(int row, int col) throws CellException {
		return getEntry(getSheet(), row, col);
	}

	public String getEntry(int sheet, int row, int col) throws CellException {
		String f = getFormula(sheet, row, col);
		return f != null ? f : getText(sheet, row, col);
	}

	/** The entry of a cell named by a reference such as "B3". */
	public String getEntry(String location) throws CellException {
		RangeRef r = parseRange(location);
		return getEntry(sheetOf(location), r.getRow1(), r.getCol1());
	}

	/** The index of the sheet that a location such as "Sheet2!A1" names; the active sheet's without a sheet. */
	private int sheetOf(String location) throws CellException {
		int bang = location.lastIndexOf('!');
		if (bang < 0)
			return getSheet();
		String name = location.substring(0, bang).trim();
		if (name.length() > 1 && name.startsWith("'") && name.endsWith("'"))
			name = name.substring(1, name.length() - 1).replace("''", "'");
		Cell sheet = host.getBook().sheetByName(name);
		if (sheet == null)
			throw new CellException((short) 2);
		return sheet.getIndex();
	}

	public short getType() throws CellException {
		return getType(getActiveRow(), getActiveCol());
	}

	public short getType(int row, int col) throws CellException {
		return getType(getSheet(), row, col);
	}

	public short getType(int sheet, int row, int col) throws CellException {
		checkCell(row, col);
		CellData data = sheet(sheet).getCellData(row, col);
		if (data == null || data.isEmpty())
			return TYPE_EMPTY;
		if (data.isBool())
			return TYPE_LOGICAL;
		if (data.isNumber())
			return TYPE_NUMBER;
		if (data.isText())
			return TYPE_TEXT;
		return TYPE_ERROR;
	}

	public boolean isLogical(int row, int col) throws CellException {
		return getType(row, col) == TYPE_LOGICAL;
	}

	public boolean isLogical(int sheet, int row, int col) throws CellException {
		return getType(sheet, row, col) == TYPE_LOGICAL;
	}

	// ---------------------------------------------------------------- writing cells

	/** Writes through the view so the change is undoable, recalculated and reported. */
	private void enter(int sheet, int row, int col, String entry) throws CellException {
		checkCell(row, col);
		Cell target = sheet(sheet);
		if (target != host.getCell()) {
			TextBuffer buffer = new TextBuffer();
			target.applyEntry(host, host.getBook().getContext().getSettings(), row, col, buffer.setString(entry));
			host.changed();
			return;
		}
		host.enterCell(row, col, new TextBuffer().setString(entry));
	}

	public void setNumber(int row, int col, double value) throws CellException {
		setNumber(getSheet(), row, col, value);
	}

	public void setNumber(int sheet, int row, int col, double value) throws CellException {
		if (Double.isNaN(value) || Double.isInfinite(value))
			throw new CellException((short) 2);
		enter(sheet, row, col, Double.toString(value));
	}

	/** Sets text; text is never read as a number or formula. */
	public void setText(int row, int col, String text) throws CellException {
		setText(getSheet(), row, col, text);
	}

	public void setText(int sheet, int row, int col, String text) throws CellException {
		checkCell(row, col);
		Cell target = sheet(sheet);
		SheetHost.CellsEdit edit = target == host.getCell() ? host.new CellsEdit("Text", row, col, row, col) : null;
		if (text == null || text.length() == 0)
			target.clearCell(row, col);
		else
			target.setText(row, col, text);
		fitRows(target, row, row);
		if (edit != null) {
			edit.recordAfter();
			host.addUndo(edit);
		}
		host.changed();
	}

	/** Sets text as typed: a number, TRUE/FALSE or "=formula" becomes that. */
	public void setTextAsValue(int row, int col, String text) throws CellException {
		setTextAsValue(getSheet(), row, col, text);
	}

	public void setTextAsValue(int sheet, int row, int col, String text) throws CellException {
		enter(sheet, row, col, text == null ? "" : text);
	}

	/** Enters text as typed into the cell named by a reference such as "B3". */
	public void setTextAsValue(String location, String text) throws CellException {
		RangeRef r = parseRange(location);
		setTextAsValue(sheetOf(location), r.getRow1(), r.getCol1(), text);
	}

	/** Sets a formula into the active cell. */
	public void setFormulaLocal(String formula) throws CellException {
		setFormulaLocal(getActiveRow(), getActiveCol(), formula);
	}

	public void setLogical(int row, int col, boolean value) throws CellException {
		setLogical(getSheet(), row, col, value);
	}

	public void setLogical(int sheet, int row, int col, boolean value) throws CellException {
		enter(sheet, row, col, value ? "TRUE" : "FALSE");
	}

	/** Sets a formula, with or without its leading '='. */
	public void setFormula(int row, int col, String formula) throws CellException {
		setFormula(getSheet(), row, col, formula);
	}

	public void setFormula(int sheet, int row, int col, String formula) throws CellException {
		if (formula == null || formula.length() == 0)
			throw new CellException((short) 2);
		enter(sheet, row, col, formula.charAt(0) == '=' ? formula : "=" + formula);
	}

	/** Sets a formula into the active cell. */
	public void setFormula(String formula) throws CellException {
		setFormula(getActiveRow(), getActiveCol(), formula);
	}

	// ---------------------------------------------------------------- selection

	public int getActiveRow() {
		return host.getSelection().getRow();
	}

	public int getActiveCol() {
		return host.getSelection().getCol();
	}

	public void setActiveCell(int row, int col) throws CellException {
		checkCell(row, col);
		host.setActiveCell(row, col);
	}

	public void setSelection(int row1, int col1, int row2, int col2) throws CellException {
		checkCell(row1, col1);
		checkCell(row2, col2);
		host.setSelection(row1, col1, row2, col2);
	}

	public void setSelection(RangeRef range) throws CellException {
		setSelection(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
	}

	/** Selects the ranges given as text ("B2", "A1:C3,D4", "A:A", a defined name), as getSelectionString gives them. */
	public void setSelection(String range) throws CellException {
		String[] parts = range == null ? new String[1] : range.split(",");
		RangeRef[] ranges = new RangeRef[parts.length];
		for (int i = 0; i < parts.length; i++)
			ranges[i] = formulaToRangeRef(parts[i]);
		setSelection(ranges[0]);
		Command c = host.getSelection();
		for (int i = 1; i < ranges.length; i++)
			c.add(new CellRange(ranges[i].getRow1(), ranges[i].getCol1(), ranges[i].getRow2(), ranges[i].getCol2()));
		if (ranges.length > 1) {
			host.fireSelectionChanged();
			host.refresh();
		}
	}

	public int getSelectionCount() {
		return host.getSelection().getCount();
	}

	/** The i-th selected range. */
	public RangeRef getSelection(int index) throws CellException {
		Command c = host.getSelection();
		if (index < 0 || index >= c.getCount())
			throw new CellException((short) 2);
		RangeBase r = c.get(index);
		// CellRange keeps rows in left/right and columns in top/bottom
		return new RangeRef(r.getLeft(), r.getTop(), r.getRight(), r.getBottom());
	}

	/** Reads "A1", "A1:C3", whole columns "A:C" or whole rows "1:3" (an optional sheet prefix up to '!' is ignored). */
	static RangeRef parseRange(String text) throws CellException {
		if (text == null)
			throw new CellException((short) 2);
		String t = text.trim();
		int bang = t.lastIndexOf('!');
		if (bang >= 0)
			t = t.substring(bang + 1);
		String[] parts = t.split(":");
		if (parts.length < 1 || parts.length > 2)
			throw new CellException((short) 2);
		String first = parts[0].replace("$", "").trim(), last = parts.length == 2 ? parts[1].replace("$", "").trim() : "";
		if (first.matches("[A-Za-z]+") && last.matches("[A-Za-z]+")) {
			int c1 = parseCell(first + "1")[1], c2 = parseCell(last + "1")[1];
			return new RangeRef(0, Math.min(c1, c2), Cell.MAX_ROWS - 1, Math.max(c1, c2));
		}
		if (first.matches("[0-9]+") && last.matches("[0-9]+")) {
			int r1 = parseCell("A" + first)[0], r2 = parseCell("A" + last)[0];
			return new RangeRef(Math.min(r1, r2), 0, Math.max(r1, r2), Cell.MAX_COLUMNS - 1);
		}
		int[] a = parseCell(parts[0]);
		int[] b = parts.length == 2 ? parseCell(parts[1]) : a;
		return new RangeRef(Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[0], b[0]), Math.max(a[1], b[1]));
	}

	private static int[] parseCell(String ref) throws CellException {
		String s = ref.replace("$", "").toUpperCase();
		int i = 0, col = 0;
		while (i < s.length() && s.charAt(i) >= 'A' && s.charAt(i) <= 'Z')
			col = col * 26 + (s.charAt(i++) - 'A' + 1);
		if (i == 0 || i == s.length())
			throw new CellException((short) 2);
		int row;
		try {
			row = Integer.parseInt(s.substring(i));
		} catch (NumberFormatException e) {
			throw new CellException((short) 2);
		}
		checkCell(row - 1, col - 1);
		return new int[] { row - 1, col - 1 };
	}

	// ---------------------------------------------------------------- editing, clipboard, undo

	/**
	 * Starts editing the active cell: with edit false only the edit bar edits; override starts
	 * from empty text (typing replaces the entry).
	 */
	public void startEdit(boolean edit, boolean currentCellEdit, boolean override) {
		if (currentCellEdit && !allowInCellEditing)
			return;
		if (host.startEdit() && override)
			host.getEditBuffer().setString("");
	}

	/** Enters the edit; a typed formula is refused (and the edit canceled) when formulas are not allowed. */
	public void endEdit() throws CellException {
		if (!allowFormulas && host.isEditing() && host.getEditBuffer().toString().startsWith("=")) {
			host.cancelEdit();
			throw new CellException((short) 2);
		}
		host.endCellEdit();
	}

	public void cancelEdit() {
		host.cancelEdit();
	}

	public void editCopy() throws CellException {
		host.copy();
	}

	public void editPaste() throws CellException {
		host.paste();
	}

	/** Pastes what (View's CopyAll, CopyFormulas, CopyValues, CopyFormats bits) the copied block holds. */
	public void editPaste(short what) throws CellException {
		if ((what & 7) == 0)
			throw new CellException((short) 2);
		host.paste(what);
	}

	public boolean canEditPaste() {
		return host.canPaste();
	}

	public boolean canEditPasteSpecial() {
		return host.canPaste();
	}

	public void editUndo() {
		host.undo();
	}

	public void editRedo() {
		host.redo();
	}

	public boolean canEditUndo() {
		return host.canUndo();
	}

	public boolean canEditRedo() {
		return host.canRedo();
	}

	/**
	 * Starts an undoable change of the selected ranges: the returned action holds their state
	 * now; cancel puts it back, finish redoes the change.
	 */
	public com.mirafen.tool.ViewEvent getUndoableRegionEdit(String label) throws CellException {
		return UndoableAction.forViewRange(host, label);
	}

	// ---------------------------------------------------------------- clearing

	/** Clears the value of a cell of the active sheet, undoably. */
	public void clearCell(int row, int col) {
		if (row < 0 || row >= Cell.MAX_ROWS || col < 0 || col >= Cell.MAX_COLUMNS)
			return;
		SheetHost.CellsEdit edit = host.new CellsEdit("Clear", row, col, row, col);
		host.getCell().clearCell(row, col);
		edit.recordAfter();
		host.addUndo(edit);
		host.changed();
	}

	/** Clears a block: what has View's ClearFormats (1) and/or ClearCellValues (2) bits. */
	public void clearRange(int row1, int col1, int row2, int col2, short what) throws CellException {
		checkCell(row1, col1);
		checkCell(row2, col2);
		if ((what & 3) == 0 || (what & ~7) != 0)
			throw new CellException((short) 2);
		// a protected sheet keeps its formats, and the values of its locked cells, unless its protection allows changing them
		Cell sheet = host.getCell();
		if ((what & 1) != 0)
			checkAllowed(4);
		int lastRow = Math.min(Math.max(row1, row2), sheet.getLastRow()), lastCol = Math.min(Math.max(col1, col2), sheet.getLastColumn());
		for (int r = Math.min(row1, row2); (what & 2) != 0 && sheet.isProtected() && r <= lastRow; r++)
			for (int c = Math.min(col1, col2); c <= lastCol; c++)
				if (sheet.getCellData(r, c) != null)
					sheet.checkEntry(r, c);
		controller.getCommandController().applyEdit(
				new CellRange(Math.min(row1, row2), Math.min(col1, col2), Math.max(row1, row2), Math.max(col1, col2)),
				false, CommandController.CLEAR, what, true);
	}

	// ---------------------------------------------------------------- sheet layout and bounds

	public Cell getActiveSheet() {
		return host.getCell();
	}

	public String getSheetName(int index) throws CellException {
		return sheet(index).getName();
	}

	/** The last used row of the active sheet (-1 when empty). */
	public int getLastRow() {
		return host.getCell().getLastRow();
	}

	public int getLastCol() {
		return host.getCell().getLastColumn();
	}

	/** Height of a row in twips. */
	public int getRowHeight(int row) throws CellException {
		checkCell(row, 0);
		return host.getCell().getRowHeight(row);
	}

	/** Width of a column in 1/256 of a character. */
	public int getColWidth(int col) throws CellException {
		checkCell(0, col);
		int width = host.getCell().getColumnWidth(col);
		return colWidthUnits == 1 ? charWidthToTwips(width) : width;
	}

	private int minRow, minCol, maxRow = Cell.MAX_ROWS - 1, maxCol = Cell.MAX_COLUMNS - 1;

	/** The rows and columns the user may reach: minRow..maxRow, minCol..maxCol. */
	public int getMinRow() {
		return minRow;
	}

	public int getMinCol() {
		return minCol;
	}

	public int getMaxRow() {
		return maxRow;
	}

	public int getMaxCol() {
		return maxCol;
	}

	public void setMinRow(int row) throws CellException {
		checkCell(row, 0);
		if (row > maxRow)
			throw new CellException((short) 2);
		minRow = row;
	}

	public void setMinCol(int col) throws CellException {
		checkCell(0, col);
		if (col > maxCol)
			throw new CellException((short) 2);
		minCol = col;
	}

	public void setMaxRow(int row) throws CellException {
		checkCell(row, 0);
		if (row < minRow)
			throw new CellException((short) 2);
		maxRow = row;
	}

	public void setMaxCol(int col) throws CellException {
		checkCell(0, col);
		if (col < minCol)
			throw new CellException((short) 2);
		maxCol = col;
	}

	/** The active cell's row and column. */
	public int getRow() throws CellException {
		return getActiveRow();
	}

	public int getCol() throws CellException {
		return getActiveCol();
	}

	public int getTopRow() throws CellException {
		return host.getTopRow();
	}

	public int getLeftCol() throws CellException {
		return host.getLeftCol();
	}

	public void setTopRow(int row) throws CellException {
		checkCell(row, 0);
		host.setOrigin(row, host.getLeftCol());
	}

	public void setLeftCol(int col) throws CellException {
		checkCell(0, col);
		host.setOrigin(host.getTopRow(), col);
	}

	/** Bounds of the first selected range. */
	public int getSelStartRow() throws CellException {
		return getSelection(0).getRow1();
	}

	public int getSelStartCol() throws CellException {
		return getSelection(0).getCol1();
	}

	public int getSelEndRow() throws CellException {
		return getSelection(0).getRow2();
	}

	public int getSelEndCol() throws CellException {
		return getSelection(0).getCol2();
	}

	public boolean isShowGridLines() {
		return host.getViewOptions().isShowGridLines();
	}

	public void setShowGridLines(boolean show) {
		host.getViewOptions().setShowGridLines(show);
		host.refresh();
	}

	/** The workbook's file name (with its path), or an empty name when it was not read from a file. */
	public String getFileName() {
		String path = host.getBook().getFileName();
		return path != null ? path : "";
	}

	// ---------------------------------------------------------------- what the user may do and sees

	private boolean allowArrows = true, allowAutoFill = true, allowCellTextDlg = true, allowDelete = true,
			allowFillRange = true, allowFormulas = true, allowInCellEditing = true, allowMoveRange = true,
			allowObjSelections = true, allowResize = true, allowSelections = true, allowTabs = true,
			enterMovesDown = true, showContextMenus = true, showEditBar = true, showEditBarCellRef = true,
			showFormulas, showTypeMarkers, showZeroValues = true, precisionAsDisplayed, repainting = true;

	public boolean isAllowArrows() { return allowArrows; }
	public void setAllowArrows(boolean b) { allowArrows = b; }
	public boolean isAllowAutoFill() { return allowAutoFill; }
	public void setAllowAutoFill(boolean b) { allowAutoFill = b; }
	public boolean isAllowCellTextDlg() { return allowCellTextDlg; }
	public void setAllowCellTextDlg(boolean b) { allowCellTextDlg = b; }
	public boolean isAllowDelete() { return allowDelete; }
	public void setAllowDelete(boolean b) { allowDelete = b; }
	public boolean isAllowFillRange() { return allowFillRange; }
	public void setAllowFillRange(boolean b) { allowFillRange = b; }
	public boolean isAllowMoveRange() { return allowMoveRange; }
	public void setAllowMoveRange(boolean b) { allowMoveRange = b; }
	public boolean isAllowObjSelections() { return allowObjSelections; }
	public void setAllowObjectSelections(boolean b) { allowObjSelections = b; }
	public boolean isAllowResize() { return allowResize; }
	public void setAllowResize(boolean b) { allowResize = b; }
	public boolean isAllowSelections() { return allowSelections; }
	public void setAllowSelections(boolean b) { allowSelections = b; }
	public boolean isAllowTabs() { return allowTabs; }
	public void setAllowTabs(boolean b) { allowTabs = b; }
	public boolean isEnterMovesDown() { return enterMovesDown; }
	public void setEnterMovesDown(boolean b) { enterMovesDown = b; }
	public boolean isShowContextMenus() { return showContextMenus; }
	public void setShowContextMenus(boolean b) { showContextMenus = b; }
	public boolean isShowEditBar() { return showEditBar; }
	public void setShowEditBar(boolean b) { showEditBar = b; host.loadOptions(); }
	public boolean isShowEditBarCellRef() { return showEditBarCellRef; }
	public void setShowEditBarCellRef(boolean b) { showEditBarCellRef = b; host.loadOptions(); }
	public boolean isShowTypeMarkers() { return showTypeMarkers; }
	public void setShowTypeMarkers(boolean b) { showTypeMarkers = b; host.refresh(); }
	public boolean isShowZeroValues() { return showZeroValues; }
	public void setShowZeroValues(boolean b) { showZeroValues = b; host.refresh(); }
	public boolean isShowFormulas() { return showFormulas; }
	public void setShowFormulas(boolean b) { showFormulas = b; host.refresh(); }
	public boolean isRepainting() { return repainting; }

	/** With repainting off, changes are not painted until it is turned on again. */
	public void setRepainting(boolean b) {
		repainting = b;
		if (b)
			host.refresh();
	}

	/** Whether the user may type formulas ("=..." entries); entries from code are not affected. */
	public boolean isAllowFormulas() { return allowFormulas; }
	public void setAllowFormulas(boolean b) { allowFormulas = b; }

	/** Whether the user may edit in the cell; startEdit does nothing when not. */
	public boolean isAllowInCellEditing() { return allowInCellEditing; }
	public void setAllowInCellEditing(boolean b) { allowInCellEditing = b; }

	public boolean isAllowEditHeaders() { return host.getViewOptions().allowsHeaderEdit(); }
	public void setAllowEditHeaders(boolean b) { host.getViewOptions().setAllowHeaderEdit(b); }

	public boolean isShowRowHeading() { return host.getViewOptions().isShowRowHeadings(); }

	public void setShowRowHeading(boolean b) {
		host.getViewOptions().setShowRowHeadings(b);
		host.loadOptions();
		host.refresh();
	}

	public boolean isShowColHeading() { return host.getViewOptions().isShowColHeadings(); }

	public void setShowColHeading(boolean b) {
		host.getViewOptions().setShowColHeadings(b);
		host.loadOptions();
		host.refresh();
	}

	private static short checkShow(short value) throws CellException {
		if (value < 0 || value > 2)
			throw new CellException((short) 2);
		return value;
	}

	/** View's TabsOff, TabsBottom or TabsTop. */
	public short getShowTabs() { return bookViewInfo.getShowTabs(); }
	public void setShowTabs(short value) throws CellException { bookViewInfo.setShowTabs(checkShow(value)); host.loadOptions(); }
	/** View's ShowOff, ShowOn or ShowAutomatic. */
	public short getShowHScrollBar() { return bookViewInfo.getShowHScrollBar(); }
	public void setShowHScrollBar(short value) throws CellException { bookViewInfo.setShowHScrollBar(checkShow(value)); host.loadOptions(); }
	public short getShowVScrollBar() { return bookViewInfo.getShowVScrollBar(); }
	public void setShowVScrollBar(short value) throws CellException { bookViewInfo.setShowVScrollBar(checkShow(value)); host.loadOptions(); }

	/** Zoom in percent. */
	public int getViewScale() { return host.getZoom(); }

	public void setViewScale(int zoom) throws CellException {
		if (zoom < 10 || zoom > 400)
			throw new CellException((short) 2);
		host.setZoom(zoom);
	}

	// ---------------------------------------------------------------- iteration and precision

	public boolean isIterationEnabled() { return host.getBook().iterate; }
	public void setIterationEnabled(boolean b) { host.getBook().iterate = b; }
	public int getIterationMax() { return host.getBook().maxIterations; }
	public void setIterationMax(int n) { host.getBook().maxIterations = Math.max(n, 1); }
	public double getIterationMaxChange() { return host.getBook().maxChange; }
	public void setIterationMaxChange(double d) { host.getBook().maxChange = Math.abs(d); }
	public boolean isPrecisionAsDisplayed() { return precisionAsDisplayed; }
	public void setPrecisionAsDisplayed(boolean b) { precisionAsDisplayed = b; }

	// ---------------------------------------------------------------- rows, columns and sheets

	public void setRowHeight(int row, int height) throws CellException {
		checkCell(row, 0);
		if (height < 0)
			throw new CellException((short) 2);
		checkAllowed(0x10);
		host.getCell().setRowHeight(row, row, height);
		manualRows(host.getCell()).set(row);
		host.changed();
	}

	/**
	 * Sets the height (twips) of rows row1..row2; with setDefault, the sheet's default too. With
	 * autoFit the rows keep growing with their content (the height is then a minimum).
	 */
	public void setRowHeight(int row1, int row2, int height, boolean setDefault, boolean autoFit)
			throws CellException {
		checkCell(row1, 0);
		checkCell(row2, 0);
		if (height < 0)
			throw new CellException((short) 2);
		checkAllowed(0x10);
		if (setDefault)
			setDefaultRowHeight(height);
		host.getCell().setRowHeight(Math.min(row1, row2), Math.max(row1, row2), height);
		if (!autoFit)
			manualRows(host.getCell()).set(Math.min(row1, row2), Math.max(row1, row2) + 1);
		host.changed();
	}

	public void setColWidth(int col, int width) throws CellException {
		setColWidth(col, col, width, false);
	}

	/** A protected active sheet refuses the operation unless its flags (View's sheetProtectionAllow*) allow it. */
	private void checkAllowed(int operation) throws SheetException {
		if (!host.getCell().isAllowed(operation))
			throw new SheetException();
	}

	/** Sets the width of columns col1..col2 (1/256 of a character); with setDefault, the sheet's default too. */
	public void setColWidth(int col1, int col2, int width, boolean setDefault) throws CellException {
		checkCell(0, col1);
		checkCell(0, col2);
		checkAllowed(0x08);
		if (colWidthUnits == 1)
			width = twipsToCharWidth(width);
		if (setDefault)
			setDefaultColWidth(width);
		host.getCommands().setColumnWidth(Math.min(col1, col2), Math.max(col1, col2), width, false);
	}

	public boolean isRowHidden(int row) throws CellException {
		checkCell(row, 0);
		return host.getCell().isHidden(row);
	}

	public boolean isColHidden(int col) throws CellException {
		checkCell(0, col);
		return host.getCell().isColumnHidden(col);
	}

	public void setRowHidden(int row, boolean hidden) throws CellException {
		setRowHidden(row, row, hidden);
	}

	public void setRowHidden(int row1, int row2, boolean hidden) throws CellException {
		checkCell(row1, 0);
		checkCell(row2, 0);
		host.getCell().setHidden(Math.min(row1, row2), Math.max(row1, row2), hidden);
		host.refresh();
	}

	public void setColHidden(int col, boolean hidden) throws CellException {
		setColHidden(col, col, hidden);
	}

	public void setColHidden(int col1, int col2, boolean hidden) throws CellException {
		checkCell(0, col1);
		checkCell(0, col2);
		host.getCell().setColumnHidden(Math.min(col1, col2), Math.max(col1, col2), hidden);
		host.refresh();
	}

	/** The default column width in 1/256 of a character. */
	public int getDefaultColWidth() { return host.getCell().columnAxis.getDefaultSize(); }

	public void setDefaultColWidth(int width) throws CellException {
		if (width < 0 || width > 65280)
			throw new CellException((short) 2);
		host.getCommands().setDefaultColumnWidth(width);
	}

	/** The default row height in twips. */
	public int getDefaultRowHeight() { return host.getCell().rowAxis.getDefaultSize(); }

	public void setDefaultRowHeight(int height) throws CellException {
		if (height < 0 || height > 8192)
			throw new CellException((short) 2);
		host.getCell().rowAxis.setDefaultSize(height);
		host.refresh();
	}

	/** The label of a column heading, or of a row heading. */
	public String getColText(int col) throws CellException {
		checkCell(0, col);
		return host.getCommands().getColumnLabel(host.getCell(), col);
	}

	public String getRowText(int row) throws CellException {
		checkCell(row, 0);
		return host.getCommands().getRowLabel(host.getCell(), row);
	}

	/** Moves the active cell to another row (same column) or column (same row). */
	public void setRow(int row) throws CellException {
		setActiveCell(row, getActiveCol());
	}

	public void setCol(int col) throws CellException {
		setActiveCell(getActiveRow(), col);
	}

	/** Scrolls so that the active cell is visible: it becomes the top left cell when it is not. */
	public void showActiveCell() throws CellException {
		int row = getActiveRow(), col = getActiveCol();
		Pane pane = host.getPane(SheetHost.MAIN_PANE, 127);
		boolean visible = row >= pane.rowAxis.visibleStart && row <= pane.rowAxis.visibleEnd
				&& col >= pane.columnAxis.visibleStart && col <= pane.columnAxis.visibleEnd;
		if (!visible)
			host.setOrigin(row, col);
	}

	/** Inserts cells: shift is View's ShiftHorizontal, ShiftVertical, ShiftRows or ShiftColumns. */
	public void insertRange(int row1, int col1, int row2, int col2, short shift) throws CellException {
		checkCell(row1, col1);
		checkCell(row2, col2);
		Cell sheet = host.getCell();
		int r1 = Math.min(row1, row2), r2 = Math.max(row1, row2), c1 = Math.min(col1, col2), c2 = Math.max(col1, col2);
		// a protected sheet allows inserting rows (cells moving down) and columns (cells moving right) by its flags
		checkAllowed(shift == 1 || shift == 4 ? 0x20 : 0x40);
		if (shift < 1 || shift > 4)
			throw new CellException((short) 2);
		com.mirafen.tool.ViewEvent undo = UndoableAction.forView(host, "Insert");
		switch (shift) {
		case 1: sheet.insertCells(r1, c1, r2, c2, false); break;
		case 2: sheet.insertCells(r1, c1, r2, c2, true); break;
		case 3: sheet.insertRows(r1, r2 - r1 + 1); shiftManualRows(sheet, r1, r2 - r1 + 1); break;
		default: sheet.insertColumns(c1, c2 - c1 + 1); break;
		}
		host.addUndo(undo);
		host.changed();
	}

	/** Deletes cells; shift as for insertRange. */
	public void deleteRange(int row1, int col1, int row2, int col2, short shift) throws CellException {
		checkCell(row1, col1);
		checkCell(row2, col2);
		Cell sheet = host.getCell();
		int r1 = Math.min(row1, row2), r2 = Math.max(row1, row2), c1 = Math.min(col1, col2), c2 = Math.max(col1, col2);
		checkAllowed(shift == 1 || shift == 4 ? 0x100 : 0x200);
		if (shift < 1 || shift > 4)
			throw new CellException((short) 2);
		com.mirafen.tool.ViewEvent undo = UndoableAction.forView(host, "Delete");
		switch (shift) {
		case 1: sheet.deleteCells(r1, c1, r2, c2, false); break;
		case 2: sheet.deleteCells(r1, c1, r2, c2, true); break;
		case 3: sheet.deleteRows(r1, r2 - r1 + 1); shiftManualRows(sheet, r2 + 1, -(r2 - r1 + 1)); break;
		default: sheet.deleteColumns(c1, c2 - c1 + 1); break;
		}
		host.addUndo(undo);
		host.changed();
	}

	/** Inserts cells where the selection is. */
	public void editInsert(short shift) throws CellException {
		RangeRef r = getSelection(0);
		insertRange(r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2(), shift);
	}

	public void editDelete(short shift) throws CellException {
		RangeRef r = getSelection(0);
		deleteRange(r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2(), shift);
	}

	/** Copies the selection to the clipboard; the next paste of it moves the cells there. */
	public void editCut() throws CellException {
		host.cut();
	}

	public void insertSheets(int index, int count) throws CellException {
		if (index < 0 || index > getNumSheets() || count < 1)
			throw new CellException((short) 2);
		checkStructure();
		host.getBook().insertSheets(index, count);
		host.changed();
	}

	public void deleteSheets(int index, int count) throws CellException {
		if (index < 0 || count < 1 || index + count > getNumSheets() || count >= getNumSheets())
			throw new CellException((short) 2);
		checkStructure();
		host.getBook().deleteSheets(index, count);
		if (getSheet() >= getNumSheets())
			host.getBook().setActiveSheet(getNumSheets() - 1);
		host.changed();
	}

	/** Adds or deletes sheets at the end so that the book has count sheets. */
	public void setNumSheets(int count) throws CellException {
		if (count < 1)
			throw new CellException((short) 2);
		int n = getNumSheets();
		if (count > n)
			insertSheets(n, count - n);
		else if (count < n)
			deleteSheets(count, n - count);
	}

	public void setSheetName(int index, String name) throws CellException {
		if (name == null || name.length() == 0 || name.length() > 31)
			throw new CellException((short) 2);
		Cell other = host.getBook().sheetByName(name);
		if (other != null && other != sheet(index))
			throw new CellException((short) 2);
		checkStructure();
		sheet(index).setName(name);
		host.getBook().flush(false, false);
		host.changed();
	}

	public String getWorkbookName() { return host.getBook().getName(); }
	public void setWorkbookName(String name) { host.getBook().setName(name); }

	// ---------------------------------------------------------------- more selection and layout

	/** Adds a range to the selection; the active cell moves to its top left cell. */
	public void addSelection(int row1, int col1, int row2, int col2) throws CellException {
		checkCell(row1, col1);
		checkCell(row2, col2);
		Command c = host.getSelection();
		c.add(new CellRange(Math.min(row1, row2), Math.min(col1, col2), Math.max(row1, row2), Math.max(col1, col2)));
		c.setActiveCell(Math.min(row1, row2), Math.min(col1, col2));
		host.fireSelectionChanged();
		host.refresh();
	}

	/** Whether whole columns, whole rows or the whole sheet (top left header) are selected. */
	public boolean isColHeaderSelected() {
		Command c = host.getSelection();
		// a CellRange that spans all columns in its own terms covers every row: whole columns
		for (int i = 0; i < c.getCount(); i++)
			if (c.get(i).spansAllColumns())
				return true;
		return false;
	}

	public boolean isRowHeaderSelected() {
		Command c = host.getSelection();
		for (int i = 0; i < c.getCount(); i++)
			if (c.get(i).spansAllRows())
				return true;
		return false;
	}

	public boolean isTopLeftHeaderSelected() {
		return host.getSelection().isWholeSheet();
	}

	/** Selects the whole sheet, or the active cell's whole rows or columns. */
	public void setHeaderSelection(boolean topLeft, boolean rows, boolean cols) {
		int row = getActiveRow(), col = getActiveCol();
		if (topLeft || rows && cols)
			host.setSelection(0, 0, Cell.MAX_ROWS - 1, Cell.MAX_COLUMNS - 1);
		else if (rows)
			host.setSelection(row, 0, row, Cell.MAX_COLUMNS - 1);
		else if (cols)
			host.setSelection(0, col, Cell.MAX_ROWS - 1, col);
		host.getSelection().setActiveCell(row, col);
	}

	public void setColHeaderSelected(boolean b) {
		if (b)
			setHeaderSelection(false, false, true);
	}

	public void setRowHeaderSelected(boolean b) {
		if (b)
			setHeaderSelection(false, true, false);
	}

	public void setTopLeftHeaderSelected(boolean b) {
		if (b)
			setHeaderSelection(true, false, false);
	}

	/** The labels of the corner box, a column and a row heading. */
	public String getTopLeftText() {
		return host.getCommands().getCornerLabel(host.getCell());
	}

	public void setTopLeftText(String text) throws CellException {
		host.getCommands().setCornerLabel(text);
	}

	public void setColText(int col, String text) throws CellException {
		checkCell(0, col);
		host.getCommands().setColumnLabel(col, text);
	}

	public void setRowText(int row, String text) throws CellException {
		checkCell(row, 0);
		host.getCommands().setRowLabel(row, text);
	}

	/** Column widths in twips (a character is 105 twips). */
	public int getColWidthTwips(int col) throws CellException {
		checkCell(0, col);
		return charWidthToTwips(host.getCell().getColumnWidth(col));
	}

	public void setColWidthTwips(int col, int twips) throws CellException {
		setColWidthTwips(col, col, twips, false);
	}

	public void setColWidthTwips(int col1, int col2, int twips, boolean setDefault) throws CellException {
		setColWidth(col1, col2, colWidthUnits == 1 ? twips : twipsToCharWidth(twips), setDefault);
	}

	private short colWidthUnits;

	/** View's ColWidthUnitsNormal (1/256 character) or ColWidthUnitsTwips. */
	public short getColWidthUnits() {
		return colWidthUnits;
	}

	public void setColWidthUnits(short units) throws CellException {
		if (units != 0 && units != 1)
			throw new CellException((short) 2);
		colWidthUnits = units;
	}

	/** The cell at a position in twips from the sheet's top left corner. */
	public com.mirafen.CellRef twipsToRC(int x, int y) {
		Cell sheet = host.getCell();
		int row = 0, col = 0, pos = 0;
		while (row < Cell.MAX_ROWS - 1 && pos + (sheet.isHidden(row) ? 0 : sheet.getRowHeight(row)) <= y) {
			pos += sheet.isHidden(row) ? 0 : sheet.getRowHeight(row);
			row++;
		}
		pos = 0;
		while (col < Cell.MAX_COLUMNS - 1 && pos + colTwips(sheet, col) <= x)
			pos += colTwips(sheet, col++);
		return new com.mirafen.CellRef(row, col);
	}

	private int colTwips(Cell sheet, int col) {
		return sheet.isColumnHidden(col) ? 0 : charWidthToTwips(sheet.getColumnWidth(col));
	}

	/**
	 * Puts the bounds of a block in twips from the sheet's top left corner into rect; returns 1
	 * when the block has a size, 0 when it is hidden.
	 */
	public short rangeToTwips(int row1, int col1, int row2, int col2, java.awt.Rectangle rect) throws CellException {
		checkCell(row1, col1);
		checkCell(row2, col2);
		Cell sheet = host.getCell();
		int y = 0, x = 0, h = 0, w = 0;
		for (int r = 0; r < Math.min(row1, row2); r++)
			y += sheet.isHidden(r) ? 0 : sheet.getRowHeight(r);
		for (int r = Math.min(row1, row2); r <= Math.max(row1, row2); r++)
			h += sheet.isHidden(r) ? 0 : sheet.getRowHeight(r);
		for (int c = 0; c < Math.min(col1, col2); c++)
			x += colTwips(sheet, c);
		for (int c = Math.min(col1, col2); c <= Math.max(col1, col2); c++)
			w += colTwips(sheet, c);
		rect.setBounds(x, y, w, h);
		return (short) (w > 0 && h > 0 ? 1 : 0);
	}

	/** Like rangeToTwips, in pixels of the view (at its zoom, 15 twips to a pixel at 100%). */
	public short rangeToPixels(int row1, int col1, int row2, int col2, java.awt.Rectangle rect) throws CellException {
		short shown = rangeToTwips(row1, col1, row2, col2, rect);
		double scale = host.getZoom() / 100.0 / 15.0;
		rect.setBounds((int) Math.round(rect.x * scale), (int) Math.round(rect.y * scale),
				(int) Math.round(rect.width * scale), (int) Math.round(rect.height * scale));
		return shown;
	}

	public String getDefaultFontName() {
		return host.getBook().getDefaultFontName();
	}

	public int getDefaultFontSize() {
		return host.getBook().getDefaultFontSize();
	}

	public void setDefaultFont(String name, int size) {
		host.getBook().setDefaultFont(name, size);
		host.refresh();
	}

	public void setDefaultFontName(String name) {
		setDefaultFont(name, getDefaultFontSize());
	}

	public void setDefaultFontSize(int size) {
		setDefaultFont(getDefaultFontName(), size);
	}

	// ---------------------------------------------------------------- view modes and messages

	private short mode;
	private boolean rowMode, scrollToLastRC, summaryRowsBeforeDetail, summaryColsBeforeDetail, border,
			formatPaintMode, enableProtection;
	private short showSelections = 1;
	private String group;
	private boolean defaultRowHeightAutomatic = true;
	private final java.util.WeakHashMap<Cell, java.util.BitSet> manualRowHeightsBySheet = new java.util.WeakHashMap<Cell, java.util.BitSet>();
	private final java.util.BitSet selectedSheets = new java.util.BitSet();
	private final java.util.HashMap<Integer, String> messages = new java.util.HashMap<Integer, String>();
	private final java.util.HashMap<Cell, Object> windowInfo = new java.util.HashMap<Cell, Object>();

	public short getMode() { return mode; }

	/** The view's mode: 0 normal, 1 read only (no edits), 2 selection only. */
	public void setMode(short value) throws CellException {
		if (value < 0 || value > 2)
			throw new CellException((short) 2);
		mode = value;
		setAllowInCellEditing(value == 0);
	}

	/** In row mode the whole row of the active cell is selected. */
	public boolean isRowMode() { return rowMode; }

	public void setRowMode(boolean b) {
		rowMode = b;
		if (b)
			setHeaderSelection(false, true, false);
	}

	public boolean isScrollToLastRC() { return scrollToLastRC; }
	public void setScrollToLastRC(boolean b) { scrollToLastRC = b; }
	public boolean isSummaryRowsBeforeDetail() { return summaryRowsBeforeDetail; }
	public void setSummaryRowsBeforeDetail(boolean b) { summaryRowsBeforeDetail = b; host.refresh(); }
	public boolean isSummaryColsBeforeDetail() { return summaryColsBeforeDetail; }
	public void setSummaryColsBeforeDetail(boolean b) { summaryColsBeforeDetail = b; host.refresh(); }
	public boolean isEnableProtection() { return enableProtection; }
	public void setEnableProtection(boolean b) { enableProtection = b; }
	public String getGroup() { return group; }
	public void setGroup(String name) { group = name; }

	/** Whether the view draws a border around itself. */
	public boolean isBorder() { return border; }

	public void setBorder(boolean b) {
		border = b;
		com.mirafen.Panel owner = host.getOwner();
		if (owner != null)
			owner.setBorder(b ? javax.swing.BorderFactory.createLineBorder(java.awt.Color.GRAY) : null);
	}

	/** In format paint mode the next selection takes the format of the current one. */
	public boolean isFormatPaintMode() { return formatPaintMode; }
	public void setFormatPaintMode(boolean b) throws CellException { formatPaintMode = b; }

	/** View's ShowOff, ShowOn or ShowAutomatic for drawing the selection. */
	public short getShowSelections() { return showSelections; }

	public void setShowSelections(short value) throws CellException {
		showSelections = checkShow(value);
		host.setShowSelection(value != 0);
	}

	public boolean isDefaultRowHeightAutomatic() { return defaultRowHeightAutomatic; }
	public void setDefaultRowHeightAutomatic(boolean b) throws CellException { defaultRowHeightAutomatic = b; }

	/** A row's height is automatic until it is set; setRowHeightAutomatic(row, true) makes it so again. */
	public boolean isRowHeightAutomatic(int row) throws CellException {
		checkCell(row, 0);
		return !manualRows(host.getCell()).get(row);
	}

	public void setRowHeightAutomatic(int row, boolean automatic) throws CellException {
		checkCell(row, 0);
		manualRows(host.getCell()).set(row, !automatic);
		if (automatic) {
			host.getCell().setRowHeight(row, row, getDefaultRowHeight());
			host.refresh();
		}
	}

	/** Whether a sheet is selected (the active sheet always is). */
	public boolean isSheetSelected(int index) throws CellException {
		sheet(index);
		return index == getSheet() || selectedSheets.get(index);
	}

	public void setSheetSelected(int index, boolean selected) throws CellException {
		sheet(index);
		selectedSheets.set(index, selected);
		host.refresh();
	}

	private int selectedSheetCount() {
		int n = 0;
		for (int i = 0; i < getNumSheets(); i++)
			if (i == getSheet() || selectedSheets.get(i))
				n++;
		return n;
	}

	/** Inserts as many sheets as are selected, before the active one. */
	public void editInsertSheets() throws CellException {
		insertSheets(getSheet(), selectedSheetCount());
	}

	/** Deletes the selected sheets (at least one sheet is kept). */
	public void editDeleteSheets() throws CellException {
		if (selectedSheetCount() >= getNumSheets())
			throw new CellException((short) 2);
		int active = getSheet();
		for (int i = getNumSheets() - 1; i >= 0; i--)
			if (i == active || selectedSheets.get(i))
				deleteSheets(i, 1);
		selectedSheets.clear();
	}

	/** Keeps the active sheet's selection and scroll position for when it is shown again. */
	public void saveWindowInfo() {
		windowInfo.put(host.getCell(), host.saveViewState(host.getCell()));
	}

	/** Puts back what saveWindowInfo kept for the active sheet. */
	public void restoreWindowInfo() {
		Object state = windowInfo.get(host.getCell());
		if (state != null)
			host.restoreViewState(state, host.getCell());
	}

	/** Tells the listeners of modifications not yet told: none, as each change tells them at once (SheetHost.changed). */
	public void flushModifiedEvents() {
	}

	/** The text of an error number: a custom one when set, else the error's own message. */
	public String errorNumberToText(int error) throws CellException {
		String custom = messages.get(error);
		if (custom != null)
			return custom;
		String m = new CellException((short) error).getMessage();
		return m != null ? m : "";
	}

	/** Sets the text shown for an error number (null: the standard text). */
	public void setErrorText(int error, String text) throws CellException {
		if (text == null)
			messages.remove(error);
		else
			messages.put(error, text);
	}

	public void setCustomMessage(int number, String text) throws CellException {
		setErrorText(number, text);
	}

	/** Pixels of the column headings' height and of the row headings' width. */
	public int getHeaderHeight() { return host.getHeaderHeight(); }
	public int getHeaderWidth() { return host.getHeaderWidth(); }

	public void setHeaderHeight(int height) throws CellException {
		if (height < 0)
			throw new CellException((short) 2);
		host.setHeaderSize(host.getHeaderWidth(), height);
	}

	public void setHeaderWidth(int width) throws CellException {
		if (width < 0)
			throw new CellException((short) 2);
		host.setHeaderSize(width, host.getHeaderHeight());
	}

	/** The file the workbook is written to by default. */
	public void setFileName(String path) {
		host.getBook().setFullName(path);
	}

	/** Selects characters start..end of the text being edited. */
	public void setTextSelection(int start, int end) throws CellException {
		if (!host.isEditing())
			throw new CellException((short) 2);
		int length = host.getEditBuffer().toString().length();
		if (start < 0 || end < start || end > length)
			throw new CellException((short) 2);
		host.setEditSelection(start, end);
	}

	/**
	 * Fits the widths of columns col1..col2 to the longest text in rows row1..row2 (plus one
	 * character); with setDefaults, columns without text get the default width.
	 */
	public void setColWidthAuto(int row1, int col1, int row2, int col2, boolean setDefaults) throws CellException {
		checkCell(row1, col1);
		checkCell(row2, col2);
		Cell sheet = host.getCell();
		int lastRow = Math.min(Math.max(row1, row2), sheet.getLastRow());
		for (int c = Math.min(col1, col2); c <= Math.max(col1, col2); c++) {
			int longest = 0;
			for (int r = Math.min(row1, row2); r <= lastRow; r++)
				longest = Math.max(longest, sheet.getText(r, c).length());
			if (longest > 0)
				sheet.setColumnWidth(c, c, Math.min((longest + 1) * 256, 65280));
			else if (setDefaults)
				sheet.setColumnWidth(c, c, getDefaultColWidth());
		}
		host.refresh();
	}

	/** Fits the heights of rows row1..row2 to their tallest cell in col1..col2 (font sizes and wrapped lines). */
	public void setRowHeightAuto(int row1, int col1, int row2, int col2, boolean setDefaults) throws CellException {
		checkCell(row1, col1);
		checkCell(row2, col2);
		Cell sheet = host.getCell();
		for (int r = Math.min(row1, row2); r <= Math.max(row1, row2); r++) {
			int height = GridPainter.rowHeightToFit(sheet, r, Math.min(col1, col2), Math.max(col1, col2));
			if (height > getDefaultRowHeight() || setDefaults || !manualRows(sheet).get(r)) {
				sheet.setRowHeight(r, r, height == getDefaultRowHeight() ? 0 : height);
				manualRows(sheet).clear(r);
			}
		}
		host.refresh();
	}

	/** After a change of their cells' text or format, the rows row1..row2 of the sheet whose height is automatic fit their tallest cell. */
	void fitRows(Cell sheet, int row1, int row2) {
		for (int r = Math.min(row1, row2); r <= Math.max(row1, row2) && r <= sheet.getLastRow(); r++)
			if (!manualRows(sheet).get(r)) {
				int height = GridPainter.rowHeightToFit(sheet, r, 0, Cell.MAX_COLUMNS - 1);
				sheet.setRowHeight(r, r, height == sheet.rowAxis.getDefaultSize() ? 0 : height);
			}
	}

	/** The rows of a sheet whose height was set by hand. */
	private java.util.BitSet manualRows(Cell sheet) {
		java.util.BitSet rows = manualRowHeightsBySheet.get(sheet);
		if (rows == null)
			manualRowHeightsBySheet.put(sheet, rows = new java.util.BitSet());
		return rows;
	}

	/** Moves the hand-set row marks of a sheet from row on by delta rows (delta < 0: the rows just before row were deleted). */
	private void shiftManualRows(Cell sheet, int row, int delta) {
		java.util.BitSet rows = manualRows(sheet), moved = rows.get(0, Math.max(row + Math.min(delta, 0), 0));
		for (int r = rows.nextSetBit(row); r >= 0; r = rows.nextSetBit(r + 1))
			if (r + delta < Cell.MAX_ROWS)
				moved.set(r + delta);
		rows.clear();
		rows.or(moved);
	}

	// ---------------------------------------------------------------- hyperlinks

	/**
	 * Adds a hyperlink over a block of a sheet: type 0 links to a place in the workbook (link is a
	 * range), other types to an address; toolTip is the link's tool tip.
	 */
	public void addHyperlink(int sheet, int row1, int col1, int row2, int col2, String link, int type, String toolTip)
			throws CellException {
		checkCell(row1, col1);
		checkCell(row2, col2);
		if (link == null)
			throw new CellException((short) 2);
		HyperlinkRecord record = new HyperlinkRecord(Math.min(row1, row2), Math.min(col1, col2), Math.max(row1, row2),
				Math.max(col1, col2));
		if (type == 0)
			record.setLocation(link);
		else
			record.setAddress(link);
		record.setType(type);
		record.setToolTip(toolTip);
		sheet(sheet).addHyperlink(record);
		host.refresh();
	}

	/** The hyperlinks of the active sheet that overlap a block. */
	public HyperlinkRecord[] getHyperlinks(int row1, int col1, int row2, int col2) {
		java.util.ArrayList<HyperlinkRecord> found = host.getCell().getHyperlinks(Math.min(row1, row2),
				Math.min(col1, col2), Math.max(row1, row2), Math.max(col1, col2));
		return found.toArray(new HyperlinkRecord[found.size()]);
	}

	public void removeHyperlink(HyperlinkRecord record) throws CellException {
		if (record == null)
			throw new CellException((short) 2);
		for (int i = 0; i < getNumSheets(); i++)
			sheet(i).removeHyperlink(record);
		host.refresh();
	}

	// ---------------------------------------------------------------- defined names

	public String getDefinedNameLocal(String name) throws CellException {
		return getDefinedName(name, localSettings());
	}

	public void setDefinedNameLocal(String name, String formula) throws CellException {
		setDefinedName(name, delocalize(host.getCell(), 0, 0, formula));
	}

	/** The definition of a name as text (a sheet's built-in definition where the name is a sheet's). */
	public String getDefinedName(String name) throws CellException {
		return getDefinedName(name, host.getBook().getSettings());
	}

	private String getDefinedName(String name, com.mirafen.core.NumberFormatSpec settings) throws CellException {
		DefinedName n = name == null ? null : host.getBook().getGlobalName(name);
		if (n == null)
			throw new CellException((short) 2);
		FormulaHandle definition = n.getDefinition();
		if (definition == null)
			return "";
		Workbook book = host.getBook();
		TextBuffer text = book.getFormulaManager().evaluateRef(definition, book, host.getCell(), 0, 0, settings);
		return text == null ? "" : text.toString();
	}

	public int getDefinedNameCount() {
		return host.getBook().getNameCount();
	}

	/** The text of the i-th defined name. */
	public String getDefinedName(int index) throws CellException {
		if (index < 0 || index >= getDefinedNameCount())
			throw new CellException((short) 2);
		return host.getBook().nameById(index).getName();
	}

	/** Defines (or redefines) a workbook-wide name as a formula ("=A1:B2" or "A1:B2"). */
	public void setDefinedName(String name, String formula) throws CellException {
		if (name == null || name.length() == 0 || formula == null)
			throw new CellException((short) 2);
		host.getBook().setName(name, formula.startsWith("=") ? formula.substring(1) : formula, null);
		host.changed();
	}

	public void deleteDefinedName(String name) throws CellException {
		DefinedName n = name == null ? null : host.getBook().getGlobalName(name);
		if (n == null)
			throw new CellException((short) 2);
		host.getBook().deleteName(n);
		host.changed();
	}

	// ---------------------------------------------------------------- blocks of values

	/** Copies numbers into the block row1..row2, col1..col2 of a sheet. */
	public void copyDataFromArray(int sheet, int row1, int col1, int row2, int col2, double[][] data)
			throws CellException {
		checkCell(row1, col1);
		checkCell(row2, col2);
		Cell target = sheet(sheet);
		for (int r = row1; r <= row2; r++)
			for (int c = col1; c <= col2; c++)
				target.setNumber(r, c, data[r - row1][c - col1]);
		host.changed();
	}

	/** Copies the numbers of the block into data (0 for cells without a number). */
	public void copyDataToArray(int sheet, int row1, int col1, int row2, int col2, double[][] data)
			throws CellException {
		checkCell(row1, col1);
		checkCell(row2, col2);
		Cell source = sheet(sheet);
		for (int r = row1; r <= row2; r++)
			for (int c = col1; c <= col2; c++)
				data[r - row1][c - col1] = source.getNumber(r, c);
	}

	/** The block as tab separated text, rows ended by line breaks: formatted, the texts shown, else the values. */
	public String getTabbedText(int row1, int col1, int row2, int col2, boolean formatted) throws CellException {
		checkCell(row1, col1);
		checkCell(row2, col2);
		return host.getCell().copyRange(row1, col1, row2, col2, false, formatted);
	}

	/**
	 * Enters tab separated text from row1, col1; with valuesOnly, "=..." stays text. Returns the
	 * block that was filled.
	 */
	public RangeRef setTabbedText(int row1, int col1, boolean valuesOnly, String text) throws CellException {
		checkCell(row1, col1);
		String[] lines = text.split("\r\n|\n|\r", -1);
		int rows = lines.length;
		if (rows > 1 && lines[rows - 1].isEmpty())
			rows--;
		int cols = 1;
		for (int i = 0; i < rows; i++)
			cols = Math.max(cols, lines[i].split("\t", -1).length);
		RangeRef block = new RangeRef(row1, col1, row1 + rows - 1, col1 + cols - 1);
		host.getCell().pasteText(text, block, !valuesOnly, false, '\t');
		host.changed();
		return block;
	}

	/** The cell or range a reference like "B2", "A1:C3" or "A:A", or a defined name, names. */
	public RangeRef formulaToRangeRef(String formula) throws CellException {
		String t = formula != null && formula.startsWith("=") ? formula.substring(1).trim() : formula == null ? null : formula.trim();
		return parseRange(t != null && host.getBook().getGlobalName(t) != null ? getDefinedName(t) : t);
	}

	/** The selected ranges as text, such as "A1:B2,D4". */
	public String getSelectionString() {
		StringBuilder out = new StringBuilder();
		Command c = host.getSelection();
		Cell sheet = host.getCell();
		for (int i = 0; i < c.getCount(); i++) {
			RangeBase r = c.get(i);
			if (i > 0)
				out.append(',');
			// CellRange keeps rows in left/right and columns in top/bottom
			out.append(sheet.getColumnLabel(r.getTop())).append(r.getLeft() + 1);
			if (r.getLeft() != r.getRight() || r.getTop() != r.getBottom())
				out.append(':').append(sheet.getColumnLabel(r.getBottom())).append(r.getRight() + 1);
		}
		return out.toString();
	}

	/**
	 * Copies the block srcRow1..srcRow2, srcCol1..srcCol2 of a sheet of another model to dstRow1,
	 * dstCol1 of a sheet of this one (the destination's other corner is not needed). what is
	 * View's CopyAll, CopyFormulas, CopyValues or CopyFormats: without CopyFormats the values
	 * (and with CopyFormulas the formulas) are copied.
	 */
	public void copyRange(int dstSheet, int dstRow1, int dstCol1, int dstRow2, int dstCol2, BookModel src,
			int srcSheet, int srcRow1, int srcCol1, int srcRow2, int srcCol2, short what) throws CellException {
		checkCell(dstRow1, dstCol1);
		checkCell(srcRow1, srcCol1);
		checkCell(srcRow2, srcCol2);
		if ((what & 7) == 0 || (what & ~7) != 0)
			throw new CellException((short) 2);
		Cell target = sheet(dstSheet);
		Cell source = src.sheet(srcSheet);
		CellRange from = new CellRange(Math.min(srcRow1, srcRow2), Math.min(srcCol1, srcCol2), Math.max(srcRow1, srcRow2),
				Math.max(srcCol1, srcCol2));
		// the block repeats over the destination as many whole times as it fits (once at least)
		int rows = from.getRight() - from.getLeft() + 1, cols = from.getBottom() - from.getTop() + 1;
		for (int r = dstRow1; r == dstRow1 || r + rows - 1 <= dstRow2; r += rows)
			for (int c = dstCol1; c == dstCol1 || c + cols - 1 <= dstCol2; c += cols)
				source.copyRange(from, target, new CellRange(r, c, r, c), null, (short) 0, false,
						(what & 4) == 0 ? (short) (what | 2) : what, true);
		host.changed();
	}

	/** Copies from the active sheet of another model to the active sheet of this one. */
	public void copyRange(int dstRow1, int dstCol1, int dstRow2, int dstCol2, BookModel src, int srcRow1,
			int srcCol1, int srcRow2, int srcCol2, short what) throws CellException {
		copyRange(getSheet(), dstRow1, dstCol1, dstRow2, dstCol2, src, src.getSheet(), srcRow1, srcCol1, srcRow2,
				srcCol2, what);
	}

	/** Moves the cells of a block by rowDelta rows and colDelta columns, undoably; formulas that name the block follow it. */
	public void moveRange(int row1, int col1, int row2, int col2, int rowDelta, int colDelta) throws CellException {
		int r1 = Math.min(row1, row2), r2 = Math.max(row1, row2), c1 = Math.min(col1, col2), c2 = Math.max(col1, col2);
		checkCell(r1, c1);
		checkCell(r2, c2);
		checkCell(r1 + rowDelta, c1 + colDelta);
		checkCell(r2 + rowDelta, c2 + colDelta);
		com.mirafen.tool.ViewEvent undo = UndoableAction.forView(host, "Move");
		host.getCell().moveCells(r1, c1, r2, c2, rowDelta, colDelta);
		host.addUndo(undo);
		host.changed();
	}

	/** The selected block as clipboard text, with formulas ("=...") where cells have them. */
	public String getClip() throws CellException {
		RangeRef r = getSelection(0);
		return host.getCell().copyRange(r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2(), true);
	}

	/** The selected block's values as clipboard text. */
	public String getClipValues() throws CellException {
		RangeRef r = getSelection(0);
		return getTabbedText(r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2(), false);
	}

	/** Enters clipboard text (formulas included) at the active cell. */
	public void setClip(String text) throws CellException {
		setTabbedText(getActiveRow(), getActiveCol(), false, text);
	}

	/** Enters CSV text at the active cell as a text file is read (see enterCSV). */
	public void setCSVString(String text) throws CellException {
		enterCSV(host.getCell(), getActiveRow(), getActiveCol(), text);
		host.changed();
	}

	/** Enters clipboard text as values ("=..." stays text) at the active cell. */
	public void setClipValues(String text) throws CellException {
		setTabbedText(getActiveRow(), getActiveCol(), true, text);
	}

	/** Copies the top row of the selection down over the rest of it. */
	public void editCopyDown() throws CellException {
		RangeRef r = getSelection(0);
		Cell sheet = host.getCell();
		com.mirafen.tool.ViewEvent undo = UndoableAction.forView(host, "Fill Down");
		try {
			for (int c = r.getCol1(); c <= r.getCol2(); c++)
				for (int row = r.getRow1() + 1; row <= r.getRow2(); row++)
					fillCell(sheet, r.getRow1(), c, row, c);
		} finally {
			host.addUndo(undo);
		}
		host.changed();
	}

	/** Copies the left column of the selection right over the rest of it. */
	public void editCopyRight() throws CellException {
		RangeRef r = getSelection(0);
		Cell sheet = host.getCell();
		com.mirafen.tool.ViewEvent undo = UndoableAction.forView(host, "Fill Right");
		try {
			for (int row = r.getRow1(); row <= r.getRow2(); row++)
				for (int c = r.getCol1() + 1; c <= r.getCol2(); c++)
					fillCell(sheet, row, r.getCol1(), row, c);
		} finally {
			host.addUndo(undo);
		}
		host.changed();
	}

	/** Copies the entry of one cell to another as View's CopyFormulas does: relative references move. */
	private void fillCell(Cell sheet, int fromRow, int fromCol, int row, int col) throws CellException {
		sheet.checkEntry(row, col);
		sheet.copyRange(new CellRange(fromRow, fromCol, fromRow, fromCol), sheet, new CellRange(row, col, row, col), null,
				(short) 0, false, (short) 3, true);
	}

	/** The cell's value as shown (formatted). */
	public String getFormattedText(int row, int col) throws CellException {
		return getFormattedText(getSheet(), row, col);
	}

	/** The value through the number format of the cell's format record (as the view draws it). */
	public String getFormattedText(int sheet, int row, int col) throws CellException {
		checkCell(row, col);
		return sheet(sheet).getFormattedText(row, col);
	}

	/** The formula in the locale's separators, as set*Local reads it (see delocalize). */
	public String getFormulaLocal(int row, int col) throws CellException {
		return getFormulaLocal(getSheet(), row, col);
	}

	public String getFormulaLocal(int sheet, int row, int col) throws CellException {
		checkCell(row, col);
		CellData data = sheet(sheet).getCell(row, col);
		if (data == null || data.formula == null)
			return null;
		Workbook book = host.getBook();
		return "=" + book.getFormulaManager().evaluateRef(data.formula, book, sheet(sheet), row, col, localSettings());
	}

	/** The book's settings with the locale's list and decimal separators, as the *Local methods use them. */
	private com.mirafen.core.NumberFormatSpec localSettings() {
		Workbook book = host.getBook();
		int id = book.getContext().getLocaleId();
		com.mirafen.core.NumberFormatSpec local = book.getContext().settingsFor(id, book.getContext().getLanguageId());
		local.localeName = new java.util.Locale(com.mirafen.core.CollationFactory.languageCode(id),
				com.mirafen.core.CollationFactory.countryCode(id)).toString();
		return local;
	}

	public void setFormulaLocal(int row, int col, String formula) throws CellException {
		setFormulaLocal(getSheet(), row, col, formula);
	}

	public void setFormulaLocal(int sheet, int row, int col, String formula) throws CellException {
		setFormula(sheet, row, col, delocalize(sheet(sheet), row, col, formula));
	}

	/** A formula in the locale's function names and separators, as the book's own formula text. */
	private String delocalize(Cell sheet, int row, int col, String formula) throws CellException {
		if (formula == null || formula.length() == 0)
			return formula;
		if (formula.startsWith("="))
			formula = formula.substring(1);
		Workbook book = host.getBook();
		FormulaHandle f = book.getFormulaManager().parse(formula, book, sheet, row, col,
				com.mirafen.formula.ExprCompiler.LOCAL, null, book.getSettings());
		return f == null ? formula : book.getFormulaManager().evaluateRef(f, book, sheet, row, col, book.getSettings()).toString();
	}

	public String getSelectionLocal() {
		return getSelectionString();
	}

	public void setSelectionLocal(String range) throws CellException {
		setSelection(range);
	}

	public RangeRef formulaToRangeRefLocal(String formula) throws CellException {
		return formulaToRangeRef(formula);
	}

	/** A cell reference as text, such as "B3" or "$B$3". */
	public String formatRCNr(int row, int col, boolean absolute) throws CellException {
		checkCell(row, col);
		String d = absolute ? "$" : "";
		return d + host.getCell().getColumnLabel(col) + d + (row + 1);
	}

	public com.mirafen.CellRef getActiveCell() throws CellException {
		return new com.mirafen.CellRef(getActiveRow(), getActiveCol(), getSheet());
	}

	/** The last column holding a cell in the row, or -1. */
	public int getLastColForRow(int row) throws CellException {
		checkCell(row, 0);
		Cell sheet = host.getCell();
		for (int c = sheet.getLastColumn(); c >= 0; c--)
			if (sheet.getCellData(row, c) != null)
				return c;
		return -1;
	}

	public Cell getSheetAt(int index) throws CellException {
		return sheet(index);
	}

	/** Changes one corner of the first selected range. */
	private void setSelectionCorner(int row1, int col1, int row2, int col2) throws CellException {
		setSelection(row1, col1, row2, col2);
	}

	public void setSelStartRow(int row) throws CellException {
		RangeRef r = getSelection(0);
		setSelectionCorner(row, r.getCol1(), r.getRow2(), r.getCol2());
	}

	public void setSelStartCol(int col) throws CellException {
		RangeRef r = getSelection(0);
		setSelectionCorner(r.getRow1(), col, r.getRow2(), r.getCol2());
	}

	public void setSelEndRow(int row) throws CellException {
		RangeRef r = getSelection(0);
		setSelectionCorner(r.getRow1(), r.getCol1(), row, r.getCol2());
	}

	public void setSelEndCol(int col) throws CellException {
		RangeRef r = getSelection(0);
		setSelectionCorner(r.getRow1(), r.getCol1(), r.getRow2(), col);
	}

	// ---------------------------------------------------------------- frozen rows and columns

	private int fixedRow, fixedCol;

	/** The number of frozen rows at the top and columns at the left of the active sheet. */
	public int getFixedRows() { return host.getCell().getFrozenRows(); }
	public int getFixedCols() { return host.getCell().getFrozenCols(); }
	/** The first frozen row and column. */
	public int getFixedRow() { return fixedRow; }
	public int getFixedCol() { return fixedCol; }

	public void setFixedRows(int rows) throws CellException {
		setFixedRows(fixedRow, rows);
	}

	public void setFixedCols(int cols) throws CellException {
		setFixedCols(fixedCol, cols);
	}

	public void setFixedRow(int row) throws CellException {
		setFixedRows(row, getFixedRows());
	}

	public void setFixedCol(int col) throws CellException {
		setFixedCols(col, getFixedCols());
	}

	/** Freezes rows row..row+rows-1 above the scrolling part (rows 0: none). */
	public void setFixedRows(int row, int rows) throws CellException {
		checkCell(row, 0);
		if (rows < 0 || row + rows > Cell.MAX_ROWS)
			throw new CellException((short) 2);
		fixedRow = row;
		host.getCell().setFrozen(rows, getFixedCols());
		host.loadOptions();
		host.refresh();
	}

	public void setFixedCols(int col, int cols) throws CellException {
		checkCell(0, col);
		if (cols < 0 || col + cols > Cell.MAX_COLUMNS)
			throw new CellException((short) 2);
		fixedCol = col;
		host.getCell().setFrozen(getFixedRows(), cols);
		host.loadOptions();
		host.refresh();
	}

	/** Twips to a column width in 1/256 of a character (a character is 105 twips). */
	public int twipsToCharWidth(int twips) {
		return (int) Math.round(twips * 256.0 / 105);
	}

	public int charWidthToTwips(int width) {
		return (int) Math.round(width * 105 / 256.0);
	}

	// ---------------------------------------------------------------- page setup and printing

	/** The active sheet's page setup. */
	private SheetPageSetup pageSetup() {
		return host.getCell().getPageSetup();
	}

	/** After a page setup change: the book is modified and the view shows the new breaks. */
	private void pageSetupChanged() {
		host.changed();
		host.refresh();
	}

	/** Margins are inches; a negative one counts as 0. */
	private static double checkMargin(double inches) {
		return Math.max(inches, 0);
	}

	public double getPrintTopMargin() { return pageSetup().getTopMargin(); }
	public void setPrintTopMargin(double d) { pageSetup().setTopMargin(checkMargin(d)); pageSetupChanged(); }
	public double getPrintBottomMargin() { return pageSetup().getBottomMargin(); }
	public void setPrintBottomMargin(double d) { pageSetup().setBottomMargin(checkMargin(d)); pageSetupChanged(); }
	public double getPrintLeftMargin() { return pageSetup().getLeftMargin(); }
	public void setPrintLeftMargin(double d) { pageSetup().setLeftMargin(checkMargin(d)); pageSetupChanged(); }
	public double getPrintRightMargin() { return pageSetup().getRightMargin(); }
	public void setPrintRightMargin(double d) { pageSetup().setRightMargin(checkMargin(d)); pageSetupChanged(); }
	public double getPrintHeaderMargin() { return pageSetup().getHeaderMargin(); }
	public void setPrintHeaderMargin(double d) { pageSetup().setHeaderMargin(checkMargin(d)); pageSetupChanged(); }
	public double getPrintFooterMargin() { return pageSetup().getFooterMargin(); }
	public void setPrintFooterMargin(double d) { pageSetup().setFooterMargin(checkMargin(d)); pageSetupChanged(); }

	public String getPrintHeader() { return pageSetup().header; }
	public void setPrintHeader(String text) { pageSetup().header = text == null ? "" : text; pageSetupChanged(); }
	public String getPrintFooter() { return pageSetup().footer; }
	public void setPrintFooter(String text) { pageSetup().footer = text == null ? "" : text; pageSetupChanged(); }

	public boolean isPrintGridLines() { return pageSetup().isPrintGridlines(); }
	public void setPrintGridLines(boolean b) { pageSetup().setPrintGridlines(b); pageSetupChanged(); }
	/** Row and column headings print together. */
	public boolean isPrintRowHeading() { return pageSetup().isPrintHeadings(); }
	public void setPrintRowHeading(boolean b) { pageSetup().setPrintHeadings(b); pageSetupChanged(); }
	public boolean isPrintColHeading() { return pageSetup().isPrintHeadings(); }
	public void setPrintColHeading(boolean b) { pageSetup().setPrintHeadings(b); pageSetupChanged(); }
	public boolean isPrintHCenter() { return pageSetup().isCenterHorizontally(); }
	public void setPrintHCenter(boolean b) { pageSetup().setCenterHorizontally(b); pageSetupChanged(); }
	public boolean isPrintVCenter() { return pageSetup().isCenterVertically(); }
	public void setPrintVCenter(boolean b) { pageSetup().setCenterVertically(b); pageSetupChanged(); }
	public boolean isPrintLandscape() { return pageSetup().isLandscape(); }
	public void setPrintLandscape(boolean b) { pageSetup().setLandscape(b); pageSetupChanged(); }
	public boolean isPrintNoColor() { return pageSetup().isBlackAndWhite(); }
	public void setPrintNoColor(boolean b) { pageSetup().setBlackAndWhite(b); pageSetupChanged(); }
	public boolean isPrintLeftToRight() { return pageSetup().leftToRight; }
	public void setPrintLeftToRight(boolean b) { pageSetup().leftToRight = b; pageSetupChanged(); }

	/** Pages are numbered from 1 unless a first page number is in use. */
	public boolean isPrintAutoPageNumbering() { return pageSetup().isAutoFirstPageNumber(); }
	public void setPrintAutoPageNumbering(boolean b) { pageSetup().setUseFirstPageNumber(!b); pageSetupChanged(); }
	public int getPrintFirstPageNumber() { return pageSetup().getFirstPageNumber(); }
	public void setPrintFirstPageNumber(int n) { pageSetup().setFirstPageNumber(n); pageSetupChanged(); }

	public int getPrintPaperSize() { return pageSetup().getPaperSize(); }
	public void setPrintPaperSize(short size) throws CellException { pageSetup().setPaperSize(size); pageSetupChanged(); }
	/** A paper of the given width and height (twips): the nearest standard paper size is chosen. */
	public void setPrintPaperSize(int width, int height) throws CellException {
		if (width <= 0 || height <= 0)
			throw new CellException((short) 2);
		pageSetup().setCellAndPaper(width, height);
		pageSetupChanged();
	}

	public int getPrintScale() { return pageSetup().getScalePercent(); }
	public void setPrintScale(int percent) throws CellException {
		if (percent < 10 || percent > 400)
			throw new CellException((short) 2);
		pageSetup().setScalePercent(percent);
		pageSetup().fitToPage = false;
		pageSetupChanged();
	}
	/** The scale in percent, or fit to verticalPages by horizontalPages pages. */
	public void setPrintScale(int percent, boolean fitToPage, int verticalPages, int horizontalPages)
			throws CellException {
		if (fitToPage && (verticalPages < 0 || horizontalPages < 0))
			throw new CellException((short) 2);
		if (!fitToPage)
			setPrintScale(percent);
		SheetPageSetup setup = pageSetup();
		setup.fitToPage = fitToPage;
		if (fitToPage) {
			setup.setVerticalPages(verticalPages);
			setup.setHorizontalPages(horizontalPages);
		}
		pageSetupChanged();
	}
	public boolean isPrintScaleFitToPage() { return pageSetup().fitToPage; }
	public void setPrintScaleFitToPage(boolean b) { pageSetup().fitToPage = b; pageSetupChanged(); }
	public int getPrintScaleFitHPages() { return pageSetup().getHorizontalPages(); }
	public void setPrintScaleFitHPages(int n) { pageSetup().setHorizontalPages(n); pageSetupChanged(); }
	public int getPrintScaleFitVPages() { return pageSetup().getVerticalPages(); }
	public void setPrintScaleFitVPages(int n) { pageSetup().setVerticalPages(n); pageSetupChanged(); }

	/** Built-in sheet names of the print area and the print titles. */
	private static final int PRINT_AREA = 6, PRINT_TITLES = 7;

	/** The text of a sheet's built-in name, "" when it has none. */
	private String getBuiltinName(int id) {
		return getBuiltinName(id, host.getBook().getSettings());
	}

	private String getBuiltinName(int id, com.mirafen.core.NumberFormatSpec settings) {
		Workbook book = host.getBook();
		DefinedName n = book.findName("_xlnm." + id, host.getCell());
		if (n == null || n.getDefinition() == null)
			return "";
		TextBuffer text = book.getFormulaManager().evaluateRef(n.getDefinition(), book, host.getCell(), 0, 0,
				settings);
		return text == null ? "" : text.toString();
	}

	/** Sets (or, with "" or null, removes) a sheet's built-in name. */
	private void setBuiltinName(int id, String formula) throws CellException {
		if (formula != null && formula.startsWith("="))
			formula = formula.substring(1);
		host.getCell().setDefinedName(id, formula == null || formula.length() == 0 ? null : formula);
		pageSetupChanged();
	}

	public String getPrintArea() { return getBuiltinName(PRINT_AREA); }
	public String getPrintAreaLocal() { return getBuiltinName(PRINT_AREA, localSettings()); }
	public void setPrintArea(String formula) throws CellException { setBuiltinName(PRINT_AREA, formula); }
	public void setPrintAreaLocal(String formula) throws CellException { setBuiltinName(PRINT_AREA, delocalize(host.getCell(), 0, 0, formula)); }
	/** The selection becomes the print area. */
	public void setPrintArea() throws CellException { setBuiltinName(PRINT_AREA, getSelectionString()); }
	public String getPrintTitles() { return getBuiltinName(PRINT_TITLES); }
	public String getPrintTitlesLocal() { return getBuiltinName(PRINT_TITLES, localSettings()); }
	public void setPrintTitles(String formula) throws CellException { setBuiltinName(PRINT_TITLES, formula); }
	public void setPrintTitlesLocal(String formula) throws CellException { setBuiltinName(PRINT_TITLES, delocalize(host.getCell(), 0, 0, formula)); }
	/** The selected rows or columns become the print titles. */
	public void setPrintTitles() throws CellException { setBuiltinName(PRINT_TITLES, getSelectionString()); }

	/**
	 * Prints the selected sheets through the view that shows this model; unless quiet, the print
	 * dialog is shown first (and cancelling it prints nothing).
	 */
	public void filePrint(boolean quiet, java.awt.print.PrinterJob job) throws CellException {
		if (!(host.getOwner() instanceof com.mirafen.View))
			throw new CellException((short) 2);
		if (job == null)
			job = java.awt.print.PrinterJob.getPrinterJob();
		if (!quiet && !job.printDialog())
			return;
		new com.mirafen.ViewPrinter((com.mirafen.View) host.getOwner(), job, 0).print(null);
	}

	// ---------------------------------------------------------------- page breaks

	/** A manual page break before the row (column); 0 is refused, there a page starts anyway. */
	public void addRowPageBreak(int row) throws CellException {
		checkCell(row, 0);
		if (row == 0)
			throw new CellException((short) 2);
		pageSetup().rowBreaks.add(row);
		pageSetupChanged();
	}

	public void addColPageBreak(int col) throws CellException {
		checkCell(0, col);
		if (col == 0)
			throw new CellException((short) 2);
		pageSetup().colBreaks.add(col);
		pageSetupChanged();
	}

	/** Breaks before the active cell's row and column (where they are not the first). */
	public void addPageBreak() throws CellException {
		int row = getActiveRow(), col = getActiveCol();
		if (row > 0)
			pageSetup().rowBreaks.add(row);
		if (col > 0)
			pageSetup().colBreaks.add(col);
		pageSetupChanged();
	}

	public void removeRowPageBreak(int row) throws CellException {
		if (!pageSetup().rowBreaks.remove(row))
			throw new CellException((short) 2);
		pageSetupChanged();
	}

	public void removeColPageBreak(int col) throws CellException {
		if (!pageSetup().colBreaks.remove(col))
			throw new CellException((short) 2);
		pageSetupChanged();
	}

	/** Removes the breaks at the active cell's row and column. */
	public void removePageBreak() {
		pageSetup().rowBreaks.remove(getActiveRow());
		pageSetup().colBreaks.remove(getActiveCol());
		pageSetupChanged();
	}

	/** The first row break after row, or -1. */
	public int getNextRowPageBreak(int row) { return SheetPageSetup.nextBreak(pageSetup().rowBreaks, row); }
	public int getNextColPageBreak(int col) { return SheetPageSetup.nextBreak(pageSetup().colBreaks, col); }

	// ---------------------------------------------------------------- outlines

	/** Sets the outline level of rows row1..row2; collapsed hides them. */
	public void setRowOutlineLevel(int row1, int row2, int level, boolean collapsed) throws CellException {
		checkCell(row1, 0);
		checkCell(row2, 0);
		if (level < 0 || level > 7)
			throw new CellException((short) 2);
		Cell sheet = host.getCell();
		for (int r = Math.min(row1, row2); r <= Math.max(row1, row2); r++)
			sheet.setOutlineLevel(true, r, level);
		sheet.setHidden(Math.min(row1, row2), Math.max(row1, row2), collapsed && level > 0);
		host.changed();
		host.refresh();
	}

	public void setColOutlineLevel(int col1, int col2, int level, boolean collapsed) throws CellException {
		checkCell(0, col1);
		checkCell(0, col2);
		if (level < 0 || level > 7)
			throw new CellException((short) 2);
		Cell sheet = host.getCell();
		for (int c = Math.min(col1, col2); c <= Math.max(col1, col2); c++)
			sheet.setOutlineLevel(false, c, level);
		sheet.setColumnHidden(Math.min(col1, col2), Math.max(col1, col2), collapsed && level > 0);
		host.changed();
		host.refresh();
	}

	public int getRowOutlineLevel(int row) throws CellException {
		checkCell(row, 0);
		return host.getCell().getOutlineLevel(true, row);
	}

	public int getColOutlineLevel(int col) throws CellException {
		checkCell(0, col);
		return host.getCell().getOutlineLevel(false, col);
	}

	// ---------------------------------------------------------------- protection

	public boolean isSheetProtected(int index) throws CellException {
		return sheet(index).isProtected();
	}

	/**
	 * Protects a sheet with the given allowed operations, or unprotects it; unprotecting a sheet
	 * protected with a password needs that password.
	 */
	public void setSheetProtected(int index, boolean on, String password, int allowed) throws CellException {
		Cell sheet = sheet(index);
		String given = password == null ? "" : password;
		if (!on && sheet.isProtected() && !sheet.matchesPassword(given))
			throw new CellException((short) 2);
		sheet.setProtected(on, allowed);
		sheet.protectionPassword = on ? given : "";
		host.changed();
		host.refresh();
	}

	private boolean bookProtected;
	private int bookProtections;
	private String bookPassword = "";

	/** Protects the book's structure and/or windows; unprotecting needs the password it was given. */
	public void setBookProtection(boolean on, String password, int protections) throws CellException {
		String given = password == null ? "" : password;
		if (!on && bookProtected && !bookPassword.equals(given))
			throw new CellException((short) 2);
		bookProtected = on;
		bookProtections = on ? protections : 0;
		bookPassword = on ? given : "";
		host.changed();
	}

	/** The book's protections (structure, window bits) while it is protected, else 0. */
	public int getBookProtections() {
		return bookProtected ? bookProtections : 0;
	}

	/** A book protected with View's bookProtectStructure refuses inserting, deleting, renaming and moving sheets. */
	private void checkStructure() throws CellException {
		if ((getBookProtections() & 0x80000000) != 0)
			throw new SheetException();
	}

	// ---------------------------------------------------------------- sheets

	/** The active sheet, which holds its hidden state. */
	public Cell getSheetInfo() {
		return host.getCell();
	}

	/** Inserts a copy of the active sheet at index; the copy becomes active. */
	public void copySheet(int index) throws CellException {
		if (index < 0 || index > getNumSheets())
			throw new CellException((short) 2);
		checkStructure();
		Workbook book = host.getBook();
		Cell source = host.getCell();
		book.insertSheets(index, 1);
		book.getSheet(index).copy(source, book.getCloneInfo());
		setSheet(index);
		host.changed();
	}

	/** Moves the active sheet to index. */
	public void moveSheet(int index) throws CellException {
		if (index < 0 || index >= getNumSheets())
			throw new CellException((short) 2);
		checkStructure();
		host.getBook().moveSheet(getSheet(), index);
		setSheet(index);
		host.changed();
	}

	/**
	 * Puts a chart on a new chart sheet named name, at index (-1: before the active sheet); with
	 * move it leaves the sheet it was on.
	 */
	public void chartSheet(BookContext chart, int index, boolean move, String name) throws CellException {
		if (!move)
			throw new CellException((short) 2);
		if (index < 0)
			index = getSheet();
		Cell from = chart.getSheet();
		Workbook book = host.getBook();
		book.insertSheets(index, 1);
		Cell target = book.getSheet(index);
		target.convertToChartSheet();
		if (name != null && name.length() > 0)
			setSheetName(index, name);
		from.getObjects().remove(chart);
		chart.setDeleted(false);
		target.getObjects().add(chart);
		setSheet(index);
		host.changed();
	}

	/** Makes the book new: one empty sheet, the view's state reset. */
	public void initWorkbook() throws CellException {
		Workbook book = host.getBook();
		book.insertSheets(0, 1);
		book.deleteSheets(1, book.getSheetCount() - 1);
		book.getSheet(0).setName("Sheet1");
		book.setFileName(null);
		book.setName("Book1");
		book.setActiveSheet(0);
		host.setOrigin(0, 0);
		host.setSelection(0, 0, 0, 0);
		host.changed();
		host.refresh();
	}

	/** Shows another workbook in this view. */
	public void attach(Workbook book) {
		host.setBook(book);
		host.fireSelectionChanged();
		host.refresh();
	}

	/** Shows the open workbook with the given name (or file name); else the workbook file of that path, read into a new book. */
	public void attach(String name) throws CellException {
		WorkbookList books = host.getBook().getBooks();
		for (int i = 0; i < books.size(); i++) {
			Workbook book = books.get(i);
			if (name.equals(book.getName()) || name.equals(book.getFileName())) {
				attach(book);
				return;
			}
		}
		if (!new java.io.File(name).isFile())
			throw new CellException((short) 2);
		Workbook old = host.getBook(), book = new Workbook(old.getContext());
		book.prepare();
		book.initialize();
		attach(book);
		try {
			read(name);
		} catch (java.io.IOException e) {
			attach(old);
			throw new CellException(e);
		}
	}

	/** Replaces the sheets of another book with copies of this book's sheets. */
	public void copyAllToBook(Workbook to) throws CellException {
		Workbook from = host.getBook();
		if (to == from)
			return;
		to.copySheetsFrom(from);
	}

	/** The hyperlinks of a sheet. */
	public HyperlinkRecord[] getHyperlinks(int index) throws CellException {
		java.util.ArrayList<HyperlinkRecord> found = sheet(index).getHyperlinks(0, 0, Cell.MAX_ROWS - 1,
				Cell.MAX_COLUMNS - 1);
		return found.toArray(new HyperlinkRecord[found.size()]);
	}

	// ---------------------------------------------------------------- formulas and formats

	/** Enters an array formula over row1..row2, col1..col2 (anchored at row1, col1). */
	public void setArrayFormula(int row1, int col1, int row2, int col2, String formula) throws CellException {
		checkCell(row1, col1);
		checkCell(row2, col2);
		if (formula == null || formula.length() == 0)
			throw new CellException((short) 2);
		int r1 = Math.min(row1, row2), c1 = Math.min(col1, col2), r2 = Math.max(row1, row2), c2 = Math.max(col1, col2);
		com.mirafen.tool.ViewEvent undo = UndoableAction.forView(host, "Array");
		try {
			enterArrayFormula(host.getCell(), r1, c1, r2, c2, formula.charAt(0) == '=' ? formula.substring(1) : formula);
		} finally {
			host.addUndo(undo);
		}
		host.changed();
	}

	/**
	 * Enters an array formula over the block: the formula gets the array head (the area it
	 * fills), and every cell of the area holds it.
	 */
	static void enterArrayFormula(Cell sheet, int r1, int c1, int r2, int c2, String formula) throws CellException {
		for (int r = r1; r <= r2; r++)
			for (int c = c1; c <= c2; c++)
				sheet.clearCell(r, c);
		sheet.setFormula(r1, c1, formula);
		com.mirafen.formula.Formula array = sheet.getCellData(r1, c1).formula.copy(null);
		com.mirafen.formula.AreaToken area = new com.mirafen.formula.AreaToken(r1, c1, r2, c2);
		area.next = array.head;
		array.head = area;
		array.finish();
		// the entry is built for its sheet: its multi-valued tokens, its calls and its IFs work element by element
		com.mirafen.formula.SheetEngine engine = (com.mirafen.formula.SheetEngine) sheet.getWorkbook().getFormulaManager();
		com.mirafen.formula.CodeBuilder builder = engine.newBuilder();
		array = builder.resolveMultiCell(array);
		engine.releaseBuilder(builder);
		for (int r = r1; r <= r2; r++)
			for (int c = c1; c <= c2; c++)
				sheet.getOrCreateCell(r, c, false, true, true).setFormula(array);
		sheet.getWorkbook().needsFullCalc = true;
	}

	/** The format of a cell: its own, or the book's default. */
	private ShapeRecord formatAt(Cell sheet, int row, int col) {
		CellData data = sheet.getCellData(row, col);
		return data != null && data.format != null ? data.format : host.getBook().getDefaultFormat();
	}

	/** A copy of the format of the block's first cell. */
	private ShapeRecord copyFormat(Cell sheet, int row1, int col1) {
		return (ShapeRecord) formatAt(sheet, row1, col1).clone(null);
	}

	private static void copyInto(ShapeRecord from, ShapeRecord to) {
		ShapeRecord c = (ShapeRecord) from.clone(null);
		to.font = c.font;
		to.fillPattern = c.fillPattern;
		to.fillColor = c.fillColor;
		to.patternColor = c.patternColor;
		to.border = c.border;
		to.borderStyle = c.borderStyle;
		to.numberFormat = c.numberFormat;
		to.criteria = c.criteria;
		to.highlighted = c.highlighted;
		to.locked = c.locked;
		to.hiddenFormula = c.hiddenFormula;
		to.alignment = c.alignment;
	}

	/** The format of the active cell. */
	public ShapeRecord getCellFormat() {
		return copyFormat(host.getCell(), getActiveRow(), getActiveCol());
	}

	public ShapeRecord getCellFormat(int row1, int col1, int row2, int col2) throws CellException {
		checkCell(row1, col1);
		checkCell(row2, col2);
		return copyFormat(host.getCell(), Math.min(row1, row2), Math.min(col1, col2));
	}

	public ShapeRecord getCellFormat(int sheet1, int row1, int col1, int sheet2, int row2, int col2)
			throws CellException {
		checkCell(row1, col1);
		checkCell(row2, col2);
		sheet(sheet2);
		return copyFormat(sheet(Math.min(sheet1, sheet2)), Math.min(row1, row2), Math.min(col1, col2));
	}

	public void getCellFormat(ShapeRecord format) {
		copyInto(getCellFormat(), format);
	}

	public void getCellFormat(ShapeRecord format, int row1, int col1, int row2, int col2) throws CellException {
		copyInto(getCellFormat(row1, col1, row2, col2), format);
	}

	public void getCellFormat(ShapeRecord format, int sheet1, int row1, int col1, int sheet2, int row2, int col2)
			throws CellException {
		copyInto(getCellFormat(sheet1, row1, col1, sheet2, row2, col2), format);
	}

	/** Gives every selected cell the format. */
	public void setCellFormat(ShapeRecord format) throws CellException {
		for (int i = 0; i < getSelectionCount(); i++) {
			RangeRef r = getSelection(i);
			setCellFormat(format, r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2());
		}
	}

	public void setCellFormat(ShapeRecord format, int row1, int col1, int row2, int col2) throws CellException {
		setCellFormat(format, getSheet(), row1, col1, getSheet(), row2, col2);
	}

	/** Gives every cell of the block, on sheets sheet1..sheet2, the format. */
	public void setCellFormat(ShapeRecord format, int sheet1, int row1, int col1, int sheet2, int row2, int col2)
			throws CellException {
		checkCell(row1, col1);
		checkCell(row2, col2);
		for (int s = Math.min(sheet1, sheet2); s <= Math.max(sheet1, sheet2); s++)
			if (!sheet(s).isAllowed(4))
				throw new SheetException();
		com.mirafen.tool.ViewEvent undo = UndoableAction.forView(host, "Format");
		ShapeRecord shared = host.getBook().register((ShapeRecord) format.clone(null));
		for (int s = Math.min(sheet1, sheet2); s <= Math.max(sheet1, sheet2); s++) {
			Cell sheet = sheet(s);
			for (int r = Math.min(row1, row2); r <= Math.max(row1, row2); r++)
				for (int c = Math.min(col1, col2); c <= Math.max(col1, col2); c++)
					sheet.getOrCreateCell(r, c, false, false, true).format = shared;
			fitRows(sheet, row1, row2);
		}
		host.addUndo(undo);
		host.changed();
		host.refresh();
	}

	/** The distinct number formats of the selected cells, in selection order. */
	private java.util.List<com.mirafen.NumberFormatInfo> selectionNumberFormats() throws CellException {
		java.util.LinkedHashMap<String, com.mirafen.NumberFormatInfo> found = new java.util.LinkedHashMap<String, com.mirafen.NumberFormatInfo>();
		Cell sheet = host.getCell();
		Workbook book = host.getBook();
		for (int i = 0; i < getSelectionCount(); i++) {
			RangeRef r = getSelection(i);
			int lastRow = Math.min(r.getRow2(), Math.max(sheet.getLastRow(), r.getRow1()));
			int lastCol = Math.min(r.getCol2(), Math.max(sheet.getLastColumn(), r.getCol1()));
			for (int row = r.getRow1(); row <= lastRow; row++)
				for (int col = r.getCol1(); col <= lastCol; col++) {
					com.mirafen.core.Criteria c = formatAt(sheet, row, col).criteria;
					if (c == null)
						c = book.getDefaultCriteria();
					TextBuffer text = new TextBuffer();
					c.format(book.getContext(), book.getSettings(), text);
					String key = text.toString();
					if (!found.containsKey(key))
						// formats below 164 are the built-in ones
						found.put(key, new com.mirafen.NumberFormatInfo(key, c.resultType(), c.index < 164));
				}
		}
		return new java.util.ArrayList<com.mirafen.NumberFormatInfo>(found.values());
	}

	public com.mirafen.NumberFormatInfo getFirstNumberFormat() throws CellException {
		java.util.List<com.mirafen.NumberFormatInfo> formats = selectionNumberFormats();
		return formats.isEmpty() ? null : formats.get(0);
	}

	/** The selection's number format after the given one, or null. */
	public com.mirafen.NumberFormatInfo getNextNumberFormat(com.mirafen.NumberFormatInfo previous) throws CellException {
		java.util.List<com.mirafen.NumberFormatInfo> formats = selectionNumberFormats();
		for (int i = 0; i < formats.size() - 1; i++)
			if (formats.get(i).getFormat().equals(previous.getFormat()))
				return formats.get(i + 1);
		return null;
	}

	// ---------------------------------------------------------------- validation, conditional formats, filters

	public DataValidationRecord createDataValidation() {
		return new DataValidationRecord();
	}

	/** Gives the selected ranges the validation. */
	public void setDataValidation(DataValidationRecord record) throws CellException {
		Cell sheet = host.getCell();
		for (int i = 0; i < getSelectionCount(); i++) {
			RangeRef r = getSelection(i);
			sheet.addValidation(new ValidationRule(new CellArea(r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2()), record));
		}
		host.changed();
	}

	/** The last validation given to the cell, or null. */
	public DataValidationRecord getValidation(int row, int col) {
		Cell sheet = host.getCell();
		for (int i = sheet.getValidationCount(); i-- > 0;)
			if (sheet.getValidation(i).appliesTo(row, col))
				return sheet.getValidation(i).record;
		return null;
	}

	/** The records each conditional format group was set from. */
	private final java.util.WeakHashMap<FormatGroup, ConditionFormatRecord[]> conditionRecords = new java.util.WeakHashMap<FormatGroup, ConditionFormatRecord[]>();

	/** The selected ranges get the conditional formats (replacing, on the selection, those of the active cell). */
	public void setConditionalFormats(ConditionFormatRecord[] records) throws CellException {
		Cell sheet = host.getCell();
		Workbook book = host.getBook();
		FormatGroup group = FormatGroup.create(sheet);
		int row = getActiveRow(), col = getActiveCol();
		for (ConditionFormatRecord record : records) {
			FormatRule rule = new FormatRule();
			rule.type = record.getType();
			rule.operator = record.getOperator();
			rule.format = book.register((ShapeRecord) record.getFormat().clone(null));
			String f1 = record.getFormula1(row, col), f2 = record.getFormula2(row, col);
			if (f1 != null)
				rule.condition1.formula = book.getFormulaManager().parse(f1, book, sheet, row, col, 0, null, book.getSettings());
			if (f2 != null)
				rule.condition2.formula = book.getFormulaManager().parse(f2, book, sheet, row, col, 0, null, book.getSettings());
			group.getRules().add(rule);
		}
		for (int i = 0; i < getSelectionCount(); i++) {
			RangeRef r = getSelection(i);
			group.addArea(new CellArea(r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2()));
		}
		for (int i = sheet.getFormatGroupCount(); i-- > 0;) {
			FormatGroup old = sheet.getFormatGroup(i);
			if (!old.appliesTo(row, col))
				continue;
			// the selection leaves the group, which keeps its cells outside the selection
			for (int k = 0; k < group.getAreaCount(); k++) {
				CellArea cut = group.getArea(k);
				for (int a = old.getAreaCount(); a-- > 0;) {
					CellArea area = old.getArea(a);
					if (!area.overlapsRange(cut.getLeft(), cut.getTop(), cut.getRight(), cut.getBottom()))
						continue;
					old.removeArea(area);
					for (CellRange piece : area.subtract(cut))
						old.addArea(new CellArea(piece.getLeft(), piece.getTop(), piece.getRight(), piece.getBottom()));
				}
			}
			if (old.getAreaCount() == 0)
				sheet.removeFormatGroup(old);
		}
		if (records.length > 0) {
			sheet.addFormatGroup(group);
			conditionRecords.put(group, records.clone());
		}
		host.changed();
		host.refresh();
	}

	/** The conditional formats of the active cell. */
	public ConditionFormatRecord[] getConditionalFormats() {
		Cell sheet = host.getCell();
		for (int i = sheet.getFormatGroupCount(); i-- > 0;) {
			FormatGroup group = sheet.getFormatGroup(i);
			if (!group.appliesTo(getActiveRow(), getActiveCol()))
				continue;
			ConditionFormatRecord[] records = conditionRecords.get(group);
			if (records != null)
				return records.clone();
			records = new ConditionFormatRecord[group.getRuleCount()];
			for (int k = 0; k < records.length; k++) {
				FormatRule rule = group.getRule(k);
				records[k] = new ConditionFormatRecord(sheet);
				records[k].setType(rule.type);
				records[k].setOperator(rule.operator);
				records[k].setFormat(rule.format == null ? null : (ShapeRecord) rule.format.clone(null));
				records[k].first = rule.condition1.formula == null ? null : host.getBook().getFormulaManager().refFor(rule.condition1.formula);
				records[k].second = rule.condition2.formula == null ? null : host.getBook().getFormulaManager().refFor(rule.condition2.formula);
			}
			return records;
		}
		return new ConditionFormatRecord[0];
	}

	/** The auto filter of the active sheet: apply() filters the region around the active cell. */
	public class AutoFilter {
		public void apply() throws CellException {
			Cell sheet = host.getCell();
			checkAllowed(0x1000);
			// CellRange keeps rows in left/right and columns in top/bottom
			CellRange region = new CellRange(getActiveRow(), getActiveCol(), getActiveRow(), getActiveCol());
			sheet.fillRange(region, 0);
			sheet.getPivotTable().setRange(region);
			host.changed();
			host.refresh();
		}
	}

	public AutoFilter getAutoFilter() {
		return new AutoFilter();
	}

	/** The active sheet's filter, or null when it has none. */
	public com.mirafen.n.pivot.Refreshable getFilter() {
		return host.getCell().getRefreshable();
	}

	// ---------------------------------------------------------------- find and replace, sort, autofill

	private com.mirafen.FindReplaceInfo lastFind;

	/** Finds from the start of the block over sheets sheet1..sheet2. */
	public com.mirafen.FindReplaceInfo findFirst(int sheet1, int row1, int col1, int sheet2, int row2, int col2,
			String what, int flags) throws CellException {
		checkCell(row1, col1);
		checkCell(row2, col2);
		sheet(sheet1);
		sheet(sheet2);
		com.mirafen.FindReplaceInfo info = new com.mirafen.FindReplaceInfo(host.getBook(), sheet1, row1, col1, sheet2, row2, col2);
		lastFind = info;
		return info.find(what, flags, true, false);
	}

	public com.mirafen.FindReplaceInfo findFirst(int row1, int col1, int row2, int col2, String what, int flags)
			throws CellException {
		return findFirst(getSheet(), row1, col1, getSheet(), row2, col2, what, flags);
	}

	/** Finds in the selection, from the active cell. */
	public com.mirafen.FindReplaceInfo findFirst(String what, int flags) throws CellException {
		lastFind = new com.mirafen.FindReplaceInfo(host.getSelection());
		return lastFind.find(what, flags, false, false);
	}

	/** Continues the last find (or starts one). */
	public com.mirafen.FindReplaceInfo findNext(String what, int flags) throws CellException {
		if (lastFind == null)
			return findFirst(what, flags);
		return lastFind.find(what, flags, false, true);
	}

	public com.mirafen.FindReplaceInfo findNext(String what, int flags, com.mirafen.FindReplaceInfo info) {
		lastFind = info;
		return info.find(what, flags, false, true);
	}

	/** Replaces what was found (all of it with kReplaceAll); false when nothing was replaced. */
	public boolean replace(String what, String with, int flags, com.mirafen.FindReplaceInfo info) throws CellException {
		if (info == null)
			info = new com.mirafen.FindReplaceInfo(host.getSelection());
		boolean replaced = info.replace(what, with, flags);
		if (replaced) {
			host.changed();
			host.refresh();
		}
		return replaced;
	}

	/**
	 * Sorts the block: with byRows its rows are sorted by the key columns, else its columns by the
	 * key rows. A key is the 1-based sheet column (row), negative for descending; 0 ends the keys.
	 */
	public void sort(int row1, int col1, int row2, int col2, boolean byRows, int[] keys) throws CellException {
		checkCell(row1, col1);
		checkCell(row2, col2);
		final int r1 = Math.min(row1, row2), c1 = Math.min(col1, col2), r2 = Math.max(row1, row2), c2 = Math.max(col1, col2);
		final Cell sheet = host.getCell();
		// a protected sheet sorts only when its flags allow it (sheetProtectionAllowSort)
		checkAllowed(0x800);
		int count = byRows ? r2 - r1 + 1 : c2 - c1 + 1, width = byRows ? c2 - c1 + 1 : r2 - r1 + 1;
		final Object[][] sortValues = new Object[count][];
		int keyCount = 0;
		while (keyCount < keys.length && keys[keyCount] != 0)
			keyCount++;
		final int[] order = java.util.Arrays.copyOf(keys, keyCount);
		for (int k : order) {
			int at = Math.abs(k) - 1;
			if (byRows ? at < c1 || at > c2 : at < r1 || at > r2)
				throw new CellException((short) 2);
		}
		Integer[] index = new Integer[count];
		for (int i = 0; i < count; i++) {
			index[i] = i;
			sortValues[i] = new Object[order.length];
			for (int k = 0; k < order.length; k++) {
				int at = Math.abs(order[k]) - 1;
				int r = byRows ? r1 + i : at, c = byRows ? at : c1 + i;
				CellData data = sheet.getCellData(r, c);
				sortValues[i][k] = data == null || data.isEmpty() ? null
						: data.isNumber() ? (Object) sheet.getNumber(r, c) : sheet.getText(r, c);
			}
		}
		java.util.Arrays.sort(index, new java.util.Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				for (int k = 0; k < order.length; k++) {
					Object x = sortValues[a][k], y = sortValues[b][k];
					// empty cells go last either way; numbers come before text
					if (x == null || y == null) {
						if (x != y)
							return x == null ? 1 : -1;
						continue;
					}
					int d = x instanceof Double ? (y instanceof Double ? ((Double) x).compareTo((Double) y) : -1)
							: y instanceof Double ? 1 : ((String) x).compareToIgnoreCase((String) y);
					if (d != 0)
						return order[k] < 0 ? -d : d;
				}
				return 0;
			}
		});
		// the cells move with their formulas and formats, as Cell.copyRange copies them
		com.mirafen.tool.ViewEvent undo = UndoableAction.forView(host, "Sort");
		CellData[][] cells = sheet.takeCells(r1, c1, r2, c2);
		for (int i = 0; i < count; i++)
			for (int j = 0; j < width; j++) {
				int r = byRows ? r1 + i : r1 + j, c = byRows ? c1 + j : c1 + i;
				sheet.putCell(r, c, byRows ? cells[index[i]][j] : cells[j][index[i]]);
			}
		// formulas that read the sorted cells are calculated again
		sheet.workbook.needsFullCalc = true;
		host.addUndo(undo);
		host.changed();
		host.refresh();
	}

	public void sort3(int row1, int col1, int row2, int col2, boolean byRows, int key1, int key2, int key3)
			throws CellException {
		sort(row1, col1, row2, col2, byRows, new int[] { key1, key2, key3 });
	}

	/** The AutoFill lists: each a comma separated series, such as "Mon,Tue,Wed". */
	private final java.util.ArrayList<String> autoFillItems = new java.util.ArrayList<String>();

	public int getAutoFillItemsCount() {
		return autoFillItems.size();
	}

	public String getAutoFillItems(int item) throws CellException {
		if (item < 0 || item >= autoFillItems.size())
			throw new CellException((short) 2);
		return autoFillItems.get(item);
	}

	/** Sets list item (item == count adds one). */
	public void setAutoFillItems(int item, String items) throws CellException {
		if (item < 0 || item > autoFillItems.size() || items == null)
			throw new CellException((short) 2);
		if (item == autoFillItems.size())
			autoFillItems.add(items);
		else
			autoFillItems.set(item, items);
	}

	public void deleteAutoFillItems(int item) throws CellException {
		if (item < 0 || item >= autoFillItems.size())
			throw new CellException((short) 2);
		autoFillItems.remove(item);
	}

	// ---------------------------------------------------------------- drawing object order and positions

	/** 1 while the one selected object is a polygon, whose points are then edited; else 0. */
	public short getPolyEditMode() {
		com.mirafen.core2.Selection selection = getDrawingLayer().getSelection();
		return (short) (selection.getCount() == 1 && selection.getShape(0) instanceof com.mirafen.core2.SpShape
				&& selection.getShape(0).getStatus() == DrawingLayer.POLYGON ? 1 : 0);
	}

	private boolean xmlStaxMode;

	/** Whether XML parts are read with the streaming (StAX) reader. */
	public void setXMLStaxMode(boolean on) {
		xmlStaxMode = on;
	}

	public boolean isXMLStaxMode() {
		return xmlStaxMode;
	}

	/** The selected objects move to the front (drawn last). */
	public void objectBringToFront() {
		reorderSelected(true);
	}

	public void objectSendToBack() {
		reorderSelected(false);
	}

	private void reorderSelected(boolean front) {
		com.mirafen.core2.Selection selection = getDrawingLayer().getSelection();
		com.mirafen.core2.RecordBase root = getActiveSheet().getObjects().getRoot();
		for (int i = 0; i < selection.getCount(); i++) {
			com.mirafen.core2.CellModel shape = selection.getShape(i);
			int at = root.indexOfChild(shape);
			if (at < 0)
				continue;
			root.children.remove(at, 1);
			if (front)
				root.addChild(shape);
			else
				root.addChild(shape, 0);
		}
		host.changed();
		host.refresh();
	}

	/**
	 * The rectangle of an object placed from (left, top) to (right, bottom) in cell units (the
	 * whole part is the column/row, the fraction the offset into it), in twips.
	 */
	public short objectPosToTwips(double left, double top, double right, double bottom, java.awt.Rectangle rect)
			throws CellException {
		if (left < 0 || top < 0 || right < left || bottom < top)
			throw new CellException((short) 2);
		Cell sheet = host.getCell();
		int x1 = positionTwips(sheet, left, false), y1 = positionTwips(sheet, top, true);
		rect.setBounds(x1, y1, positionTwips(sheet, right, false) - x1, positionTwips(sheet, bottom, true) - y1);
		return 0;
	}

	/** The same in pixels at the view's zoom. */
	public short objectPosToPixels(double left, double top, double right, double bottom, java.awt.Rectangle rect)
			throws CellException {
		short status = objectPosToTwips(left, top, right, bottom, rect);
		double scale = host.getZoom() / 100.0 / ObjectModel.TWIPS_PER_PIXEL;
		rect.setBounds((int) Math.round(rect.x * scale), (int) Math.round(rect.y * scale),
				(int) Math.round(rect.width * scale), (int) Math.round(rect.height * scale));
		return status;
	}

	/** A position in cell units as twips from the sheet's top (left) edge. */
	private int positionTwips(Cell sheet, double position, boolean rows) {
		int index = (int) position, twips = 0;
		for (int i = 0; i < index; i++)
			twips += rows ? (sheet.isHidden(i) ? 0 : sheet.getRowHeight(i)) : colTwips(sheet, i);
		int size = rows ? (sheet.isHidden(index) ? 0 : sheet.getRowHeight(index)) : colTwips(sheet, index);
		return twips + (int) Math.round((position - index) * size);
	}


	// ---------------------------------------------------------------- recalculation

	public void recalc() {
		host.recalc(false);
	}

	public void recalcAll() {
		host.recalc(true);
	}

	/** Recalculates what changed since the last calculation. */
	public void checkRecalc() {
		host.recalc(false);
	}

	public boolean isAutoRecalc() {
		return host.isAutoRecalc();
	}

	public void setAutoRecalc(boolean auto) {
		host.setAutoRecalc(auto);
		if (auto)
			host.recalc(false);
	}

	// ---------------------------------------------------------------- drawing objects

	private DrawingLayer drawingLayer;

	/** The drawing layer of the active sheet (a new one once another sheet is active). */
	public DrawingLayer getDrawingLayer() {
		ObjectModel objects = getActiveSheet().getObjects();
		if (drawingLayer == null || drawingLayer.getObjects() != objects) {
			drawingLayer = new DrawingLayer(objects);
		}
		return drawingLayer;
	}

	/**
	 * Creates an object from (x1,y1) to (x2,y2) in cell units: type 4 is a chart, 0 to 3 the
	 * shapes rectangle, oval, line and text box, 11, 18 and 20 the form controls check box, list
	 * box and combo box.
	 */
	public com.mirafen.GRObject addObject(short type, double x1, double y1, double x2, double y2)
			throws CellException {
		DrawingLayer layer = getDrawingLayer();
		Placement placement = layer.createPlacement(x1, y1, x2, y2);
		if (type == 4) {
			BookContext chart = layer.createChart(placement);
			if (getSelectionCount() > 0)
				addSelectedSeries(chart, getActiveSheet(), getSelection(0));
			host.refresh();
			return com.mirafen.GRObject.of(chart);
		}
		if (type == 11 || type == 18 || type == 20) {
			ShapeDrawing shape = new ShapeDrawing(getActiveSheet(), (ObjectAnchor) layer.getObjects().contentOf(placement));
			shape.initialize();
			shape.kind = type;
			shape.shapeType = type;
			layer.getObjects().addShape(shape);
			return com.mirafen.GRObject.of(shape);
		}
		if (type < 0 || type > 3) {
			throw new CellException("Unknown object type " + type);
		}
		return com.mirafen.GRObject.of(layer.createShape(type, placement));
	}

	/**
	 * A new chart shows the selected range r of sheet s as a column chart: a series a column, whose
	 * values are the column's cells (set as ChartReader sets a series' values). A text first row
	 * names the series (slot 0) and a text first column gives their categories (slot 2).
	 */
	static void addSelectedSeries(BookContext chart, Cell s, RangeRef r) throws CellException {
		com.mirafen.chart.PlotArea plot = chart.getOptions();
		com.mirafen.chart.ChartGroup group = plot.getSeriesFor(0).createChartGroup((short) 0);
		Worksheet data = chart.getWorksheet();
		String sheet = "'" + s.getName().replace("'", "''") + "'!";
		CellData head = s.getCellData(r.getRow1(), r.getCol2()), label = s.getCellData(r.getRow2(), r.getCol1());
		int row1 = r.getRow1() + (r.getRow1() < r.getRow2() && head != null && head.isText() ? 1 : 0);
		int col1 = r.getCol1() + (r.getCol1() < r.getCol2() && label != null && label.isText() ? 1 : 0);
		String labels = "$" + FormulaRenderer.columnLabel(r.getCol1()) + "$";
		for (int col = col1; col <= r.getCol2(); col++) {
			com.mirafen.chart.CellRows series = plot.createSeries();
			group.addSeries(series);
			String column = "$" + FormulaRenderer.columnLabel(col) + "$";
			data.setSeriesFormula(series.getSeriesIndex(), 1,
					sheet + column + (row1 + 1) + ":" + column + (r.getRow2() + 1));
			if (row1 > r.getRow1())
				data.setSeriesFormula(series.getSeriesIndex(), 0, sheet + column + row1);
			if (col1 > r.getCol1())
				data.setSeriesFormula(series.getSeriesIndex(), 2, sheet + labels + (row1 + 1) + ":" + labels + (r.getRow2() + 1));
		}
		plot.update();
		data.updateSeries();
		data.updateAxes();
		plot.assignGroup(plot.getSeriesFor(0), 0);
		chart.getChart().setChartType((short) 0, false, true);
	}

	public com.mirafen.GRObject addPicture(double x1, double y1, double x2, double y2, byte[] data)
			throws CellException {
		DrawingLayer layer = getDrawingLayer();
		com.mirafen.GRObject picture = com.mirafen.GRObject.of(layer.insertPicture(data, layer.createPlacement(x1, y1, x2, y2)));
		host.refresh();
		return picture;
	}

	public com.mirafen.GRObject addPicture(double x1, double y1, double x2, double y2, String fileName)
			throws CellException {
		try {
			return addPicture(x1, y1, x2, y2, java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(fileName)));
		} catch (java.io.IOException e) {
			throw new CellException(e);
		}
	}

	public com.mirafen.GRObject addPicture(double x1, double y1, double x2, double y2, java.net.URL url)
			throws CellException {
		try (java.io.InputStream in = url.openStream()) {
			return addPicture(x1, y1, x2, y2, in.readAllBytes());
		} catch (java.io.IOException e) {
			throw new CellException(e);
		}
	}

	/** The first (backmost) live object of the active sheet, or null. */
	public com.mirafen.GRObject getFirstObject() {
		ObjectModel objects = getActiveSheet().getObjects();
		for (int i = 0; i < objects.size(); i++) {
			if (!objects.get(i).isDeleted()) {
				return com.mirafen.GRObject.of(objects.get(i));
			}
		}
		return null;
	}

	/** The object with the given id, or null. */
	public com.mirafen.GRObject getObject(int id) {
		for (com.mirafen.GRObject o = getFirstObject(); o != null; o = o.getNextObject()) {
			if (o.getShapeImpl().getIntValue() == id) {
				return o;
			}
		}
		return null;
	}

	/** The object with the given name, or null. */
	public com.mirafen.GRObject getObject(String name) {
		for (com.mirafen.GRObject o = getFirstObject(); o != null; o = o.getNextObject()) {
			if (name.equals(o.getShapeImpl().getValueText())) {
				return o;
			}
		}
		return null;
	}

	/** @throws CellException when fewer objects are selected */
	public com.mirafen.GRObject getSelectedObject(int index) throws CellException {
		com.mirafen.core2.Selection selection = getDrawingLayer().getSelection();
		if (index < 0 || index >= selection.getCount()) {
			throw new CellException("No selected object " + index);
		}
		return com.mirafen.GRObject.of(selection.getShape(index));
	}

	public int getSelectedObjectCount() {
		return getDrawingLayer().getSelection().getCount();
	}

	public void addSelection(com.mirafen.GRObject object) {
		getDrawingLayer().select(object.getShapeImpl());
	}

	/** Makes the object the only selected one. */
	public void setSelection(com.mirafen.GRObject object) {
		DrawingLayer layer = getDrawingLayer();
		layer.clearSelection();
		layer.select(object.getShapeImpl());
	}

	public void removeObject(com.mirafen.GRObject object) throws CellException {
		getDrawingLayer().remove(object.getShapeImpl());
	}

	// ---------------------------------------------------------------- reading and writing files

	/** File types of read and write (View.FileTabbedText, FileExcel97, FileXLSX). */
	static final short FILE_TABBED_TEXT = 3, FILE_EXCEL97 = 11, FILE_XLSX = 15;

	/** The outcome of a read: its status is the type of the file that was read. */
	public static final class ReadStatus {
		private final short status;

		ReadStatus(short status) {
			this.status = status;
		}

		public short getStatus() {
			return status;
		}
	}

	public short read(String path) throws java.io.IOException, CellException {
		return read(path, new ExportSettings()).getStatus();
	}

	/** Reads a workbook file (xlsx, encrypted xlsx, xls or tab text); the settings carry the password. */
	public ReadStatus read(String path, ExportSettings settings) throws java.io.IOException, CellException {
		ReadStatus status = read(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)), settings.getPassword());
		host.getBook().setFullName(path);
		host.getBook().setName(new java.io.File(path).getName());
		return status;
	}

	public short read(java.io.InputStream in) throws java.io.IOException, CellException {
		return read(in, new ExportSettings()).getStatus();
	}

	public ReadStatus read(java.io.InputStream in, ExportSettings settings) throws java.io.IOException, CellException {
		return read(in.readAllBytes(), settings.getPassword());
	}

	public short readFromBlob(byte[] data) throws java.io.IOException, CellException {
		return read(data, null).getStatus();
	}

	public short readURL(String url) throws java.io.IOException, CellException {
		return readURL(new java.net.URL(url), new ExportSettings()).getStatus();
	}

	public ReadStatus readURL(String url, ExportSettings settings) throws java.io.IOException, CellException {
		return readURL(new java.net.URL(url), settings);
	}

	public ReadStatus readURL(java.net.URL url, ExportSettings settings) throws java.io.IOException, CellException {
		try (java.io.InputStream in = url.openStream()) {
			return read(in, settings);
		}
	}

	/** Reads the document doc from an http server. */
	public short readURL(String server, int port, String doc) throws java.io.IOException, CellException {
		return readURL(new java.net.URL("http", server, port, doc), new ExportSettings()).getStatus();
	}

	public void readXLSX(String path) throws java.io.IOException, CellException {
		readXLSX(path, null);
	}

	public void readXLSX(java.io.InputStream in) throws java.io.IOException, CellException {
		readXLSX(in, null);
	}

	public void readXLSX(String path, String password) throws java.io.IOException, CellException {
		try (java.io.InputStream in = new java.io.FileInputStream(path)) {
			readXLSX(in, password);
		}
		host.getBook().setFullName(path);
		host.getBook().setName(new java.io.File(path).getName());
	}

	/** Reads xlsx data, decrypting it first when it is a password-protected (compound) file. */
	public void readXLSX(java.io.InputStream in, String password) throws java.io.IOException, CellException {
		byte[] data = in.readAllBytes();
		if (isCompound(data))
			data = decrypt(data, password);
		readPackage(data);
		host.setOrigin(0, 0);
	}

	/** Reads data by what it starts with: a zip is xlsx, a compound file is encrypted xlsx or xls, else text. */
	private ReadStatus read(byte[] data, String password) throws java.io.IOException, CellException {
		short type;
		if (data.length >= 4 && data[0] == 'P' && data[1] == 'K' && data[2] == 3 && data[3] == 4) {
			readPackage(data);
			type = FILE_XLSX;
		} else if (isCompound(data)) {
			com.mirafen.h.StorageFolder root = com.mirafen.io.compound.CompoundFile.open(new com.mirafen.h.ChunkedBuffer(data), 0x10);
			java.util.List<String> names;
			try {
				names = java.util.Arrays.asList(root.list());
			} finally {
				root.release();
			}
			if (names.contains("EncryptedPackage")) {
				readPackage(decrypt(data, password));
				type = FILE_XLSX;
			} else {
				BookReader.readWorkbook(host.getBook(), data, password, host.getViewOptions());
				type = FILE_EXCEL97;
			}
		} else {
			readText(new String(data, java.nio.charset.StandardCharsets.UTF_8));
			type = FILE_TABBED_TEXT;
		}
		host.getBook().dirty = false;
		host.setOrigin(0, 0);
		return new ReadStatus(type);
	}

	private static boolean isCompound(byte[] data) {
		return data.length >= 8 && com.mirafen.io.compound.CompoundFile.matchesSignature(data, 8);
	}

	private void readPackage(byte[] data) throws java.io.IOException, CellException {
		com.mirafen.opc.OpcPackage pkg = com.mirafen.opc.OpcPackage.open(new java.io.ByteArrayInputStream(data));
		try {
			new PackageContext(host.getViewOptions()).readWorkbook(host.getBook(), pkg);
		} finally {
			pkg.close();
		}
	}

	/**
	 * Decrypts a password-protected package: the standard (AES) encryption, or the agile one
	 * (version 4.4). A wrong password fails with the readers' IOException.
	 */
	static byte[] decrypt(byte[] data, String password) throws java.io.IOException {
		com.mirafen.h.StorageFolder root = com.mirafen.io.compound.CompoundFile.open(new com.mirafen.h.ChunkedBuffer(data), 0x10);
		try {
			// the version (its first four bytes) tells the agile encryption (4.4) from the standard one
			com.mirafen.h.ReadWriteStream info = root.createOutput("EncryptionInfo", 0x10);
			byte[] version = new byte[4];
			int read = info.read(version, 0, 4);
			info.release();
			com.mirafen.encryption.EncryptedFileReader reader = read == 4 && version[0] == 4 && version[1] == 0
					&& version[2] == 4 && version[3] == 0 ? new com.mirafen.encryption.AgileEncryptedFileReader()
							: new com.mirafen.encryption.EncryptedFileReader();
			reader.load(root);
			if (reader.encryptionInfo == null)
				throw new java.io.IOException("Not a valid encrypted file.");
			// the standard reader's own message; the agile reader would go on with no key
			if (!reader.verifyPassword(password == null ? "" : password))
				throw new java.io.IOException("Incorrect password.");
			return reader.decrypt().toByteArray();
		} finally {
			root.release();
		}
	}

	/** Encrypts a package with a password into a compound file. */
	static byte[] encrypt(byte[] data, String password) throws java.io.IOException {
		com.mirafen.h.ChunkedBuffer file = new com.mirafen.h.ChunkedBuffer();
		com.mirafen.h.StorageFolder root = com.mirafen.io.compound.CompoundFile.create(file, 0x12);
		new com.mirafen.encryption.EncryptedFileWriter().encryptFile(new com.mirafen.h.ChunkedBuffer(data), password, root);
		root.release();
		return file.toByteArray();
	}

	/** Reads text into the active sheet (see enterCSV). */
	private void readText(String text) throws CellException {
		Workbook book = host.getBook();
		Cell sheet = book.getActiveSheet();
		sheet.clear();
		enterCSV(sheet, 0, 0, text);
		book.recalc();
	}

	/** Enters text from row, col, one row a line, cells split at the book's CSV separator (at tabs when the text has them). */
	static void enterCSV(Cell sheet, int row, int col, String text) throws CellException {
		char separator = text.indexOf('\t') >= 0 ? '\t' : sheet.getWorkbook().csvSeparator;
		sheet.pasteText(text, new RangeRef(row, col, row, col), true, false, separator);
	}

	public void write(String path, short type) throws java.io.IOException, CellException {
		write(path, new WriteSettings(type, -1, null, null, (short) 2));
	}

	public void write(java.io.OutputStream out, short type) throws java.io.IOException, CellException {
		write(out, new WriteSettings(type, -1, null, null, (short) 2));
	}

	public void write(String path, WriteSettings settings) throws java.io.IOException, CellException {
		try (java.io.OutputStream out = new java.io.FileOutputStream(path)) {
			write(out, settings);
		}
	}

	/**
	 * Writes the workbook as the settings say: xlsx (encrypted with a password), xls, or the
	 * active sheet as text separated by the book's CSV separator.
	 */
	public void write(java.io.OutputStream out, WriteSettings settings) throws java.io.IOException, CellException {
		Workbook book = host.getBook();
		// a save holds the values as they are now; with manual recalculation, as they were last calculated
		if (book.isAutoRecalc())
			host.recalc(false);
		switch (settings.fileType) {
		case FILE_XLSX:
			if (settings.isEncrypted()) {
				java.io.ByteArrayOutputStream plain = new java.io.ByteArrayOutputStream();
				new PackageContext(host.getViewOptions()).writeWorkbook(book, plain);
				out.write(encrypt(plain.toByteArray(), settings.password));
			} else {
				new PackageContext(host.getViewOptions()).writeWorkbook(book, out);
			}
			break;
		case FILE_EXCEL97:
			out.write(RecordWriter.writeWorkbook(book, settings.password, host.getViewOptions()));
			break;
		case FILE_TABBED_TEXT:
			Cell sheet = book.getActiveSheet();
			writeText(out, sheet, 0, 0, sheet.getLastRow(), sheet.getLastColumn());
			break;
		default:
			throw new CellException((short) 2);
		}
		out.flush();
	}

	/** Writes a range: as text, its cells; in a workbook format, the whole workbook. */
	public void write(java.io.OutputStream out, int sheet1, int row1, int col1, int sheet2, int row2, int col2, short type)
			throws java.io.IOException, CellException {
		if (type != FILE_TABBED_TEXT) {
			write(out, type);
			return;
		}
		for (int s = sheet1; s <= sheet2; s++)
			writeText(out, sheet(s), row1, col1, Math.min(row2, sheet(s).getLastRow()), Math.min(col2, sheet(s).getLastColumn()));
		out.flush();
	}

	public void write(String path, int sheet1, int row1, int col1, int sheet2, int row2, int col2, short type)
			throws java.io.IOException, CellException {
		try (java.io.OutputStream out = new java.io.FileOutputStream(path)) {
			write(out, sheet1, row1, col1, sheet2, row2, col2, type);
		}
	}

	/** The cells' shown values, separated by the book's CSV separator, a line a row. */
	private void writeText(java.io.OutputStream out, Cell sheet, int row1, int col1, int row2, int col2) throws java.io.IOException {
		char separator = host.getBook().csvSeparator;
		StringBuilder text = new StringBuilder();
		for (int r = row1; r <= row2; r++) {
			for (int c = col1; c <= col2; c++) {
				if (c > col1)
					text.append(separator);
				text.append(sheet.getText(r, c));
			}
			text.append('\n');
		}
		out.write(text.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	/** The workbook as Excel 97 data. */
	public byte[] writeToBlob() throws java.io.IOException, CellException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		write(out, FILE_EXCEL97);
		return out.toByteArray();
	}

	/** Writes to a location: a file path, or a URL that takes output (file: or http PUT). */
	public void writeURL(String location, short type) throws java.io.IOException, CellException {
		if (location.indexOf(':') > 1)
			writeURL(new java.net.URL(location), type);
		else
			write(location, type);
	}

	public void writeURL(java.net.URL url, short type) throws java.io.IOException, CellException {
		if ("file".equals(url.getProtocol())) {
			write(new java.io.File(java.net.URI.create(url.toString())).getPath(), type);
			return;
		}
		java.net.URLConnection connection = url.openConnection();
		connection.setDoOutput(true);
		if (connection instanceof java.net.HttpURLConnection)
			((java.net.HttpURLConnection) connection).setRequestMethod("PUT");
		try (java.io.OutputStream out = connection.getOutputStream()) {
			write(out, type);
		}
		if (connection instanceof java.net.HttpURLConnection && ((java.net.HttpURLConnection) connection).getResponseCode() >= 400)
			throw new java.io.IOException("writing " + url + " failed: " + ((java.net.HttpURLConnection) connection).getResponseCode());
	}

	public void writeXLSX(String path) throws java.io.IOException, CellException {
		write(path, FILE_XLSX);
	}

	public void writeXLSX(java.io.OutputStream out) throws java.io.IOException, CellException {
		write(out, FILE_XLSX);
	}

	public void writeXLSX(String path, String password) throws java.io.IOException, CellException {
		write(path, new WriteSettings(FILE_XLSX, -1, password, null, (short) 2));
	}

	public void writeXLSX(java.io.OutputStream out, String password) throws java.io.IOException, CellException {
		write(out, new WriteSettings(FILE_XLSX, -1, password, null, (short) 2));
	}
}
