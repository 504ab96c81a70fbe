/*
 * Writes the table records of a workbook. writeRecords walks the workbook's shape list and, for
 * each entry, writes an id record, the cache stream through SourceWriter inside one shared storage
 * folder, and a source-type record. writeSheet writes one table view as a fixed sequence: the view
 * record, then a field, item and extended record for each field, the axis lists, page fields, data
 * items, row and column lines, the extended view record, each format with its selection, and the
 * trailing records. Text is written in two steps: prepareString feeds a short and, where used,
 * writeStringFlags, while the characters come later through writeStringChars, which is always
 * preceded by a prepareString of the same text.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.core.TextBuffer;
import com.mirafen.sheet.CellRange;
import com.mirafen.sheet.DataPoint;
import com.mirafen.sheet.DataSource;
import com.mirafen.sheet.FormulaBuilder;
import com.mirafen.sheet.FormulaResult;
import com.mirafen.sheet.MergeContext;
import com.mirafen.sheet.SheetListener;
import com.mirafen.sheet.Workbook;
import com.mirafen.h.StorageFolder;

/**
 * All records go through the RecordWriter held by the base class, which must also be the
 * MergeContext given to the constructor.
 */
public class SheetWriter extends RecordWriterBase {
	/**
	 * Subtotal flag bits, indexed by subtotal function.
	 */
	public static final int[] BIT_FLAGS = {
		0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200, 0x400, 0x800,
	};

	public SheetWriter(MergeContext context) {
		super(context);
	}

	/**
	 * An empty shape list writes nothing and opens no folder; otherwise the finally releases the
	 * folder even if a write throws.
	 */
	public void writeRecords() throws Exception {
		ShapeList sheets = getWriter().getWorkbook().getShapeList();
		int count = sheets.size();
		if (count <= 0) return;
		
		StorageFolder folder = null;
		// Requires the writer to be a MergeContext, which it is when it was set through the
		// constructor.
		folder = ((MergeContext)getWriter()).getStorage().openFolder("_SX_DB_CUR", 18);
		try {
			for (int i = 0; i < count; i++) {
				writeRow(sheets.getShape(i), folder);
			}
		}
		finally {
			if (folder != null) {
				folder.release();
			}
		}
	}

	/**
	 * Writes the stream id, the cache stream and the source type of one entry.
	 * @param sheet
	 * @param folder
	 */
	private void writeRow(Worksheet sheet, StorageFolder folder) throws Exception {
		// Synced before its index, source type and data source are read below.
		sheet.sync();
		
		getWriter().beginRecord(213);
		// The stored id is one-based: index 0 is written as 1.
		getWriter().writeShort((short)(sheet.getIndex()+1));
		getWriter().endRecord();
		
		// Closed in finally, so a failed write still releases the stream.
		SourceWriter sourceWriter = new SourceWriter(folder, (MergeContext)getWriter(), sheet);
		try {
			sourceWriter.write();
		}
		finally {
			sourceWriter.close();
		}

		getWriter().beginRecord(227);
		short dataSource = sheet.getSourceType();
		DataSource source = sheet.getDataSource();
		// Source type 3 is written as type 0, with a source rebuilt through the formula builder
		// from the workbook's first sheet, so the listener below also hears about it.
		if (dataSource == 3) {
			dataSource = 0;
			Workbook book = getWriter().getWorkbook();
			FormulaBuilder builder = book.getFormulaBuilder();
			com.mirafen.sheet.Cell range = book.getSheet(0);
			FormulaResult formula = builder.resolveRange(range, book, new CellRange());
			source = getWriter().getWorkbook().getFormulaBuilder().createSource(range, formula, false, true);
		}

		// The possibly converted type is mapped by SourceWriter.toSourceType before it is written.
		getWriter().writeShort((short) SourceWriter.toSourceType(dataSource));
		getWriter().endRecord();
		switch (dataSource) {
		case 0:
			// Only type 0, which includes converted type 3, is reported, and only when a listener
			// is set; the source is cast to DataPoint for it.
			SheetListener listener = getWriter().getListener();
			if (listener != null) {
				listener.sourceWritten((MergeContext)getWriter(), (DataPoint)source);
			}
			break;
		}
	}

	/**
	 * Writes all records of one table view.
	 * @param sheet
	 */
	public void writeSheet(SheetRecord sheet) throws Exception {
		// Prepared before its bounds, location and axes are read below.
		sheet.prepare();
		
		// a table beyond the writer's row or column limit is not written
		CellRange dimension = sheet.getBounds();
		// Left and right hold rows and top and bottom hold columns, as the writeRowNumber and
		// writeColumnNumber calls below show; in that case skipTable is called and no record is
		// begun.
		if (dimension.getRight() > getWriter().getRowLimit() || dimension.getBottom() > getWriter().getColumnLimit()) {
			getWriter().skipTable();
			return;
		}
		

		CellRange location = sheet.getLocation();
		
		getWriter().beginRecord(176);
		getWriter().writeRowNumber(location.getLeft());
		getWriter().writeRowNumber(location.getRight());
		getWriter().writeColumnNumber(location.getTop());
		getWriter().writeColumnNumber(location.getBottom());
		getWriter().writeRowNumber(sheet.getFirstHeaderRow());
		getWriter().writeRowNumber(sheet.getFirstDataRow());
		getWriter().writeColumnNumber((short)sheet.getFirstDataColumn());
		getWriter().writeShort((short)sheet.getCache().getIndex());
		getWriter().writeShort((short)0);
		// 2 when the data fields sit on any axis other than the row axis, 1 when they sit on the
		// row axis.
		getWriter().writeShort((short)(sheet.getDataFieldAxis() != sheet.getRowAxis() ? 2 : 1));
		getWriter().writeShort((short)sheet.getDataFieldPosition());
		getWriter().writeShort((short)sheet.getFieldCount());
		getWriter().writeShort((short)sheet.getRowAxis().size());
		getWriter().writeShort((short)sheet.getColumnAxis().size());
		getWriter().writeShort((short)sheet.getPageAxis().size());
		getWriter().writeShort((short)sheet.getDataAxis().getCount());
		getWriter().writeWord(sheet.getRowAxis().getLineCount());
		getWriter().writeShort((short)sheet.getColumnAxis().getLineCount());
		// Bit 0x4 is never set; e.g. both grand totals plus auto format give 0x1 | 0x2 | 0x8 =
		// 0xB.
		short flags = 0;
		if (sheet.isRowGrandTotal())
			flags |= 0x1;
		if (sheet.isColumnGrandTotal())
			flags |= 0x2;
		if (sheet.isAutoFormat())
			flags |= 0x8;
		if (sheet.isApplyNumberFormat())
			flags |= 0x10;
		if (sheet.isApplyFont())
			flags |= 0x20;
		if (sheet.isApplyAlignment())
			flags |= 0x40;
		if (sheet.isApplyBorder())
			flags |= 0x80;
		if (sheet.isApplyPattern())
			flags |= 0x100;
		if (sheet.isApplyWidthHeight())
			flags |= 0x200;
		getWriter().writeWord(flags);
		getWriter().writeShort((short)1);
		// The name and the data caption each get their short and flags here, and their characters
		// follow after both; each text is prepared again just before writeStringChars.
		getWriter().writeShort((short)getWriter().prepareString(sheet.getName()));
		getWriter().writeStringFlags();
		TextBuffer dataCaption = sheet.getDataAxis().getCaptionSource().getName();
		getWriter().writeShort((short)getWriter().prepareString(dataCaption));
		getWriter().writeStringFlags();
		getWriter().prepareString(sheet.getName());
		getWriter().writeStringChars();
		getWriter().prepareString(dataCaption);
		getWriter().writeStringChars();
		getWriter().endRecord();

		// Runs before the field loop, and each field is also refreshed right before its own
		// records are written.
		sheet.updateIndexes();
		for (int i = 0; i < sheet.getFieldCount(); i++) {
			PivotField field = sheet.getField(i);
			field.refresh();
			writeCell(field);
		}
		
		// The row and column axes write their field index lists and the page axis its page-field
		// record; the hidden axis is refreshed before the data items and line records are written.
		writeColumnWidths(sheet.getRowAxis());
		writeColumnWidths(sheet.getColumnAxis());
		writeRowHeights(sheet.getPageAxis());
		sheet.getHiddenAxis().refresh();
		writeCellGroups(sheet.getDataAxis());
		writeMergedRanges(sheet.getRowAxis());
		writeMergedRanges(sheet.getColumnAxis());
		
		// Each of the three optional strings writes -1 when null, or else its short and flags;
		// their characters come after the fixed fields, in the same order and only for the
		// non-null ones.
		getWriter().beginRecord(241);
		getWriter().writeShort((short)sheet.getFormatCount());
		
		if (sheet.getErrorString() == null) {
			getWriter().writeShort((short)-1);
		} else {
			getWriter().writeShort((short)getWriter().prepareString(sheet.getErrorString()));
			getWriter().writeStringFlags();
		}
		if (sheet.getNullString() == null) {
			getWriter().writeShort((short)-1);
		} else {
			getWriter().writeShort((short)getWriter().prepareString(sheet.getNullString()));
			getWriter().writeStringFlags();
		}
		if (sheet.getTag() == null) {
			getWriter().writeShort((short)-1);
		} else {
			getWriter().writeShort((short)getWriter().prepareString(sheet.getTag()));
			getWriter().writeStringFlags();
		}
		getWriter().writeShort((short)0);
		getWriter().writeShort((short)sheet.getPageRowCount());
		getWriter().writeShort((short)sheet.getPageColumnCount());

		
		int viewFlags = 0;
		if (sheet.isAcrossPageLayout())
			viewFlags |= 0x1;
		if (sheet.isWizardEnabled())
			viewFlags |= 0x200;
		if (sheet.isDrilldownEnabled())
			viewFlags |= 0x400;
		// The page wrap count is shifted to start at bit 1, above the layout bit; e.g. an across
		// layout with wrap 3 gives 0x1 | 0x6 = 0x7.
		viewFlags |= (sheet.getPageWrapCount() << 1);
		getWriter().writeWord(viewFlags);

		viewFlags = 0;
		if (sheet.isPreserveFormatting())
			viewFlags |= 0x1;
		if (sheet.isMergeLabels())
			viewFlags |= 0x2;
		if (sheet.isDisplayErrorString())
			viewFlags |= 0x4;
		if (sheet.isDisplayNullString())
			viewFlags |= 0x8;
		if (sheet.isSubtotalHiddenItems())
			viewFlags |= 0x10;
		if (sheet.isFieldDialogEnabled())
			viewFlags |= 0x20;
		if (sheet.isPropertiesEnabled())
			viewFlags |= 0x40;
		if (sheet.isRefreshEnabled())
			viewFlags |= 0x80;
		getWriter().writeShort((short)viewFlags);

		// The three style names follow the same -1 or short-plus-flags pattern, and their
		// characters are written after the three strings above.
		if (sheet.getPageFieldStyle() == null) {
			getWriter().writeShort((short)-1);
		} else {
			getWriter().writeShort((short)getWriter().prepareString(sheet.getPageFieldStyle()));
			getWriter().writeStringFlags();
		}
		if (sheet.getTableStyle() == null) {
			getWriter().writeShort((short)-1);
		} else {
			getWriter().writeShort((short)getWriter().prepareString(sheet.getTableStyle()));
			getWriter().writeStringFlags();
		}
		if (sheet.getVacateStyle() == null) {
			getWriter().writeShort((short)-1);
		} else {
			getWriter().writeShort((short)getWriter().prepareString(sheet.getVacateStyle()));
			getWriter().writeStringFlags();
		}
		if (sheet.getErrorString() != null) {
			getWriter().prepareString(sheet.getErrorString());
			getWriter().writeStringChars();
		}
		if (sheet.getNullString() != null) {
			getWriter().prepareString(sheet.getNullString());
			getWriter().writeStringChars();
		}
		if (sheet.getTag() != null) {
			getWriter().prepareString(sheet.getTag());
			getWriter().writeStringChars();
		}
		if (sheet.getPageFieldStyle() != null) {
			getWriter().prepareString(sheet.getPageFieldStyle());
			getWriter().writeStringChars();
		}
		if (sheet.getTableStyle() != null) {
			getWriter().prepareString(sheet.getTableStyle());
			getWriter().writeStringChars();
		}
		if (sheet.getVacateStyle() != null) {
			getWriter().prepareString(sheet.getVacateStyle());
			getWriter().writeStringChars();
		}
		
		getWriter().endRecord();

		// One group per format, in list order; this is the same count as the first value of the
		// record above.
		int count = sheet.getFormatCount();
		for (int i = 0; i < count; i++) {
			writeSubRecord((FormatRecord)sheet.getFormatEntry(i).getFormat());
		}
		
		// The trailing records follow every format in a fixed order: dimensions, header settings,
		// window, panes, then the closing record.
		writeDimensions(sheet);
		
		writeHeader(sheet.getViewSettings());
		
		writeWindow(sheet);
		
		writePanes(sheet);
		
		writeEof();
	}

	/**
	 * Writes the field record, its items and its extended info.
	 * @param cell
	 * @throws Exception
	 */
	private void writeCell(PivotField cell) throws Exception {
		getWriter().beginRecord(177);
		
		SheetRecord sheet = cell.getTable();
		RowManager panel = cell.getAxis();
		// At most one axis bit is set, found by comparing the field's axis with the table's axes
		// by identity; the data-axis bit 0x8 can be added on top, so a field on none of these axes
		// writes 0 or 0x8.
		short panelIndex = 0;
		if (panel == sheet.getRowAxis()) {
			panelIndex = (short)(panelIndex | 0x1);
		} else if (panel == sheet.getColumnAxis()) {
			panelIndex = (short)(panelIndex | 0x2);
		} else if (panel == sheet.getPageAxis()) {
			panelIndex = (short)(panelIndex | 0x4);
		}
		
		if (cell.isOnDataAxis()) {
			panelIndex = (short)(panelIndex | 0x8);
		}
		getWriter().writeWord(panelIndex);
		// None writes 0, automatic writes 1, and any other type writes the field's own subtotal
		// count.
		int aggregation = cell.getSubtotalCount();
		if (cell.getSubtotalType() == ItemKind.Subtotals.NONE) {
			aggregation = 0;
		} else if (cell.getSubtotalType() == ItemKind.Subtotals.AUTOMATIC) {
			aggregation = 1;
		}
		
		getWriter().writeShort((short)(aggregation));
		int flags = 0;
		if (cell.getSubtotalType() == ItemKind.Subtotals.NONE) {
			flags = flags | 0x0;
		} else if (cell.getSubtotalType() == ItemKind.Subtotals.AUTOMATIC) {
			flags = flags | 0x1;
		} else {
			// Each of the eleven subtotal functions maps to its bit in BIT_FLAGS; e.g. functions 0
			// and 2 give 0x2 | 0x8 = 0xA.
			for (int i = 0; i < 11; i++) {
				if (cell.hasSubtotal(i)) {
					flags |= BIT_FLAGS[i];
				}
			}
		}
		getWriter().writeShort((short)flags);
		
		int itemCount = cell.getItemCount();
		getWriter().writeWord(itemCount);
		
		TextBuffer displayCaption = cell.getCaption();
		// A missing caption is written as the length -1 with no text.
		if (displayCaption == null) {
			getWriter().writeShort((short)-1);
		} else {
			getWriter().writeText(displayCaption);
		}
		getWriter().endRecord();
		
		// write now all the items.
		for (int i = 0; i < cell.getItemCount(); i++) {
			// One item record per item follows the field record, before the extended record.
			writeNote(cell.getItem(i));
		}
		
		// write the extended info
		getWriter().beginRecord(256);
		// Bits 0x20 to 0x100 stay clear; e.g. show all items with auto sort gives 0x1 | 0x200 =
		// 0x201.
		int extTable = 0;
		if (cell.isShowAllItems()) {
			extTable = extTable | 0x1;
		}
		if (cell.isDragToRow()) {
			extTable = extTable | 0x2;
		}
		if (cell.isDragToColumn()) {
			extTable = extTable | 0x4;
		}
		if (cell.isDragToPage()) {
			extTable = extTable | 0x8;
		}
		if (cell.isDragToHide()) {
			extTable = extTable | 0x10;
		}
		if (cell.isAutoSort()) {
			extTable = extTable | 0x200;
		}
		if (cell.isSortAscending()) {
			extTable = extTable | 0x400;
		}
		if (cell.isAutoShow()) {
			extTable = extTable | 0x800;
		}
		if (cell.isAutoShowTop()) {
			extTable = extTable | 0x1000;
		}
		if (cell.isCalculated()) {
			extTable = extTable | 0x2000;
		}
		if (cell.isPageBreakAfter()) {
			extTable = extTable | 0x4000;
		}
		getWriter().writeWord(extTable);
		
		int extTable2 = 0;
		if (cell.isInsertBlankRow()) {
			extTable2 = extTable2 | 0x20;
		}
		if (cell.isSubtotalAtTop()) {
			extTable2 = extTable2 | 0x40;
		}
		if (cell.isOutlineForm()) {
			extTable2 = extTable2 | 0x80;
		}
		getWriter().writeByte((byte)extTable2);
		getWriter().writeSignedByte((byte)cell.getAutoShowCount());
		getWriter().writeShort((short)cell.getSortFieldIndex(true));
		getWriter().writeShort((short)cell.getAutoShowFieldIndex(true));
		int groupIndex = cell.getNumberFormat().getIndex();
		getWriter().writeShort((short)groupIndex);
		
		// -1 marks a missing subtotal name, and in that case no characters follow the double.
		int tableIndex = -1;
		if (cell.getSubtotalName() != null) {
			tableIndex  = getWriter().prepareString(cell.getSubtotalName());
		}
		getWriter().writeShort((short)tableIndex);
		getWriter().writeDouble(0.0);
		if (tableIndex >= 0) {
			getWriter().writeStringChars();
		}
		getWriter().endRecord();
	}

	/**
	 * Writes the field index of each axis item; a data field is written as -2.
	 * @param panel
	 */
	private void writeColumnWidths(RowManager panel) throws Exception {
		// An empty axis writes no record at all.
		int count = panel.size();
		if (count > 0) {
			getWriter().beginRecord(180);
			for (int i = 0; i < count; i++) {
				AbstractPivotItem item = panel.getItem(i);
				if (item.isDataField()) {
					getWriter().writeShort((short)-2);
				} else {
					getWriter().writeShort((short)item.getIndex());
				}
			}
			getWriter().endRecord();
		}
	}

	/**
	 * Writes all lines of the axis in one record.
	 * @param ranges
	 */
	private void writeMergedRanges(MergedRanges ranges) throws Exception {
		// The cache index of every axis field is collected once and passed to each line, where a
		// default item takes the index at its own position; an axis with no lines writes nothing.
		int count = ranges.getLineCount();
		if (count > 0) {
			int numItems = ranges.size();
			int[] indexList = new int[numItems];
			for (int i = 0; i < numItems; i++) {
				AbstractPivotItem item = ranges.getItem(i);
				indexList[i] = item.getCacheIndex();
			}
			
			getWriter().beginRecord(181);
			for (int i = 0; i < count; i++) {
				CellRangeRecord selection = ranges.getLine(i);
				writeCellRange(selection, indexList);
			}
			getWriter().endRecord();
		}
	}


	/**
	 * @param items
	 */
	private void writeRowHeights(ItemCollection items) throws Exception {
		// Writes one triple per page field: the field index, the selected item index and the
		// drop-down value; an empty page axis writes no record.
		int count = items.size();
		if (count > 0) {
			getWriter().beginRecord(182);
			for (int i = 0; i < count; i++) {
				PivotField item = (PivotField)items.getItem(i);
				getWriter().writeShort((short)item.getIndex());
				getWriter().writeShort((short)item.getSelectedItemIndex());
				getWriter().writeShort((short)item.getPageInfo().dropDown.getIntValue());
			}
			getWriter().endRecord();
		}
	}

	/**
	 * @param groups
	 */
	private void writeCellGroups(CellGroups groups) throws Exception {
		// Writes one data item record per data field, with no enclosing record.
		int count = groups.getCount();
		for (int i = 0; i < count; i++) {
			writeChart(groups.getDataField(i));
		}
	}

	/**
	 * @param selection
	 * @param array
	 */
	private void writeCellRange(CellRangeRecord selection, int[] array) throws Exception {
		int count = selection.getRepeatCount();
		getWriter().writeShort((short)count);
		getWriter().writeShort(selection.getItemType());
		getWriter().writeShort((short)selection.getLevelCount());
		
		// The multi-data flag fills the low bits and the data index fills bits 1 to 8, masked with
		// 0x1FE. For a block total with neither 0x200 nor 0x400 set, 0x400 is added; e.g. multi
		// flag 1 and data index 2 give 0x1 | 0x4 = 0x5, which becomes 0x405.
		short flags = (short)selection.getMultiDataFlag();
		flags |= (short)((selection.getDataIndex() << 1) & 0x1FE);
		if (selection.isBlockTotal()) {
			if ((flags & 0x600) == 0) {
				flags = (short)(flags | 0x400);
			} else {
				if ((flags & 0x200) == 0) {
					flags = (short)(flags | 0x400);
				} else if ((flags & 0x400) == 0) {
					flags = (short)(flags | 0x200);
				}
			}
		}
		getWriter().writeWord(flags);
		
		// write out the array
		int itemCount = selection.getItemCount();
		// Default items take the precomputed cache index at their position, other items on a
		// grand-total line write 0x7FFF, and the rest write their own index.
		for (int i = 0; i < itemCount; i++) {
			RectangularItem range = selection.getItem(i);
			int j;
			if (range.isDefault()) {
				j = array[i];
			} else if (selection.isGrandTotal()) {
				j = 0x7FFF;
			} else {
				j = range.getIndex();
			}
			getWriter().writeIndex(j);
		}
	}

	/**
	 * @param record
	 */
	private void writeSubRecord(FormatRecord record) throws Exception {
		// position of the second value of the record below, patched at the end
		int mark = getWriter().getStreamPosition() + 6;
		
		int length = 0;
		
		getWriter().beginRecord(251);
		getWriter().writeShort((short)(record.isApplied() ? 1 : 0));
		getWriter().writeShort((short)0);
		getWriter().endRecord();

		// The selection's records come between the leading record and the format record, so the
		// patched length covers only the format bytes.
		writeFormula(record.getSelection());
		
		getWriter().beginRecord(244);
		// The length is measured as the growth of the record length around writeFormat.
		int first = getWriter().getRecordLength();
		((MergeContext) getWriter()).writeFormat(record);
		int last = getWriter().getRecordLength();
		length = last - first;
		getWriter().endRecord();

		// now back-patch the length
		int end = getWriter().getStreamPosition();
		getWriter().setStreamPosition(mark);
		getWriter().writeShort((short)length);
		getWriter().commitPatch();
		getWriter().setStreamPosition(end);
	}

	/**
	 * @param settings
	 */
	private void writeHeader(RuleSettings settings) throws Exception {
		getWriter().beginRecord(2064);
		getWriter().writeShort((short)0);
		getWriter().writeShort((short)0);
		getWriter().writeShort((short)0);
		int flags = 0;
		if (settings.isPrintTitles()) {
			flags = flags | 0x02;
		}
		if (settings.isLineMode()) {
			flags = flags | 0x20;
		}
		getWriter().writeWord(flags);
		getWriter().writeShort((short)0);
		
		// With auto format off the value is 1; otherwise it is the auto format index, minus one
		// unless a custom format exists, with 0x1000 added. E.g. index 3 without a custom format
		// gives 2 | 0x1000 = 0x1002.
		int drillLevels = settings.isNoAutoFormat() ? 1 : (settings.getAutoFormatIndex()-(settings.hasCustomFormat() ? 0 : 1))|0x1000;
		getWriter().writeShort((short)drillLevels);
		// A missing grand total name is written as an empty string instead of being skipped.
		getWriter().writeString(settings.getGrandTotalName() != null ? settings.getGrandTotalName() : "");
		getWriter().endRecord();
	}

	private void writeChart(ChartObject chart) throws Exception {
		getWriter().beginRecord(197);
		getWriter().writeShort((short)chart.getField().getIndex());
		getWriter().writeShort(chart.getFunction());
		
		short pageItemType = (short)chart.getDisplayFormat();
		getWriter().writeShort(pageItemType);
		// Written as 0 when there is no base field, otherwise as its cache field's index.
		getWriter().writeShort((short)(chart.getBaseField() == null ? 0 : chart.getBaseField().getCacheField().getIndex()));
		// Only display formats 1 to 3 carry a base item: -1 is written as 0x7FFB, -2 as 0x7FFC,
		// and any other value as the base item's index; every other format writes 0.
		if (pageItemType == 1 || pageItemType == 2 || pageItemType == 3) {
			if (chart.getBaseItemIndex() == -1) {
				getWriter().writeShort((short)0x7FFB);
			} else if (chart.getBaseItemIndex() == -2) {
				getWriter().writeShort((short)0x7FFC);
			} else {
				getWriter().writeWord(chart.getBaseItem().getIndex());
			}
		} else {
			getWriter().writeWord(0);
		}
		
		int flags = chart.getNumberFormat().getIndex();
		getWriter().writeShort((short)flags);
		
		if (chart.getName() == null) {
			getWriter().writeShort((short)-1);
		} else {
			getWriter().writeText(chart.getName());
		}
		getWriter().endRecord();
	}

	/**
	 * @param item
	 * @throws Exception
	 */
	private void writeNote(PivotItem item) throws Exception {
		getWriter().beginRecord(178);
		getWriter().writeShort(item.getItemType());
		int flags = 0;
		if (item.isHidden())
			flags |= 0x1;
		if (item.isDetailHidden())
			flags |= 0x2;
		if (item.isFormula())
			flags |= 0x8;
		if (item.isMissing())
			flags |= 0x10;
		getWriter().writeWord(flags);
		// An item without a cache item writes -1.
		getWriter().writeWord(item.getCacheItem() != null ? item.getCacheItem().getIndex() : -1);
		if (item.getCaption() == null) {
			getWriter().writeShort((short)-1);
		} else {
			getWriter().writeText(item.getCaption());
		}
		
		getWriter().endRecord();
		
	}

	/**
	 * @param sheet
	 */
	private void writeDimensions(SheetRecord sheet) throws Exception {
		getWriter().beginRecord(2050);
		getWriter().writeShort((short)0);
		getWriter().writeShort((short)1);
		getWriter().writeShort((short)0);
		getWriter().writeShort((short)0);
		getWriter().writeShort((short)0);
		getWriter().writeShort((short)0);
		getWriter().writeShort((short)0x10);
		TextBuffer sheetName = sheet.getName();
		// The name's characters follow its short directly, with no flags call in between.
		getWriter().writeShort((short)getWriter().prepareString(sheetName));
		getWriter().writeStringChars();
		getWriter().writeShort((short)0);
		getWriter().endRecord();
	}

	/**
	 * @param sheet
	 */
	private void writeWindow(SheetRecord sheet) throws Exception {
		getWriter().beginRecord(2148);
		getWriter().writeShort((short)0);
		getWriter().writeShort((short)0);
		TextBuffer sheetName = sheet.getName();
		getWriter().writeShort((short)getWriter().prepareString(sheetName));
		getWriter().writeStringFlags();
		getWriter().writeShort((short)0);
		getWriter().writeShort((short)0);
		getWriter().writeShort((short)getWriter().prepareString(sheetName));
		getWriter().writeStringChars();
		getWriter().endRecord();
	}

	/**
	 * @param sheet
	 */
	private void writePanes(SheetRecord sheet) throws Exception {
		getWriter().beginRecord(2148);
		getWriter().writeShort((short)0);
		getWriter().writeShort((short)0x200);
		// Bits 0x1 and 0x4000 are always set; 0x100 is added only for an outline layout.
		int flags = 0x1 | 0x4000;
		if (sheet.isOutlineLayout()) {
			flags |= 0x100;
		}
		getWriter().writeShort((short)flags);
		getWriter().writeShort((short)0);
		getWriter().writeShort((short)0);
		getWriter().endRecord();
	}

	private void writeEof()  throws Exception {
		getWriter().beginRecord(2148);
		getWriter().writeShort((short)0);
		getWriter().writeShort((short)0xFF00);
		getWriter().writeShort((short)0);
		getWriter().writeShort((short)0);
		getWriter().writeShort((short)0);
		getWriter().endRecord();
	}
}
