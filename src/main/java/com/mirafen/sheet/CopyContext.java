package com.mirafen.sheet;

import com.mirafen.core.EvalContext;

/**
 * The copy context of sheet contents: the workbook copied into (the target book) and the one
 * copied from, the sheet that receives the copy, the sheet whose names are in scope, and the
 * copy options as flags.
 */
public class CopyContext extends EvalContext {

	/** The whole contents are copied, not only what changed. */
	public static final short FULL_COPY = 0x0001;
	/** Shared members are copied too instead of being shared. */
	public static final short DEEP_COPY = 0x0002;
	/** A whole workbook is copied into another one with the same name table. */
	public static final short WORKBOOK_COPY = 0x0004;
	/** Names are looked up in the target book, not in the current sheet's book. */
	public static final short GLOBAL_NAMES = 0x0008;
	/** The copied formulas are linked into the target book's formula engine. */
	public static final short LINK = 0x4000;
	/** The copy fills objects that are still empty. */
	public static final short INITIAL = (short) 0x8000;

	private Workbook targetBook;
	private Workbook sourceBook;
	private Cell targetSheet;
	private Cell currentSheet;
	private Spreadsheet ranges;
	private short flags;
	private boolean busy;

	public CopyContext() {
	}

	/**
	 * A copy from source into target; a copy between two books resolves names by their text.
	 */
	public CopyContext(Workbook target, Workbook source) {
		super(target);
		this.targetBook = target;
		this.sourceBook = source;
	}

	public void setFlags(short flags) {
		this.flags = flags;
	}

	public short getFlags() {
		return flags;
	}

	private boolean has(int flag) {
		return (flags & flag) != 0;
	}

	/** The ranges of the sheet that the copy covers. */
	public void setRanges(Spreadsheet ranges) {
		this.ranges = ranges;
	}

	public Spreadsheet getRanges() {
		return ranges;
	}

	public Workbook getBook() {
		return targetBook;
	}

	public Workbook book() {
		return targetBook;
	}

	public Workbook getTargetBook() {
		return targetBook;
	}

	public Workbook getSourceBook() {
		return sourceBook;
	}

	public void setTargetSheet(Cell sheet) {
		this.targetSheet = sheet;
	}

	public boolean hasTargetSheet() {
		return targetSheet != null;
	}

	public Cell getTargetSheet() {
		return targetSheet;
	}

	/** The sheet whose names are in scope; the target sheet unless set. */
	public void setCurrentSheet(Cell sheet) {
		this.currentSheet = sheet;
	}

	public Cell currentSheet() {
		return currentSheet != null ? currentSheet : targetSheet;
	}

	/** The identity of the current sheet, as held by sheet-scoped names. */
	public Cell currentSheetId() {
		return currentSheet();
	}

	public boolean isCrossWorkbook() {
		return targetBook != null && sourceBook != null && targetBook != sourceBook;
	}

	public boolean isWorkbookCopy() {
		return has(WORKBOOK_COPY);
	}

	/** Names are taken from the target book by index: a workbook copy keeps its name table. */
	public boolean isLocal() {
		return isWorkbookCopy();
	}

	/** Names must be looked up by text in the target book. */
	public boolean needsResolve() {
		return isCrossWorkbook();
	}

	public boolean isGlobal() {
		return has(GLOBAL_NAMES) || currentSheet() == null;
	}

	public boolean isFullCopy() {
		return has(FULL_COPY);
	}

	public boolean isDeepCopy() {
		return has(DEEP_COPY);
	}

	public boolean isLinkRequested() {
		return has(LINK);
	}

	public boolean isInitial() {
		return has(INITIAL);
	}

	/** Whether a name is being created in the target book for the copy. */
	public boolean isBusy() {
		return busy;
	}

	/**
	 * @return the value set
	 */
	public boolean setBusy(boolean busy) {
		this.busy = busy;
		return busy;
	}
}
