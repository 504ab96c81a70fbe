/*
 * Declares a reference-counted source of characters that is read one char at a time and rewound
 * with reset.
 */
package com.mirafen.h;

public abstract class CharSource implements RefCounted {
	
	public abstract char readChar();
	public abstract void reset() throws Exception;
	
}
