package com.mirafen.sheet;

import com.mirafen.n.biffwriter.DateFillContext;
import com.mirafen.tool.IdleTool;

/**
 * A tool of a sheet view that acts on one kind of pivot table object, named by its id (the
 * code the tool was made with): it reads the view's host and the cell the pointer is on.
 */
public abstract class SheetTool extends IdleTool {

	/** The view (the dispatcher the tool runs in): its value, undo state and history. */
	protected final SheetView host;
	protected final CellPosition cell = new CellPosition();
	private final SheetView view;
	private final short id;
	private boolean cancelled;

	protected SheetTool(DateFillContext context, SheetView view, short id) {
		super(context, id);
		this.view = view;
		this.host = view;
		this.id = id;
	}

	protected SheetView getSheetView() {
		return view;
	}

	/** The host of the view, which also names the sheet in undo records. */
	protected SheetHost getSheetSource() {
		return view.getSheetHost();
	}

	/** The id of the objects the tool acts on. */
	protected int getSheetId() {
		return id;
	}

	/** Ends the tool without applying it. */
	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
