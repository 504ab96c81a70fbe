/*
 * Supplies a fixed, read-only EditContext for a CellEnvironment and a CellContext. The constructor
 * builds the data source, a reset palette, a text style and a "General" format once, and the
 * getters return those same objects. Bindings are built on first request. Selection, events and
 * resolve return null, and the change callbacks do nothing. isReadOnly is true, the other state
 * checks are false, and copying throws UnsupportedOperationException.
 */
package com.mirafen.chart;

import com.mirafen.border.Palette;
import com.mirafen.border.TextStyle;
import com.mirafen.core.CellContext;
import com.mirafen.core.Copyable;
import com.mirafen.core.Criteria;
import com.mirafen.core.EvalContext;
import com.mirafen.core.ReferenceObject;
import com.mirafen.core.CellSink;
import com.mirafen.model.Bindings;
import com.mirafen.core2.CellModel;
import com.mirafen.model.ResolveKey;
import com.mirafen.sheet.CellEvents;
import com.mirafen.sheet.CellStateListener;

class DefaultEditContext extends ReferenceObject implements EditContext {

	private CellContext book;

	private CellEnvironment document;

	private SeriesDataSource layout;

	private TextStyle styles;

	private Palette numberFormats;

	private Criteria borders;

	private Bindings attributes;

	DefaultEditContext(CellEnvironment document, CellContext book) {
		this.document = document;
		this.book = book;
		// The book stays locked while the defaults are built from it; the finally block unlocks it
		// even when a step throws.
		book.lockCurrent();

		try {
			layout = new SeriesDataSource(this);
			numberFormats = new Palette();
			numberFormats.resetAll();
			styles = TextStyle.fromFont(book, 200, false, false);
			borders = CellEnvironment.createFormat("General",
					book);
		} finally {
			book.unlockCurrent();
		}
	}

	public Copyable createCopy(EvalContext c) {
		throw new UnsupportedOperationException();
	}

	public void copyBase(CellSink value, EvalContext c) {
		throw new UnsupportedOperationException();
	}

	public CellEnvironment getDocument() {
		return document;
	}

	public WorkbookFacade getSelection() {
		return null;
	}

	public DataSource getLayout() {
		return layout;
	}

	public TextStyle getStyles() {
		return styles;
	}

	public Criteria getBorders() {
		return borders;
	}

	public Bindings getBindings() {
		if (attributes == null) {
			attributes = new Bindings(document);
		}
		return attributes;
	}

	public CellContext getBook() {
		return book;
	}

	public Palette getNumberFormats() {
		return numberFormats;
	}

	public CellEvents getEvents() {
		return null;
	}

	public CellStateListener resolve(ResolveKey key) {
		return null;
	}

	public void apply(CellModel key) {
	}

	public boolean isUpdating() {
		return false;
	}

	public boolean isVisible() {
		return false;
	}

	public boolean isLocked() {
		return false;
	}

	public boolean isReadOnly() {
		return true;
	}

	public TextStyle mergeStyles(TextStyle newStyles) {
		// The argument replaces the current style only when it is a different object that is also
		// not equal. An equal style keeps the existing instance, and a null argument is returned
		// as it is.
		if (styles != newStyles && !styles.equals(newStyles)) {
			return newStyles;
		}
		return styles;
	}

	public Criteria mergeBorders(Criteria newBorders) {
		// Same rule as mergeStyles, applied to the border format.
		if (borders != newBorders && !borders.equals(newBorders)) {
			return newBorders;
		}
		return borders;
	}

	public void refresh() {
	}

	public void onInsert(CellModel key) {
	}

	public void onRemove(CellModel key) {
	}

	public void onUpdate(CellModel key) {
	}

	public void onSelect(CellModel key) {
	}

	public void onFocus(CellModel key) {
	}

	public void onBlur(CellModel key) {
	}

	public void setActive(boolean active) {
	}
}
