/*
 * Holds the RecordWriter that subclasses write through, and adds writeFormula, which writes one
 * selection as a header record, then one operand record per entry (each followed by an index-list
 * record when it has values), then one closing record if the selection is cache based. The writer
 * comes either from the MergeContext constructor, which passes the context in as the RecordWriter,
 * or from setWriter. After the default constructor it stays null until setWriter runs, so one of
 * the two must come first. Each record is opened with beginRecord and closed with endRecord before
 * the next one begins.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.core.Composite;
import com.mirafen.sheet.MergeContext;
import com.mirafen.sheet.RecordWriter;

/**
 * Base class for objects that write their records through a <code>RecordWriter</code>.
 */
public class RecordWriterBase extends Composite {
	/**
	 * Target of every record write; null after the no-argument constructor until setWriter runs.
	 */
	private RecordWriter writer;
	
	/**
	 * Default constructor.
	 */
	public RecordWriterBase() {}

	/**
	 * @param context
	 */
	public RecordWriterBase(MergeContext context) {
		this.writer = context;
	}
	
	/**
	 * Returns the writer object that can be used to perform
	 * file specific write commands.
	 * @return
	 */
	protected RecordWriter getWriter() {
		return this.writer;
	}
	
	/**
	 * Replaces the writer, so every later getWriter call, and every later record, goes to the new
	 * one.
	 */
	protected final void setWriter(RecordWriter writer) {
		this.writer = writer;
	}
	
	/**
	 * Writes the rule record of the selection followed by one record for each of its entries.
	 * @param selection
	 */
	protected void writeFormula(Selection selection) throws Exception {
		getWriter().beginRecord(240);
		// Only a selection of type 5 has its target read as an AbstractPivotItem; other types get
		// the fixed bytes 0 and 0xFF.
		boolean transformed = (selection.getType() == 5);
		short panelIndex = 0;
		if (transformed) {
			AbstractPivotItem item = (AbstractPivotItem)selection.getTarget();
			RowManager panel = item.getAxis();
			
			// An item with no axis writes position 0 and leaves panelIndex at 0.
			if (panel != null) {
				panelIndex = panel.getRole();
				int index = panel.indexOf(item);
				getWriter().writeByte((byte)index);
			} else {
				getWriter().writeByte((byte)0);
			}
			
			int listIndex = 0xFF;
			// A data field is written as 0xFE, otherwise as its position in the selection's item
			// list; the byte cast keeps only the low 8 bits, so -1 from indexOf becomes 0xFF.
			if (item.isDataField()) {
				listIndex = 0xFE;
			} else {
				listIndex = selection.getItemList().indexOf(item);
			}
			getWriter().writeByte((byte)listIndex);
		} else {
			getWriter().writeByte((byte)0);
			getWriter().writeByte((byte)0xFF);
		}

		// The type sits from bit 4 up and the flag bits from 0x100 up; e.g. type 5, partial, on a
		// role-2 axis gives 0x50 | 0x100 | 0x2 = 0x152.
		int flags = selection.getType() << 4;
		if (selection.isPartial()) flags |= 0x100;
		if (selection.isDataOnly()) flags |= 0x200;
		if (selection.isLabelOnly()) flags |= 0x400;
		if (selection.isRowGrandTotal()) flags |= 0x800;
		if (selection.isColumnGrandTotal()) flags |= 0x1000;
		if (selection.isCacheBased()) flags |= 0x4000;
		// The axis role selects one of the low four bits: role 1 sets 0x1, role 3 sets 0x4.
		if (transformed) {
			flags |= 1 << (panelIndex - 1);
		}
		getWriter().writeShort((short)flags);
		
		flags = 0;
		if (selection.isFiltered()) flags |= 0x2;
		getWriter().writeShort((short)flags);
		// The count written here also bounds the loop below, so exactly this many operand groups
		// follow the header record.
		int count = selection.getEntryCount();
		getWriter().writeShort((short)count);
		// The bounds are present only for a partial selection and are stored as single bytes, so
		// values above 255 keep only their low byte.
		if (selection.isPartial()) {
			getWriter().writeByte((byte)selection.getFirstRow());
			getWriter().writeByte((byte)selection.getLastRow());
			getWriter().writeByte((byte)selection.getFirstColumn());
			getWriter().writeByte((byte)selection.getLastColumn());
		}
		getWriter().endRecord();
		
		for (int i = 0; i < count; i++) {
			writeFormulaOperands(selection, (SelectionEntry)selection.getEntry(i));
		}
		
		// A cache-based selection ends with one more record holding 0 and -1.
		if (selection.isCacheBased()) {
			getWriter().beginRecord(259);
			getWriter().writeShort((short)0);
			getWriter().writeShort((short)-1);
			getWriter().endRecord();
		}
		
	}

	/**
	 * @param selection
	 * @param entry
	 */
	private void writeFormulaOperands(Selection selection, SelectionEntry entry) throws Exception {
		getWriter().beginRecord(242);
		// Holds the item's position on its axis from bit 6 up and the axis role in the low bits;
		// it stays 0 for cache-based selections and for items without an axis.
		int panelIndex = 0;
		
		Checkable checkable = entry.getItem();
		// For a cache-based selection the entry item is not cast, so only its list index is
		// written.
		AbstractPivotItem item = selection.isCacheBased() ? null : (AbstractPivotItem)checkable;
		int value = 0;
		if (item != null) {
			RowManager panel = item.getAxis();
			if (panel != null) {
				// E.g. position 3 on a role-2 axis gives (3 << 6) | 0x2 = 0xC2.
				panelIndex |= (panel.indexOf(item) << 6);
				switch (panel.getRole()) {
					case 1:
						panelIndex |= 0x1;
						break;

					case 2:
						panelIndex |= 0x2;
						break;

					case 3:
						panelIndex |= 0x4;
						break;

					case 4:
						panelIndex |= 0x8;
						break;
				}
			}
		}
		getWriter().writeShort((short)panelIndex);
		
		// -2 marks a data field, matching the 0xFE byte in writeFormula; the marked flag then adds
		// 0x400 to whichever value was chosen.
		if (item != null && item.isDataField()) {
			value = -2;
		} else {
			value = selection.getItemList().indexOf(checkable);
		}
		
		if (entry.isMarked()) {
			value |= 0x400;
		}
		getWriter().writeShort((short)value);
		
		int fieldIndex = entry.getFieldIndex();
		getWriter().writeShort((short)fieldIndex);
		
		int itemCount = entry.getValueCount();
		getWriter().writeShort((short)itemCount);
		getWriter().endRecord();
		
		// Value indexes go in a separate record that is written only when the entry has values,
		// with one writeIndex call per value.
		if (itemCount > 0) {
			getWriter().beginRecord(245);
			for (int i = 0; i < itemCount; i++) {
				getWriter().writeIndex(entry.getValue(i).getIndex());
			}
			getWriter().endRecord();
		}
		
	}
	

}
