/*
 * Base for dialogs with OK and Cancel buttons. It finds the owner's JFrame, or creates one that is
 * disposed along with the dialog, and registers itself as the listener for window, focus and key
 * events and for both buttons. OK leads to confirm; Cancel, Escape and closing the window lead to
 * cancel; both end in dispose, which runs its body only once. show packs the dialog, places it
 * near the owner and displays it. Subclasses extend confirm and may override getDefaultButton and
 * onTextChanged.
 */
package com.mirafen;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

public abstract class OkCancelDialog extends JDialog implements ActionListener, FocusListener, KeyListener, WindowListener, ChangeListener, DocumentListener, ListSelectionListener
{

	public JButton okButton;

	public JButton cancelButton;

	protected JComponent owner;

	private boolean cancelled;

	private boolean restoreFocus;

	private boolean disposed;

	/**
	 * Set only when findFrame had to create a frame, so that dispose can release it.
	 */
	private JFrame hiddenFrame;

	protected OkCancelDialog(JComponent owner, String title, boolean modal)
	{

		super(findFrame(owner), title, modal);

		// The owner is outside the frame only when findFrame created a new frame.
		if (!SwingUtilities.isDescendingFrom(owner, getOwner()))
		{
			hiddenFrame = (JFrame) getOwner();
		}

		this.owner = owner;

		addWindowListener(this);
		addFocusListener(this);
		addKeyListener(this);

		okButton = new JButton("OK");
		cancelButton = new JButton("Cancel");
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);

		getRootPane().setDefaultButton(okButton);

		restoreFocus = true;

	}

	public void actionPerformed(ActionEvent evt)
	{

		Object src = evt.getSource();
		if (src == okButton)
		{
			confirm();
		}
		else if (src == cancelButton)
		{
			cancel();
		}
	}

	protected void cancel()
	{

		// Set before disposing so isCancelled is true once the dialog has closed.
		cancelled = true;
		dispose();
	}

	public void changedUpdate(DocumentEvent evt)
	{
	}

	public void dispose()
	{

		// Cancel, confirm and window closing can all arrive here; the flag keeps the teardown to a
		// single run.
		if (!disposed)
		{
			disposed = true;
			setVisible(false);
			super.dispose();
			if (hiddenFrame != null)
			{
				hiddenFrame.dispose();
			}
		}
	}

	public void focusGained(FocusEvent evt)
	{

		// Applies only to components that register this dialog as their focus listener; the text
		// is selected so typing replaces it.
		if (evt.getSource() instanceof JTextComponent)
		{
			((JTextComponent) evt.getSource()).selectAll();
		}
	}

	public void focusLost(FocusEvent evt)
	{

		if (evt.getSource() instanceof JTextComponent)
		{
			((JTextComponent) evt.getSource()).select(0, 0);
		}
	}

	protected JComponent getDefaultButton()
	{

		return okButton;
	}

	public Insets getInsets()
	{

		Insets insets = super.getInsets();
		// Adds 10 pixels of padding on every side.
		return new Insets(insets.top + 10, insets.left + 10, insets.bottom + 10, insets.right + 10);
	}

	protected static JFrame findFrame(Component c)
	{

		while ((c != null) && !(c instanceof JFrame))
		{
			c = c.getParent();
		}
		// With no JFrame ancestor, a new hidden frame becomes the owner.
		return (c != null) ? (JFrame) c : new JFrame();
	}

	public void insertUpdate(DocumentEvent evt)
	{

		onTextChanged();
	}

	public void keyPressed(KeyEvent evt)
	{

		int key = evt.getKeyCode();
		if (key == KeyEvent.VK_ESCAPE)
		{
			cancel();
		}
		else if (key == KeyEvent.VK_ENTER)
		{
			// Enter confirms directly only from text fields; elsewhere Swing's root-pane default
			// button, okButton, handles it.
			if (evt.getSource() instanceof JTextField)
			{
				confirm();
			}
		}
	}

	public void keyReleased(KeyEvent evt)
	{
	}

	public void keyTyped(KeyEvent evt)
	{
	}

	protected void confirm()
	{

		dispose();
	}

	public void removeUpdate(DocumentEvent evt)
	{

		onTextChanged();
	}

	protected void positionDialog()
	{

		pack();
		Dimension size = getSize();

		Dimension screenSize = getToolkit().getScreenSize();

		Dimension ownerSize = owner.getSize();
		Point ownerLocation = owner.getLocationOnScreen();
		// Places the dialog 20% into the owner's bounds, then pulls it back so it keeps a 10%
		// screen margin. Example: owner 1000x800 at (100,50) gives (300,210); on a 1920-wide
		// screen a 1500-wide dialog becomes x = 1920 - 1500 - 192 = 228.
		int x = (int) (0.2 * ownerSize.width) + ownerLocation.x;
		int y = (int) (0.2 * ownerSize.height) + ownerLocation.y;

		int marginX = (int) (0.1 * screenSize.width);
		int marginY = (int) (0.1 * screenSize.height);
		if (screenSize.width - x - marginX < size.width)
		{
			x = screenSize.width - size.width - marginX;
		}
		if (screenSize.height - y - marginY < size.height)
		{
			y = screenSize.height - size.height - marginY;
		}
		x = Math.max(x, 0);
		y = Math.max(y, 0);

		setLocation(x, y);
		// After pack, a null layout keeps the components where pack placed them.
		getContentPane().setLayout(null);
	}

	public void show()
	{

		positionDialog();
		setResizable(false);

		// flush pending repaints before showing
		RepaintManager.currentManager(this).paintDirtyRegions();
		super.show();
	}

	public void stateChanged(ChangeEvent evt)
	{
	}

	protected void onTextChanged()
	{
	}

	public void valueChanged(ListSelectionEvent evt)
	{
	}

	public boolean isCancelled()
	{

		return cancelled;
	}

	public void windowActivated(WindowEvent evt)
	{
	}

	public void windowClosed(WindowEvent evt)
	{

		try
		{
			// Focus returns to the owner before the reference is cleared. Any error during
			// teardown is ignored.
			if (restoreFocus)
			{
				owner.requestFocus();
			}
			owner = null;
			removeWindowListener(this);
			removeFocusListener(this);
			removeKeyListener(this);

			Component c = getFocusOwner();
			if (c instanceof JTextComponent)
			{
				((JTextComponent) c).setCaret(null);
			}
		}
		catch (Throwable th)
		{
		}
	}

	public void windowClosing(WindowEvent evt)
	{

		cancel();
	}

	public void windowDeactivated(WindowEvent evt)
	{
	}

	public void windowDeiconified(WindowEvent evt)
	{
	}

	public void windowIconified(WindowEvent evt)
	{
	}

	public void windowOpened(WindowEvent evt)
	{

		setBackground(getContentPane().getBackground());
		JComponent defaultButton = getDefaultButton();
		// Subclasses choose the initial focus; FilterDialog focuses its checklist.
		defaultButton.requestFocus();
	}

}
