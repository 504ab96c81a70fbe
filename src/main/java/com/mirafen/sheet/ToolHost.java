package com.mirafen.sheet;

import com.mirafen.tool.EventDispatcher2;
import com.mirafen.tool.ViewComponent;

/**
 * What the tools of a sheet (fill, resize, cell objects) are placed on: the dispatcher of the
 * view (SheetCellObject passes it as its window too), which gives the model they work on, the
 * SheetHost of the view.
 */
public abstract class ToolHost extends EventDispatcher2 {

	protected ToolHost(ViewComponent component) {
		super(component);
	}

	public abstract Object getModel();
}
