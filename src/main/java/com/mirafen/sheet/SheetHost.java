package com.mirafen.sheet;

import com.mirafen.CellException;
import com.mirafen.CellModifyEvent;
import com.mirafen.Panel;
import com.mirafen.RangeRef;
import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Palette;
import com.mirafen.core.TextBuffer;
import com.mirafen.tool.ViewEvent;
import com.mirafen.ui.ComponentBase;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;
import java.util.Vector;

/**
 * The sheet view of a workbook: which sheet is active, the selection on each sheet, the cell being
 * edited, the clipboard and undo history of the view, and the painting of the grid (headings,
 * cells, grid lines, selection). It tells its listeners (CellViewListener, SelectionListener, and
 * the ShapeCallback hooks: onDetach = selection changed, onAttach = book modified, onResize = view
 * changed, onMove = view updated) what happens.
 */
public class SheetHost extends com.mirafen.tool.ExtendedEditor implements SheetHostBase {

	/** Pixels of the row headings' width and of the column headings' height. */
	private int headerWidth = 40, headerHeight = 20;

	public int getHeaderWidth() {
		return headerWidth;
	}

	public int getHeaderHeight() {
		return headerHeight;
	}

	public void setHeaderSize(int width, int height) {
		headerWidth = Math.max(width, 0);
		headerHeight = Math.max(height, 0);
		refresh();
	}

	private Workbook book;
	private ComponentBase adapter;
	private SheetController controller;
	private final Vector<Object> listeners = new Vector<Object>();
	private final ArrayList<Command> selections = new ArrayList<Command>();
	private final ViewOptions options = new ViewOptions();
	private int topRow, leftCol;
	private int selLineWidth = 2, selLineColor = 0x000000, selFillColor = -1;

	private boolean editing;
	private int editRow, editCol;
	private final TextBuffer editBuffer = new TextBuffer();

	private final ArrayList<ViewEvent> undoList = new ArrayList<ViewEvent>();
	private int undoCount;
	private final UndoState undoState = new UndoState();
	private SheetViewInfo formatInfo;
	private CoEdit coEdit;
	private SheetCommands commands;

	/** The position in the undo history; id changes with every change recorded. */
	public static class UndoState {
		public int id;
	}

	public SheetHost(Workbook book, ComponentBase adapter) {
		this.book = book;
		this.adapter = adapter;
	}

	public Workbook getBook() {
		return book;
	}

	/** Shows another workbook: the selections kept per sheet start afresh. */
	public void setBook(Workbook book) {
		this.book = book;
		selections.clear();
	}

	@Override
	public Workbook getWorkbook() {
		return book;
	}

	/** The active sheet. */
	@Override
	public Cell getCell() {
		return book.getActiveSheet();
	}

	/** The component that shows this view, or null. */
	public Panel getOwner() {
		return adapter != null ? adapter.getView() : null;
	}

	public ComponentBase getAdapter() {
		return adapter;
	}

	public void setController(SheetController controller) {
		this.controller = controller;
	}

	public SheetController getController() {
		return controller;
	}

	public Palette getColorTable() {
		return book.getPalette();
	}

	public ViewOptions getViewOptions() {
		return options;
	}

	public UndoState getUndoState() {
		return undoState;
	}

	// ------------------------------------------------------------------ listeners

	public void addListener(Object listener) {
		if (!listeners.contains(listener))
			listeners.addElement(listener);
	}

	public void removeListener(Object listener) {
		listeners.removeElement(listener);
	}

	/** The listeners of this view and of its workbook, each once. */
	private Object[] allListeners() {
		ArrayList<Object> all = new ArrayList<Object>(listeners);
		for (Object o : book.getListeners())
			if (!all.contains(o))
				all.add(o);
		return all.toArray();
	}

	boolean fireStartEdit(TextBuffer entry) {
		boolean canceled = false;
		for (Object l : allListeners())
			if (l instanceof SelectionListener)
				canceled = ((SelectionListener) l).fireStartEdit(entry, canceled);
		return canceled;
	}

	boolean fireEndEdit(TextBuffer entry) {
		boolean canceled = false;
		for (Object l : allListeners())
			if (l instanceof SelectionListener)
				canceled = ((SelectionListener) l).fireEndEdit(entry, canceled);
		return canceled;
	}

	void fireCancelEdit() {
		for (Object l : allListeners())
			if (l instanceof SelectionListener)
				((SelectionListener) l).fireCancelEdit();
	}

	/** Asks the listeners whether cells may change; true when one vetoes. */
	public boolean fireBeforeModify(CellModifyEvent.ModifyAction action, int row1, int col1, int row2, int col2) {
		boolean veto = false;
		for (Object l : allListeners())
			if (l instanceof SelectionListener
					&& ((SelectionListener) l).fireStartCellModify(action, row1, col1, row2, col2, -1, -1, -1, -1, -1, -1))
				veto = true;
		return veto;
	}

	public void fireAfterModify(CellModifyEvent.ModifyAction action, int row1, int col1, int row2, int col2) {
		for (Object l : allListeners())
			if (l instanceof SelectionListener)
				((SelectionListener) l).fireEndCellModify(action, row1, col1, row2, col2, -1, -1, -1, -1, -1, -1);
	}

	/** Tells the listeners that the selection changed. */
	void fireSelectionChanged() {
		for (Object l : allListeners())
			if (l instanceof ShapeCallback)
				((ShapeCallback) l).onDetach();
	}

	/** Tells the listeners that the view updated itself (it was painted). */
	public void fireUpdated() {
		for (Object l : allListeners())
			if (l instanceof ShapeCallback)
				((ShapeCallback) l).onMove();
	}

	/** A click on a hyperlink: true when a listener took it (the View's follows the link). */
	boolean fireHyperlink(String href, int type) {
		for (Object l : allListeners())
			if (l instanceof CellViewListener && ((CellViewListener) l).onHyperlink(href, type))
				return true;
		return false;
	}

	/** A click on a drawing object. */
	void fireObjectClicked(com.mirafen.GRObject object) {
		for (Object l : allListeners())
			if (l instanceof CellViewListener)
				((CellViewListener) l).fireObjectClicked(object);
	}

	/** Tells the listeners that the workbook was modified. */
	void fireModified() {
		for (Object l : allListeners())
			if (l instanceof ShapeCallback)
				((ShapeCallback) l).onAttach();
	}

	/** Recalculates the workbook between the start and end recalc events. */
	public void recalc(boolean all) {
		Object[] ls = allListeners();
		for (Object l : ls)
			if (l instanceof SelectionListener)
				((SelectionListener) l).fireStartRecalc();
		boolean interrupted = false;
		try {
			if (all)
				book.recalcAll();
			else
				book.recalc();
		} catch (RuntimeException e) {
			interrupted = true;
			throw e;
		} finally {
			for (Object l : ls)
				if (l instanceof SelectionListener)
					((SelectionListener) l).fireEndRecalc(interrupted);
		}
	}

	// ------------------------------------------------------------------ selection

	/**
	 * A snapshot of the active sheet's selected ranges (for an undo record to keep); owner names
	 * who asks and may be null.
	 */
	public Spreadsheet getSelection(Object owner) {
		Command c = getSelection();
		Spreadsheet ranges = new Spreadsheet(getCell());
		for (int i = 0; i < c.getCount(); i++)
			ranges.recordArea(c.get(i));
		return ranges;
	}

	/**
	 * The selected sheets (the active one and those BookModel marks selected), in sheet order,
	 * with the active sheet's selected ranges; what printing the selection prints.
	 */
	public Spreadsheet getActiveSpreadsheet(Object owner) {
		Spreadsheet group = getSelection(owner);
		for (int i = book.getSheetCount() - 1; i >= 0; i--) {
			boolean selected;
			try {
				selected = model != null ? model.isSheetSelected(i) : i == book.getActiveSheetIndex();
			} catch (CellException e) {
				selected = false;
			}
			if (selected)
				group.addCell(book.getSheet(i));
		}
		return group;
	}

	/** The selection on the active sheet; a new sheet starts with A1 selected. */
	public Command getSelection() {
		int index = book.getActiveSheetIndex();
		while (selections.size() <= index)
			selections.add(null);
		Command c = selections.get(index);
		if (c == null || c.getActiveCell() != getCell()) {
			c = new Command(getCell());
			c.add(new CellRange(0, 0, 0, 0));
			selections.set(index, c);
		}
		return c;
	}

	/** Same as getSelection: the selection the view shows. */
	public Command getSheetView() {
		return getSelection();
	}

	/** Selects one range; the active cell moves to its top left cell. */
	public void setSelection(int row1, int col1, int row2, int col2) {
		Command c = getSelection();
		c.clear();
		c.add(new CellRange(Math.min(row1, row2), Math.min(col1, col2), Math.max(row1, row2), Math.max(col1, col2)));
		c.setActiveCell(Math.min(row1, row2), Math.min(col1, col2));
		fireSelectionChanged();
		refresh();
	}

	/** Selects the range alone (CellRange keeps rows in left/right). */
	public void setRange(CellRange range) {
		setSelection(range.getLeft(), range.getTop(), range.getRight(), range.getBottom());
	}

	/** Moves the active cell within the selection, or selects it alone when it lies outside. */
	public void setActiveCell(int row, int col) {
		Command c = getSelection();
		boolean inside = false;
		for (int i = 0; i < c.getCount(); i++)
			if (isCell(c.get(i), row, col))
				inside = true;
		if (!inside) {
			setSelection(row, col, row, col);
			return;
		}
		c.setActiveCell(row, col);
		fireSelectionChanged();
		refresh();
	}

	private static boolean isCell(RangeBase r, int row, int col) {
		// CellRange keeps rows in left/right and columns in top/bottom
		return row >= r.getLeft() && row <= r.getRight() && col >= r.getTop() && col <= r.getBottom();
	}

	/** The top left cell of the first selected range. */
	public CellPosition getSelectionStart() {
		RangeBase r = getSelection().get(0);
		return new CellPosition(r.getLeft(), r.getTop());
	}

	/** The bottom right cell of the first selected range. */
	public CellPosition getSelectionEnd() {
		RangeBase r = getSelection().get(0);
		return new CellPosition(r.getRight(), r.getBottom());
	}

	/** The colours shown for the selection. */
	public SheetViewInfo getFormatInfo() {
		if (formatInfo == null)
			formatInfo = new SheetViewInfo(this);
		return formatInfo;
	}

	/** The layout commands of the view (column widths, heading labels). */
	public SheetCommands getCommands() {
		if (commands == null)
			commands = new SheetCommands(this);
		return commands;
	}

	/** The pending in-cell edit of the view. */
	public CoEdit getCoEdit() {
		if (coEdit == null)
			coEdit = new CoEdit(this);
		return coEdit;
	}

	/** The bounds of the first selected range: row1, col1, row2, col2. */
	public RangeRef getSelectedRange() {
		RangeBase r = getSelection().get(0);
		return new RangeRef(r.getLeft(), r.getTop(), r.getRight(), r.getBottom());
	}

	// ------------------------------------------------------------------ editing

	public boolean isEditing() {
		return editing;
	}

	/**
	 * Starts editing the active cell with its entry (formula or text); returns false when a
	 * listener cancels.
	 */
	public boolean startEdit() {
		if (editing)
			return true;
		Command c = getSelection();
		editRow = c.getRow();
		editCol = c.getCol();
		String formula = getCell().getFormula(editRow, editCol);
		editBuffer.setString(formula != null ? "=" + formula : getCell().getText(editRow, editCol));
		if (fireStartEdit(editBuffer))
			return false;
		editing = true;
		return true;
	}

	private int editSelStart, editSelEnd;

	/** Selects characters start..end of the text being edited. */
	public void setEditSelection(int start, int end) {
		editSelStart = start;
		editSelEnd = end;
		refresh();
	}

	public int getEditSelectionStart() {
		return editSelStart;
	}

	public int getEditSelectionEnd() {
		return editSelEnd;
	}

	/** The text being edited. */
	public TextBuffer getEditBuffer() {
		return editBuffer;
	}

	/**
	 * Ends editing: the listeners may change or cancel the entry, then it is entered into the cell
	 * (undoably) and the book recalculated. Returns false when the edit was canceled.
	 */
	public boolean endCellEdit() throws CellException {
		if (!editing)
			return false;
		editing = false;
		if (fireEndEdit(editBuffer)) {
			fireCancelEdit();
			return false;
		}
		if (!fireValidation(editRow, editCol, editBuffer)) {
			editing = true;
			return false;
		}
		enterCell(editRow, editCol, editBuffer);
		return true;
	}

	/**
	 * Checks the entry against the cell's last validation. A failure is told to the listeners with
	 * the error box text; they may change the entry, the message and the action, which starts as
	 * the error style: eStop (0) refuses the entry and editing goes on, eWarning and eInfo let it
	 * in. Returns whether the entry may be entered.
	 */
	boolean fireValidation(int row, int col, TextBuffer entry) throws CellException {
		Cell sheet = getCell();
		for (int i = sheet.getValidationCount(); i-- > 0;) {
			ValidationRule rule = sheet.getValidation(i);
			if (!rule.appliesTo(row, col))
				continue;
			if (rule.accepts(sheet, row, col, entry.toString()))
				return true;
			short action = (short) rule.record.getErrorStyle();
			TextBuffer message = new TextBuffer().setString(rule.record.getErrorBoxText());
			for (Object l : allListeners())
				if (l instanceof SelectionListener)
					action = ((SelectionListener) l).fireValidationFailed(sheet, row, col, action, entry, message);
			return action != 0;
		}
		return true;
	}

	public void cancelEdit() {
		if (editing) {
			editing = false;
			fireCancelEdit();
		}
	}

	/** Enters text into a cell as typed (value, text or "=formula"), undoably, then recalculates. */
	public void enterCell(int row, int col, TextBuffer entry) throws CellException {
		CellsEdit edit = new CellsEdit("Entry", row, col, row, col);
		getCell().applyEntry(this, book.getContext().getSettings(), row, col, entry);
		if (model != null)
			model.fitRows(getCell(), row, row);
		edit.recordAfter();
		addUndo(edit);
		changed();
	}

	private boolean autoRecalc = true;

	public boolean isAutoRecalc() {
		return autoRecalc;
	}

	/** With automatic recalculation off, formulas are recalculated only by recalc. */
	public void setAutoRecalc(boolean auto) {
		autoRecalc = auto;
	}

	/** After a change: recalculates when automatic, tells listeners and repaints. */
	void changed() {
		if (autoRecalc)
			recalc(false);
		fireModified();
		refresh();
	}

	// ------------------------------------------------------------------ clipboard

	private Clipboard clipboard() {
		return ComponentBase.clipboardSupport.getClipboard();
	}

	/** The sheet and block last copied: a paste of their text takes formulas and formats from them. */
	private Cell copiedSheet;
	private CellRange copiedRange;
	/** Whether the block last copied was cut: the paste that takes it next moves it. */
	private boolean cutPending;

	/** Copies the selected block; the paste that takes it next moves it (its cells leave their place). */
	public void cut() {
		copy();
		cutPending = true;
	}

	/** Copies the selected block to the clipboard as tab separated text. */
	public void copy() {
		RangeRef r = getSelectedRange();
		String text = getCell().copyRange(r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2(), true);
		copiedSheet = getCell();
		copiedRange = new CellRange(r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2());
		cutPending = false;
		StringSelection contents = new StringSelection(text);
		clipboard().setContents(contents, contents);
	}

	public boolean canPaste() {
		try {
			return clipboard().isDataFlavorAvailable(DataFlavor.stringFlavor);
		} catch (IllegalStateException e) {
			return false;
		}
	}

	public void paste() throws CellException {
		paste((short) 7);
	}

	/**
	 * Pastes tab separated text from the clipboard at the active cell, undoably; the pasted block
	 * becomes the selection. While the text is that of the block last copied, what (View's
	 * CopyFormulas 1, CopyValues 2, CopyFormats 4 bits) is copied from the block, and relative
	 * references move with the formulas.
	 */
	public void paste(short what) throws CellException {
		String text;
		if (!canPaste())
			return;
		try {
			text = (String) clipboard().getData(DataFlavor.stringFlavor);
		} catch (Exception e) {
			throw new CellException(e);
		}
		if (text == null)
			return;
		String[] lines = text.split("\r\n|\n|\r", -1);
		int rows = lines.length;
		if (rows > 1 && lines[rows - 1].isEmpty())
			rows--;
		int cols = 1;
		for (int i = 0; i < rows; i++)
			cols = Math.max(cols, lines[i].split("\t", -1).length);
		Command c = getSelection();
		int row = c.getRow(), col = c.getCol();
		boolean copied = copiedSheet != null && text.equals(copiedSheet.copyRange(copiedRange.getLeft(), copiedRange.getTop(),
				copiedRange.getRight(), copiedRange.getBottom(), true));
		if (copied && cutPending) {
			// a cut block moves, with its formulas and formats; references to it follow it
			com.mirafen.tool.ViewEvent undo = UndoableAction.forView(this, "Move");
			Cell from = copiedSheet;
			CellRange r = copiedRange;
			if (from == getCell())
				from.moveCells(r.getLeft(), r.getTop(), r.getRight(), r.getBottom(), row - r.getLeft(), col - r.getTop());
			else {
				from.copyRange(r, getCell(), new CellRange(row, col, row, col), null, (short) 0, false, (short) 7, true);
				for (int i = r.getLeft(); i <= r.getRight(); i++)
					for (int j = r.getTop(); j <= r.getBottom(); j++)
						from.clearCell(i, j);
			}
			copiedSheet = null;
			cutPending = false;
			addUndo(undo);
			setSelection(row, col, row + rows - 1, col + cols - 1);
			changed();
			return;
		}
		CellsEdit edit = new CellsEdit("Paste", row, col, row + rows - 1, col + cols - 1);
		if (copied)
			copiedSheet.copyRange(copiedRange, getCell(), new CellRange(row, col, row, col), null, (short) 0, false, what, true);
		else if ((what & 3) != 0)
			getCell().pasteText(text, new RangeRef(row, col, row + rows - 1, col + cols - 1), true, false, '\t');
		edit.recordAfter();
		addUndo(edit);
		setSelection(row, col, row + rows - 1, col + cols - 1);
		changed();
	}

	// ------------------------------------------------------------------ undo

	/** Records a change; changes undone before it can no longer be redone. */
	public void addUndo(ViewEvent action) {
		while (undoList.size() > undoCount)
			undoList.remove(undoList.size() - 1).start();
		undoList.add(action);
		undoCount++;
		undoState.id++;
	}

	public boolean canUndo() {
		return undoCount > 0;
	}

	public boolean canRedo() {
		return undoCount < undoList.size();
	}

	public void undo() {
		if (!canUndo())
			return;
		undoList.get(--undoCount).cancel();
		undoState.id++;
		changed();
	}

	public void redo() {
		if (!canRedo())
			return;
		undoList.get(undoCount++).finish();
		undoState.id++;
		changed();
	}

	/** The cells of a block before and after a change; undo puts back the first. */
	class CellsEdit implements ViewEvent {
		private final String name;
		private final Cell sheet;
		private final int row1, col1, row2, col2;
		private final Cell before;
		private Cell after;

		CellsEdit(String name, int row1, int col1, int row2, int col2) {
			this.name = name;
			this.sheet = getCell();
			this.row1 = row1;
			this.col1 = col1;
			this.row2 = row2;
			this.col2 = col2;
			this.before = read();
		}

		void recordAfter() {
			after = read();
		}

		/** The block's cells (value and its type, compiled formula, format) copied aside, as an undo snapshot holds them. */
		private Cell read() {
			Cell out = new Cell(new Workbook(sheet.getWorkbook().getDocument(), true), 0, sheet.getName());
			copy(sheet, out);
			return out;
		}

		/** Formats first (an empty cell keeps its format), then values and formulas with their formats. */
		private void copy(Cell from, Cell to) {
			CellRange block = new CellRange(row1, col1, row2, col2);
			from.copyRange(block, to, block, null, (short) 0, false, (short) 4, false);
			from.copyRange(block, to, block, null, (short) 0, false, (short) 7, false);
		}

		private void write(Cell entries, CellModifyEvent.ModifyAction action) {
			if (fireBeforeModify(action, row1, col1, row2, col2))
				return;
			copy(entries, sheet);
			fireAfterModify(action, row1, col1, row2, col2);
		}

		@Override
		public void start() {
			// nothing is held outside this object
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public void finish() {
			write(after, CellModifyEvent.ModifyAction.REDO);
		}

		@Override
		public void cancel() {
			write(before, CellModifyEvent.ModifyAction.UNDO);
		}
	}

	/**
	 * Fits the active sheet to the text of the block: with columns, the widths of columns
	 * col1..col2 to their longest text (plus one character); otherwise the heights of rows
	 * row1..row2 to their number of lines. Columns or rows without text keep their size.
	 */
	public void autoFit(int row1, int col1, int row2, int col2, boolean columns) throws CellException {
		if (row1 < 0 || col1 < 0 || row2 < row1 || col2 < col1)
			throw new CellException((short) 2);
		Cell sheet = getCell();
		int lastRow = Math.min(row2, sheet.getLastRow());
		int lastCol = Math.min(col2, sheet.getLastColumn());
		if (columns) {
			for (int c = col1; c <= lastCol; c++) {
				int longest = 0;
				for (int r = row1; r <= lastRow; r++)
					longest = Math.max(longest, sheet.getText(r, c).length());
				if (longest > 0)
					sheet.setColumnWidth(c, c, Math.min((longest + 1) * 256, 65280));
			}
		} else {
			for (int r = row1; r <= lastRow; r++) {
				int lines = 0;
				for (int c = col1; c <= lastCol; c++)
					if (sheet.getText(r, c).length() > 0)
						lines = Math.max(lines, sheet.getText(r, c).split("\n", -1).length);
				if (lines > 0)
					sheet.setRowHeight(r, r, lines * sheet.rowAxis.getDefaultSize());
			}
		}
		refresh();
	}

	public void repaint() {
		refresh();
	}

	private BookModel model;

	/** The BookModel that works on this view, set by the BookModel. */
	void setModel(BookModel model) {
		this.model = model;
	}

	public BookModel getModel() {
		return model;
	}

	/** True in the mode where the user can only select (BookModel mode 2). */
	public boolean isSelectionMode() {
		return model != null && model.getMode() == 2;
	}

	/** Keeps the workbook from changing while it is printed or read; pair with unlock. */
	public void lock() {
		book.lock();
	}

	public void unlock() {
		book.unlock();
	}

	private PrintSupport printSupport;

	/** Makes the print and preview drivers of this view (ViewPrinter). */
	public PrintSupport getPrintSupport() {
		if (printSupport == null)
			printSupport = new PrintSupport(this);
		return printSupport;
	}

	// ------------------------------------------------------------------ sheet tabs

	/** The sheet tabs of the view: one tab per sheet, the active one raised; a click selects. */
	public class TabBar extends javax.swing.JComponent {
		private int firstTab;

		TabBar() {
			addMouseListener(new java.awt.event.MouseAdapter() {
				@Override
				public void mousePressed(java.awt.event.MouseEvent e) {
					int index = tabAt(e.getX());
					if (index >= 0)
						select(index);
				}
			});
		}

		private int tabWidth(java.awt.FontMetrics fm, int index) {
			return fm.stringWidth(book.getSheet(index).getName()) + 16;
		}

		/** The sheet whose tab is at x, or -1. */
		int tabAt(int x) {
			java.awt.FontMetrics fm = getFontMetrics(getFont() != null ? getFont() : new java.awt.Font("Dialog", 0, 12));
			int pos = 0;
			for (int i = firstTab; i < book.getSheetCount(); i++) {
				int w = tabWidth(fm, i);
				if (x >= pos && x < pos + w)
					return i;
				pos += w;
			}
			return -1;
		}

		/** Draws the tab names in the style's font (its size is in twips, 20 to a point). */
		public void setFont(com.mirafen.border.TextStyle style) {
			int awtStyle = (style.isBold() ? java.awt.Font.BOLD : 0) | (style.isItalic() ? java.awt.Font.ITALIC : 0);
			setFont(new java.awt.Font(style.getFontName(), awtStyle, Math.max(style.getFontSize() / 20, 1)));
		}

		/** Makes the sheet active; another sheet than the active one starts at its first scrolling row and column. */
		public void select(int index) {
			if (index < 0 || index >= book.getSheetCount())
				return;
			if (index != book.getActiveSheetIndex())
				setOrigin(0, 0);
			book.setActiveSheet(index);
			fireSelectionChanged();
			SheetHost.this.refresh();
			repaint();
		}

		/** Scrolls the tabs so that the sheet's tab is shown first when it was scrolled away. */
		public void ensureVisible(int index) {
			if (index < firstTab)
				firstTab = Math.max(index, 0);
			else if (index > firstTab && getWidth() > 0 && tabAt(getWidth() - 1) >= 0 && tabAt(getWidth() - 1) < index)
				firstTab = index;
			repaint();
		}

		@Override
		protected void paintComponent(java.awt.Graphics g) {
			java.awt.FontMetrics fm = g.getFontMetrics();
			int pos = 0, h = getHeight();
			for (int i = firstTab; i < book.getSheetCount() && pos < getWidth(); i++) {
				int w = tabWidth(fm, i);
				boolean active = i == book.getActiveSheetIndex();
				g.setColor(active ? java.awt.Color.WHITE : new java.awt.Color(0xE0E0E0));
				g.fillRect(pos, 0, w, h);
				g.setColor(java.awt.Color.GRAY);
				g.drawRect(pos, 0, w - 1, h - 1);
				g.setColor(java.awt.Color.BLACK);
				g.drawString(book.getSheet(i).getName(), pos + 8, (h + fm.getAscent() - fm.getDescent()) / 2);
				pos += w;
			}
		}
	}

	private TabBar tabBar;

	/** The sheet tabs. */
	public TabBar getTabs() {
		if (tabBar == null)
			tabBar = new TabBar();
		return tabBar;
	}

	/** The tab bar component (the same as getTabs). */
	public TabBar getTabBar() {
		return getTabs();
	}

	/** Scrolls the tab bar to the sheet's tab. */
	public void showTab(int index) {
		getTabs().ensureVisible(index);
	}

	// ------------------------------------------------------------------ API objects

	/** The adapter of the component that shows the view. */
	public ComponentBase getBookAdapter() {
		return adapter;
	}

	/** The sheet that floating objects placed now are anchored on: the active sheet. */
	public Cell getDrawingContext() {
		return getCell();
	}

	/**
	 * The object a host program sees for an internal one: for this view or its workbook, the
	 * BookModel that a listener belongs to; other objects are their own API objects.
	 */
	public Object toAPIObject(Object source) {
		if (source == this || source == book) {
			for (Object l : allListeners())
				if (l instanceof CellViewListener && ((CellViewListener) l).getBookModelObject() != null)
					return ((CellViewListener) l).getBookModelObject();
		}
		return source;
	}

	// ------------------------------------------------------------------ view state

	/** What saveViewState keeps: the selection of a sheet and the scroll position. */
	private static class ViewState {
		Command selection;
		int topRow, leftCol;
	}

	/** Keeps the selection of the sheet and the scroll position, for restoreViewState. */
	public Object saveViewState(Cell sheet) {
		ViewState state = new ViewState();
		Command c = getSelection();
		state.selection = new Command(sheet);
		for (int i = 0; i < c.getCount(); i++)
			state.selection.add(new CellRange(c.get(i)));
		state.selection.setActiveCell(c.getRow(), c.getCol());
		state.topRow = topRow;
		state.leftCol = leftCol;
		return state;
	}

	/** Puts back what saveViewState kept, when it was kept for the active sheet. */
	public void restoreViewState(Object saved, Cell sheet) {
		if (!(saved instanceof ViewState) || sheet != getCell())
			return;
		ViewState state = (ViewState) saved;
		selections.set(book.getActiveSheetIndex(), state.selection);
		topRow = state.topRow;
		leftCol = state.leftCol;
		fireSelectionChanged();
		refresh();
	}

	/** Shows the error: the text set for its error number (View.setErrorText) when one is, else its own message. */
	public void reportError(CellException e) {
		String custom = model != null && e.getError() != 0 ? model.errorNumberToText(e.getError()) : "";
		if (adapter != null)
			adapter.messageBox(custom.length() > 0 ? custom : e.getMessage(), "", (short) 1);
	}

	/** Sets how the selection is drawn: border width and colour, tint colour (-1 for none). */
	public void setSelLine(int lineWidth, int lineColor, int fillColor) {
		selLineWidth = lineWidth;
		selLineColor = lineColor;
		selFillColor = fillColor;
	}

	public int getZoom() {
		return options.getZoom();
	}

	public void setZoom(int zoom) {
		options.setZoom(zoom);
		refresh();
	}

	public int getTopRow() {
		return topRow;
	}

	public int getLeftCol() {
		return leftCol;
	}

	/** Scrolls so that row, col is the top left cell. */
	public void setOrigin(int row, int col) {
		topRow = Math.max(row, 0);
		leftCol = Math.max(col, 0);
		for (Object l : allListeners())
			if (l instanceof CellViewListener)
				((CellViewListener) l).scrollTo(leftCol, topRow);
		refresh();
	}

	/** Makes the view show what the options say (after options changed). */
	public void loadOptions() {
		for (Object l : allListeners())
			if (l instanceof ShapeCallback)
				((ShapeCallback) l).onResize();
		refresh();
	}

	/**
	 * Scrolls the least that shows the cell whole: a row (column) before the scrolling ones becomes
	 * the first in sight, one past them the last.
	 */
	public void scrollToCell(int row, int col) {
		Pane pane = getPane(MAIN_PANE, 127);
		setOrigin(firstToShow(pane.rows, true, row), firstToShow(pane.columns, false, col));
	}

	private int firstToShow(HeaderLayout l, boolean rows, int index) {
		if (index < l.firstIndex)
			return index;
		Panel owner = getOwner();
		int room = (owner == null ? 0 : rows ? adapter.getSheetHeight() : adapter.getSheetWidth()) - l.start, first = index + 1;
		while (first > l.firstIndex && room >= span(getCell(), rows, first - 1, 1)) {
			first--;
			room -= span(getCell(), rows, first, 1);
		}
		return Math.min(first, index);
	}

	/** Repaints the component that shows the view. */
	public void refresh() {
		Panel owner = getOwner();
		if (owner != null)
			owner.repaint();
	}

	/** Takes over another view's sheets (copied when it shows another book), selections, scroll position, zoom and options. */
	public void copyAll(SheetHost other) {
		Workbook from = other.getBook();
		// another book's view gives its contents too: this book's sheets become copies of its sheets
		if (from != book)
			book.copySheetsFrom(from);
		options.copyFrom(other.options);
		topRow = other.topRow;
		leftCol = other.leftCol;
		selections.clear();
		for (Command c : other.selections) {
			if (c == null || selections.size() >= book.getSheetCount()) {
				selections.add(null);
				continue;
			}
			Command copy = new Command(book.getSheet(selections.size()));
			for (int i = 0; i < c.getCount(); i++)
				copy.add(new CellRange(c.get(i)));
			copy.setActiveCell(c.getRow(), c.getCol());
			selections.add(copy);
		}
		refresh();
	}

	// ------------------------------------------------------------------ panes

	/** Index of the scrolling pane; the frozen panes (0: corner, 1: top, 2: left) come before it. */
	public static final int MAIN_PANE = 3;

	private int activePane = MAIN_PANE;

	/** Lays out one axis: the items from first on that fit in limit pixels after start. */
	private HeaderLayout layoutAxis(Cell sheet, boolean rows, int first, int start, int limit, int header,
			int[] sizesOut) {
		HeaderLayout l = new HeaderLayout();
		l.headerSize = header;
		l.start = start;
		l.firstIndex = first;
		java.util.ArrayList<HeaderLayout.Item> items = new java.util.ArrayList<HeaderLayout.Item>();
		int pos = start;
		int max = rows ? Cell.MAX_ROWS : Cell.MAX_COLUMNS;
		for (int i = first; pos < limit && i < max; i++) {
			int size = (rows ? rowPixels(sheet, i) : columnPixels(sheet, i)) * getZoom() / 100;
			if (items.size() < sizesOut.length)
				sizesOut[items.size()] = size;
			items.add(new HeaderLayout.Item(i, pos, size));
			pos += size;
		}
		l.items = items.toArray(new HeaderLayout.Item[items.size()]);
		l.count = l.items.length;
		l.end = pos;
		return l;
	}

	/**
	 * The pane with the given index as laid out in the component now (mask: parts wanted, unused):
	 * the frozen rows in panes 0 and 1, the frozen columns in panes 0 and 2, and after them the
	 * rows and columns that scroll, as paint draws them.
	 */
	public Pane getPane(int index, int mask) {
		Panel owner = getOwner();
		int width = owner != null ? adapter.getSheetWidth() : 0;
		int height = owner != null ? adapter.getSheetHeight() : 0;
		boolean headings = options.isShowHeadings();
		int left = headings ? headerWidth : 0, top = headings ? headerHeight : 0;
		Cell sheet = getCell();
		int[] rowSizes = new int[Math.max(height, 1)];
		int[] colSizes = new int[Math.max(width, 1)];
		int row1 = model != null ? model.getFixedRow() : 0, rows1 = getCell().getFrozenRows();
		int col1 = model != null ? model.getFixedCol() : 0, cols1 = getCell().getFrozenCols();
		int frozenHeight = span(sheet, true, row1, rows1), frozenWidth = span(sheet, false, col1, cols1);
		HeaderLayout rows = index >= 2
				? layoutAxis(sheet, true, Math.max(topRow, row1 + rows1), top + frozenHeight, height, top, rowSizes)
				: layoutAxis(sheet, true, row1, top, top + frozenHeight, top, rowSizes);
		HeaderLayout cols = index % 2 == 1
				? layoutAxis(sheet, false, Math.max(leftCol, col1 + cols1), left + frozenWidth, width, left, colSizes)
				: layoutAxis(sheet, false, col1, left, left + frozenWidth, left, colSizes);
		Pane pane = new Pane(rows, java.util.Arrays.copyOf(rowSizes, rows.count), cols,
				java.util.Arrays.copyOf(colSizes, cols.count));
		pane.frozenArea.firstRow = 0;
		pane.frozenArea.firstColumn = 0;
		pane.rowAxis.frozenEnd = getCell().getFrozenRows() - 1;
		pane.columnAxis.frozenEnd = getCell().getFrozenCols() - 1;
		return pane;
	}

	/** The pane under pixel x, y, or -1 when the point is outside the view. */
	public int findPane(int x, int y) {
		Panel owner = getOwner();
		if (owner == null || x < 0 || y < 0 || x >= adapter.getSheetWidth() || y >= adapter.getSheetHeight())
			return -1;
		Pane main = getPane(MAIN_PANE, 127);
		return (getCell().getFrozenRows() > 0 && y < main.rows.start ? 0 : 2) + (getCell().getFrozenCols() > 0 && x < main.columns.start ? 0 : 1);
	}

	/** The pixels that count rows (columns) from first take at the view's zoom. */
	private int span(Cell sheet, boolean rows, int first, int count) {
		int sum = 0;
		for (int i = first; i < first + count; i++)
			sum += (rows ? rowPixels(sheet, i) : columnPixels(sheet, i)) * getZoom() / 100;
		return sum;
	}

	/** Makes the pane the one keyboard scrolling applies to. */
	public void activatePane(int index) {
		activePane = index;
	}

	public int getActivePane() {
		return activePane;
	}

	/** The pixel spans (headings, split, rows and columns) of a pane, as a drag reads them. */
	public com.mirafen.n.SpanInfo getSpanInfo(int index, int mask) {
		return new com.mirafen.n.SpanInfo(getPane(index, mask));
	}

	/** The pivot table (data list) of the active sheet that holds the active cell, or null. */
	public com.mirafen.n.biffwriter.SheetRecord getDataList() {
		Cell sheet = getCell();
		Command c = getSelection();
		for (int i = 0; i < sheet.getTableCount(); i++) {
			com.mirafen.n.biffwriter.SheetRecord table = sheet.getTable(i);
			CellRange area = table != null ? table.getRange() : null;
			if (area != null && area.containsPoint(c.getRow(), c.getCol()))
				return table;
		}
		return null;
	}

	public boolean hasDataList() {
		return getDataList() != null;
	}

	/** The context (language, messages) the view's texts come from. */
	public com.mirafen.core.CellContext getLocale() {
		return book.getContext();
	}

	/** Pixel where the row or column index starts in the layout (clamped to the shown part). */
	private static int pixelOf(HeaderLayout l, int index, boolean end) {
		if (l.count == 0 || index < l.items[0].index)
			return l.start;
		for (int i = 0; i < l.count; i++) {
			HeaderLayout.Item it = l.items[i];
			if (it.index == index)
				return end ? it.position + it.getSize() : it.position;
		}
		return l.end;
	}

	/**
	 * Puts into out the pixel bounds in the pane of rows row1..row2 and columns col1..col2 (a
	 * CellRange's left, top, right, bottom).
	 */
	public void getBounds(int pane, int row1, int col1, int row2, int col2, com.mirafen.border.Rect out) {
		Pane p = getPane(pane, 127);
		out.left = pixelOf(p.columns, col1, false);
		out.right = pixelOf(p.columns, col2, true);
		out.top = pixelOf(p.rows, row1, false);
		out.bottom = pixelOf(p.rows, row2, true);
	}

	/** Draws the outline of a range (drag feedback) on the canvas. */
	public void paintRange(int pane, AbstractCanvas canvas, CellRange range) {
		com.mirafen.border.Rect r = new com.mirafen.border.Rect();
		getBounds(pane, range.getLeft(), range.getTop(), range.getRight(), range.getBottom(), r);
		if (r.right > r.left && r.bottom > r.top)
			canvas.strokeRect(r.left, r.top, r.right - r.left, r.bottom - r.top);
	}

	/** Repaints the part of the view a range covers. */
	public void repaintRange(int pane, CellRange range) {
		com.mirafen.border.Rect r = new com.mirafen.border.Rect();
		getBounds(pane, range.getLeft(), range.getTop(), range.getRight(), range.getBottom(), r);
		Panel owner = getOwner();
		if (owner != null)
			owner.repaint(r.left - 1, r.top - 1, r.right - r.left + 3, r.bottom - r.top + 3);
	}

	/** Puts the first cell the pane shows into pos. */
	public void loadPosition(int index, CellPosition pos) {
		Pane pane = getPane(index, 127);
		pos.setPosition(pane.rowAxis.visibleStart, pane.columnAxis.visibleStart);
	}

	/** True when the active sheet is protected: the selection can be set but not dragged. */
	public boolean isLocked() {
		return getCell().isProtected();
	}

	public void requestFocus() {
		Panel owner = getOwner();
		if (owner != null)
			owner.requestFocusInWindow();
	}

	/**
	 * Selects the block col1, row1 .. col2, row2 alone, with the active cell and the anchor given;
	 * notify tells the listeners.
	 */
	public void setSelection(int col1, int row1, int col2, int row2, int activeCol, int activeRow, int anchorCol,
			int anchorRow, boolean notify) {
		getSelection().setSelection(row1, col1, row2, col2, activeRow, activeCol, anchorRow, anchorCol);
		if (notify)
			fireSelectionChanged();
		refresh();
	}

	// ------------------------------------------------------------------ editor in use

	private FocusEditor activeEditor;
	private final EditorState editorState = new EditorState();

	/** Which editor is open on the view (an in-place editor or none) and whether objects are selected. */
	public class EditorState {
		public FocusEditor getControl() {
			return activeEditor;
		}

		/** The selection can be dragged or filled only while no editor is open on the view. */
		public boolean canDragFill() {
			return activeEditor == null;
		}

		/** Object mode: drawing objects are selected instead of cells. */
		public void setObjectMode(boolean on) {
			getSelection().setSelectionType(on ? 1 : 0);
		}
	}

	private ViewEnvironment environment;

	public ViewEnvironment getEnvironment() {
		if (environment == null)
			environment = new ViewEnvironment(this);
		return environment;
	}

	/** The context the view's messages are looked up in. */
	public com.mirafen.core.CellContext getResources() {
		return book.getContext();
	}

	public EditorState getTextEditor() {
		return editorState;
	}

	private final ArrayList<com.mirafen.ui2.ViewComponent> children = new ArrayList<com.mirafen.ui2.ViewComponent>();
	private final ArrayList<Integer> childLayers = new ArrayList<Integer>();

	/** Places a component (an in-place editor) over the view in a layer, higher layers on top. */
	public void addComponent(com.mirafen.ui2.ViewComponent component, boolean visible, int layer) {
		removeComponent(component, false);
		int at = 0;
		while (at < childLayers.size() && childLayers.get(at) <= layer)
			at++;
		children.add(at, component);
		childLayers.add(at, layer);
		component.setVisible(visible);
		repaint();
	}

	/** Takes a component off the view; repaint repaints what it covered. */
	public void removeComponent(com.mirafen.ui2.ViewComponent component, boolean repaint) {
		int at = children.indexOf(component);
		if (at < 0)
			return;
		children.remove(at);
		childLayers.remove(at);
		component.setVisible(false);
		if (repaint)
			repaint();
	}

	/** The components over the view, bottom layer first. */
	public java.util.List<com.mirafen.ui2.ViewComponent> getComponents() {
		return java.util.Collections.unmodifiableList(children);
	}

	/** The editor open on the view (an in-place text editor), or null. */
	public FocusEditor getInlineEditor() {
		return activeEditor;
	}

	/** The editor now open on the view, or null when it closes. */
	public void setActiveEditor(FocusEditor editor) {
		activeEditor = editor;
	}

	// ------------------------------------------------------------------ painting

	/** Column width in pixels at 100%: the width is kept in 1/256 of a character of 7 pixels. */
	static int columnPixels(Cell sheet, int col) {
		return sheet.isColumnHidden(col) ? 0 : (sheet.getColumnWidth(col) * 7 + 128) / 256;
	}

	/** Row height in pixels at 100%: the height is kept in twips, 15 to a pixel at 96 dpi. */
	static int rowPixels(Cell sheet, int row) {
		return sheet.isHidden(row) ? 0 : (sheet.getRowHeight(row) + 7) / 15;
	}

	private boolean showSelection = true;

	/** Whether the selection is drawn. */
	public void setShowSelection(boolean show) {
		showSelection = show;
		refresh();
	}

	/** Paints the view into a component of the given size. */
	public void paint(AbstractCanvas canvas, int width, int height) {
		int freezeRow1 = model != null ? model.getFixedRow() : 0, freezeRows = getCell().getFrozenRows();
		int freezeCol1 = model != null ? model.getFixedCol() : 0, freezeCols = getCell().getFrozenCols();
		draw(canvas, 0, 0, width, height, Math.max(topRow, freezeRow1 + freezeRows),
				Math.max(leftCol, freezeCol1 + freezeCols), null, null, freezeRow1, freezeRows, freezeCol1, freezeCols,
				true, showSelection,
				options.isShowGridLines(), options.isShowHeadings(), options.isSeparatorOnTop(),
				options.isHideObjects(), freezeRows + freezeCols > 0);
	}

	/**
	 * Draws the active sheet into the region x, y, cx, cy starting at row, col. Row heights and
	 * column widths in pixels may be given (otherwise the sheet's are used); the freeze arguments
	 * name rows and columns kept at the top and left.
	 */
	public void draw(AbstractCanvas canvas, int x, int y, int cx, int cy, int row, int col, int[] rowheight,
			int[] colwidth, int freezeRow1, int freezeRows, int freezeCol1, int freezeCols, boolean drawBackground,
			boolean drawSelection, boolean gridLines, boolean headings, boolean separatorOnTop, boolean hideObjects,
			boolean frozen) {
		Cell sheet = getCell();
		int left = x + (headings ? headerWidth : 0);
		int top = y + (headings ? headerHeight : 0);
		GridPainter painter = new GridPainter(sheet, getColorTable(), getZoom(), model != null && model.isShowFormulas());
		painter.showZeroValues = model == null || model.isShowZeroValues();
		if (editing) {
			painter.entry = editBuffer.toString();
			painter.entryRow = editRow;
			painter.entryCol = editCol;
		}
		painter.layout(x, y, cx, cy, left, top, row, col, rowheight, colwidth, freezeRow1, freezeRows, freezeCol1,
				freezeCols, frozen);
		ArrayList<Integer> rowList = painter.rowList, rowPos = painter.rowPos, rowSize = painter.rowSize;
		ArrayList<Integer> colList = painter.colList, colPos = painter.colPos, colSize = painter.colSize;

		if (drawBackground) {
			canvas.setColorPen(0xFFFFFF);
			canvas.fillRect(x, y, cx, cy);
		}
		if (drawSelection && selFillColor >= 0)
			drawSelectionFill(canvas, rowList, rowPos, rowSize, colList, colPos, colSize);
		if (gridLines) {
			canvas.setColorPen(0xD0D7E5);
			for (int i = 0; i < rowList.size(); i++) {
				int ly = rowPos.get(i) + rowSize.get(i) - 1;
				canvas.fillRect(left, ly, x + cx - left, 1);
			}
			for (int i = 0; i < colList.size(); i++) {
				int lx = colPos.get(i) + colSize.get(i) - 1;
				canvas.fillRect(lx, top, 1, y + cy - top);
			}
		}
		painter.drawCells(canvas);
		if (!hideObjects)
			painter.drawObjects(canvas);
		// the headings keep their size; their labels shrink with the rows below 100%
		canvas.setStyleAndPos(book.getDefaultFont(), Math.min(getZoom(), 100), canvas.getScaledYPx());
		if (headings)
			drawHeadings(canvas, x, y, left, top, cx, cy, sheet, rowList, rowPos, rowSize, colList, colPos, colSize);
		if (drawSelection)
			drawSelectionBorder(canvas, rowList, rowPos, rowSize, colList, colPos, colSize);
	}

	private void drawHeadings(AbstractCanvas canvas, int x, int y, int left, int top, int cx, int cy, Cell sheet,
			ArrayList<Integer> rowList, ArrayList<Integer> rowPos, ArrayList<Integer> rowSize, ArrayList<Integer> colList,
			ArrayList<Integer> colPos, ArrayList<Integer> colSize) {
		canvas.setColorPen(0xF0F0F0);
		canvas.fillRect(x, y, cx, headerHeight);
		canvas.fillRect(x, y, headerWidth, cy);
		canvas.setColorPen(0x808080);
		canvas.fillRect(x, top - 1, cx, 1);
		canvas.fillRect(left - 1, y, 1, cy);
		canvas.setColorPen(0x000000);
		// a hidden row or column (no pixels) draws no heading
		for (int j = 0; j < colList.size(); j++) {
			if (colSize.get(j) == 0)
				continue;
			char[] label = getCommands().getColumnLabel(sheet, colList.get(j)).toCharArray();
			int w = canvas.measureChars(label, 0, label.length);
			canvas.drawTextLine(label, 0, label.length, colPos.get(j) + (colSize.get(j) - w) / 2, y + headerHeight - 5);
		}
		for (int i = 0; i < rowList.size(); i++) {
			if (rowSize.get(i) == 0)
				continue;
			char[] label = getCommands().getRowLabel(sheet, rowList.get(i)).toCharArray();
			int w = canvas.measureChars(label, 0, label.length);
			canvas.drawTextLine(label, 0, label.length, x + (headerWidth - w) / 2, rowPos.get(i) + rowSize.get(i) - 4);
		}
	}

	/** The pixel box of a range among the drawn rows and columns, or null when not shown. */
	private static int[] box(RangeBase r, ArrayList<Integer> rowList, ArrayList<Integer> rowPos,
			ArrayList<Integer> rowSize, ArrayList<Integer> colList, ArrayList<Integer> colPos, ArrayList<Integer> colSize) {
		int x1 = -1, y1 = -1, x2 = -1, y2 = -1;
		for (int i = 0; i < rowList.size(); i++) {
			int row = rowList.get(i);
			if (row >= r.getLeft() && row <= r.getRight()) {
				if (y1 < 0)
					y1 = rowPos.get(i);
				y2 = rowPos.get(i) + rowSize.get(i);
			}
		}
		for (int j = 0; j < colList.size(); j++) {
			int col = colList.get(j);
			if (col >= r.getTop() && col <= r.getBottom()) {
				if (x1 < 0)
					x1 = colPos.get(j);
				x2 = colPos.get(j) + colSize.get(j);
			}
		}
		return x1 < 0 || y1 < 0 ? null : new int[] { x1, y1, x2 - x1, y2 - y1 };
	}

	private void drawSelectionFill(AbstractCanvas canvas, ArrayList<Integer> rowList, ArrayList<Integer> rowPos,
			ArrayList<Integer> rowSize, ArrayList<Integer> colList, ArrayList<Integer> colPos, ArrayList<Integer> colSize) {
		canvas.setColorPen(selFillColor);
		Command c = getSelection();
		for (int i = 0; i < c.getCount(); i++) {
			int[] b = box(c.get(i), rowList, rowPos, rowSize, colList, colPos, colSize);
			if (b != null)
				canvas.fillRect(b[0], b[1], b[2], b[3]);
		}
	}

	private void drawSelectionBorder(AbstractCanvas canvas, ArrayList<Integer> rowList, ArrayList<Integer> rowPos,
			ArrayList<Integer> rowSize, ArrayList<Integer> colList, ArrayList<Integer> colPos, ArrayList<Integer> colSize) {
		canvas.setColorPen(selLineColor);
		Command c = getSelection();
		int w = Math.max(selLineWidth, 1);
		for (int i = 0; i < c.getCount(); i++) {
			int[] b = box(c.get(i), rowList, rowPos, rowSize, colList, colPos, colSize);
			if (b == null)
				continue;
			canvas.fillRect(b[0], b[1], b[2], w);
			canvas.fillRect(b[0], b[1] + b[3] - w, b[2], w);
			canvas.fillRect(b[0], b[1], w, b[3]);
			canvas.fillRect(b[0] + b[2] - w, b[1], w, b[3]);
		}
	}
}
