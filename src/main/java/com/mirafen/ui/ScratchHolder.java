package com.mirafen.ui;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;

/**
 * Shared AWT lookups used by the clipboard and drag-and-drop code.
 */
public class ScratchHolder {

	private static final ScratchHolder instance = new ScratchHolder();

	public static ScratchHolder getInstance() {
		return instance;
	}

	/** The flavor under which images travel through the clipboard. */
	public DataFlavor getImageFlavor() {
		return DataFlavor.imageFlavor;
	}

	/** True when the component has a cursor of its own rather than its parent's. */
	public boolean isCursorSet(Component component) {
		return component.isCursorSet();
	}
}
