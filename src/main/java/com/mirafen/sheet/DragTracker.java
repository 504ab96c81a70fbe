package com.mirafen.sheet;

import com.mirafen.core2.CellModel;

import java.util.ArrayList;

/**
 * Follows the cell objects attached to a SheetController while they can be dragged: a tracker
 * that is enabled keeps them, and counts the updates (moves) they get.
 */
public class DragTracker {

	private final SheetController controller;
	private final boolean enabled;
	private final ArrayList<CellModel> tracked = new ArrayList<CellModel>();
	private int moves;

	public DragTracker(SheetController controller, boolean enabled) {
		this.controller = controller;
		this.enabled = enabled;
	}

	public void attach(CellModel m) {
		if (enabled && !tracked.contains(m))
			tracked.add(m);
	}

	public void update(CellModel m) {
		if (tracked.contains(m))
			moves++;
	}

	public void detach(CellModel m) {
		tracked.remove(m);
	}

	public boolean isTracking(CellModel m) {
		return tracked.contains(m);
	}

	/** Number of updates of tracked objects since the last call. */
	public int takeMoves() {
		int n = moves;
		moves = 0;
		return n;
	}

	public SheetController getController() {
		return controller;
	}
}
