package com.mirafen.view;

/**
 * The view of a chart object on a sheet: the document it shows and the place it is shown in.
 * A factory makes one per chart object and keeps it.
 */
public class CellView implements com.mirafen.tool.EventHandler {

	private final Book book;
	private final SheetContext context;
	/** The dispatcher the view is registered with. */
	private com.mirafen.tool.EventDispatcher2 host;

	public CellView(Book book, SheetContext context) {
		this.book = book;
		this.context = context;
	}

	public void setHost(com.mirafen.tool.EventDispatcher2 host) {
		this.host = host;
	}

	/** The view has nothing to do for the dispatcher's calls. */
	@Override
	public void handle() {
	}

	@Override
	public void handleEvent(com.mirafen.tool.ViewEvent event) {
	}

	@Override
	public boolean isConsuming() {
		return false;
	}

}
