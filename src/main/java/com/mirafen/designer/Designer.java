package com.mirafen.designer;

import java.awt.Component;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The designer program: a window with the menu bar and a designer panel. The first argument, when
 * given, is a workbook (xls, xlsx) to open.
 */
public class Designer {

	/** The menu texts, in the order in which MainMenuBar creates its menus and items; "" for the entries it never shows. */
	static final String[] LABELS = {
			"File", "New", "Open...", "Save", "Save As...", "Print...", "Reopen", "Close", "Exit", "Recent Files",
			"", "", "Page Setup...", "Properties...",
			"Edit", "Undo", "Redo", "Cut", "Copy", "Wrap Text", "Gridlines", "Paste", "Delete", "Find",
			"Find...", "Replace...", "Select", "All", "Row", "Column", "Fill Down", "Clear...", "Sort",
			"AutoFilter", "Recalculate",
			"View", "Zoom", "50%", "100%", "200%", "Tool Bar", "Status Bar",
			"Insert", "Row", "Column", "Sheet", "Chart", "Picture...", "Hyperlink...",
			"", "", "", "", "", "", "", "", "", "", "", "",
			"Format", "Cells...", "Number", "General", "Currency", "Date", "Percent", "Alignment", "Left",
			"Center", "Right", "Top", "Bottom", "Font", "Font Name...", "Bold", "Font Size...", "Italic",
			"Font Color...", "Top Border", "Bottom Border", "No Border",
			"Window", "New Window", "Cascade",
			"Help", "", "About..." };

	/** Ctrl keys of new, open, save as, page setup, undo, redo, cut, find, replace, sort, filter, refresh and cells. */
	static final int[] KEY_CODES = { KeyEvent.VK_N, KeyEvent.VK_O, KeyEvent.VK_S, KeyEvent.VK_P, KeyEvent.VK_Z,
			KeyEvent.VK_Y, KeyEvent.VK_X, KeyEvent.VK_F, KeyEvent.VK_H, KeyEvent.VK_T, KeyEvent.VK_L, KeyEvent.VK_R,
			KeyEvent.VK_1 };

	/** The designer's menu bar: the full version, with open, save, save as and print in the File menu. */
	static MainMenuBar menuBar(Component actionComponent) {
		return new MainMenuBar(new MenuLabels(LABELS, KEY_CODES), actionComponent, true);
	}

	/** Shows a panel in a new window with its menu bar. */
	static JFrame open(DesignerPanel panel) {
		JFrame frame = new JFrame();
		panel.menuBar = menuBar(panel);
		frame.setJMenuBar(panel.menuBar);
		panel.menuBar.gridItem.setSelected(panel.view.isShowGridLines());
		panel.menuBar.toolbarItem.setSelected(panel.paletteBar.isVisible());
		panel.menuBar.statusBarItem.setSelected(panel.statusBar.isVisible());
		panel.showFont();
		frame.setContentPane(panel);
		frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		frame.setSize(800, 600);
		frame.setVisible(true);
		return frame;
	}

	public static void main(final String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				DesignerPanel panel = new DesignerPanel();
				open(panel);
				if (args.length > 0)
					try {
						panel.open(args[0]);
					} catch (Exception e) {
						panel.statusBar.setMessage(e.toString());
					}
			}
		});
	}
}
