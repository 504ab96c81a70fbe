package com.mirafen.core;

import java.util.Locale;

/**
 * Compares and hashes text in the order of one locale, ignoring case, and matches text against a
 * compiled criteria pattern ('*' any run of chars, '?' one char, '~' quotes the next char).
 */
public class Collator {

	private final java.text.Collator order;

	private char[] pattern;
	private int patternLength;
	private boolean wildcard;
	private boolean quoting;

	public Collator(Locale locale) {
		this(locale, java.text.Collator.SECONDARY);
	}

	/**
	 * @param strength a java.text.Collator strength; SECONDARY ignores case, TERTIARY does not
	 */
	public Collator(Locale locale, int strength) {
		order = java.text.Collator.getInstance(locale);
		order.setStrength(strength);
	}

	/**
	 * The collator of a text comparison mode: 0 ignores case (the default collator), any other
	 * mode tells case apart.
	 */
	public static Collator forMode(int mode) {
		if (mode == 0) {
			return CollationFactory.getDefault();
		}
		return new Collator(Locale.getDefault(), java.text.Collator.TERTIARY);
	}

	/**
	 * Compares the first length1 chars of text1 with the first length2 chars of text2.
	 *
	 * @param lengthSignificant when false, a text that starts with the other one compares
	 *        equal to it
	 * @return negative, 0 or positive
	 */
	public int compare(char[] text1, int length1, char[] text2, int length2, boolean lengthSignificant) {
		return compare(0, text1, length1, text2, length2, lengthSignificant);
	}

	/**
	 * Compares text1 from index from on with text2.
	 */
	public int compare(int from, char[] text1, int length1, char[] text2, int length2, boolean lengthSignificant) {
		int n1 = Math.max(length1 - from, 0);
		int n2 = length2;
		if (!lengthSignificant) {
			n1 = n2 = Math.min(n1, n2);
		}
		return order.compare(new String(text1, from, n1), new String(text2, 0, n2));
	}

	/**
	 * A hash equal for texts that compare equal (with the length significant).
	 */
	public int hash(char[] text, int length) {
		return order.getCollationKey(new String(text, 0, length)).hashCode();
	}

	/**
	 * Takes the first length chars of text as the pattern of compareText.
	 *
	 * @param wildcards whether '*', '?' and '~' have their pattern meaning
	 * @return whether the pattern holds a wildcard
	 */
	public boolean compile(char[] text, int length, boolean wildcards) {
		pattern = new char[length];
		System.arraycopy(text, 0, pattern, 0, length);
		patternLength = length;
		wildcard = false;
		quoting = wildcards;
		if (wildcards) {
			for (int i = 0; i < length; i++) {
				char c = text[i];
				if (c == '*' || c == '?') {
					wildcard = true;
				} else if (c == '~') {
					i++;
				}
			}
		}
		return wildcard;
	}

	/**
	 * Compares text with the compiled pattern: 0 when it matches, otherwise the order of text
	 * against the pattern (1 for a wildcard pattern that does not match).
	 */
	public int compareText(char[] text, int length, boolean lengthSignificant) {
		if (pattern == null) {
			throw new IllegalStateException("no pattern compiled");
		}
		if (wildcard) {
			return matches(text, 0, length, 0) ? 0 : 1;
		}
		return compare(text, length, unquoted(), unquoted().length, lengthSignificant);
	}

	private char[] unquoted() {
		StringBuilder sb = new StringBuilder(patternLength);
		for (int i = 0; i < patternLength; i++) {
			if (quoting && pattern[i] == '~' && i + 1 < patternLength) {
				i++;
			}
			sb.append(pattern[i]);
		}
		return sb.toString().toCharArray();
	}

	private boolean matches(char[] text, int ti, int length, int pi) {
		while (pi < patternLength) {
			char c = pattern[pi];
			if (c == '*') {
				while (pi < patternLength && pattern[pi] == '*') {
					pi++;
				}
				if (pi == patternLength) {
					return true;
				}
				for (int k = ti; k <= length; k++) {
					if (matches(text, k, length, pi)) {
						return true;
					}
				}
				return false;
			}
			if (ti >= length) {
				return false;
			}
			if (c == '~' && pi + 1 < patternLength) {
				c = pattern[++pi];
			} else if (c == '?') {
				pi++;
				ti++;
				continue;
			}
			if (order.compare(String.valueOf(c), String.valueOf(text[ti])) != 0) {
				return false;
			}
			pi++;
			ti++;
		}
		return ti == length;
	}
}
