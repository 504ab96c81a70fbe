/*
 * Reads the color scheme of a theme element into a hashtable of Colors. Each color is stored under
 * both an upper-case slot name and its short scheme name. parseTheme must run before lookups, or
 * getColor(int) returns black for every index. getColor(int) maps an index through slotNames,
 * returning white above 11. getColor(String) returns black for any unknown name.
 */
package com.mirafen.sheet;

import com.mirafen.opc.XmlUtils;
import com.mirafen.ui.ComponentBase;

import java.awt.Color;
import java.util.Hashtable;

import org.w3c.dom.Element;

public class ThemeColorScheme {
	// the names of the color slots
	String[] slotNames =
	{
	"LIGHT_1", "DARK_1", "LIGHT_2", "DARK_2", "ACCENT_1", "ACCENT_2", "ACCENT_3", "ACCENT_4", "ACCENT_5", "ACCENT_6",
			"HYPERLINK", "FOLLOWED_HYPERLINK", "LIGHT_1", "LIGHT_2" };
	/**
	 * Taken from the theme element's name attribute; clrSchemeName is taken from the clrScheme
	 * element's. Each stays null when absent.
	 */
	String schemeName;

	String clrSchemeName;

	// the colors that have been parsed as a hashtable
	Hashtable colors = new Hashtable();

	ThemeColorScheme() {
		super();
	}

	/**
	 * A null element leaves all state unset. Each of the twelve scheme children that is found gets
	 * parsed and stored twice. dk1, lt1, dk2 and lt2 also fill tx1, bg1, tx2 and bg2.
	 */
	void parseTheme(Element themeElt) {

		if (themeElt == null) {
			return;
		}
		
		if (XmlUtils.hasAttribute(themeElt, "name")) {
			schemeName = XmlUtils.getAttribute(themeElt, "name");
		}
		Element themeElementsElt = XmlUtils.getChildElement(themeElt, "a:themeElements");
		Element clrSchemeElt = XmlUtils.getChildElement(themeElementsElt, "a:clrScheme");
		if (XmlUtils.hasAttribute(clrSchemeElt, "name")) {
			clrSchemeName = XmlUtils.getAttribute(clrSchemeElt, "name");
		}

		Element clrElt;

		clrElt = XmlUtils.getChildElement(clrSchemeElt, "a:dk1");

		if (clrElt != null) {
			Color color = parseColor(clrElt);
			colors.put("DARK_1", color);
			colors.put("dk1", color);
			colors.put("tx1", color);
		}

		clrElt = XmlUtils.getChildElement(clrSchemeElt, "a:lt1");
		if (clrElt != null) {
			Color color = parseColor(clrElt);
			colors.put("LIGHT_1", color);
			colors.put("lt1", color);
			colors.put("bg1", color);
		}

		clrElt = XmlUtils.getChildElement(clrSchemeElt, "a:dk2");
		if (clrElt != null) {
			Color color = parseColor(clrElt);
			colors.put("DARK_2", color);
			colors.put("dk2", color);
			colors.put("tx2", color);
		}

		clrElt = XmlUtils.getChildElement(clrSchemeElt, "a:lt2");
		if (clrElt != null) {
			Color color = parseColor(clrElt);
			colors.put("LIGHT_2", color);
			colors.put("lt2", color);
			colors.put("bg2", color);
		}

		clrElt = XmlUtils.getChildElement(clrSchemeElt, "a:accent1");
		if (clrElt != null) {
			Color color = parseColor(clrElt);
			colors.put("ACCENT_1", color);
			colors.put("accent1", color);
		}

		clrElt = XmlUtils.getChildElement(clrSchemeElt, "a:accent2");
		if (clrElt != null) {
			Color color = parseColor(clrElt);
			colors.put("ACCENT_2", color);
			colors.put("accent2", color);
		}

		clrElt = XmlUtils.getChildElement(clrSchemeElt, "a:accent3");
		if (clrElt != null) {
			Color color = parseColor(clrElt);
			colors.put("ACCENT_3", color);
			colors.put("accent3", color);
		}

		clrElt = XmlUtils.getChildElement(clrSchemeElt, "a:accent4");
		if (clrElt != null) {
			Color color = parseColor(clrElt);
			colors.put("ACCENT_4", color);
			colors.put("accent4", color);
		}

		clrElt = XmlUtils.getChildElement(clrSchemeElt, "a:accent5");
		if (clrElt != null) {
			Color color = parseColor(clrElt);
			colors.put("ACCENT_5", color);
			colors.put("accent5", color);
		}

		clrElt = XmlUtils.getChildElement(clrSchemeElt, "a:accent6");
		if (clrElt != null) {
			Color color = parseColor(clrElt);
			colors.put("ACCENT_6", color);
			colors.put("accent6", color);
		}

		clrElt = XmlUtils.getChildElement(clrSchemeElt, "a:hlink");
		if (clrElt != null) {
			Color color = parseColor(clrElt);
			colors.put("HYPERLINK", color);
			colors.put("hlink", color);
		}

		clrElt = XmlUtils.getChildElement(clrSchemeElt, "a:folHlink");
		if (clrElt != null) {
			Color color = parseColor(clrElt);
			colors.put("FOLLOWED_HYPERLINK", color);
			colors.put("folHlink", color);
		}
		// Re-stores tx1 and tx2 from dk1 and dk2 through getColor(String). If a dark slot was
		// absent, its text key therefore holds black.
		colors.put("tx1", getColor("dk1"));
		colors.put("tx2", getColor("dk2"));

	}

	/**
	 * sysClr is checked before srgbClr, so it wins when both are present. window maps to white,
	 * windowText to black, and any other value to ComponentBase.DEFAULT_COLOR.
	 */
	private Color parseColor(Element elt) {

		Element sysClrElt = XmlUtils.getChildElement(elt, "a:sysClr");
		if (sysClrElt != null) {
			String val = XmlUtils.getAttribute(sysClrElt, "val");

			if (val.equalsIgnoreCase("window"))
				return new Color(0xffffff);
			if (val.equalsIgnoreCase("windowText"))
				return new Color(0x000000);
			else
				return ComponentBase.DEFAULT_COLOR;
		}

		Element srgbClrElt = XmlUtils.getChildElement(elt, "a:srgbClr");
		if (srgbClrElt != null) {
			String val = XmlUtils.getAttribute(srgbClrElt, "val");
			
			// Parsing as a long keeps high hex values from overflowing int. new Color(int) reads
			// red, green and blue from the low 24 bits, so 1A2B3C gives red 0x1A, green 0x2B and
			// blue 0x3C.
			int color = (int) Long.parseLong(val,16);
			return new Color(color);

		}

		// other color element types are not handled
		return null;

	}

	// get the color in the nth color slot, using the sequence
	// of slot names listed above.
	public Color getColor(int slotIndex) {
		if (this.colors.size() == 0) {// we never parsed the color scheme, so return black
			return Color.black;
		}
		// Indices 12 and 13 are never reached here because of this check. A negative index throws
		// ArrayIndexOutOfBoundsException below.
		if (slotIndex > 11) {// return white
			return Color.white;
		}

		// For example, index 4 reads "ACCENT_1". A slot missing from the scheme yields null here,
		// unlike getColor(String).
		return (Color) colors.get(slotNames[slotIndex]);

	}

	// get the color in the named color slot
	public Color getColor(String slotName) {
		// Either key form works, such as "accent1" or "ACCENT_1", since parseTheme stores both.
		Color theColor = (Color) colors.get(slotName);
		if (theColor != null) {
			return theColor;
		} else {// return black
			return Color.black;
		}

	}

}
