package com.mirafen.sheet;

import com.mirafen.CellException;
import com.mirafen.ExcelVersion;
import com.mirafen.border.Palette;
import com.mirafen.border.TextStyle;
import com.mirafen.core.CellContext;
import com.mirafen.core.Criteria;
import com.mirafen.core.NumberFormatSpec;
import com.mirafen.core.TokenScanner;
import com.mirafen.formula.BaseFunction;
import com.mirafen.formula.Formula;
import com.mirafen.formula.SheetEngine;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The workbook model: its sheets, defined names, fonts, styles and palette, the formula engine
 * (a FormulaManager, formula.SheetEngine) with the calculator it made for this book, and the
 * update, edit and undo state around changes. Every change raises the revision that the
 * calculator compares cell revisions against.
 */
public class Workbook {

	/** The calculator (formula.Recalculator) of this book and of the books linked to it. */
	public CalcManager calculator;
	public CalcManager owner;
	/** The formula engine, reached through the sheet's interface. */
	public FormulaManager formulaEngine;
	public boolean dirty;
	public boolean closed;
	public boolean needsFullCalc = true;
	/** Iterative calculation of circular references. */
	public boolean iterate;
	public double maxChange = 0.001;
	public int maxIterations = 100;
	public boolean recordTrace;
	/** Functions and names known under their _xlfn. prefix. */
	public HashMap<String, BaseFunction> xlfnFunctions;
	public ArrayList<String> xlfnNames;
	public boolean keepVml = true;
	public boolean regenerateShapeXml;
	public char csvSeparator = '\t';
	public boolean inlineCellText;
	public boolean ignoreEmptyCellInParsing;
	public int dropDownBkColor = 0xFFFFFF;
	public String dropDownFontName;
	public int dropDownFontSize;
	public boolean dropDownItemsSorted;
	public ExcelVersion bookVersion;
	/** Raised by every change; a cell's revision is the value it had when the cell changed. */
	public int revision;

	public final CellContext context;
	private final boolean snapshot;
	private final WorkbookList books = new WorkbookList();
	private final ArrayList<Cell> sheets = new ArrayList<Cell>();
	private final ArrayList<DefinedName> names = new ArrayList<DefinedName>();
	private final ArrayList<CellSlot> slots = new ArrayList<CellSlot>();
	private final ArrayList<Expression> expressions = new ArrayList<Expression>();
	private final ArrayList<TextStyle> fonts = new ArrayList<TextStyle>();
	private final ArrayList<ShapeRecord> formats = new ArrayList<ShapeRecord>();
	private final ArrayList<Criteria> criteria = new ArrayList<Criteria>();
	private final ArrayList<Object> listeners = new ArrayList<Object>();
	private final ArrayList<Object> stateListeners = new ArrayList<Object>();
	private final Palette palette = new Palette();
	private final NameFactory nameFactory = new NameFactory();
	private TextStyle defaultFont;
	private ShapeRecord defaultFormat;
	private String name = "Book1";
	private String fullName;
	private int activeSheet;
	private int initDepth;
	private boolean initialized;
	private boolean loaded = true;
	private int updateDepth;
	private int editDepth;
	private int lockDepth;
	private boolean silent;
	private boolean recalcPending;
	private int calculatedRevision = -1;

	/** A null context (View's default constructor) gets a context of the default locale. */
	public Workbook(CellContext context) {
		this(context != null ? context : new CellContext(), false);
	}

	/** A snapshot book (for undo) has no calculator of its own and starts without sheets. */
	public Workbook(CellContext context, boolean snapshot) {
		this.context = context;
		this.snapshot = snapshot;
		this.books.add(this);
		SheetEngine engine = new SheetEngine();
		this.formulaEngine = engine;
		engine.init(books, context);
		if (!snapshot) {
			this.calculator = engine.createCalculator(this);
			if (this.calculator == null) {
				new WorkbookBase(this);
			}
			this.owner = this.calculator;
		}
		this.defaultFont = new TextStyle("Arial", 200, false, false);
		this.fonts.add(defaultFont);
		this.defaultFormat = new ShapeRecord();
		this.formats.add(defaultFormat);
		this.criteria.add(new Criteria());
	}

	private static final java.util.Map<Object, Workbook> REGISTRY = new java.util.WeakHashMap<Object, Workbook>();

	/** Registers the book under a key (an owner of change groups finds its book by it). */
	public static void register(Object key, Workbook book) {
		synchronized (REGISTRY) {
			if (book == null) {
				REGISTRY.remove(key);
			} else {
				REGISTRY.put(key, book);
			}
		}
	}

	/** The book registered under key, or null. */
	public static Workbook lookup(Object key) {
		synchronized (REGISTRY) {
			return REGISTRY.get(key);
		}
	}

	// ---------------------------------------------------------------- life cycle

	public void beginInit() {
		initDepth++;
	}

	public void endInit() {
		if (initDepth > 0 && --initDepth == 0) {
			initialized = true;
		}
	}

	public boolean isInitialized() {
		return initialized;
	}

	/** A new book: one empty sheet. */
	public void initialize() {
		if (sheets.isEmpty()) {
			insertSheets(0, 1);
		}
		initialized = true;
	}

	/** Makes the book ready for use: at least one sheet and pending engine work flushed. */
	public void prepare() {
		if (sheets.isEmpty()) {
			insertSheets(0, 1);
		}
		formulaEngine.flushIfDirty();
	}

	/** Brings pending engine state in line; with all set every pending list is applied. */
	public void flush(boolean all, boolean recalc) {
		if (all) {
			formulaEngine.flushAll();
		} else {
			formulaEngine.flushIfDirty();
		}
		if (recalc) {
			recalc();
		}
	}

	public void dispose() {
		closed = true;
		sheets.clear();
		names.clear();
		listeners.clear();
		stateListeners.clear();
		books.remove(this);
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public boolean isModified() {
		return revision != calculatedRevision;
	}

	public boolean isSnapshot() {
		return snapshot;
	}

	// ---------------------------------------------------------------- context and engine

	public CellContext getContext() {
		return context;
	}

	/** The document context a snapshot of this book is made in. */
	public CellContext getDocument() {
		return context;
	}

	public CellContext getStyleContext() {
		return context;
	}

	public NumberFormatSpec getSettings() {
		return context.getSettings();
	}

	public FormulaManager getEngine() {
		return formulaEngine;
	}

	/** Builds the formulas that refer to ranges of this book. */
	public FormulaBuilder getFormulaBuilder() {
		return new FormulaBuilder(this);
	}

	public FormulaManager getFormulaManager() {
		return formulaEngine;
	}

	public WorkbookList getBooks() {
		return books;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The path the book was read from or written to, else its name. */
	public String getFullName() {
		return fullName != null ? fullName : name;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	/** Recalculates the formulas that changed since the last calculation. */
	public void recalc() {
		calculate(needsFullCalc);
	}

	/** Recalculates every formula. */
	public void recalcAll() {
		calculate(true);
	}

	private void calculate(boolean full) {
		if (calculator == null) {
			// A snapshot book has no calculator: its values are copies, not results to compute.
			return;
		}
		try {
			formulaEngine.calculateBook(this, false, full);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return;
		}
		needsFullCalc = false;
		dirty = false;
		recalcPending = false;
		calculatedRevision = revision;
	}

	/** Called by the calculator when a calculation ends. */
	public void endRecalc(boolean restore, boolean skipClear) {
		if (!restore) {
			dirty = false;
			needsFullCalc = false;
			calculatedRevision = revision;
		}
		if (!skipClear) {
			recalcPending = false;
		}
	}

	public void setRecalcPending(boolean pending) {
		recalcPending = pending;
	}

	public boolean isRecalcPending() {
		return recalcPending;
	}

	/** Book-level formula slots (defined names' values and other formulas outside cells). */
	public int slotCount() {
		return slots.size();
	}

	public CellSlot getSlot(int i) {
		return slots.get(i);
	}

	public CellSlot addSlot(FormulaHandle formula) {
		CellSlot slot = new CellSlot(this, formula);
		slots.add(slot);
		return slot;
	}

	public int getExpressionCount() {
		return expressions.size();
	}

	public Expression getExpression(int i) {
		return expressions.get(i);
	}

	public void addExpression(Expression expression) {
		expressions.add(expression);
	}

	public void removeExpression(Expression expression) {
		expressions.remove(expression);
	}

	private ReferenceParser referenceParser;
	private com.mirafen.h.OutputSink writer;
	private int writtenRevision;

	/** The parser of reference and formula texts for this book. */
	public ReferenceParser getParser() {
		if (referenceParser == null) {
			referenceParser = new ReferenceParser();
			referenceParser.book = this;
		}
		return referenceParser;
	}

	/** The sink the book is being written to, or null. */
	public com.mirafen.h.OutputSink getWriter() {
		return writer;
	}

	public void setWriter(com.mirafen.h.OutputSink writer) {
		this.writer = writer;
		this.writtenRevision = revision;
	}

	/** Changes made since the writer last took the book. */
	public boolean hasPendingWrites() {
		return writer != null && writtenRevision != revision;
	}

	/** The writer has taken the book as it is now. */
	public void markWritten() {
		writtenRevision = revision;
	}

	private boolean autoRecalc = true;

	/** The file the book was read from or saved to, or null. */
	public String getFileName() {
		return fullName;
	}

	public void setFileName(String fileName) {
		this.fullName = fileName;
	}

	public boolean isAutoRecalc() {
		return autoRecalc;
	}

	public void setAutoRecalc(boolean autoRecalc) {
		this.autoRecalc = autoRecalc;
	}

	public CellContext context() {
		return context;
	}

	/** The context whose date system (1900 or 1904) turns dates into serial numbers. */
	public CellContext getDateBase() {
		return context;
	}

	/**
	 * Marks, for the formula engine's sweep, the sheet references used by the formulas this book
	 * holds: those of the cells (with cells), of the defined names and book slots, of the
	 * validations (with validations) and of the conditional formats and sheet formulas (with
	 * formats). With check, an interruption of the context stops the marking.
	 */
	public void markReferences(boolean cells, boolean skipNames, Object filter, boolean validations, boolean formats,
			boolean check, short flags) throws InterruptedException {
		if (!skipNames) {
			for (DefinedName n : names) {
				markFormula(n.formula);
			}
		}
		for (CellSlot slot : slots) {
			markFormula(slot.formula);
		}
		for (Cell sheet : sheets) {
			if (check) {
				context.checkInterrupted();
			}
			if (cells) {
				for (int r = 0; r <= sheet.getLastRow(); r++) {
					SheetRow row = sheet.existingRow(r);
					for (int c = 0; row != null && c < row.size; c++) {
						if (row.cells[c] != null) {
							markFormula(row.cells[c].formula);
						}
					}
				}
			}
			if (validations) {
				for (int i = 0; i < sheet.getValidationCount(); i++) {
					markFormula(sheet.getValidation(i).formula1);
					markFormula(sheet.getValidation(i).formula2);
				}
			}
			if (formats) {
				for (int g = 0; g < sheet.getFormatGroupCount(); g++) {
					FormatGroup group = sheet.getFormatGroup(g);
					for (int i = 0; i < group.getRuleCount(); i++) {
						markFormula(group.getRule(i).condition1.formula);
						markFormula(group.getRule(i).condition2.formula);
					}
				}
				markFormula(sheet.getSheetFormula());
			}
		}
	}

	private static void markFormula(FormulaHandle handle) {
		if (!(handle instanceof Formula)) {
			return;
		}
		for (com.mirafen.formula.FormulaToken t = ((Formula) handle).head; t != null; t = t.next) {
			if (t instanceof com.mirafen.formula.SheetRefBase && ((com.mirafen.formula.SheetRefBase) t).sheetRef != null) {
				((com.mirafen.formula.SheetRefBase) t).sheetRef.markUsed();
			}
		}
	}

	/**
	 * Becomes a copy of another book (for undo snapshots): its sheets with their cells, layout
	 * and settings, its names and its default font.
	 */
	public void copy(Workbook from, CopyContext context) {
		// The sheet objects are kept where they exist, so views that hold them stay valid.
		while (sheets.size() > from.sheets.size()) {
			sheets.remove(sheets.size() - 1);
		}
		for (int i = 0; i < from.sheets.size(); i++) {
			Cell source = from.sheets.get(i);
			Cell copy;
			if (i < sheets.size()) {
				copy = sheets.get(i);
				copy.clear();
				copy.setName(source.getName());
			} else {
				copy = new Cell(this, i, source.getName());
				sheets.add(copy);
			}
			copy.copyStructure(source);
			copy.copySettings(source);
			copy.copyCells(source);
			copy.setProperties(source.getProperties());
		}
		names.clear();
		for (DefinedName n : from.names) {
			Cell scope = n.scope == null ? null : sheets.get(n.scope.getIndex());
			DefinedName copy = new DefinedName(this, n.name, scope, n.flags);
			copy.formula = n.formula;
			copy.comment = n.comment;
			copy.index = names.size();
			names.add(copy);
		}
		defaultFont.fontName = from.defaultFont.fontName;
		defaultFont.fontSize = from.defaultFont.fontSize;
		activeSheet = Math.min(from.activeSheet, Math.max(0, sheets.size() - 1));
		changed();
	}

	/**
	 * Tells the state listeners that the cells' state changed (after an undo or redo step).
	 */
	public void updateState(boolean clearOnChange, boolean userInitiated, Object source, boolean notifyListeners,
			boolean recalc, boolean notifyFormatting, short cellState) throws InterruptedException {
		if (recalc) {
			recalc();
		}
		if (notifyListeners) {
			for (Object listener : stateListeners.toArray()) {
				if (listener != source && listener instanceof StateChangeListener) {
					((StateChangeListener) listener).applyState(clearOnChange, userInitiated, notifyFormatting, cellState);
				}
			}
		}
	}

	/** Drops the sheets' cached data after a calculation. */
	public void clearCache() {
		for (Cell sheet : sheets) {
			sheet.clearCache();
		}
	}

	/** Drops the cached data before the book's references are rebuilt. */
	public void reset() {
		clearCache();
	}

	/** The step a date series fill of this book takes when none is given: one unit. */
	public int getDefaultStep() {
		return 1;
	}

	/** The height and hidden state a row has when nothing was set for it. */
	public Cell.RowInfo getDefaultRowInfo() {
		return new Cell.RowInfo(Cell.DEFAULT_ROW_HEIGHT, false);
	}

	/** The context records of this book are cloned in (within the book). */
	public CopyContext getCloneInfo() {
		return new CopyContext(this, this);
	}

	// ---------------------------------------------------------------- sheets

	public int getSheetCount() {
		return sheets.size();
	}

	public int sheetCount() {
		return sheets.size();
	}

	public Cell getSheet(int index) {
		return sheets.get(index);
	}

	/** The sheets as the calculator walks them (a sheet is a Row of cell stores). */
	public int rowCount() {
		return sheets.size();
	}

	public Row getRow(int index) {
		return sheets.get(index);
	}

	public Cell getActiveSheet() {
		return sheets.isEmpty() ? null : sheets.get(Math.min(activeSheet, sheets.size() - 1));
	}

	public int getActiveSheetIndex() {
		return activeSheet;
	}

	/** The active sheet is protected. */
	public boolean isProtected() {
		Cell active = getActiveSheet();
		return active != null && active.isProtected();
	}

	public void setActiveSheet(int index) {
		if (index < 0 || index >= sheets.size()) {
			throw new IndexOutOfBoundsException("sheet " + index);
		}
		activeSheet = index;
	}

	/** The sheet of that name (case is ignored), or null. */
	public Cell sheetByName(String sheetName) {
		for (Cell sheet : sheets) {
			if (sheet.getName().equalsIgnoreCase(sheetName)) {
				return sheet;
			}
		}
		return null;
	}

	/** Inserts count new sheets before index, named SheetN with the first free N. */
	public void insertSheets(int index, int count) {
		if (index < 0 || index > sheets.size()) {
			throw new IndexOutOfBoundsException("sheet " + index);
		}
		for (int i = 0; i < count; i++) {
			int n = sheets.size() + 1;
			while (sheetByName("Sheet" + n) != null) {
				n++;
			}
			sheets.add(index + i, new Cell(this, index + i, "Sheet" + n));
		}
		renumberSheets();
		if (index < sheets.size() - count) {
			// old sheet i is now sheet order[i]
			int[] order = new int[sheets.size() - count];
			for (int i = 0; i < order.length; i++) {
				order[i] = i < index ? i : i + count;
			}
			formulaEngine.reorderSheets(this, order);
		}
		changed();
	}

	/**
	 * Makes this book's sheets copies of the sheets of another book (their frozen panes too), its active sheet too. All sheets
	 * are named first: a copied formula finds the sheets it names by their names.
	 */
	public void copySheetsFrom(Workbook from) {
		int count = from.getSheetCount(), old = getSheetCount();
		insertSheets(old, count);
		if (old > 0)
			deleteSheets(0, old);
		for (int i = 0; i < count; i++)
			getSheet(i).setName(from.getSheet(i).getName());
		for (int i = 0; i < count; i++) {
			getSheet(i).copy(from.getSheet(i), new CopyContext(this, from));
			getSheet(i).setFrozen(from.getSheet(i).getFrozenRows(), from.getSheet(i).getFrozenCols());
		}
		setActiveSheet(from.getActiveSheetIndex());
	}

	/** Deletes count sheets from index on; at least one sheet stays. */
	public void deleteSheets(int index, int count) {
		if (index < 0 || count <= 0 || index + count > sheets.size() || count >= sheets.size()) {
			throw new IndexOutOfBoundsException("sheets " + index + "+" + count);
		}
		for (int i = 0; i < count; i++) {
			Cell sheet = sheets.remove(index);
			for (int k = names.size(); k-- > 0;) {
				if (names.get(k).scope == sheet) {
					names.remove(k);
				}
			}
		}
		renumberSheets();
		renumberNames();
		// references to the deleted sheets are clipped, then the later sheets move down
		formulaEngine.shiftSheets(this, index, index + count - 1, -count);
		int[] order = new int[sheets.size() + count];
		for (int i = 0; i < order.length; i++) {
			order[i] = i < index ? i : Math.max(index, i - count);
		}
		formulaEngine.reorderSheets(this, order);
		if (activeSheet >= sheets.size()) {
			activeSheet = sheets.size() - 1;
		}
		changed();
	}

	/** Moves a sheet to another position; the active sheet stays the same sheet. */
	public void moveSheet(int from, int to) {
		Cell active = getActiveSheet();
		sheets.add(to, sheets.remove(from));
		// old sheet i is now sheet order[i]; the high bit marks the moved sheet
		int[] order = new int[sheets.size()];
		for (int i = 0; i < order.length; i++) {
			order[sheets.get(i).index] = i;
		}
		order[from] |= Integer.MIN_VALUE;
		formulaEngine.reorderSheets(this, order);
		renumberSheets();
		activeSheet = active.index;
		changed();
	}

	private void renumberSheets() {
		for (int i = 0; i < sheets.size(); i++) {
			sheets.get(i).index = i;
		}
	}

	void changed() {
		revision++;
		dirty = true;
		if (calculator instanceof WorkbookBase) {
			((WorkbookBase) calculator).markChanged(revision);
		}
		if (calculator != null) {
			formulaEngine.onBookChanged(this);
		}
	}

	// ---------------------------------------------------------------- defined names

	public int getNameCount() {
		return names.size();
	}

	public DefinedName getDefinedNameRecord(int index) {
		return names.get(index);
	}

	public DefinedName nameById(int index) {
		return index >= 0 && index < names.size() ? names.get(index) : null;
	}

	/** The formula reference of a name, for the passes that rewrite formulas. */
	public DefinedName getNameRef(int index) {
		return names.get(index);
	}

	/** A name of the book scope (case ignored), or null. */
	public DefinedName getGlobalName(String text) {
		return findName(text, null);
	}

	/** The name of that text in scope (a sheet; null for the book scope), or null. */
	public DefinedName findName(String text, Cell scope) {
		for (DefinedName n : names) {
			if (n.scope == scope && n.name.equalsIgnoreCase(text)) {
				return n;
			}
		}
		return null;
	}

	/** A name visible from a sheet: the sheet's own first, then the book's. */
	public DefinedName lookupName(String text, Cell sheet) {
		DefinedName n = sheet != null ? findName(text, sheet) : null;
		return n != null ? n : findName(text, null);
	}

	public NameFactory getNameFactory() {
		return nameFactory;
	}

	/** Maps name options to the flag bits of a DefinedName. */
	public static final class NameFactory {
		/** 0x20000000 asks for a hidden name. */
		public int flagOf(int option) {
			return (option & 0x20000000) != 0 ? DefinedName.HIDDEN : 0;
		}
	}

	/**
	 * Adds (or, with replace, redefines) a name. The formula text (without '=') is parsed at
	 * row, col of scope (a sheet, or null for the book).
	 */
	public DefinedName addName(Cell scope, String formulaText, int row, int col, String text, String comment, int flags,
			boolean replace) throws CellException {
		if (text == null || !isValidName(text)) {
			throw new SheetException(RefException.INVALID);
		}
		DefinedName n = findName(text, scope);
		if (n != null && !replace) {
			throw new SheetException(RefException.INVALID);
		}
		if (n == null) {
			n = new DefinedName(this, text, scope, flags);
			n.index = names.size();
			names.add(n);
		} else {
			n.flags = flags;
		}
		n.comment = comment;
		if (formulaText != null) {
			n.formula = (Formula) formulaEngine.parse(formulaText, this, scope, row, col, 0, null, getSettings());
		}
		formulaEngine.updateNameReferences(n);
		changed();
		return n;
	}

	/** Defines (or redefines) a name from a formula text. */
	public DefinedName setName(String text, String formulaText, Cell scope) throws CellException {
		return addName(scope, formulaText, 0, 0, text, null, 0, true);
	}

	public void deleteName(DefinedName n) {
		if (names.remove(n)) {
			// formulas that still use the name now find it undefined (#NAME?)
			n.formula = null;
			renumberNames();
			formulaEngine.updateNameReferences(n);
			changed();
		}
	}

	/** Sets a built-in sheet name (id, e.g. 13 the filter area) to a reference text. */
	void setBuiltinName(Cell sheet, int id, String text) throws RefException {
		String builtin = "_xlnm." + id;
		DefinedName n = findName(builtin, sheet);
		if (n == null) {
			n = new DefinedName(this, builtin, sheet, DefinedName.BUILTIN | DefinedName.HIDDEN);
			n.index = names.size();
			names.add(n);
		}
		n.formula = text == null ? null
				: (Formula) formulaEngine.parse(text, this, sheet, 0, 0, 0, null, getSettings());
		sheet.setProperty(id, n.formula);
		changed();
	}

	/** The sheet's definition (its sheet formula, property 13) as text, or null. */
	public String getSheetDefinition(Cell sheet, NumberFormatSpec spec) {
		Object value = sheet.getProperty(13);
		return value instanceof Reference ? FormulaRef.formatReference(this, (Reference) value, 0, 0, spec) : null;
	}

	/** Sets the sheet's definition from text (null removes it). */
	public void setSheetDefinition(Cell sheet, String text, NumberFormatSpec spec) throws CellException {
		sheet.setProperty(13, text == null ? null : FormulaRef.parseReference(this, text, 0, 0, spec));
		changed();
	}

	private void renumberNames() {
		for (int i = 0; i < names.size(); i++) {
			names.get(i).index = i;
		}
	}

	/** A name starts with a letter, '_' or '\' and holds letters, digits, '_', '.' and '\'; it is not a cell address. */
	public static boolean isValidName(String text) {
		if (text.isEmpty() || !(Character.isLetter(text.charAt(0)) || text.charAt(0) == '_' || text.charAt(0) == '\\')) {
			return false;
		}
		for (int i = 1; i < text.length(); i++) {
			char c = text.charAt(i);
			if (!(Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '\\')) {
				return false;
			}
		}
		return !text.matches("(?i)[A-Z]{1,3}[0-9]+") && !text.matches("(?i)R[0-9]*C[0-9]*");
	}

	/** Compares the rest of two scanned names, ignoring case unless exact. */
	public static boolean namesEqual(TokenScanner a, TokenScanner b, boolean exact) {
		int n = a.remaining();
		if (n != b.remaining()) {
			return false;
		}
		for (int i = 0; i < n; i++) {
			char x = a.chars[a.pos + i];
			char y = b.chars[b.pos + i];
			if (x != y && (exact || Character.toUpperCase(x) != Character.toUpperCase(y))) {
				return false;
			}
		}
		return true;
	}

	// ---------------------------------------------------------------- fonts, formats, palette

	public Palette getPalette() {
		return palette;
	}

	public TextStyle getDefaultFont() {
		return defaultFont;
	}

	public TextStyle getDefaultTextStyle() {
		return defaultFont;
	}

	public TextStyle getDefaultStyle() {
		return defaultFont;
	}

	public String getDefaultFontName() {
		return defaultFont.fontName;
	}

	public int getDefaultFontSize() {
		return defaultFont.fontSize;
	}

	/** The default font's style bits (bold 1, italic 2). */
	public int getDefaultFontStyle() {
		return (defaultFont.isBold() ? 1 : 0) | (defaultFont.isItalic() ? 2 : 0);
	}

	/** Sets the default font (size in twips). */
	public void setDefaultFont(String fontName, int size) {
		defaultFont.fontName = fontName;
		defaultFont.fontSize = size;
		changed();
	}

	/** The font table entry equal to style, added when missing. */
	public TextStyle internFont(TextStyle style) {
		for (TextStyle f : fonts) {
			if (f.equals(style)) {
				return f;
			}
		}
		fonts.add(style);
		return style;
	}

	public TextStyle addTextStyle(TextStyle style) {
		return internFont(style);
	}

	/** A style as the book keeps it: null means the default font. */
	public TextStyle resolveStyle(TextStyle style) {
		return style == null ? defaultFont : internFont(style);
	}

	public int getFontCount() {
		return fonts.size();
	}

	public TextStyle getFont(int i) {
		return fonts.get(i);
	}

	public ShapeRecord getDefaultFormat() {
		return defaultFormat;
	}

	public ShapeRecord getDefaultShape() {
		return defaultFormat;
	}

	/** The format table entry equal to record, added when missing. */
	public ShapeRecord register(ShapeRecord record) {
		for (ShapeRecord r : formats) {
			if (r.sameAs(record)) {
				return r;
			}
		}
		formats.add(record);
		return record;
	}

	public int getCriteriaCount() {
		return criteria.size();
	}

	private com.mirafen.n.biffwriter.ShapeList shapeList;

	/** The pivot caches of the book, made on first use (SheetWriter writes them). */
	public com.mirafen.n.biffwriter.ShapeList getShapeList() {
		if (shapeList == null) {
			shapeList = new com.mirafen.n.biffwriter.ShapeList(this);
		}
		return shapeList;
	}

	/** The format criteria (number formats with conditions) by index; missing ones are made. */
	public Criteria getCriteria(int index) {
		while (criteria.size() <= index) {
			criteria.add(new Criteria(criteria.size(), true));
		}
		return criteria.get(index);
	}

	/** The value (number) formats of the book: its format criteria table. */
	public int getValueFormatCount() {
		return criteria.size();
	}

	public Criteria getValueFormat(int index) {
		return criteria.get(index);
	}

	public Criteria getDefaultCriteria() {
		return criteria.get(0);
	}

	/** The book's format criteria at the index of the given one. */
	public Criteria evaluate(Criteria criteria) {
		return getCriteria(criteria.index);
	}

	/** Column widths are kept in characters (rather than 1/256 of a character) in Lotus-compatible books. */
	public boolean widthInCharacters() {
		for (Cell sheet : sheets) {
			if (sheet.lotusMode) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- updates, edits, listeners

	public void addListener(Object listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(Object listener) {
		listeners.remove(listener);
	}

	public Object[] getListeners() {
		return listeners.toArray();
	}

	public void addStateListener(Object listener) {
		if (!stateListeners.contains(listener)) {
			stateListeners.add(listener);
		}
	}

	public void removeStateListener(Object listener) {
		stateListeners.remove(listener);
	}

	/**
	 * Asks the SelectionListeners whether cells row1..row2, col1..col2 may be modified by undo,
	 * redo or recalculation; id is the undo state or sheet index of the change. True when one
	 * vetoes.
	 */
	public boolean fireBeforeModify(com.mirafen.CellModifyEvent.ModifyAction action, int id, int row1, int col1,
			int row2, int col2, int oldRow1, int oldCol1, int oldRow2, int oldCol2, int moved) {
		boolean veto = false;
		for (Object l : getListeners())
			if (l instanceof SelectionListener && ((SelectionListener) l).fireStartCellModify(action, row1, col1, row2,
					col2, oldRow1, oldCol1, oldRow2, oldCol2, moved, moved))
				veto = true;
		return veto;
	}

	/** Tells the SelectionListeners that cells were modified (see fireBeforeModify). */
	public void fireAfterModify(com.mirafen.CellModifyEvent.ModifyAction action, int id, int row1, int col1,
			int row2, int col2, int oldRow1, int oldCol1, int oldRow2, int oldCol2, int moved) {
		for (Object l : getListeners())
			if (l instanceof SelectionListener)
				((SelectionListener) l).fireEndCellModify(action, row1, col1, row2, col2, oldRow1, oldCol1, oldRow2,
						oldCol2, moved, moved);
	}

	/** A recalculation modified cells: tells the SelectionListeners, and that a cell was recalculated. */
	public void fireModify(com.mirafen.CellModifyEvent.ModifyAction action, int sheetIndex, int row1, int col1,
			int row2, int col2, int oldRow1, int oldCol1, int oldRow2, int oldCol2, int moved) {
		fireAfterModify(action, sheetIndex, row1, col1, row2, col2, oldRow1, oldCol1, oldRow2, oldCol2, moved);
		for (Object l : getListeners())
			if (l instanceof SelectionListener)
				((SelectionListener) l).onCellRecalc();
	}

	public Object[] getStateListeners() {
		return stateListeners.toArray();
	}

	public void beginUpdate() {
		updateDepth++;
	}

	/** Ends an update; the outermost end recalculates when the book changed during it. */
	public void endUpdate() {
		if (updateDepth > 0 && --updateDepth == 0 && isModified() && !silent) {
			recalc();
		}
	}

	public boolean isUpdating() {
		return updateDepth > 0;
	}

	public void beginEdit() {
		editDepth++;
	}

	public void endEdit() {
		if (editDepth > 0 && --editDepth == 0) {
			silent = false;
		}
	}

	public boolean isEditing() {
		return editDepth > 0;
	}

	/** While silent, changes raise no events and end no update with a recalculation. */
	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public boolean isSilent() {
		return silent;
	}

	public void lock() {
		lockDepth++;
	}

	public void unlock() {
		if (lockDepth > 0) {
			lockDepth--;
		}
	}

	public boolean isLocked() {
		return lockDepth > 0;
	}

	// ---------------------------------------------------------------- drawing parts

	/** Images the book holds itself (chart fills and pictures), one per distinct content. */
	public com.mirafen.drawing.ImageStore imageStore = new com.mirafen.drawing.ImageStore();
	private final java.util.List<String> imagePaths = new java.util.ArrayList<String>();
	private final java.util.List<String> webExtensionImages = new java.util.ArrayList<String>();
	private final DrawingInfo drawingInfo = new DrawingInfo();

	/** Media part paths read with the book, so new images are not written under their names. */
	public java.util.List<String> getImagePaths() {
		return imagePaths;
	}

	/** Image part paths of web extensions read with the book. */
	public java.util.List<String> getWebExtensionImages() {
		return webExtensionImages;
	}

	public DrawingInfo getDrawingInfo() {
		return drawingInfo;
	}

	private com.mirafen.drawing.BookRef drawingGroup;

	/** The drawing group of the book's charts, whose colours come from the book's palette. */
	public com.mirafen.drawing.BookRef getDrawingGroup() {
		if (drawingGroup == null) {
			drawingGroup = new com.mirafen.drawing.BookRef(this, () -> palette);
		}
		return drawingGroup;
	}

	private final com.mirafen.format.FormatTable formatTable = new com.mirafen.format.FormatTable();

	/** The preset formats of the book's charts. */
	public com.mirafen.format.FormatContext getFormatContext() {
		return formatTable;
	}

	/** Bookkeeping of the drawing parts: dirty once objects were added after the read. */
	public static class DrawingInfo {
		public boolean dirty;
	}

	/** Starts an undoable edit of this book, named by the given text. */
	public com.mirafen.tool.ViewEvent create(String label) {
		UndoableAction action = UndoableAction.forSheet(this);
		action.label = label;
		return action;
	}

	/** The book's display preferences. */
	public static class Preferences {
		/** Whether chart pages are laid out for a large zoom: their grid is fitted to half the view. */
		boolean largeZoom;

		public boolean isLargeZoom() {
			return largeZoom;
		}

		/** Brings the preferences up to date before a layout reads them; they are plain values, so there is nothing to read again. */
		public void refresh() {
		}
	}

	/** The book's display preferences, also read as its settings. */
	public final Preferences settings = new Preferences();

	public Preferences getPreferences() {
		return settings;
	}
}
