/*
 * For one cell in a table's data area, setPosition gathers the items of the row line and then of
 * the column line. For each non-default PivotItem it keeps the field, the field name, a copy of
 * the item's value, and whether its cache item is a DateValue, and it also picks a caption for the
 * data field. The four parallel lists are then bubble-sorted together by field index, so index i
 * in every getter refers to the same item. Each call clears the previous result first; a cell
 * outside the data area or on a blank row leaves the lists empty, and totals the class cannot
 * describe set the error flag instead.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.core.CellValue;
import com.mirafen.core.Composite;
import com.mirafen.core.NodeArray;
import com.mirafen.core.TextBuffer;

/**
 * Collects the ranges and values of the row and column items at a header position
 * of a table, sorted by field index.
 */
public class SortedRangeInfo extends Composite implements RangeInfo {
	private SheetRecord sheet;
	private TextBuffer firstRange;
	private NodeArray ranges;
	private AbstractPivotItem.ItemList cellRefs;
	private NodeArray styles;
	/**
	 * Parallel to styles and fixed at 50 slots for each position; isFlagAt answers false outside 0
	 * to 49.
	 */
	private boolean[] flags;
	private boolean failed;
	
	/**
	 * Constructor.
	 */
	public SortedRangeInfo(SheetRecord sheet) {
		this.sheet = sheet;
		this.ranges = new NodeArray(TextBuffer.class);
		this.styles = new NodeArray(CellValue.class);
		this.cellRefs = new AbstractPivotItem.ItemList();
	}
	
	@Override
	public void setPosition(int row, int column) {
		this.ranges.clear();
		this.styles.clear();
		this.cellRefs.clear();
		// Reallocated on each call, so flags from the previous position never carry over.
		this.flags = new boolean[50];
		this.firstRange = null;
		this.failed = false;
		
		// Get the row, column info
		CellGroups list = this.sheet.getDataAxis();
		MergedRanges rows = this.sheet.getRowAxis();
		MergedRanges cols = this.sheet.getColumnAxis();
		// Both coordinates must be at or past the first data cell and inside the data axis, which
		// must hold at least one data field.
		if (row >= this.sheet.getFirstDataRow() && column >= this.sheet.getFirstDataColumn()
			&& list.contains(row, column) && list.getCount() > 0) {
			row -= this.sheet.getFirstDataRow();
			column -= this.sheet.getFirstDataColumn();
			
			CellRangeRecord rowItem = rows.getLine(row);
			CellRangeRecord colItem = cols.getLine(column);
			if (rowItem.isBlank() == true) {
				return;
			}
			
			// The caption comes from the data field on whichever axis holds the data fields,
			// picked by that line's data index; with data fields on neither axis, the first data
			// field's own field caption is used.
			if (rows.containsDataField()) {
				this.firstRange = list.getDataField(rowItem.getDataIndex()).getName();
			} else if (cols.containsDataField()) {
				this.firstRange = list.getDataField(colItem.getDataIndex()).getName();
			} else {
				this.firstRange = list.getDataField(0).getField().getCaption();
			}
			// grand totals and subtotals that are not a single automatic one are not supported
			if (rowItem.isGrandTotal() 
				|| (rowItem.isSubtotal() 
					&& (((PivotField)rows.getItem(rowItem.getLevelCount()-1)).getSubtotalCount() != 1
					|| ((PivotField)rows.getItem(rowItem.getLevelCount()-1)).getSubtotalType() == ItemKind.Subtotals.CUSTOM))
				|| colItem.isGrandTotal() 
				|| (colItem.isSubtotal() 
					&& (((PivotField)cols.getItem(colItem.getLevelCount()-1)).getSubtotalCount() != 1
					|| ((PivotField)cols.getItem(colItem.getLevelCount()-1)).getSubtotalType() == ItemKind.Subtotals.CUSTOM))) {
				// Leaves the caption set but the lists empty.
				this.failed = true;
				return;
			}

			
			// start iterating through the row range and then iterate through the column range.
			CellRangeRecord range = rowItem;
			MergedRanges mergedRanges = rows;
			// Makes two passes: k = 0 reads the row line against the row axis and k = 1 the column
			// line against the column axis; an excluded line adds nothing.
			for (int k = 0; k < 2; k++) {
				
				if (mergedRanges.isExcluded(range) == false) {
					int itemCount = range.getLevelCount();
					for (int i = 0; i < itemCount; i++) {
						RectangularItem item = range.getItem(i);
						
						// we currently only support pivot items.
						if (item instanceof PivotItem && !item.isDefault()) {
							PivotItem pivotItem = (PivotItem)item;
							// The axis item at the same level position is the field this item
							// belongs to.
							PivotField field = (PivotField)mergedRanges.getItem(i);
							
							this.cellRefs.add((Object) field);
							this.ranges.add((Object) field.getName());
							CellValue value = new CellValue();
							pivotItem.copyValue(value);

							
							if (pivotItem.getCacheItem() != null && pivotItem.getCacheItem() instanceof DateValue) {
								// Set at the index this value is about to take in styles, which
								// keeps the flags aligned with the lists.
								this.flags[this.styles.size()] = true;
							}
							
							this.styles.add((Object) value);
						}
					}
				}
				
				range = colItem;
				mergedRanges = cols;
			}
			
			// Sort the collected entries by field index.
			boolean changed = false;
			// The indexes are updated before the sort compares them.
			this.sheet.updateIndexes();
			
			// Begin bubble sort
			int size = this.cellRefs.size();
			// Swaps adjacent entries in all four lists together until a pass makes no swap, so
			// equal indexes keep their order; e.g. field indexes 4, 1, 2 become 1, 2, 4 after one
			// swapping pass and one pass without swaps.
			do {
				changed = false;
				for (int i = 1; i < size; i++) {
					if (this.cellRefs.pivotItemAt(i).getIndex() < this.cellRefs.pivotItemAt(i-1).getIndex()) {
						Object temp = this.cellRefs.get(i);
						this.cellRefs.set(i, this.cellRefs.get(i-1));
						this.cellRefs.set(i-1, temp);
						
						Object buffer = this.ranges.get(i);
						this.ranges.set(i, this.ranges.get(i-1));
						this.ranges.set(i-1, buffer);
						
						Object value = this.styles.get(i);
						this.styles.set(i, this.styles.get(i-1));
						this.styles.set(i-1, value);
						
						boolean flag = this.flags[i];
						this.flags[i] = this.flags[i-1];
						this.flags[i-1] = flag;
						
						changed = true;
					}
				}
			} while (changed);
		}
	}

	@Override
	public TextBuffer getRange() {
		return this.firstRange;
	}
	
	@Override
	public int size() {
		return this.ranges.size();
	}
	
	@Override
	public TextBuffer getRangeAt(int rid) {
		return (TextBuffer)this.ranges.get(rid);
	}

	@Override
	public CellValue getStyleAt(int rid) {
		return (CellValue)this.styles.get(rid);
	}
	
	@Override
	public boolean isFlagAt(int rid) {
		if (rid >= 0 && rid < 50) {
			return this.flags[rid];
		}
		return false;
	}
	
	@Override
	public boolean hasError() {
		return this.failed;
	}
}
