package com.mirafen.format;

import static org.junit.Assert.*;

import java.util.Locale;

import org.junit.Test;

import com.mirafen.core.CellContext;
import com.mirafen.core.Criteria;
import com.mirafen.core.FormatBuffer;
import com.mirafen.core.TextBuffer;
import com.mirafen.sheet.Cell;
import com.mirafen.sheet.ShapeRecord;
import com.mirafen.sheet.Workbook;

/**
 * Typed entries and number formats of a US book, on the workbook below the view (a new View stops
 * at the trial check): entries as View.setTextAsValue makes them, formats as getFormattedText shows them.
 */
public class NumberEntryFormatTest {

	private final Workbook book = new Workbook(new CellContext(Locale.US, Locale.US));
	private final Cell sheet;

	public NumberEntryFormatTest() {
		book.initialize();
		sheet = book.getSheet(0);
	}

	private void enter(int col, String entry) throws Exception {
		sheet.applyEntry(null, book.getSettings(), 0, col, new TextBuffer().setString(entry));
	}

	private Criteria format(String code) {
		Criteria criteria = new Criteria();
		TextBuffer text = new TextBuffer();
		text.appendString(code);
		assertTrue(code, criteria.parse(book.getContext(), text, null, book.getSettings()));
		return criteria;
	}

	/** The value shown under the format code: a number, or else text. */
	private String shown(String code, Object value) {
		if (value instanceof Double)
			sheet.setNumber(1, 0, (Double) value);
		else
			sheet.setText(1, 0, (String) value);
		ShapeRecord format = new ShapeRecord();
		format.criteria = format(code);
		sheet.getOrCreateCell(1, 0, false, false, true).format = book.register(format);
		FormatBuffer text = new FormatBuffer();
		sheet.readCell(1, 0, false, text);
		return text.toString();
	}

	/** A currency sign, grouping, a bracket for minus, a date (month first) and a time are read; an open bracket or a word stays text. */
	@Test
	public void typedEntriesReadAsNumbers() throws Exception {
		String[] entries = { "$1,000", "1,234", "(5)", "1/2/2024", "12:30", "50%" };
		double[] values = { 1000, 1234, -5, 45293, 12.5 / 24, 0.5 };
		for (int i = 0; i < entries.length; i++)
			enter(i, entries[i]);
		for (int i = 0; i < entries.length; i++)
			assertEquals(entries[i], values[i], sheet.getNumber(0, i), 1e-9);
		enter(0, "(5");
		enter(1, "abc");
		assertEquals("(5", sheet.getText(0, 0));
		assertEquals("abc", sheet.getText(0, 1));
	}

	/** A typed percent, currency or grouped entry shows in the built-in format it was typed in; the value stays the number. */
	@Test
	public void typedEntriesTakeTheirFormat() throws Exception {
		String[] entries = { "50%", "$12.50", "1,234" };
		for (int i = 0; i < entries.length; i++) {
			enter(i, entries[i]);
			FormatBuffer text = new FormatBuffer();
			sheet.readCell(0, i, false, text);
			assertEquals(entries[i], text.toString().trim());
		}
		assertEquals(12.5, sheet.getNumber(0, 1), 0);
	}

	/** Quoted text is shown without its quotes, also as a section of its own, and the code keeps them. */
	@Test
	public void quotedTextShowsWithoutQuotes() {
		assertEquals("X5", shown("\"X\"0", 5.0));
		assertEquals("ZERO", shown("0;-0;\"ZERO\"", 0.0));
		TextBuffer code = new TextBuffer();
		format("\"X\"0").format(book.getContext(), book.getSettings(), code);
		assertEquals("\"X\"0", code.toString());
	}

	/** An exponent format shows as many digits as it has places. */
	@Test
	public void exponentShowsTheFormatsDigits() {
		assertEquals("1.23E+04", shown("0.00E+00", 12345.0));
	}

	/** @ stands for the value itself, a number shown as General. */
	@Test
	public void atShowsTheValue() {
		assertEquals("5", shown("@", 5.0));
		assertEquals("T:ab", shown("\"T:\"@", "ab"));
	}

	/** A fraction with a fixed denominator and no whole-number part carries the whole number in its numerator. */
	@Test
	public void fixedDenominatorWithoutWholePartKeepsTheWholeNumber() {
		assertEquals("9/4", shown("?/4", 2.25).trim());
		assertEquals("2 1/4", shown("# ?/4", 2.25).trim());
	}

	/** A section read with a [Colour] reports its colour; one without reports none. */
	@Test
	public void aSectionWithAColourReportsIt() {
		Criteria red = format("0;[Red]-0");
		assertFalse(red.clauses[0].hasColor());
		assertTrue(red.clauses[1].hasColor());
	}
}
