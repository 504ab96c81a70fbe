/*
 * Hosts TabPage tabs above OK, Apply and Cancel buttons and writes their edits back to the View.
 * Apply and OK call applyAll, which holds the view lock, applies each modified page inside one
 * undo edit when undo is possible, and stops at the first failure. The view is told the dialog is
 * active on construction and on each window activation. Closing passes the selected tab to
 * rememberTab, closes every page and drops the view.
 */
package com.mirafen.dialogs;

import com.mirafen.CellException;
import com.mirafen.CellFormat;
import com.mirafen.View;
import com.mirafen.palette.BaseDialog;
import com.mirafen.palette.LayoutBuilder;
import com.mirafen.tool.ViewEvent;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

public abstract class TabbedDialog extends BaseDialog
{
	/**
	 * Every tab component must be a TabPage, since getPage casts without checking.
	 */
	private JTabbedPane tabs = new JTabbedPane();
	public JButton applyButton = new JButton("Apply");
	View view;
	
	
	public TabbedDialog(View view, String title, boolean modal)
	{
		super(view, title, modal);
		
		this.view = view;
			
		layoutComponents();
		notifyChildActive();
	}
	
	public void lockView()
	{
		view.getLock();
	}
	
	public void unlockView()
	{
		view.releaseLock();
	}
	
	
	@Override
	protected View getView()
	{
		return view;
	}
	
	
	/**
	 * Bounds are inclusive: with min 1 and max 10, values 1 and 10 pass, while 0 and 11 throw.
	 */
	void checkRange(int min, int val, int max)
		throws CellException
	{
		if (val < min || val > max)
			throw new CellException((short)2);
	}


	protected void layoutComponents()
	{
		Container pane = getContentPane();
		LayoutBuilder builder = new LayoutBuilder();
	    
	    // first row
	    builder.add(this,pane, tabs, 0, 0, 4, 1);
	    
	    // second row
	    builder.add(this, pane, new JLabel(), 0, 1, 1, 1, 1, 0, 0, 0, builder.getInsets(1), GridBagConstraints.HORIZONTAL, 10);
	    builder.add(this, pane, okButton, 1, 1, 1, 1, 0, 0, 22, 0, builder.getInsets(1), GridBagConstraints.HORIZONTAL, 10);
	    builder.add(this, pane, applyButton, 2, 1, 1, 1, 0, 0, 9, 0, builder.getInsets(12), GridBagConstraints.HORIZONTAL, 10);
	    builder.add(this, pane, cancelButton, 3, 1, 1, 1, 0, 0, 0, 0, builder.getInsets(12), GridBagConstraints.HORIZONTAL, 10);

	}


	private void notifyChildActive()
	{
		// The view is null once windowClosed has run, so later activation events do nothing.
		if (view != null)
		{
			lockView();	
			
			try
			{
				view.childIsActive();
			}
			finally
			{
				unlockView();
			}
		}
	}
	
	
	@Override
	public void windowActivated(WindowEvent e)
	{
		notifyChildActive();
	}
	
	@Override
	public void windowClosed(WindowEvent e)
	{
		// The selected tab is saved before the pages close; the index is -1 when there are no
		// tabs.
		rememberTab(tabs.getSelectedIndex());
		
		int n = tabs.getTabCount();
		for (int i = 0; i < n; i++)
			getPage(i).closePage();
		
		super.windowClosed(e);
		view = null;
	}
	
	
	public CellFormat getFormat()
	{
		return null;	
	}

	public CellFormat getDefaultFormat()
	{
		return null;	
	}

	public void setFormat(CellFormat f)
	{
	}

	public void setDefaultFormat(CellFormat f)
	{
	}

	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Apply keeps the dialog open.
		if (e.getSource() == applyButton)
			applyAll();
		else
			super.actionPerformed(e);
	}


	protected void addPage(String tabName, TabPage page)
	{
		// The first part becomes the tab title and a second part the tooltip; an empty split gives
		// an untitled tab with no tooltip.
		String[] strings = splitLabel(tabName);
		
		tabs.addTab(
			strings.length > 0 ? strings[0] : "",
			null,
			page,
			(strings.length > 1 ? strings[1] : null)
		);
	}


	protected boolean applyAll()
	{
		// With nothing modified it returns true without taking the lock.
		if (hasChanges())
		{
			lockView();
	
			try
			{
				ViewEvent changeEvent = null;
				
				if (canUndo())
					changeEvent = beginUndoEdit();
	
				int n = tabs.getTabCount();
				
				for (int i = 0; i < n; ++i)
				{
					TabPage page = getPage(i);
					
					if (page.isModified() && !page.apply(changeEvent))
					{
						// Pages before this one stay applied, no page is marked unmodified, and
						// the undo edit is not recorded.
						tabs.setSelectedIndex(i);
						return false;
					}
				}
	
				// set all pages to unmodifed
				setAllModified(false);
				if (changeEvent != null)
					addUndoEdit(changeEvent);
				return true;
			}
			catch (CellException ce)
			{
				// A CellException from starting the undo edit or from a page is shown to the user
				// and counts as failure, so onOk keeps the dialog open.
				showError(ce);
				return false;
			}
			finally
			{
				// Runs on every exit, including the early false return.
				unlockView();
			}
		}
		else
			return true;
	}
	
	
	protected ViewEvent beginUndoEdit()
		throws CellException
	{
		return view.getUndoableRegionEdit("");
	}
	
 
	// subclasses remember and restore the selected tab
	protected abstract void rememberTab(int n);
	protected abstract int getDefaultTab();
	
	
	@Override
	protected JComponent getFocusComponent()
	{
		// With no tabs the index is -1 and getComponentAt throws.
		return getPage(tabs.getSelectedIndex()).getPageFocusComponent();
	}


	protected TabPage getPage(int n)
	{
		return (TabPage)tabs.getComponentAt(n);
	}
	
	
	public JTabbedPane getTabs()
	{
		return tabs;
	}
	
	
	public void applyEdit(ViewEvent changeEvent)
	{
		// Cancels the event under the view lock; errors are shown rather than rethrown, and null
		// is ignored.
		if (changeEvent != null)
		{
			lockView();
	
			try
			{
				changeEvent.cancel();
			}
			catch (Exception e)
			{
				showError(e);
			}
			finally
			{
				unlockView();
			}
		}
	}
	
	/**
	 * Initialize the controls.
	 */
	@Override
	protected void initControls()
		throws Throwable
	{
		int n = tabs.getTabCount();
		
		for (int i = 0; i < n; ++i)
		{
			TabPage page = getPage(i);
			page.loadSettings();
			page.updateControls();
			// Cleared last so that loading and updating the controls does not count as a user
			// change.
			page.setModified(false);
		}
	}


	protected boolean hasChanges()
	{
		int n = tabs.getTabCount();
		
		for (int i = 0; i < n; ++i)
		{
			if (getPage(i).isModified())
				return true;
		}
		
		return false;
	}


	@Override
	protected void onOk()
	{
		// The dialog closes only when every modified page applied.
		if (applyAll())
			this.dispose();
	}
	
	
	protected void setAllModified(boolean modified)
	{
		int n = tabs.getTabCount();
		
		for (int i = 0; i < n; ++i)
			getPage(i).setModified(modified);
	}
	
	
	@Override
	public void show()
	{
		int n = this.getDefaultTab();
		
		// An out-of-range default, such as 3 with two tabs, keeps the current selection.
		if (tabs.getTabCount() > n)
			tabs.setSelectedIndex(n);
		
		super.show();
	}
}
