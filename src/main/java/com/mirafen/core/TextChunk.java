/*
 * Stores a char array as records separated by any char whose class code from charClass equals
 * format.index. offsetOf finds where a record starts, lengthAt measures it up to the next
 * separator or the end of the array, and substringAt and matchesAt combine the two. Null chars
 * means no records. For "ab,c" with ',' as separator, offsetOf(1) is 3 and lengthAt(3) is 1.
 */
package com.mirafen.core;

public class TextChunk extends Composite {
	public final CharIndex format;
	
	public char[] chars;
	
	final CharTable charClass;
	
    public TextChunk(CharTable charClass,CharIndex format) {
    	this.charClass = charClass;
    	this.format = format;
	}

	public void clear() {
		chars = null;
	}

	public boolean matchesAt(TextBuffer value, int recordIndex)throws FormatException {
		int start = offsetOf(recordIndex);
		int length = lengthAt(start);
		// Lengths are compared first, and then the chars are compared from the last one backwards.
		if (value.getSize() != length)
			return false;
		while (length > 0) 
			if (value.charAt(--length) != chars[start + length])
				return false;
		return true;
	}

	public String substringAt(int recordIndex) throws FormatException {
		int start = offsetOf(recordIndex);
		int length = lengthAt(start);
		return new String(chars, start, length);
	}

	public int lengthAt(int startIndex) {
        int stopIndex = startIndex;
        // The scan stops at the first separator or at the array's end, so a record at a separator
        // has length 0.
        while ((stopIndex < chars.length)
                && (charClass.codeOf(chars[stopIndex]) != format.index))
            stopIndex++;
        return stopIndex - startIndex;
	}
	
    public int offsetOf(final int recordIndex)
    	throws FormatException {
        int contentIndex = 0;
        if (chars != null) {
	        int searchIndex = recordIndex;
	        while (contentIndex < chars.length) {
	            // searchIndex drops once per record skipped; index 0 returns 0 at once, and each
	            // higher index skips one record and past its separator.
	            if (--searchIndex == -1)
	                return contentIndex;
	            while ((contentIndex < chars.length)
	                    && (charClass.codeOf(chars[contentIndex++]) != format.index));
	            // A separator at the very end does not start a record, so asking for the record
	            // after it falls through to the exception.
	            if (searchIndex == 0 && contentIndex < chars.length)
	                return contentIndex;
	        }
        }
        // Reached for null or empty chars, an index past the last record, or a negative index.
        throw new FormatException();
    }

    public int count() {
        if (chars == null)
            return 0;
        int recordCount = 0;
        int n = 0;
        // Each pass counts one record and skips past its separator: "ab,c" gives 2, "ab," gives 1,
        // "," gives 1, and an empty array gives 0.
        while (n < chars.length) {
            ++recordCount;
            while ((n < chars.length)
                    && (charClass.codeOf(chars[n++]) != format.index));
        }
        return recordCount;
    }

	public Copyable newInstance(EvalContext source) {
		// The new chunk shares charClass and format, but its chars stay null until copied.
		return new TextChunk(charClass,format);
	}

	public void copyFrom(TextChunk parent) {
		// A fresh array keeps the two chunks from sharing chars; the source's chars must not be
		// null.
		chars = new char[parent.chars.length];
		System.arraycopy(parent.chars,0,chars,0,chars.length);
	}
	
	public void copy(CellSink source,EvalContext context) {
		copyFrom((TextChunk)source);
	}

	public void setChars(char[] chars) {
		// The array is stored as given, with no copy.
		this.chars = chars;
	}

	public void setText(String text) {
		// Null or empty text leaves chars null, so count returns 0.
		if (text == null || text.length()==0)
			clear();
		else
			setChars(text.toCharArray());
	}
}
