/*
 * Resolves a text reference to one block of source cells, then rebuilds an output block whose left
 * column holds lookup keys. applyRows matches each key to a source row by wildcard text comparison
 * and groups matches into runs of consecutive source rows. It then copies each run with copyRange
 * for every requested column. execute checks that a SelectionState's anchor and focus share one
 * context, then hands the state and this engine, as the RowCopier, to the SelectionHandler.
 * evaluate and evaluateRange configure and return the one SelectionState the engine keeps.
 */
package com.mirafen.n.pivot;

import com.mirafen.CellException;
import com.mirafen.sheet.Cell;
import com.mirafen.sheet.CellData;
import com.mirafen.sheet.CellFormat2;
import com.mirafen.sheet.CellRange;
import com.mirafen.sheet.FormulaRenderer;
import com.mirafen.core.CellContext;
import com.mirafen.core.CellValue;
import com.mirafen.core.Collator;
import com.mirafen.core.FormatException;
import com.mirafen.core.NumberFormatSpec;
import com.mirafen.core.RangeLimitException;
import com.mirafen.core.TextBuffer;

public class CopyEngine implements RowCopier
{
	private final CellRange sourceRange;
	private final CellRange targetRange;
	private FormulaRenderer sourceCells;
	/**
	 * applyRows treats the first area of targetCells as the list searched for keys, and the first
	 * area of tempCells as the output block whose left column holds the keys.
	 */
	private FormulaRenderer targetCells;
	private FormulaRenderer tempCells;
	private SelectionHandler writer;
	private SelectionState engine = new SelectionState();
	private String formula;
	private String label;
	private String name;
	private int[] rowMap;
	private int capacity;
	private int[] runLengths;
	private int offset;
	private int lastCount;
	private Collator[] elements = null;
	private int mode;

	private boolean autoFill;
	private boolean busy;

	public CopyEngine()
	{
		formula = null;
		label = null;
		name = null;

		targetCells = new FormulaRenderer();
		sourceCells = new FormulaRenderer();
		tempCells = new FormulaRenderer();

		rowMap = null;
		capacity = 0;
		runLengths = null;

		sourceRange = new CellRange();
		targetRange = new CellRange();

		autoFill = false;
		busy = false;
	}

	public CopyEngine(boolean fill)
	{
		this();
		autoFill = fill;
	}

	/**
	 * Passes only when both selection ends are on sheets and the anchor sheet's context is the
	 * same object as the focus sheet's. A missing sheet or null context throws FormatException,
	 * and busy is cleared whatever the outcome.
	 */
	protected void validateSource(SelectionState engine) throws CellException
	{
		busy = false;

		FormulaRenderer o1 = engine.getAnchor();
		FormulaRenderer o2 = engine.getFocus();

		CellContext context = o1.sheet != null ? o1.sheet.parent.getContext() : null;
		if (o1.sheet != null &&
				o2.sheet != null &&
				context != null &&
				context == o2.sheet.parent.getContext())
		{
			return;
		}

		throw new FormatException(FormatException.FORMAT_ERROR);
	}

	public void execute(SelectionState engine) throws CellException
	{
		validateSource(engine);

		// mode is saved before apply and written back afterwards, so a setMode made during apply
		// does not outlast the call.
		int mode = this.mode;
		SelectionHandler writer = this.getWriter();
		writer.apply(this, engine);
		this.mode = mode;
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public int getElementCount()
	{
		if (elements == null) return 0;
		else return elements.length;
	}

	public Collator getElement(int i)
	{
		return elements[i];
	}

	public Collator[] getElements()
	{
		return elements;
	}

	public void setElements(Collator[] elements)
	{
		this.elements = elements;
	}

	protected final FormulaRenderer getTargetCells()
	{
		return targetCells;
	}

	protected final FormulaRenderer getSourceCells()
	{
		return sourceCells;
	}

	protected final int getOffset()
	{
		return offset;
	}

	protected final int setOffset(int offset)
	{
		return this.offset = offset;
	}

	protected final void setLabel(String label)
	{
		this.label = label;
	}

	protected final void setFormula(String formula)
	{
		this.formula = formula;
	}

	protected SelectionState getEngine()
	{
		return engine;
	}

	public SelectionState evaluate(boolean span, boolean lock)
	{
		engine.initRanges(this, targetCells, sourceCells, tempCells, span, lock);
		return engine;
	}

	public SelectionHandler getWriter()
	{
		// Built once, from the formula engine of the parent of the targetCells sheet, so that
		// sheet must be set on first use. Later calls return the same handler even after setSource
		// rebinds targetCells.
		if (writer == null)
		{
			writer = targetCells.sheet.parent.formulaEngine.createSelectionHandler();
		}
		return writer;
	}

	protected void setLastCount(int lastCount)
	{
		this.lastCount = lastCount;
	}

	protected void setBusy(boolean busy)
	{
		this.busy = busy;
	}

	public void setSource(Cell sheet, String ref) throws CellException
	{
		CellContext context = sheet.getWorkbook().getContext();
		NumberFormatSpec spec = context.getSettings(536870912);
		parseSource(sheet, ref, spec);
	}

	private void parseSource(Cell sheet, String formula, NumberFormatSpec spec) throws CellException
	{
		// The binding is cleared before parsing, so a null or empty reference leaves no source
		// sheet and an empty formula. A reference that resolves to anything but exactly one area
		// throws code 14 and leaves formula empty.
		targetCells.sheet = null;
		this.formula = "";

		if (formula == null || formula.length() == 0)
		{
			return;
		}

		targetCells = resolveRange(sheet, formula, spec);

		int count = targetCells.count();
		if (count != 1)
		{
			throw new CellException((short) 14);
		}

		this.formula = formula;
	}

	FormulaRenderer resolveRange(Cell sheet, String text, NumberFormatSpec spec) throws CellException
	{
		// The text is evaluated relative to cell 0,0 of the given sheet and must resolve to
		// references on the same workbook; otherwise code 7 is thrown.
		CellFormat2 f = sheet.parent.formulaEngine.evaluate(text, sheet, 0, 0, false, spec);
		FormulaRenderer refs = new FormulaRenderer();
		if (!f.resolve(refs) ||
				refs.sheet == null ||
				refs.sheet.getWorkbook() != sheet.getWorkbook())
		{
			throw new CellException((short) 7);
		}

		return refs;
	}

	/**
	 * Scans only the left column, top to bottom, and returns the first row whose text
	 * compareWildcard reports equal to target. Missing or textless cells are skipped, and -1 means
	 * no row matched; if rows 4 and 5 both match, 4 is returned.
	 */
	public static int findFirstMatch(TextBuffer target, Cell sheet, CellRange range)
	{
		int x = range.getLeft();
		int y1 = range.getBottom();
		for (int y = range.getTop(); y <= y1; y++)
		{
			CellData data = sheet.getCell(x, y);
			if (data == null || !data.hasText() || target.compareWildcard(sheet.getWorkbook().getContext(), data.text) != 0)
			{
				continue;
			}
			return y;
		}

		return -1;
	}

	public void applyRows(int newSize, int[] rowIds) throws CellException
	{
		CellRange targetRange = targetCells.getRange(0);
		Cell targetSheet = targetCells.sheet;

		CellContext context = targetSheet != null ? targetSheet.getWorkbook().getContext() : null;

		int targetLeft = targetRange.getLeft();
		int targetTop = targetRange.getTop();
		int targetBottom = targetRange.getBottom();

		CellRange tempRange = tempCells.getRange(0);
		Cell tempSheet = tempCells.sheet;

		if (targetSheet == null ||
				tempSheet == null ||
				targetSheet.getWorkbook().getContext() == null ||
				context != tempCells.sheet.parent.getContext())
		{
			throw new FormatException(FormatException.FORMAT_ERROR);
		}

		int left = tempRange.getLeft();
		int right = tempRange.getRight();
		int top = tempRange.getTop();
		int bottom = tempRange.getBottom();

		// A single-cell output anchor is stretched to the source height: with source rows 10 to 14
		// and anchor row 2, bottom becomes 6.
		if (tempRange.isSingleCell())
		{
			bottom = top + targetBottom - targetTop;
		}

		int length = bottom + 1 - top;

		if (right == left)
		{
			right = 1048575;
		}

		// prefill block
		if (autoFill)
		{
			// The key column counts as empty only when getCell returns null on every row; a cell
			// that exists but holds nothing still blocks the prefill.
			boolean isEmpty = true;
			for (int i = top; i <= bottom; i++)
			{
				CellData o = tempSheet.getCell(left, i);
				if (o != null)
				{
					isEmpty = false;
					break;
				}
			}

			if (isEmpty)
			{
				this.sourceRange.setEdges(left, top, left, bottom);
				this.targetRange.setEdges(targetLeft, targetTop, targetLeft, targetBottom);
				targetSheet.copyRange(this.targetRange, tempSheet, this.sourceRange, null, (short) 0, false, (short) 6, false);
			}
		}

		tempSheet.clearRange(left + 1, top, right, bottom, false, (short) 0, (short) 7, false);

		if (length > capacity)
		{
			rowMap = new int[length];
			runLengths = new int[length];
			capacity = length;
		}

		// rowMap[j] is the first source row matching the key of output row top+j. It is -1 when
		// the key cell is missing, has no text or matches nothing.
		for (int i = top, j = 0; i <= bottom; i++, j++)
		{
			CellData o = tempSheet.getCell(left, i);
			if (o != null && o.hasText())
			{
				rowMap[j] = findFirstMatch(o.text, targetSheet, targetRange);
			}
			else
			{
				rowMap[j] = -1;
			}
		}

		// Groups output rows whose matched source rows are consecutive into runs. runLengths holds
		// each run's length at its first index and 0 elsewhere, and runID is where the current run
		// began. For rowMap 5,6,7,-1,9,3 the result is runLengths 3,0,0,0,1,1: rows 5 to 7 form
		// one run, the -1 closes it, 9 starts a run, and 3 breaks continuity and starts another.
		int runID = 0;
		for (int i = 0; i < length; i++)
		{
			if (i == runID)
			{
				if (rowMap[runID] == -1)
				{
					runLengths[runID] = 0;
				}
				else
				{
					runLengths[runID] = 1;
				}
			}
			else if (rowMap[i] >= 0 && rowMap[i] == rowMap[i - 1] + 1)
			{
				runLengths[runID]++;
				runLengths[i] = 0;
			}
			else if (rowMap[i] == -1)
			{
				// A blank key closes the run, marks the entries after its start up to i as -1 with
				// length 0, and leaves runID at i+1 so the next row opens a new run.
				for (runID++; runID <= i; runID++)
				{
					runLengths[runID] = 0;
					rowMap[runID] = -1;
				}
			}
			else
			{
				for (runID++; runID < i; runID++)
				{
					runLengths[runID] = 0;
					rowMap[runID] = -1;
				}
				runLengths[runID] = 1;
			}
		}

		// x is the rightmost output column to fill and count the number of columns. Overflow past
		// right drops the highest rowIds: with left 2, right 4 and newSize 4, x becomes 4 and
		// count 2, so columns 4 and 3 use rowIds[1] and rowIds[0].
		int x = left + newSize;
		int count = newSize;
		if (x > right)
		{
			count -= x - right;
			x = right;
		}

		// Each pass handles one output column, moving left from x, and pairs it with column
		// rowIds[count] of the source sheet. Every run goes through copyRange as one block,
		// walking the runs from bottom to top.
		while (count-- > 0)
		{
			for (int i = bottom, j = length; j-- > 0; i--)
			{
				if (runLengths[j] > 0)
				{
					this.sourceRange.setEdges(x, i, x, i + runLengths[j] - 1);
					this.targetRange.setEdges(rowIds[count], rowMap[j],
							rowIds[count], rowMap[j] + runLengths[j] - 1);
					tempSheet.copyRange(this.sourceRange, targetSheet, this.targetRange, null, (short) 0, false, (short) 6, false);
				}
			}
			x--;
		}

		if (x > right)
		{
			throw new RangeLimitException(RangeLimitException.OUT_OF_BOUNDS);
		}

		lastCount = newSize;
	}

	public SelectionState evaluateRange(CellValue targetArea, CellValue sourceArea, int height, boolean skipFormulas)
	{
		engine.initSpans(this, targetCells, targetArea, sourceArea, height, skipFormulas);
		return engine;
	}
}
