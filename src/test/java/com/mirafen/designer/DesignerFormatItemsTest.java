package com.mirafen.designer;

import static org.junit.Assert.*;

import java.util.Locale;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.mirafen.CellException;
import com.mirafen.CellFormat;
import com.mirafen.border.TextStyle;
import com.mirafen.core.CellContext;
import com.mirafen.core.TextBuffer;
import com.mirafen.sheet.ShapeRecord;
import com.mirafen.sheet.Workbook;

/**
 * The format items of the designer's menu bar, as DesignerPanel.change makes them (for format) in the
 * format of the selection (a new View stops at the expired trial, so the format is the book's
 * default format, as getCellFormat gives it for an empty cell).
 */
public class DesignerFormatItemsTest {

	@BeforeClass
	public static void headless() {
		System.setProperty("java.awt.headless", "true");
	}

	private MainMenuBar bar;
	private Workbook book;
	private CellFormat format;

	@Before
	public void setUp() {
		bar = new MainMenuBar(new MenuLabels(Designer.LABELS, Designer.KEY_CODES), new DesignerTest.Listener(), false);
		book = new Workbook(new CellContext(Locale.US, Locale.US));
		book.initialize();
		format = new CellFormat((ShapeRecord) book.getDefaultFormat().clone(null));
	}

	private boolean choose(Object item, Object answer) throws CellException {
		return DesignerPanel.change(bar, item, format, answer, book);
	}

	private String numberFormat() {
		TextBuffer text = new TextBuffer();
		format.getFormat().criteria.format(book.getContext(), book.getSettings(), text);
		return text.toString();
	}

	/** Wrap, name, size, colour and bold each change a copy of the shared font, and a later change keeps the earlier ones. */
	@Test
	public void theFontItemsChangeACopyOfTheFontAndKeepEachOther() throws Exception {
		TextStyle shared = format.getFormat().font;
		bar.wrapTextItem.setSelected(true);
		assertTrue(choose(bar.wrapTextItem, null));
		assertTrue(choose(bar.fontNameItem, "Courier New"));
		assertTrue(choose(bar.fontSizeItem, " 18"));
		assertTrue(choose(bar.fontColorItem, 10));
		bar.boldItem.setSelected(true);
		assertTrue(choose(bar.boldItem, null));

		TextStyle font = format.getFormat().font;
		assertTrue(font.wrapped);
		assertEquals("Courier New", font.getFontName());
		assertEquals(18 * 20, font.getFontSize());
		assertEquals(10, font.getShadowColor().getIndex());
		assertTrue(font.isBold());
		assertNotSame(shared, font);
		if (shared != null)
			assertFalse(shared.wrapped || shared.isBold());
	}

	@Test
	public void topAndBottomSetTheVerticalAlignmentAndLeaveTheHorizontal() throws Exception {
		choose(bar.alignCenterItem, null);
		choose(bar.alignTopItem, null);
		assertEquals(0, format.getFormat().font.verticalAlignment);
		choose(bar.alignBottomItem, null);
		assertEquals(2, format.getFormat().font.verticalAlignment);
		assertEquals(2, format.getFormat().getPrefixIndex());
	}

	@Test
	public void theBorderItemsSetTheTopAndBottomLineAndNoBorderTakesAllAway() throws Exception {
		format.getFormat().border.leftStyle = 1;
		choose(bar.borderTopItem, null);
		choose(bar.borderBottomItem, null);
		assertEquals(1, format.getFormat().border.topStyle);
		assertEquals(1, format.getFormat().border.bottomStyle);
		assertEquals(1, format.getFormat().border.leftStyle);
		choose(bar.borderNoneItem, null);
		assertTrue(format.getFormat().border.sameAs(book.getDefaultFormat().border));
		assertEquals(0, format.getFormat().border.leftStyle);
	}

	/** The number items and Cells... give the selection a number format; General takes the book's default. */
	@Test
	public void theNumberItemsAndCellsSetTheNumberFormat() throws Exception {
		choose(bar.numberPercentItem, null);
		assertEquals("0%", numberFormat());
		choose(bar.numberCurrencyItem, null);
		assertEquals("$#,##0.00", numberFormat());
		choose(bar.cellsItem, "#,##0.00");
		assertEquals("#,##0.00", numberFormat());
		choose(bar.numberGeneralItem, null);
		assertNull(format.getFormat().criteria);
	}

	@Test
	public void aCodeThatDoesNotReadLeavesTheFormatAndOtherItemsAreNoFormatItems() throws Exception {
		choose(bar.numberPercentItem, null);
		try {
			choose(bar.cellsItem, "[Red");
			fail("a code that does not read was taken");
		} catch (CellException expected) {
		}
		assertEquals("0%", numberFormat());
		assertFalse(choose(bar.aboutItem, null));
	}

	/** Bold, Italic and the tool bar's font boxes show the active cell's font: a bold 18 pt one, then the book's plain 10 pt one. */
	@Test
	public void theFontItemsShowTheActiveCellsFont() {
		com.mirafen.palette.PaletteBar tools = new com.mirafen.palette.PaletteBar(null, (short) 0, (short) 2);
		tools.addComponent(new javax.swing.JComboBox<String>(DesignerPanel.FONT_NAMES), (short) 0);
		tools.addComponent(new javax.swing.JComboBox<String>(DesignerPanel.FONT_SIZES), (short) 1);
		DesignerPanel.showFont(bar, tools, new TextStyle("Courier New", 360, true, false));
		assertTrue(bar.boldItem.isSelected());
		assertEquals("Courier New", ((javax.swing.JComboBox<?>) tools.getPaletteComponent(0)).getSelectedItem());
		assertEquals("18", ((javax.swing.JComboBox<?>) tools.getPaletteComponent(1)).getSelectedItem());
		DesignerPanel.showFont(bar, tools, book.getDefaultFont());
		assertFalse(bar.boldItem.isSelected() || bar.italicItem.isSelected());
		assertEquals("10", ((javax.swing.JComboBox<?>) tools.getPaletteComponent(1)).getSelectedItem());
	}
}
