/*
 * Keeps one FilterItem per position of a range on its sheet and binds dropdown shapes back to
 * those items. For the item that owns a selected dropdown, a FilterAction is created.
 * computeExcluding runs every other item's conditions through a SortedIntList to find the rows
 * they all pass. The inner PivotModel overlay tracks the range: its changes set anchorRow and mark
 * the table dirty, and run then refits the items to their columns on the context's worker pool
 * under the sheet lock. Transient helpers are rebuilt lazily after copying.
 */
package com.mirafen.n.pivot;

import com.mirafen.CellException;
import com.mirafen.RangeRef;
import com.mirafen.core2.CellModel;
import com.mirafen.core2.ObjectList;
import com.mirafen.sheet.BasicOverlay;
import com.mirafen.sheet.Cell;
import com.mirafen.sheet.CellData;
import com.mirafen.sheet.CellRange;
import com.mirafen.sheet.CellReference;
import com.mirafen.sheet.ControlHandler;
import com.mirafen.sheet.CopyContext;
import com.mirafen.sheet.FilterRecord;
import com.mirafen.sheet.FormControl;
import com.mirafen.sheet.FormulaRenderer;
import com.mirafen.sheet.ObjectCopier;
import com.mirafen.sheet.Overlay;
import com.mirafen.sheet.RecordWriter;
import com.mirafen.sheet.ShapeDrawing;
import com.mirafen.core.Composite;
import com.mirafen.core.CellSink;
import com.mirafen.core.CopyUtil;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.ReferenceObject;
import com.mirafen.core.TextBuffer;
import com.mirafen.core.WorkerPool;

public class PivotTable extends ReferenceObject implements Runnable
{
	/**
	 * selection receives the sheet's selection on each getSelection or refresh call, and
	 * scratchRange is reused by several methods, so neither keeps a value between calls.
	 */
	private final transient FormulaRenderer selection = new FormulaRenderer();
	private final transient CellRange scratchRange = new CellRange();
	private transient CopyEngine mergeHelper;
	private transient FillSelection lineModel;
	private transient SortedIntList sortedRows;
	private transient CellReference headRef;
	private transient CellReference tailRef;
	/**
	 * refreshing is set when run is queued and cleared when it ends; while it is set, further
	 * requests only set dirty.
	 */
	private transient boolean dirty;
	private transient boolean refreshing;
	private final CellRange visibleRange = new CellRange();
	private final PivotModel pivotModel;
	private final FilterItem.ItemList items = new FilterItem.ItemList();
	private boolean modified = false;
	private boolean grouping = true;
	private boolean locked = false;
	private CellRange cachedRange;
	private boolean firstLayout = true;
	private int anchorRow;
	private final transient Cell sheet;
	private transient RefreshHandle refreshHandle;

	protected PivotTable(PivotTable source, EvalContext ctx)
	{
		super(source, ctx);
		sheet = (Cell) CopyUtil.copyObject((CellSink) source.sheet, ctx);
		pivotModel = new PivotModel();
	}

	/**
	 * @param sheet The sheet that this pivot table resides on.
	 */
	public PivotTable(Cell sheet)
	{
		this.sheet = sheet;
		pivotModel = new PivotModel();
	}

	/**
	 * Creates a copy of this <B>PivotTable</B>.
	 *
	 * @param context Context for copying objects
	 */
	public Copyable createCopy(EvalContext context)
	{
		return new PivotTable(this, context);
	}

	public void copyBase(CellSink t, EvalContext ctx)
	{
		PivotTable source = (PivotTable) t;
		visibleRange.assign(source.visibleRange);
		pivotModel.copy(source.pivotModel, ctx);
		items.copy(source.items, ctx);
		modified = source.modified;
		grouping = source.grouping;
		locked = source.locked;
		cachedRange = (CellRange) CopyUtil.copyValue(source.cachedRange, ctx);
		firstLayout = source.firstLayout;
		anchorRow = source.anchorRow;
		super.copyBase(t, ctx);
		// Cached helpers and cell references are not carried over; the copy creates them again on
		// first use.
		lineModel = null;
		mergeHelper = null;
		sortedRows = null;
		headRef = null;
		tailRef = null;
	}

	protected final Cell getSheet()
	{
		return sheet;
	}

	protected CopyEngine getHelper(boolean useLineModel, boolean range)
	{
		// The FillSelection helper gets its fill flag on every call, while the CopyEngine helper
		// is created once with autoFill on.
		if (useLineModel)
		{
			if (lineModel == null)
			{
				lineModel = new FillSelection();
			}

			lineModel.setFillEnabled(range);
			return lineModel;
		}
		else
		{
			if (mergeHelper == null)
			{
				mergeHelper = new CopyEngine(true);
			}
			return mergeHelper;
		}
	}

	protected void recalculate() throws CellException
	{
		refresh(false);

		CellRange range = getSelection();
		if (range == null || range.isEmpty())
		{
			return;
		}

		for (int i = 0; i < getItemCount(); i++)
		{
			FilterItem item = getItem(i);
			item.recalculate();
		}
	}

	/**
	 * Gets the count of items in this pivot table
	 *
	 * @return The number of items in this pivot table
	 */
	public int getItemCount()
	{
		return items.count();
	}

	/**
	 * Gets the item at an index.
	 *
	 * @param index An index into the item array
	 * @return The item at zero based index.
	 */
	public final FilterItem getItem(int index)
	{
		return items.get(index);
	}

	protected int indexOf(FilterItem item)
	{
		return items.indexOf(item);
	}

	protected SortedIntList computeExcluding(int r)
	{
		// One shared list is reset and then narrowed by each non-empty item other than r. A
		// CellException from an item is dropped, so that item does not narrow the rows, and
		// isEmpty stays true when no item contributed.
		SortedIntList list = getSortedRows();
		list.reset();

		int count = getItemCount();
		for (int i = 0; i < count; i++)
		{
			if (i == r)
			{
				continue;
			}

			FilterItem item = getItem(i);
			if (!item.isEmpty())
			{
				try
				{
					item.fillRange(scratchRange);
					// The item's own range text becomes the source reference. Its two condition
					// values, the dropdown's source count and its join flag drive the evaluation,
					// and execute on this list skips source validation.
					list.setSource(sheet, scratchRange.toString());

					SelectionState reference = list.evaluateRange(item.getFirstCondition().value,
							item.getSecondCondition().value, item.getDropdown().getSourceCount(), item.isJoined());
					item.setState(reference);
					list.execute(reference);
				}
				catch (CellException e)
				{
				}
			}
		}

		return list;
	}

	private SortedIntList getSortedRows()
	{
		if (sortedRows == null)
		{
			sortedRows = new SortedIntList();
		}
		return sortedRows;
	}

	/**
	 * Creates the handler for the item whose shape matches the event.
	 *
	 * @param info The event of the dropdown list box.
	 * @return The newly created handler, or null if no item matches.
	 */
	public ControlHandler createFilter(ShapeDrawing.ControlEvent info)
	{
		FilterAction action = null;

		// The search runs from the last item, so the highest index whose shape is the event's
		// shape wins.
		for (int i = getItemCount() - 1; i >= 0; i--)
		{
			FilterItem item = getItem(i);
			if (item.getShape() == info.shape)
			{
				action = new FilterAction(item, info);
				break;
			}
		}

		return action;
	}

	/**
	 * Gets the range recorded at the first layout.
	 *
	 * @return The range recorded at the first layout
	 */
	public CellRange getVisibleRange()
	{
		return visibleRange;
	}

	private void trimRange(CellRange range)
	{
		// At most one column is trimmed: c stays at the original right edge, so each row whose
		// rightmost cell exists and is blank sets the same edge c-1. Missing cells do not trigger
		// it.
		if (range.getWidth() > 1)
		{
			int c = range.getRight();
			for (int r = range.getTop(); r <= range.getBottom(); r++)
			{
				CellData cell = sheet.getCell(c, r);
				if (cell == null || !cell.isBlank())
				{
					continue;
				}
				range.storeRight(c - 1);
			}
		}
	}

	protected void applyRange(CellRange range)
	{
		// The first layout trims and records the range; later calls overwrite the caller's range
		// with the recorded one until resetItems sets firstLayout again.
		if (firstLayout)
		{
			trimRange(range);
			visibleRange.assign(range);
			firstLayout = false;
		}
		else
		{
			range.assign(visibleRange);
		}
	}

	protected CellRange getSelection()
	{
		CellRange range = null;

		sheet.collectSelection(selection);
		if (selection.count() > 0)
		{
			range = selection.getRange(0);
		}

		return range;
	}

	public void syncFromSheet()
	{
		// anchorRow comes from the selection's left edge. Without a selection it comes from the
		// sheet's reference row, which also sets the model's corner.
		CellRange range = getSelection();
		if (range != null)
		{
			anchorRow = range.getLeft();
		}
		else
		{
			RangeRef refRange = sheet.getRangeRef();
			anchorRow = refRange.getRow1();
			pivotModel.setCorner(refRange.getRow1(), refRange.getCol1()); // rows are left (getFirstRow)
		}

		int itemCount = getItemCount();
		if (itemCount > 0)
		{
			int count = 0;

			ObjectList objs = sheet.getObjects();
			int n = objs.size();
			// Objects are scanned from the end, and only drawings of cell type 2 and kind 20 whose
			// control is a FilterDropdown are bound. The scan stops once as many are bound as
			// there are items.
			while (n-- > 0)
			{
				CellModel object = objs.get(n);
				if (object.cellType != 2)
				{
					continue;
				}

				ShapeDrawing shape = (ShapeDrawing) object;
				if (shape.kind != 20)
				{
					continue;
				}

				ShapeDrawing pb = shape;
				ShapeDrawing.ControlHost user = pb.getHost();
				FormControl ctrl = user.getControl();
				if (!(ctrl instanceof FilterDropdown))
				{
					continue;
				}

				FilterDropdown dropdown = (FilterDropdown) ctrl;
				// The item index is the dropdown's source count less the top of the selection, or
				// less the model's first column when there is no selection. For
				// example, a source count of 5 with top 3 gives item 2.
				int y = dropdown.getSourceCount() - (range != null ? range.getTop() : pivotModel.getFirstColumn());
				getItem(y).setDropdown(dropdown);
				getItem(y).setShape(pb);
				count++;

				if (count == itemCount)
				{
					break;
				}
			}

			refreshRange();
		}

		try
		{
			if (!isDeferred())
			{
				setAllEnabled(true);
			}
		}
		catch (CellException e)
		{
		}
	}

	/**
	 * When false, items are loaded as soon as they are repositioned.
	 */
	boolean isDeferred()
	{
		return true;
	}

	protected void resetItems()
	{
		int count = getItemCount();
		if (count > 0)
		{
			for (int i = 0; i < count; i++)
			{
				getItem(i).reset();
			}
		}

		firstLayout = true;
	}

	/**
	 * Returns true if the filter is marked modified or any item is not empty.
	 *
	 * @return True if the filter is marked modified or any item is not empty.
	 */
	public boolean isChanged()
	{
		// With no items the modified flag alone decides; otherwise the first non-empty item makes
		// the result true.
		boolean result = modified;

		int count = getItemCount();
		if (count > 0)
		{
			count = getItemCount();
			for (int i = 0; i < count; i++)
			{
				result = result || !getItem(i).isEmpty();
				if (result)
				{
					break;
				}
			}
		}

		return result;
	}

	public void applyRecord(FilterRecord record) throws Exception
	{
		// The record's column is used directly as the item index, so it must be below
		// getItemCount.
		FilterItem item = getItem(record.getColumn());
		item.load(record);
	}

	public void addItems(int count)
	{
		for (int i = 0; i < count; i++)
		{
			items.add((Object) new FilterItem(this));
		}
	}

	protected void clearItems() throws CellException
	{
		setAllEnabled(false);
		items.clear();
	}

	private void refreshRange()
	{
		if (getItemCount() > 0)
		{
			CellRange range = getSelection();
			if (range != null)
			{
				// The model gets the recorded visible range narrowed to its left column before it
				// is attached to the sheet.
				scratchRange.assign(range);
				applyRange(scratchRange);
				scratchRange.storeRight(scratchRange.getLeft());

				pivotModel.assignRange(scratchRange);
				pivotModel.attach(sheet, false);
			}
		}
	}

	private void shiftItems(int y, int x)
	{
		// reposition items
		int count = getItemCount();
		for (int i = 0; i < count; i++)
		{
			getItem(i).moveTo(y, x + i);
		}

		try
		{
			if (!isDeferred())
			{
				// force load
				setAllEnabled(true);
			}
		}
		catch (CellException e)
		{
		}
	}

	private void setAllEnabled(boolean value) throws CellException
	{
		int count = getItemCount();
		for (int i = 0; i < count; i++)
		{
			getItem(i).setEnabled(value);
		}
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
		cachedRange = null;
	}

	protected void prepareRefresh() throws CellException
	{
		refresh(false);
	}

	public void refresh(boolean groups) throws CellException
	{
		sheet.collectSelection(selection);
		setModified(false);

		if (selection.count() > 0)
		{
			CellRange range = selection.getRange(0);
			// The span from the first area's left to right edge is unhidden on every refresh.
			sheet.setHidden(range.getLeft(), range.getRight(), false);
		}

		if (groups)
		{
			// refresh filter
			int count = getItemCount();
			// Each item is set to its "(All)" row and shown in full, with a plain refresh after
			// each one.
			for (int i = 0; i < count; i++)
			{
				FilterItem item = getItem(i);
				item.getListState().select(1, false);
				item.showAll();

				refresh(false);
			}
		}
	}

	/**
	 * Sets the range of the filter and adds one item for each position in it.
	 *
	 * @param range The range covered by the filter.
	 */
	public void setRange(CellRange range) throws CellException
	{
		prepareRefresh();
		checkRange(range);

		// calculate shift
		int y = anchorRow = range.getLeft();
		int x = range.getTop();

		// add new empty items
		addItems(range.getBottom() + 1 - x);
		refreshRange();

		// reposition items
		shiftItems(y, x);

		isOutside(range.getLeft(), range.getTop(),
				range.getLeft(), range.getBottom());

		sheet.refresh(false, false);
	}

	public void refreshSelection()
	{
		CellRange range = getSelection();
		if (range != null)
		{
			scratchRange.assign(range);
			applyRange(scratchRange);
		}
	}

	private boolean isOutside(int r1, int c1, int r2, int c2)
	{
		if (c1 <= c2)
		{
			return false;
		}

		return true;
	}

	/**
	 * Reloads all items.
	 */
	public void reload() throws CellException
	{
		reloadAll(true);
	}

	protected void reloadAll(boolean notify) throws CellException
	{
		// Without items nothing happens. Otherwise the items are disabled and removed, the
		// selection is refreshed, firstLayout is set again, and the sheet is repainted only when
		// notify is true.
		if (getItemCount() > 0)
		{
			clearItems();
			refresh(true);
			resetItems();

			if (notify)
			{
				pivotModel.notifyChanged(sheet, false);
			}
		}
	}

	protected void checkRange(CellRange range) throws CellException
	{
		CellRange selection = getSelection();
		// When the sheet's selection differs from range, the range edges are formatted into text
		// and stored on the sheet as defined name 13.
		if (selection == null || !selection.isEqualTo(range))
		{
			TextBuffer text = new TextBuffer();
			ObjectCopier.formatRange(
					range.getLeft(), range.getTop(), range.getRight(), range.getBottom(),
					true, true, true, true, false, text);

			sheet.setDefinedName(13,
					text.toString());
		}
	}

	public void run()
	{
		Cell sheet = this.sheet;
		// The relayout runs under the sheet lock. refreshing is cleared in finally so later
		// requests can queue again, and a CellException from fitLayout leaves dirty set.
		sheet.lock();

		try
		{
			if (dirty)
			{
				// recalculate the layout of the items
				fitLayout();
				dirty = false;
			}
		}
		catch (CellException e)
		{
		}
		finally
		{
			refreshing = false;
			sheet.unlock();
		}
	}

	private void scheduleRefresh()
	{
		// Without a worker pool nothing is queued, and dirty stays set until a later request finds
		// one.
		if (!refreshing)
		{
			WorkerPool pool = sheet.getWorkbook().getContext().getPool();
			if (pool != null)
			{
				synchronized (this)
				{
					refreshing = true;
				}
				pool.execute(this);
			}
		}
	}

	private void requestUpdate()
	{
		dirty = true;
		scheduleRefresh();
	}

	// fit items to the current layout
	private void fitLayout() throws CellException
	{
		// Each dropdown takes its item's column index as source count, and only the first gap
		// between consecutive indexes is filled. Indexes 4, 5 and 8 give swap 2 at pos 2, so two
		// empty items are inserted at 2 and 3.
		setAllEnabled(true);

		int lastID = 0;
		int swap = 0;
		int pos = -1;

		int count = getItemCount();
		for (int i = 0; i < count; i++)
		{
			FilterItem item = getItem(i);
			int n = item.getColumnIndex();
			item.getDropdown().setSourceCount(n);

			if (i > 0 && swap == 0)
			{
				swap = n - lastID - 1;
				if (swap > 0)
				{
					pos = i;
				}
			}
			lastID = n;
		}

		// add empty items
		for (int i = 0; i < swap; i++)
		{
			FilterItem item = new FilterItem(this);
			items.insert(item, pos + i);
		}

		shiftItems(anchorRow, pivotModel.getFirstColumn());
		resetItems();
	}

	public void writeTo(RecordWriter out) throws Exception
	{
		int count = getItemCount();
		if (count > 0)
		{
			// A count record of type 157 precedes the items, each of which writes itself with its
			// index; nothing is written when there are no items.
			out.beginRecord(157);
			out.writeShort((short) count);
			out.endRecord();

			for (int i = 0; i < count; i++)
			{
				FilterItem item = getItem(i);
				item.write(out, i);
			}
		}
	}

	public void invalidate()
	{
		resetItems();
	}

	/**
	 * Gets the refresh handler.
	 *
	 * @return The refresh handler.
	 */
	public Refreshable getRefreshHandle()
	{
		// Created once and reused; its refresh reloads every item with notification.
		if (refreshHandle == null)
		{
			refreshHandle = new RefreshHandle();
		}
		return refreshHandle;
	}

	protected class RefreshHandle extends Composite implements Refreshable
	{
		public int getCount()
		{
			return PivotTable.this.getItemCount();
		}

		public void refresh() throws CellException
		{
			PivotTable.this.reload();
		}
	}

	public CellRange getRange()
	{
		return getSelection();
	}

	public class PivotModel extends BasicOverlay
	{
		protected void onChanged()
		{
			// Changes take anchorRow from the overlay's first row and queue an asynchronous
			// relayout instead of refitting at once.
			anchorRow = getFirstRow();
			requestUpdate();
		}

		protected void onCleared()
		{
			try
			{
				// A cleared overlay reloads items without notification, and a CellException is
				// dropped.
				reloadAll(false);
			}
			catch (CellException e)
			{
			}
		}

		public void resizeBy(int w, int h)
		{
		}

		/** After the items were reloaded: the sheet shows the model's cells again (relaid out with layout). */
		public void notifyChanged(Cell owner, boolean layout)
		{
			owner.refresh(false, layout);
		}

		public boolean canFlip(short type)
		{
			return super.canFlip(type) && (type & 4) != 0;
		}

		public Overlay copyOverlay(EvalContext ctx)
		{
			// Shared contexts reuse this model; otherwise the model of the target sheet's pivot
			// table is returned instead of a new overlay.
			if (ctx.isShared())
			{
				return this;
			}

			CopyContext co = (CopyContext) ctx;
			return co.getTargetSheet().getPivotTable().pivotModel;
		}

		PivotModel()
		{
			super(PivotTable.this.sheet, 0, 0, 0, 0, readOnlyFlags, 124);
		}
	}
}
