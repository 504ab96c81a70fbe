package com.mirafen.sheet.biffwriter.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class FillTextTest {

	/** The quarter labels DateSeriesFill asks for are looked up by id and stay blank. */
	@Test
	public void quarterLabelsAreLookedUpAndStayBlank() {
		FillText text = FillText.forContext(null);
		for (int id = 1073741844; id <= 1073741847; id++)
			assertEquals("", text.lookupFormat(id));
		assertEquals("", text.lookupFormat(1073741862));
		// an id outside the table gives an empty label rather than null
		assertEquals("", text.lookupFormat(1073741900));
		assertSame(text, FillText.forContext(null));
	}
}
