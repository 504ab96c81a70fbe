/*
 * Adapts an Icon to IndexRange by reporting the icon's width as the start index and its height as
 * the end index.
 */
package com.mirafen.ui;

import com.mirafen.border.IndexRange;

import javax.swing.Icon;

public class IconWrapper implements IndexRange {
	private final Icon icon;
	
	IconWrapper(Icon icon) {
		this.icon = icon;
	}
	
	public Icon getIcon() {
		return icon;
	}
	
	@Override
	public int getStartIndex() {
		return icon.getIconWidth();
	}
	
	@Override
	public int getEndIndex() {
		return icon.getIconHeight();
	}
}
