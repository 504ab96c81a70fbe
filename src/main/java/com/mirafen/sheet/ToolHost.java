package com.mirafen.sheet;

/**
 * What the tools of a sheet (fill, resize, cell objects) are placed on: it gives the model they
 * work on, the SheetHost of the view.
 */
public interface ToolHost {

	Object getModel();
}
