package com.mirafen.sheet;

import com.mirafen.Panel;
import com.mirafen.tool.TransferHandler;
import com.mirafen.ui.ClipboardManager;

import javax.swing.JOptionPane;

/**
 * What the tools of a sheet view need from around the view: the language of its messages, the
 * clipboard, prompting the user for a text, and whether a drag shows a preview line first.
 */
public class ViewEnvironment {

	private final SheetHost host;
	private TransferHandler clipboard;
	private boolean dragPreview = true;

	ViewEnvironment(SheetHost host) {
		this.host = host;
	}

	/** The language id of the workbook's messages. */
	public int getLanguage() {
		return host.getWorkbook().getContext().getLanguageId();
	}

	public TransferHandler getClipboard() {
		if (clipboard == null)
			clipboard = new ClipboardManager();
		return clipboard;
	}

	/** With a preview, a resize drag shows a line and applies the size on release; else on every move. */
	public boolean usesDragPreview() {
		return dragPreview;
	}

	public void setDragPreview(boolean preview) {
		dragPreview = preview;
	}

	/**
	 * Asks the user for a text of at most maxLength characters, offering initial; style is the
	 * kind of message (a JOptionPane message type; others ask a question), x, y place the prompt
	 * (-1: centred on the view). Returns null when cancelled; a text too long is cut.
	 */
	public String promptText(String message, String initial, int style, int maxLength, int x, int y) {
		Panel owner = host.getOwner();
		int type = style >= JOptionPane.PLAIN_MESSAGE && style <= JOptionPane.QUESTION_MESSAGE ? style
				: JOptionPane.QUESTION_MESSAGE;
		JOptionPane pane = new JOptionPane(message, type, JOptionPane.OK_CANCEL_OPTION);
		pane.setWantsInput(true);
		pane.setInitialSelectionValue(initial);
		javax.swing.JDialog dialog = pane.createDialog(owner, null);
		if (x >= 0 && y >= 0)
			dialog.setLocation(x, y);
		dialog.setVisible(true);
		dialog.dispose();
		Object answer = pane.getInputValue();
		if (answer == null || answer == JOptionPane.UNINITIALIZED_VALUE || !Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue()))
			return null;
		String text = answer.toString();
		return maxLength >= 0 && text.length() > maxLength ? text.substring(0, maxLength) : text;
	}
}
