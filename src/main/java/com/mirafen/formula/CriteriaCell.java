/*
 * Holds a parsed criterion and compares candidate cell values against it, with 0 meaning a match.
 * Numbers, booleans and errors compare through their numeric field. Text is either matched against
 * a wildcard pattern honouring *, ? and ~ escapes, or compared with the table element at the
 * criterion state's cache index.
 */
package com.mirafen.formula;

import com.mirafen.core.CellContext;
import com.mirafen.core.CellValue;
import com.mirafen.core.CharTable;
import com.mirafen.core.FormatBuffer;
import com.mirafen.core.TextBuffer;
import com.mirafen.distribution.DoubleCodec;

class CriteriaCell extends CellValue {
	private CriteriaState criteria;

	CriteriaCell(CriteriaState criteria) {
		this.criteria = criteria;
	}

	/**
	 * Dispatches on this criterion's own type, not on cv's. Any other type, such as empty, falls
	 * through to 0.
	 */
	public int compareCriterion(final CellValue cv, CellContext ctx) {
		if (isNumber()) {
			return DoubleCodec.compareDoubles(number, cv.number);
		}

		if (isText()) {
			TextBuffer tb = null;

			// Strict criteria compare against whatever fill writes for cv in this context;
			// otherwise cv's raw text buffer is used.
			if (criteria.isStrict()) {
				FormatBuffer fb = new FormatBuffer();
				cv.fill(fb, ctx);
				tb = fb;
			} else {
				tb = cv.text;
			}

			if (criteria.isFound() || criteria.isPlain()) {
				return matchPattern(text, tb, 0, 0, ctx, criteria.isPlain());
			} else {
				// The sign is inverted because the table element, not cv, is the receiver of
				// compareText.
				return criteria.getTable().getElement(criteria.getCacheIndex()).compareText(tb.buffer, tb.getSize(), true) * -1;
			}
		}

		// The <= test is reached only when neither value is smaller, so it yields 0 for equal
		// codes.
		if (isBool() || isError()) {
			if (number < cv.number) {
				return -1;
			} else if (number <= cv.number) {
				return 0;
			} else {
				return 1;
			}
		}

		return 0;
	}

	/**
	 * Match text against a pattern (wildcards are * and ?, ~ escapes them).
	 * Characters are compared by their codes in the context's character table.
	 * 
	 * @param pattern
	 *            Pattern
	 * @param text
	 *            Text to match against pattern.
	 * @param pStart
	 *            Start position in pattern.
	 * @param tStart
	 *            Start position in text.
	 * @param ctx
	 *            Context supplying the character table.
	 * @param plain
	 *            If true, the text may continue after the pattern ends.
	 * @return 0 if match, else non-zero;
	 */
	private int matchPattern(TextBuffer pattern, TextBuffer text, int pStart,
			int tStart, CellContext ctx, boolean plain) {
		// Cleared after a ~ escape so that the following ? or * lands in the literal branch; set
		// again after each literal character.
		boolean lastWildcard = true;
		CharTable strings = ctx.getStrings();

		int pLen = pattern.size;
		int tLen = text.size;

		if (pLen == 0) {
			return tLen != 0 ? -1 : 0;
		} else if (tLen == 0) {
			return 1;
		} 

		int mask = CharTable.computeFlags(true, false);
		
		while (true) {
			int pc = strings.codeOf(pattern.buffer[pStart]) & mask;
			int tc = strings.codeOf(text.buffer[tStart]) & mask;
			char patternChar = (char)pc;

			// For ~? or ~*, skip the tilde so the next pass compares the ? or * literally; for
			// example, a~* matches only a* when plain is false.
			if ((patternChar == '~') && (pStart < pLen - 1) && ((pattern.buffer[pStart + 1] == '?') || (pattern.buffer[pStart + 1] == '*'))) {
				pStart++;
				lastWildcard = false;
			} else if ((patternChar == '~') && (pStart < pLen - 1) && (pattern.buffer[pStart + 1] != '?')
					&& (pattern.buffer[pStart + 1] != '*')
					&& (pattern.buffer[pStart + 1] != '~')) {
				pStart++;

			} else if ((patternChar == '?') && (lastWildcard)) {
				pStart++;
				tStart++;
			} else if ((patternChar == '*') && (lastWildcard)) {
				while ((pStart < pLen - 1) && (pattern.buffer[pStart + 1] == '?')) {
					pStart++;
					tStart++;
				}
				if (pStart == pLen - 1) {
					return 0;
				}

				// Tries every later text position where the next pattern code occurs, or every
				// position when it is a tilde, recursing on the rest. For *b against abc with
				// plain false, position 1 recurses but leaves c unmatched, so the result is 1.
				int pc2 = strings.codeOf(pattern.buffer[pStart + 1]) & mask;
				while (tStart < tLen) {
					if ((pc2 == (strings.codeOf(text.buffer[tStart]) & mask))
							|| (pattern.buffer[pStart + 1] == '~')) {
						if (matchPattern(pattern, text, pStart + 1, tStart, ctx, plain) == 0) {
							return 0;
						}
					}
					tStart++;
				}
				return 1;
			} else { // normal char handling
				if (pc != tc) {
					return pc <= tc ? -1 : 1;
				}
				if ((patternChar == '~') && (pStart < pLen - 1) && (pattern.buffer[pStart + 1] == '~')) {
					pStart++;
				}

				pStart++;
				tStart++;
				lastWildcard = true;
			}

			if (pStart == pLen) {
				return (tStart == tLen || plain) ? 0 : -1;
			} else if (tStart == tLen) {
				// Once the text is exhausted, only a final unescaped * can still match the empty
				// remainder.
				if ((pStart == pLen - 1)
						&& (((char)(strings.codeOf(pattern.buffer[pStart]) & mask) == '*')) && (lastWildcard)) {
					return 0;
				}
				return 1;
			}
		}

	}

}
