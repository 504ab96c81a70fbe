/*
 * Builds an OK/Cancel dialog asking for one text value under a caption label. A row count of 1
 * gives a single-line field. Any other count gives a wrapping text area inside a scroll pane.
 * getText returns whatever the input holds.
 */
package com.mirafen;

import com.mirafen.palette.LayoutBuilder;

import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

public class InputDialog extends OkCancelDialog {

	private JTextComponent input;
	
	public InputDialog(Component parent, String caption, String defaultText, int rows, int cols) {
		// parent must be a JComponent, or this cast fails.
		super((JComponent)parent, caption, true);
		
		// A null default becomes empty text.
		if (defaultText == null) defaultText = "";
		
		JComponent inputComponent;
		if (rows == 1) {
			inputComponent = input = new JTextField(defaultText, cols);
		} else {		
			JTextArea textArea = new JTextArea(rows, cols);
			textArea.setLineWrap(true);
			textArea.setText(defaultText);
			// The dialog is added as focus and document listener only on the text area, not on the
			// single-line field.
			textArea.addFocusListener(this);
			textArea.getDocument().addDocumentListener(this);
			inputComponent = new JScrollPane(input = textArea);
		}			
				
		Container pane = getContentPane();
		
		// define layout.
		LayoutBuilder layout = new LayoutBuilder();
		layout.addLabel(this, pane, new JLabel(caption + ":"), 0, 0);
		layout.addComponent(this, pane, inputComponent, 0, 1);
		layout.addConstrained(this, pane, okButton, 1, 0, 1, 1, 0, 0, 0, 0, new Insets(5, 10, 0, 0), 2, 11);
		layout.addConstrained(this, pane, cancelButton, 1, 1, 1, 1, 0, 0, 0, 0, new Insets(5, 10, 0, 0), 2, 11);		
	}
	
	public String getText() {
		return input.getText();
	}
}
