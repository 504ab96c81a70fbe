package com.mirafen.sheet;

import com.mirafen.border.FontRuns;
import com.mirafen.border.TextStyle;

import java.util.IdentityHashMap;

/**
 * The fonts in use by the notes a SheetController shows, and the formatting chosen for the
 * selection (bold, italic, font, ...) that attaching notes take over while it is active.
 */
public class CellSelection {

	private final SheetController controller;
	private final IdentityHashMap<TextStyle, Integer> fonts = new IdentityHashMap<TextStyle, Integer>();
	private TextStyle pending;

	public CellSelection(SheetController controller) {
		this.controller = controller;
	}

	/** Sets the formatting the selection applies to the inline fonts of attached notes (null: none). */
	public void setFormatting(TextStyle style) {
		pending = style;
	}

	public boolean isActive() {
		return pending != null;
	}

	/** True when the formatting changes something a font run carries. */
	public boolean hasInlineFonts() {
		return pending != null && (pending.isBold() || pending.isItalic() || pending.isUnderline()
				|| pending.getFontName() != null);
	}

	/** Gives the selection's formatting to the style. */
	public void applyTo(TextStyle style) {
		if (pending == null)
			return;
		if (pending.isBold())
			style.setBold(true);
		if (pending.isItalic())
			style.setItalic(true);
		if (pending.isUnderline())
			style.setUnderline(true);
		if (pending.getFontName() != null)
			style.setFontName(pending.getFontName());
	}

	/** Counts the fonts of the runs as in use. */
	public void syncFonts(Object source, FontRuns runs) {
		for (int i = 0; i < runs.getRunCount(); i++) {
			TextStyle f = runs.getFont(i);
			Integer n = fonts.get(f);
			fonts.put(f, n == null ? 1 : n + 1);
		}
	}

	/** Stops counting the fonts of all the runs. */
	public void removeFonts(Object source, FontRuns runs) {
		for (int i = 0; i < runs.getRunCount(); i++)
			release(runs.getFont(i));
	}

	/** Stops counting the fonts of the runs that start within start..end of the text. */
	public void removeFonts(Object source, FontRuns runs, int start, int end) {
		for (int i = 0; i < runs.getRunCount(); i++) {
			int s = runs.getStart(i);
			if (s >= start && s <= end)
				release(runs.getFont(i));
		}
	}

	private void release(TextStyle f) {
		Integer n = fonts.get(f);
		if (n == null)
			return;
		if (n <= 1)
			fonts.remove(f);
		else
			fonts.put(f, n - 1);
	}

	public boolean isInUse(TextStyle font) {
		return fonts.containsKey(font);
	}

	public SheetController getController() {
		return controller;
	}
}
