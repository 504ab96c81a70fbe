/*
 * Reading directions, each paired with a fixed negative code in a package-private field.
 */
package com.mirafen.types;

public enum ReadingOrder{
	context(-5002),
	leftToRight(-5003),
	rightToLeft(-5004);
	
	int code;
	
	ReadingOrder(int code)
	{
		this.code = code;
	}
}
