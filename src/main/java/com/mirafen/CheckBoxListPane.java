/*
 * Shows a scrollable single-column list of check boxes with one highlighted row, moved by mouse or
 * keyboard, that is separate from each box's checked state. The outer scroll pane passes its
 * public calls, key events and focus events to the inner panel. That panel owns the items, the
 * highlighted index, the page size and the action listeners. Items come first in a one-column
 * grid, followed by blank filler panels so the grid holds at least pageSize rows. A click on any
 * box, or Space on the highlighted box, sends the box's action event to every listener added to
 * the pane.
 */
package com.mirafen;

import com.mirafen.ui.DataFlavorRegistry;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.plaf.UIResource;

public class CheckBoxListPane extends JScrollPane  {

	class CheckBoxListPanel extends JPanel implements ActionListener, Scrollable   {
	
		/**
		 * One list row; index is its position among the items and decides whether paint draws it
		 * highlighted.
		 */
		class CheckBoxItem extends JCheckBox {
			int index;
			
			@Override
			public void processMouseEvent(MouseEvent e) {
				// Normal button handling runs first; a BUTTON1 press then moves the highlight here
				// and takes focus so later keys reach the list.
				super.processMouseEvent(e);
				
				if (e.getID() == MouseEvent.MOUSE_PRESSED && DataFlavorRegistry.getInstance().getMouseButton(e) == MouseEvent.BUTTON1) {
					setSelectedIndex(index);
					requestFocus();
				}
			}
			
			CheckBoxItem(int index, String text) {
				this.index = index;
				setText(text);
								
				DataFlavorRegistry.getInstance().install(this, false);
				
				setMargin(new Insets(0, 0, 0, 0));				
				// Each box's action goes to the panel's actionPerformed, which passes it on to the
				// pane's listeners.
				addActionListener(CheckBoxListPanel.this);

				enableEvents(AWTEvent.MOUSE_EVENT_MASK);
			}
			
			@Override
			public Insets getInsets() {
				return new Insets(0, 1, 0, 1);
			}
			
			@Override
			public Insets getInsets(Insets ins) {
				ins.left = ins.top = ins.right = ins.bottom = 0;
				return ins;
			}
			
			@Override
			public void paint(Graphics g) {
				boolean isSelected = index == selectedIndex && index < itemCount;
				// Colors are set again on every paint, so the highlight follows selectedIndex
				// without extra bookkeeping.
				setForeground(isSelected ? SystemColor.textHighlightText : SystemColor.windowText);
				setBackground(isSelected ? SystemColor.textHighlight : SystemColor.window);			
				setOpaque(true);
				
				super.paint(g);
				
				// While the highlighted row has focus, a dotted XOR rectangle is drawn around its
				// edge using the 1-on, 1-off dashPattern.
				if (isSelected && hasFocus() && g instanceof Graphics2D) {
					Graphics2D g2 = (Graphics2D) g;
					g2.setXORMode(new Color(0, 0, 0));
					g2.setColor(Color.white);
					g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, dashPattern, 0));
					g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
				}
			}
		}

		/**
		 * Starts at 0 even with no items; getComponent(0) still works then because updateItems
		 * adds fillers up to pageSize, as long as pageSize is at least 1.
		 */
		int selectedIndex = 0;		
		/**
		 * Rows per view; also the minimum grid row count and the Page Up and Page Down step.
		 */
		int pageSize;
		/**
		 * Real boxes occupy component indexes 0 to itemCount-1, and fillers follow them.
		 */
		int itemCount;
		/**
		 * Row height measured from a throwaway one-space item and used while the list is empty.
		 */
		int itemHeight = new CheckBoxItem(0, " ").getPreferredSize().height;
		Vector listeners;
		
		@Override
		public void paint(Graphics g) {
			setForeground(SystemColor.windowText);
			setBackground(SystemColor.window);			
			setOpaque(true);
			super.paint(g);
		}

		@Override
		protected void processKeyEvent(KeyEvent e) {
			if (e.getID() == KeyEvent.KEY_PRESSED) {
				int oldSel = selectedIndex;
				
				switch (e.getKeyCode()) {
				case KeyEvent.VK_SPACE:
					if (selectedIndex < itemCount) {
						JCheckBox item = (JCheckBox) getComponent(selectedIndex);	
						item.doClick();
					}					
					// Space is consumed even when there is no box to toggle.
					e.consume();
					break;
				case KeyEvent.VK_PAGE_UP:
					selectedIndex = Math.max(selectedIndex - pageSize, 0);
					break;
				case KeyEvent.VK_PAGE_DOWN:
					// Example: index 2, pageSize 4, 10 items gives min(6, 9) = 6; with no items
					// the outer max keeps it at 0.
					selectedIndex = Math.max(0, Math.min(selectedIndex + pageSize, itemCount - 1));
					break;
				case KeyEvent.VK_UP:
					if (selectedIndex > 0)
						selectedIndex--;					
					break;
				case KeyEvent.VK_DOWN:
					if (selectedIndex < itemCount - 1) 
						selectedIndex++;
					break;
				case KeyEvent.VK_HOME:
					selectedIndex = 0;
					break;
				case KeyEvent.VK_END:
					selectedIndex = Math.max(itemCount - 1, 0);	
					break;
				}

				// Only a changed highlight scrolls, repaints and consumes, so other keys stay
				// unconsumed for the scroll pane.
				if (selectedIndex != oldSel) {
					// ensure that the selected item is visible in the scroll pane.	
					ensureVisible(selectedIndex);					
					// repaint old and new items.
					getComponent(oldSel).repaint();
					getComponent(selectedIndex).repaint();
					// consume this event.
					e.consume();
				}
			} 
		}
		
		@Override
		public void processFocusEvent(FocusEvent e) {
			// Repaint shows or hides the focus rectangle.
			getComponent(selectedIndex).repaint();
		}
		
		@Override
		public void setEnabled(boolean b) {
			super.setEnabled(b);
			int count = getItemCount();
			for (int i=0; i<count; i++) getItem(i).setEnabled(b);			
			JScrollBar scrollBar = CheckBoxListPane.this.getHorizontalScrollBar();
			if (scrollBar != null) scrollBar.setEnabled(b);
			scrollBar = CheckBoxListPane.this.getVerticalScrollBar();
			if (scrollBar != null) scrollBar.setEnabled(b);
		}
		
		public void setSelectedIndex(int index) {			
			// Moves the highlight without scrolling; any index outside the items throws
			// AssertionError.
			if (index >= 0 && index < itemCount) {
				int oldIndex = selectedIndex;
				selectedIndex = index;
				getComponent(oldIndex).repaint();
				getComponent(selectedIndex).repaint();
			} else
				throw new AssertionError();				
		}
		
		public void ensureVisible(int index) {
			// Scrolling down makes the row the last of a page: with pageSize 4, index 7 puts item
			// 4 at the top, showing 4 to 7. Scrolling up puts the row itself at the top.
			if (!getVisibleRect().contains(getComponent(index).getBounds())) {
				int firstVisible = getFirstVisibleIndex();
				Component anchorItem = getComponent(index > firstVisible /* scroll down */ ? Math.max(0, index-pageSize+1) : index);						
				JViewport viewport = CheckBoxListPane.this.getViewport();						
				viewport.setViewPosition(new Point(0, anchorItem.getLocation().y));
				repaint();
			}			
		}
		
		public void actionPerformed(ActionEvent e) {			
			fireAction(e);
		}
		
		public void addListener(ActionListener listener) {
			listeners.addElement(listener);
		}
		
		public void fireAction(ActionEvent e) {
			int count = listeners.size();
			for (int i=0; i<count; i++) {
				((ActionListener)listeners.elementAt(i)).actionPerformed(e);
			}
		}
		
		public JCheckBox addItem(String text) {
			JCheckBox item = new CheckBoxItem(itemCount, text);
			Font font = getFont();
			// A font set on purpose is copied to the item; a look-and-feel font is left to the
			// item's own default.
			if (!(font instanceof UIResource)) item.setFont(font);
			// Inserting at itemCount puts the box after the other boxes and before the fillers.
			add(item, itemCount);
			itemCount++;			
			updateItems();
			return item;
		}
		
		public void updateItems() {			
			// Example, pageSize 4: two items and two fillers, then a third item, give five
			// components, trimmed to max(3, 4) = 4 by removing the last filler.
			while (getComponentCount() < pageSize) {
				JPanel panel = new JPanel();
				panel.setBackground(SystemColor.window);
				add(panel);
			}			
			int newSize = Math.max(itemCount, pageSize);
			while (getComponentCount() > newSize) remove(getComponent(newSize));
		}
		
		@Override
		public Insets getInsets() {
			return new Insets(0, 1, 0, 1);
		}
		
		@Override
		public Insets getInsets(Insets ins) {
			ins.left = ins.top = ins.right = ins.bottom = 2;
			return ins;
		}
		
		public Dimension getPreferredScrollableViewportSize() {
			Dimension v = getPreferredSize();
			if (getItemCount() > 0)
				v.height = getItemHeight() * pageSize;
			return v;
		}
	
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orient, int direction) {
			if (orient == javax.swing.SwingConstants.HORIZONTAL) {
				Font f = getFont();
				return (f == null) ? 1 : f.getSize();
			}
			
			// Get the current position.
			int currentPosition = getFirstVisibleIndex();
			
			if (currentPosition == -1) {
				// currently nothing is visible
				return 0;
			}
	
			Point itemLoc = getItemLocation(currentPosition);
			if (itemLoc == null) {
				// the first visible row is a filler
				return 0;
			}
			int size = getItemHeight();
	
			if (direction > 0) {		
				// Scroll down direction.
				return size - (visibleRect.y - itemLoc.y);
			}
	
			// Scroll up direction.
			if (itemLoc.y == visibleRect.y) {
				// Go to previous row.
				return currentPosition == 0 ? 0 : (getItemLocation(currentPosition-1) != null ? size : 0);
			}
			return (visibleRect.y - itemLoc.y);
		}
	
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orient, int direction) {
			// 1 is SwingConstants.VERTICAL; a block is the full visible height or width.
			return (orient == 1) ? visibleRect.height : visibleRect.width;
		}
	
		public boolean getScrollableTracksViewportWidth() {
			if (getParent() instanceof JViewport) {
				// Fills the viewport only when it is wider than the preferred size; otherwise the
				// panel keeps its width and scrolls.
				return (((JViewport)getParent()).getWidth() > getPreferredSize().width);
			}
			return false;
		}
	
		public boolean getScrollableTracksViewportHeight() {
			if (getParent() instanceof JViewport) {
				return (((JViewport)getParent()).getHeight() > getPreferredSize().height);
			}
			return false;
		}			
		
		public JCheckBox getItem(int index) {
			return (JCheckBox) getComponent(index);
		}
		
		public int getItemCount() {
			return itemCount;
		}
		
		public int getItemHeight() {
			// Once items exist, the first item's height is used, so font changes count.
			return (getItemCount() <= 0) ? itemHeight : getItem(0).getPreferredSize().height;
		}
		
		public int getFirstVisibleIndex() {
			return indexAt(getVisibleRect().getLocation());
		}

		public Point getItemLocation(int index) {
			return (index < 0 || index >= getItemCount()) ? null : getItem(index).getLocation();
		}
		
		public int indexAt(Point loc) {
			int itemHeight = getItemHeight();
			// y 45 with 20-pixel rows gives 2; the result may fall on a filler or past the end.
			return (itemHeight <= 0) ? -1 : (loc.y / itemHeight);
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
			updateItems();
		}
		
		public void setFont(Font font) {
			super.setFont(font);
			Component[] items = getComponents();
			for (int i=items.length; i-->0; ) {
				items[i].setFont(font);
			}
		}		

		CheckBoxListPanel() {
			// One column of equal-height rows with no gaps.
			setLayout(new GridLayout(0, 1, 0, 0));
			pageSize = 4;
			listeners = new Vector();			
			updateItems();
		}
	}
	
	CheckBoxListPanel panel;
	
	static final float[] dashPattern = { 1f,1f };

	public CheckBoxListPane() {
		
		setViewportView(panel = new CheckBoxListPanel());
		
		panel.setFont(getFont());
		
		DataFlavorRegistry.getInstance().install(getHorizontalScrollBar(), false);
		DataFlavorRegistry.getInstance().install(getVerticalScrollBar(), false);
		DataFlavorRegistry.getInstance().install(this, true);
		
		// Key and focus events are enabled here so the pane can pass them to the panel.
		enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK);
	}
	
	@Override
	protected void processKeyEvent(KeyEvent e) {
		// The panel sees each key first; only keys it leaves unconsumed get the scroll pane's
		// default handling.
		panel.processKeyEvent(e);
		if (!e.isConsumed()) super.processKeyEvent(e);		
	}

	@Override
	public void processFocusEvent(FocusEvent e) {	
		super.processFocusEvent(e);
		panel.processFocusEvent(e);
	}
	
	public void addActionListener(ActionListener listener) {
		panel.addListener(listener);
	}
	
	public JCheckBox addItem(String text) {
		return panel.addItem(text);
	}
	
	public void updateItems() {
		panel.updateItems();
	}
		
	public boolean isItemSelected(int index) {
		// Returns the checked state, not whether the row is highlighted.
		return panel.getItem(index).isSelected();
	}
	
	public int getItemCount() {
		return panel.getItemCount();
	}

	public JCheckBox getItem(int i) {
		return panel.getItem(i);
	}
	
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		panel.setEnabled(b);		
	}
	
	public void setFont(Font font) {
		// panel is still null if this runs before the constructor assigns it, such as during
		// JScrollPane construction.
		if (panel != null)
			panel.setFont(font);		
	}
			
	public void setItemSelected(int index, boolean b) {		
		panel.getItem(index).setSelected(b);
	}
	
	public void setPageSize(int pageSize) {
		panel.setPageSize(pageSize);
	}	
		
	public Dimension getPreferredSize() {
		Dimension v = super.getPreferredSize();
		// Makes room for the vertical scrollbar next to the panel's preferred width.
		v.width = getVerticalScrollBar().getPreferredSize().width + panel.getPreferredSize().width;
		return v;
	}

}
