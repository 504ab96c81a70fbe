package com.mirafen;

/**
 * A number format as the public API reports it: its format text, its type and whether it is one of
 * the built-in formats.
 */
public class NumberFormatInfo {

	private final String format;
	private final int type;
	private final boolean builtIn;

	public NumberFormatInfo(String format, int type, boolean builtIn) {
		this.format = format;
		this.type = type;
		this.builtIn = builtIn;
	}

	public String getFormat() {
		return format;
	}

	public int getType() {
		return type;
	}

	public boolean isBuiltIn() {
		return builtIn;
	}

	@Override
	public String toString() {
		return format;
	}
}
