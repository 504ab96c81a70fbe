package com.mirafen.sheet;

import java.util.ArrayList;

/**
 * The books a formula engine serves: the book that created it and the books linked to it.
 */
public class WorkbookList {

	private final ArrayList<Workbook> books = new ArrayList<Workbook>();
	private CopyContext evalContext;

	public int size() {
		return books.size();
	}

	public Workbook get(int i) {
		return books.get(i);
	}

	public boolean contains(Workbook book) {
		return books.contains(book);
	}

	public void add(Workbook book) {
		if (!books.contains(book)) {
			books.add(book);
		}
	}

	public void remove(Workbook book) {
		books.remove(book);
	}

	/** The context formulas are copied in when they are rewritten within these books. */
	public CopyContext getEvalContext() {
		if (evalContext == null) {
			evalContext = new CopyContext();
		}
		return evalContext;
	}
}
