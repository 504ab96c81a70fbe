package com.mirafen.ui;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

/**
 * Keeps the components of the sheet's own pop-ups and panes, and whether each may take the keyboard
 * focus. Shared by all views through getInstance.
 */
public class DataFlavorRegistry {

	private static final DataFlavorRegistry instance = new DataFlavorRegistry();

	private final Map<Component, Boolean> components = new WeakHashMap<Component, Boolean>();

	public static DataFlavorRegistry getInstance() {
		return instance;
	}

	/**
	 * Registers a component and makes it focusable or not; a component that does not take the
	 * focus leaves it where it is when clicked.
	 */
	public synchronized void install(Component c, boolean focusable) {
		components.put(c, Boolean.valueOf(focusable));
		c.setFocusable(focusable);
	}

	/** Same as install: registers a component that belongs to a pop-up. */
	public void register(Component c, boolean focusable) {
		install(c, focusable);
	}

	public synchronized boolean isRegistered(Component c) {
		return components.containsKey(c);
	}

	/**
	 * Returns the MouseEvent button constant of the event, judged by the modifiers as well, so a
	 * platform that reports no button number still gives BUTTON1..BUTTON3.
	 */
	public int getMouseButton(MouseEvent e) {
		if (SwingUtilities.isLeftMouseButton(e))
			return MouseEvent.BUTTON1;
		if (SwingUtilities.isMiddleMouseButton(e))
			return MouseEvent.BUTTON2;
		if (SwingUtilities.isRightMouseButton(e))
			return MouseEvent.BUTTON3;
		return e.getButton();
	}
}
