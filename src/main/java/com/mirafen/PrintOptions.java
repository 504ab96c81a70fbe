package com.mirafen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Options for <code>PdfPrinterJob</code>.
 */
public final class PrintOptions
{
	private int revision;
	private boolean embedFonts;
	private List fontNames;
	private Map encodings;

	public PrintOptions()
	{
		// Defaults are embedding on, no font name list and no encodings.
		revision = 1;
		embedFonts = true;
		fontNames = null; // font directories to use instead of the default ones
		encodings = null;
	}
	
	/** search these directories */
	public List getFontDirectories()
	{
		// Always the platform list from FontPaths; fontNames does not affect it.
		return FontPaths.listFontDirectories();
	}
	
	/**
	 * @return true if the font mapper is used for printing
	 */
	public boolean isEmbedFonts()
	{
		return embedFonts;
	}

	/**
	 * @return a copy of the List of font directories to use if defined
	 */
	public List getFontNames()
	{
		// A copy is returned, so callers cannot change the stored list.
		return fontNames == null ? null : new ArrayList(fontNames);
	}

	/**
	 * @return a copy of the Map of encodings to use if any, null for defaults
	 */
	public Map getEncodings()
	{
		// Null tells the printer job to use IDENTITY_H for every font.
		return encodings == null ? null : new HashMap(encodings);
	}
}
