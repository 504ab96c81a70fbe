/*
 * Writes a color as an XML element: a scheme color by name, or otherwise an sRGB value as six hex
 * digits. Child elements follow for some of its stored transforms.
 */
package com.mirafen.border;

import com.mirafen.core.TextBuffer;
import com.mirafen.core.XmlWriter;

import java.util.HashMap;

public class TransformColor extends PaletteColor
{
	private int flags;
	public int rgb;

	public String colorName;
	public ColorType colorType;

	/**
	 * Maps each transform kind to its value. writeTo reads the value as an Integer for the kinds
	 * that carry one.
	 */
	public HashMap<ColorTransform, Object> transforms = new HashMap<ColorTransform, Object>();

	/**
	 * putAll gives this object its own map holding the same keys and values as the source's map.
	 */
	public TransformColor(TransformColor transformColor)
	{
		super(transformColor);
		flags = transformColor.flags;
		rgb = transformColor.rgb;
		colorName = transformColor.colorName;
		colorType = transformColor.colorType;
		transforms.putAll(transformColor.transforms);
	}

	public TransformColor()
	{
		super(0, 0);
	}

	public void writeTo(XmlWriter xmlWriter)
	{
		// Only schemeClr uses colorName. Every other type, including a null colorType, writes an
		// srgbClr element from the low 24 bits of rgb.
		if (colorType == ColorType.schemeClr)
		{
			xmlWriter.startElement("a:schemeClr");
			xmlWriter.writeStringAttribute("val", colorName);
		}
		else if (colorType == ColorType.srgbClr)
		{
			xmlWriter.startElement("a:srgbClr");
			xmlWriter.writeStringAttribute("val", toHex(rgb & 0xffffff));
		}
		else if (colorType == ColorType.sysClr)
		{
			xmlWriter.startElement("a:srgbClr");
			xmlWriter.writeStringAttribute("val", toHex(rgb & 0xffffff));
		}
		else if (colorType == ColorType.prstClr)
		{
			xmlWriter.startElement("a:srgbClr");
			xmlWriter.writeStringAttribute("val", toHex(rgb & 0xffffff));
		}
		else
		{
			xmlWriter.startElement("a:srgbClr");
			xmlWriter.writeStringAttribute("val", toHex(rgb & 0xffffff));
		}
		if (this.transforms.size() > 0)
		{
			// Iterates the enum rather than the map, so children come out in declaration order
			// whatever the HashMap's order.
			for (ColorTransform colorTransform : ColorTransform.values())
			{
				if (this.transforms.containsKey(colorTransform))
				{
					ColorTransform in = colorTransform;
					switch (in)
					{
					case alpha:
					case tint:
					case shade:
					case satMod:
					case satOff:
					case lumMod:
					case lumOff:
					{
						String name = colorTransform.name();
						// The stored value must be an Integer. Another type throws
						// ClassCastException, and null throws NullPointerException on unboxing.
						int intVal = (Integer) this.transforms.get(colorTransform);
						xmlWriter.startElement("a:" + name);
						xmlWriter.writeIntAttribute("val", intVal);
						xmlWriter.endElement();
						break;
					}
					// These kinds are written as empty elements, and any stored value is ignored.
					// The kinds listed after them write nothing.
					case gamma:
					case invGamma:
					{
						String name = colorTransform.name();
						xmlWriter.startElement("a:" + name);
						xmlWriter.endElement();
						break;
					}
					case alphaMod:
					case alphaOff:
					case blue:
					case blueMod:
					case blueOff:
					case comp:
					case gray:
					case green:
					case greenMod:
					case greenOff:
					case hue:
					case hueMod:
					case hueOff:
					case inv:
					case lum:
					case red:
					case redMod:
					case redOff:
					case sat:
					}

				}
			}
		}
		// Closes the color element opened above, after its children.
		xmlWriter.endElement();
	}

	private String toHex(int i)
	{
		// Keeps only the low 24 bits, so for example 0x1001234 is written as 001234.
		i = i & 0xffffff;
		TextBuffer buffer = new TextBuffer();
		buffer.appendHexPadded(i, 6);
		return buffer.toString();
	}

	public String toString()
	{
		return "TransformColor(colorName=" + colorName + ",m_nRGB=" + rgb + ")";
	}

}
