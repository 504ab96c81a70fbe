package com.mirafen;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The View bean as a host program uses it, headless. */
public class ViewTest {

	@BeforeClass
	public static void headless() {
		System.setProperty("java.awt.headless", "true");
	}

	@Test
	public void entersSelectsCopiesPastesAndUndoes() throws Exception {
		View view = new View();
		List<String> events = new ArrayList<String>();
		view.addStartEditListener(e -> events.add("start"));
		view.addEndEditListener(e -> events.add("end"));
		view.addSelectionChangedListener(e -> events.add("selection"));
		view.addEndRecalcListener(e -> events.add("recalc"));

		view.setActiveCell(0, 0);
		view.startEdit(true, true, true);
		view.getBookModel().getHost().getEditBuffer().setString("2.5");
		view.endEdit();
		view.setText(1, 0, "apple");
		view.setFormula(2, 0, "A1*2");

		assertEquals(2.5, view.getNumber(0, 0), 0);
		assertEquals("apple", view.getText(1, 0));
		assertEquals(5.0, view.getNumber(2, 0), 0);

		view.setSelection(0, 0, 2, 0);
		view.editCopy();
		view.setActiveCell(0, 2);
		view.editPaste();
		assertEquals("apple", view.getText(1, 2));
		RangeRef pasted = view.getSelection();
		assertEquals(0, pasted.getRow1());
		assertEquals(2, pasted.getCol1());
		assertEquals(2, pasted.getRow2());

		view.getBookModel().editUndo();
		assertEquals("", view.getText(1, 2));
		assertEquals("apple", view.getText(1, 0));

		assertTrue(events.contains("start"));
		assertTrue(events.contains("end"));
		assertTrue(events.contains("selection"));
		assertTrue(events.contains("recalc"));
	}
}
