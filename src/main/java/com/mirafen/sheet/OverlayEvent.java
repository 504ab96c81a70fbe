package com.mirafen.sheet;

/**
 * A pointer event on an overlay, handed to Drawable.handleEvent; a handler that uses it consumes it.
 */
public class OverlayEvent {

	private final int id;
	private boolean consumed;

	public OverlayEvent(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void consume() {
		consumed = true;
	}

	public boolean isConsumed() {
		return consumed;
	}
}
