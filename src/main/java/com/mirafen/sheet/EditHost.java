package com.mirafen.sheet;

import com.mirafen.border.RichText;
import com.mirafen.ui2.EditorListener;
import com.mirafen.ui2.EventHandler;
import com.mirafen.ui2.ModelEvent;
import com.mirafen.ui2.TextComponent;

import java.util.Vector;

/**
 * What an in-place editor on a sheet view works with: the view (sheetHost), the pane region it is
 * placed in, the workbook's formats, the sheet whose text it edits, and where its events go. It
 * listens to the editor and repaints the view as the text changes.
 */
public class EditHost implements EditorListener {

	/** Where the editor's events (its bounds changing) are posted. */
	public static class EventSink {
		private final Vector<EventHandler> handlers = new Vector<EventHandler>();

		public void addHandler(EventHandler handler) {
			handlers.addElement(handler);
		}

		public void removeHandler(EventHandler handler) {
			handlers.removeElement(handler);
		}

		/** True when someone listens, so an event is worth building. */
		public boolean isListening() {
			return !handlers.isEmpty();
		}

		/** Passes the event to the handlers, the last added first, until one consumes it. */
		public void post(ModelEvent event) {
			Vector<EventHandler> list = new Vector<EventHandler>(handlers);
			for (int i = list.size() - 1; i >= 0 && !event.consumed; i--)
				list.elementAt(i).handle(event);
		}
	}

	public final SheetHost sheetHost;
	private final EventSink sink = new EventSink();
	private boolean editing;

	public EditHost(SheetHost sheetHost) {
		this.sheetHost = sheetHost;
	}

	public EventSink getEventSink() {
		return sink;
	}

	/** The pane the editor is placed in: the active one (mask: parts wanted, as for getPane). */
	public SheetPane getRegion(int mask) {
		return new SheetPane(sheetHost, sheetHost.getActivePane());
	}

	/** The workbook, whose default format the editor starts with. */
	public Workbook getFormats() {
		return sheetHost.getWorkbook();
	}

	/**
	 * What the view keeps for the text box being edited: the rich text to hand to the box when the
	 * edit is applied (null: the box keeps the text the editor gave it).
	 */
	public static class ViewState {
		public RichText content;

		public void clear() {
			content = null;
		}
	}

	private final ViewState viewState = new ViewState();

	/** The view's state for the edit in progress. */
	public ViewState getActiveCell() {
		return viewState;
	}

	public boolean isEditing() {
		return editing;
	}

	@Override
	public void onChange(TextComponent eventSource, int type, int offset, int length) {
		sheetHost.repaint();
	}

	@Override
	public void onStart() {
		editing = true;
	}

	@Override
	public void onEnd() {
		editing = false;
		sheetHost.repaint();
	}
}
