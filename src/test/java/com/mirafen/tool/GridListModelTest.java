/*
 * Each test drives a GridListModel through its setters and checks that the cursor item stays
 * selected, that shrinking the count pulls the cursor and selection inside the range, that
 * single-select keeps one index and that scale stays between 0 and 1.
 */
package com.mirafen.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GridListModelTest {

	@Test
	public void rangeSelectionAsSelectionToolDoesIt() {
		GridListModel m = new GridListModel();
		m.setCount(6);
		m.setCursor(4);
		// SelectionTool selects every index between the anchor and getMax()
		for (int i = 0; i < m.getCount(); i++)
			m.setSelected(i, i >= 1 && i <= m.getMax());
		assertFalse(m.isSelected(0));
		assertTrue(m.isSelected(1) && m.isSelected(4));
		assertFalse(m.isSelected(5));
		// the current item cannot be deselected; a new cursor selects it alone
		m.setSelected(4, false);
		assertTrue(m.isSelected(4));
		m.setCursor(2);
		assertFalse(m.isSelected(1));
		assertTrue(m.isSelected(2));
	}

	@Test
	public void shrinkingKeepsCursorAndSelectionInside() {
		GridListModel m = new GridListModel();
		m.setCount(5);
		m.setCursor(4);
		m.setSelected(3, true);
		m.setCount(3);
		// getMax was 4 from the cursor; with three items it drops to 2, the last valid index.
		assertEquals(2, m.getMax());
		assertFalse(m.isSelected(3));
		m.setCount(5);
		// Growing the count again does not bring back a selection dropped by the shrink.
		assertFalse(m.isSelected(4));
	}

	@Test
	public void singleSelectAndScaleLimits() {
		GridListModel m = new GridListModel();
		m.setCount(3);
		m.setMultiSelect(false);
		m.setCursor(0);
		m.setSelected(2, true);
		assertFalse(m.isSelected(0));
		assertEquals(2, m.getMax());
		m.setScale(1.5);
		assertEquals(1.0, m.getScale(), 0);
		m.setScale(-1);
		assertEquals(0.0, m.getScale(), 0);
	}
}
