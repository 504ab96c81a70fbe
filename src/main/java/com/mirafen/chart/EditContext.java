/*
 * Defines what chart code asks of its editing environment: the document, book, layout source,
 * default text style and border format, bindings and palette. It also covers update, lock,
 * visibility and read-only checks, merging of styles and borders, and callbacks for cell model
 * insert, remove, update, select, focus and blur.
 */
package com.mirafen.chart;

import com.mirafen.border.Palette;
import com.mirafen.border.TextStyle;
import com.mirafen.core.CellContext;
import com.mirafen.core.Criteria;
import com.mirafen.core.Resettable;
import com.mirafen.model.Bindings;
import com.mirafen.core2.CellModel;
import com.mirafen.model.ResolveKey;
import com.mirafen.sheet.CellEvents;
import com.mirafen.sheet.CellStateListener;

public interface EditContext extends Resettable {

	CellEnvironment getDocument();

	WorkbookFacade getSelection();

	DataSource getLayout();

	TextStyle getStyles();

	Criteria getBorders();

	Bindings getBindings();

	CellContext getBook();

	Palette getNumberFormats();

	CellEvents getEvents();

	CellStateListener resolve(ResolveKey key);

	void apply(CellModel key);

	boolean isUpdating();

	boolean isLocked();

	boolean isVisible();

	boolean isReadOnly();

	TextStyle mergeStyles(TextStyle styles);

	Criteria mergeBorders(Criteria borders);

	void refresh();

	void onInsert(CellModel key);

	void onRemove(CellModel key);

	void onUpdate(CellModel key);

	void onSelect(CellModel key);

	void onFocus(CellModel key);

	void onBlur(CellModel key);

	void setActive(boolean active);
}
