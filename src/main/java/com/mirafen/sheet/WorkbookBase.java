package com.mirafen.sheet;

/**
 * The calculator shared by linked books: the books it calculates (each book's owner and
 * calculator is this), a generation counter stamped on rewritten cells, and invalidation that
 * marks every book for a full calculation.
 */
public class WorkbookBase extends CalcManager {

	protected int generation;
	/** Numbering of calculation passes. */
	protected int version;
	/** The newest book revision reported since the last preparation (then a 0/1 flag). */
	protected int changed;
	/** The last calculation was interrupted. */
	protected boolean interrupted;
	/** A running calculation must go back to the dirty stage (set by invalidate). */
	protected boolean resetPending;

	public WorkbookBase(Workbook book) {
		this.books = new Workbook[] { book };
		book.owner = this;
		book.calculator = this;
	}

	/** Adds a book that refers to (or is referred to by) the books of this calculator. */
	public void addDependent(Workbook book) {
		if (contains(book)) {
			return;
		}
		Workbook[] grown = new Workbook[books.length + 1];
		System.arraycopy(books, 0, grown, 0, books.length);
		grown[books.length] = book;
		books = grown;
		book.owner = this;
		book.calculator = this;
		linked = true;
		invalidate();
	}

	public boolean contains(Workbook book) {
		for (Workbook b : books) {
			if (b == book) {
				return true;
			}
		}
		return false;
	}

	public int generation() {
		return generation;
	}

	/**
	 * A book of this calculator changed at revision: the next calculation must not be skipped
	 * and rebuilds its queues (a version at Short.MAX_VALUE forces the rebuild).
	 */
	public void markChanged(int revision) {
		if (revision > changed) {
			changed = revision;
		}
		version = Short.MAX_VALUE;
	}

	public boolean wasInterrupted() {
		return interrupted;
	}

	/** Every book must be calculated in full at the next calculation. */
	public void invalidate() {
		generation++;
		resetPending = true;
		version = Short.MAX_VALUE;
		for (Workbook b : books) {
			b.needsFullCalc = true;
			b.dirty = true;
		}
	}
}
