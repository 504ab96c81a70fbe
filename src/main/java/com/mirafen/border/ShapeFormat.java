/*
 * Abstract shape format. Subclasses supply style and format indexes, text styling, wrap and shrink
 * queries, flag and attribute tests, and the reset and clear2 operations.
 */
package com.mirafen.border;

import com.mirafen.core.Composite;

public abstract class ShapeFormat extends Composite
{
	public abstract int getStyleIndex();
	public abstract int getFormatIndex();
	abstract public boolean isBold();
	abstract public boolean isItalic();
	abstract public boolean isUnderline();
	abstract public boolean isWrapped();
	
	abstract public boolean isStrikeout();
	abstract public boolean isShrinkToFit();
	abstract public void reset();
	abstract public boolean hasFlag(int flag);
	abstract public boolean hasAttribute(int attribute);
	
	
	public abstract void clear2();
}
