package com.mirafen.designer;

import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPanel;

import org.junit.BeforeClass;
import org.junit.Test;

/** The designer's menu bar, built from the designer's labels and keys as the program builds it. */
public class DesignerTest {

	static class Listener extends JPanel implements ActionListener, ItemListener {
		final List<Object> sources = new ArrayList<Object>();

		public void actionPerformed(ActionEvent e) {
			sources.add(e.getSource());
		}

		public void itemStateChanged(ItemEvent e) {
		}
	}

	@BeforeClass
	public static void headless() {
		System.setProperty("java.awt.headless", "true");
	}

	@Test
	public void menuItemsTakeTheirLabelsAndKeysInOrder() {
		Listener listener = new Listener();
		MainMenuBar bar = Designer.menuBar(listener);
		assertEquals("About...", bar.aboutItem.getText());
		assertEquals("Cells...", bar.cellsItem.getText());
		assertEquals(KeyEvent.VK_1, bar.cellsItem.getAccelerator().getKeyCode());
		// the full version: open, save, save as and print in the File menu, Ctrl+O opens and Ctrl+S saves as
		assertEquals(KeyEvent.VK_O, bar.openItem.getAccelerator().getKeyCode());
		assertEquals(KeyEvent.VK_S, bar.saveAsItem.getAccelerator().getKeyCode());
		assertNull(bar.closeItem.getAccelerator());
		for (JMenuItem item : new JMenuItem[] { bar.openItem, bar.saveItem, bar.saveAsItem, bar.printItem })
			assertTrue(bar.fileMenu.isMenuComponent(item));
		assertFalse(bar.fileMenu.isMenuComponent(bar.closeItem));

		bar.zoom200Item.doClick();
		assertEquals(bar.zoom200Item, listener.sources.get(0));
	}

	/** Recent Files names the last two files opened or saved, the last first, each once. */
	@Test
	public void recentFilesNameTheLastTwoFiles() {
		MainMenuBar bar = new MainMenuBar(new MenuLabels(Designer.LABELS, Designer.KEY_CODES), new Listener(), false);
		for (String path : new String[] { "a.xlsx", "b.xlsx", "b.xlsx", "c.xls", "b.xlsx" })
			DesignerPanel.remember(bar, path);
		assertEquals("b.xlsx", bar.recentItemOne.getText());
		assertEquals("c.xls", bar.recentItemTwo.getText());
	}
}
