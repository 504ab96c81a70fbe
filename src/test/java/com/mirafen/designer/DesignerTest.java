package com.mirafen.designer;

import static org.junit.Assert.*;

import java.awt.event.KeyEvent;

import org.junit.BeforeClass;
import org.junit.Test;

import com.mirafen.View;

/** The designer's menu bar, built as the program builds it, driving its panel's view. */
public class DesignerTest {

	@BeforeClass
	public static void headless() {
		System.setProperty("java.awt.headless", "true");
	}

	@Test
	public void menuItemsTakeTheirLabelsAndDriveTheView() {
		DesignerPanel panel = new DesignerPanel();
		MainMenuBar bar = new MainMenuBar(new MenuLabels(Designer.LABELS, Designer.KEY_CODES), panel, false);
		panel.menuBar = bar;
		assertEquals("About...", bar.aboutItem.getText());
		assertEquals("Cells...", bar.cellsItem.getText());
		assertEquals(KeyEvent.VK_1, bar.cellsItem.getAccelerator().getKeyCode());
		// the other version: reopen and close take the two File keys
		assertEquals(KeyEvent.VK_O, bar.reopenItem.getAccelerator().getKeyCode());
		assertNull(bar.openItem.getAccelerator());

		View view = panel.getView();
		view.setNumber(0, 0, 7);
		view.setActiveCell(0, 0);
		bar.insertRowItem.doClick();
		assertEquals(7.0, view.getNumber(1, 0), 0);

		view.setSelection(1, 0, 1, 0);
		bar.copyItem.doClick();
		view.setActiveCell(0, 2);
		bar.pasteItem.doClick();
		assertEquals(7.0, view.getNumber(0, 2), 0);
		bar.undoItem.doClick();
		assertEquals("", view.getText(0, 2));

		bar.zoom200Item.doClick();
		assertEquals(200, view.getViewScale());
		assertFalse(bar.zoom100Item.isSelected());
	}
}
