/*
 * Matches text against a glob pattern where '*' spans any run and '?' any single char. Each
 * matches call stores the pattern in fields and reparses it, splitting on '*' into literal
 * segments with '?' turned into '\0' placeholders, so one instance must not serve concurrent
 * calls. matchRegion then anchors the first and last segments unless the pattern starts or ends
 * with '*', and finds the middle ones leftmost-first; comparison is case-sensitive.
 */
package com.mirafen.core;

import java.util.Vector;

public class WildcardMatcher {

	private String pattern;
	private int patternLength;

	private boolean literal = false;
	private boolean anchoredStart;
	private boolean anchoredEnd;

	private String [] segments;
	private int minLength;

	public boolean matches (final String text, final String pattern) {
		this.pattern = pattern;
		patternLength = pattern.length();

		parsePattern();
		return matchRegion (text, 0, text.length());
	}

	private void parsePattern() {
		anchoredStart = pattern.startsWith ("*");
		minLength = 0;
		// A lone "*" sets only anchoredStart, since its start and end are the same char.
		anchoredEnd = pattern.endsWith ("*") && patternLength > 1;

		final Vector segments = new Vector();

		int pos = 0;
		StringBuffer element = new StringBuffer();

		while (pos < patternLength) {

			final char c = pattern.charAt (pos++);

			switch (c) {

				case '*': // wildcard sequence
					if (element.length() > 0) {
						segments.addElement (element.toString());
						minLength += element.length();
						element.setLength (0);
					}
					break;

				case '?': // single char matcher
					element.append ('\0');
					break;

				default:
					element.append (c);
					break;
			}
		}

		// complete any unfinished element
		if (element.length() > 0) {
			segments.addElement (element.toString());
			minLength += element.length();
		}

		this.segments = new String [segments.size()];
		segments.copyInto (this.segments);
	}

	/**
	 * E.g. "a*c" against "abc": segments a and c, minLength 2; a matches at 0, c is found at 2,
	 * pos reaches 3 and the index equals the count, so the result is true.
	 */
	private final boolean matchRegion (final String source, int offset, int limit) {
		final int length = source.length();

		if (offset > limit) {
			return false;
		}
		if (literal) { // simple match
			return (limit - offset) == patternLength
					&& pattern.regionMatches (false, 0, source, offset, patternLength);
		}
		final int count = segments.length;
		// Patterns made only of '*' match any text, empty included.
		if (count == 0 && (anchoredStart || anchoredEnd)) return true; // pattern of '*' only

		// empty text-region
		if (offset == limit) return (patternLength == 0);
		if (patternLength == 0) return (offset == limit);

		// sanity check region
		if (offset < 0) offset = 0;
		if (limit > length) limit = length;

		int pos = offset;

		// check sufficient length
		if ((limit - minLength) < 0) return false;

		// Only reached with at least one segment, since segment-free patterns returned earlier.
		int index = 0;
		String segment = segments [index];
		final int segLength = segment.length();

		// without a leading '*' the first segment must match at the start
		if (!anchoredStart) {
			if (!matchSegmentAt (source, offset, segment, 0, segLength)) return false;

			index++;
			pos += segLength;
		}

		// single segment matches
		if (segments.length == 1 && !anchoredStart && !anchoredEnd) {
			return pos == limit;
		}

		for (; index < count; index++) {
			segment = segments [index];

			final int wildcard = segment.indexOf (0); /* any-char match */

			final int newPos = this.indexOfSegment (source, pos, limit, segment);

			if (newPos < 0) return false;
			pos = newPos + segment.length();
		}
		// without a trailing '*' the last segment must match at the end
		if (!anchoredEnd && pos != limit) {
			final int lastLength = segment.length();
			return matchSegmentAt (source, limit - lastLength, segment, 0, lastLength);
		}
		return index == count;
	}

	/**
	 * Returns the leftmost start in pos..mxpos - length where the whole segment fits and matches,
	 * or -1.
	 */
	private final int indexOfSegment (final String s, final int pos, final int mxpos, final String segment) {
		int offset = pos;
		final int limit = mxpos - segment.length(); // need to fit in entire seg
		final int m = -1;

		int idx = m;
		for (; offset <= limit; offset++) {
			if (matchSegmentAt (s, offset, segment, 0, segment.length())) {
				idx = offset;
				break;
			}
		}
		if (segment.equals (".")) {
			final boolean bDebug = true;
		}
		return ((idx != m) && idx <= limit) ? idx : -1;
	}

	/**
	 * Compares len chars from sp against the segment from ssp.
	 */
	private boolean matchSegmentAt (final String s, final int sp, final String segment, final int ssp, final int len) {
		int i, j;

		i = ssp;
		j = sp;

		for (int n = len; n-- > 0;) {
			char sc = s.charAt (j++); // source char
			char ss = segment.charAt (i++); // segment char

			// '\0' matches any char unless the pattern is literal
			if ((!literal) && ss == 0x00) continue;

			// specific char no-match
			else if (ss != sc) if (sc != ss) if (sc != ss) return false;
		}
		return true;
	}
}
