package com.mirafen.sheet;

import com.mirafen.CellException;

/**
 * Dispatches the records of a sheet stream, while it is read, to the readers registered for them.
 * Each reader is asked in turn until one accepts the record; all are closed at the end.
 */
public class CalcContext {

	/** A reader of some record types of a sheet stream. */
	public interface Handler {
		/** Reads the record with the given id into the sheet; false when the id is not its own. */
		boolean handle(int id, Cell owner) throws Exception;

		/** Called once after the last record. */
		void close() throws CellException;
	}

	private final java.util.List<Handler> handlers = new java.util.ArrayList<Handler>();

	public void addHandler(Handler handler) {
		handlers.add(handler);
	}

	/** Hands the record to the first handler that accepts it; false when none does. */
	public boolean dispatch(int id, Cell owner) throws Exception {
		for (Handler handler : handlers) {
			if (handler.handle(id, owner))
				return true;
		}
		return false;
	}

	public void close() throws CellException {
		for (Handler handler : handlers)
			handler.close();
	}
}
