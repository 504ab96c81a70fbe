package com.mirafen.sheet;

/**
 * A built-in cell style by its code (0 Normal, 3 Comma, 4 Currency, 5 Percent, ...). One instance
 * per code.
 */
public final class CellStyle {

	private static final CellStyle[] BUILTIN = new CellStyle[64];

	public static final CellStyle DEFAULT = forCode((short) 0);

	private final short code;

	private CellStyle(short code) {
		this.code = code;
	}

	public static synchronized CellStyle forCode(short code) {
		if (code < 0 || code >= BUILTIN.length) {
			return new CellStyle(code);
		}
		if (BUILTIN[code] == null) {
			BUILTIN[code] = new CellStyle(code);
		}
		return BUILTIN[code];
	}

	public short getCode() {
		return code;
	}

	public boolean isDefault() {
		return code == 0;
	}
}
