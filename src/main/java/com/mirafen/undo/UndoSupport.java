package com.mirafen.undo;

import com.mirafen.tool.ViewEvent;

import java.util.ArrayList;

/**
 * Undo history kept in sessions: a session records the operations pushed while it is enabled, and
 * undoes and redoes them in order.
 */
public class UndoSupport {

	/** One undo history. */
	public static class Session {

		private final ArrayList<ViewEvent> done = new ArrayList<ViewEvent>();
		private int count;
		private boolean enabled = true;

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		/**
		 * Records an operation that was just carried out; operations undone before it can no longer
		 * be redone and are released.
		 */
		public void push(ViewEvent operation) {
			if (!enabled)
				return;
			while (done.size() > count)
				done.remove(done.size() - 1).start();
			done.add(operation);
			count++;
		}

		public boolean canUndo() {
			return count > 0;
		}

		public boolean canRedo() {
			return count < done.size();
		}

		public void undo() {
			if (canUndo())
				done.get(--count).cancel();
		}

		public void redo() {
			if (canRedo())
				done.get(count++).finish();
		}

		/** Name of the operation undo would undo, or null. */
		public String getUndoName() {
			return canUndo() ? done.get(count - 1).getName() : null;
		}
	}
}
