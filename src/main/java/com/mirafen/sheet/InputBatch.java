package com.mirafen.sheet;

/**
 * Characters typed while the pointer is over an overlay, handed to Drawable.handleInput together.
 */
public class InputBatch {

	private final StringBuilder chars = new StringBuilder();

	public void add(char c) {
		chars.append(c);
	}

	public int length() {
		return chars.length();
	}

	public char charAt(int i) {
		return chars.charAt(i);
	}

	public void clear() {
		chars.setLength(0);
	}

	@Override
	public String toString() {
		return chars.toString();
	}
}
