package com.mirafen.sheet;

import com.mirafen.border.CellFormat2;

import java.util.IdentityHashMap;

/**
 * The Viewport of a SheetController: counts the uses of each format by the notes attached to it.
 */
public class DefaultViewport implements Viewport {

	private final SheetController controller;
	private final IdentityHashMap<CellFormat2, Integer> uses = new IdentityHashMap<CellFormat2, Integer>();
	private int changes;

	public DefaultViewport(SheetController controller) {
		this.controller = controller;
	}

	public SheetController getController() {
		return controller;
	}

	@Override
	public void applyFormat(CellFormat2 format) {
		if (format == null)
			return;
		Integer n = uses.get(format);
		uses.put(format, n == null ? 1 : n + 1);
	}

	/** A used format changed: counted so the view knows it must lay out again. */
	@Override
	public void updateFormat(CellFormat2 format) {
		if (format != null && uses.containsKey(format))
			changes++;
	}

	@Override
	public void removeFormat(CellFormat2 format) {
		Integer n = uses.get(format);
		if (n == null)
			return;
		if (n <= 1)
			uses.remove(format);
		else
			uses.put(format, n - 1);
	}

	@Override
	public int getUseCount(CellFormat2 format) {
		Integer n = uses.get(format);
		return n == null ? 0 : n;
	}

	/** Number of changes of used formats since the last call. */
	public int takeChanges() {
		int n = changes;
		changes = 0;
		return n;
	}
}
