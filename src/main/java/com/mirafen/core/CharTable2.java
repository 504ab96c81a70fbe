/*
 * Maps each char to a primary and an alternate 32-bit code, stored in 64 lazily allocated pages of
 * 1024 entries. init must run first: it resets the pages, lets initTables fill them via ensurePage
 * and the load methods, then caches codes for chars 0–255 and for the CollationFactory.charRange
 * span. codeOf and shortCodeOf read those caches before the pages, and the character tests build
 * on them.
 */
package com.mirafen.core;

public class CharTable2 extends Version {

	private static final int CHAR_BITS = 10;
	/**
	 * E.g. char 20013 lies in page 19 (20013 >>> 10) at index 557 (20013 & 1023).
	 */
	static final int PLANE_MASK = (1 << CHAR_BITS) - 1;

	public int[] lowCodes = new int[256];
	public int[] lowAltCodes = new int[256];
	public int[] rangeCodes;
	public int[] rangeAltCodes;

	public char minChar;
	public char maxChar;

	public short mode;

	public int[][] pages;
	public int[][] pageFlags;

	public int[] primaryCodes;
	public int[] altCodes;

	protected CharTable2(int code, int version) {
		super(code, version, version);
	}

	protected CharTable2(int version) {
		this(CharTable2.defaultFlags, version);
	}

	protected CharTable2() {
		this(0);
	}

	/**
	 * Copies code into patch and minor; low 11 bits of 210 or 321 set mode to 1 or 2, and other
	 * values leave mode as it was. All pages loaded earlier are discarded.
	 */
	private void applyMode(int code) {
		patch = code;
		minor = code;

		switch (code & 0x7ff) {
		case 210:
			mode = 1;
			break;

		case 321:
			mode = 2;
			break;
		}

		pages = new int[64][];
		pageFlags = new int[64][];
	}

	public void init(int code) {
		applyMode(code);
		initTables();

		for (int ch = 0; ch < 256; ch++) {
			lowCodes[ch] = primaryCode((char) ch);
			lowAltCodes[ch] = altCode((char) ch);
		}

		// high 16 bits hold the first char of the range, low 16 bits the last
		int range = CollationFactory.charRange(code);
		minChar = (char) (range >>> 16);
		maxChar = (char) range;

		// A zero low half leaves the range arrays null; codeOf's range test then never holds for
		// chars above 255.
		if (maxChar > 0) {
			rangeCodes = new int[(maxChar - minChar) + 1];
			rangeAltCodes = new int[(maxChar - minChar) + 1];

			for (int ch = minChar; ch <= maxChar; ch++) {
				rangeCodes[ch - minChar] = primaryCode((char) ch);
				rangeAltCodes[ch - minChar] = altCode((char) ch);
			}
		}
	}

	protected void initTables() {
	}

	/**
	 * The primary default is the char with 0x8400000, plus 0x10000 when flagged, which matches
	 * what primaryCode returns for an absent page; the alternate default is the bare char.
	 */
	private void fillPage(int page, int from, int to, boolean flagged) {
		int flags = 0x8400000 | (flagged ? 65536 : 0);
		int[] codes = pages[page];
		int[] alt = pageFlags[page];

		for (int index = from; index < to; index++) {
			codes[index] = flags | (page << CHAR_BITS) | index;
			alt[index] = ((page << CHAR_BITS) | index) & 65535;
		}

	}

	/**
	 * In a newly allocated page, slots outside first..last get flagged defaults, and slots inside
	 * get unflagged ones only when fill is set, otherwise staying zero. E.g. 1040..1103 is page 1,
	 * slots 16..79. For a page that already exists, fill only clears bit 0x10000 inside the range.
	 */
	private void ensurePage(char first, char last, boolean fill) {
		int lastPage = last >>> CHAR_BITS;

		for (int page = first >> CHAR_BITS; page <= lastPage; page++) {
			if (pages[page] == null) {
				pages[page] = new int[1 << CHAR_BITS];
				pageFlags[page] = new int[1 << CHAR_BITS];
				int start = 0;

				if (page == (first >>> CHAR_BITS)) {
					fillPage(page, start, first & PLANE_MASK, true);
					start = first & PLANE_MASK;
				}

				if (page == last >> CHAR_BITS) {
					int end = (last & PLANE_MASK) + 1;

					if (fill) {
						fillPage(page, start, end, false);
					}

					fillPage(page, end, 1 << CHAR_BITS, true);
				} else if (fill) {
					fillPage(page, start, (1 << CHAR_BITS), false);
				}
			} else if (fill) {
				int start = (page != first >> CHAR_BITS) ? 0 : (first & PLANE_MASK);

				int end = ((page != last >> CHAR_BITS) ? (1 << CHAR_BITS) : ((last & PLANE_MASK) + 1));

				for (; start < end; start++)
					pages[page][start] &= ~0x10000;
			}
		}

	}

	/**
	 * Each char uses four string chars: the low then high half of its primary code, then the same
	 * for its alternate code.
	 */
	protected void loadRange(char first, char last, String string) {
		ensurePage(first, last, false);
		int i = 0;

		// Chars past the end of string keep the defaults ensurePage gave them.
		for (int ch = first; ch <= last && i + 3 < string.length(); ch++) {
			int page = ch >>> CHAR_BITS;
			int index = ch & PLANE_MASK;

			pages[page][index] = string.charAt(i) | string.charAt(i + 1) << 16;
			pageFlags[page][index] = string.charAt(i + 2) | string.charAt(i + 3) << 16;
			i += 4;
		}

	}

	protected void loadCodes(String string) {
		primaryCodes = new int[string.length() / 2];
		int i = 0;

		for (int index = 0; index < primaryCodes.length; index++) {
			primaryCodes[index] = string.charAt(i) | string.charAt(i + 1) << 16;
			i += 2;
		}
	}

	protected void loadAltCodes(String string) {
		altCodes = new int[string.length() / 2];
		int i = 0;

		for (int index = 0; index < altCodes.length; index++) {
			altCodes[index] = string.charAt(i) | string.charAt(i + 1) << 16;
			i += 2;
		}
	}

	/**
	 * Starts from all bits but bit 30; the masks clear bit 16 and bit 17. Both true gives
	 * 0xbffcffff.
	 */
	public static int computeFlags(boolean clearBit16, boolean clearBit17) {
		int i = -1073741825;

		if (clearBit16) {
			i &= 0xbffeffff;
		}

		if (clearBit17) {
			i &= 0xbffdffff;
		}

		return i;
	}

	/**
	 * Returns the classification flags of the given char.
	 */
	public final int codeOf(char c) {
		int code = 0;

		if (c < 256) {
			code = lowAltCodes[c];
		} else {
			if (c <= maxChar && c >= minChar) {
				code = rangeAltCodes[c - minChar];
			} else {
				int[] flags = pageFlags[c >>> CHAR_BITS];

				if (flags == null) {
					// Absent pages report the char with bit 30 set, which isLetter and its
					// siblings accept.
					return (c | 0x40000000);
				}

				code = flags[c & PLANE_MASK];
			}
		}

		// compound entries combine the flags of their expansion codes
		if ((code & 0x80000000) != 0) {
			// Bit 31 marks a compound entry; with bit 30 also set, bits 16–20 count the expansions
			// and the low 16 bits index primaryCodes. Bits 30 and 17 survive only if every
			// expansion has them, and bit 16 is set if any has it. E.g. start 10, count 2 reads
			// entries 11 then 10.
			int result = 0x40000000;
			if ((code & 0x40000000) != 0) {
				result |= 0x20000;

				int start = code & 0xffff;
				int index = start + ((code & 0x1f0000) >>> 16);

				while (index-- > start) {
					int expansion = primaryCodes[index];
					result = result & (expansion | 0x10000) | expansion & 0x10000;
					if (result == 0)
						break;
				}
			}

			code = result;
		}

		return code;
	}

	/**
	 * Chars below 'a', compound entries and absent pages pass through unchanged; other chars yield
	 * the low 16 bits of the alternate code, so 0xFFFC gives -4.
	 */
	public final short shortCodeOf(char c) {
		if (c < 'a')
			return (short) c;

		int code;

		if (c < 256) {
			code = lowAltCodes[c];
		} else if (c <= maxChar && c >= minChar) {
			code = rangeAltCodes[c - minChar];
		} else {
			int[] flags = pageFlags[c >>> CHAR_BITS];

			if (flags == null)
				return (short) c;

			code = flags[c & PLANE_MASK];
		}

		if ((code & 0x80000000) != 0)
			return (short) c;

		return (short) code;
	}

	public final short[] toShortCodes(char[] cs) {
		if (cs == null)
			return null;

		short[] codes = new short[cs.length];

		for (int i = cs.length; i-- > 0;)
			codes[i] = shortCodeOf(cs[i]);

		return codes;
	}

	/**
	 * Returns the primary code of a char.
	 */
	public final int primaryCode(char c) {
		int[] page = pages[c >>> CHAR_BITS];
		return (page == null) ? (c | 0x10000 | 0x400000 | 0x8000000) : page[c & PLANE_MASK];

	}

	public final int altCode(char c) {
		int[] page = pageFlags[c >>> CHAR_BITS];
		return (page == null) ? c : page[c & PLANE_MASK];

	}

	/**
	 * Returns true if the given code is an ASCII digit.
	 */
	public final boolean isDigit(short num) {
		return (num <= '9' && num >= '0');
	}

	public final boolean isLetter(short num) {
		return (num <= 'Z' && num >= 'A')
				// Latin-1 letters without the multiplication and division signs
				|| (num <= 255 && num >= 192 && num != 215 && num != 247)
				// katakana-hiragana prolonged sound mark
				|| num == 12540 || ((codeOf((char) num) & 0x40000000) != 0);
	}

	public final boolean isAlphanumeric(short num) {
		return (num <= '9' && num >= '0') || (num <= 'Z' && num >= 'A') || (num <= 255 && num >= 192 && num != 215
				&& num != 247)
				|| num == 12540
				|| ((codeOf((char) num) & 0x40000000) != 0);
	}

	/**
	 * Beyond isAlphanumeric, also accepts '_' and the short codes -4 and -3.
	 */
	public final boolean isWordChar(short num) {
		return (num <= '9' && num >= '0') || (num <= 'Z' && num >= 'A') || (num <= 255 && num >= 192 && num != 215
				&& num != 247)
				|| num == 12540
				|| num == '_' || ((codeOf((char) num) & 0x40000000) != 0)
				|| num == -4 || num == -3;
	}

	public final boolean isSpecialRange(short c) {
		return c > 255 && (codeOf((char) c) & 0x20000000) != 0;
	}

	/**
	 * Different codes match when codeOf agrees on bit 16.
	 */
	public final boolean sameClass(short f, short s) {
		return (f == s) || (codeOf((char) f) & 0x10000) == (codeOf((char) s) & 0x10000);
	}

	public final boolean isSeparator(short c) {
		return (!isWordChar(c) && c != 46 && c != ':' && c != '[' && c != ']' && c != 12539 && c != 12540);
	}

	public final boolean hasNonSeparator(TextBuffer s) {

		if (s != null)
			for (int i = 0; i < s.size; i++) {
				short c = shortCodeOf(s.buffer[i]);
				if (!isWordChar(c) && c != 46 && c != ':' && c != '[' && c != ']' && c != 12539
						&& c != 12540) {
					return true;
				}
			}
		return false;
	}

	/**
	 * Throws on an empty string; true when the first char is a digit or any char is a separator,
	 * by the same test as isSeparator.
	 */
	public final boolean isWordBoundary(String s) {
		if (s == null)
			return false;

		if (isDigit(shortCodeOf(s.charAt(0))))
			return true;

		for (int i = s.length(); i-- > 0;) {
			short c = shortCodeOf(s.charAt(i));

			if (!isWordChar(c) && c != 46 && c != ':' && c != '[' && c != ']' && c != 12539
					&& c != 12540)
				return true;
		}
		return false;
	}

	/**
	 * Folds groups of top-6-bit values onto one code with the low 26 bits zero, e.g. top value 9
	 * gives 0x8000000 (top value 2); unlisted values return the whole code unchanged.
	 */
	public static int categoryCode(int code) {
		switch (code >>> 26) {
		case 3:
		case 8:
		case 9:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
			return 134217728;
		case 10:
			return 268435456;
		case 11:
			return 335544320;
		case 12:
			return 402653184;
		case 14:
			return 872415232;
		case 16:
			return 1006632960;
		case 29:
			return 1879048192;
		default:
			return code;
		}
	}

	public static int serial() {
		return CharTable2.defaultFlags;
	}

	/**
	 * Taken from nextSerial once at class load; constructors without a code use it.
	 */
	private static int defaultFlags = nextSerial();

	static CollationFactory.FlagSet defaultOptions = new CollationFactory.FlagSet(true, true, true, true);

}
