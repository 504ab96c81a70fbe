/*
 * Holds the settings of a number format and builds format-code fragments from them as TextBuffers.
 * The builders read only separator, sectionIndex, the sign flags parenthesized, leftAligned and
 * isPositive, and slots 0 and 1 of suppressed and underlined, so both arrays need two entries;
 * slot 1 feeds the sign fragments and slot 0 the zero-section ones. Fragments mix
 * backslash-escaped chars, underscore-prefixed chars and '* ' fill marks with the separator, which
 * is written raw, quoted or bracketed.
 */
package com.mirafen.core;

import java.util.Arrays;

public class NumberFormatSpec extends Version {
	public CharIndex integerPart;
	public short intDigits;
	public short fracDigits;
	public boolean negative;
	public EncodedText format;
	public EncodedText suffix;
	public EncodedText trailer;
	public CharIndex exponent;
	public EncodedText separator;
	public CharIndex leading;
	public CharIndex trailing;
	public int sections;
	public boolean suppressed[];
	public boolean underlined[];
	public boolean leftAligned;
	public boolean isPositive;
	public boolean parenthesized;
	public boolean fractional;
	protected int sectionIndex = -1;
	public CharIndex numerator;
	public CharIndex denominator;
	public CharIndex scale;
	public char[] fillChars = new char[1];
	public CharIndex prefixText;
	/** Locale of formula text; when set, the separators below are used for it. */
	public String localeName;
	public CharIndex listSeparator;
	public CharIndex arraySeparator;
	public CharIndex rowSeparator;
	public CharIndex suffixText;
	public boolean percent;
	public boolean scientific;
	/** Separators and marks of the locale, coded with its char table (CollationFactory.specFor). */
	public CharIndex decimalSep;
	public CharIndex groupSep;
	public CharIndex dateSep;
	public CharIndex timeSep;
	public CharIndex currencySymbol;
	/** The mark that quotes the next char of a format code ('\\'). */
	public CharIndex escapeMark;
	/** The language whose collation and texts apply. */
	public int collationId;
	/**
	 * Set from nextSerial once at class load and passed on by the public constructor.
	 */
	static private int defaultCode = nextSerial();

	protected NumberFormatSpec(int code, int major, int minor) {
		super(code, major, minor);
	}

	public NumberFormatSpec(int major, int minor) {
		super(NumberFormatSpec.defaultCode, major, minor);
	}

	/**
	 * Compares the formatting fields but not localeName, the separator and mark fields or
	 * collationId, so specs differing only there are equal. Each compared CharIndex and
	 * EncodedText field is dereferenced, so it must be non-null.
	 */
	@Override
    public boolean equals(Object object) {
		if (this == object)
			return true;
		if (!(object instanceof NumberFormatSpec))
			return false;
		NumberFormatSpec other = (NumberFormatSpec) object;
		if (!super.equals(object))
			return false;
		if (!integerPart.hasSameIndex(other.integerPart))
			return false;
		if (intDigits != other.intDigits)
			return false;
		if (fracDigits != other.fracDigits)
			return false;
		if (negative != other.negative)
			return false;
		if (!format.equals(other.format))
			return false;
		if (!suffix.equals(other.suffix))
			return false;
		if (!trailer.equals(other.trailer))
			return false;
		if (!exponent.hasSameIndex(other.exponent))
			return false;
		if (!separator.equals(other.separator))
			return false;
		if (!leading.hasSameIndex(other.leading))
			return false;
		if (!trailing.hasSameIndex(other.trailing))
			return false;
		if (sections != other.sections)
			return false;
		if (!Arrays.equals(suppressed, other.suppressed))
			return false;
		if (!Arrays.equals(underlined, other.underlined))
			return false;
		if (leftAligned != other.leftAligned)
			return false;
		if (isPositive != other.isPositive)
			return false;
		if (parenthesized != other.parenthesized)
			return false;
		if (fractional != other.fractional)
			return false;
		if (sectionIndex != other.sectionIndex)
			return false;
		if (!numerator.hasSameIndex(other.numerator))
			return false;
		if (!denominator.hasSameIndex(other.denominator))
			return false;
		if (!scale.hasSameIndex(other.scale))
			return false;
		if (!Arrays.equals(fillChars, other.fillChars))
			return false;
		if (!prefixText.hasSameIndex(other.prefixText))
			return false;
		if (!suffixText.hasSameIndex(other.suffixText))
			return false;
		if (percent != other.percent)
			return false;
		if (scientific != other.scientific)
			return false;
		return true;
	}

	@Override
    public int hashCode() {
		// Hashes a subset of the fields that equals compares (fillChars is left out), so equal
		// specs hash alike; booleans enter as single bits via bitFor.
		int i = super.hashCode();
		i ^= integerPart.hashCode();
		i ^= intDigits;
		i ^= fracDigits;
		i ^= bitFor(negative, 0);
		i ^= format.hashCode();
		i ^= suffix.hashCode();
		i ^= trailer.hashCode();
		i ^= exponent.hashCode();
		i ^= separator.hashCode();
		i ^= leading.hashCode();
		i ^= trailing.hashCode();
		i ^= sections;
		i ^= maskOf(suppressed, 1);
		i ^= maskOf(underlined, 2);
		i ^= bitFor(leftAligned, 3);
		i ^= bitFor(isPositive, 4);
		i ^= bitFor(parenthesized, 5);
		i ^= bitFor(fractional, 6);
		i ^= sectionIndex;
		i ^= numerator.hashCode();
		i ^= denominator.hashCode();
		i ^= scale.hashCode();
		i ^= prefixText.hashCode();
		i ^= suffixText.hashCode();
		i ^= bitFor(percent, 7);
		i ^= bitFor(scientific, 8);
		return i;
	}

	private int bitFor(boolean flag, int i) {
		return flag ? 1 << i : 0;
	}

	/**
	 * Starts from the array length and toggles bit (index + shift) mod 32 for each true entry;
	 * e.g. {true, false, true} with shift 1 gives 3 ^ 2 ^ 8 = 9.
	 */
	private int maskOf(boolean[] flags, int shift) {
		int mask = flags.length;
		for (int index = 0; index < flags.length; index++) {
			if (flags[index])
				mask ^= 1 << (index + shift) % 32;
		}
		return mask;
	}

	/**
	 * Prefixes every char of the text with '_', e.g. chars kr give _k_r.
	 */
	protected final TextBuffer buildPattern(EncodedText text) {
		TextBuffer buffer = new TextBuffer();
		for (int i = 0; i < text.chars.length; i++) {
			buffer.appendChar('_');
			buffer.appendChar(text.chars[i]);
		}
		return buffer;
	}

	/**
	 * A negative sectionIndex quotes the separator; 0 gives [$sep] and n above 0 gives [$sep-n],
	 * e.g. 3 gives [$X-3] for separator X.
	 */
	protected final void appendSection(TextBuffer buffer) {
		if (sectionIndex < 0)
			buffer.appendChar('"');
		else
			buffer.appendString("[$");
		buffer.appendCharArrayRef(separator);
		if (sectionIndex < 0)
			buffer.appendChar('"');
		else {
			if (sectionIndex > 0) {
				buffer.appendChar('-');
				buffer.appendInt(sectionIndex);
			}
			buffer.appendChar(']');
		}
	}

	/**
	 * Gives "_(" when parenthesized and slot 1 is not suppressed, "_ " when left-aligned with
	 * isPositive equal to suppressed[1] or when parenthesized, else "_-"; rightPadding mirrors it
	 * with ")".
	 */
	public final TextBuffer leftPadding() {
		return (new TextBuffer((parenthesized && !suppressed[1]) ? "_(" : 
			(leftAligned && isPositive == suppressed[1] || parenthesized) ? "_ "
				: "_-"));
	}

	public final TextBuffer rightPadding() {
		return (new TextBuffer((parenthesized && !suppressed[1]) ? "_)" : 
			(leftAligned && isPositive == suppressed[1] || parenthesized) ? "_ "
				: "_-"));
	}

	/**
	 * Empty when section i is suppressed; otherwise the section text, followed by an escaped space
	 * when underlined.
	 */
	public final TextBuffer sectionText(int i) {
		TextBuffer buffer = new TextBuffer();
		if (!suppressed[i]) {
			appendSection(buffer);
			if (underlined[i])
				buffer.appendString("\\ ");
		}
		return buffer;
	}

	/**
	 * Unlike sectionText, appends the separator raw, with a plain space when underlined;
	 * appendSuppressedSpacer does the opposite, writing only for a suppressed section and putting
	 * the space first.
	 */
	public final TextBuffer appendSpacer(TextBuffer buffer, int i) {
		if (!suppressed[i]) {
			buffer.appendCharArrayRef(separator);
			if (underlined[i])
				buffer.appendChar(' ');
		}
		return buffer;
	}

	/**
	 * For a suppressed section i, writes the optional escaped space and then the separator, as an
	 * underscore pattern when escaped or as section text otherwise. With fill, a visible section
	 * instead pads for the other slot, (i + 1) & 1, when that one is suppressed.
	 */
	public final TextBuffer sectionSpacing(int i, boolean fill, boolean escaped) {
		TextBuffer buffer = new TextBuffer();
		if (suppressed[i]) {
			if (underlined[i])
				buffer.appendString("\\ ");
			if (escaped)
				buffer.appendBuffer(buildPattern(separator));
			else
				appendSection(buffer);
		} else if (fill) {
			int other = i + 1 & 1;
			if (suppressed[other]) {
				if (underlined[other])
					buffer.appendString("_ ");
				buffer.appendBuffer(buildPattern(separator));
			}
		}
		return buffer;
	}

	public final TextBuffer appendSuppressedSpacer(TextBuffer buffer, int i) {
		if (suppressed[i]) {
			if (underlined[i])
				buffer.appendChar(' ');
			buffer.appendCharArrayRef(separator);
		}
		return buffer;
	}

	/**
	 * padded holds when left-aligned with isPositive equal to suppressed[1], or when filling with
	 * parentheses; it moves the opening sign after the section text and fill mark. E.g. no flags
	 * set but fill and withSection, with isPositive false, gives "\-", then sectionText(1), then
	 * "* ".
	 */
	public final TextBuffer prefixFor(boolean fill, boolean withSection) {
		TextBuffer buffer = new TextBuffer();
		boolean padded = (leftAligned && isPositive == suppressed[1] || fill
				&& parenthesized);
		if (padded) {
			if (fill)
				buffer.appendString((parenthesized && !suppressed[1]) ? 
					"_(" : "_ ");
		} else if (parenthesized)
			buffer.appendString("\\(");
		else if (!isPositive)
			buffer.appendString("\\-");
		else if (fill)
			buffer.appendString("_-");
		if (withSection)
			buffer.appendBuffer(sectionText(1));
		if (fill)
			buffer.appendString("* ");
		if (padded) {
			if (parenthesized)
				buffer.appendString("\\(");
			else if (!isPositive)
				buffer.appendString("\\-");
		}
		return buffer;
	}

	/**
	 * The spacer goes before the sign when left-aligned and after it otherwise.
	 */
	public final TextBuffer appendSignPart(TextBuffer buffer, boolean withSpacer) {
		if (withSpacer && leftAligned)
			appendSpacer(buffer, 1);
		if (parenthesized)
			buffer.appendChar('(');
		else if (!isPositive)
			buffer.appendChar('-');
		if (withSpacer && !leftAligned)
			appendSpacer(buffer, 1);
		return buffer;
	}

	/**
	 * Closing counterpart of prefixFor; quoted chooses quoted separator text over the underscore
	 * pattern in sectionSpacing.
	 */
	public final TextBuffer suffixFor(boolean fill, boolean quoted) {
		TextBuffer buffer = new TextBuffer();
		boolean padded = (leftAligned && isPositive == suppressed[1] || fill
				&& parenthesized);
		if (padded) {
			if (parenthesized)
				buffer.appendString("\\)");
			else if (isPositive)
				buffer.appendString("\\-");
		}
		buffer.appendBuffer(sectionSpacing(1, fill, !quoted));
		if (padded) {
			if (fill && (suppressed[1] || !parenthesized))
				buffer.appendString("_ ");
		} else if (parenthesized)
			buffer.appendString("\\)");
		else if (isPositive)
			buffer.appendString("\\-");
		else if (fill)
			buffer.appendString("_-");
		return buffer;
	}

	/**
	 * Mirrors appendSignPart: the suppressed-section spacer comes before the closing sign unless
	 * left-aligned.
	 */
	public final TextBuffer appendSuffixSign(TextBuffer buffer, boolean withSpacer) {
		if (withSpacer && !leftAligned)
			appendSuppressedSpacer(buffer, 1);
		if (parenthesized)
			buffer.appendChar(')');
		else if (isPositive)
			buffer.appendChar('-');
		if (withSpacer && leftAligned)
			appendSuppressedSpacer(buffer, 1);
		return buffer;
	}

	/**
	 * Zero-section prefix: padding text is written only when filling, chosen from the sign flags
	 * and suppressed[1], although the section text comes from slot 0.
	 */
	public final TextBuffer zeroSectionPrefix(boolean fill, boolean withSection) {
		TextBuffer buffer = new TextBuffer();
		boolean padded = (leftAligned && isPositive == suppressed[1] || fill
				&& parenthesized);
		if (fill)
			buffer.appendString(parenthesized ? ((suppressed[1]) ? "_ "
					: "_(") : padded ? "_ " : "_-");
		if (withSection)
			buffer.appendBuffer(sectionText(0));
		if (fill)
			buffer.appendString("* ");
		return buffer;
	}

	/**
	 * Like suffixFor but for slot 0, writing underscore padding where suffixFor writes escaped
	 * sign chars.
	 */
	public final TextBuffer zeroSectionSuffix(boolean fill, boolean quoted) {
		TextBuffer buffer = new TextBuffer();
		boolean padded = (leftAligned && isPositive == suppressed[1] || fill
				&& parenthesized);
		if (padded) {
			if (parenthesized)
				buffer.appendString("_)");
			else if (isPositive)
				buffer.appendString("_-");
		}
		buffer.appendBuffer(sectionSpacing(0, fill, !quoted));
		if (padded) {
			if (fill && (suppressed[1] || !parenthesized))
				buffer.appendString("_ ");
		} else if (parenthesized)
			buffer.appendString("_)");
		else if (isPositive || fill)
			buffer.appendString("_-");
		return buffer;
	}

	public static int getDefaultCode() {
		return defaultCode;
	}
}
