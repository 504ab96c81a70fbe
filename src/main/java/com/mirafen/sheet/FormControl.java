package com.mirafen.sheet;

import com.mirafen.core.CellSink;
import com.mirafen.core.EvalContext;
import com.mirafen.core.ReferenceObject;

/**
 * The running control of a form-control shape (a drop-down list, a check box ...): it knows the
 * shape site that hosts it, its control type and the entry selected in it.
 */
public abstract class FormControl extends ReferenceObject {

	private ShapeDrawing.ControlHost host;
	private final short type;
	private int selected = -1;

	protected FormControl(FormControl source, EvalContext context) {
		super(source, context);
		this.type = source.type;
	}

	protected FormControl(ShapeDrawing.ControlHost host, short type) {
		this.type = type;
		setHost(host);
	}

	protected ShapeDrawing.ControlHost getHost() {
		return host;
	}

	protected void setHost(ShapeDrawing.ControlHost host) {
		this.host = host;
	}

	public short getType() {
		return type;
	}

	/** The selected entry, or -1. */
	public int getSelection() {
		return selected;
	}

	/**
	 * Selects the entry at index; with notify the view that shows the control is repainted.
	 */
	public void select(int index, boolean notify) {
		selected = index;
		if (notify && host != null && host.getView() != null)
			host.getView().repaint();
	}

	@Override
	protected void copyBase(CellSink source, EvalContext context) {
		super.copyBase(source, context);
		FormControl other = (FormControl) source;
		host = other.host;
		selected = other.selected;
	}
}
