/*
 * Public mutable holder for a span's start, end, length and one char.
 */
package com.mirafen.core;

public class CharSpan {
	public int start;

	public int end;

	public int length;

	public char symbol;
}
