package com.mirafen.designer;

import java.awt.event.KeyEvent;

/**
 * The texts and accelerator key codes of the designer's menu bar, handed out in the order in which
 * the menu bar creates its menus and items.
 */
public class MenuLabels {

	private final String[] labels;
	private final int[] keyCodes;
	private int nextLabel;
	private int nextKeyCode;

	public MenuLabels(String[] labels, int[] keyCodes) {
		this.labels = labels;
		this.keyCodes = keyCodes;
	}

	/** Starts the label sequence over. */
	public void initLabels() {
		nextLabel = 0;
	}

	/** Starts the key code sequence over. */
	public void initKeyCodes() {
		nextKeyCode = 0;
	}

	/** Returns the next label, or "" once the labels are used up. */
	public String nextLabel() {
		return nextLabel < labels.length ? labels[nextLabel++] : "";
	}

	/** Returns the next key code, or VK_UNDEFINED once the key codes are used up. */
	public int nextKeyCode() {
		return nextKeyCode < keyCodes.length ? keyCodes[nextKeyCode++] : KeyEvent.VK_UNDEFINED;
	}
}
