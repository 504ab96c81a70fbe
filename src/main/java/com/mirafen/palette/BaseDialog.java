package com.mirafen.palette;

import com.mirafen.View;
import com.mirafen.tool.ViewEvent;
import com.mirafen.undo.UndoSupport;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Base of the dialogs a View opens: OK and Cancel buttons, controls loaded when the dialog is
 * shown, the focus given to the dialog's focus component, errors shown in a message box, and an
 * undo history per view for the changes the dialogs make.
 */
public abstract class BaseDialog extends JDialog implements ActionListener, WindowListener {

	private static final Map<View, UndoSupport.Session> sessions = new WeakHashMap<View, UndoSupport.Session>();

	public JButton okButton = new JButton("OK");
	public JButton cancelButton = new JButton("Cancel");

	protected BaseDialog(View view, String title, boolean modal) {
		super(view != null ? view.getParentFrame() : (Frame) null, title, modal);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		getRootPane().setDefaultButton(okButton);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(this);
	}

	/** The view the dialog works on. */
	protected abstract View getView();

	/** Loads the dialog's controls from the view before it is shown. */
	protected abstract void initControls() throws Throwable;

	/** The component that gets the focus when the dialog opens, or null. */
	protected JComponent getFocusComponent() {
		return null;
	}

	/** OK pressed: closes the dialog. */
	protected void onOk() {
		dispose();
	}

	/** Cancel pressed: closes the dialog. */
	protected void onCancel() {
		dispose();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == okButton)
			onOk();
		else if (e.getSource() == cancelButton)
			onCancel();
	}

	/** Loads the controls, lays the dialog out over its view and shows it. */
	@Override
	public void show() {
		try {
			initControls();
		} catch (Throwable t) {
			showError(t instanceof Exception ? (Exception) t : new Exception(t));
			return;
		}
		pack();
		setLocationRelativeTo(getView());
		JComponent focus = getFocusComponent();
		if (focus != null)
			focus.requestFocusInWindow();
		super.show();
	}

	/** Shows the message of an error. */
	protected void showError(Exception e) {
		JOptionPane.showMessageDialog(this, e.getMessage() != null ? e.getMessage() : e.toString(), getTitle(),
				JOptionPane.ERROR_MESSAGE);
	}

	/** Splits a label into its parts, separated by line breaks (for a tab: title and tool tip). */
	protected String[] splitLabel(String label) {
		if (label == null || label.length() == 0)
			return new String[0];
		return label.split("\n");
	}

	private UndoSupport.Session session() {
		synchronized (sessions) {
			UndoSupport.Session s = sessions.get(getView());
			if (s == null) {
				s = new UndoSupport.Session();
				sessions.put(getView(), s);
			}
			return s;
		}
	}

	/** Whether changes made by the dialog are recorded for undo. */
	protected boolean canUndo() {
		return getView() != null && session().isEnabled();
	}

	/** Records a change made by the dialog. */
	protected void addUndoEdit(ViewEvent edit) {
		if (getView() != null)
			session().push(edit);
	}

	/** The undo history of the dialogs of a view. */
	public static UndoSupport.Session getUndoSession(View view) {
		synchronized (sessions) {
			UndoSupport.Session s = sessions.get(view);
			if (s == null) {
				s = new UndoSupport.Session();
				sessions.put(view, s);
			}
			return s;
		}
	}

	@Override
	public void windowOpened(WindowEvent e) {
	}

	@Override
	public void windowClosing(WindowEvent e) {
		onCancel();
	}

	@Override
	public void windowClosed(WindowEvent e) {
		removeWindowListener(this);
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}
}
