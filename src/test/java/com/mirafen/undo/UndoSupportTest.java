/*
 * Tests check UndoSupport.Session's undo and redo order, that a new push discards pending redo
 * steps, and that a disabled session keeps nothing.
 */
package com.mirafen.undo;

import static org.junit.Assert.*;

import com.mirafen.tool.ViewEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class UndoSupportTest {

	/**
	 * Each callback logs its role and the step's name, so the log shows which callback the session
	 * called and in what order.
	 */
	private static ViewEvent step(final String name, final List<String> log) {
		return new ViewEvent() {
			public void start() { log.add("release " + name); }
			public String getName() { return name; }
			public void finish() { log.add("redo " + name); }
			public void cancel() { log.add("undo " + name); }
		};
	}

	@Test
	public void undoesInReverseAndDropsRedoOnNewStep() {
		List<String> log = new ArrayList<String>();
		UndoSupport.Session s = new UndoSupport.Session();
		s.push(step("a", log));
		s.push(step("b", log));
		s.undo();
		s.undo();
		s.redo();
		s.push(step("c", log));
		assertFalse(s.canRedo());
		assertEquals("c", s.getUndoName());
		// Trace: b and a are undone, a is redone, and pushing c releases b, the step still waiting
		// for redo.
		assertEquals(java.util.Arrays.asList("undo b", "undo a", "redo a", "release b"), log);
	}

	@Test
	public void disabledSessionRecordsNothing() {
		UndoSupport.Session s = new UndoSupport.Session();
		s.setEnabled(false);
		s.push(step("a", new ArrayList<String>()));
		assertFalse(s.canUndo());
		assertNull(s.getUndoName());
	}
}
