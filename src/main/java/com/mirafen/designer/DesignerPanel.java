package com.mirafen.designer;

import com.mirafen.CellException;
import com.mirafen.CellFormat;
import com.mirafen.FindReplaceInfo;
import com.mirafen.InputDialog;
import com.mirafen.NumberFormatInfo;
import com.mirafen.RangeRef;
import com.mirafen.View;
import com.mirafen.border.Alignment;
import com.mirafen.border.CellBorders;
import com.mirafen.border.PaletteColor;
import com.mirafen.border.TextStyle;
import com.mirafen.core.Criteria;
import com.mirafen.core.TextBuffer;
import com.mirafen.dialogs.AboutDialog;
import com.mirafen.palette.BorderedLabel;
import com.mirafen.palette.ColorSwatch;
import com.mirafen.palette.PaletteBar;
import com.mirafen.palette.PaletteEvent;
import com.mirafen.palette.PaletteListener;
import com.mirafen.sheet.ShapeRecord;
import com.mirafen.sheet.Workbook;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The designer's main panel: the view in the centre, a tool bar with the font name and size at the
 * top and a status bar at the bottom. Tool bars show their hints in the status bar; statusMessage,
 * when set, is shown for the "ready" state. The menu bar hands its items to this panel, which maps
 * each to the view.
 */
public class DesignerPanel extends JPanel implements ActionListener, ItemListener, PaletteListener {

	/** The status bar at the bottom of the panel. */
	public static class StatusBar extends BorderedLabel {
		public void setMessage(String message) {
			setText(message != null ? message : "");
		}
	}

	/** The view, with the undo and redo of its book model, which View keeps to its subclasses. */
	static class DesignerView extends View {
		void undo() {
			getBookModel().editUndo();
		}

		void redo() {
			getBookModel().editRedo();
		}
	}

	static final String[] FONT_NAMES = { "Arial", "Courier New", "Times New Roman" };
	static final String[] FONT_SIZES = { "8", "10", "12", "14", "18", "24" };
	/** The number format codes of Format > Number: General (the book's default format), Currency, Date and Percent. */
	static final String[] NUMBER_FORMATS = { "General", "$#,##0.00", "m/d/yyyy", "0%" };

	public final StatusBar statusBar = new StatusBar();

	/** Text shown instead of the ready message, or null. */
	public String statusMessage;

	final DesignerView view = new DesignerView();
	final PaletteBar paletteBar = new PaletteBar(view, (short) 0, (short) 2);
	MainMenuBar menuBar;

	public DesignerPanel() {
		super(new BorderLayout());
		add(view, BorderLayout.CENTER);
		add(statusBar, BorderLayout.SOUTH);
		paletteBar.addComponent(new JComboBox(FONT_NAMES), (short) 0);
		paletteBar.addComponent(new JComboBox(FONT_SIZES), (short) 1);
		paletteBar.addPaletteListener(this);
		add(paletteBar, BorderLayout.NORTH);
		view.addSelectionChangedListener(e -> showFont());
	}

	public View getView() {
		return view;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		actionPerformed(new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, null));
	}

	@Override
	public void selectionChanged(PaletteEvent pe) {
	}

	/** Combo 0 sets the font name of the selection, combo 1 its size in points. */
	@Override
	public void comboSelectionChanged(PaletteEvent pe) {
		CellFormat format = view.getCellFormat();
		TextStyle font = fontOf(format);
		if (pe.getComboIndex() == 0)
			font.setFontName(pe.getText());
		else
			font.setSizeFromShort((short) (Integer.parseInt(pe.getText()) * 20));
		view.setCellFormat(format);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object s = e.getSource();
		MainMenuBar m = menuBar;
		try {
			if (m == null)
				return;
			if (s == m.newItem || s == m.closeItem)
				view.initWorkbook();
			else if (s == m.openItem)
				open(chooseFile(false));
			else if (s == m.reopenItem)
				open(view.getFileName());
			else if (s == m.recentItemOne || s == m.recentItemTwo)
				open(((JMenuItem) s).getText());
			else if (s == m.saveItem && view.getFileName() != null && view.getFileName().length() > 0)
				save(view.getFileName());
			else if (s == m.saveItem || s == m.saveAsItem)
				save(chooseFile(true));
			else if (s == m.printItem)
				view.filePrint(false);
			else if (s == m.exitItem)
				SwingUtilities.getWindowAncestor(this).dispose();
			else if (s == m.propertiesItem)
				JOptionPane.showMessageDialog(this, view.getFileName());
			else if (s == m.undoItem)
				view.undo();
			else if (s == m.redoItem)
				view.redo();
			else if (s == m.cutItem)
				view.editCut();
			else if (s == m.copyItem)
				view.editCopy();
			else if (s == m.pasteItem)
				view.editPaste();
			else if (s == m.gridItem)
				view.setShowGridLines(((JCheckBoxMenuItem) s).isSelected());
			else if (s == m.deleteItem)
				view.editDelete(view.isColHeaderSelected() ? View.ShiftColumns : View.ShiftVertical);
			else if (s == m.findItem || s == m.replaceItem)
				find(s == m.replaceItem);
			else if (s == m.selectAllItem)
				view.setSelection(0, 0, view.getMaxRow(), view.getMaxCol());
			else if (s == m.selectRowItem)
				view.setRowHeaderSelected(true);
			else if (s == m.selectColumnItem)
				view.setColHeaderSelected(true);
			else if (s == m.fillItem)
				view.editCopyDown();
			else if (s == m.clearItem)
				view.editClear(View.ClearDlg);
			else if (s == m.sortItem) {
				RangeRef r = view.getSelection();
				view.sort(r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2(), true, new int[] { view.getActiveCol() + 1 });
			} else if (s == m.filterItem)
				view.autoFilter();
			else if (s == m.refreshItem) {
				// the pivot tables read their source ranges again, then the formulas follow
				view.getModelBook().getShapeList().refresh();
				view.recalc();
			}
			else if (s == m.zoom50Item || s == m.zoom100Item || s == m.zoom200Item)
				zoom(s == m.zoom50Item ? 50 : s == m.zoom100Item ? 100 : 200);
			else if (s == m.toolbarItem)
				paletteBar.setVisible(((JCheckBoxMenuItem) s).isSelected());
			else if (s == m.statusBarItem)
				statusBar.setVisible(((JCheckBoxMenuItem) s).isSelected());
			else if (s == m.insertRowItem)
				view.editInsert(View.ShiftRows);
			else if (s == m.insertColumnItem)
				view.editInsert(View.ShiftColumns);
			else if (s == m.insertSheetItem)
				view.editInsertSheets();
			else if (s == m.insertChartItem)
				view.addChart(1, 1, 6, 12);
			else if (s == m.insertImageItem) {
				String path = chooseFile(false);
				if (path != null)
					view.addPicture(view.getActiveCol(), view.getActiveRow(), view.getActiveCol() + 4, view.getActiveRow() + 8, path);
			} else if (s == m.insertHyperlinkItem) {
				String link = JOptionPane.showInputDialog(this, m.insertHyperlinkItem.getText());
				if (link != null)
					view.addHyperlink(view.getActiveRow(), view.getActiveCol(), view.getActiveRow(), view.getActiveCol(), link, 1, link);
			} else if (s == m.newWindowItem)
				Designer.open(new DesignerPanel());
			else if (s == m.cascadeItem)
				cascade();
			else if (s == m.pageSetupItem)
				pageSetup(PrinterJob.getPrinterJob());
			else if (s == m.aboutItem)
				new AboutDialog(view).show();
			else
				format(s);
			view.requestFocus();
			showFont();
		} catch (Exception ex) {
			statusBar.setMessage(ex.toString());
		}
	}

	/**
	 * The format items: each changes the format of the selection. Cells..., Font Name... and Font
	 * Size... ask for the number format code, the name and the size in points, Font Color... for a
	 * colour of the book's palette; a cancelled question changes nothing.
	 */
	void format(Object s) throws Exception {
		MainMenuBar m = menuBar;
		CellFormat format = view.getCellFormat();
		TextStyle font = format.getFormat().font;
		Object value = null;
		if (s == m.cellsItem) {
			NumberFormatInfo number = view.getFirstNumberFormat();
			value = ask(m.cellsItem, number != null ? number.getFormat() : NUMBER_FORMATS[0]);
		} else if (s == m.fontNameItem)
			value = ask(m.fontNameItem, font != null ? font.getFontName() : FONT_NAMES[0]);
		else if (s == m.fontSizeItem)
			value = ask(m.fontSizeItem, String.valueOf((font != null ? font.getFontSize() : 200) / 20));
		else if (s == m.fontColorItem)
			value = chooseColor(font != null ? font.getShadowColor().getIndex() : 8);
		if (value == null && (s == m.cellsItem || s == m.fontNameItem || s == m.fontSizeItem || s == m.fontColorItem))
			return;
		if (change(m, s, format, value, view.getModelBook()))
			view.setCellFormat(format);
	}

	/**
	 * Makes the change of a format item in the format; value is the answer of the item's question.
	 * False when s is not a format item.
	 */
	static boolean change(MainMenuBar m, Object s, CellFormat format, Object value, Workbook book) throws CellException {
		ShapeRecord record = format.getFormat();
		if (s == m.alignLeftItem || s == m.alignCenterItem || s == m.alignRightItem)
			record.setAlignment(s == m.alignLeftItem ? 1 : s == m.alignCenterItem ? 2 : 3);
		else if (s == m.alignTopItem || s == m.alignBottomItem)
			fontOf(format).verticalAlignment = (s == m.alignTopItem ? Alignment.verticalTop : Alignment.verticalBottom).getCode();
		else if (s == m.boldItem)
			fontOf(format).setBold(m.boldItem.isSelected());
		else if (s == m.italicItem)
			fontOf(format).setItalic(m.italicItem.isSelected());
		else if (s == m.wrapTextItem)
			fontOf(format).wrapped = m.wrapTextItem.isSelected();
		else if (s == m.fontNameItem)
			fontOf(format).setFontName((String) value);
		else if (s == m.fontSizeItem)
			fontOf(format).setSizeFromShort((short) (Integer.parseInt(((String) value).trim()) * 20));
		else if (s == m.fontColorItem)
			fontOf(format).setShadowColor(new PaletteColor((Integer) value));
		else if (s == m.borderTopItem)
			record.border.topStyle = (byte) CellBorders.STYLE_SINGLE;
		else if (s == m.borderBottomItem)
			record.border.bottomStyle = (byte) CellBorders.STYLE_SINGLE;
		else if (s == m.borderNoneItem)
			record.border = new CellBorders();
		else if (s == m.cellsItem)
			record.criteria = numberFormat(book, (String) value);
		else if (s == m.numberGeneralItem)
			record.criteria = null;
		else if (s == m.numberCurrencyItem || s == m.numberDateItem || s == m.numberPercentItem)
			record.criteria = numberFormat(book, NUMBER_FORMATS[s == m.numberCurrencyItem ? 1 : s == m.numberDateItem ? 2 : 3]);
		else
			return false;
		return true;
	}

	/** The number format of a code, read as the file readers read one; a code that does not read is refused. */
	static Criteria numberFormat(Workbook book, String code) throws CellException {
		Criteria criteria = new Criteria();
		TextBuffer text = new TextBuffer();
		text.appendString(code);
		if (!criteria.parse(book.getContext(), text, null, book.getSettings()))
			throw new CellException((short) 2);
		return criteria;
	}

	/** The font of the format, copied first so that no other format that shares it changes. */
	static TextStyle fontOf(CellFormat format) {
		ShapeRecord record = format.getFormat();
		record.font = record.font != null ? new TextStyle(record.font) : new TextStyle("Arial", 200, false, false);
		return record.font;
	}

	/** The active cell's font (the book's default font when its format has none) shown by the format items and font boxes. */
	void showFont() {
		TextStyle font = view.getCellFormat().getFormat().font;
		showFont(menuBar, paletteBar, font != null ? font : view.getModelBook().getDefaultFont());
	}

	/** Bold and Italic show the font's bold and italic, the tool bar's boxes its name and size in points. */
	static void showFont(MainMenuBar m, PaletteBar bar, TextStyle font) {
		bar.selectComboItem((short) 0, font.getFontName());
		bar.selectComboItem((short) 1, String.valueOf(font.getFontSize() / 20));
		m.boldItem.setSelected(font.isBold());
		m.italicItem.setSelected(font.isItalic());
	}

	/** Asks for the text of an item in an input dialog, starting from current; null when cancelled. */
	String ask(JMenuItem item, String current) {
		InputDialog dialog = new InputDialog(this, item.getText().replace("...", ""), current, 1, 20);
		dialog.show();
		return dialog.isCancelled() ? null : dialog.getText();
	}

	/** Asks for a colour of the book's palette, starting from the index current; null when cancelled. */
	Integer chooseColor(int current) {
		ColorSwatch swatch = new ColorSwatch(view.getModelBook().getPalette());
		swatch.selectIndex(current);
		int answer = JOptionPane.showConfirmDialog(this, swatch, menuBar.fontColorItem.getText().replace("...", ""),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		return answer == JOptionPane.OK_OPTION ? swatch.getIndex() : null;
	}

	/**
	 * Shows the page dialog of the printer job with the view's margins (inches) and orientation and sets
	 * what the user chose back. The paper's area is in portrait: in landscape its left, top, right
	 * and bottom margins are the page's top, right, bottom and left.
	 */
	void pageSetup(PrinterJob job) {
		PageFormat page = job.defaultPage();
		boolean landscape = view.isPrintLandscape();
		double[] margins = { view.getPrintLeftMargin(), view.getPrintTopMargin(), view.getPrintRightMargin(), view.getPrintBottomMargin() };
		Paper paper = page.getPaper();
		double[] m = new double[4];
		for (int i = 0; i < 4; i++)
			m[i] = margins[landscape ? (i + 1) % 4 : i] * 72;
		paper.setImageableArea(m[0], m[1], paper.getWidth() - m[0] - m[2], paper.getHeight() - m[1] - m[3]);
		page.setPaper(paper);
		page.setOrientation(landscape ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
		PageFormat chosen = job.pageDialog(page);
		if (chosen == page)
			return;
		view.setPrintLandscape(chosen.getOrientation() != PageFormat.PORTRAIT);
		view.setPrintLeftMargin(chosen.getImageableX() / 72);
		view.setPrintTopMargin(chosen.getImageableY() / 72);
		view.setPrintRightMargin((chosen.getWidth() - chosen.getImageableX() - chosen.getImageableWidth()) / 72);
		view.setPrintBottomMargin((chosen.getHeight() - chosen.getImageableY() - chosen.getImageableHeight()) / 72);
	}

	/** Places the open designer windows one below and to the right of the other. */
	static void cascade() {
		int n = 0;
		for (Window window : Window.getWindows())
			if (window.isShowing() && window instanceof JFrame && ((JFrame) window).getContentPane() instanceof DesignerPanel) {
				window.setLocation(n * 30, n * 30);
				window.toFront();
				n++;
			}
	}

	void zoom(int scale) {
		view.setViewScale(scale);
		menuBar.zoom50Item.setSelected(scale == 50);
		menuBar.zoom100Item.setSelected(scale == 100);
		menuBar.zoom200Item.setSelected(scale == 200);
	}

	/**
	 * Find selects the first cell of the selection that holds the text; Replace replaces the text in
	 * each cell of that range. A selection of one cell stands for the whole sheet.
	 */
	void find(boolean replace) throws CellException {
		String text = JOptionPane.showInputDialog(this, menuBar.findItem.getText());
		if (text == null)
			return;
		RangeRef r = view.getSelection();
		FindReplaceInfo found = r.getRow1() == r.getRow2() && r.getCol1() == r.getCol2()
				? view.findFirst(0, 0, view.getMaxRow(), view.getMaxCol(), text, 0) : view.findFirst(text, 0);
		if (found == null)
			return;
		if (!replace) {
			view.setSelection(found.getRow(), found.getCol(), found.getRow(), found.getCol());
			return;
		}
		String with = JOptionPane.showInputDialog(this, menuBar.replaceItem.getText());
		if (with != null)
			view.replace(text, with, FindReplaceInfo.kReplaceAll, found);
	}

	void open(String path) throws Exception {
		if (path == null || path.length() == 0)
			return;
		if (path.toLowerCase().endsWith(".xlsx"))
			view.readXLSX(path);
		else
			view.read(path);
		remember(menuBar, path);
	}

	/** Recent Files names the last two files opened or saved, the last one first. */
	static void remember(MainMenuBar m, String path) {
		if (!path.equals(m.recentItemOne.getText()))
			m.recentItemTwo.setText(m.recentItemOne.getText());
		m.recentItemOne.setText(path);
	}

	void save(String path) throws Exception {
		if (path == null)
			return;
		String lower = path.toLowerCase();
		view.write(path, lower.endsWith(".xlsx") ? View.FileXLSX : lower.endsWith(".txt") ? View.FileTabbedText : View.FileExcel97);
		remember(menuBar, path);
	}

	String chooseFile(boolean save) {
		JFileChooser chooser = new JFileChooser();
		int answer = save ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this);
		return answer == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile().getPath() : null;
	}
}
