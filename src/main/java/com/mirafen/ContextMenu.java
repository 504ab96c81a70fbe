package com.mirafen;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The pop-up menu a View shows on a right click in the grid: cut, copy, paste, clear, and
 * inserting or deleting cells (shifting the rest down or right).
 */
public class ContextMenu implements ActionListener {

	static final String CUT = "Cut";
	static final String COPY = "Copy";
	static final String PASTE = "Paste";
	static final String CLEAR = "Clear Contents";
	static final String INSERT = "Insert";
	static final String DELETE = "Delete";

	private final View view;

	public ContextMenu(View view) {
		this.view = view;
	}

	/** Builds the menu for the current state of the view and shows it at x, y of the view. */
	public void showPopupMenu(int x, int y) {
		if (!view.isShowContextMenus())
			return;
		JPopupMenu menu = new JPopupMenu();
		menu.add(createItem(CUT, true));
		menu.add(createItem(COPY, true));
		menu.add(createItem(PASTE, view.canEditPaste()));
		menu.addSeparator();
		menu.add(createItem(INSERT, true));
		menu.add(createItem(DELETE, view.isAllowDelete()));
		menu.add(createItem(CLEAR, view.isAllowDelete()));
		menu.show(view, x, y);
	}

	private JMenuItem createItem(String command, boolean enabled) {
		JMenuItem item = new JMenuItem(command);
		item.setActionCommand(command);
		item.setEnabled(enabled);
		item.addActionListener(this);
		return item;
	}

	/** Runs the chosen command on the view's selection; errors are reported by the view. */
	@Override
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		try {
			if (CUT.equals(cmd))
				view.editCut();
			else if (COPY.equals(cmd))
				view.editCopy();
			else if (PASTE.equals(cmd))
				view.editPaste();
			else if (CLEAR.equals(cmd))
				view.editClear(View.ClearCellValues);
			else if (INSERT.equals(cmd))
				view.editInsert(View.ShiftVertical);
			else if (DELETE.equals(cmd))
				view.editDelete(View.ShiftVertical);
		} catch (CellException ex) {
			view.messageBox(ex.getMessage(), "", View.OK);
		}
	}
}
