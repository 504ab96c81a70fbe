package com.mirafen.sheet;

/**
 * The kinds of style specification, 1 to 18 (18 the default kind).
 */
public final class StyleKind {

	public static final short LAST = 18;
	private static final StyleKind[] KINDS = new StyleKind[LAST + 1];

	static {
		for (short k = 1; k <= LAST; k++) {
			KINDS[k] = new StyleKind(k);
		}
	}

	private final short kind;

	private StyleKind(short kind) {
		this.kind = kind;
	}

	/** The kind, or null when there is none of that number. */
	public static StyleKind forKind(short kind) {
		return kind >= 1 && kind <= LAST ? KINDS[kind] : null;
	}

	public short getKind() {
		return kind;
	}
}
