/*
 * A PaletteColor extended with a theme index and a tint, plus a static lookup from an index to a
 * fixed Color.
 */
package com.mirafen.border;

import java.awt.Color;
import java.awt.SystemColor;

public class ThemeColor extends PaletteColor
{
	private int themeIndex;
	private double tint;

	/**
	 * Twelve entries: the system window and window-text colors, then ten fixed RGB values.
	 */
	private Color[] palette = { SystemColor.window, SystemColor.windowText,
			new Color(0xEEECE1), new Color(0x1F497D), new Color(0x4F81BD), new Color(0xC0504D), new Color(0x9BBB59), new Color(0x8064A2), new Color(0x4BACC6),
			new Color(0xF79646), new Color(0x0000FF), new Color(0x800080) };

	public ThemeColor(PaletteColor color, int themeIndex, double tint)
	{
		super(color);
		this.themeIndex = themeIndex;
		this.tint = tint;
	}
	
	public ThemeColor(ThemeColor other){
		super(other);
		themeIndex = other.themeIndex;
		tint = other.tint;
	}

	public String toString()
	{
		return "ThemeColor(m_nThemeIndex=" + themeIndex + ",m_nTint=" + tint + ")";
	}
	
	/**
	 * Builds the same twelve-entry table on each call. An index of 12 or more returns
	 * SystemColor.window, while a negative index throws ArrayIndexOutOfBoundsException.
	 */
	public static Color colorAt(int index){
		Color[] palette = new Color[] { SystemColor.window, SystemColor.windowText,
				new Color(0xEEECE1), new Color(0x1F497D), new Color(0x4F81BD), new Color(0xC0504D), new Color(0x9BBB59), new Color(0x8064A2), new Color(0x4BACC6),
				new Color(0xF79646), new Color(0x0000FF), new Color(0x800080) };
		if( index < palette.length){
			return palette[index];
		}
		return SystemColor.window;
	}

}
