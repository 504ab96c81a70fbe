package com.mirafen.designer;

import com.mirafen.CellFormat;
import com.mirafen.RangeRef;
import com.mirafen.View;
import com.mirafen.border.TextStyle;
import com.mirafen.dialogs.AboutDialog;
import com.mirafen.palette.BorderedLabel;
import com.mirafen.palette.PaletteBar;
import com.mirafen.palette.PaletteEvent;
import com.mirafen.palette.PaletteListener;
import com.mirafen.sheet.ShapeRecord;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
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
			font.setSizeFromInt(Integer.parseInt(pe.getText()) * 20);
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
				view.editDelete(View.ShiftVertical);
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
			else if (s == m.aboutItem)
				new AboutDialog(view).show();
			else
				format(s);
			view.requestFocus();
		} catch (Exception ex) {
			statusBar.setMessage(ex.toString());
		}
	}

	/** The format items: each changes the format of the selection. */
	void format(Object s) {
		MainMenuBar m = menuBar;
		CellFormat format = view.getCellFormat();
		ShapeRecord record = format.getFormat();
		if (s == m.alignLeftItem || s == m.alignCenterItem || s == m.alignRightItem)
			record.setAlignment(s == m.alignLeftItem ? 1 : s == m.alignCenterItem ? 2 : 3);
		else if (s == m.boldItem)
			fontOf(format).setBold(m.boldItem.isSelected());
		else if (s == m.italicItem)
			fontOf(format).setItalic(m.italicItem.isSelected());
		else
			return;
		view.setCellFormat(format);
	}

	/** The font of the format, copied first so that no other format that shares it changes. */
	static TextStyle fontOf(CellFormat format) {
		ShapeRecord record = format.getFormat();
		record.font = record.font != null ? new TextStyle(record.font) : new TextStyle("Arial", 200, false, false);
		return record.font;
	}

	void zoom(int scale) {
		view.setViewScale(scale);
		menuBar.zoom50Item.setSelected(scale == 50);
		menuBar.zoom100Item.setSelected(scale == 100);
		menuBar.zoom200Item.setSelected(scale == 200);
	}

	void find(boolean replace) {
		String text = JOptionPane.showInputDialog(this, menuBar.findItem.getText());
		if (text == null)
			return;
		if (!replace) {
			view.findFirst(text, 0);
			return;
		}
		String with = JOptionPane.showInputDialog(this, menuBar.replaceItem.getText());
		if (with != null)
			view.replace(text, with, 0, null);
	}

	void open(String path) throws Exception {
		if (path == null || path.length() == 0)
			return;
		if (path.toLowerCase().endsWith(".xlsx"))
			view.readXLSX(path);
		else
			view.read(path);
	}

	void save(String path) throws Exception {
		if (path == null)
			return;
		String lower = path.toLowerCase();
		view.write(path, lower.endsWith(".xlsx") ? View.FileXLSX : lower.endsWith(".txt") ? View.FileTabbedText : View.FileExcel97);
	}

	String chooseFile(boolean save) {
		JFileChooser chooser = new JFileChooser();
		int answer = save ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this);
		return answer == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile().getPath() : null;
	}
}
