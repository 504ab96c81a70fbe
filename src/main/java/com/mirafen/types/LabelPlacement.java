/*
 * Three label placement choices; no codes or behavior are attached here.
 */
package com.mirafen.types;

public enum LabelPlacement {
	none,
	automatic,
	middle

}
