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
		host.getBook().setActiveSheet(index);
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
		return getEntry(r.getRow1(), r.getCol1());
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

	/** Selects a range given as text ("B2" or "A1:C3"). */
	public void setSelection(String range) throws CellException {
		setSelection(parseRange(range));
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

	/** Reads "A1" or "A1:C3" (an optional sheet prefix up to '!' is ignored). */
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
		if (host.startEdit() && override)
			host.getEditBuffer().setString("");
	}

	public void endEdit() throws CellException {
		host.endEdit();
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

	/** Pastes; what (View's CopyAll, CopyValues, CopyFormulas) is all the clipboard's text gives. */
	public void editPaste(short what) throws CellException {
		if ((what & 7) == 0)
			throw new CellException((short) 2);
		host.paste();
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
		return host.getCell().getColumnWidth(col);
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

	/** The workbook's file name (with its path), or its name when it was not read from a file. */
	public String getFileName() {
		return host.getBook().getFullName();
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
		host.getCell().setRowHeight(row, row, height);
		host.refresh();
	}

	public void setColWidth(int col, int width) throws CellException {
		setColWidth(col, col, width, false);
	}

	/** Sets the width of columns col1..col2 (1/256 of a character); with setDefault, the sheet's default too. */
	public void setColWidth(int col1, int col2, int width, boolean setDefault) throws CellException {
		checkCell(0, col1);
		checkCell(0, col2);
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
		switch (shift) {
		case 1: sheet.insertCells(r1, c1, r2, c2, false); break;
		case 2: sheet.insertCells(r1, c1, r2, c2, true); break;
		case 3: sheet.insertRows(r1, r2 - r1 + 1); break;
		case 4: sheet.insertColumns(c1, c2 - c1 + 1); break;
		default: throw new CellException((short) 2);
		}
		host.changed();
	}

	/** Deletes cells; shift as for insertRange. */
	public void deleteRange(int row1, int col1, int row2, int col2, short shift) throws CellException {
		checkCell(row1, col1);
		checkCell(row2, col2);
		Cell sheet = host.getCell();
		int r1 = Math.min(row1, row2), r2 = Math.max(row1, row2), c1 = Math.min(col1, col2), c2 = Math.max(col1, col2);
		switch (shift) {
		case 1: sheet.deleteCells(r1, c1, r2, c2, false); break;
		case 2: sheet.deleteCells(r1, c1, r2, c2, true); break;
		case 3: sheet.deleteRows(r1, r2 - r1 + 1); break;
		case 4: sheet.deleteColumns(c1, c2 - c1 + 1); break;
		default: throw new CellException((short) 2);
		}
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

	/** Copies the selection to the clipboard, then clears its values. */
	public void editCut() throws CellException {
		host.copy();
		RangeRef r = getSelection(0);
		clearRange(r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2(), (short) 2);
	}

	public void insertSheets(int index, int count) throws CellException {
		if (index < 0 || index > getNumSheets() || count < 1)
			throw new CellException((short) 2);
		host.getBook().insertSheets(index, count);
		host.changed();
	}

	public void deleteSheets(int index, int count) throws CellException {
		if (index < 0 || count < 1 || index + count > getNumSheets() || count >= getNumSheets())
			throw new CellException((short) 2);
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
		sheet(index).setName(name);
		host.refresh();
	}

	public String getWorkbookName() { return host.getBook().getName(); }
	public void setWorkbookName(String name) { host.getBook().setName(name); }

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

	/** The block as tab separated text, rows ended by line breaks; with formulas, formulas as "=...". */
	public String getTabbedText(int row1, int col1, int row2, int col2, boolean formulas) throws CellException {
		checkCell(row1, col1);
		checkCell(row2, col2);
		return host.getCell().copyRange(row1, col1, row2, col2, formulas);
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

	/** The cell or range a reference like "B2" or "A1:C3" names. */
	public RangeRef formulaToRangeRef(String formula) throws CellException {
		return parseRange(formula != null && formula.startsWith("=") ? formula.substring(1) : formula);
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

	/** Twips to a column width in 1/256 of a character (a character is 105 twips). */
	public int twipsToCharWidth(int twips) {
		return (int) Math.round(twips * 256.0 / 105);
	}

	public int charWidthToTwips(int width) {
		return (int) Math.round(width * 105 / 256.0);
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
}
