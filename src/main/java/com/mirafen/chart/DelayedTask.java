/*
 * Tool that tracks the pointer over a chart sheet and drives drags of drawable elements.
 * isEditable runs on each new pointer cell: with a dirty state and selection type 1 it starts or
 * continues a DragListener, otherwise it attaches the tool picked by a hit test. canLeave finishes
 * the drag and removes its tip. commit hit-tests the cursor cell and, when the cursor state is
 * complete, queues this object on the controller's queue; run then pauses 500 ms and pulses the
 * view. The busy flag keeps a second run from being queued before the first ends.
 */
package com.mirafen.chart;

import com.mirafen.border.Point2;
import com.mirafen.tool.Tool;
import com.mirafen.tool.ViewEvent;
import com.mirafen.ui2.ModelEvent;

public class DelayedTask extends Tool implements Runnable {

	private DragListener pendingHandler;

	/**
	 * Last pointer cell seen; starting at (-100, -100) keeps it away from real cells, so the first
	 * move is handled.
	 */
	private Point2 lastPoint;

	private BandVisitor cursorState;

	private ViewEvent tipWindow;

	private boolean busy;

	ViewOwner viewOwner;

	DelayedTask(ViewOwner owner, SheetEventHandler controller) {
		super(controller, (short) 0, false, ToolEvent.DEFAULT_MODE);
		this.viewOwner = owner;
		lastPoint = new Point2(-100, -100);
	}

	public boolean canCopy() {
		// Selection type 1 clears the cursor state before the base check.
		switch (getSelectionType()) {
		case 1:
			getCursorState().reset();
			break;
		}
		return super.canCopy();
	}

	public boolean commit() {
		// When the tool is not idle nothing happens, and the base commit is not called.
		if (isIdle()) {
			if (!busy) {
				int row = getRow();
				int col = getColumn();
				BandVisitor cursor = getCursorState();
				cursor.setup(row, col, (short) 2);
				getView().drawItems(null, cursor);

				// An incomplete hit is only marked accepted; nothing is queued.
				if (cursor.isComplete()) {
					// Set before execute because run clears it in its finally block.
					busy = true;
					viewOwner.getController().getQueue().execute(this);
				} else {
					cursor.setAccepted(true);
				}

				switch (getSelectionType()) {
				case 1:
					if (cursor.isRequested()) {
						owner.getTracker().finish();
					}
					break;

				case 3:
					cursor.reset();
					break;
				}
			}
			super.commit();
			return true;
		} else {
			return false;
		}
	}

	public String getLabel() {
		if (!viewOwner.getController().enabled) {
			// Dropping the cursor state while disabled means a fresh BandVisitor is built once the
			// controller is enabled again.
			cursorState = null;
			return null;
		} else {
			viewOwner.beginBatch();
			try {
				if (cursorState == null) {
					cursorState = new BandVisitor(viewOwner);
				}

				return viewOwner.hitTest(getRow(), getColumn(), cursorState).getLabel();
			} finally {
				viewOwner.endBatch();
			}
		}
	}

	public boolean isSelectable() {
		return (getDocument().getEditContext().isUpdating() || !isHidden())
				&& getDocument().isInteractive()
				&& viewOwner.getGrid().isReady()
				&& getView().containsCell(getRow(), getColumn());
	}

	public boolean isEditable() {
		int row = getRow();
		int col = getColumn();

		// Only a change of pointer cell does any work; lastPoint is updated at the end.
		if (!lastPoint.matches(row, col)) {
			if (isDirty()) {
				if (getSelectionType() == 1) {
					if (hasPending()) {
						pendingHandler.drag(row, col);
					} else {
						BandVisitor cursor = getCursorState();
						Drawable drawable = cursor.getDrawable();

						if (drawable != null
								&& drawable.isFixed()) {
							pendingHandler = drawable.createDragListener(this);
							// The drag starts at the previous point, column first, and is then
							// moved to the current cell below.
							pendingHandler.start(lastPoint.column, lastPoint.row);
							cursor.reset();
							cursor.setVisible(false);

							if (owner.canUndo()) {
								// The tip text depends on whether the tool is idle.
								int id = isIdle() ? 1073741827 : 1073741828;
								int code = pendingHandler.getCursor();
								GridSheet view = getView();
								String message = view.formatText(id, view.getString(code));
								tipWindow = view.getFactory().create(message);
							}
							pendingHandler.drag(row, col);
						}
					}
				}

			} else {
				owner.attachTool(getCursorState().hitTest(row, col, false));
			}

			lastPoint.set(row, col);
		}

		return true;
	}

	public void run() {
		try {
			// An interruption during the pause skips the pulse; busy is still cleared by the
			// finally block.
			Thread.sleep(500);
			viewOwner.beginBatch();
			try {
				viewOwner.pulse(1);
			} finally {
				viewOwner.endBatch();
			}
		} catch (InterruptedException e) {
			return;
		} finally {
			busy = false;
		}
	}

	protected ModelEvent createEvent(ModelEvent.EventType etype) {
		return new ToolEvent(this, etype);
	}

	public boolean canLeave() {
		// Only a pending drag is ended here: the cursor is shown again, the view is refreshed and
		// any tip listener is removed. Otherwise the method returns false.
		if (hasPending()) {
			pendingHandler.finish();
			getCursorState().setVisible(true);
			pendingHandler = null;
			viewOwner.refreshView();

			if (tipWindow != null) {
				owner.removeListener(tipWindow);
				tipWindow = null;
			}

			return true;
		} else {
			return false;
		}
	}

	public boolean isBusy() {
		return true;
	}

	CellEnvironment getDocument() {
		return viewOwner.getEnvironment();
	}

	ViewOwner getViewOwner() {
		return viewOwner;
	}

	GridSheet getView() {
		return viewOwner.getSheet();
	}

	BandVisitor getCursorState() {
		return viewOwner.getCursor();
	}

	/**
	 * The resize handle of the hit element that the pointer is on, numbered clockwise from the
	 * middle of the top edge (1) to the top-left corner (8); 0 when it is on none.
	 */
	int getHandle() {
		Drawable drawable = getCursorState().getDrawable();
		if (!(drawable instanceof com.mirafen.border.Box)) {
			return 0;
		}
		com.mirafen.border.Box box = (com.mirafen.border.Box) drawable;
		int x = lastPoint.column;
		int y = lastPoint.row;
		// Within 3 units of an edge counts as on it. For example, with a box from (10, 20) to (50,
		// 60), the point x 48, y 21 is near the right and top edges and gives handle 2.
		int reach = 3;
		boolean left = Math.abs(x - box.originX) <= reach;
		boolean right = Math.abs(x - box.getRight()) <= reach;
		boolean top = Math.abs(y - box.originY) <= reach;
		boolean bottom = Math.abs(y - box.getBottom()) <= reach;
		if (top) {
			return left ? 8 : right ? 2 : 1;
		}
		if (bottom) {
			return left ? 6 : right ? 4 : 5;
		}
		return right ? 3 : left ? 7 : 0;
	}

	boolean isIdle() {
		return (kind == 0);
	}

	private boolean hasPending() {
		return pendingHandler != null;
	}
}
