package com.mirafen.sheet;

/**
 * What a hit test on a sheet pane finds: the object under the pointer, with the pane view it is
 * shown through.
 */
public class HitTester {

	/** An object hit on a pane. */
	public static class Hit extends SheetPane.View {
		/** The object under the pointer. */
		public final Object target;

		public Hit(SheetPane owner, SheetPane.Host host, Object target) {
			super(owner, host);
			this.target = target;
		}
	}
}
