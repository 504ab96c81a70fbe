package com.mirafen.sheet;

import com.mirafen.n.biffwriter.DateFillContext;
import com.mirafen.tool.IdleTool;

/**
 * A tool of a sheet view that acts on one kind of pivot table object, named by its id (the
 * code the tool was made with): it reads the view's host and the cell the pointer is on.
 */
public abstract class SheetTool extends IdleTool {

	protected final SheetHost host;
	protected final CellPosition cell = new CellPosition();
	private final SheetView view;
	private final short id;
	private boolean cancelled;

	protected SheetTool(DateFillContext context, SheetView view, short id) {
		super(context, id);
		this.view = view;
		this.host = view.getSheetHost();
		this.id = id;
	}

	protected SheetView getSheetView() {
		return view;
	}

	/** The host of the view, which also names the sheet in undo records. */
	protected SheetHost getSheetSource() {
		return host;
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
